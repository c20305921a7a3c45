/*
 * Loads a URL in an offscreen WebView sized to the device display, waits a bounded time for the
 * load, then collects page diagnostics and one JPEG snapshot into a WebViewCapture. The error
 * arrays and the two Ref holders are created up front and handed to the chrome and web-view
 * clients, which may fill them while the page loads. They are read only after the wait ends, so
 * the JSON reflects whatever the clients recorded by then. The WebView is measured and laid out
 * before loading and again before drawing. It is stopped, blanked and destroyed in the finally
 * block on every exit path, including failure and cancellation.
 */
package com.evnezo.network

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-size WebView viewport snapshot (not a full-page "screenshot").
 * Sized to the phone's display resolution, clamped to a fixed range.
 */
@SuppressLint("SetJavaScriptEnabled")
internal suspend fun captureWebViewViewport(
    context: Context,
    url: String,
    timeoutSeconds: Int,
    requiredText: String?,
    userAgent: String,
    waitAfterLoadMs: Int,
): WebTaskExecutor.WebViewCapture {
    val dm = context.resources.displayMetrics
    // Clamping keeps the bitmap size bounded: a 1080x2400 display passes through unchanged, while
    // a 1600-pixel-wide one becomes 1440.
    val viewportWidth = dm.widthPixels.coerceIn(320, 1440)
    val viewportHeight = dm.heightPixels.coerceIn(480, 3200)
    // Using the application context means the WebView holds no reference to the caller's context,
    // such as an activity.
    val webView = WebView(context.applicationContext)

    val loaded = CompletableDeferred<Unit>()
    val jsErrors = JSONArray()
    val consoleErrors = JSONArray()
    val consoleWarnings = JSONArray()
    val webViewHttpErrors = JSONArray()
    val webViewSslErrors = JSONArray()
    val webViewResourceErrors = JSONArray()
    // Ref holders let the web-view client replace these values after construction; the main-frame
    // error starts empty and the final URL starts as the requested one.
    val mainFrameError = Ref.ObjectRef<String?>().apply { element = "" }
    val realFinalUrl = Ref.ObjectRef<String?>().apply { element = url }

    return webView.apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.databaseEnabled = false
        settings.setSupportMultipleWindows(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.userAgentString = userAgent
        webChromeClient = ConsoleCaptureChromeClient(consoleErrors, consoleWarnings)
        webViewClient = ResourceCaptureWebViewClient(
            finalLoadedUrl = realFinalUrl,
            loaded = loaded,
            waitAfterLoadMs = waitAfterLoadMs,
            resourceErrors = webViewResourceErrors,
            mainFrameError = mainFrameError,
            httpErrors = webViewHttpErrors,
            sslErrors = webViewSslErrors,
        )
    }.let { wv ->
        try {
            // The WebView is not attached to a window here, so it gets an explicit exact size
            // before the page loads.
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(viewportWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(viewportHeight, View.MeasureSpec.EXACTLY),
            )
            wv.layout(0, 0, viewportWidth, viewportHeight)
            wv.loadUrl(url)
            WebTaskExecutor.injectErrorCapture(wv)

            // Five seconds are taken off the caller's timeout, with a 12 s floor and a 25 s cap
            // applied below: 30 s gives 25000 ms, 10 s gives 12000 ms, and 60 s is capped to 25000
            // ms.
            val budgetMs = ((timeoutSeconds - 5).coerceAtLeast(12)) * 1000L
            try {
                withTimeout(budgetMs.coerceAtMost(25_000L)) {
                    awaitLoaded(loaded)
                }
            } catch (_: TimeoutCancellationException) {
                // Page never finished; stop it and evaluate whatever DOM exists right now.
                wv.stopLoading()
            }

            val diagnosticsText = WebTaskExecutor.evaluateDiagnostics(wv, requiredText.orEmpty())
            // If the diagnostics text is not valid JSON, a fresh object records the error message
            // instead; js_errors is then empty, and all the fields below are still added.
            val top = runCatching { JSONObject(diagnosticsText) }
                .getOrElse { JSONObject().put("diagnostic_error", it.message ?: it.javaClass.simpleName) }
            val js = top.optJSONArray("js_errors") ?: JSONArray()
            for (i in 0 until js.length()) {
                jsErrors.put(js.opt(i))
            }
            top.put("webview_user_agent", wv.settings.userAgentString)
            // The version is taken from the user agent's Chrome/ token; it is empty when the token
            // is absent.
            top.put(
                "webview_chrome_version",
                Regex("Chrome/([0-9.]+)").find(wv.settings.userAgentString)?.groupValues?.getOrNull(1) ?: ""
            )
            top.put("viewport_width", viewportWidth)
            top.put("viewport_height", viewportHeight)
            top.put("final_loaded_url", realFinalUrl.element)
            top.put("js_errors", jsErrors)
            top.put("console_errors", consoleErrors)
            top.put("console_warnings", consoleWarnings)
            top.put("http_errors_from_webview", webViewHttpErrors)
            top.put("ssl_errors_from_webview", webViewSslErrors)
            top.put("main_frame_error", mainFrameError.element)
            // This count is the plain sum of the three error arrays; entries are not deduplicated
            // across them.
            top.put(
                "failed_resources_count",
                webViewResourceErrors.length() + webViewHttpErrors.length() + webViewSslErrors.length(),
            )
            top.put("webview_resource_errors", webViewResourceErrors)
            top.put("mixed_content_detected", false)
            top.put("above_the_fold_screenshot_asset_id", JSONObject.NULL)
            top.put("full_page_screenshot_asset_id", JSONObject.NULL)

            // One viewport snapshot at the phone's display size.
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(viewportWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(viewportHeight, View.MeasureSpec.EXACTLY),
            )
            wv.layout(0, 0, viewportWidth, viewportHeight)
            val bitmap = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                // Filling with opaque white first gives areas the page leaves transparent a
                // defined color in the JPEG.
                drawColor(0xFFFFFFFF.toInt())
                wv.draw(this)
            }
            // Lower the JPEG quality step by step until the image fits under the size cap.
            var quality = 88
            val out = ByteArrayOutputStream()
            // At most four attempts are made, at quality 88, 78, 68 and 58. The last output is
            // kept even if it still exceeds 2800000 bytes.
            do {
                out.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                quality -= 10
            } while (out.size() > 2_800_000 && quality >= 58)
            // Recycling happens after the final compress, because only the byte stream is used
            // from here on.
            bitmap.recycle()

            val finalBytes = out.toByteArray()
            top.put("screenshot_width", viewportWidth)
            top.put("screenshot_height", viewportHeight)
            top.put("screenshot_file_size_bytes", finalBytes.size)
            top.put("screenshot_sha256", ReportMetadata.sha256(finalBytes))
            WebTaskExecutor.WebViewCapture(finalBytes, top)
        } finally {
            wv.stopLoading()
            wv.loadUrl("about:blank")
            wv.destroy()
        }
    }
}
