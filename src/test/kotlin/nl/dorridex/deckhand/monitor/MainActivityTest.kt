/*
 * Starts MainActivity under Robolectric. It fetches the page and its data through the activity's
 * interceptor, and it sends real UDP beacons to BEACON_PORT on loopback. The beacon test checks
 * that only a correctly signed beacon moves site.macBase. Each test ends by driving the activity
 * to destroy so onStop closes the beacon socket.
 */
package nl.dorridex.deckhand.monitor

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import nl.dorridex.deckhand.monitor.onbar.MacLink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIn
import stubs.ask

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensItsPageAndItsData() {
        // The StandIn route is closed by use when the block ends.
        StandIn(File("stubs/sample")).route().use {
            val started = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = started.get()
            // The title comes from the build's TITLE.
            assertEquals("Earth", activity.title)
            val page = ask(activity, "/earth")!!
            assertEquals(200, page.statusCode)
            val html = String(page.data.readBytes())
            assertTrue(html.contains("<title>Earth</title>") && html.contains("poll('earth'"))
            val data = JSONObject(String(ask(activity, "/earth/data.json")!!.data.readBytes()))
            assertEquals(4, data.getJSONObject("aircraft").getInt("total"))
            // With no location configured, home is Amsterdam from the sample IP lookup.
            assertEquals("Amsterdam", data.getJSONObject("home").getString("place"))
            // Destroying the activity runs onStop, which frees the beacon port for the next test.
            started.pause().stop().destroy()
        }
    }

    @Test
    fun aSignedBeaconMovesTheMacAndAnUnsignedOneDoesNot() {
        val ctx = RuntimeEnvironment.getApplication()
        val key = "ab".repeat(32)
        // Stores base and key directly, and onCreate copies the base into site.macBase.
        assertTrue(MacLink.save(ctx, JSONObject().put("base", "http://192.168.1.5:8770").put("key", key)))
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        val site = started.get().site
        assertEquals("http://192.168.1.5:8770", site.macBase)
        // Beacon timestamps are in seconds.
        val ts = System.currentTimeMillis() / 1000
        fun beacon(base: String, sig: String) = DatagramSocket().use { s ->
            val b = JSONObject().put("base", base).put("ts", ts).put("sig", sig).toString().toByteArray()
            s.send(DatagramPacket(b, b.size, InetAddress.getLoopbackAddress(), MainActivity.BEACON_PORT))
        }
        // An all-zero signature must be ignored. The sleep gives the listener thread time to see
        // it.
        beacon("http://10.0.0.66:8770", "0".repeat(64))
        Thread.sleep(500)
        assertEquals("http://192.168.1.5:8770", site.macBase)
        // Signed over "deckhand-beacon|base|ts" with the stored key.
        beacon("http://10.0.0.7:8770", MacLink.hmacHex(key, "deckhand-beacon|http://10.0.0.7:8770|$ts"))
        val until = System.currentTimeMillis() + 5000
        // macBase changes on the listener thread, so this polls for up to 5 s.
        while (site.macBase != "http://10.0.0.7:8770" && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals("http://10.0.0.7:8770", site.macBase)
        started.pause().stop().destroy()
    }
}
