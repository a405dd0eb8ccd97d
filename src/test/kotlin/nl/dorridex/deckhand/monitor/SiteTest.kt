/*
 * Exercises LocalSite, which answers the WebView's requests under LocalSite.ORIGIN. ask() calls
 * handle directly, so no WebView runs. The first test renders each page's HTML. The relay test
 * points macBase at WebTest's local server and checks that server's seen list for the path, method
 * and key of each forwarded request. The last test checks Feed, which keeps its last good value
 * per key while reloads fail.
 */
package nl.dorridex.deckhand.monitor

import java.io.File
import nl.dorridex.deckhand.monitor.onbar.BarConfig
import nl.dorridex.deckhand.monitor.onbar.Feed
import nl.dorridex.deckhand.monitor.onbar.LocalSite
import nl.dorridex.deckhand.monitor.onbar.MacLink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteTest : WebTest() {

    @Test
    fun everyPageOpensWithItsScriptAndTitle() {
        for (page in listOf("earth", "flights", "crypto", "weather", "sky", "news", "verse", "teletekst", "tide", "status", "p2000", "music", "tasks")) {
            val (code, body) = ask(LocalSite(ctx, page, "Title $page"), "/$page")
            val html = String(body)
            assertEquals(page, 200, code)
            // The title is filled in, the page polls its own name, and no "{{" placeholder is left
            // unfilled.
            assertTrue(page, html.contains("<title>Title $page</title>") && html.contains("poll('$page'") && !html.contains("{{"))
            // music and tasks wait on the Mac; every other page shows Loading… until its data
            // arrives.
            assertTrue(page, html.contains(if (page in listOf("music", "tasks")) "Waiting for the Mac…" else "Loading…"))
        }
        val monitor = String(ask(LocalSite(ctx, "monitor", "Monitor"), "/monitor").second)
        assertTrue(monitor.contains("/monitor/stats.json"))
    }

    @Test
    fun macPagesAreRelayedWithTheKey() {
        // Copies the sample answers into the served folder so that the relayed paths find files.
        File("stubs/sample").copyRecursively(dir, overwrite = true)
        val key = "5a".repeat(32)
        MacLink.save(ctx, JSONObject().put("base", "http://192.168.7.7:8770").put("key", key))
        val music = LocalSite(ctx, "music", "Music")
        // A known path answers 503 while macBase is still unset.
        assertEquals(503, ask(music, "/music/data.json").first)
        // A path outside the relayed set is refused with 404, even with no Mac to ask.
        assertEquals(404, ask(music, "/music/lyrics.json").first)
        music.macBase = web.base
        val (code, body) = ask(music, "/music/data.json")
        assertEquals(200, code); assertEquals("Clair de Lune", JSONObject(String(body)).getString("title"))
        assertEquals(200, ask(music, "/music/art.jpg").first)
        assertEquals(200, ask(music, "/music/cmd/next", "POST").first)
        // Only some commands pass: next is relayed, shuffle is refused.
        assertEquals(404, ask(music, "/music/cmd/shuffle", "POST").first)
        val tasks = LocalSite(ctx, "tasks", "Tasks").apply { macBase = web.base }
        assertEquals(200, ask(tasks, "/tasks/done/6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f", "POST").first)
        // The server would accept "42", so this 404 comes from LocalSite, and the seen list below
        // confirms it was never forwarded.
        assertEquals(404, ask(tasks, "/tasks/done/42", "POST").first)
        val monitor = LocalSite(ctx, "monitor", "Monitor").apply { macBase = web.base }
        assertEquals(200, ask(monitor, "/monitor/stats.json").first)
        assertEquals(404, ask(monitor, "/monitor/data.json").first)
        // Only the forwarded requests reach the server, in order, each carrying the saved key in
        // its X-Deckhand-Key header.
        assertEquals(listOf("GET /music/data.json $key", "GET /music/art.jpg $key", "POST /music/cmd/next $key",
            "POST /tasks/done/6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f $key", "GET /monitor/stats.json $key"),
            web.seen.map { "${it.method} ${it.path} ${it.key}" })
        web.close()
        // Once the server at macBase stops, a relayed request answers 502.
        assertEquals(502, ask(monitor, "/monitor/stats.json").first)
    }

    @Test
    fun aFeedKeepsItsLastGoodValue() {
        var answer: JSONObject? = JSONObject().put("n", 1)
        var calls = 0
        // The loader counts calls and throws while answer is null.
        val feed = Feed(0L) { calls++; answer ?: throw IllegalStateException("down") }
        val cfg = BarConfig.load(ctx, "weather", """{"lat":1,"lon":2}""")
        // The first get has no value yet, so it waits for the loader.
        assertEquals(1, feed.get(cfg).getInt("n"))
        answer = null
        Thread.sleep(5)
        // The 5 ms sleep puts the value past Feed's 0 ms span. This get still returns the cached 1
        // while a reload starts, which the loop below waits up to 2 s to see.
        assertEquals(1, feed.get(cfg).getInt("n"))
        val until = System.currentTimeMillis() + 2000
        while (calls < 2 && System.currentTimeMillis() < until) Thread.sleep(10)
        Thread.sleep(50)
        // The failed reload leaves the last good value in place.
        assertEquals(1, feed.get(cfg).getInt("n"))
        // Each key has its own value; this key's first load fails, so the result has no "n".
        assertFalse(feed.get(cfg, "another key").has("n"))
        answer = JSONObject().put("n", 2)
        assertEquals(2, feed.get(cfg, "another key").getInt("n"))
        // A loader that returns null gives an object without "n".
        assertFalse(Feed(60_000L) { null }.get(cfg).has("n"))
    }
}
