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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskExecutorTest {
    private fun run(type: String, input: String, threads: Int = 1) = TaskExecutor.execute(type, input, threads)

    @Test fun computeTypesGiveTheirResults() {
        val ten = """{"values":[1,2,3,4,5,6,7,8,9,10]}"""
        assertEquals(listOf("55", "55", "55", "0"), listOf(run("ARRAY_SUM_TASK", ten), run("ARRAY_SUM_TASK", ten, 3),
            run("ARRAY_SUM_TASK", ten, 0), run("ARRAY_SUM_TASK", """{"values":[]}""", 4)))
        assertEquals(listOf("true", "true", "false", "false"), listOf(7919L, 2L, 1L, 7917L).map { run("PRIME_SEARCH_TASK", """{"number":$it}""") })
        assertEquals(TaskExecutor.sha256("x".repeat(200)), run("BENCHMARK_TASK", "x"))
        assertEquals("a b", run("TEXT_CLEANUP_TASK", """{"text":" a \n  b "}"""))
        assertEquals(" a b ", run("TEXT_CLEANUP_TASK", """{"text":" A  B ","trim":false,"lowercase":true}"""))
        assertEquals(TaskExecutor.sha256("pdf-page:abc:2"), run("PDF_PAGE_PROCESS_TASK", """{"document_sha256":"abc","page":2}"""))
        for (t in listOf("OCR_PAGE_TASK", "EMBEDDING_TASK", "LLM_SMALL_INFERENCE_TASK")) assertEquals("${t}_NOT_IMPLEMENTED", run(t, "{}"))
        assertThrows(IllegalArgumentException::class.java) { run("WEBSITE_CHECK_TASK", "{}") }
    }

    @Test fun imageResizeFromBase64() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        assertEquals(64, run("IMAGE_RESIZE_TASK", """{"image_base64":"$b64","width":8,"height":4}""").length)
        assertEquals("IMAGE_RESIZE_TASK_TEST_OK", run("IMAGE_RESIZE_TASK", """{"test_mode":"catalog_image_resize_v1"}"""))
        val bad = assertThrows(IllegalArgumentException::class.java) { run("IMAGE_RESIZE_TASK", """{"image_base64":"AAAA","width":8,"height":4}""") }
        assertEquals("Invalid image", bad.message)
    }
}
