package nl.dorridex.deckhand.monitor.onbar

import android.content.Context
import org.json.JSONObject

/**
 * The on-bar's own settings. Without a stored config it picks a location from the IP and falls
 * back to default coins, currency, news source and flights radius.
 */
class BarConfig(
    val lat: Double?, val lon: Double?, val place: String,
    val metric: Boolean, val clock24h: Boolean,
    val coins: List<String>, val currency: String,
    val news: String,                  // a news provider key
    val radiusKm: Int,
    /** The stored JSON exactly as saved (or ""). */
    val raw: String,
) {
    companion object {
        private const val PREFS = "onbar"
        private const val KEY = "config"
        private const val KEY_IP = "iploc"
        private const val KEY_IP_AT = "iplocAt"

        fun stored(ctx: Context): String =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: ""

        /** Read [page]'s resolved settings out of [raw] (default: the stored config). v2 nests per
         *  app and offers the app's own location, falling back to the config-wide one and then the
         *  device's IP; a v1 config is read flat. */
        fun load(ctx: Context, page: String, raw: String = stored(ctx)): BarConfig {
            val c = try { if (raw.isEmpty()) JSONObject() else JSONObject(raw) }
                    catch (e: Exception) { JSONObject() }
            val v2 = c.optInt("v", 1) >= 2
            val app = if (v2) c.optJSONObject("apps")?.optJSONObject(page) ?: JSONObject() else c
            val units = if (v2) c.optJSONObject("units") ?: JSONObject() else c
            val loc = app.optJSONObject("location") ?: (if (v2) c.optJSONObject("location") else c) ?: JSONObject()
            var lat = loc.dbl("lat")?.takeIf { it in -90.0..90.0 }
            var lon = loc.dbl("lon")?.takeIf { it in -180.0..180.0 }
            var place = loc.optString("place", "").take(60)
            if (lat == null || lon == null) ipLocation(ctx)?.let {
                lat = it.dbl("lat"); lon = it.dbl("lon"); place = it.optString("city", "")
            }
            val cr = if (v2) c.optJSONObject("apps")?.optJSONObject("crypto") else c.optJSONObject("crypto")
            val coins = cr?.optJSONArray("coins")?.let { a ->
                (0 until a.length()).map { a.optString(it).trim().lowercase() }
                    .filter { it.matches(Regex("^[a-z0-9-]{1,40}$")) }.take(5)
            } ?: listOf("ethereum", "ripple")
            val currency = cr?.optString("currency", "eur")?.lowercase()
                ?.takeIf { it.matches(Regex("^[a-z]{3,4}$")) } ?: "eur"
            val news = (if (v2) c.optJSONObject("apps")?.optJSONObject("news")?.optString("source")
                        else c.optString("news"))
                ?.takeIf { it.isNotBlank() } ?: "cnn"
            // v2 takes the radius from the flights app's section; v1 reads flightsRadiusKm from the flat config.
            val radius = if (v2) c.optJSONObject("apps")?.optJSONObject("flights")?.optInt("radiusKm", 3) ?: 3
                         else c.optInt("flightsRadiusKm", 3)
            return BarConfig(lat, lon, place, units.optBoolean("metric", true),
                units.optBoolean("clock24h", true), coins, currency, news, radius.coerceIn(1, 50), raw)
        }

        /** Store [json] as the bar's whole settings. True when it differs from what was there. */
        fun save(ctx: Context, json: JSONObject): Boolean {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val s = json.toString()
            if (p.getString(KEY, null) == s) return false
            p.edit().putString(KEY, s).apply()
            return true
        }

        /** The device's IP location, cached for a day. null when there is no result to use. */
        private fun ipLocation(ctx: Context): JSONObject? {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val cached = p.getString(KEY_IP, null)
            if (cached != null && System.currentTimeMillis() - p.getLong(KEY_IP_AT, 0) < 86_400_000L)
                return try { JSONObject(cached) } catch (e: Exception) { null }
            val j = httpJson("https://ipwho.is/") ?: return cached?.let {
                try { JSONObject(it) } catch (e: Exception) { null }
            }
            // A success:false answer is not a location and is not cached.
            if (!j.optBoolean("success", true)) return null
            val r = JSONObject().put("lat", j.dbl("latitude")).put("lon", j.dbl("longitude"))
                .put("city", j.optString("city", ""))
            p.edit().putString(KEY_IP, r.toString()).putLong(KEY_IP_AT, System.currentTimeMillis()).apply()
            return r
        }
    }
}
