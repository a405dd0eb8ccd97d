/*
 * Serves this build's page in a full-screen WebView and answers every request for LocalSite.HOST
 * on the device through the site's handle method. onCreate builds the LocalSite, seeds its macBase
 * from what MacLink has stored, and then loads the page. Between onStart and onStop, a background
 * thread reads UDP beacons on BEACON_PORT. Each packet that parses as JSON goes to MacLink.verify,
 * and a non-null result replaces site.macBase. onStop closes the socket, which ends that thread's
 * blocking receive.
 */
package nl.dorridex.deckhand.monitor

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.DatagramPacket
import java.net.DatagramSocket
import nl.dorridex.deckhand.monitor.onbar.LocalSite
import nl.dorridex.deckhand.monitor.onbar.MacLink
import nl.dorridex.deckhand.monitor.onbar.TAG
import org.json.JSONObject

/** Shows this build's page full screen; every request to [LocalSite.HOST] is answered on the device. */
class MainActivity : Activity() {

    companion object {
        /** UDP port on which Deckhand announces itself with signed beacons. */
        const val BEACON_PORT = 47_474
    }

    /**
     * lateinit, so reading it before onCreate throws. MainActivityTest reads it from outside to
     * watch macBase change.
     */
    lateinit var site: LocalSite
        private set

    /**
     * The listening socket, kept from onStart to onStop. It stays null when binding failed or
     * after stop.
     */
    @Volatile private var beacons: DatagramSocket? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before the WebView client below can route a request to it.
        site = LocalSite(this, BuildConfig.PAGE, BuildConfig.TITLE)
        site.macBase = MacLink.base(this)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            // Returning null leaves requests for any other host to the WebView's own loading.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? =
                if (request.url.host == LocalSite.HOST) site.handle(request.url, request.method) else null
        }
        setContentView(web)
        // Loaded only after the client is set, so the first page request already goes through the
        // interceptor.
        web.loadUrl("${LocalSite.ORIGIN}/${BuildConfig.PAGE}")
    }

    override fun onStart() {
        super.onStart()
        // If binding fails, for example because the port is taken, onStart returns with no
        // listener, and onStop's close is then a no-op.
        val socket = try { DatagramSocket(BEACON_PORT) } catch (e: Exception) {
            Log.w(TAG, "No beacon listener: ${e.message}"); return
        }
        beacons = socket
        Thread {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                // Closing the socket in onStop makes receive throw, which exits the loop.
                try { socket.receive(packet) } catch (e: Exception) { break }
                // Only packet.length bytes are decoded. A packet that is not JSON is skipped.
                val json = try { JSONObject(String(packet.data, 0, packet.length)) } catch (e: Exception) { continue }
                // Key and base are re-read for each packet. ConfigTest shows that a beacon naming
                // the current base passes even when an hour old, while a new base needs a recent
                // timestamp.
                MacLink.verify(json, MacLink.key(this), MacLink.base(this))?.let { site.macBase = it }
            }
        }.start()
    }

    override fun onStop() {
        beacons?.close()
        beacons = null
        super.onStop()
    }
}
