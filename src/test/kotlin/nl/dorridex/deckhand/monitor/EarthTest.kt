/*
 * Drives the earth page's data through the sample stubs plus one overridden 4.5-magnitude quake
 * feed. It checks the aircraft counts, quakes, satellite elements, home place and center setting,
 * then the quake list under a higher minimum magnitude. The first config sets location and center.
 * The second sets only minMag.
 */
package nl.dorridex.deckhand.monitor

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EarthTest : WebTest() {

    @Test
    fun earthCountsAircraftListsQuakesAndSatellitesAndFollowsTheQuakeSetting() {
        // Copies every sample stub so aircraft, satellites and the default quake feed are all
        // answered.
        File("stubs/sample").copyRecursively(dir, overwrite = true)
        // This one-quake feed is seen only in the second half, once minMag is raised.
        put("earthquake.usgs.gov/earthquakes/feed/v1.0/summary/4.5_day.geojson", """{"features":[
            {"properties":{"mag":6.1,"place":"Off Honshu","time":1797399000000},"geometry":{"coordinates":[142.0,38.0,10]}}]}""")
        config("""{"v":2,"location":{"lat":52.01,"lon":4.36,"place":"Delft"},"apps":{"earth":{"center":"turn"}}}""")
        val d = data("earth")
        val air = d.getJSONObject("aircraft")
        // The total of 4 is 3 airborne plus 1 on the ground.
        assertEquals(listOf(4, 3, 1), listOf(air.getInt("total"), air.getInt("airborne"), air.getInt("ground")))
        assertEquals(listOf(523, 48, 500, 86, 401, 1166), (0 until 6).map { air.getJSONArray("pos").getInt(it) })
        assertTrue(air.getLong("at") > 0)
        val quakes = d.getJSONObject("quakes")
        // With no minMag set, minMag reports 2.5 and the list comes from the sample feed, not the
        // 4.5 stub.
        assertEquals(2, quakes.getInt("count"))
        assertEquals(2.5, quakes.getDouble("minMag"), 0.0)
        val list = quakes.getJSONArray("list")
        assertEquals(listOf(5.3, 2.7), (0 until 2).map { list.getJSONObject(it).getDouble("mag") })
        assertEquals(35L, list.getJSONObject(0).getLong("depth"))
        val sats = d.getJSONArray("sats")
        assertEquals(listOf(25544, 48274, 20580), (0 until sats.length()).map { sats.getJSONObject(it).getInt("id") })
        val iss = sats.getJSONObject(0)
        // The ISS elements and the epoch in milliseconds are read from the sample satellite data.
        assertEquals(listOf(15.4986, 0.0004, 51.6393, 210.47, 90.12, 270.05),
            listOf("mm", "ecc", "inc", "raan", "argp", "ma").map { iss.getDouble(it) })
        assertEquals(1797401550123L, iss.getLong("epoch"))
        assertFalse(sats.getJSONObject(2).getBoolean("station"))
        val home = d.getJSONObject("home")
        assertEquals("Delft", home.getString("place")); assertEquals(52.01, home.getDouble("lat"), 0.0)
        assertEquals("turn", d.getString("center"))

        // minMag 5 reports 4.5 and lists the quake from the 4.5-day stub.
        config("""{"v":2,"apps":{"earth":{"minMag":5}}}""")
        val strong = data("earth").getJSONObject("quakes")
        assertEquals(4.5, strong.getDouble("minMag"), 0.0)
        assertEquals("Off Honshu", strong.getJSONArray("list").getJSONObject(0).getString("place"))
    }
}
