/*
 * Builds the JSON payloads for the bar's live pages: nearby aircraft with their flight routes,
 * coin prices with an intraday chart, current weather with a short daily forecast, sun and moon
 * positions, headlines from one chosen source, and a daily verse. Each public entry point reads a
 * BarConfig, makes blocking HTTP requests through httpJson or httpGet (sky computes locally with
 * SkyMath instead), and reshapes the answer into fixed keys, often stamped with epoch seconds
 * under "at". Two pieces of state outlive a call: the callsign route cache shared by every flights
 * call, and the time of the last Gecko request, which puts all price fetches behind one lock.
 * Missing upstream values become JSONObject.NULL or zero, so every item carries the same keys.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.net.Uri
import android.util.Xml
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Fetchers for the bar's live pages. Most calls block on the network and must run off the UI
 * thread; each returns the JSON object for its page, or null when the fetch failed.
 */
object Feeds {
    /**
     * Epoch seconds, the unit of every "at" stamp.
     */
    private fun nowS() = System.currentTimeMillis() / 1000

    // --- flights ---
    private val compassNames = arrayOf("N","NE","E","SE","S","SW","W","NW")
    /**
     * Maps a bearing in degrees to one of eight 45-degree sectors, each centred on its compass
     * point.
     */
    private fun compass(b: Double): String {
        // NaN or infinite bearings fall back to north.
        if (!b.isFinite()) return "N"
        // Adding 22.5 moves the sector edges so north spans -22.5 to 22.5, and Kotlin's % keeps
        // the dividend's sign, so negatives are wrapped. For example, 350 gives 372.5 % 360 =
        // 12.5, which is sector 0 ("N"), and -30 gives -7.5, which wraps to 352.5 and is sector 7
        // ("NW").
        var x = (22.5 + b) % 360; if (x < 0) x += 360
        // A tiny negative x wrapped by adding 360 can round to exactly 360.0, giving index 8, and
        // % 8 folds it back to 0.
        return compassNames[((x / 45).toInt()) % 8]
    }
    /**
     * Holds each normalised callsign's lookup result, either a route object or JSONObject.NULL, so
     * failed and unknown lookups are also answered from here later; entries are never removed.
     */
    private val routes = ConcurrentHashMap<String, Any>()
    /**
     * Returns a JSONObject with airline, from and to, or JSONObject.NULL; the caller tells them
     * apart with as? JSONObject.
     */
    private fun route(callsign: String): Any {
        val cs = callsign.uppercase().trim()
        // Only 3 to 10 ASCII letters and digits reach the cache or the URL path; anything else,
        // such as a callsign with a hyphen, answers NULL without being cached.
        if (cs.length !in 3..10 || !cs.all { it in 'A'..'Z' || it in '0'..'9' }) return JSONObject.NULL
        // A cached NULL is returned here too, because the map stores the non-null NULL sentinel
        // and ?.let skips only a missing key.
        routes[cs]?.let { return it }
        var value: Any = JSONObject.NULL
        val j = httpJson("https://api.adsbdb.com/v0/callsign/$cs")
        // Without response.flightroute, value stays NULL. The local ap turns an airport object
        // into iata, name, city and country, and yields NULL when the object is missing or its
        // iata_code is empty.
        j?.optJSONObject("response")?.optJSONObject("flightroute")?.let { fr ->
            fun ap(k: String) = fr.optJSONObject(k)?.let { a ->
                val iata = a.optString("iata_code", ""); if (iata.isEmpty()) null
                else JSONObject().put("iata", iata).put("name", a.optString("name", ""))
                    .put("city", a.optString("municipality", "")).put("country", a.optString("country_name", ""))
            } ?: JSONObject.NULL
            // An empty airline name is turned into NULL by ifEmpty.
            value = JSONObject()
                .put("airline", fr.optJSONObject("airline")?.optString("name")?.ifEmpty { null } ?: JSONObject.NULL)
                .put("from", ap("origin")).put("to", ap("destination"))
        }
        // Stored whether or not the fetch succeeded.
        routes[cs] = value
        return value
    }
    // Nearby aircraft, closest first. A missing latitude answers an empty list with "location
    // unknown"; a missing longitude or a failed fetch answers null. The fetch radius is floored
    // at 25 km and sent to adsb.lol in nautical miles; "inside" marks aircraft within the
    // configured radius, which is echoed alongside the data.
    fun flights(cfg: BarConfig): JSONObject? {
        val lat = cfg.lat ?: return JSONObject().put("aircraft", JSONArray()).put("radius", cfg.radiusKm).put("place", "location unknown")
        val lon = cfg.lon ?: return null
        val radiusKm = cfg.radiusKm
        // Because of the 25 km floor, aircraft beyond a small configured radius are still listed,
        // with inside set to false.
        val fetchKm = maxOf(radiusKm.toDouble(), 25.0)
        // For example, a radiusKm of 10 gives a fetchKm of 25; 25 / 1.852 = 13.5 nm, rounded up to
        // 14.
        val dist = maxOf(1, ceil(fetchKm / 1.852).toInt())   // km to nautical miles, rounded up
        // Locale.US forces a dot decimal separator in the URL path whatever the device locale.
        val la = "%.3f".format(Locale.US, lat)
        val lo = "%.3f".format(Locale.US, lon)
        val j = httpJson("https://api.adsb.lol/v2/point/$la/$lo/$dist", 10000) ?: return null
        // A missing "ac" array means no aircraft, not a failed fetch.
        val list = j.optJSONArray("ac") ?: JSONArray()
        // Pairs each aircraft with its distance, so the sort and the output use the same value.
        class Aircraft(val o: JSONObject, val km: Double)
        // Drops non-objects, entries without dst and entries whose dst in km exceeds fetchKm,
        // sorts nearest first and keeps eight. For example, a dst of 10 nm is 18.52 km.
        val items = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            .mapNotNull { a -> a.dbl("dst")?.let { val km = it * 1.852; if (km > fetchKm) null else Aircraft(a, km) } }
            .sortedBy { it.km }
            .take(8)
            .map { x ->
                val a = x.o
                val km = x.km
                val callsign = a.optString("flight", "").trim()
                // alt_baro is either a number of feet or the string "ground". A number becomes
                // metres (35000 ft gives 10668 m), while "ground" gives an alt of NULL and sets
                // ground to true.
                val altRaw = a.opt("alt_baro")
                // On a cache miss each non-empty callsign costs a blocking route request, so one
                // call can make up to eight of them in sequence.
                val r = if (callsign.isNotEmpty()) route(callsign) else JSONObject.NULL
                val fr = r as? JSONObject
                // A missing dir becomes 0.0, which is reported as "N".
                val bearing = a.dbl("dir") ?: 0.0
                // Knots times 1.852 give km/h (450 kn gives 833), and feet per minute times
                // 0.00508 give metres per second (1000 fpm gives 5.08).
                JSONObject()
                    .put("callsign", callsign)
                    .put("reg", a.optString("r", ""))
                    .put("type", a.optString("t", ""))
                    .put("alt", if (altRaw is Number) Math.round(altRaw.toDouble() * 0.3048).toInt() else JSONObject.NULL)
                    .put("ground", altRaw == "ground")
                    .put("speed", a.dbl("gs")?.let { kn -> Math.round(kn * 1.852).toInt() } ?: JSONObject.NULL)
                    .put("vs", a.dbl("baro_rate")?.let { fpm -> fpm * 0.00508 } ?: JSONObject.NULL)
                    .put("track", a.dbl("track") ?: JSONObject.NULL)
                    .put("km", round1(km))
                    .put("bearing", bearing)
                    .put("dir", compass(bearing))
                    .put("inside", km <= radiusKm)
                    .put("airline", fr?.opt("airline") ?: JSONObject.NULL)
                    .put("from", fr?.opt("from") ?: JSONObject.NULL)
                    .put("to", fr?.opt("to") ?: JSONObject.NULL)
            }
        // Echoes the configured radius, not fetchKm.
        return JSONObject().put("aircraft", JSONArray(items)).put("radius", radiusKm)
            .put("place", cfg.place).put("lat", lat).put("lon", lon).put("at", nowS())
    }

    // --- crypto ---
    private val knownCoins = mapOf("bitcoin" to "BTC", "ethereum" to "ETH", "ripple" to "XRP", "solana" to "SOL", "cardano" to "ADA",
        "dogecoin" to "DOGE", "litecoin" to "LTC", "polkadot" to "DOT", "chainlink" to "LINK", "binancecoin" to "BNB",
        "tron" to "TRX", "avalanche-2" to "AVAX", "stellar" to "XLM", "monero" to "XMR", "polygon-ecosystem-token" to "POL")
    /**
     * Unknown ids fall back to their first five characters in upper case; for example, "shiba-inu"
     * gives "SHIBA".
     */
    private fun symbol(id: String) = knownCoins[id.lowercase()] ?: id.uppercase().take(5)
    // One lock for every Gecko call, spaced at least 1.5 s apart. A rate-limited answer comes
    // back as a JSON error body, so the throttle inspects the body and retries once after a pause.
    private var lastGecko = 0L
    /**
     * The lock is the Feeds object's monitor, so concurrent crypto calls queue here and the sleeps
     * happen while the lock is held.
     */
    @Synchronized private fun gecko(url: String): JSONObject? {
        var body = ""
        repeat(2) { attempt ->
            val gap = 1500 - (System.currentTimeMillis() - lastGecko)
            if (gap > 0) Thread.sleep(gap)
            // Stamped before the request, so the spacing runs from one start to the next.
            lastGecko = System.currentTimeMillis()
            // A null from httpGet ends the call at once, without a retry.
            val b = httpGet(url, 15000, "application/json") ?: return null
            body = String(b)
            // Only the first 80 characters are searched for the rate-limit code; any other body is
            // parsed, and unparsable JSON gives null.
            if (!body.take(80).contains("\"error_code\":429")) return runCatching { JSONObject(body) }.getOrNull()
            if (attempt == 0) Thread.sleep(10000)
        }
        // Reached only when both attempts were rate limited.
        return null
    }
    /**
     * Picks n evenly spaced points and keeps the first and last. For example, with 200 points and
     * n of 90, index (199 * i) / 89 gives 0, 2, … 199. When n is below 2, the list comes back
     * unchanged.
     */
    private fun thin(p: List<Double>, n: Int): List<Double> {
        if (p.size <= n || n < 2) return p
        return (0 until n).map { i -> p[(p.size - 1) * i / (n - 1)] }
    }
    // Local midnight today.
    private fun midnightMs(): Long {
        // Calendar.getInstance uses the default time zone, so midnight follows the device's zone.
        val c = java.util.Calendar.getInstance()
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0)
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
    /**
     * Currencies without a symbol here are shown by their upper-case code.
     */
    private fun suffix(cur: String) = when (cur.lowercase()) { "eur" -> "\u20ac"; "usd" -> "$"; "gbp" -> "\u00a3"; "jpy" -> "\u00a5"; "chf" -> "CHF "; "btc" -> "\u20bf"; else -> cur.uppercase() }
    fun crypto(cfg: BarConfig): JSONObject? {
        // Coin ids are lowercase slugs.
        val ids = cfg.coins.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // Used both in the URLs and as the key for the quote and its 24h change.
        val cur = cfg.currency.lowercase()
        // An empty coin list answers without a network call and without "at".
        if (ids.isEmpty()) return JSONObject().put("coins", JSONArray()).put("suffix", suffix(cur))
        // One batched quote covers all ids; when it fails, markets is null and prices come from
        // the chart samples.
        val markets = gecko("https://api.coingecko.com/api/v3/simple/price?ids=${Uri.encode(ids.joinToString(","))}&vs_currencies=$cur&include_24hr_change=true")
        val coins = JSONArray()
        var gotAny = false
        // Each coin adds one chart request, all spaced by gecko; five coins make six calls and at
        // least 7.5 s of waiting.
        for (id in ids) {
            val eid = Uri.encode(id)
            val m = markets?.optJSONObject(id)
            val ch = gecko("https://api.coingecko.com/api/v3/coins/$eid/market_chart?vs_currency=$cur&days=1")
            val pts = ArrayList<Double>()
            var open: Double? = null
            // The last sample before midnight is the day's reference point; later samples form the chart.
            val mid = midnightMs()
            // Each prices entry is a [milliseconds, price] pair; entries with a missing or
            // non-numeric part are skipped.
            ch?.optJSONArray("prices")?.let { arr ->
                for (i in 0 until arr.length()) { val pr = arr.optJSONArray(i) ?: continue; val t = pr.optDouble(0, Double.NaN); val v = pr.optDouble(1, Double.NaN); if (t.isFinite() && v.isFinite()) { if (t < mid) open = v else pts.add(v) } }
            }
            if (pts.isEmpty() && open != null) pts.add(open!!)   // rolled-over day: flat, not gone
            val price = m?.dbl(cur) ?: pts.lastOrNull() ?: 0.0   // live quote, else the latest sample
            if (m != null || pts.isNotEmpty()) gotAny = true
            // The open falls back to the first chart point, then to 0.0.
            coins.put(JSONObject()
                .put("symbol", symbol(id))
                .put("price", price)
                .put("change", m?.dbl("${cur}_24h_change") ?: 0.0)
                .put("points", JSONArray(thin(pts, 90)))
                .put("open", open ?: pts.firstOrNull() ?: 0.0))
        }
        // Nothing came back for any coin: report the fetch as failed.
        if (!gotAny) return null
        return JSONObject().put("coins", coins).put("suffix", suffix(cur)).put("at", nowS())
    }

    // --- weather (Open-Meteo, no key) ---
    private fun sky(code: Int) = when (code) {
        // Groups the numeric weather codes into sky names; codes not listed give "unknown".
        0 -> "clear"; 1, 2 -> "partlyCloudy"; 3 -> "cloudy"; 45, 48 -> "fog"
        51, 53, 55, 56, 57 -> "drizzle"; 61, 63, 65, 66, 67 -> "rain"; 71, 73, 75, 77, 85, 86 -> "snow"
        80, 81, 82 -> "showers"; 95, 96, 99 -> "thunder"; else -> "unknown"
    }
    fun weather(cfg: BarConfig): JSONObject? {
        val lat = cfg.lat ?: return JSONObject()   // no location configured: empty answer
        val lon = cfg.lon ?: return JSONObject()
        val temp = if (cfg.metric) "celsius" else "fahrenheit"
        val wind = if (cfg.metric) "kmh" else "mph"
        // Only a failure of this current-conditions request makes the whole answer null.
        val j = httpJson("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,relative_humidity_2m,weather_code,is_day,wind_speed_10m&temperature_unit=$temp&wind_speed_unit=$wind&timezone=auto") ?: return null
        val cur = j.optJSONObject("current") ?: return null
        // A failure here is tolerated; days then stays an empty array.
        val daily = httpJson("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max&temperature_unit=$temp&forecast_days=4&timezone=auto")?.optJSONObject("daily")
        // Reads element i of daily array k as a Double, giving null when the array or element is
        // missing or not a number.
        fun num(k: String, i: Int) = daily?.optJSONArray(k)?.opt(i)?.let { (it as? Number)?.toDouble() }
        val days = JSONArray()
        daily?.optJSONArray("time")?.let { tm ->
            for (i in 0 until tm.length()) days.put(JSONObject().put("date", tm.optString(i))
                .put("sky", sky(num("weather_code", i)?.toInt() ?: 0)).put("code", num("weather_code", i)?.toInt() ?: 0)
                .put("max", Math.round(num("temperature_2m_max", i) ?: 0.0).toDouble()).put("min", Math.round(num("temperature_2m_min", i) ?: 0.0).toDouble())
                .put("rain", (num("precipitation_probability_max", i) ?: 0.0).toInt()))
        }
        val code = cur.int("weather_code") ?: 0
        return JSONObject()
            .put("place", cfg.place).put("temp", Math.round(cur.dbl("temperature_2m") ?: 0.0).toDouble())
            .put("unit", if (cfg.metric) "\u00b0C" else "\u00b0F").put("sky", sky(code)).put("code", code)
            .put("isDay", (cur.int("is_day") ?: 1) == 1).put("humidity", cur.int("relative_humidity_2m") ?: 0)
            .put("wind", Math.round(cur.dbl("wind_speed_10m") ?: 0.0).toInt()).put("windUnit", if (cfg.metric) "km/h" else "mph")
            .put("days", days)
    }

    // --- sky (astronomy, on-device maths) ---
    fun sky(cfg: BarConfig): JSONObject? {
        val lat = cfg.lat ?: return JSONObject().put("place", cfg.place)
        val lon = cfg.lon ?: return JSONObject().put("place", cfg.place)
        val now = System.currentTimeMillis()
        // t sends any null event time from SkyMath as NULL.
        val d = SkyMath.sunDay(now, lat, lon)
        val m = SkyMath.moonInfo(now, lat, lon)
        // Event times travel as epoch seconds; the local zone offset is sent alongside as tz.
        fun t(ms: Long?): Any = ms?.div(1000) ?: JSONObject.NULL
        return JSONObject()
            .put("place", cfg.place).put("lat", lat).put("now", now / 1000)
            .put("tz", java.util.TimeZone.getDefault().getOffset(now) / 1000)
            .put("sun", JSONObject()
                .put("rise", t(d.sunrise)).put("set", t(d.sunset)).put("noon", t(d.solarNoon))
                .put("dawn", t(d.civilDawn)).put("dusk", t(d.civilDusk)).put("goldenEnd", t(d.goldenEnd)).put("goldenStart", t(d.goldenStart))
                .put("dayLength", d.dayLengthS.toInt())
                .put("elevation", round1(d.now.elevation)).put("azimuth", Math.round(d.now.azimuth).toDouble()))
            .put("moon", JSONObject()
                .put("phase", m.phase).put("illumination", m.illumination).put("age", round1(m.ageDays))
                .put("name", m.name).put("waxing", m.waxing)
                .put("rise", t(m.rise)).put("set", t(m.set)).put("nextFull", t(m.nextFull)).put("nextNew", t(m.nextNew))
                .put("elevation", round1(m.now.elevation)).put("azimuth", Math.round(m.now.azimuth).toDouble()).put("distanceKm", m.distanceKm.toInt()))
    }

    // --- news ---
    private class Source(val id: String, val name: String, val url: String, val cnnLite: Boolean = false)
    /**
     * The first entry is the fallback when cfg.news matches no id; the entry with cnnLite set is
     * read as HTML rather than as a feed.
     */
    private val sources = listOf(
        Source("cnn", "CNN", "https://lite.cnn.com/", cnnLite = true),
        Source("bbc", "BBC World", "https://feeds.bbci.co.uk/news/world/rss.xml"),
        Source("nyt", "New York Times", "https://rss.nytimes.com/services/xml/rss/nyt/HomePage.xml"),
        Source("guardian", "The Guardian", "https://www.theguardian.com/world/rss"),
        Source("nos", "NOS", "https://feeds.nos.nl/nosnieuwsalgemeen"),
        Source("nu", "NU.nl", "https://www.nu.nl/rss/Algemeen"))
    /**
     * Replaced one pair after another, in list order.
     */
    private val entities = listOf("&amp;" to "&", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'",
        "&#x27;" to "'", "&apos;" to "'", "&nbsp;" to " ")
    /**
     * Tags become spaces, entities are decoded, and runs of whitespace collapse. For example,
     * "<p>A&amp;B</p>" becomes "A&B".
     */
    private fun clean(s: String) = Regex("<[^>]+>").replace(s, " ")
        .let { entities.fold(it) { acc, (a, b) -> acc.replace(a, b) } }.replace(Regex("\\s+"), " ").trim()
    private fun parseDate(s: String): Long? {
        val t = s.trim(); if (t.isEmpty()) return null
        // Formats are tried in order; runCatching is inline, so the return leaves parseDate on the
        // first success, while a thrown error falls through to the next try. Blank or unmatched
        // input gives null.
        runCatching { return java.time.ZonedDateTime.parse(t, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
        runCatching { return java.time.OffsetDateTime.parse(t).toInstant().toEpochMilli() }
        // Locale.US lets English day and month names parse.
        for (f in listOf("EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz"))
            runCatching { return java.text.SimpleDateFormat(f, Locale.US).parse(t)?.time }
        return null
    }
    /**
     * dateMs is an exact publication time, while dayMs is only a calendar day taken from a URL
     * path.
     */
    private class Item(val title: String, val dateMs: Long?, val summary: String, val dayMs: Long? = null)
    private fun parseRss(body: ByteArray): List<Item> {
        val items = ArrayList<Item>()
        /**
         * With namespaces off, prefixed names such as "dc:date" keep their prefix and match the
         * key read below.
         */
        val p = Xml.newPullParser(); p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(ByteArrayInputStream(body), null)
        /**
         * cur collects the text of the current item's child elements by tag name; field is the
         * element now receiving text.
         */
        var inItem = false; val cur = HashMap<String, String>(); var field: String? = null
        try {
            while (true) when (p.next()) {
                XmlPullParser.START_TAG -> { val n = p.name
                    // An RSS item or Atom entry starts with an empty map.
                    if (n == "item" || n == "entry") { inItem = true; cur.clear() }
                    else if (inItem) {
                        if (n == "link" && cur["link"] == null) p.getAttributeValue(null, "href")?.let { cur["link"] = it }
                        // A nested start tag redirects the text that follows to the innermost
                        // element.
                        field = n } }
                // next() can deliver an element's text in several TEXT events, so the pieces are
                // concatenated.
                XmlPullParser.TEXT -> { val f = field; if (inItem && f != null) cur[f] = (cur[f] ?: "") + p.text }
                XmlPullParser.END_TAG -> { val n = p.name
                    // Items without a title are dropped; the date comes from the first of pubDate,
                    // published, updated and dc:date that is present.
                    if (n == "item" || n == "entry") { inItem = false
                        val title = clean(cur["title"] ?: "")
                        if (title.isNotEmpty()) items.add(Item(title,
                            parseDate(cur["pubDate"] ?: cur["published"] ?: cur["updated"] ?: cur["dc:date"] ?: ""),
                            clean(cur["description"] ?: cur["summary"] ?: ""))) }
                    // Clearing field on every end tag keeps whitespace between elements from being
                    // appended to the previous one.
                    field = null }
                XmlPullParser.END_DOCUMENT -> break
            }
        } catch (e: Exception) {
        }
        /**
         * Items completed before a parse error are still returned.
         */
        return items
    }
    private fun parseCnnLite(html: String): List<Item> {
        // Group 1 captures the link path and group 2 the headline text of each list entry.
        val re = Regex("""<li class="card--lite">\s*<a href="([^"]+)">\s*([^<]+?)\s*</a>""")
        // Dates in the path are read as midnight in this zone.
        val df = java.text.SimpleDateFormat("yyyy/MM/dd", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("America/New_York") }
        val now = System.currentTimeMillis()
        return re.findAll(html).mapNotNull { m ->
            val path = m.groupValues[1]
            val day = Regex("""^/(\d{4}/\d{2}/\d{2})/""").find(path)?.groupValues?.get(1)
                ?.let { runCatching { df.parse(it)?.time }.getOrNull() }
            // Entries whose path date is more than two days old are dropped; for example, one from
            // three days ago is 259,200,000 ms old, above the 172,800,000 limit. Entries without a
            // path date are kept, with a null day.
            if (day == null || now - day <= 2 * 86_400_000L) Item(clean(m.groupValues[2]), null, "", day) else null
        }.toList()
    }
    private fun dayLabel(ms: Long): String {
        // After today's local midnight the label is "today", within the 24 hours before it
        // "yesterday", and otherwise a medium date in the default locale.
        val today = midnightMs()
        return when { ms >= today -> "today"; ms >= today - 86_400_000L -> "yesterday"
            else -> java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(java.util.Date(ms)) }
    }
    fun news(cfg: BarConfig): JSONObject? {
        val src = sources.find { it.id == cfg.news } ?: sources[0]
        val body = httpGet(src.url, 15000) ?: return null
        // At most 14 items, in document order and not sorted by date.
        val items = (if (src.cnnLite) parseCnnLite(String(body)) else parseRss(body)).take(14)
        // An empty list counts as a failed fetch.
        if (items.isEmpty()) return null
        val now = System.currentTimeMillis()
        val arr = JSONArray()
        for (i in items) arr.put(JSONObject().put("title", i.title)
            .put("ago", i.dateMs?.let { (now - it) / 1000 } ?: JSONObject.NULL)
            .put("summary", i.summary.take(160))
            .put("day", i.dayMs?.let { dayLabel(it) } ?: JSONObject.NULL))
        return JSONObject().put("source", src.name).put("at", nowS()).put("items", arr)
    }

    // --- verse of the day ---
    private val references = listOf(
        "John 3:16", "Psalm 23:1-4", "Philippians 4:6-7", "Proverbs 3:5-6", "Isaiah 41:10",
        "Romans 8:28", "Jeremiah 29:11", "Matthew 11:28-30", "Psalm 46:1", "Joshua 1:9",
        "Psalm 119:105", "Romans 12:2", "1 Corinthians 13:4-7", "Galatians 5:22-23", "Hebrews 11:1",
        "Philippians 4:13", "Psalm 27:1", "Matthew 6:33-34", "Isaiah 40:31", "2 Timothy 1:7",
        "Psalm 37:4-5", "Proverbs 16:3", "Romans 15:13", "Ephesians 2:8-10", "1 Peter 5:7",
        "Psalm 139:13-14", "Micah 6:8", "John 14:27", "Lamentations 3:22-23", "Psalm 118:24",
        "James 1:5", "Colossians 3:23-24", "Deuteronomy 31:6", "Psalm 121:1-2", "Matthew 5:14-16",
        "1 John 4:7-8", "Isaiah 26:3", "Romans 5:8", "Psalm 100:4-5", "Proverbs 18:10",
        "Ephesians 4:32", "John 16:33", "Psalm 34:8", "Philippians 1:6", "Hebrews 13:8",
        "2 Corinthians 5:17", "Psalm 91:1-2", "Matthew 7:7-8", "Nahum 1:7", "1 Thessalonians 5:16-18",
        "Psalm 19:1", "Romans 8:38-39", "Proverbs 22:6", "John 15:5", "Psalm 51:10",
        "Isaiah 43:2", "Galatians 6:9", "Psalm 103:2-4", "Matthew 28:19-20", "Ecclesiastes 3:1",
        "Hebrews 4:16", "Psalm 16:11", "James 1:2-4", "1 Corinthians 10:13", "Psalm 62:1-2",
        "Zephaniah 3:17", "John 8:12", "Ephesians 6:10-11", "Psalm 90:12", "Proverbs 4:23",
        "Romans 12:12", "Psalm 56:3", "Matthew 22:37-39", "Isaiah 55:8-9", "Colossians 3:2",
        "Psalm 32:8", "Luke 1:37", "2 Chronicles 7:14", "Psalm 145:18", "Titus 3:5",
        "John 10:10", "Habakkuk 3:17-18", "Psalm 4:8", "Proverbs 15:1", "Mark 12:30-31",
        "1 John 1:9", "Psalm 73:26", "Revelation 21:4", "Matthew 19:26", "Psalm 147:3",
        "Isaiah 9:6", "Luke 6:31", "Psalm 150:6", "Romans 10:9", "Proverbs 17:17",
        "Acts 1:8", "Psalm 143:8", "John 1:5")
    // The day's reference alone, without a fetch; verse() looks up its text.
    fun verseReference(): String {
        val cal = java.util.Calendar.getInstance()
        // Adding 1 to the day of year moves one step through the list, and each new year shifts
        // the start by 97 modulo the list size. The calendar uses the device's zone.
        return references[(cal.get(java.util.Calendar.DAY_OF_YEAR) + cal.get(java.util.Calendar.YEAR) * 97) % references.size]
    }
    fun verse(cfg: BarConfig): JSONObject? {
        val r = verseReference()
        // Uri.encode leaves the colon literal and percent-encodes spaces and other characters.
        val j = httpJson("https://bible-api.com/${Uri.encode(r, ":")}?translation=web", 15000) ?: return null
        val verses = j.optJSONArray("verses") ?: return null
        val text = (0 until verses.length()).mapNotNull { verses.optJSONObject(it)?.optString("text") }
            .joinToString(" ").replace(Regex("\\s+"), " ").trim().ifEmpty { return null }
        // The reference from the answer is preferred, and r is used only when it is missing; the
        // date is today's, in the default locale's long format.
        return JSONObject().put("reference", j.optString("reference", r)).put("text", text)
            .put("translation", "World English Bible").put("date", java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(java.util.Date()))
    }
}
