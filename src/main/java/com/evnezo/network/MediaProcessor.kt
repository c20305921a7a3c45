/*
 * Runs one media task: it downloads the input asset, resizes an image or renders one PDF page to
 * PNG, uploads that PNG, and returns a JSON metrics report as a string. process drives the whole
 * path. It calls download, then resize or renderPdf depending on task_type, then upload, and
 * finally builds metrics and passes them to ReportMetadata.wrap. Both HTTP calls send the same
 * token and device UUID headers to api.php, whose address is derived from
 * BuildConfig.API_BASE_URL. A failed request, an undecodable image or an unknown task type throws
 * out of process, so no report string is returned.
 */
package com.evnezo.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object MediaProcessor {
    fun process(context: Context, task: NextChunk, token: String, deviceUuid: String): String {
        // The wall-clock start time goes into the report, while durations are measured from
        // elapsedRealtime, which is unaffected by clock changes.
        val startMs = System.currentTimeMillis()
        val startElapsedMs = SystemClock.elapsedRealtime()
        // The device state is sampled again after the work, so the report can compare the two
        // samples.
        val capabilitiesBefore = deviceState(context)
        val input = JSONObject(task.input_data)
        // getString throws when asset_id is missing, so such a task fails before any network call.
        val assetId = input.getString("asset_id")
        val source = download(task.id, assetId, token, deviceUuid)
        val sourceSha = ReportMetadata.sha256(source)
        // An unsupported type throws only after the download has already happened.
        val result = when (task.task_type) {
            "IMAGE_RESIZE_TASK" -> resize(source, input)
            "PDF_PAGE_PROCESS_TASK" -> renderPdf(context, source, input.optInt("page", 1))
            else -> throw IllegalArgumentException("Unsupported media task")
        }
        val resultAssetId = upload(task.id, result.bytes, token, deviceUuid)
        // The string joins the uploaded asset id and the output hash, e.g. media:<asset
        // id>:<sha256>.
        val legacyResult = "media:$resultAssetId:${TaskExecutor.sha256(result.bytes)}"
        val metrics = JSONObject()
            .put("legacy_result", legacyResult)
            .put("processing_status", "ok")
            .put("input_asset_id", assetId)
            .put("output_asset_id", resultAssetId)
            .put("output_sha256", TaskExecutor.sha256(result.bytes))
            .put("output_file_size_bytes", result.bytes.size)
            .put("processing_duration_ms", SystemClock.elapsedRealtime() - startElapsedMs)
            .put("error_message", "")
        // Only the two known types reach this point, because any other type threw at the when
        // above.
        if (task.task_type == "IMAGE_RESIZE_TASK") {
            metrics.put("input_sha256", sourceSha)
                .put("input_width", result.inputWidth)
                .put("input_height", result.inputHeight)
                .put("output_width", result.outputWidth)
                .put("output_height", result.outputHeight)
                .put("input_format", result.inputFormat)
                .put("output_format", "png")
                .put("input_file_size_bytes", source.size)
                .put("resize_mode", "scale")
                .put("compression_quality", 100)
        } else {
            // A hash supplied in the task input takes precedence; otherwise the hash of the
            // downloaded bytes is used.
            metrics.put("document_sha256", input.optString("asset_sha256", sourceSha))
                .put("page_number", input.optInt("page", 1))
                .put("page_count", result.pageCount)
                .put("page_render_width", result.outputWidth)
                .put("page_render_height", result.outputHeight)
                .put("render_duration_ms", SystemClock.elapsedRealtime() - startElapsedMs)
                .put("ocr_duration_ms", 0)
                .put("text_length", 0)
                .put("text_confidence_avg", JSONObject.NULL)
                .put("detected_language", JSONObject.NULL)
        }
        val checks = JSONArray()
        // The return value of wrap is not used, so the result is whatever metrics holds after this
        // call.
        ReportMetadata.wrap(
            metrics,
            ReportMetadata.common(context, task, startMs, System.currentTimeMillis(), null, capabilitiesBefore, deviceState(context)),
            JSONObject().put("input_asset_id", assetId),
            JSONObject(),
            JSONObject().put("output_asset_id", resultAssetId),
            ReportMetadata.verdict(true, "pass", 100, checks)
        )
        return metrics.toString()
    }

    private fun download(chunkId: Long, assetId: String, token: String, uuid: String): ByteArray {
        // Removing a trailing "api/" makes api.php resolve against the parent path of the
        // configured base URL.
        val url = URL("${BuildConfig.API_BASE_URL.removeSuffix("api/")}api.php?action=app-asset-download&chunk_id=${chunkId}&asset_id=$assetId")
        val con = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Session-Token", token)
            setRequestProperty("X-Device-UUID", uuid)
            connectTimeout = 30_000
            readTimeout = 60_000
        }
        // Reading responseCode sends the request; any status outside 2xx throws with that status
        // in the message.
        if (con.responseCode !in 200..299) error("File download failed: HTTP ${con.responseCode}")
        // The whole response body is held in memory.
        return con.inputStream.use { it.readBytes() }
    }

    private fun resize(raw: ByteArray, input: JSONObject): MediaResult {
        // Bounds-only pass to learn the original dimensions and MIME type
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("Invalid image")
        // The requested size is clamped, e.g. 5000 becomes 4096 and 0 becomes 1; the output has
        // exactly this size, whatever the source's aspect ratio.
        val width = input.getInt("width").coerceIn(1, 4096)
        val height = input.getInt("height").coerceIn(1, 4096)
        // Subsample while decoding so the decoded bitmap stays within twice the target size
        var sampleSize = 1
        // For a 4000x3000 source and a 500x500 target, the width test doubles sampleSize 1→2→4→8
        // and stops once 4000/8=500 is below 1000, so the bitmap decodes at about 500x375.
        while (bounds.outWidth / sampleSize >= width * 2 || bounds.outHeight / sampleSize >= height * 2) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // A null result from the real decode is treated as an invalid image, even if the bounds
        // pass succeeded.
        val original = BitmapFactory.decodeByteArray(raw, 0, raw.size, decodeOptions) ?: throw IllegalArgumentException("Invalid image")
        val scaled = Bitmap.createScaledBitmap(original, width, height, true)
        val bytes = ByteArrayOutputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.PNG, 100, output)
            // createScaledBitmap can return the original when the size already matches, so the
            // scaled bitmap is recycled only if it is a distinct object.
            if (scaled !== original) scaled.recycle()
            original.recycle()
            output.toByteArray()
        }
        // The input dimensions come from the bounds pass, so they are the original size, not the
        // subsampled one.
        return MediaResult(bytes, bounds.outWidth, bounds.outHeight, width, height, bounds.outMimeType ?: "unknown")
    }

    /**
     * pageNumber is 1-based; out-of-range values are clamped to the first or last page.
     */
    private fun renderPdf(context: Context, raw: ByteArray, pageNumber: Int): MediaResult {
        // PdfRenderer needs a file descriptor, so the bytes go to a temp file in the cache;
        // finally removes it whether rendering succeeds or fails.
        val file = File.createTempFile("mn_pdf_", ".pdf", context.cacheDir)
        try {
            file.writeBytes(raw)
            // Closing the renderer also closes fd; the outer use closes it when the renderer
            // cannot open the file.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    val index = (pageNumber - 1).coerceIn(0, renderer.pageCount - 1)
                    // The page is closed before the renderer closes, also when rendering throws.
                    renderer.openPage(index).use { page ->
                        // Render at twice the page's native size, within the same 4096-pixel bound used for images
                        val scale = minOf(2f, 4096f / page.width, 4096f / page.height)
                        // For a 612x792 page the scale is min(2, 6.69, 5.17)=2, giving 1224x1584.
                        val renderWidth = (page.width * scale).toInt().coerceIn(1, 4096)
                        val renderHeight = (page.height * scale).toInt().coerceIn(1, 4096)
                        val bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        val width = bitmap.width
                        val height = bitmap.height
                        // The page count is read while the renderer is still open.
                        val pageCount = renderer.pageCount
                        // Returning from inside the nested use blocks closes the page, then the
                        // renderer, then fd, and then the finally block deletes the file.
                        return ByteArrayOutputStream().use { out ->
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
                            bitmap.recycle()
                            // The input size fields stay 0; process never reports the PDF MIME
                            // type carried in inputFormat.
                            MediaResult(out.toByteArray(), 0, 0, width, height, "application/pdf", pageCount)
                        }
                    }
                }
            }
        } finally {
            file.delete()
        }
    }

    private fun upload(chunkId: Long, png: ByteArray, token: String, uuid: String): String {
        // The timestamp gives each upload its own multipart boundary string.
        val boundary = "----MobileNode${System.currentTimeMillis()}"
        val con = (URL("${BuildConfig.API_BASE_URL.removeSuffix("api/")}api.php?action=app-media-upload").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Session-Token", token)
            setRequestProperty("X-Device-UUID", uuid)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connectTimeout = 30_000
            readTimeout = 60_000
        }
        // The body is written in this order: the chunk_id field, the PNG file part, and the
        // closing boundary with its trailing dashes.
        con.outputStream.use { out ->
            out.writeString("--$boundary\r\nContent-Disposition: form-data; name=\"chunk_id\"\r\n\r\n$chunkId\r\n")
            out.writeString("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"result.png\"\r\nContent-Type: image/png\r\n\r\n")
            out.write(png)
            out.writeString("\r\n--$boundary--\r\n")
        }
        if (con.responseCode !in 200..299) error("Result upload failed: HTTP ${con.responseCode}")
        val body = con.inputStream.bufferedReader().use { it.readText() }
        // The response must look like {"data":{"asset_id":...}}; a missing key throws
        // JSONException.
        return JSONObject(body).getJSONObject("data").getString("asset_id")
    }

    /**
     * Multipart headers and field values are encoded as UTF-8.
     */
    private fun OutputStream.writeString(value: String) = write(value.toByteArray(Charsets.UTF_8))

    /**
     * Fields that a task does not fill keep their defaults: 0 for sizes and counts, and an empty
     * string for the format.
     */
    private data class MediaResult(
        val bytes: ByteArray,
        val inputWidth: Int = 0,
        val inputHeight: Int = 0,
        val outputWidth: Int = 0,
        val outputHeight: Int = 0,
        val inputFormat: String = "",
        val pageCount: Int = 0
    )
}
