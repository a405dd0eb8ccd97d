// Stand-in for the public web services the feeds call and for the Deckhand app on the user's Mac:
// a small HTTP server on 127.0.0.1 over a data folder, plus the switch that sends the app's https
// requests to it. Not part of the app; compiled with the tests.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.OffsetDateTime
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * GET /HOST/PATH?QUERY answers the file `HOST/PATH?QUERY` in [dir] when it exists, else
 * `HOST/PATH` (a folder: its file `index`), else 404. A POST to Rijkswaterstaat's
 * OphalenWaarnemingen answers from the series file at that path; the Mac's relayed POSTs
 * (music/cmd/…, tasks/done/…) answer 200. Each request is kept in [seen].
 *
 * A series file holds one measurement a line: `locatie;procestype;groepering;tijdstip;waarde`
 * with an optional `;kwaliteitswaardecode` (groepering empty for plain series).
 */
class StandIn(val dir: File) : AutoCloseable {

    class Seen(val method: String, val path: String, val key: String?)

    val seen = CopyOnWriteArrayList<Seen>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
    }

    /** Sends every https request of this JVM to this server, as /HOST/PATH?QUERY. */
    fun route(): StandIn {
        System.setProperty(TARGET, base)
        // Once per JVM; each Robolectric sandbox loads this class anew, so the flag is a property.
        if (System.getProperty(INSTALLED) == null) {
            System.setProperty(INSTALLED, "yes")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Https() else null }
        }
        return this
    }

    override fun close() = server.stop(0)

    private class Https : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            URL("${System.getProperty(TARGET)}/${u.host}${u.file}").openConnection()
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.query
        seen.add(Seen(ex.requestMethod, path, ex.requestHeaders.getFirst("X-Deckhand-Key")))
        if (ex.requestMethod == "POST") {
            val body = ex.requestBody.readBytes()
            when {
                path.endsWith("/OphalenWaarnemingen") -> return measurements(ex, JSONObject(String(body)), File(dir, path))
                Regex("^/(music/cmd/[a-z]+|tasks/done/[0-9a-fA-F-]+)$").matches(path) -> {
                    println("Mac stand-in: POST $path")
                    return send(ex, 200, "text/plain", ByteArray(0))
                }
            }
            return send(ex, 404, "text/plain", ByteArray(0))
        }
        var f = File(dir, "$path?$query").takeIf { query != null && it.isFile } ?: File(dir, path)
        if (f.isDirectory) f = File(f, "index")
        if (!f.isFile) return send(ex, 404, "text/plain", ByteArray(0))
        val type = when (f.extension) {
            "json", "geojson" -> "application/json"; "png" -> "image/png"; "jpg" -> "image/jpeg"
            "xml", "rss" -> "application/xml"; "html" -> "text/html"; else -> "application/octet-stream"
        }
        send(ex, 200, type, f.readBytes())
    }

    /** OphalenWaarnemingen: the series' measurements for the body's location, process and grouping within its period. */
    private fun measurements(ex: HttpExchange, q: JSONObject, series: File) {
        val code = q.getJSONObject("Locatie").getString("Code")
        val meta = q.getJSONObject("AquoPlusWaarnemingMetadata").getJSONObject("AquoMetadata")
        val proces = meta.optString("ProcesType")
        val groepering = meta.optJSONObject("Groepering")?.optString("Code") ?: ""
        val period = q.getJSONObject("Periode")
        val from = OffsetDateTime.parse(period.getString("Begindatumtijd"))
        val to = OffsetDateTime.parse(period.getString("Einddatumtijd"))
        val list = JSONArray()
        if (series.isFile) for (line in series.readLines()) {
            val c = line.split(';')
            if (c.size < 5 || c[0] != code || c[1] != proces || c[2] != groepering) continue
            val t = OffsetDateTime.parse(c[3])
            if (t.isBefore(from) || t.isAfter(to)) continue
            list.put(JSONObject().put("Tijdstip", c[3])
                .put("Meetwaarde", JSONObject().put("Waarde_Numeriek", c[4].toDouble()))
                .put("WaarnemingMetadata", JSONObject().put("Kwaliteitswaardecode", c.getOrElse(5) { "00" })))
        }
        if (list.length() == 0) return send(ex, 204, "application/json", ByteArray(0))
        val answer = JSONObject().put("Succesvol", true).put("WaarnemingenLijst", JSONArray().put(
            JSONObject().put("Locatie", JSONObject().put("Code", code)).put("MetingenLijst", list)))
        send(ex, 200, "application/json", answer.toString().toByteArray())
    }

    companion object {
        private const val TARGET = "stubs.web.target"
        private const val INSTALLED = "stubs.web.installed"
    }
}

/** Writes one whole answer: status, content type and body (none when empty). */
fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) ex.responseBody.write(body)
}
