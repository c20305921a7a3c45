/*
 * Records WebView console messages as JSON objects, appending errors and warnings to two
 * caller-supplied arrays and ignoring other levels.
 */
package com.evnezo.network

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import org.json.JSONArray
import org.json.JSONObject

internal class ConsoleCaptureChromeClient(private val consoleErrors: JSONArray,
    private val consoleWarnings: JSONArray) : WebChromeClient() {
    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        // The source is cut to 180 characters.
        val e = JSONObject().put("level", msg.messageLevel().name).put("message", ReportMetadata.sanitize(msg.message())).put("source", msg.sourceId().take(180)).put("line", msg.lineNumber())
        when (msg.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> consoleErrors.put(e)
            ConsoleMessage.MessageLevel.WARNING -> consoleWarnings.put(e)
            else -> {}
        }
        // Returning true tells WebView the message was handled, so its default console logging is
        // skipped.
        return true
    }
}
