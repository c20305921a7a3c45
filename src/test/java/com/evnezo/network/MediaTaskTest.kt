package com.evnezo.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTaskTest {
    @After fun stop() = TestBackend.stop()

    private fun png(w: Int, h: Int) = File.createTempFile("asset", ".png").apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    /** Runs one cycle and downloads its output asset back from the stand-in. */
    private fun outputOf(token: String): Bitmap {
        assertTrue(cycle() is NodeCycleResult.Completed)
        val asset = Regex("media:(asset-[0-9a-f]+):").find(sent("app-task-result").last())!!.groupValues[1]
        val url = "${BuildConfig.API_BASE_URL.removeSuffix("api/")}api.php?action=app-asset-download&asset_id=$asset"
        val bytes = (URL(url).openConnection() as HttpURLConnection).apply { setRequestProperty("X-Session-Token", token) }.inputStream.readBytes()
        assertEquals("PNG", String(bytes, 1, 3))
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test fun imageResizeUploadsScaledPng() {
        val token = nodeReady("""{"type":"IMAGE_RESIZE_TASK","input":{"asset_id":"img","width":32,"height":16}}""", seed = ""","assets":{"img":"${png(200, 100)}"}""")
        val out = outputOf(token)
        assertEquals(32 to 16, out.width to out.height)
    }

    @Test fun largeSourceIsSampledAndTargetClamped() {
        val token = nodeReady("""{"type":"IMAGE_RESIZE_TASK","input":{"asset_id":"img","width":0,"height":9999}}""", seed = ""","assets":{"img":"${png(1024, 512)}"}""")
        val out = outputOf(token)
        assertEquals(1 to 4096, out.width to out.height)
    }

    @Test fun failedDownloadOrBadImageFailsTheChunk() {
        val text = File.createTempFile("asset", ".txt").apply { writeText("not an image") }.path
        nodeReady("""{"type":"IMAGE_RESIZE_TASK","input":{"asset_id":"gone","width":4,"height":4}},
            {"type":"IMAGE_RESIZE_TASK","input":{"asset_id":"txt","width":4,"height":4}}""", seed = ""","assets":{"txt":"$text"}""")
        assertEquals(NodeCycleResult.Error("File download failed: HTTP 404"), cycle())
        assertEquals(NodeCycleResult.Error("Invalid image"), cycle())
        assertEquals(listOf("File download failed: HTTP 404", "Invalid image").map { "\"reason\":\"$it\"" },
            sent("app-task-fail").map { Regex("\"reason\":\"[^\"]*\"").find(it)!!.value })
    }
}
