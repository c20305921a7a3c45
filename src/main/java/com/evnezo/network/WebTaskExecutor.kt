/*
 * Runs one website-check task and returns its report as a JSON string. execute fetches the task
 * URL with a per-task OkHttp client and fills a flat JSONObject from the response or from the
 * failure. It then adds device, network and availability fields, optionally captures and uploads a
 * WebView screenshot with in-page diagnostics, and finally scores the result. TimingMetrics is fed
 * by the client's event listener during the fetch and is read after the call ends or fails.
 * applyVerdict must run after every other field is written, because it reads status, HTTP, timing
 * and screenshot keys back out of the same report object.
 */
package com.evnezo.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.webkit.WebView
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URI
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so concurrent execute calls share no mutable state; each call builds its own
 * client, metrics and report.
 */
object WebTaskExecutor {

    /**
     * The match is exact and case-sensitive against these five strings, and a new set is built on
     * every call.
     */
    fun isWebTask(type: String) = type in setOf(
        "WEBSITE_CHECK_TASK",
        "SCREENSHOT_TEST_TASK",
        "PERFORMANCE_TEST_TASK",
        "REGIONAL_AVAILABILITY_TASK",
        "SCHEDULED_MONITORING_TASK"
    )

    /**
     * Input parsing and URL validation run before the try block, so a malformed input_data, a
     * missing "url" key or a rejected host throws out of this method without producing a report.
     * Failures of the fetch and of the screenshot are caught and recorded in the report instead.
     */
    suspend fun execute(context: Context, task: NextChunk, token: String, uuid: String): String {
        val createdAt = System.currentTimeMillis()
        val chunkDeviceStart = deviceState(context)
        // If the settings cannot be read, the value becomes null and the task still runs.
        val chunkSettings = runCatching { SettingsStore(context.applicationContext).get() }.getOrNull()
        val input = JSONObject(task.input_data)
        val url = validatePublicUrl(input.getString("url"))
        // A missing key defaults to 200, while a value outside 100..599 becomes null, meaning any
        // status is accepted; for example 0 gives null, and statusMatch is then always true.
        val expectedStatus = input.optInt("expected_status", 200).takeIf { it in 100..599 }
        // A blank result disables the text check; longer values are cut to their first 200
        // characters.
        val requiredText = input.optString("required_text", "").trim().take(200)
        // Falls back to the task's own timeout when the key is absent and is then clamped, so 5
        // becomes 15 and 300 becomes 120.
        val timeout = input.optInt("timeout_seconds", task.timeout_seconds).coerceIn(15, 120)
        val waitAfterLoad = input.optInt("wait_after_load_ms", 1500).coerceIn(500, 5000)
        val captureScreenshot = input.optBoolean("capture_screenshot", true)
        // Any preset other than the two named ones, including a missing key, gets the mobile
        // Chrome string.
        val userAgent = userAgentFor(input.optString("user_agent_preset", "mobile_chrome"))
        val metrics = TimingMetrics()
        // The connect timeout is capped at 30 s while the read timeout uses the full value; for
        // example 60 gives connect 30 and read 60. Every call's listener writes into the single
        // metrics object, so when a call opens several connections across redirects, the latest
        // events overwrite earlier ones.
        val client = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            // Each redirect target is checked again before its request is sent.
            .addNetworkInterceptor { chain -> chain.proceed(chain.request().also { validatePublicUrl(it.url.toString()) }) }
            .connectTimeout(timeout.coerceAtMost(30).toLong(), TimeUnit.SECONDS)
            .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .eventListenerFactory { metrics.listener() }
            .build()
        // Taken before the request is built, so load_time_ms covers connection setup, headers and
        // the full body read.
        val started = SystemClock.elapsedRealtime()
        val report = JSONObject()

        // webErrorSummary and fold stay empty unless the screenshot upload succeeds, and they are
        // handed to ReportMetadata.wrap either way.
        val webErrorSummary = JSONObject()
        val fold = JSONObject()
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .build()
            // OkHttp's execute blocks whichever thread this coroutine is running on until the body
            // has been read.
            client.newCall(request).execute().use { response ->
                val bodyBytes = response.body?.bytes() ?: byteArrayOf()
                // Always decoded as UTF-8, whatever charset the response declares.
                val html = String(bodyBytes, Charsets.UTF_8)
                val loadMs = SystemClock.elapsedRealtime() - started
                val statusMatch = expectedStatus == null || response.code == expectedStatus
                val textFound = requiredText.isBlank() || html.contains(requiredText, ignoreCase = true)
                // A status mismatch wins over missing text. When an expected status is given and
                // matches, the result is "ok" even for an error code, so expecting 404 and getting
                // 404 gives "ok". "http_error" is reachable only when no valid expected status was
                // set and the code is not 2xx.
                report.put("status", when {
                    !statusMatch -> "status_mismatch"
                    !textFound -> "content_mismatch"
                    response.isSuccessful || expectedStatus != null -> "ok"
                    else -> "http_error"
                })
                report.put("http_status", response.code)
                report.put("expected_status", expectedStatus ?: JSONObject.NULL)
                report.put("expected_status_matched", statusMatch)
                report.put("required_text", requiredText)
                report.put("required_text_found", textFound)
                report.put("final_url", response.request.url.toString())
                // Records only that the final URL is https, which after a completed response means
                // a TLS handshake succeeded.
                report.put("ssl_valid", response.request.url.isHttps)
                report.put("protocol", response.protocol.toString())
                // Counts the hops followed by the client, for example two redirects before a 200
                // gives 2.
                report.put("redirect_count", redirectCount(response))
                report.put("load_time_ms", loadMs)
                report.put("page_size_bytes", bodyBytes.size)
                report.put("content_type", response.header("content-type").orEmpty())
                report.put("page_title", htmlTitle(html))
                // A plain substring test covering both quote styles; attributes written in another
                // order or spacing are not matched.
                report.put("has_viewport_meta", html.contains("name=\"viewport\"", true) || html.contains("name='viewport'", true))
                report.put("dns_time_ms", metrics.dnsMs())
                report.put("connection_time_ms", metrics.connectMs())
                report.put("ttfb_ms", metrics.ttfbMs())
                report.put("resource_errors", 0)
                report.put("dns_resolved_ips", JSONArray(metrics.resolvedIps()))
                report.put("resolved_ip_count", metrics.resolvedIps().size)
                report.put("ip_version", ipVersion(metrics.resolvedIps()))
                // handshake is null for plain http, so no TLS or certificate keys are written, and
                // applyVerdict then applies no certificate penalty.
                response.handshake?.let { h ->
                    report.put("tls_version", h.tlsVersion.toString())
                    report.put("cipher_suite", h.cipherSuite.toString())
                    (h.peerCertificates.firstOrNull() as? X509Certificate)?.let { cert ->
                        report.put("ssl_expires_at", isoUtc(cert.notAfter.time))
                        // Integer division truncates toward zero. A certificate expiring in 12
                        // hours gives 0, and one that expired 12 hours ago also gives 0. Values
                        // are floored at -9999.
                        report.put("ssl_days_remaining", ((cert.notAfter.time - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(-9_999L))
                    }
                }
            }
        } catch (e: Throwable) {
            val loadMs = SystemClock.elapsedRealtime() - started
            report.put("status", classify(e))
            report.put("http_status", 0)
            // Without a response the final address is unknown, so the requested URL is reported.
            report.put("final_url", url)
            // True for every non-SSL failure, so a DNS failure still reports ssl_valid as true.
            report.put("ssl_valid", e !is SSLException)
            report.put("load_time_ms", loadMs)
            report.put("page_size_bytes", 0)
            // The text comes from the exception message, or from the class name when the message
            // is null, and is passed through ReportMetadata.sanitize.
            report.put("error_message", ReportMetadata.sanitize(e.message ?: e.javaClass.simpleName))
            report.put("dns_time_ms", metrics.dnsMs())
            report.put("connection_time_ms", metrics.connectMs())
            report.put("ttfb_ms", metrics.ttfbMs())
            report.put("dns_resolved_ips", JSONArray(metrics.resolvedIps()))
            report.put("resolved_ip_count", metrics.resolvedIps().size)
            report.put("ip_version", ipVersion(metrics.resolvedIps()))
        }

        // The snapshot is taken after the fetch, so network_type reflects the connection at the
        // end of the check.
        val chunkDeviceEnd = deviceState(context)
        report.put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        report.put("android_version", Build.VERSION.RELEASE)
        report.put("screen_size", "${context.resources.displayMetrics.widthPixels}x${context.resources.displayMetrics.heightPixels}")
        report.put("network_type", when (chunkDeviceEnd.connection) {
            ConnectionType.WIFI -> "wifi"
            ConnectionType.MOBILE -> "mobile"
            ConnectionType.OTHER -> "other"
            ConnectionType.NONE -> "none"
        })
        // Echoes the raw preset string, even an unknown one for which the mobile default agent was
        // used.
        report.put("user_agent_preset", input.optString("user_agent_preset", "mobile_chrome"))
        report.put("timestamp", System.currentTimeMillis())
        // Must run after status, http_status and error_message are set, because it derives its
        // fields from them.
        addAvailabilitySnapshot(context, report)

        // The screenshot is a second, separate page load in a WebView and does not reuse the body
        // fetched above.
        if (captureScreenshot) {
            try {
                // Any failure in capture or upload is caught below and reported as
                // screenshot_error without failing the task.
                val shot = uploadWebViewScreenshot(context, task.id, token, uuid, url, timeout, waitAfterLoad, userAgent, requiredText)
                webErrorSummary.put("webview", shot.optJSONObject("diagnostics") ?: JSONObject())
                fold.put("above_the_fold_screenshot_asset_id", shot.optString("asset_id"))
                report.put("screenshot_asset_id", shot.optString("asset_id"))
                report.put("screenshot_sha256", shot.optString("sha256"))
                report.put("above_the_fold_screenshot_asset_id", shot.optString("asset_id"))
                report.put("screenshot_width", shot.optInt("width", 0))
                report.put("screenshot_height", shot.optInt("height", 0))
                report.put("screenshot_file_size_bytes", shot.optLong("size", 0))
                report.put("webview_diagnostics", shot.optJSONObject("diagnostics") ?: JSONObject())
            } catch (e: Throwable) {
                report.put("screenshot_error", ReportMetadata.sanitize(e.message ?: e.javaClass.simpleName))
            }
        }

        // Runs after the screenshot step so that the screenshot_missing check can see whether
        // screenshot_asset_id was written.
        applyVerdict(input, report, task.task_type, captureScreenshot)
        val failures = report.optJSONArray("failure_reasons") ?: JSONArray()
        // A fresh device snapshot is taken here, after the screenshot step, for the end state
        // passed to the metadata.
        val common = ReportMetadata.common(
            context,
            task,
            createdAt,
            System.currentTimeMillis(),
            chunkSettings,
            chunkDeviceStart,
            deviceState(context)
        )
        // Fallbacks mirror a failed report: not ok, an "issue" verdict and a score of 0.
        val verdict = ReportMetadata.verdict(
            report.optBoolean("overall_ok", false),
            report.optString("verdict", "issue"),
            report.optInt("performance_score", 0),
            failures
        )
        // Its return value is not used, and the string returned below is the report object itself.
        ReportMetadata.wrap(
            report,
            common,
            JSONObject()
                .put("url", url)
                .put("expected_status", expectedStatus ?: JSONObject.NULL)
                .put("required_text_present", requiredText.isNotBlank()),
            webErrorSummary,
            fold,
            verdict
        )
        return report.toString()
    }

    /**
     * Returns the normalized URI string, or throws IllegalArgumentException from require, or
     * URISyntaxException from URI, for unparsable input. A URL without a host, such as a bare
     * "example.com", fails the host requirement first.
     */
    private fun validatePublicUrl(raw: String): String {
        val uri = URI(raw.trim())
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase() ?: throw IllegalArgumentException("URL host is required")
        require(scheme == "http" || scheme == "https") { "Only http/https URLs are allowed" }
        // A literal list of local names, plus any host ending in ".local".
        require(host !in setOf("localhost", "127.0.0.1", "0.0.0.0", "::1") && !host.endsWith(".local")) { "Local URLs are not allowed" }
        // Resolves the host with a blocking lookup. If the lookup fails, address is null and the
        // require below passes, so the request proceeds and its own DNS failure is then reported.
        // Only the single address returned by getByName is checked.
        val address = runCatching { InetAddress.getByName(host) }.getOrNull()
        require(address?.let { it.isSiteLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress || it.isAnyLocalAddress } != true) { "Private network URLs are not allowed" }
        return uri.toString()
    }

    /**
     * Checks run in order: SSL type first, then timeouts by type or by message text, then
     * resolution failures by the text "Unable to resolve". For example, a resolver exception whose
     * message contains "Unable to resolve host" becomes "dns_error", and everything else becomes
     * "network_error".
     */
    private fun classify(error: Throwable): String = when {
        error is SSLException -> "ssl_error"
        error is SocketTimeoutException || error.message?.contains("timeout", ignoreCase = true) == true -> "timeout"
        error.message?.contains("Unable to resolve", ignoreCase = true) == true -> "dns_error"
        else -> "network_error"
    }

    /**
     * Sets availability_status from the fetch status. For example, a status_mismatch with code 403
     * gives "blocked_or_restricted", and "network_error" with no connection gives
     * "network_unavailable". An "ok" 404 (expected 404) falls to the last branch and reads
     * "availability", which applyVerdict has not written yet, so it yields "available".
     */
    private fun addAvailabilitySnapshot(context: Context, report: JSONObject) {
        val state = deviceState(context)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        val status = report.optString("status")
        val availability = when (status) {
            "network_error" -> if (state.connection == ConnectionType.NONE) "network_unavailable" else "network_error"
            "dns_error" -> "dns_error"
            "ssl_error" -> "ssl_error"
            "timeout" -> "timeout"
            "http_error", "status_mismatch" -> if (report.optInt("http_status", 0) == 403 || report.optInt("http_status", 0) == 451) "blocked_or_restricted" else "http_error"
            else -> if (report.optInt("http_status", 0) in 200..399) "available" else report.optString("availability", "available")
        }
        report.put("availability_status", availability)
        report.put("country_code", Locale.getDefault().country.uppercase(Locale.US))
        report.put("timezone", TimeZone.getDefault().id)
        // Uses the current active network's metered flag at the time of the snapshot.
        report.put("connection_metered", cm.isActiveNetworkMetered)
        // Null capabilities, for example with no active network, count as no VPN.
        report.put("vpn_detected_if_possible", caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
        // Only the JVM proxy system properties are checked, not the system or per-network proxy
        // settings.
        report.put("proxy_detected_if_possible", !System.getProperty("http.proxyHost").isNullOrBlank() || !System.getProperty("https.proxyHost").isNullOrBlank())
        // Carrier fields and the redirect chain are always written as null or empty, and the retry
        // fields are fixed at 0 and false.
        report.put("carrier_name", JSONObject.NULL)
        report.put("mobile_country_code", JSONObject.NULL)
        report.put("mobile_network_code", JSONObject.NULL)
        report.put("redirect_chain", JSONArray())
        // Copies status as it is, so a successful fetch gives "ok".
        report.put("error_class", report.optString("status", ""))
        // Empty when no error_message was recorded, which is the case on the success path.
        report.put("error_message_sanitized", ReportMetadata.sanitize(report.optString("error_message", "")))
        report.put("retry_count", 0)
        report.put("success_after_retry", false)
        report.put("captive_portal_suspected", false)
        return
    }

    /**
     * Build values are read at runtime, so the Android release and model in the string vary by
     * device.
     */
    private fun userAgentFor(preset: String): String = when(preset){
        "android_webview" -> "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/124.0 Mobile Safari/537.36 MobileNodeWebView"
        "desktop_chrome" -> "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36 MobileNode"
        else -> "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36 MobileNode"
    }

    /**
     * Walks the priorResponse chain back to the first response; a response with no redirects gives
     * 0.
     */
    private fun redirectCount(response: Response): Int {
        var count = 0
        var p = response.priorResponse
        while (p != null) { count++; p = p.priorResponse }
        return count
    }

    private fun ipVersion(ips: List<String>): String {
        val hasV6 = ips.any { it.contains(":") }
        val hasV4 = ips.any { it.contains(".") }
        return when {
            hasV4 && hasV6 -> "both"
            hasV6 -> "ipv6"
            hasV4 -> "ipv4"
            else -> "unknown"
        }
    }

    /**
     * Takes the first title element with a non-greedy, case-insensitive match spanning lines,
     * collapses runs of whitespace and keeps 160 characters. HTML entities are left as written,
     * and a page without a title gives "".
     */
    private fun htmlTitle(html: String): String {
        val title = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)?.groupValues?.getOrNull(1).orEmpty()
        return title.replace(Regex("\\s+"), " ").trim().take(160)
    }

    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe; milliseconds
     * are dropped from the output.
     */
    private fun isoUtc(epochMs: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(epochMs))

    /**
     * Collects failure reasons and a 0 to 100 score from the report's own keys and writes back the
     * verdict, grade, availability and task focus.
     */
    private fun applyVerdict(input: JSONObject, report: JSONObject, taskType: String, captureScreenshot: Boolean) {
        val failures = mutableListOf<String>()
        val status = report.optString("status", "")
        val http = report.optInt("http_status", 0)
        // On the error path these keys are absent and count as passing, so only status and
        // no_http_response describe the failure.
        val expectedOk = !report.has("expected_status_matched") || report.optBoolean("expected_status_matched", true)
        val textOk = !report.has("required_text_found") || report.optBoolean("required_text_found", true)
        val load = report.optLong("load_time_ms", 0)
        val ttfb = report.optLong("ttfb_ms", 0)
        val redirects = report.optInt("redirect_count", 0)
        // A missing certificate field counts as never expiring, so no certificate failure or
        // penalty applies.
        val sslDays = if (report.has("ssl_days_remaining")) report.optLong("ssl_days_remaining") else Long.MAX_VALUE

        // The error-path statuses go in directly; for example a timeout gives ["timeout",
        // "no_http_response"].
        if (status.isNotBlank() && status != "ok") failures += status
        if (http == 0) failures += "no_http_response"
        // Avoids listing the same mismatch twice. For example, a status_mismatch with missing text
        // yields ["status_mismatch", "required_text_missing"], because only the status was folded
        // into the status string.
        if (!expectedOk && "status_mismatch" !in failures) failures += "expected_status_mismatch"
        if (!textOk && "content_mismatch" !in failures) failures += "required_text_missing"
        // With sslDays 0..13 the result is "ssl_expires_soon", so, given the truncation above, a
        // certificate expired by under a day lands here.
        if (sslDays < 0) failures += "ssl_expired" else if (sslDays in 0..13) failures += "ssl_expires_soon"
        // The failure thresholds come from the input, while the score below uses its own fixed
        // 5000/2500 and 1500/800 steps.
        if (load > input.optLong("slow_load_threshold_ms", 5000)) failures += "slow_load"
        if (ttfb > input.optLong("slow_ttfb_threshold_ms", 1500)) failures += "slow_ttfb"
        // Applies only to screenshot tasks with capture turned on.
        if (captureScreenshot && taskType == "SCREENSHOT_TEST_TASK" && !report.has("screenshot_asset_id")) failures += "screenshot_missing"

        // This overwrites the "availability" key and can differ from availability_status; for
        // example, a 404 gives "available" here.
        val availability = when {
            http == 0 || status in setOf("timeout", "dns_error", "ssl_error", "network_error") -> "unavailable"
            http == 403 || http == 451 -> "blocked_or_restricted"
            http >= 500 -> "server_error"
            else -> "available"
        }
        // For example, a 404 with 200 expected and a 3000 ms load: 100 − 25 − 20 − 10 = 45, grade
        // D. A failed fetch starts at 50 and skips the viewport penalty because that key is
        // absent.
        var score = if (http == 0) 50 else 100
        if (http >= 500) score -= 35
        if (http in 400..499 && !expectedOk) score -= 25
        if (!expectedOk) score -= 20
        if (!textOk) score -= 20
        if (load > 5000) score -= 20 else if (load > 2500) score -= 10
        if (ttfb > 1500) score -= 15 else if (ttfb > 800) score -= 8
        if (sslDays < 0) score -= 30 else if (sslDays in 0..13) score -= 15
        if (redirects > 5) score -= 5
        if (report.has("has_viewport_meta") && !report.optBoolean("has_viewport_meta")) score -= 5
        // Clamped because the penalties can add up below zero, for example 100 − 35 − 30 − 20 − 15
        // − 5 − 5 = −10 for a slow 5xx with an expired certificate.
        score = score.coerceIn(0, 100)

        report.put("availability", availability)
        report.put("overall_ok", failures.isEmpty())
        report.put("verdict", if (failures.isEmpty()) "pass" else "issue")
        report.put("failure_reasons", JSONArray(failures))
        report.put("performance_score", score)
        report.put("performance_grade", when {
            score >= 90 -> "A"
            score >= 75 -> "B"
            score >= 60 -> "C"
            score >= 40 -> "D"
            else -> "F"
        })
        // WEBSITE_CHECK_TASK and any unlisted type fall to "website_monitoring".
        report.put("task_focus", when(taskType){
            "REGIONAL_AVAILABILITY_TASK" -> "regional_availability"
            "PERFORMANCE_TEST_TASK" -> "performance"
            "SCREENSHOT_TEST_TASK" -> "visual"
            "SCHEDULED_MONITORING_TASK" -> "scheduled_monitoring"
            else -> "website_monitoring"
        })
        return
    }

    /**
     * Carries the JPEG bytes to the upload and the page diagnostics into the returned JSON.
     */
    internal data class WebViewCapture(val jpeg: ByteArray, val diagnostics: JSONObject)

    /**
     * Captures the viewport, posts it as multipart form data and returns the server's "data"
     * object with the diagnostics added. It throws on a non-2xx response or an "error" key, and
     * execute catches that.
     */
    private suspend fun uploadWebViewScreenshot(
        context: Context,
        chunkId: Long,
        token: String,
        uuid: String,
        url: String,
        timeoutSeconds: Int,
        waitAfterLoadMs: Int,
        userAgent: String,
        requiredText: String
    ): JSONObject {
        val capture = captureWebViewViewport(context, url, timeoutSeconds, waitAfterLoadMs, userAgent, requiredText)
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("chunk_id", chunkId.toString())
            .addFormDataPart(
                "file",
                "mobilenode-screenshot.jpg",
                capture.jpeg.toRequestBody("image/jpeg".toMediaType())
            )
            .build()
        /**
         * A base URL ending in "api/" has that suffix removed before "api.php" is appended, so
         * ".../api/" becomes ".../api.php?action=...".
         */
        val uploadUrl = "${BuildConfig.API_BASE_URL.removeSuffix("api/")}api.php?action=app-screenshot-upload"
        val request = Request.Builder()
            .url(uploadUrl)
            .header("Authorization", "Bearer $token")
            .header("X-Session-Token", token)
            .header("X-Device-UUID", uuid)
            .post(multipart)
            .build()
        /**
         * Uses a separate default client, so neither the task's timeouts nor its event listener
         * and redirect check apply to the upload.
         */
        OkHttpClient().newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            if (!response.isSuccessful || json.has("error")) throw IllegalStateException(json.optString("error", "Screenshot upload failed"))
            return json.getJSONObject("data").also { it.put("diagnostics", capture.diagnostics) }
        }
    }

    /**
     * WebView must be used on the main thread, so the capture runs on the main dispatcher;
     * immediate skips re-dispatch when already on it.
     */
    private suspend fun captureWebViewViewport(
        context: Context,
        url: String,
        timeoutSeconds: Int,
        waitAfterLoadMs: Int,
        userAgent: String,
        requiredText: String
    ): WebViewCapture = withContext(Dispatchers.Main.immediate) {
        // The qualified name selects the package-level function rather than this private member.
        com.evnezo.network.captureWebViewViewport(context, url, timeoutSeconds, requiredText, userAgent, waitAfterLoadMs)
    }

    /**
     * The window flag makes repeat injections into the same page a no-op. The handlers replace any
     * existing onerror and onunhandledrejection and append entries to window.__mcnErrors, with
     * messages capped at 500 characters and sources at 180. The script's result is discarded.
     */
    internal fun injectErrorCapture(webView: WebView) {
        webView.evaluateJavascript("""(function(){
  if (window.__mcnInstalled) return true;
  window.__mcnInstalled = true;
  window.__mcnErrors = [];
  window.onerror = function(msg, src, line, col){
    window.__mcnErrors.push({type:'error', message:String(msg||'').slice(0,500), source:String(src||'').slice(0,180), line:line||0, column:col||0});
  };
  window.onunhandledrejection = function(ev){
    var reason = ev && ev.reason ? (ev.reason.message || ev.reason) : 'unhandled rejection';
    window.__mcnErrors.push({type:'unhandledrejection', message:String(reason||'').slice(0,500)});
  };
  return true;
})();""", null)
    }

    internal suspend fun evaluateDiagnostics(webView: WebView, requiredText: String): String {
        // Completed from the evaluateJavascript callback, which WebView delivers on the main
        // thread.
        val deferred = CompletableDeferred<String>()
        // requiredText is embedded through JSONObject.quote so it becomes a valid script string
        // literal. The script reads navigation, paint and resource timing entries and buckets
        // resources by initiator type. It counts those over 1500 ms as slow and those with zero
        // transfer and decoded size as failed, keeps the eight largest, and flags horizontal
        // scroll when content exceeds the viewport by more than 2 px.
        val js = """
            (function(){
              var required = ${JSONObject.quote(requiredText)};
              var nav = (performance.getEntriesByType && performance.getEntriesByType('navigation')[0]) || performance.timing || {};
              var paints = {};
              try { (performance.getEntriesByType('paint')||[]).forEach(function(p){paints[p.name]=Math.round(p.startTime||0);}); } catch(e) {}
              var resources = [];
              try { resources = performance.getEntriesByType('resource') || []; } catch(e) {}
              var byType = {}, failed = 0, slow = 0, largest = [], transfer = 0, decoded = 0;
              resources.forEach(function(r){
                var type = r.initiatorType || 'other';
                if (type === 'xmlhttprequest') type = 'xhr/fetch';
                byType[type] = (byType[type] || 0) + 1;
                if ((r.duration||0) > 1500) slow++;
                if ((r.transferSize||0) === 0 && (r.decodedBodySize||0) === 0) failed++;
                transfer += r.transferSize || 0;
                decoded += r.decodedBodySize || 0;
                largest.push({name:String(r.name||'').slice(0,180), type:type, duration_ms:Math.round(r.duration||0), transfer_size:r.transferSize||0, decoded_body_size:r.decodedBodySize||0});
              });
              largest.sort(function(a,b){return (b.transfer_size||b.decoded_body_size)-(a.transfer_size||a.decoded_body_size);});
              var meta = !!document.querySelector('meta[name=viewport]');
              var text = document.body ? (document.body.innerText || '') : '';
              var out = {
                document_ready_state: document.readyState,
                document_title: document.title || '',
                final_loaded_url: location.href,
                device_pixel_ratio: window.devicePixelRatio || 1,
                dom_ready_time_ms: Math.round(nav.domContentLoadedEventEnd || 0),
                load_event_time_ms: Math.round(nav.loadEventEnd || 0),
                first_paint_ms: paints['first-paint'] || null,
                first_contentful_paint_ms: paints['first-contentful-paint'] || null,
                total_resources: resources.length,
                failed_resources_count: failed,
                slow_resources_count: slow,
                largest_resources: largest.slice(0,8),
                resource_summary_by_type: byType,
                total_transfer_size_bytes: transfer,
                decoded_body_size_bytes: decoded,
                viewport_meta_present: meta,
                has_viewport_meta: meta,
                horizontal_scroll_detected: document.documentElement.scrollWidth > window.innerWidth + 2,
                body_scroll_height: Math.max(document.body ? document.body.scrollHeight : 0, document.documentElement.scrollHeight || 0),
                required_text_found: required ? text.toLowerCase().indexOf(required.toLowerCase()) >= 0 : true,
                page_text_sample_hash: ''
              };
              return JSON.stringify(out);
            })();
        """.trimIndent()
        // The result arrives as a quoted JSON string literal; strip the quotes and unescape it.
        webView.evaluateJavascript(js) { value ->
            deferred.complete(value?.trim('"')?.replace("\\\"", "\"")?.replace("\\\\", "\\") ?: "{}")
        }
        // If the callback has not completed the deferred within 5000 ms, withTimeout throws
        // TimeoutCancellationException to the caller.
        return withTimeout(5_000) { awaitDiagnostics(deferred) }
    }

    /**
     * Each timestamp stays 0 until its event fires. The fields are written from OkHttp's calling
     * thread during the fetch and read by execute after execute returns or throws.
     */
    private class TimingMetrics {
        var callStart = 0L
        var dnsStart = 0L
        var dnsEnd = 0L
        var connectStart = 0L
        var connectEnd = 0L
        var headersStart = 0L
        private val ips = mutableListOf<String>()

        fun listener(): EventListener = object : EventListener() {
            override fun callStart(call: Call) { this@TimingMetrics.callStart = SystemClock.elapsedRealtime() }
            override fun dnsStart(call: Call, domainName: String) { dnsStart = SystemClock.elapsedRealtime() }
            override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
                dnsEnd = SystemClock.elapsedRealtime()
                // Cleared on each lookup so only the latest resolution's addresses remain, for
                // example those of a redirect target host.
                ips.clear()
                // Addresses whose hostAddress is null or blank are dropped.
                ips += inetAddressList.map { it.hostAddress.orEmpty() }.filter { it.isNotBlank() }
            }
            override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { connectStart = SystemClock.elapsedRealtime() }
            override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) { connectEnd = SystemClock.elapsedRealtime() }
            override fun responseHeadersStart(call: Call) { headersStart = SystemClock.elapsedRealtime() }
        }

        /**
         * For example, dnsStart 1000 and dnsEnd 1012 give 12; when no lookup ran, such as for an
         * IP literal or a reused connection, both stay 0 and the result is 0.
         */
        fun dnsMs(): Long = if (dnsEnd > dnsStart) dnsEnd - dnsStart else 0
        fun connectMs(): Long = if (connectEnd > connectStart) connectEnd - connectStart else 0
        /**
         * Measured from call start to the last response's headers, so it includes DNS, connect and
         * TLS, and with redirects it spans every hop.
         */
        fun ttfbMs(): Long = if (headersStart > callStart) headersStart - callStart else 0
        /**
         * Returns a copy, so callers cannot change the stored list.
         */
        fun resolvedIps(): List<String> = ips.toList()
    }
}
