/*
 * Checks SkyMath's sun and moon results against known event times, and the sky page's data.json
 * for a configured place. Before each test the default time zone is set to UTC, and after it the
 * zone is restored. This keeps anything SkyMath or the page derives from the default zone
 * independent of the machine. near() fails on null as well as on a time outside the tolerance.
 */
package nl.dorridex.deckhand.monitor

import java.time.Instant
import java.util.TimeZone
import nl.dorridex.deckhand.monitor.onbar.SkyMath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkyTest : WebTest() {
    private val zone = TimeZone.getDefault()

    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()
    private fun near(want: String, got: Long?, minutes: Int) =
        assertTrue("$got is not within $minutes min of $want", got != null && Math.abs(got - ms(want)) <= minutes * 60_000L)

    @Test
    fun skyPageComputesTodaysSunAndMoon() {
        config("""{"v":2,"location":{"lat":52.01,"lon":4.36,"place":"Delft"}}""")
        val d = data("sky")
        assertEquals("Delft", d.getString("place"))
        val sun = d.getJSONObject("sun")
        // The day's events must come in the order dawn, rise, noon, set, dusk.
        assertTrue(sun.getLong("dawn") < sun.getLong("rise") && sun.getLong("rise") < sun.getLong("noon") &&
            sun.getLong("noon") < sun.getLong("set") && sun.getLong("set") < sun.getLong("dusk"))
        // dayLength is sunset minus sunrise, in the same units as those fields.
        assertEquals(sun.getLong("set") - sun.getLong("rise"), sun.getLong("dayLength"))
        val moon = d.getJSONObject("moon")
        assertTrue(moon.getLong("nextFull") > d.getLong("now") && moon.getLong("nextNew") > d.getLong("now"))
        // This range covers the Moon's usual perigee and apogee distances.
        assertTrue(moon.getInt("distanceKm") in 356_000..407_000)
    }

    @Test
    fun sunEventsAtTheEquinoxAndInPolarNightAndDay() {
        // London, 20 March 2024: sunrise 06:02, solar noon 12:08, sunset 18:14 UTC.
        val london = SkyMath.sunDay(ms("2024-03-20T10:00:00Z"), 51.5074, -0.1278)
        near("2024-03-20T06:02:00Z", london.sunrise, 2)
        near("2024-03-20T12:08:00Z", london.solarNoon, 2)
        near("2024-03-20T18:14:00Z", london.sunset, 2)
        // Civil dawn gets 3 minutes of tolerance where the other events get 2.
        near("2024-03-20T05:29:00Z", london.civilDawn, 3)
        // The sun stands 90° − 51.5° at the equinox noon, due south.
        val noon = SkyMath.sunDay(london.solarNoon!!, 51.5074, -0.1278).now
        assertEquals(38.5, noon.elevation, 0.5)
        assertEquals(180.0, noon.azimuth, 1.0)
        // Tromsø: no sunrise at midwinter, no sunset at midsummer.
        val winter = SkyMath.sunDay(ms("2024-12-21T11:00:00Z"), 69.65, 18.96)
        assertNull(winter.sunrise); assertNull(winter.sunset)
        // In polar night the day length is 0 s; dayLengthS is converted with toLong before the
        // comparison.
        assertEquals(0L, winter.dayLengthS.toLong())
        val summer = SkyMath.sunDay(ms("2024-06-21T11:00:00Z"), 69.65, 18.96)
        assertNull(summer.sunset)
        // Under the midnight sun the whole 86,400 s day counts as daylight.
        assertEquals(86_400L, summer.dayLengthS.toLong())
    }

    @Test
    fun moonPhasesAndRise() {
        // Full moon 25 January 2024 17:54 UTC, new moon 9 February 2024 22:59 UTC.
        val m = SkyMath.moonInfo(ms("2024-01-20T00:00:00Z"), 52.0, 4.4)
        // The moon times get 120 minutes of tolerance, against minutes for the sun.
        near("2024-01-25T17:54:00Z", m.nextFull, 120)
        near("2024-02-09T22:59:00Z", m.nextNew, 120)
        assertTrue(m.waxing)
        assertEquals("Waxing Gibbous", m.name)
        val full = SkyMath.moonInfo(ms("2024-01-25T18:00:00Z"), 52.0, 4.4)
        // Six minutes after the full moon named above, illumination is within 0.01 of 1.
        assertEquals(1.0, full.illumination, 0.01)
        assertEquals("Full Moon", full.name)
        // The age counts from the last new moon (9 December 2026 00:52 UTC), not the mean phase.
        assertEquals(8.005, SkyMath.moonInfo(ms("2026-12-17T00:59:00Z"), 52.0, 4.4).ageDays, 0.08)
    }
}
