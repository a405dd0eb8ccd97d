package nl.dorridex.deckhand.monitor

import android.content.Context
import android.net.Uri
import java.io.File
import java.nio.file.Files
import nl.dorridex.deckhand.monitor.onbar.BarConfig
import nl.dorridex.deckhand.monitor.onbar.LocalSite
import org.json.JSONObject
import org.junit.After
import org.robolectric.RuntimeEnvironment
import stubs.StandIn

/** Base of the tests: a stand-in web over a fresh folder that the test fills, and the app's context. */
abstract class WebTest {
    val dir: File = Files.createTempDirectory("web").toFile()
    val web = StandIn(dir).route()
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun closeWeb() = web.close()

    fun put(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun config(json: String) = BarConfig.save(ctx, JSONObject(json))

    /** [path] as the page's WebView asks for it: status and body. */
    fun ask(site: LocalSite, path: String, method: String = "GET"): Pair<Int, ByteArray> =
        site.handle(Uri.parse(LocalSite.ORIGIN + path), method).let { it.statusCode to (it.data?.readBytes() ?: ByteArray(0)) }

    /** The data.json of a fresh LocalSite for [page]. */
    fun data(page: String): JSONObject {
        val (code, body) = ask(LocalSite(ctx, page, page), "/$page/data.json")
        check(code == 200) { "HTTP $code" }
        return JSONObject(String(body))
    }
}
