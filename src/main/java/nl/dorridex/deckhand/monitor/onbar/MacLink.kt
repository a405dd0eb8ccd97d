/*
 * Keeps a paired host's LAN base URL and 64-hex-digit key in private SharedPreferences, supplies
 * that key as a request header, and checks signed beacons against it. save() must have stored a
 * key before headers() returns anything, and verify() recomputes an HMAC-SHA256 over
 * "deckhand-beacon|base|ts" with hmacHex() and accepts only LAN bases.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.content.Context
import android.net.Uri
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONObject

object MacLink {
    const val HEADER = "X-Deckhand-Key"

    private const val PREFS = "maclink"
    private const val KEY_BASE = "base"
    private const val KEY_KEY = "key"
    /**
     * Applied as an absolute difference, so a beacon may be up to ten minutes behind or ahead of
     * the local clock.
     */
    private const val MAX_SKEW_S = 600L

    fun base(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE, null)
    fun key(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_KEY, null)

    fun save(ctx: Context, mac: JSONObject): Boolean {
        val base = mac.optString("base").trimEnd('/')
        val key = mac.optString("key").lowercase()
        if (!isLanHttpUrl(base) || !Regex("^[0-9a-f]{64}$").matches(key)) return false
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE, base)
            .putString(KEY_KEY, key)
            .apply()
        return true
    }

    fun headers(ctx: Context): Map<String, String> = key(ctx)?.let { mapOf(HEADER to it) } ?: emptyMap()

    fun verify(json: JSONObject, key: String?, pinned: String?, nowS: Long = System.currentTimeMillis() / 1000): String? {
        key ?: return null
        val base = json.optString("base").trimEnd('/')
        val ts = json.optLong("ts", -1)
        val sig = json.optString("sig").lowercase()
        if (!isLanHttpUrl(base) || ts < 0 || sig.length != 64) return null
        val want = hmacHex(key, "deckhand-beacon|$base|$ts")
        // Works because hmacHex() emits lowercase hex and sig was lowercased above.
        if (!MessageDigest.isEqual(want.toByteArray(), sig.toByteArray())) return null
        // A beacon for the pinned base is accepted at any age; any other base
        // needs a timestamp within MAX_SKEW_S.
        if (abs(nowS - ts) > MAX_SKEW_S && base != pinned) return null
        return base
    }

    fun hmacHex(keyHex: String, msg: String): String {
        // Each pair of hex digits becomes one byte, e.g. "0a1b" gives 0x0a, 0x1b; a 64-digit key
        // yields 32 bytes.
        val keyBytes = ByteArray(keyHex.length / 2) { keyHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        return mac.doFinal(msg.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun isLanHttpUrl(url: String): Boolean {
        val uri = try { Uri.parse(url) } catch (e: Exception) { return false }
        if (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) return false
        // Only private IPv4 hosts (10/8, 172.16/12, 192.168/16, 169.254/16) count as LAN.
        val host = uri.host ?: return false
        val parts = host.split('.')
        if (parts.size != 4) return false
        // The return inside map exits isLanHttpUrl, so any non-numeric part rejects the host.
        val o = parts.map { it.toIntOrNull() ?: return false }
        if (o.any { it !in 0..255 }) return false
        return o[0] == 10 ||
            (o[0] == 172 && o[1] in 16..31) ||
            (o[0] == 192 && o[1] == 168) ||
            (o[0] == 169 && o[1] == 254)
    }
}
