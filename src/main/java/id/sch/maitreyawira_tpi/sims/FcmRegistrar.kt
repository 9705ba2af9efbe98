package id.sch.maitreyawira_tpi.sims

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Registers the device FCM token with SIMS directly from native code.
 *
 * The request reuses the WebView's cookies for the base URL and is only sent when a Laravel
 * session cookie is present and an XSRF/CSRF value is available. `Referer` and `Origin` are set
 * to the base URL so the request looks same-origin. Redirects are disabled, so a 3xx response
 * (e.g. to a login page) is reported as-is instead of being followed.
 */
object FcmRegistrar {

    private const val TAG = "Maitreyawira_FCM"
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Registers the token in the background and invokes [callback] with (success, httpCode, message).
     * Any exception is reported as a failure with code -1.
     */
    fun registerAsync(baseUrl: String, fcmToken: String, csrfToken: String? = null, callback: ResultCallback) {
        executor.execute {
            val r = runCatching { registerOnce(baseUrl, fcmToken, csrfToken) }
                .getOrElse { NativeResult(false, -1, "${it.javaClass.simpleName}: ${it.message ?: "error"}") }
            callback.onResult(r.success, r.code, r.message)
        }
    }

    private fun registerOnce(baseUrl: String, fcmToken: String, csrfToken: String?): NativeResult {
        val base = baseUrl.trimEnd('/')
        val cookies = android.webkit.CookieManager.getInstance().getCookie(base)
            ?: android.webkit.CookieManager.getInstance().getCookie("$base/")

        if (cookies.isNullOrBlank()) return NativeResult(false, 0, "no-cookie")

        // Diagnostics: log cookie names only (never values).
        val names = cookies.split(';').map { it.trim().substringBefore('=') }.filter { it.isNotBlank() }.joinToString(",")

        // Does the cookie contain any session name SIMS recognizes?
        if (!names.contains("laravel-session") && !names.contains("laravel_session")) {
            return NativeResult(false, 0, "no-session-cookie names=$names")
        }

        // XSRF: take the URL-decoded value from the cookie and/or the caller-supplied token.
        val xsrfRaw = cookies.split(';').map { it.trim() }.firstOrNull { it.startsWith("XSRF-TOKEN=") }
        val xsrfDecoded = xsrfRaw?.let { raw ->
            val eq = raw.indexOf('=')
            val value = if (eq != -1) raw.substring(eq + 1) else raw
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }
        val safeCsrf = csrfToken?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        val hasXsrf = !safeCsrf.isNullOrEmpty() || !xsrfDecoded.isNullOrBlank()
        if (!hasXsrf) return NativeResult(false, 0, names)

        val payload = JSONObject()
            .put("token", fcmToken)
            .put("device_type", "android")
            .toString()
            .toByteArray(StandardCharsets.UTF_8)

        val conn = (URL("$base/notifications/fcm-token").openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.instanceFollowRedirects = false

            // Headers that look like a real same-origin SPA request from origin.
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.setRequestProperty("Referer", "$base/")
            conn.setRequestProperty("Origin", base)

            // Forward the WebView cookies, plus the XSRF/CSRF values when available.
            conn.setRequestProperty("Cookie", cookies)
            if (!safeCsrf.isNullOrEmpty()) conn.setRequestProperty("X-CSRF-TOKEN", safeCsrf)
            if (!xsrfDecoded.isNullOrBlank()) conn.setRequestProperty("X-XSRF-TOKEN", xsrfDecoded)

            conn.outputStream.use { it.write(payload) }
            val code = conn.responseCode
            val snippet = runCatching {
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.readText()?.take(240) ?: ""
            }.getOrDefault("")

            val detail = buildString {
                append("names=$names")
                if (snippet.isNotBlank()) append(' ').append(snippet) else append(" http-$code")
            }
            Log.d(TAG, "native register HTTP $code $detail")
            return NativeResult(code in 200..299, code, detail)
        } finally {
            conn.disconnect()
        }
    }
}
