/*
 * Serves one bar page to a WebView from inside the app. handle routes each request path to one of
 * four places: the page's HTML shell, a local feed's JSON, toned map tiles for the flights page,
 * or a relay to the Mac when the page has no local feed. Config is loaded lazily and cached
 * against its raw text. A pending live config wins while it still belongs to the stored one. Tiles
 * are cached on disk with at most four downloads in flight, and relayed pages answer 503 until
 * macBase is set.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class LocalSite(private val ctx: Context, private val page: String, private val title: String) {

    companion object {
        const val HOST = "deckhand.invalid"
        const val ORIGIN = "https://$HOST"

        // Largest body relayed from the Mac before the response is dropped.
        private const val MAX_FORWARD_BYTES = 2_000_000

        // Cached tiles younger than 30 days are served without refetching.
        private const val TILE_MAX_AGE_MS = 2_592_000_000L
    }

    /**
     * Page names not listed get a null feed, so handle relays all their data requests to the Mac
     * while still serving the shell locally.
     */
    private val feed = when (page) {
        "teletekst" -> Feed(60_000L, TeletekstFeed::teletekst)
        "verse" -> Feed(3_600_000L, Feeds::verse)
        "tide" -> Feed(600_000L, TideFeed::tide)
        "crypto" -> Feed(120_000L, Feeds::crypto)
        "flights" -> Feed(10_000L, Feeds::flights)
        "weather" -> Feed(15 * 60_000L, Feeds::weather)
        "sky" -> Feed(60_000L, Feeds::sky)
        "news" -> Feed(10 * 60_000L, Feeds::news)
        "status" -> Feed(60_000L, StatusFeed::status)
        "earth" -> Feed(60_000L, EarthFeed::earth)
        "p2000" -> Feed(60_000L, P2000Feed::alerts)
        else -> null
    }

    init {
        // Gives the shared P2000Feed object a storage directory before this page's feed can run.
        if (page == "p2000") P2000Feed.dir = ctx.filesDir
    }

    // Live config as (stored config it belongs to, raw config); used only while the stored config still matches.
    @Volatile var liveConfig: Pair<String, String>? = null

    @Volatile private var config: BarConfig? = null
    /**
     * Example: with liveConfig ("A", "B") and stored "A", raw is "B". Once stored becomes "C", the
     * live pair is ignored and raw is "C". The cached BarConfig is reused only while its raw
     * equals the resolved raw.
     */
    private fun cfg(): BarConfig {
        val stored = BarConfig.stored(ctx)
        val raw = liveConfig?.takeIf { it.first == stored }?.second ?: stored
        val c = config
        if (c != null && c.raw == raw) return c
        return BarConfig.load(ctx, page, raw).also { config = it }
    }
    /**
     * Clearing the cache forces the next cfg call to load again even when the raw text is
     * unchanged.
     */
    fun reloadConfig() { config = null }

    private val tileDir = File(ctx.cacheDir, "tiles-v3").apply { mkdirs() }
    /**
     * Four permits bound concurrent tile downloads.
     */
    private val tileSlots = Semaphore(4)

    private var shellCache: String? = null

    /** Base URL of the Mac that pages without a local feed are relayed to; null while unknown. */
    @Volatile var macBase: String? = null

    fun handle(uri: Uri, method: String = "GET"): WebResourceResponse {
        // Empty segments are dropped, so "/weather/" and "//weather" both become ["weather"].
        val segs = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        return try {
            when {
                segs == listOf(page) -> text(shell(), "text/html")
                feed == null -> forward(segs, uri.encodedQuery, method)   // the Mac serves this page
                // The verse feed also keys on the current reference, so it refetches when that changes.
                segs == listOf(page, "data.json") -> {
                    val c = cfg()
                    // For verse the feed key is the current reference followed by the raw config,
                    // so a new reference gives a new key even with an unchanged config.
                    text(feed.get(c, if (page == "verse") "${Feeds.verseReference()}${c.raw}" else c.raw).toString(), "application/json")
                }
                // Example: /flights/tile/10/525/336.png gives z=10, x=525, y=336. A non-numeric
                // part becomes null and tile answers 404.
                page == "flights" && segs.size == 5 && segs[1] == "tile" ->
                    tile(segs[2].toIntOrNull(), segs[3].toIntOrNull(), segs[4].removeSuffix(".png").toIntOrNull())
                else -> notFound()
            }
        } catch (e: Exception) {
            // Any failure while building a local response is logged and answered as 404.
            Log.w(TAG, "local ${uri.path} failed", e)
            notFound()
        }
    }

    private fun forward(segs: List<String>, query: String?, method: String): WebResourceResponse {
        val ok = when {
            // Only listed method and path pairs are relayed; everything else is 404. The monitor
            // page is excluded here because its data comes from stats.json instead.
            method == "GET" && segs == listOf(page, "data.json") && page != "monitor" -> true
            method == "GET" && page == "monitor" && segs == listOf("monitor", "stats.json") -> true
            method == "GET" && page == "music" && segs == listOf("music", "art.jpg") -> true
            method == "POST" && page == "music" && segs.size == 3 && segs[1] == "cmd" && segs[2] in setOf("play", "next", "previous") -> true
            // Accepts exactly 36 characters of hex digits and dashes, the shape of a UUID.
            method == "POST" && page == "tasks" && segs.size == 3 && segs[1] == "done" && segs[2].matches(Regex("^[0-9a-fA-F-]{36}$")) -> true
            else -> false
        }
        if (!ok) return notFound()
        val base = macBase ?: return status(503, "Service Unavailable")
        val url = "$base/${segs.joinToString("/")}${if (query.isNullOrEmpty()) "" else "?$query"}"
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 6000
                requestMethod = method
                setRequestProperty("User-Agent", "Deckhand-bar/2.4 (+https://bar.example/)")
                MacLink.key(ctx)?.let { setRequestProperty(MacLink.HEADER, it) }
                if (method == "POST") {
                    setRequestProperty("X-Deckhand", "action")
                    doOutput = true
                    // A zero-length fixed body, sent by closing the output stream before
                    // responseCode is read.
                    setFixedLengthStreamingMode(0)   // empty POST body
                    outputStream.close()
                }
            }
            val code = c.responseCode
            // Cap the relayed body size.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)?.use {
                val out = ByteArrayOutputStream(); val buf = ByteArray(16384); var total = 0
                while (true) { val n = it.read(buf); if (n < 0) break; out.write(buf, 0, n); total += n
                    // The check runs after each write, so up to one extra 16 KB chunk is buffered
                    // before the 502 is returned instead of a truncated body.
                    if (total > MAX_FORWARD_BYTES) { c.disconnect(); return status(502, "Bad Gateway") } }
                out.toByteArray()
            } ?: ByteArray(0)
            // "application/json; charset=utf-8" becomes "application/json". The encoding passed on
            // is always utf-8.
            val type = c.contentType?.substringBefore(';')?.trim() ?: "application/octet-stream"
            c.disconnect()
            // The Mac's status code is passed through, with the reason reduced to OK or Error.
            WebResourceResponse(type, "utf-8", code, if (code in 200..299) "OK" else "Error", mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(body))
        } catch (_: Exception) {
            status(502, "Bad Gateway")
        }
    }

    private fun status(code: Int, reason: String) =
        WebResourceResponse("text/plain", "utf-8", code, reason, mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)))

    private fun shell(): String {
        // Built once from the assets, then cached.
        val c = shellCache
        if (c != null) return c
        // The replace chain binds only to the else branch, so monitor.html is served exactly as
        // read.
        val html = if (page == "monitor") readAsset("monitor.html") else readAsset("shell.html")
            .replace("{{TITLE}}", title)
            .replace("{{WAIT}}", if (feed != null) "Loading…" else "Waiting for the Mac…")
            .replace("\n{{JS}}\n", "\n${readAsset("$page.js")}\n")
        return html.also { shellCache = it }
    }

    /**
     * removeSuffix strips at most one trailing newline.
     */
    private fun readAsset(n: String) = ctx.assets.open(n).use { it.readBytes().toString(Charsets.UTF_8) }.removeSuffix("\n")

    private fun text(s: String, mime: String) =
        WebResourceResponse(mime, "utf-8", 200, "OK", mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(s.toByteArray()))

    /**
     * Tiles may be cached by the WebView for a day. Every other response here is no-store.
     */
    private fun png(b: ByteArray) =
        WebResourceResponse("image/png", null, 200, "OK", mapOf("Cache-Control" to "max-age=86400"), ByteArrayInputStream(b))

    private fun notFound() =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    /** OpenStreetMap raster tile, desaturated and darkened, cached on disk. */
    private fun tile(z: Int?, x: Int?, y: Int?): WebResourceResponse {
        // At zoom z there are 2^z tiles per axis, so z=3 allows x and y in 0..7.
        if (z == null || x == null || y == null || z !in 2..17 || x < 0 || y < 0 || x >= (1 shl z) || y >= (1 shl z))
            return notFound()
        val f = File(tileDir, "$z-$x-$y.png")
        var stale: ByteArray? = null
        // An empty file counts as missing. An expired one is kept as a fallback.
        if (f.exists() && f.length() > 0) {
            val b = f.readBytes()
            if (System.currentTimeMillis() - f.lastModified() < TILE_MAX_AGE_MS) return png(b)
            stale = b
        }
        // Fetch: up to 4 in flight, the rest wait briefly then take the stale copy rather than stalling the map
        if (!tileSlots.tryAcquire(2, TimeUnit.SECONDS))
            return stale?.let(::png) ?: notFound()
        // The permit is released in finally on every path once acquired.
        try {
            val raw = httpGet("https://tile.openstreetmap.org/$z/$x/$y.png", 8000) ?: return stale?.let(::png) ?: notFound()
            val bytes = tone(raw) ?: return stale?.let(::png) ?: notFound()
            // Rewriting the file resets lastModified and restarts its 30-day freshness.
            f.writeBytes(bytes)
            return png(bytes)
        } finally { tileSlots.release() }
    }

    /**
     * Returns null when the bytes do not decode, which makes tile fall back to the stale copy or
     * 404.
     */
    private fun tone(pngBytes: ByteArray): ByteArray? {
        val bmp = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size) ?: return null
        val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
        // Saturation is scaled to 0.8, then 20.4 is subtracted from red, green and blue while
        // alpha is untouched. A gray of 128 keeps 128 under saturation and ends near 108.
        val cm = ColorMatrix().apply {
            setSaturation(0.80f)
            // brightness −0.08 ≈ −20/255 offset per channel
            postConcat(ColorMatrix(floatArrayOf(1f,0f,0f,0f,-20.4f, 0f,1f,0f,0f,-20.4f, 0f,0f,1f,0f,-20.4f, 0f,0f,0f,1f,0f)))
        }
        Canvas(out).drawBitmap(bmp, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(cm) })
        // The decoded source is recycled once it has been drawn into out.
        bmp.recycle()
        val buf = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        out.compress(Bitmap.CompressFormat.PNG, 100, buf)
        out.recycle()
        return buf.toByteArray()
    }
}
