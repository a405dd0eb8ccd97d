/*
 * Serves status API answers for several providers at their real host paths, sets the services list
 * in the config and reads data.json. The first test covers an open incident, a healthy service,
 * and a provider with no file that ends as "unknown", with unknown ids and duplicates dropped. The
 * second covers a Statuspage host without unresolved.json, whose incident comes from summary.json,
 * and Slack's own API format.
 */
package nl.dorridex.deckhand.monitor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusTest : WebTest() {

    @Test
    fun anIncidentAnOkServiceAndAFailingProvider() {
        put("www.githubstatus.com/api/v2/status.json", """{"status":{"indicator":"minor","description":"Partially Degraded Service"}}""")
        // The update body holds HTML entities, there are three components, and a second incident
        // follows.
        put("www.githubstatus.com/api/v2/incidents/unresolved.json", """{"incidents":[{"name":"Actions delays","started_at":null,
            "created_at":"2026-12-17T08:00:00Z","components":[{"name":"Actions"},{"name":"Pages"},{"name":"API"}],
            "incident_updates":[{"body":"We are &lt;b&gt;investigating&lt;/b&gt; &amp; fixing."}]},{"name":"Second"}]}""")
        put("www.cloudflarestatus.com/api/v2/status.json", """{"status":{"indicator":"none"}}""")
        // "nosuch" is not a known id and the second "github" repeats one, so both are dropped; aws
        // has no file.
        config("""{"v":2,"apps":{"status":{"services":["github","cloudflare","nosuch","aws","github"]}}}""")
        val d = data("status")
        // Only github counts as an issue; the unknown state of aws does not.
        assertEquals(1, d.getInt("issues"))
        val s = d.getJSONArray("services")
        assertEquals(listOf("github minor", "cloudflare ok", "aws unknown"),
            (0 until s.length()).map { s.getJSONObject(it).let { j -> j.getString("id") + " " + j.getString("state") } })
        val gh = s.getJSONObject(0)
        // The second incident adds "(and 1 more)". Entities are decoded and the resulting tags
        // removed. Two component names are shown plus a count of the rest. With started_at null,
        // "since" is created_at in epoch seconds.
        assertEquals(listOf<Any>("Actions delays (and 1 more)", "We are investigating & fixing.", "Actions, Pages +1", 1797494400L),
            listOf(gh.getString("title"), gh.getString("detail"), gh.getString("part"), gh.getLong("since")))
    }

    @Test
    fun statuspageWithoutUnresolvedFallsBackToTheSummaryAndSlackReportsItsIncident() {
        put("www.zoomstatus.com/api/v2/status.json", """{"status":{"indicator":"critical","description":"Major Outage"}}""")
        put("www.zoomstatus.com/api/v2/summary.json", """{"incidents":[{"name":"Meetings down","created_at":"2026-12-17T09:00:00Z"}]}""")
        put("status.slack.com/api/v2.0.0/current", """{"status":"active","active_incidents":[{"title":"Files slow","type":"incident",
            "services":["Files",""],"date_created":"2026-12-17T09:30:00Z"}]}""")
        config("""{"v":2,"apps":{"status":{"services":["zoom","slack"]}}}""")
        val s = data("status").getJSONArray("services")
        val zoom = s.getJSONObject(0); val slack = s.getJSONObject(1)
        // Statuspage's "critical" indicator maps to "major".
        assertEquals(listOf("major", "Meetings down"), listOf(zoom.getString("state"), zoom.getString("title")))
        // Slack's active incident maps to "minor", and the empty service name is dropped from
        // part.
        assertEquals(listOf("minor", "Files slow", "Files"), listOf(slack.getString("state"), slack.getString("title"), slack.getString("part")))
    }
}
