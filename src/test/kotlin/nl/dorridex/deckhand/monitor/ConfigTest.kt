/*
 * Robolectric tests for configuration and the link to the Mac. They push configs through
 * ConfigReceiver as Base64 broadcasts, check what MacLink and BarConfig store, and check how
 * signed beacons and LAN URLs are judged. They also check how v1 flat settings and v2 per-app
 * settings are read, and how a missing location falls back to a cached IP lookup. ctx, dir, put,
 * data and config come from WebTest.
 */
package nl.dorridex.deckhand.monitor

import android.content.Intent
import android.os.Looper
import android.util.Base64
import java.io.File
import nl.dorridex.deckhand.monitor.onbar.BarConfig
import nl.dorridex.deckhand.monitor.onbar.ConfigReceiver
import nl.dorridex.deckhand.monitor.onbar.MacLink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigTest : WebTest() {
    /**
     * 64 lowercase hex characters. The first test pushes it in uppercase and expects it back in
     * lowercase.
     */
    private val key = "0123456789abcdef".repeat(4)

    /**
     * The looper is idled so the receiver has run before any assertion reads storage.
     */
    private fun push(json: String) {
        ctx.sendBroadcast(Intent(ctx, ConfigReceiver::class.java)
            .putExtra("config64", Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPushStoresTheV2ConfigAndTheMacSection() {
        // The trailing slash on the base is dropped, the key is lowercased, and the mac section is
        // kept out of the stored config while units.metric=false still reaches weather.
        push("""{"v":2,"units":{"metric":false},"mac":{"base":"http://192.168.1.20:8770/","key":"${key.uppercase()}"}}""")
        assertEquals("http://192.168.1.20:8770", MacLink.base(ctx))
        assertEquals(key, MacLink.key(ctx))
        assertEquals(mapOf(MacLink.HEADER to key), MacLink.headers(ctx))
        val stored = JSONObject(BarConfig.stored(ctx))
        assertFalse(stored.has("mac"))
        assertFalse(BarConfig.load(ctx, "weather").metric)
    }

    @Test
    fun pushesWithoutV2OrWithABadMacSectionAreRefused() {
        // Without "v":2, nothing is stored: no base, and an empty stored config.
        push("""{"news":"bbc","mac":{"base":"http://203.0.113.5:8770","key":"$key"}}""")
        assertNull(MacLink.base(ctx))
        assertEquals("", BarConfig.stored(ctx))
        // A v2 push with a key that is not hex keeps the config but stores no key.
        push("""{"v":2,"mac":{"base":"http://10.1.2.3:8770","key":"not-hex"}}""")
        assertNull(MacLink.key(ctx))
        assertEquals(2, JSONObject(BarConfig.stored(ctx)).getInt("v"))
    }

    @Test
    fun beaconsVerifyBySignatureAndAge() {
        val base = "http://10.0.0.9:8770"
        // The signature covers the base without the slash, while the beacon carries it with one,
        // so verify must accept that form.
        fun beacon(ts: Long, sig: String = MacLink.hmacHex(key, "deckhand-beacon|$base|$ts")) =
            JSONObject().put("base", "$base/").put("ts", ts).put("sig", sig)
        // Timestamps are in seconds.
        val now = 1_800_000_000L
        assertEquals(base, MacLink.verify(beacon(now - 30), key, null, now))
        // An hour-old beacon fails for an unknown base but passes when it names the current base.
        assertNull(MacLink.verify(beacon(now - 3600), key, null, now))
        assertEquals(base, MacLink.verify(beacon(now - 3600), key, base, now))
        // A wrong signature, no key, or a different key all give null.
        assertNull(MacLink.verify(beacon(now, "ab".repeat(32)), key, null, now))
        assertNull(MacLink.verify(beacon(now), null, null, now))
        assertNull(MacLink.verify(beacon(now), "fe".repeat(32), null, now))
    }

    @Test
    fun onlyPrivateIpv4HostsCountAsLan() {
        // Private ranges 10/8, 172.16–172.31, 192.168 and link-local 169.254 pass, over http or
        // https, with or without a port.
        for (u in listOf("http://10.0.0.1", "http://172.16.0.1:80", "http://172.31.255.254", "https://192.168.0.10:8770", "http://169.254.1.1"))
            assertTrue(u, MacLink.isLanHttpUrl(u))
        // 172.32, public, loopback, host names, other schemes and an octet of 256 all fail.
        for (u in listOf("http://172.32.0.1", "http://8.8.8.8", "http://127.0.0.1:8770", "http://mac.local", "ftp://10.0.0.1", "http://10.0.0.256"))
            assertFalse(u, MacLink.isLanHttpUrl(u))
    }

    @Test
    fun v2ReadsPerAppSettingsAndV1ReadsThemFlat() {
        // The flights location overrides the global one; radiusKm 80 comes back as 50. The bad
        // coin id is dropped, ids and currency are lowercased, and crypto still sees the news
        // source and the clock setting.
        val v2 = """{"v":2,"location":{"lat":52.0,"lon":4.3,"place":"Delft"},"units":{"clock24h":false},
            "apps":{"flights":{"radiusKm":80,"location":{"lat":51.9,"lon":4.5,"place":"Rotterdam"}},
            "crypto":{"coins":["Bitcoin","bad id!"],"currency":"USD"},"news":{"source":"nos"}}}"""
        val flights = BarConfig.load(ctx, "flights", v2)
        assertEquals("Rotterdam", flights.place); assertEquals(50, flights.radiusKm)
        val crypto = BarConfig.load(ctx, "crypto", v2)
        assertEquals("Delft", crypto.place); assertEquals(listOf("bitcoin"), crypto.coins); assertEquals("usd", crypto.currency)
        assertEquals("nos", crypto.news); assertFalse(crypto.clock24h)
        // A v1 radius of 0 comes back as 1, and with no coins given the list is ethereum and
        // ripple.
        val v1 = BarConfig.load(ctx, "flights", """{"lat":40.7,"lon":-74.0,"place":"NYC","news":"bbc","flightsRadiusKm":0,"metric":false}""")
        assertEquals("NYC", v1.place); assertEquals(1, v1.radiusKm); assertEquals("bbc", v1.news); assertFalse(v1.metric)
        assertEquals(listOf("ethereum", "ripple"), v1.coins)
    }

    @Test
    fun withoutALocationThePagesTakeTheIpsForADay() {
        // The sky page takes Amsterdam from the stubbed lookup. After the stub is turned into a
        // failure, the cached latitude still loads. Zeroing iplocAt makes the cache stale, so lat
        // becomes null.
        put("ipwho.is/index", File("stubs/sample/ipwho.is/index").readText())
        assertEquals("Amsterdam", data("sky").getString("place"))
        File(dir, "ipwho.is/index").writeText("""{"success":false}""")
        val cached = BarConfig.load(ctx, "weather")
        assertEquals(52.3676, cached.lat!!, 1e-9)
        ctx.getSharedPreferences("onbar", 0).edit().putLong("iplocAt", 0).apply()
        assertNull(BarConfig.load(ctx, "weather").lat)
    }
}
