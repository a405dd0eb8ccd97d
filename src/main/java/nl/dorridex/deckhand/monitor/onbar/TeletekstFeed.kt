/*
 * Fetches teletext pages as JSON over HTTP, follows their subpage chains and builds one result
 * object listing each page's content for display. teletekst() reads the page list and refresh
 * interval from the config's raw JSON. It adds each page through withSubpages, which calls page().
 * page() serves from a shared time-limited cache and, under a lock, spaces network requests at
 * least GAP_MS apart. For entries flagged for stories, links found in the index page become extra
 * pages tagged with their source page, and caps on subpages, pages and stories bound each call.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads classic TV teletext from the public NOS Teletekst JSON files.
 */
object TeletekstFeed {
    private const val BASE = "https://teletekst-data.nos.nl/json/"
    private const val MAX_SUBPAGES = 6
    private const val MAX_PAGES = 48
    private const val MAX_STORIES = 16
    /**
     * Index pages go stale after two minutes and story pages after ten, so headline lists refresh
     * more often than the articles they link to.
     */
    private const val INDEX_AGE_MS = 2L * 60_000L
    private const val STORY_AGE_MS = 10L * 60_000L
    private const val GAP_MS = 250L

    class Entry(val page: String, val stories: Boolean)

    /**
     * Used when the config has no pages array or none of its items is valid.
     */
    private val defaults = listOf(Entry("101", true), Entry("601", false), Entry("702", false))

    fun entries(o: JSONObject): List<Entry> {
        val pages = o.optJSONObject("apps")?.optJSONObject("teletekst")?.optJSONArray("pages")
            ?: return defaults
        val configured = mutableListOf<Entry>()
        for (i in 0 until pages.length()) {
            val item = pages.optJSONObject(i) ?: continue
            val page = item.optString("page", "").trim()
            // Only three-digit numbers from 100 to 899 pass, so "099", "901" or "1010" are
            // skipped.
            if (!page.matches(Regex("^[1-8][0-9]{2}$"))) continue
            configured += Entry(page, item.optBoolean("stories", false))
        }
        /**
         * The first item for a page wins, so a later duplicate with a different stories flag is
         * dropped before the cap of eight.
         */
        val unique = configured.distinctBy { it.page }.take(8)
        return unique.ifEmpty { defaults }
    }

    private sealed class Answer {
        class Ok(val body: String) : Answer()
        object Missing : Answer()
        object Failed : Answer()
    }

    /**
     * A null json records a 404, so a missing page is not requested again until its entry ages
     * out.
     */
    private class Cached(val json: JSONObject?, val at: Long)
    private val cache = ConcurrentHashMap<String, Cached>()
    /**
     * Read and written only inside the synchronized page(), so it is shared by all callers.
     */
    private var lastRequest = 0L

    @Synchronized
    private fun page(id: String, maxAgeMs: Long): JSONObject? {
        val now = System.currentTimeMillis()
        // A fresh hit returns the stored value, including null for a cached 404.
        cache[id]?.let { if (now - it.at < maxAgeMs) return it.json }
        val wait = lastRequest + GAP_MS - now
        // Sleeping while holding the lock makes concurrent callers queue; with the last request at
        // t=1000 and now=1100, this waits 150 ms.
        if (wait > 0) Thread.sleep(wait)
        lastRequest = System.currentTimeMillis()
        // An unparsable body falls back to the old cached page without renewing its timestamp.
        return when (val answer = get("$BASE$id")) {
            is Answer.Ok ->
                runCatching { JSONObject(answer.body).also { cache[id] = Cached(it, System.currentTimeMillis()) } }
                    .getOrElse { cache[id]?.json }
            Answer.Missing -> { cache[id] = Cached(null, System.currentTimeMillis()); null }
            // A failed refresh keeps the previously cached page visible.
            Answer.Failed -> cache[id]?.json
        }
    }

    private fun get(url: String): Answer = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("User-Agent", "Deckhand-bar/2.4 (+https://bar.example/)")
            connection.setRequestProperty("Accept", "application/json")
            val status = connection.responseCode
            if (status !in 200..299) {
                // Only 404 counts as Missing; every other non-2xx status and any exception become
                // Failed.
                if (status == 404) Answer.Missing else { Log.w(TAG, "GET $url → HTTP $status"); Answer.Failed }
            } else {
                val body = connection.inputStream.use { input ->
                    ByteArrayOutputStream().also { output -> input.copyTo(output) }.toString("UTF-8")
                }
                Answer.Ok(body)
            }
        } finally {
            connection.disconnect()
        }
    } catch (error: Exception) {
        Log.w(TAG, "GET $url failed: ${error.message}")
        Answer.Failed
    }

    // Teletekst publishes large pages as -1, -2 and so on, chained through
    // nextSubPage.
    private fun withSubpages(p: String, maxAgeMs: Long): List<Pair<String, JSONObject>> {
        var current = page(p, maxAgeMs) ?: return emptyList()
        val out = mutableListOf(p to current)
        var sub = current.optString("nextSubPage", "")
        // The chain continues only through ids shaped like "101-2", below six parts and never
        // revisiting an id, so a looping nextSubPage chain ends.
        while (sub.matches(Regex("^$p-[0-9]{1,2}$")) && out.size < MAX_SUBPAGES && out.none { it.first == sub }) {
            // A failed subpage ends the chain but keeps the parts already read.
            current = page(sub, maxAgeMs) ?: break
            out += sub to current
            sub = current.optString("nextSubPage", "")
        }
        return out
    }

    /**
     * Captures the three-digit target of an in-page anchor and ignores an optional "/n" suffix.
     */
    private val link = Regex("href=\"#([1-8][0-9]{2})(?:/[0-9]+)?\"")

    /** Page links found in the lines below the header, at most 22 lines. */
    private fun storyLinks(content: String): List<String> =
        content.split('\n').drop(1).take(22).flatMap { line ->
            link.findAll(line).map { it.groupValues[1] }
        }.distinct()

    fun teletekst(cfg: BarConfig): JSONObject {
        val prefsJson = try {
            // Empty or invalid config JSON yields an empty object, which leads to the defaults.
            if (cfg.raw.isEmpty()) JSONObject() else JSONObject(cfg.raw)
        } catch (error: Exception) { JSONObject() }
        val entries = entries(prefsJson)
        val interval = (prefsJson.optJSONObject("apps")?.optJSONObject("teletekst")
            ?.optInt("interval", 20) ?: 20).coerceIn(8, 120)
        val shown = LinkedHashSet<String>()
        val configured = entries.map { it.page }.toSet()
        val pages = JSONArray()
        val missing = JSONArray()
        fun add(p: String, from: String?, maxAgeMs: Long): JSONObject? {
            // The page is marked shown before fetching, so a failed or capped page is never
            // retried in the same call.
            if (!shown.add(p) || pages.length() >= MAX_PAGES) return null
            val parts = withSubpages(p, maxAgeMs)
            // Only configured entries (from == null) are reported missing; unreachable story pages
            // are left out silently.
            if (parts.isEmpty()) { if (from == null) missing.put(p); return null }
            parts.forEachIndexed { i, (id, json) ->
                if (pages.length() < MAX_PAGES) pages.put(JSONObject()
                    .put("id", id).put("page", p).put("sub", i + 1).put("subs", parts.size)
                    .put("from", nullable(from)).put("content", json.optString("content", "")))
            }
            // The first part's content is what the caller scans for story links.
            return parts.first().second
        }
        for (entry in entries) {
            val index = add(entry.page, null, INDEX_AGE_MS) ?: continue
            if (!entry.stories) continue
            val headlinePage = index.optString("content", "")
            // Stories skip the index itself and any configured page, which keeps their own
            // entries.
            for (story in storyLinks(headlinePage).filter { it != entry.page && it !in configured }.take(MAX_STORIES)) add(story, entry.page, STORY_AGE_MS)
        }
        val out = JSONObject().put("pages", pages).put("missing", missing)
            .put("interval", interval).put("at", System.currentTimeMillis() / 1000)
        if (pages.length() == 0) {
            return out.put("error", if (missing.length() == entries.size) "NOS Teletekst has none of these pages" else "NOS Teletekst did not answer")
        }
        return out
    }
}
