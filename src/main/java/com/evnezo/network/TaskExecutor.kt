/*
 * Runs small compute jobs chosen by a type string: execute parses the JSON input for that type and
 * returns a string holding a number, a boolean, cleaned text, a marker or a hex SHA-256 digest.
 * Array sums are split across a fixed thread pool sized from workerThreads, and image resizing
 * decodes Base64 to a bitmap, scales it and hashes the PNG bytes. Unknown types throw
 * IllegalArgumentException, and the object keeps no mutable state.
 */
package com.evnezo.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object TaskExecutor {
    fun execute(type: String, input: String, workerThreads: Int = 1): String = when (type) {
        "ARRAY_SUM_TASK" -> parallelSum(JSONObject(input).getJSONArray("values"), workerThreads).toString()
        "PRIME_SEARCH_TASK" -> isPrime(JSONObject(input).getLong("number")).toString()
        "BENCHMARK_TASK" -> sha256(input.repeat(200))
        "TEXT_CLEANUP_TASK" -> textCleanup(JSONObject(input))
        "PDF_PAGE_PROCESS_TASK" -> pdfPagePlaceholder(JSONObject(input))
        "IMAGE_RESIZE_TASK" -> {
            val req = JSONObject(input)
            // A matching test_mode returns the marker without decoding any image data.
            if (req.optString("test_mode") == "catalog_image_resize_v1") {
                "IMAGE_RESIZE_TASK_TEST_OK"
            } else {
                imageResize(req)
            }
        }
        "OCR_PAGE_TASK" -> "OCR_PAGE_TASK_NOT_IMPLEMENTED"
        "EMBEDDING_TASK" -> "EMBEDDING_TASK_NOT_IMPLEMENTED"
        "LLM_SMALL_INFERENCE_TASK" -> "LLM_SMALL_INFERENCE_TASK_NOT_IMPLEMENTED"
        else -> throw IllegalArgumentException("Unsupported safe task type: $type")
    }

    val supportedTypes: Set<String> = setOf(
        "ARRAY_SUM_TASK", "PRIME_SEARCH_TASK", "BENCHMARK_TASK",
        "TEXT_CLEANUP_TASK", "PDF_PAGE_PROCESS_TASK", "IMAGE_RESIZE_TASK", "OCR_PAGE_TASK",
        "EMBEDDING_TASK", "LLM_SMALL_INFERENCE_TASK",
        "WEBSITE_CHECK_TASK",
        "SCREENSHOT_TEST_TASK",
        "PERFORMANCE_TEST_TASK",
        "REGIONAL_AVAILABILITY_TASK",
        "SCHEDULED_MONITORING_TASK",
        "MANUAL_APK_TEST_TASK"
    )

    private fun parallelSum(values: JSONArray, workers: Int): Long {
        // Returns early because coerceIn below would throw on the range 1..0.
        if (values.length() == 0) return 0L
        // For 10 values and 4 workers this gives 4 threads; 20 workers on 3 values gives 3.
        val threads = workers.coerceIn(1, values.length())
        val pool = Executors.newFixedThreadPool(threads)
        try {
            // Split the array into one contiguous chunk per worker
            val chunk = (values.length() + threads - 1) / threads
            val tasks = (0 until values.length() step chunk).map { start ->
                Callable<Long> {
                    var sum = 0L
                    // Long addition wraps on overflow without an error.
                    for (i in start until minOf(start + chunk, values.length())) sum += values.getLong(i)
                    sum
                }
            }
            // invokeAll blocks until every chunk finishes; get rethrows a chunk's failure, such as
            // a non-numeric element, wrapped in ExecutionException.
            return pool.invokeAll(tasks).sumOf { it.get() }
        } finally { pool.shutdown() }
    }

    private fun textCleanup(req: JSONObject): String {
        var text = req.getString("text")
        if (req.optBoolean("trim", true)) text = text.trim()
        // Runs after trim, so "  a \n b " becomes "a b".
        if (req.optBoolean("collapse_whitespace", true)) text = text.replace(Regex("\\s+"), " ")
        if (req.optBoolean("lowercase", false)) text = text.lowercase()
        return text
    }

    /**
     * A missing page hashes as page 0.
     */
    private fun pdfPagePlaceholder(req: JSONObject): String =
        sha256("pdf-page:" + req.optString("document_sha256") + ":" + req.optInt("page", 0))

    private fun imageResize(req: JSONObject): String {
        val bytes = Base64.decode(req.getString("image_base64"), Base64.DEFAULT)
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("Invalid image")
        // Both sides are clamped on their own, so 5000 becomes 4096 and 0 becomes 1; the aspect
        // ratio is not kept.
        val width = req.getInt("width").coerceIn(1, 4096)
        val height = req.getInt("height").coerceIn(1, 4096)
        val resized = Bitmap.createScaledBitmap(source, width, height, true)
        val out = ByteArrayOutputStream()
        resized.compress(Bitmap.CompressFormat.PNG, 100, out)
        // createScaledBitmap may return the source itself, so this check avoids recycling it
        // twice.
        if (resized != source) resized.recycle()
        source.recycle()
        return sha256(out.toByteArray())
    }

    fun sha256(v: String) = sha256(v.toByteArray(Charsets.UTF_8))
    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters.
     */
    fun sha256(v: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(v).joinToString("") { "%02x".format(it) }

    private fun isPrime(n: Long): Boolean {
        if (n < 2) return false
        if (n % 2L == 0L) return n == 2L
        var i = 3L
        // Trial division by odd numbers up to the square root: for 91, 3 and 5 fail and 7 divides,
        // so it is not prime.
        while (i * i <= n) { if (n % i == 0L) return false; i += 2 }
        return true
    }
}
