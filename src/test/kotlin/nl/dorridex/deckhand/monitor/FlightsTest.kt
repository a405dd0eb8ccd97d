/*
 * Checks the flights data: aircraft sorted by distance, unit conversions, compass direction,
 * radius flag and route lookup. It also checks that map tiles are recoloured, served again from a
 * cache once the source is gone, and refused when out of range. GraphicsMode NATIVE lets bitmaps
 * be really encoded and decoded.
 */
package nl.dorridex.deckhand.monitor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import nl.dorridex.deckhand.monitor.onbar.LocalSite
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlightsTest : WebTest() {

    @Test
    fun nearbyAircraftWithRoutesNearestFirst() {
        config("""{"v":2,"location":{"lat":52.0,"lon":4.3,"place":"Delft"},"apps":{"flights":{"radiusKm":10}}}""")
        // Ordered by dst, the results are the ground aircraft (1.0), KLM (3.0) and TRA (10.0).
        // FAR1 at 20.0 is not returned.
        put("api.adsb.lol/v2/point/52.000/4.300/14", """{"ac":[
            {"flight":"KLM1234 ","r":"PH-BXA","t":"B738","alt_baro":35000,"gs":450,"baro_rate":1000,"dir":350,"track":91.5,"dst":3.0},
            {"flight":"TRA5678","alt_baro":3000,"dst":10.0,"dir":-30},
            {"flight":"FAR1","alt_baro":3000,"dst":20.0},
            {"flight":"","r":"PH-GND","alt_baro":"ground","dst":1.0}]}""")
        put("api.adsbdb.com/v0/callsign/KLM1234", """{"response":{"flightroute":{"airline":{"name":"KLM"},
            "origin":{"iata_code":"AMS","name":"Schiphol","municipality":"Amsterdam","country_name":"Netherlands"},
            "destination":{"iata_code":"","name":"Unknown"}}}}""")
        val d = data("flights")
        val ac = d.getJSONArray("aircraft")
        // The empty callsign of the ground aircraft survives, but its airline stays null.
        assertEquals(listOf("", "KLM1234", "TRA5678"), (0 until ac.length()).map { ac.getJSONObject(it).getString("callsign") })
        val ground = ac.getJSONObject(0)
        assertTrue(ground.getBoolean("ground")); assertTrue(ground.isNull("alt")); assertTrue(ground.isNull("airline"))
        val klm = ac.getJSONObject(1)
        // 35000 ft becomes 10668 m (×0.3048), 450 becomes 833 (×1.852), dst 3.0 becomes 5.6 km
        // (×1.852), and dir 350 becomes N.
        assertEquals(listOf<Any>(10668, 833, 5.6, "N", true, "KLM"),
            listOf(klm.getInt("alt"), klm.getInt("speed"), klm.getDouble("km"), klm.getString("dir"), klm.getBoolean("inside"), klm.getString("airline")))
        // A rate of 1000 ft/min gives 1000 × 0.3048 / 60 = 5.08.
        assertEquals(5.08, klm.getDouble("vs"), 1e-9)
        assertEquals("AMS", klm.getJSONObject("from").getString("iata"))
        // A destination with an empty iata_code gives a null to.
        assertTrue(klm.isNull("to"))
        val far = ac.getJSONObject(2)
        // dst 10.0 becomes 18.5 km, which is beyond radiusKm 10, so inside is false. A dir of -30
        // reads as NW.
        assertFalse(far.getBoolean("inside")); assertEquals("NW", far.getString("dir")); assertTrue(far.isNull("from"))
        assertEquals(10, d.getInt("radius"))
    }

    @Test
    fun mapTilesComeBackTonedAndCached() {
        // A solid red 4×4 PNG is saved where the tile source is looked up.
        val red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        val png = ByteArrayOutputStream().also { red.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val source = File(dir, "tile.openstreetmap.org/12/2100/1350.png").apply { parentFile!!.mkdirs(); writeBytes(png) }
        val site = LocalSite(ctx, "flights", "Flights")
        val (code, body) = ask(site, "/flights/tile/12/2100/1350.png")
        assertEquals(200, code)
        val px = BitmapFactory.decodeByteArray(body, 0, body.size).getPixel(1, 1)
        // Saturation 0.8, then 20.4 darker: (200, 40, 40) becomes about (154, 26, 26).
        assertEquals(154.0, Color.red(px).toDouble(), 3.0)
        assertEquals(26.0, Color.green(px).toDouble(), 3.0)
        // With the source deleted, the same tile still returns 200, so it is served from the
        // cache.
        source.delete()
        assertEquals(200, ask(site, "/flights/tile/12/2100/1350.png").first)
        // A neighbouring tile with no source returns 404.
        assertEquals(404, ask(site, "/flights/tile/12/2100/1351.png").first)
        // Zoom 1 is refused.
        assertEquals(404, ask(site, "/flights/tile/1/0/0.png").first)
        // At zoom 12, x runs from 0 to 4095, so 4096 is refused.
        assertEquals(404, ask(site, "/flights/tile/12/4096/0.png").first)
    }
}
