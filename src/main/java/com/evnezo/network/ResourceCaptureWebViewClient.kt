/*
 * Captures the outcome of a WebView load into arrays and reference holders owned by the caller,
 * and completes the shared deferred that awaitLoaded waits on. A page finish completes it after
 * waitAfterLoadMs, a main-frame error after 500 ms, and an SSL error at once.
 */
package com.evnezo.network

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONArray
import org.json.JSONObject

internal class ResourceCaptureWebViewClient(private val finalLoadedUrl: Ref.ObjectRef<String?>,
    private val loaded: CompletableDeferred<Unit>, private val waitAfterLoadMs: Int,
    private val resourceErrors: JSONArray, private val mainFrameError: Ref.ObjectRef<String?>,
    private val httpErrors: JSONArray, private val sslErrors: JSONArray) : WebViewClient() {
    // Only http and https navigations are allowed to load in the WebView.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = request.url.scheme?.lowercase() !in setOf("http", "https")

    override fun onPageFinished(view: WebView, url: String) {
        finalLoadedUrl.element = url
        // The delay gives late resources and console output time to arrive before the waiter
        // resumes, and the isCompleted check avoids scheduling further timers once it is done.
        if (!loaded.isCompleted) view.postDelayed({ loaded.complete(Unit) }, waitAfterLoadMs.toLong())
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        val e = JSONObject().put("url", request.url.toString().take(300)).put("main_frame", request.isForMainFrame).put("code", error.errorCode).put("description", ReportMetadata.sanitize(error.description?.toString()))
        // mainFrameError keeps only the latest main-frame error as a JSON string, so each later
        // one overwrites the earlier.
        resourceErrors.put(e); if (request.isForMainFrame) mainFrameError.element = e.toString()
        if (request.isForMainFrame && !loaded.isCompleted) view.postDelayed({ loaded.complete(Unit) }, 500)
    }

    /**
     * HTTP error statuses are only recorded and never complete the deferred.
     */
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        httpErrors.put(JSONObject().put("url", request.url.toString().take(300)).put("main_frame", request.isForMainFrame).put("status_code", errorResponse.statusCode).put("reason", ReportMetadata.sanitize(errorResponse.reasonPhrase)))
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelling the handler aborts the load over the rejected certificate, so the deferred is
        // completed immediately instead of waiting for a page finish.
        sslErrors.put(JSONObject().put("url", error.url.take(300)).put("primary_error", error.primaryError)); handler.cancel(); if (!loaded.isCompleted) loaded.complete(Unit)
    }
}
