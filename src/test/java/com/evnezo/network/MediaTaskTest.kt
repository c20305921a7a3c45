/*
 * Runs IMAGE_RESIZE_TASK chunks through the node cycle with native graphics, so real PNGs can be
 * encoded and decoded. resized seeds a blank PNG as asset img and runs one cycle. It then finds
 * the uploaded asset id in the result the app sent, downloads that asset with the session token
 * and returns its size. The failure test checks that a missing asset and a non-image asset each
 * fail their chunk with their own reason.
 */
package com.evnezo.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Media tasks through the node cycle; PdfRenderer cannot run under Robolectric here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTaskTest {
    /**
     * Stops the backend after each test so the next nodeReady starts a fresh one.
     */
    @After fun stop() = TestBackend.stop()

    /** Seeds a [w]x[h] PNG as asset "img" with a resize task to [size], runs one cycle and reads the uploaded output back. */
    private fun resized(w: Int, h: Int, size: String): Pair<Int, Int> {
        val png = File.createTempFile("asset", ".png").apply { outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val token = nodeReady("""{"type":"IMAGE_RESIZE_TASK","input":{"asset_id":"img",$size}}""", seed = ""","assets":{"img":"$png"}""")
        assertEquals(NodeCycleResult.Completed("1.0"), cycle())
        // The sent result names the uploaded output as media:asset-<hex>:, and single requires
        // exactly one result request.
        val asset = Regex("media:(asset-[0-9a-f]+):").find(sent("app-task-result").single())!!.groupValues[1]
        // The download URL is built from API_BASE_URL without its trailing api/ and sends the
        // token as X-Session-Token.
        val bytes = URL("${BuildConfig.API_BASE_URL.removeSuffix("api/")}api.php?action=app-asset-download&asset_id=$asset").openConnection()
            .apply { setRequestProperty("X-Session-Token", token) }.getInputStream().readBytes()
        // Bytes 1 to 3 of the PNG signature read "PNG", so this proves the output is a PNG before
        // it is decoded.
        assertEquals("PNG", String(bytes, 1, 3))
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).run { width to height }
    }

    @Test fun imageResizeUploadsScaledPng() = assertEquals(32 to 16, resized(200, 100, """"width":32,"height":16"""))

    /**
     * Width 0 and height 9999 come back as 1 and 4096, so each side is held between 1 and 4096
     * pixels.
     */
    @Test fun largeSourceIsSampledAndTargetClamped() = assertEquals(1 to 4096, resized(1024, 512, """"width":0,"height":9999"""))

    @Test fun failedDownloadOrBadImageFailsTheChunk() {
        val text = File.createTempFile("asset", ".txt").apply { writeText("not an image") }
        nodeReady("""{"type":"IMAGE_RESIZE_TASK","input":{"asset_id":"gone","width":4,"height":4}},
            {"type":"IMAGE_RESIZE_TASK","input":{"asset_id":"txt","width":4,"height":4}}""", seed = ""","assets":{"txt":"$text"}""")
        // Asset gone was never seeded, so its download gets 404; each cycle takes the next chunk
        // in seed order.
        assertEquals(NodeCycleResult.Error("File download failed: HTTP 404"), cycle())
        assertEquals(NodeCycleResult.Error("Invalid image"), cycle())
        assertEquals(listOf("File download failed: HTTP 404", "Invalid image"), failReasons())
    }
}
