/*
 * Serves NOS Teletekst page JSON, each with content and nextSubPage, then reads data.json.
 * Configured pages are followed through their subpages, and linked stories are fetched when
 * "stories" is set. Pages that are missing or unreachable are listed in "missing". When no page at
 * all comes back, data.json carries an error.
 */
package nl.dorridex.deckhand.monitor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeletekstTest : WebTest() {
    /**
     * An empty next means the page has no further subpage.
     */
    private fun page(id: String, content: String, next: String = "") =
        put("teletekst-data.nos.nl/json/$id", org.json.JSONObject().put("content", content).put("nextSubPage", next).toString())

    @Test
    fun configuredPagesWithSubpagesAndStoriesAndAMissingPage() {
        page("101", "NOS Teletekst 101\n<a href=\"#104\">Storm</a> <a href=\"#601\">Sport</a> <a href=\"#105/2\">Beurs</a>", "101-2")
        // This subpage names itself as next; the expected two subpages show the chain stops there.
        page("101-2", "more headlines", "101-2")
        page("104", "the storm story")
        page("601", "sport")
        // "888" and "99" have no files; only 888 ends up in missing. The link to 105/2 has no file
        // either, so that story is skipped.
        config("""{"v":2,"apps":{"teletekst":{"interval":5,"pages":[{"page":"101","stories":true},{"page":"601"},{"page":"888"},{"page":"99"}]}}}""")
        val d = data("teletekst")
        val pages = d.getJSONArray("pages")
        assertEquals(listOf("101 1/2 null", "101-2 2/2 null", "104 1/1 101", "601 1/1 null"), (0 until pages.length()).map {
            // sub/subs number the subpages, and "from" names the page whose link led to a story;
            // configured pages have null.
            pages.getJSONObject(it).let { p -> "${p.getString("id")} ${p.getInt("sub")}/${p.getInt("subs")} ${p.get("from")}" } })
        assertEquals("the storm story", pages.getJSONObject(2).getString("content"))
        assertEquals("[\"888\"]", d.getJSONArray("missing").toString())
        // The configured interval of 5 comes back as 8.
        assertEquals(8, d.getInt("interval"))
        assertFalse(d.has("error"))
    }

    @Test
    fun anErrorWhenNoConfiguredPageComesBackMissingOrUnreachable() {
        config("""{"v":2,"apps":{"teletekst":{"pages":[{"page":"401"},{"page":"402"}]}}}""")
        assertEquals("NOS Teletekst has none of these pages", data("teletekst").getString("error"))
        // With the server closed, a page that cannot be reached is reported the same way as one
        // that does not exist.
        web.close()
        config("""{"v":2,"apps":{"teletekst":{"pages":[{"page":"301"}]}}}""")
        val d = data("teletekst")
        assertEquals("NOS Teletekst has none of these pages", d.getString("error"))
        assertEquals("[\"301\"]", d.getJSONArray("missing").toString())
    }
}
