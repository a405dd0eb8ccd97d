/*
 * Tests the crypto, weather, news and verse pages against stubbed responses. Each test stores
 * responses keyed by the request's host and path, sets the config, and reads the page's data JSON.
 * The checks cover how values are rounded, filtered, converted and given fallbacks.
 */
package nl.dorridex.deckhand.monitor

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import nl.dorridex.deckhand.monitor.onbar.Feeds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedsTest : WebTest() {
    /**
     * Captured once so stub dates and the ago checks share one clock.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun cryptoQuotesWithTheDaysChart() {
        // The currency is pushed as EUR but appears lowercased in both request URLs. The suffix
        // comes back as €.
        config("""{"v":2,"apps":{"crypto":{"coins":["bitcoin"],"currency":"EUR"}}}""")
        put("api.coingecko.com/api/v3/simple/price?ids=bitcoin&vs_currencies=eur&include_24hr_change=true",
            """{"bitcoin":{"eur":91000.5,"eur_24h_change":-1.25}}""")
        // Local midnight today, with milliseconds left as they are. The +1000 point below stays
        // after it.
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis
        // The point before midnight supplies open (90000) but is left out of points. The "x" price
        // is dropped, giving [90500,91000].
        put("api.coingecko.com/api/v3/coins/bitcoin/market_chart?vs_currency=eur&days=1",
            """{"prices":[[${midnight - 3_600_000},90000],[${midnight + 1000},90500],[$now,"x"],[$now,91000]]}""")
        val coin = data("crypto").also { assertEquals("€", it.getString("suffix")) }.getJSONArray("coins").getJSONObject(0)
        assertEquals("BTC", coin.getString("symbol"))
        assertEquals(listOf(91000.5, -1.25, 90000.0), listOf(coin.getDouble("price"), coin.getDouble("change"), coin.getDouble("open")))
        assertEquals("[90500,91000]", coin.getJSONArray("points").toString())
    }

    @Test
    fun weatherNowAndFourDaysInEitherUnits() {
        // The scheme is stripped so the key matches the host-and-path form that put expects.
        val q = "https://api.open-meteo.com/v1/forecast?latitude=52.0&longitude=4.3".removePrefix("https://")
        put("$q&current=temperature_2m,relative_humidity_2m,weather_code,is_day,wind_speed_10m&temperature_unit=celsius&wind_speed_unit=kmh&timezone=auto",
            """{"current":{"temperature_2m":6.6,"relative_humidity_2m":88,"weather_code":61,"is_day":0,"wind_speed_10m":21.4}}""")
        put("$q&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max&temperature_unit=celsius&forecast_days=4&timezone=auto",
            """{"daily":{"time":["2026-12-17","2026-12-18"],"weather_code":[3,95],"temperature_2m_max":[7.4,9.5],"temperature_2m_min":[2.1,4.0],"precipitation_probability_max":[20,null]}}""")
        // Only an imperial current stub exists, so the imperial days list comes back empty.
        put("$q&current=temperature_2m,relative_humidity_2m,weather_code,is_day,wind_speed_10m&temperature_unit=fahrenheit&wind_speed_unit=mph&timezone=auto",
            """{"current":{"temperature_2m":43.9,"weather_code":0}}""")
        config("""{"v":2,"location":{"lat":52.0,"lon":4.3,"place":"Delft"}}""")
        val metric = data("weather")
        // 6.6 rounds to 7.0, code 61 maps to rain, is_day 0 maps to false, and wind 21.4 maps to
        // 21.
        assertEquals(listOf<Any>(7.0, "°C", "rain", false, 88, 21, "km/h"), listOf(metric.getDouble("temp"), metric.getString("unit"),
            metric.getString("sky"), metric.getBoolean("isDay"), metric.getInt("humidity"), metric.getInt("wind"), metric.getString("windUnit")))
        val days = metric.getJSONArray("days")
        // Code 3 maps to cloudy and 95 to thunder.
        assertEquals(listOf("cloudy", "thunder"), (0 until days.length()).map { days.getJSONObject(it).getString("sky") })
        // A max of 9.5 rounds to 10.0, and a null precipitation chance becomes 0.0.
        assertEquals(listOf(10.0, 4.0, 0.0), listOf("max", "min", "rain").map { days.getJSONObject(1).getDouble(it) })
        config("""{"v":2,"location":{"lat":52.0,"lon":4.3},"units":{"metric":false}}""")
        val imperial = data("weather")
        // A missing is_day reads as true. With no daily stub, days has length 0.
        assertEquals(listOf<Any>(44.0, "°F", "mph", true, 0), listOf(imperial.getDouble("temp"), imperial.getString("unit"),
            imperial.getString("windUnit"), imperial.getBoolean("isDay"), imperial.getJSONArray("days").length()))
    }

    @Test
    fun newsFromRssAtomAndCnnLite() {
        // The entity is decoded and the CDATA HTML is stripped from the summary. The item without
        // a title is dropped, leaving one item about 600 s old.
        put("feeds.bbci.co.uk/news/world/rss.xml", """<?xml version="1.0"?><rss><channel><title>BBC</title>
            <item><title>Storm &amp; floods</title><description><![CDATA[<p>Rivers rise</p>]]></description>
            <pubDate>${SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Date(now - 600_000))}</pubDate></item>
            <item><description>no title</description></item></channel></rss>""")
        // An Atom entry dated 2020 must report an age of more than a year.
        put("rss.nytimes.com/services/xml/rss/nyt/HomePage.xml", """<feed xmlns="http://www.w3.org/2005/Atom">
            <entry><title>Atom headline</title><updated>2020-01-01T00:00:00Z</updated><summary>Old news</summary></entry></feed>""")
        // The CNN path date is formatted in New York time so that it counts as today.
        val day = SimpleDateFormat("yyyy/MM/dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/New_York") }
        // Titles are trimmed. The 2020 story is dropped, and the undated one is kept with a null
        // day.
        put("lite.cnn.com/index", """<ul><li class="card--lite"><a href="/${day.format(Date(now))}/world/a/index.html"> Fresh story </a></li>
            <li class="card--lite"><a href="/2020/01/01/world/b/index.html">Old story</a></li>
            <li class="card--lite"><a href="/videos/c">Undated story</a></li></ul>""")
        config("""{"v":2,"apps":{"news":{"source":"bbc"}}}""")
        val bbc = data("news")
        assertEquals("BBC World", bbc.getString("source"))
        val item = bbc.getJSONArray("items").also { assertEquals(1, it.length()) }.getJSONObject(0)
        assertEquals(listOf("Storm & floods", "Rivers rise"), listOf(item.getString("title"), item.getString("summary")))
        assertEquals(600.0, item.getDouble("ago"), 5.0)
        config("""{"v":2,"apps":{"news":{"source":"nyt"}}}""")
        val atom = data("news").getJSONArray("items").getJSONObject(0)
        assertEquals("Atom headline", atom.getString("title")); assertTrue(atom.getLong("ago") > 86_400L * 365)
        // An unknown source falls back to CNN.
        config("""{"v":2,"apps":{"news":{"source":"unknown"}}}""")
        val cnn = data("news").also { assertEquals("CNN", it.getString("source")) }.getJSONArray("items")
        assertEquals(listOf("Fresh story", "Undated story"), (0 until cnn.length()).map { cnn.getJSONObject(it).getString("title") })
        assertTrue(!cnn.getJSONObject(0).isNull("day") && cnn.getJSONObject(1).isNull("day"))
    }

    @Test
    fun verseOfTheDay() {
        // The path comes from Feeds.verseReference(). The two verse texts are trimmed and joined
        // with one space.
        put("bible-api.com/${Feeds.verseReference()}?translation=web",
            """{"reference":"Ref 1:1","verses":[{"text":"In the beginning\n"},{"text":" was the Word."}]}""")
        val d = data("verse")
        assertEquals(listOf("Ref 1:1", "In the beginning was the Word.", "World English Bible"),
            listOf(d.getString("reference"), d.getString("text"), d.getString("translation")))
    }
}
