/*
 * Polls a public RSS feed of emergency deployment messages, keeps a ring of recent messages plus a
 * separate list of those whose text contains one of the user's configured places or words, and
 * turns both into a JSON payload. Every call goes through alerts(). It reads the config, restores
 * persisted state once, and rebuilds the matched list when the term set changes. It then fetches
 * at most once per two minutes, prunes old entries and classifies each message into a discipline
 * and priority. The fetch sends the stored ETag for a conditional request, and the matched list,
 * term key and baseline time are written to a JSON file whenever they change.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.util.Log
import android.util.Xml
import java.io.File
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Live P2000 deployment messages filtered to the user's own places.
 * Fetches 112incidenten.nl's RSS feed, matches each message's text against the
 * configured places and words, keeps the matches, and builds the alerts payload.
 */
object P2000Feed {

    /**
     * Directory for the persisted alerts. Until it's assigned, alerts simply
     * don't persist (same state as a write failure, not a crash).
     */
    @Volatile
    var dir: File? = null

    private const val URL_FEED = "https://112incidenten.nl/feed.xml"
    /**
     * Minimum time between fetch attempts, counted from the last attempt whether it succeeded or
     * not; 120 000 ms is two minutes.
     */
    private const val MIN_GAP_MS = 120_000L
    /**
     * Matched messages older than 24 hours (86 400 s) by their feed time are dropped on restore
     * and on every alerts() call.
     */
    private const val KEEP_S = 24 * 60 * 60L
    /**
     * Cap on the ring of all fetched messages; after sorting newest first, entries beyond 400 are
     * removed from the old end.
     */
    private const val RING = 400
    /**
     * At most 12 places and 12 words are kept after cleaning, so up to 24 terms.
     */
    private const val MAX_TERMS = 12
    /**
     * Allowed filter values; they equal the discipline strings classify() returns, and an empty or
     * invalid filter falls back to all four.
     */
    private val disciplines = listOf("ambulance", "fire", "police", "other")

    // In-memory state; [save]/[restore] persist it, with [key] recording the
    // term set [mine] was built against.
    private val ring = ArrayList<Msg>()
    /**
     * Matched messages, newest first; entries come only from the ring, a fetch or the file, and a
     * term change prunes those that no longer match.
     */
    private val mine = ArrayList<Msg>()
    /**
     * ETag of the last 2xx answer, sent back as If-None-Match so an unchanged feed can answer 304
     * with no body.
     */
    private var etag: String? = null
    private var lastTry = 0L
    /**
     * Epoch seconds when counting started: set by the first fetch that returns a body while it is
     * zero, and reset to zero on a term change so the next such fetch sets a new baseline.
     */
    private var since = 0L
    /**
     * Set by get() on any other status or an exception, cleared on 2xx or 304; alerts() turns it
     * into an error text.
     */
    private var failed = false
    private var key: String? = null   // the sorted-normalized term set mine was built against
    private var restored = false      // has persisted state been loaded yet this process?

    private val nonWord = Regex("[^a-z0-9]+")
    private val marks = Regex("\\p{M}+") // combining marks, for accent folding

    /**
     * Lowercase, fold accents, collapse runs of non-alphanumerics to single
     * spaces. The IJ ligature is spelled out as two letters first, since NFD
     * does not split it.
     */
    fun normalize(s: String): String =
        Normalizer.normalize(s.replace("\u0133", "ij").replace("\u0132", "IJ"), Normalizer.Form.NFD)
            .replace(marks, "").lowercase(Locale.ROOT).replace(nonWord, " ").trim()

    /** Whole-token match of any term against a message. */
    fun matches(title: String, terms: List<String>): Boolean {
        // Padding with spaces makes only whole tokens match, also at the start or end: title
        // 'Brand Haven' becomes ' brand haven ', which contains ' haven ' but not ' aven '. Terms
        // must already be normalized; a multi-word term matches adjacent tokens.
        val t = " ${normalize(title)} "
        return terms.any { it.isNotEmpty() && t.contains(" $it ") }
    }

    class Kind(val discipline: String, val priority: Int?, val code: String)

    /** Classify by prefix (the source is free text): ambulance A1/A2 \u00B7 politie \u00B7 brandweer \u00B7 other. */
    private val rxTest = Regex("TESTOPROEP|^TEST\\b|^PROEFALARM")
    private val rxDigit = Regex("^(PRIO|P|A|B) ?([123])\\b")
    private val rxPolice = Regex("^PRIO ?[1-5]\\b|\\bPOLITIE\\b|\\bPOL\\b")
    private val rxFireP = Regex("^P ?[123]\\b")
    private val rxPolicePrio = Regex("^(PRIO|P) ?[123]\\b")
    private val rxAmbu = Regex("^([AB]) ?([12])\\b")
    private val rxAmbuWord = Regex("\\bAMBU\\b|\\bHMCA\\b|^MMT\\b")
    private val rxFireWord = Regex("\\b(BR|BRT|BRAND|BRANDMELDING|OMS|HV|TS)\\b")

    /**
     * Returns null for empty or test messages, else a Kind. Order matters: a P1-P3 prefix means
     * fire only without a police marker, police beats ambulance, and ambulance prefixes beat the
     * word lists. 'P 2 BR' gives fire, priority 2, code P2; 'PRIO 1' is police, priority 1; 'B1'
     * is ambulance, priority 3, code B1; 'A2' is ambulance, priority 2.
     */
    fun classify(title: String): Kind? {
        val t = title.trim().uppercase()
        if (t.isEmpty() || rxTest.containsMatchIn(t)) return null
        var digit: Int? = rxDigit.find(t)?.groupValues?.get(2)?.toIntOrNull()
        val police = rxPolice.containsMatchIn(t)
        if (rxFireP.containsMatchIn(t) && !police)
            return Kind("fire", digit, "P${digit ?: 0}")
        if (police) {
            // A digit read from an A or B prefix is dropped for police, so 'A1 POLITIE' is police
            // with no priority.
            if (!rxPolicePrio.containsMatchIn(t)) digit = null
            return Kind("police", digit, "POL")
        }
        rxAmbu.find(t)?.let { m ->
            val l = m.groupValues[1]; val n = m.groupValues[2].toInt()
            return Kind("ambulance", if (l == "B") 3 else n, "$l$n")
        }
        if (rxAmbuWord.containsMatchIn(t)) return Kind("ambulance", null, "AMB")
        if (rxFireWord.containsMatchIn(t)) return Kind("fire", null, "BRW")
        return Kind("other", null, "112")
    }

    /**
     * Each entry is trimmed, has inner whitespace collapsed and is cut to 40 characters. Entries
     * that normalize to nothing are dropped, duplicates by normalized form keep the first, and the
     * result is capped at MAX_TERMS. A null array gives an empty list.
     */
    private fun list(a: JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).map { a.optString(it, "").trim().replace(Regex("\\s+"), " ").take(40) }
            .filter { normalize(it).isNotEmpty() }.distinctBy { normalize(it) }.take(MAX_TERMS)

    /** Builds the p2000 payload: matching alerts, the latest alerts and the `today`/`since`/`at` counters. */
    @Synchronized
    fun alerts(cfg: BarConfig): JSONObject {
        // An empty or unparsable config is treated as an empty object, so every setting below
        // takes its default.
        val root = try { if (cfg.raw.isEmpty()) JSONObject() else JSONObject(cfg.raw) } catch (_: Exception) { JSONObject() }
        val app = root.optJSONObject("apps")?.optJSONObject("p2000") ?: JSONObject()
        val places = list(app.optJSONArray("places"))
        val words = list(app.optJSONArray("words"))
        // Unknown names are dropped; if nothing valid remains, all disciplines pass.
        val discs = (app.optJSONArray("disciplines")?.strings()
            ?.map { it.lowercase() }?.filter { it in disciplines }?.toSet()
            ?.takeIf { it.isNotEmpty() }) ?: disciplines.toSet()
        val now = System.currentTimeMillis() / 1000
        val out = JSONObject().put("places", JSONArray(places)).put("at", now).put("clock24h", cfg.clock24h)

        val terms = (places + words).map(::normalize).filter { it.isNotEmpty() }.distinct()
        out.put("terms", terms.size)
        // With no terms nothing can match, so this returns before restoring state or fetching.
        if (terms.isEmpty()) return out.put("mine", JSONArray()).put("latest", JSONArray()).put("today", 0)

        restore() // no-op after this process's first call; restores the list + term-set key across a process restart
        // Sorting first makes the key independent of config order: terms 'haven' and 'brand' give
        // 'brand|haven' either way.
        val k = terms.sorted().joinToString("|")
        if (k != key) {                       // word/place change: keep only messages matching the new terms
            val keep = mine.filter { matches(it.text, terms) }
            mine.clear(); mine.addAll(keep)
            val have = mine.map { it.id }.toHashSet()
            // Messages already in the ring that match a new term are pulled in as well, skipping
            // ids still in the list.
            mine.addAll(ring.filter { it.id !in have && matches(it.text, terms) })
            if (mine.size > 1) mine.sortByDescending { it.t }
            // A null key means nothing was built or restored yet, so since is kept; a real change
            // zeroes it so the next fetch sets a new baseline.
            if (key != null) since = 0L
            key = k
            save()                             // persist the new term-set key and pruned list
        }
        // lastTry is set before fetching, so a failed attempt also waits out the full gap.
        if (System.currentTimeMillis() - lastTry >= MIN_GAP_MS) { lastTry = System.currentTimeMillis(); fetch(terms) }
        // removeAll returns true only when something was removed, so the file is rewritten only
        // then.
        if (mine.removeAll { it.t < now - KEEP_S }) save()

        // Start of today in local time, in epoch seconds, for the today counter.
        val midnight = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis / 1000
        var today = 0
        val mineOut = JSONArray()
        // Only messages passing the discipline filter count; today counts all of them, while the
        // list stops at 20 rows.
        for (m in mine) {
            val kd = pass(discs, m) ?: continue
            if (m.t >= midnight) today++
            if (mineOut.length() < 20) mineOut.put(row(m, kd))
        }
        val latest = JSONArray()
        // The ring is filled only by fetch, which leaves it newest first, so this gives up to 6 of
        // the newest passing messages, matched or not.
        for (m in ring) {
            if (latest.length() >= 6) break
            val kd = pass(discs, m) ?: continue
            latest.put(row(m, kd))
        }
        // Until a baseline is set, since is zero and the current time is reported instead.
        out.put("mine", mineOut).put("latest", latest).put("today", today).put("since", if (since > 0) since else now)
        // The text depends on whether any message was fetched in this process, since the ring is
        // never persisted.
        if (failed) out.put("error", if (ring.isEmpty()) "No answer from 112incidenten.nl yet." else "112incidenten.nl did not answer. Showing the last alerts.")
        return out
    }

    /**
     * Null when the message is a test or its discipline is filtered out.
     */
    private fun pass(discs: Set<String>, m: Msg): Kind? = classify(m.text)?.takeIf { it.discipline in discs }
    /**
     * The id is written as a string, not a number.
     */
    private fun row(m: Msg, k: Kind) = JSONObject().put("id", m.id.toString()).put("text", m.text)
        .put("disc", k.discipline).put("prio", nullable(k.priority)).put("code", k.code).put("t", m.t)

    /**
     * A null body (304, error status or exception) leaves all state unchanged. Each new id goes
     * into the ring, and also into mine when it matches and is not there yet.
     */
    private fun fetch(terms: List<String>) {
        val body = get() ?: return
        val items = parse(body)
        val have = ring.map { it.id }.toHashSet(); val haveM = mine.map { it.id }.toHashSet()
        var added = 0; var hits = 0
        items.forEach { m ->
            if (m.id !in have) {
                ring.add(m); added++
                if (m.id !in haveM && matches(m.text, terms)) { mine.add(m); hits++ }
            }
        }
        if (ring.size > 1) ring.sortByDescending { it.t }
        while (ring.size > RING) ring.removeAt(ring.size - 1)
        // The first body after since was zeroed fixes the baseline, and that alone is a reason to
        // save.
        val baselined = since == 0L
        if (baselined) since = System.currentTimeMillis() / 1000
        if (hits > 0 && mine.size > 1) mine.sortByDescending { it.t }
        if (hits > 0 || baselined) save()
        Log.d(TAG, "p2000: ${items.size} in the feed, $added new, $hits for your places")
    }

    private fun get(): String? {
        // Every fetch failure still logged (then swallowed) so `failed` can be
        // surfaced in the payload as a real, visible error rather than silently
        // holding stale data with no explanation.
        return try {
            val c = URL(URL_FEED).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 12000
            c.setRequestProperty("User-Agent", "Deckhand-bar/2.4 (+https://bar-monitor.example/)")
            c.setRequestProperty("Accept", "application/rss+xml, application/xml;q=0.9")
            etag?.let { c.setRequestProperty("If-None-Match", it) }
            try {
                val code = c.responseCode
                Log.d(TAG, "p2000: GET feed.xml → $code")
                when (code) {
                    // 304 means the feed is unchanged since the stored ETag; it counts as success
                    // but yields no body, so fetch does nothing.
                    304 -> { failed = false; null }
                    in 200..299 -> {
                        val s = c.inputStream.use { i -> i.readBytes().toString(Charsets.UTF_8) }
                        // The stored ETag is replaced by this response's header, which may be
                        // null; in that case no If-None-Match is sent until a later answer brings
                        // one.
                        etag = c.getHeaderField("ETag"); failed = false; s
                    }
                    else -> { failed = true; null }
                }
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) { Log.w(TAG, "p2000: GET feed.xml failed: ${e.message}"); failed = true; null }
    }

    private class Msg(val id: Long, val text: String, val t: Long)

    /**
     * Captures a 1 to 12 digit melding number that ends the path or is followed by a slash.
     */
    private val rxId = Regex("/melding/([0-9]{1,12})(/|$)")
    private fun parse(xml: String): List<Msg> {
        val out = ArrayList<Msg>()
        /**
         * On a parse error, the items finished before it are still returned.
         */
        try {
            val p = Xml.newPullParser().apply { setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); setInput(StringReader(xml)) }
            var inItem = false; var field: String? = null
            val cur = HashMap<String, String>()
            while (true) {
                when (p.next()) {
                    XmlPullParser.END_DOCUMENT -> return out
                    XmlPullParser.START_TAG -> when (p.name) {
                        "item" -> { inItem = true; cur.clear() }
                        "title", "guid", "pubDate", "link" -> if (inItem) field = p.name
                    }
                    // Text pieces for one field are concatenated rather than replaced.
                    XmlPullParser.TEXT -> if (inItem && field != null) cur[field] = (cur[field] ?: "") + p.text
                    XmlPullParser.END_TAG -> {
                        if (p.name == "item") {
                            inItem = false
                            // The melding number from `<guid>`, else from `<link>`.
                            val id = rxId.find(cur["guid"] ?: "")?.groupValues?.get(1)?.toLongOrNull()
                                ?: rxId.find(cur["link"] ?: "")?.groupValues?.get(1)?.toLongOrNull()
                            val title = (cur["title"] ?: "").trim().replace(Regex("\\s+"), " ").take(240)
                            val t = try { ZonedDateTime.parse((cur["pubDate"] ?: "").trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() } catch (_: Exception) { null }
                            // Items missing an id, an RFC 1123 pubDate that parses, or a title are
                            // skipped.
                            if (id != null && t != null && title.isNotEmpty()) out.add(Msg(id, title, t))
                        }
                        // field is cleared on every end tag so text between elements is not added
                        // to the previous field.
                        field = null
                    }
                    else -> {}
                }
            }
        } catch (e: Exception) { Log.w(TAG, "p2000: feed not readable: ${e.message}"); return out }
    }

    // MARK: persistence
    //
    // [mine], [key] and [since] are kept as plain JSON in p2000.json inside [dir],
    // so a process restart does not start from an empty list.

    private fun file(): File? = dir?.let { File(it, "p2000.json") }

    /**
     * Runs once per process, even when the file is missing or unreadable. Only items within KEEP_S
     * are loaded into mine.
     */
    private fun restore() {
        if (restored) return
        restored = true
        val f = file() ?: return
        try {
            if (!f.exists()) return
            val o = JSONObject(f.readText())
            // An empty stored key becomes null, so the first alerts() call rebuilds mine without
            // zeroing since.
            key = o.optString("key", "").ifEmpty { null }
            since = o.optLong("since", 0)
            val cutoff = System.currentTimeMillis() / 1000 - KEEP_S
            val a = o.optJSONArray("items") ?: JSONArray()
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { m ->
                val t = m.optLong("t", 0); if (t >= cutoff) mine.add(Msg(m.optLong("id"), m.optString("text", ""), t))
            }
            if (mine.size > 1) mine.sortByDescending { it.t }
        } catch (e: Exception) { Log.w(TAG, "p2000: stored alerts not readable: ${e.message}") }
    }

    private fun save() {
        val f = file() ?: return
        try {
            // Only the first 200 entries of mine, the newest, are written.
            val a = JSONArray(); for (m in mine.take(200)) a.put(JSONObject().put("id", m.id).put("text", m.text).put("t", m.t))
            // The text goes to a temporary file that is then renamed onto p2000.json, so an
            // interrupted write leaves the previous file in place.
            val tmp = File(f.parentFile, "${f.name}.tmp"); tmp.writeText(JSONObject().put("key", key ?: "").put("since", since).put("items", a).toString()); tmp.renameTo(f)
        } catch (e: Exception) { Log.w(TAG, "p2000: alerts not stored: ${e.message}") }
    }
}
