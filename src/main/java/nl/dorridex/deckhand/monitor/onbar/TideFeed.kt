/*
 * Builds the JSON payload for a tide widget. For each configured station it posts queries for
 * measured and astronomical water levels and turns the responses into time-sorted points. From
 * these it adds today's min and max, a one-hour trend, labelled extremes and the gap between the
 * latest measurement and the predicted curve. astroCache keeps astronomical data per station and
 * day, and lastMeasured keeps the last successful measurement list per station, so a station that
 * fails to answer still shows its earlier readings. tide is the entry point; it calls stations,
 * fetch and astroFor, then adds a sun and moon almanac from SkyMath when the config has
 * coordinates.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Water levels from Rijkswaterstaat /OphalenWaarnemingen, a POST whose body
 * is a JSON document.
 *
 *   - Measurements with Kwaliteitswaardecode "99" are skipped.
 *   - Dates are sent in local time with offset.
 *   - Astronomical extremes are requested with Groepering/Code "GETETBRKD2";
 *     the astronomical series are cached per station and day.
 *   - HTTP 204 counts as an empty series, not a failure.
 */
object TideFeed {

    private const val BASE =
        "https://ddapi20-waterwebservices.rijkswaterstaat.nl/ONLINEWAARNEMINGENSERVICES/OphalenWaarnemingen"

    /**
     * Fallback returned by stations when the config has no station array or when none of its
     * entries pass the checks.
     */
    private val defaults = listOf(
        Station("hoekvanholland", "Hoek van Holland", true),
        Station("rotterdam.nieuwemaas.boerengat", "Rotterdam, Nieuwe Maas, Boerengat", true),
        Station("nijmegen.waal", "Nijmegen, Waal", false),
    )

    class Station(val code: String, val name: String, val tide: Boolean)

    /**
     * Millisecond precision with a numeric offset such as +02:00, applied by stamp in the device's
     * zone.
     */
    private val iso: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

    // ── station list from the config ─────────────────────────────────────────

    fun stations(raw: String): List<Station> {
        // Empty, malformed or non-object config text becomes an empty object, which then leads to
        // the defaults.
        val cfg = try { if (raw.isEmpty()) JSONObject() else JSONObject(raw) } catch (e: Exception) { JSONObject() }
        val list = cfg.optJSONObject("apps")?.optJSONObject("tide")?.optJSONArray("stations")
            ?: return defaults
        val out = ArrayList<Station>()
        for (i in 0 until list.length()) {
            val o = list.optJSONObject(i) ?: continue
            val code = o.optString("code", "").trim()
            // Codes must be 2 to 80 characters of lowercase letters, digits, dot, underscore or
            // hyphen, so "Hoek van Holland" is dropped and "hoekvanholland" is kept.
            if (!code.matches(Regex("^[a-z0-9._-]{2,80}$"))) continue
            // The name is cut to 80 characters and falls back to the code when blank, and the tide
            // flag defaults to true when absent.
            out += Station(
                code, o.optString("name", code).take(80).ifBlank { code },
                o.optBoolean("tide", true),
            )
        }
        // The first entry for each code wins and at most four stations are kept. If nothing passed
        // the checks, the defaults are returned instead.
        return out.distinctBy { it.code }.take(4).ifEmpty { defaults }
    }

    // ── one timeseries ────────────────────────────────────────────────────────

    class Point(val t: Long, val v: Int)  // epoch seconds, cm wrt NAP

    /**
     * Uses the device's zone, so the request periods line up with the local midnight from
     * startOfDay.
     */
    private fun stamp(ms: Long): String =
        iso.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

    /** null = RWS did not answer; emptyList = answered but has nothing for the period. */
    private fun fetch(code: String, proces: String, groepering: String?,
                      fromMs: Long, toMs: Long): List<Point>? {
        val meta = JSONObject()
            .put("Compartiment", JSONObject().put("Code", "OW"))
            .put("Grootheid", JSONObject().put("Code", "WATHTE"))
            .put("Hoedanigheid", JSONObject().put("Code", "NAP"))
            .put("ProcesType", proces)
        /**
         * Only the extremes request sets a grouping; without it the answer is the plain curve.
         */
        if (groepering != null) meta.put("Groepering", JSONObject().put("Code", groepering))
        val body = JSONObject()
            .put("Locatie", JSONObject().put("Code", code))
            .put("AquoPlusWaarnemingMetadata", JSONObject().put("AquoMetadata", meta))
            .put("Periode", JSONObject()
                .put("Begindatumtijd", stamp(fromMs)).put("Einddatumtijd", stamp(toMs)))

        val text: String = try {
            val c = URL(BASE).openConnection() as HttpURLConnection
            c.connectTimeout = 12_000
            c.readTimeout = 20_000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("User-Agent", "Deckhand-bar/2.4 (+https://deckhand-bar.example/)")
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("Accept", "application/json")
            try {
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                // responseCode is read only after the body is written, because reading it
                // completes the request.
                if (c.responseCode == 204) { c.disconnect(); return emptyList() }
                if (c.responseCode !in 200..299) {
                    Log.w(TAG, "Tide $code $proces → HTTP ${c.responseCode}")
                    c.disconnect(); return null
                }
                val s = c.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
                c.disconnect(); s
            } catch (e: Throwable) {
                // Disconnects on any failure inside and rethrows, so the outer catch logs it and
                // returns null.
                c.disconnect(); throw e
            }
        } catch (e: Exception) {
            Log.w(TAG, "Tide $code $proces failed: ${e.message}")
            return null
        }
        /**
         * A body that is not valid JSON counts as no answer, the same as a network failure.
         */
        val root = try { JSONObject(text) } catch (e: Exception) { return null }
        /**
         * An unsuccessful reply that still carries a series list is an error and gives null. One
         * without that list means the period is empty.
         */
        if (!root.optBoolean("Succesvol", false)) {
            // without a series list the period simply has no data
            return if (root.has("WaarnemingenLijst")) null else emptyList()
        }
        val out = ArrayList<Point>()
        val series = root.optJSONArray("WaarnemingenLijst") ?: JSONArray()
        for (i in 0 until series.length()) {
            val ws = series.optJSONObject(i) ?: continue
            val obs = ws.optJSONArray("MetingenLijst") ?: continue
            for (j in 0 until obs.length()) {
                val m = obs.optJSONObject(j) ?: continue
                val cm = m.optJSONObject("Meetwaarde")?.optDouble("Waarde_Numeriek") ?: continue
                // NaN, which optDouble also yields for a missing number, and values beyond ±5000
                // cm are skipped.
                if (cm.isNaN() || abs(cm) > 5000) continue
                val quality = m.optJSONObject("WaarnemingMetadata")?.optString("Kwaliteitswaardecode")
                if (quality == "99") continue
                // A point with an unparseable timestamp is skipped by continue, and the
                // millisecond value is divided by 1000 to give epoch seconds.
                val t = try { OffsetDateTime.parse(m.optString("Tijdstip")).toInstant().toEpochMilli() }
                        catch (e: Exception) { continue } / 1000
                out += Point(t, Math.round(cm).toInt())
            }
        }
        /**
         * The sort is stable, so when several series share a second, distinctBy keeps the point
         * that came first in the response.
         */
        return out.sortedBy { it.t }.distinctBy { it.t }
    }

    /**
     * Local midnight according to the device's default zone.
     */
    internal fun startOfDay(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Calendar.DATE adds calendar days, so across a daylight-saving change one day can be 23 or 25
     * hours long.
     */
    internal fun addDays(ms: Long, n: Int): Long =
        Calendar.getInstance().apply { timeInMillis = ms; add(Calendar.DATE, n) }.timeInMillis

    // ── public: the whole widget payload ──────────────────────────────────────

    private class Astro(val curve: List<Point>, val extremes: List<Point>, val at: Long)
    /**
     * Keys have the form "code|day0", with day0 the local midnight in milliseconds.
     */
    private val astroCache = ConcurrentHashMap<String, Astro>()
    /**
     * Filled only when fetch succeeds, and read when a later fetch for the same code returns null.
     */
    private val lastMeasured = ConcurrentHashMap<String, List<Point>>()

    /**
     * Covers two days from local midnight, so the curve spans all of today. If either request
     * fails, nothing is cached and the next call retries. If the curve is empty, the extremes
     * request is skipped.
     */
    private fun astroFor(code: String, day0: Long): Astro? {
        val key = "$code|$day0"
        astroCache[key]?.let { return it }
        val end = addDays(day0, 2)
        val curve = fetch(code, "astronomisch", null, day0, end) ?: return null
        val extremes = if (curve.isEmpty()) emptyList<Point>()
                       else fetch(code, "astronomisch", "GETETBRKD2", day0, end) ?: return null
        // drop cached days of this station before storing the new one
        for (k in astroCache.keys.toList()) if (k.startsWith("$code|")) astroCache.remove(k)
        return Astro(curve, extremes, System.currentTimeMillis()).also { astroCache[key] = it }
    }

    /**
     * Least-squares slope over the points in the hour up to the newest point, scaled to cm per
     * hour. For t = 0, 1800, 3600 with v = 100, 105, 110: num = 18000 and den = 6480000, which
     * gives 0.00278 × 3600 = 10 cm/h. Fewer than three points, or all points at the same second,
     * give null.
     */
    private fun trend(pts: List<Point>): Double? {
        val last = pts.lastOrNull() ?: return null
        val w = pts.filter { it.t >= last.t - 3600 }
        if (w.size < 3) return null
        val mt = w.map { it.t.toDouble() }.average()
        val mv = w.map { it.v.toDouble() }.average()
        var num = 0.0; var den = 0.0
        for (p in w) { num += (p.t - mt) * (p.v - mv); den += (p.t - mt) * (p.t - mt) }
        return if (den == 0.0) null else num / den * 3600.0
    }

    /**
     * Encodes points as [[t, v], ...] pairs in epoch seconds.
     */
    private fun arr(pts: List<Point>) = JSONArray().apply {
        for (p in pts) put(JSONArray().put(p.t).put(p.v))
    }

    /**
     * Returns null only when no station answered in this call and no measurement was ever cached.
     */
    fun tide(cfg: BarConfig): JSONObject? {
        val now = System.currentTimeMillis()
        val day0 = startOfDay(now)
        val day1 = addDays(day0, 1)
        val stationsJSON = JSONArray()
        var anyAnswer = false

        for (st in stations(cfg.raw)) {
            // The window starts at local midnight or three hours ago, whichever is earlier, so the
            // trend has an hour of data even just after midnight.
            val meas = fetch(st.code, "meting", null, minOf(day0, now - 3 * 3600_000L), now)
            if (meas != null) { lastMeasured[st.code] = meas; anyAnswer = true }
            val live = meas ?: lastMeasured[st.code] ?: emptyList()
            // Astronomical data is requested only for stations flagged tide.
            val astro = if (st.tide) astroFor(st.code, day0) else null
            val isTide = astro != null && astro.curve.isNotEmpty()

            // "tide" is true when a curve exists, and also when the station is flagged but the
            // astronomical request failed.
            val one = JSONObject()
                .put("code", st.code).put("name", st.name)
                .put("tide", isTide || (st.tide && astro == null))
                .put("now", live.lastOrNull()?.let { JSONObject().put("t", it.t).put("v", it.v) } ?: JSONObject.NULL)
                .put("trend", trend(live)?.let(::round1) ?: JSONObject.NULL)
                .put("meas", arr(live.filter { it.t * 1000 >= day0 }))
            // The error is added whenever this call's fetch failed, even when cached measurements
            // fill "meas".
            if (meas == null) one.put("error", "Rijkswaterstaat did not answer")
            // today's measured min/max
            val pts = live.filter { it.t * 1000 >= day0 }
            // Min and max use only the points since local midnight.
            if (pts.isNotEmpty()) { one.put("min", pts.minOf { it.v }); one.put("max", pts.maxOf { it.v }) }

            if (isTide) {
                val curve = astro!!.curve
                // Keeps curve points from day0 to day1 inclusive.
                one.put("astro", arr(curve.filter { day0 <= it.t * 1000 && it.t * 1000 <= day1 }))
                val ext = JSONArray()
                astro.extremes.forEachIndexed { i, p ->
                    val neighbours = listOfNotNull(astro.extremes.getOrNull(i - 1), astro.extremes.getOrNull(i + 1))
                    // An extreme counts as high water when it is above every neighbour, so the
                    // first and last are compared with one neighbour only. For 120, -80, 130, the
                    // values 120 and 130 are high and -80 is not. Two equal neighbours are both
                    // marked not high.
                    val isHigh = neighbours.all { p.v > it.v }
                    ext.put(JSONObject().put("t", p.t).put("v", p.v).put("hw", isHigh))
                }
                one.put("extremes", ext)
                // deviation of the latest measurement from the nearest astronomical point
                val lastMeas = live.lastOrNull()
                if (lastMeas != null) {
                    // Uses the curve point nearest in time and reports surge only within 600
                    // seconds. A measured 85 cm against a predicted 70 cm gives 15.
                    curve.minByOrNull { abs(it.t - lastMeas.t) }?.let { near ->
                        if (abs(near.t - lastMeas.t) <= 600)
                            one.put("surge", lastMeas.v - near.v)
                    }
                }
            }
            stationsJSON.put(one)
        }

        if (!anyAnswer && lastMeasured.isEmpty()) return null   // nothing to report; stay silent

        // ── almanac: sun and moon computed locally ───────────────────────────
        val lat = cfg.lat; val lon = cfg.lon
        val almanac = JSONObject().put("place", cfg.place)
        if (lat != null && lon != null) {
            val today = SkyMath.sunDay(now, lat, lon)
            // dayChange compares today with the same instant one calendar day earlier, in seconds.
            val yesterday = SkyMath.sunDay(addDays(now, -1), lat, lon)
            val moon = SkyMath.moonInfo(now, lat, lon)
            // Converts milliseconds to seconds and turns null into JSON null.
            fun sec(v: Long?) = v?.let { it / 1000 } ?: JSONObject.NULL
            almanac
                .put("rise", sec(today.sunrise))
                .put("set", sec(today.sunset))
                .put("dayLength", today.dayLengthS.toInt())
                .put("dayChange", (today.dayLengthS - yesterday.dayLengthS).toInt())
                .put("moon", JSONObject()
                    .put("name", moon.name).put("illumination", moon.illumination)
                    .put("waxing", moon.waxing).put("phase", moon.phase)
                    .put("nextFull", sec(moon.nextFull)).put("nextNew", sec(moon.nextNew)))
        }

        // All times are epoch seconds, and "now" and "at" carry the same value.
        return JSONObject()
            .put("stations", stationsJSON)
            .put("almanac", almanac)
            .put("day", JSONObject().put("start", day0 / 1000).put("end", day1 / 1000))
            .put("now", now / 1000)
            .put("tz", TimeZone.getDefault().getOffset(now) / 1000)  // current UTC offset in seconds
            .put("at", now / 1000)
    }

}
