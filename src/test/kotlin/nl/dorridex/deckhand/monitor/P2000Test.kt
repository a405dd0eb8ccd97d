/*
 * Drives P2000Feed through LocalSite's data.json. An RSS file in the served folder acts as the
 * feed, config() sets places and disciplines, and the assertions read the "mine" and "latest"
 * arrays. Between the two runs, newProcess wipes P2000Feed's static state by reflection, so the
 * second run can only get its alerts from the p2000.json that the first run wrote. classify,
 * normalize and matches are also called directly on sample titles.
 */
package nl.dorridex.deckhand.monitor

import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import nl.dorridex.deckhand.monitor.onbar.P2000Feed
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class P2000Test : WebTest() {
    /**
     * Builds one RSS item dated minutesAgo before now in RFC 1123 form, so the alerts are always
     * recent and their order by age is fixed; the id ends the link and comes back as the alert's
     * "id".
     */
    private fun item(id: Int, title: String, minutesAgo: Long) = "<item><title>$title</title><link>https://112incidenten.nl/melding/$id</link><pubDate>" +
        DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(minutesAgo)) + "</pubDate></item>"
    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getString("id") }

    /** What a new process has: P2000Feed's state as it starts. */
    private fun newProcess() {
        val c = P2000Feed::class.java
        fun field(n: String) = c.getDeclaredField(n).apply { isAccessible = true }
        // Each field is read with a null receiver, so it must be static on P2000Feed. The lists
        // are cleared in place, and a renamed field makes getDeclaredField throw, which fails the
        // test.
        for (n in listOf("ring", "mine")) (field(n).get(null) as ArrayList<*>).clear()
        field("restored").setBoolean(null, false); field("lastTry").setLong(null, 0L); field("since").setLong(null, 0L)
        field("key").set(null, null); field("etag").set(null, null)
    }

    @Test
    fun alertsForMyPlacesFilteredByDisciplineAndKeptAcrossANewProcess() {
        newProcess()
        put("112incidenten.nl/feed.xml", "<rss><channel>" + item(1001, "A1 Delft Rit 12345 Spoorsingel", 10) +
            item(1002, "P 2 BR Rotterdam Woningbrand", 5) + item(1003, "PRIO 1 Politie Delft Inbraak", 3) +
            item(1004, "TESTOPROEP Delft", 1) + "</channel></rss>")
        // Only Delft is a place, so Rotterdam's 1002 can never be mine; "bogus" is an unknown
        // discipline that the config must survive.
        config("""{"v":2,"apps":{"p2000":{"places":["Delft"],"disciplines":["ambulance","fire","bogus"]}}}""")
        val d = data("p2000")
        assertEquals(listOf("1001"), ids(d.getJSONArray("mine")))
        // Newest first (5 minutes before 10). The police alert is left out by discipline, and the
        // TESTOPROEP item appears in neither list.
        assertEquals(listOf("1002", "1001"), ids(d.getJSONArray("latest")))
        val mine = d.getJSONArray("mine").getJSONObject(0)
        assertEquals(listOf<Any>("ambulance", 1, "A1"), listOf(mine.getString("disc"), mine.getInt("prio"), mine.getString("code")))
        assertFalse(d.has("error"))
        assertTrue(File(ctx.filesDir, "p2000.json").exists())

        newProcess()
        // With the file gone the server answers 404, so nothing new can be fetched.
        File(dir, "112incidenten.nl/feed.xml").delete()
        config("""{"v":2,"apps":{"p2000":{"places":["Delft"]}}}""")
        val later = data("p2000")
        // No disciplines are set now, so police 1003 joins 1001. It comes from the saved file,
        // which must therefore hold more than the first run's filtered list.
        assertEquals(listOf("1003", "1001"), ids(later.getJSONArray("mine")))
        assertEquals("No answer from 112incidenten.nl yet.", later.getString("error"))

        config("""{"v":2}""")
        // Without a p2000 section there is nothing to search for, so terms is 0.
        assertEquals(0, data("p2000").getInt("terms"))
    }

    @Test
    fun classifyAndMatch() {
        fun kind(t: String) = P2000Feed.classify(t)?.let { "${it.discipline} ${it.priority} ${it.code}" }
        // The priority may be written "P 2" with a space; BR gives fire and the code P2.
        assertEquals("fire 2 P2", kind("P 2 BR Woningbrand"))
        assertEquals("police 1 POL", kind("PRIO 1 Verkeersongeval"))
        // A POLITIE mention wins over the A1 prefix and leaves the priority null.
        assertEquals("police null POL", kind("A1 POLITIE assistentie"))
        assertEquals("police 2 POL", kind("P2 POL inbraak"))
        // Lower case is accepted, and B1 ranks as priority 3.
        assertEquals("ambulance 3 B1", kind("b1 Rit 4411"))
        assertEquals("ambulance 2 A2", kind("A2 Rit 4412"))
        assertEquals("ambulance null AMB", kind("MMT inzet"))
        assertEquals("fire null BRW", kind("BRT 22 Keukenbrand"))
        // A title with no known marker still counts, as "other" with code 112.
        assertEquals("other null 112", kind("Gemeente: storing"))
        assertNull(kind("PROEFALARM")); assertNull(kind("  "))
        val terms = listOf("haven", "den haag", P2000Feed.normalize("Súdwest-Fryslân"), P2000Feed.normalize("ĳmuiden"))
        assertTrue(P2000Feed.matches("Brand Haven 3", terms))
        // Matching is by whole word: "haven" does not hit "Havenweg".
        assertFalse(P2000Feed.matches("Brand Havenweg", terms))
        assertTrue(P2000Feed.matches("Ongeval Den-Haag", terms))
        assertTrue(P2000Feed.matches("A2 sudwest fryslan", terms))
        assertTrue(P2000Feed.matches("IJmuiden Kanaal", terms))
        // An empty term matches nothing.
        assertFalse(P2000Feed.matches("Amuiden", listOf("")))
    }
}
