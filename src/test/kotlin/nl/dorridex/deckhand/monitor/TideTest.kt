/*
 * Builds one series file of Rijkswaterstaat readings at the OphalenWaarnemingen path. WebTest's
 * server answers each POST from it, filtered by location, process type, grouping and period. The
 * config names four stations: one with readings, tide and extremes, a river without tide, one with
 * only astronomical data, and an invalid code that must be dropped. After the server closes, a
 * second read must keep the last values and add an error.
 */
package nl.dorridex.deckhand.monitor

import java.time.Instant
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TideTest : WebTest() {

    @Test
    fun measurementsAstronomicalTideExtremesSurgeAndTrend() {
        // Now floored to a 10-minute step, for example 12:34:56 becomes 12:30:00, so the latest
        // reading falls exactly on grid.
        val grid = System.currentTimeMillis() / 600_000 * 600_000
        // Local midnight today, used as the start of the astronomical series.
        val day0 = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val lines = ArrayList<String>()
        fun line(code: String, proces: String, groep: String, ms: Long, v: Int, q: String = "00") =
            lines.add("$code;$proces;$groep;${Instant.ofEpochMilli(ms)};$v;$q")
        // Readings run every 10 minutes back from grid, from 118 down to 100, so the level rises 1
        // cm per 10 minutes, a trend of 6.0 per hour.
        for (k in 0..18) line("testhaven", "meting", "", grid - k * 600_000L, 118 - k)
        // Value 500 carries quality code 99; now and max both staying 118 shows it is discarded.
        line("testhaven", "meting", "", grid - 300_000L, 500, "99")
        for (k in 0..2) line("testrivier", "meting", "", grid - k * 600_000L, 300)
        // A flat 100 cm astronomical tide, every 10 minutes from one hour before midnight to 50
        // hours after. Surge is therefore 118 − 100 = 18.
        for (code in listOf("testhaven", "testlone")) for (k in -6..300) line(code, "astronomisch", "", day0 + k * 600_000L, 100)
        // Lows at 02:00 and 14:00 and highs at 08:00 and 20:00 give the hw pattern false, true,
        // false, true.
        listOf(2 to -80, 8 to 120, 14 to -70, 20 to 110).forEach { (h, v) -> line("testhaven", "astronomisch", "GETETBRKD2", day0 + h * 3_600_000L, v) }
        line("testlone", "astronomisch", "GETETBRKD2", day0 + 5 * 3_600_000L, 90)
        put("ddapi20-waterwebservices.rijkswaterstaat.nl/ONLINEWAARNEMINGENSERVICES/OphalenWaarnemingen", lines.joinToString("\n"))
        config("""{"v":2,"location":{"lat":51.98,"lon":4.12,"place":"Hoek"},"apps":{"tide":{"stations":[
            {"code":"testhaven","name":"Testhaven"},{"code":"testrivier","name":"Rivier","tide":false},{"code":"testlone"},{"code":"Bad Code"}]}}}""")
        val d = data("tide")
        val st = d.getJSONArray("stations")
        assertEquals(3, st.length())
        val haven = st.getJSONObject(0)
        assertEquals(listOf<Any>(true, 118, grid / 1000, 6.0, 18), listOf(haven.getBoolean("tide"), haven.getJSONObject("now").getInt("v"),
            haven.getJSONObject("now").getLong("t"), haven.getDouble("trend"), haven.getInt("surge")))
        assertEquals(118, haven.getInt("max"))
        val ext = haven.getJSONArray("extremes")
        assertEquals(listOf(false, true, false, true), (0 until ext.length()).map { ext.getJSONObject(it).getBoolean("hw") })
        val astro = haven.getJSONArray("astro")
        // The astro curve starts at midnight, leaving out the point before it, and ends at the
        // day's end.
        assertEquals(day0 / 1000, astro.getJSONArray(0).getLong(0))
        assertEquals(d.getJSONObject("day").getLong("end"), astro.getJSONArray(astro.length() - 1).getLong(0))
        val river = st.getJSONObject(1)
        assertFalse(river.getBoolean("tide") || river.has("astro"))
        val lone = st.getJSONObject(2)
        // With only astronomical data there is no "now", no error, and its one extreme at 05:00 is
        // a high water.
        assertTrue(lone.isNull("now") && !lone.has("error") && lone.getJSONArray("extremes").getJSONObject(0).getBoolean("hw"))
        val almanac = d.getJSONObject("almanac")
        assertTrue(almanac.getLong("rise") < almanac.getLong("set"))
        assertTrue(almanac.getJSONObject("moon").getLong("nextFull") > d.getLong("now"))

        web.close()
        val again = data("tide").getJSONArray("stations").getJSONObject(0)
        // With the server gone the station keeps its last reading and extremes and adds this error
        // text.
        assertEquals("Rijkswaterstaat did not answer", again.getString("error"))
        assertEquals(118, again.getJSONObject("now").getInt("v"))
        assertTrue(again.has("extremes"))
    }
}
