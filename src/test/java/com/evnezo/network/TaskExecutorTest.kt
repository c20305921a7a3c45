/*
 * Calls TaskExecutor.execute directly for each task type and compares the result strings,
 * including the cases that throw. GraphicsMode NATIVE lets Robolectric really encode and decode
 * bitmaps, so the resize case works on genuine PNG bytes.
 */
package com.evnezo.network

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Each compute task type's result. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskExecutorTest {
    private fun run(type: String, input: String, threads: Int = 1) = TaskExecutor.execute(type, input, threads)

    @Test fun eachTypeGivesItsResult() {
        val ten = """{"values":[1,2,3,4,5,6,7,8,9,10]}"""
        // Summing 1 to 10 gives 55 with 1, 3 or 0 threads; an empty list gives 0 even with 4
        // threads.
        assertEquals(listOf("55", "55", "55", "0"), listOf(1, 3, 0).map { run("ARRAY_SUM_TASK", ten, it) } + run("ARRAY_SUM_TASK", """{"values":[]}""", 4))
        // 7919 and 2 count as prime; 1 and 9 do not.
        assertEquals(listOf("true", "true", "false", "false"), listOf(7919, 2, 1, 9).map { run("PRIME_SEARCH_TASK", """{"number":$it}""") })
        // The benchmark result equals the sha256 of the input repeated 200 times.
        assertEquals(TaskExecutor.sha256("x".repeat(200)), run("BENCHMARK_TASK", "x"))
        // By default the text is trimmed and runs of whitespace become one space. With trim off
        // and lowercase on, " A  B " becomes " a b ".
        assertEquals(listOf("a b", " a b "), listOf("""{"text":" a \n  b "}""", """{"text":" A  B ","trim":false,"lowercase":true}""").map { run("TEXT_CLEANUP_TASK", it) })
        assertEquals(TaskExecutor.sha256("pdf-page:abc:2"), run("PDF_PAGE_PROCESS_TASK", """{"document_sha256":"abc","page":2}"""))
        for (t in listOf("OCR_PAGE_TASK", "EMBEDDING_TASK", "LLM_SMALL_INFERENCE_TASK")) assertEquals("${t}_NOT_IMPLEMENTED", run(t, "{}"))
        assertThrows(IllegalArgumentException::class.java) { run("WEBSITE_CHECK_TASK", "{}") }
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // A 40 by 20 PNG resized to 8 by 4; only the result's length of 64 is checked.
        assertEquals(64, run("IMAGE_RESIZE_TASK", """{"image_base64":"${Base64.encodeToString(png, Base64.NO_WRAP)}","width":8,"height":4}""").length)
        assertEquals("IMAGE_RESIZE_TASK_TEST_OK", run("IMAGE_RESIZE_TASK", """{"test_mode":"catalog_image_resize_v1"}"""))
        // Bytes that do not decode as an image throw with this exact message.
        assertEquals("Invalid image", assertThrows(IllegalArgumentException::class.java) { run("IMAGE_RESIZE_TASK", """{"image_base64":"AAAA","width":8,"height":4}""") }.message)
    }
}
