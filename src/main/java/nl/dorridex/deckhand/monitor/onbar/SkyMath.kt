package nl.dorridex.deckhand.monitor.onbar

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Sun and moon for the sky page and the tide almanac, computed on the device.
 *
 * The sun follows NOAA's solar equations; the moon follows the Astronomical Almanac's
 * low-precision series (about 0.3° in longitude). Events are found by sampling the altitude
 * every ten minutes over the local calendar day (device zone) and bisecting each crossing.
 */
object SkyMath {

    class Pos(val elevation: Double, val azimuth: Double)

    class SunDay(
        val sunrise: Long?, val sunset: Long?, val solarNoon: Long?,
        val civilDawn: Long?, val civilDusk: Long?,
        /** Evening golden hour begins (sun sinks through 6°). */
        val goldenStart: Long?,
        /** Morning golden hour ends (sun climbs through 6°). */
        val goldenEnd: Long?,
        val dayLengthS: Long,
        val now: Pos,
    )

    class MoonInfo(
        val phase: Double, val illumination: Double, val ageDays: Double,
        val name: String, val waxing: Boolean,
        val rise: Long?, val set: Long?, val nextFull: Long, val nextNew: Long,
        val now: Pos, val distanceKm: Double,
    )

    private const val DAY_MS = 86_400_000L
    private const val STEP_MS = 600_000L
    private const val SYNODIC_DAYS = 29.530588853
    private const val SUN_HORIZON = -0.833
    private val phaseNames = listOf("New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous",
        "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent")

    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
    private fun norm(d: Double) = d - 360.0 * floor(d / 360.0)
    private fun jd(ms: Long) = ms / 86_400_000.0 + 2440587.5
    private fun centuries(ms: Long) = (jd(ms) - 2451545.0) / 36525.0
    /** Greenwich mean sidereal time, degrees. */
    private fun gmst(ms: Long) = 280.46061837 + 360.98564736629 * (jd(ms) - 2451545.0)

    private class Equatorial(val ra: Double, val dec: Double, val lon: Double)

    private fun obliquity(t: Double): Double {
        val e0 = 23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0
        return e0 + 0.00256 * cos(rad(125.04 - 1934.136 * t))
    }

    private fun toEquatorial(lon: Double, lat: Double, eps: Double): Equatorial {
        val l = rad(lon); val b = rad(lat); val e = rad(eps)
        val ra = atan2(sin(l) * cos(e) - tan(b) * sin(e), cos(l))
        val dec = asin(sin(b) * cos(e) + cos(b) * sin(e) * sin(l))
        return Equatorial(norm(deg(ra)), deg(dec), lon)
    }

    /** The sun's apparent position (NOAA). */
    private fun sun(ms: Long): Equatorial {
        val t = centuries(ms)
        val l0 = norm(280.46646 + t * (36000.76983 + t * 0.0003032))
        val m = rad(357.52911 + t * (35999.05029 - 0.0001537 * t))
        val c = sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            sin(2 * m) * (0.019993 - 0.000101 * t) + sin(3 * m) * 0.000289
        val lambda = l0 + c - 0.00569 - 0.00478 * sin(rad(125.04 - 1934.136 * t))
        return toEquatorial(norm(lambda), 0.0, obliquity(t))
    }

    private class Moon(val eq: Equatorial, val parallax: Double)

    /** The moon's geocentric position (Astronomical Almanac, low precision). */
    private fun moon(ms: Long): Moon {
        val t = centuries(ms)
        fun s(a: Double, b: Double) = sin(rad(a + b * t))
        fun c(a: Double, b: Double) = cos(rad(a + b * t))
        val lon = 218.32 + 481267.881 * t + 6.29 * s(134.9, 477198.85) - 1.27 * s(259.2, -413335.38) +
            0.66 * s(235.7, 890534.23) + 0.21 * s(269.9, 954397.70) - 0.19 * s(357.5, 35999.05) -
            0.11 * s(186.6, 966404.05)
        val lat = 5.13 * s(93.3, 483202.03) + 0.28 * s(228.2, 960400.87) - 0.28 * s(318.3, 6003.18) -
            0.17 * s(217.6, -407332.20)
        val par = 0.9508 + 0.0518 * c(134.9, 477198.85) + 0.0095 * c(259.2, -413335.38) +
            0.0078 * c(235.7, 890534.23) + 0.0028 * c(269.9, 954397.70)
        return Moon(toEquatorial(norm(lon), lat, obliquity(t)), par)
    }

    /** Geocentric elevation and azimuth (clockwise from north) of [eq] at [ms]. */
    private fun horizontal(eq: Equatorial, ms: Long, lat: Double, lon: Double): Pos {
        val h = rad(gmst(ms) + lon - eq.ra)
        val phi = rad(lat); val d = rad(eq.dec)
        val alt = asin((sin(phi) * sin(d) + cos(phi) * cos(d) * cos(h)).coerceIn(-1.0, 1.0))
        val az = atan2(-cos(d) * sin(h), sin(d) * cos(phi) - cos(d) * sin(phi) * cos(h))
        return Pos(deg(alt), norm(deg(az)))
    }

    private fun sunAlt(ms: Long, lat: Double, lon: Double) = horizontal(sun(ms), ms, lat, lon).elevation

    /** The moon's elevation above its rise/set height (0.7275 π − 0.5667°). */
    private fun moonAboveHorizon(ms: Long, lat: Double, lon: Double): Double {
        val m = moon(ms)
        return horizontal(m.eq, ms, lat, lon).elevation - (0.7275 * m.parallax - 0.5667)
    }

    /** Times in [start, end) where [f] rises through zero (first) and sinks through zero (second). */
    private fun crossings(start: Long, end: Long, f: (Long) -> Double): Pair<List<Long>, List<Long>> {
        val up = ArrayList<Long>(); val down = ArrayList<Long>()
        var t0 = start; var v0 = f(t0)
        while (t0 < end) {
            val t1 = minOf(t0 + STEP_MS, end); val v1 = f(t1)
            if ((v0 < 0) != (v1 < 0)) {
                var a = t0; var b = t1; val rising = v0 < 0
                while (b - a > 1000) {
                    val mid = (a + b) / 2
                    if ((f(mid) < 0) == rising) a = mid else b = mid
                }
                (if (rising) up else down).add((a + b) / 2)
            }
            t0 = t1; v0 = v1
        }
        return up to down
    }

    fun sunDay(ms: Long, lat: Double, lon: Double): SunDay {
        val start = TideFeed.startOfDay(ms)
        val end = TideFeed.addDays(start, 1)
        fun at(h: Double) = crossings(start, end) { sunAlt(it, lat, lon) - h }
        val horizon = at(SUN_HORIZON); val civil = at(-6.0); val golden = at(6.0)
        // Transit: walk the sun's hour angle to zero from the middle of the day.
        var noon = start + (end - start) / 2
        repeat(3) {
            val s = sun(noon)
            val ha = norm(gmst(noon) + lon - s.ra + 180.0) - 180.0
            noon -= (ha / 360.0 * DAY_MS).toLong()
        }
        val rise = horizon.first.firstOrNull(); val set = horizon.second.firstOrNull()
        val dayLength = when {
            rise != null && set != null && set > rise -> (set - rise) / 1000
            horizon.first.isEmpty() && horizon.second.isEmpty() ->
                if (sunAlt(noon, lat, lon) > SUN_HORIZON) 86_400L else 0L
            // Only one crossing, or a set before the rise: count the time above the horizon.
            else -> {
                val events = (horizon.first.map { it to true } + horizon.second.map { it to false }).sortedBy { it.first }
                var above = sunAlt(start, lat, lon) > SUN_HORIZON; var from = start; var total = 0L
                for ((t, rising) in events) { if (above && !rising) total += t - from; above = rising; from = t }
                if (above) total += end - from
                total / 1000
            }
        }
        return SunDay(rise, set, noon, civil.first.firstOrNull(), civil.second.firstOrNull(),
            golden.second.firstOrNull(), golden.first.firstOrNull(), dayLength,
            horizontal(sun(ms), ms, lat, lon))
    }

    /** Moon-minus-sun longitude, 0..360 (0 new, 180 full). */
    private fun elongation(ms: Long) = norm(moon(ms).eq.lon - sun(ms).lon)

    /** The first time after [ms] at which the elongation reaches [target]. */
    private fun nextElongation(ms: Long, target: Double): Long {
        var t = ms + (norm(target - elongation(ms)) / 360.0 * SYNODIC_DAYS * DAY_MS).toLong()
        repeat(6) {
            val off = norm(target - elongation(t) + 180.0) - 180.0
            t += (off / 360.0 * SYNODIC_DAYS * DAY_MS).toLong()
        }
        return if (t > ms) t else nextElongation(ms + DAY_MS, target)
    }

    fun moonInfo(ms: Long, lat: Double, lon: Double): MoonInfo {
        val m = moon(ms)
        val e = elongation(ms)
        val phase = e / 360.0
        val start = TideFeed.startOfDay(ms)
        val (rises, sets) = crossings(start, TideFeed.addDays(start, 1)) { moonAboveHorizon(it, lat, lon) }
        val geo = horizontal(m.eq, ms, lat, lon)
        // Topocentric: parallax lowers the moon by π·cos(elevation).
        val now = Pos(geo.elevation - m.parallax * cos(rad(geo.elevation)), geo.azimuth)
        return MoonInfo(
            phase = phase,
            illumination = (1 - cos(rad(e))) / 2,
            // Days since the last new moon: the first one after a start two days before the mean
            // estimate (the true age runs up to about a day off it).
            ageDays = (ms - nextElongation(ms - ((phase * SYNODIC_DAYS + 2) * DAY_MS).toLong(), 0.0)) / DAY_MS.toDouble(),
            name = phaseNames[floor(phase * 8 + 0.5).toInt() % 8],
            waxing = phase < 0.5,
            rise = rises.firstOrNull(), set = sets.firstOrNull(),
            nextFull = nextElongation(ms, 180.0), nextNew = nextElongation(ms, 0.0),
            now = now,
            distanceKm = 6378.14 / sin(rad(m.parallax)),
        )
    }
}
