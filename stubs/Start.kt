// The start: runs MainActivity under Robolectric (Android's stand-in here) with the web and Mac
// stand-in over stubs/sample, and serves the activity's page to a browser at
// http://127.0.0.1:8080/ by handing each request to the activity's own WebViewClient, until
// stopped. Run it with: mvn test -Dtest=Start
package stubs

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import nl.dorridex.deckhand.monitor.BuildConfig
import nl.dorridex.deckhand.monitor.MainActivity
import nl.dorridex.deckhand.monitor.onbar.LocalSite
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Asks [activity]'s own WebViewClient for `https://deckhand.invalid<path>`, as its WebView would. */
fun ask(activity: MainActivity, path: String, method: String = "GET"): WebResourceResponse? {
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val url = Uri.parse("${LocalSite.ORIGIN}$path")
    return web.webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = path == "/${BuildConfig.PAGE}"
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val web = StandIn(File("stubs/sample")).route()
        println("Web and Mac stand-in at ${web.base}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0)
        server.createContext("/") { ex ->
            try {
                val raw = ex.requestURI.rawPath.takeIf { it != "/" } ?: "/${BuildConfig.PAGE}"
                val path = raw + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
                val r = ask(activity, path, ex.requestMethod)
                send(ex, r?.statusCode ?: 404, r?.mimeType ?: "text/plain", r?.data?.readBytes() ?: ByteArray(0))
            } finally { ex.close() }
        }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        println("The ${BuildConfig.TITLE} page is at http://127.0.0.1:8080/ (Ctrl-C stops)")
        Thread.currentThread().join()
    }
}
