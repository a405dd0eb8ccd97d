/*
 * Performs blocking HTTP GETs that return either the body or null and logs the reason for a null.
 * Adds JSON parsing on top, plus small helpers that coerce org.json values. httpJson relies on
 * httpGet, so both run on the calling thread.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

const val TAG = "DeckhandMonitor"

const val USER_AGENT = "Deckhand-bar/2.4 (+https://monitor.example/)"

/**
 * A shared pool of three threads, defined here but not used by these helpers.
 */
val pool: ExecutorService = Executors.newFixedThreadPool(3)

/** GET a URL; null on any failure. */
fun httpGet(url: String, timeoutMs: Int = 12_000, accept: String? = null, headers: Map<String, String> = emptyMap()): ByteArray? {
    return try {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT)
            if (accept != null) setRequestProperty("Accept", accept)
            for ((k, v) in headers) setRequestProperty(k, v)
        }
        try {
            // Any status outside 200 to 299, such as 304 or 404, gives null without reading the
            // body.
            if (c.responseCode !in 200..299) {
                Log.w(TAG, "GET $url → HTTP ${c.responseCode}")
                null
            } else {
                c.inputStream.use { it.readBytes() }
            }
        } finally {
            // Runs on the error path and the success path alike.
            c.disconnect()
        }
    } catch (e: Exception) {
        Log.w(TAG, "GET $url failed: ${e.message}")
        null
    }
}

fun httpJson(url: String, timeoutMs: Int = 12_000, headers: Map<String, String> = emptyMap()): JSONObject? =
    httpGet(url, timeoutMs, "application/json", headers)?.let {
        // Malformed text or a top-level array fails to parse here and gives null.
        try { JSONObject(String(it, Charsets.UTF_8)) } catch (e: Exception) { null }
    }

/** JSONObject keeps numbers as Number; coerce safely (non-finite doubles become null). */
fun JSONObject.dbl(k: String): Double? = (opt(k) as? Number)?.toDouble()?.takeIf { abs(it) <= Double.MAX_VALUE }
/**
 * Truncates toward zero: 2.9 gives 2.
 */
fun JSONObject.int(k: String): Int? = (opt(k) as? Number)?.toInt()

/** org.json wants JSONObject.NULL instead of null. */
fun nullable(v: Any?): Any = v ?: JSONObject.NULL

/**
 * Rounds half up after scaling: 2.34 gives 23.4, which rounds to 23 and returns 2.3, while -0.25
 * gives -2.5, which rounds to -2 and returns -0.2.
 */
fun round1(v: Double): Double = Math.round(v * 10.0) / 10.0

fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }
