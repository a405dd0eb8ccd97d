package nl.dorridex.deckhand.monitor.onbar

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live global picture for the Earth page: aircraft counts plus a sampled
 * position list, the latest quakes, and a few tracked satellites reduced to
 * their orbital elements.
 *
 * Public feeds: OpenSky (aircraft), USGS (quakes), Celestrak (elements). Each
 * layer is cached with its own maximum age; aircraft come back in coarse 0.1°
 * cells, and a failed refresh keeps the last good value rather than blanking it.
 */
object EarthFeed {

    private class Cached(val json: JSONObject, val at: Long)

    @Volatile
    private var aircraft: Cached? = null
    @Volatile
    private var quakes: Cached? = null
    @Volatile
    private var sats: Cached? = null

    // Max age before Earth re-fetches each layer (ms).
    private const val AIRCRAFT_AGE_MS = 900_000L
    private const val QUAKE_AGE_MS = 600_000L
    private const val SAT_AGE_MS = 43_200_000L

    // A failed aircraft fetch pushes the next attempt one hour out.
    private const val AIRCRAFT_BACKOFF_MS = 3_600_000L

    private const val OPENSKY = "https://opensky-network.org/api/states/all"

    // Celestrak GP elements as JSON, selected by group.
    private const val CELESTRAK = "https://celestrak.org/NORAD/elements/gp.php?FORMAT=json&GROUP="

    // USGS summary feeds; the magnitude setting picks the 2.5 or 4.5 feed.
    private const val USGS = "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/"

    // Cap on the number of sampled aircraft positions.
    private const val MAX_AIRCRAFT = 2500

    // Cap on the number of quakes sent, newest first.
    private const val MAX_QUAKES = 60

    fun earth(cfg: BarConfig): JSONObject {
        val prefsJson = try {
            if (cfg.raw.isEmpty()) JSONObject() else JSONObject(cfg.raw)
        } catch (e: Exception) {
            JSONObject()
        }
        val minMag = if ((prefsJson.optJSONObject("apps")?.optJSONObject("earth")
                ?.optDouble("minMag", 2.5) ?: 2.5) >= 4.5
        ) "4.5" else "2.5"
        val epoch = System.currentTimeMillis()
        // Each layer re-fetches only when its TTL (or the quake mag) says so;
        // otherwise the managed value is reused and no outbound call happens.
        if (epoch - aircraftTriedAt > AIRCRAFT_AGE_MS) {
            aircraftTriedAt = epoch
            fetchAircraft()?.let { aircraft = Cached(it, epoch) }
        }
        if (quakesKey != minMag || epoch - quakesTriedAt > QUAKE_AGE_MS) {
            quakesTriedAt = epoch
            fetchQuakes(minMag)?.let { quakes = Cached(it, epoch); quakesKey = minMag }
        }
        if (epoch - satsTriedAt > SAT_AGE_MS) {
            satsTriedAt = epoch
            fetchSats()?.let { sats = Cached(it, epoch) }
        }
        val data = JSONObject().put("now", epoch / 1000)
            .put("center",
                when (prefsJson.optJSONObject("apps")?.optJSONObject("earth")
                    ?.optString("center", "home")) {
                    "turn" -> "turn"
                    else -> "home"
                })
        aircraft?.let { data.put("aircraft", it.json.put("at", it.at / 1000)) }
        quakes?.let { data.put("quakes", it.json.put("minMag", quakesKey.toDouble())) }
        sats?.let { data.put("sats", it.json.optJSONArray("list")) }
        // Home marker for the map.
        if (cfg.lat != null && cfg.lon != null) {
            data.put("home", JSONObject().put("lat", cfg.lat)
                .put("lon", cfg.lon).put("place", cfg.place))
        }
        return data
    }


    // Per-layer cache state for earth(): the last fetch ATTEMPT per layer
    // (throttles even failed attempts to the TTL) plus which quake key the
    // cached list holds.
    @Volatile private var aircraftTriedAt = 0L
    @Volatile private var quakesTriedAt = 0L
    @Volatile private var quakesKey = ""
    @Volatile private var satsTriedAt = 0L

    private fun fetchAircraft(): JSONObject? {
        // Ground traffic is only counted; airborne positions are collected
        // first and then resampled down to at most MAX_AIRCRAFT.
        val body = httpGet(OPENSKY, 20_000, "application/json")
            ?: run {
                // The fetch failed: push the next attempt an hour out
                // (see AIRCRAFT_BACKOFF_MS).
                aircraftTriedAt = System.currentTimeMillis() - AIRCRAFT_AGE_MS +
                    AIRCRAFT_BACKOFF_MS
                return null // keep the last good snapshot
            }
        return try {
            val states = JSONObject(String(body)).optJSONArray("states") ?: return null
            var total = 0
            var ground = 0
            // Interleaved lat/lon pairs in 0.1° units.
            val cells = ArrayList<Int>(states.length() * 2)
            for (i in 0 until states.length()) {
                val s = states.optJSONArray(i) ?: continue
                total++
                if (s.optBoolean(8, false)) {
                    ground++
                    continue
                }
                val lon = (s.opt(5) as? Number)?.toDouble()
                val lat = (s.opt(6) as? Number)?.toDouble()
                if (lon != null && lat != null) {
                    cells.add(Math.round(lat * 10).toInt())
                    cells.add(Math.round(lon * 10).toInt())
                }
            }
            val n = cells.size / 2
            // Fractional step spreads the samples evenly over all aircraft.
            val step = if (n > MAX_AIRCRAFT) n / MAX_AIRCRAFT.toDouble() else 1.0
            val pos = JSONArray()
            var i = 0.0
            while (i < n) {
                val idx = i.toInt()
                pos.put(cells[idx * 2])
                pos.put(cells[idx * 2 + 1])
                i += step
            }
            JSONObject().put("total", total).put("airborne", n).put("ground", ground).put("pos", pos)
        } catch (e: Exception) {
            Log.w(TAG, "earth: aircraft", e)
            null
        }
    }

    // Magnitude is rounded to 1 decimal.

    private fun fetchQuakes(minMag: String): JSONObject? {
        val root = httpJson(USGS + minMag + "_day.geojson", 15_000) ?: return null
        val feats = root.optJSONArray("features") ?: return null
        val quakes = ArrayList<JSONObject>()
        for (i in 0 until feats.length()) {
            val feat = feats.optJSONObject(i) ?: continue
            val p = feat.optJSONObject("properties") ?: continue
            val c = feat.optJSONObject("geometry")?.optJSONArray("coordinates") ?: continue
            // Entries without a magnitude are skipped.
            val mag = p.dbl("mag") ?: continue
            quakes.add(JSONObject().put("mag", round1(mag))
                .put("place", p.optString("place", ""))
                .put("time", (p.opt("time") as? Number)?.toLong()?.div(1000) ?: 0L)
                .put("lon", c.optDouble(0)).put("lat", c.optDouble(1))
                .put("depth", Math.round(c.optDouble(2, 0.0)))
                .put("tsunami", p.optInt("tsunami", 0) == 1))
        }
        // Newest first.
        if (quakes.size > 1) quakes.sortByDescending { it.optLong("time") }
        val arr = JSONArray()
        for (quake in quakes.take(MAX_QUAKES)) arr.put(quake)
        // "count" is the total before the cap; "list" holds the capped quakes.
        return JSONObject().put("count", quakes.size).put("list", arr)
    }

    private fun fetchSats(): JSONObject? {
        val isoUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val out = JSONArray()
        val seen = HashSet<Int>()
        for (group in listOf("stations", "visual")) {
            val arr = httpGet(CELESTRAK + group, 15_000, "application/json")
                ?.let { runCatching { JSONArray(String(it)) }.getOrNull() } ?: continue
            for (j in 0 until arr.length()) {
                val s = arr.optJSONObject(j) ?: continue
                val cat = s.optInt("NORAD_CAT_ID", -1)
                if (cat < 0 || !seen.add(cat)) continue
                val epochStr = s.optString("EPOCH", "")
                val base = epochStr.substringBefore('.')
                val frac = epochStr.substringAfter('.', "0")
                val epochMs = try {
                    (isoUtc.parse(base)?.time ?: continue) + (("0.$frac".toDoubleOrNull() ?: 0.0) * 1000).toLong()
                } catch (e: Exception) {
                    continue
                }
                // Only objects with a mean motion of at least 11 are kept.
                val meanMotion = s.dbl("MEAN_MOTION") ?: continue
                if (meanMotion < 11) continue
                // Mean orbital elements plus their epoch (ms).
                out.put(JSONObject().put("id", cat).put("name", s.optString("OBJECT_NAME", "").trim())
                    .put("station", group == "stations")
                    .put("epoch", epochMs)
                    .put("mm", meanMotion).put("ecc", s.optDouble("ECCENTRICITY"))
                    .put("inc", s.optDouble("INCLINATION")).put("raan", s.optDouble("RA_OF_ASC_NODE"))
                    .put("argp", s.optDouble("ARG_OF_PERICENTER"))
                    .put("ma", s.optDouble("MEAN_ANOMALY")))
            }
        }
        return if (out.length() == 0) null else JSONObject().put("list", out)
    }
}
