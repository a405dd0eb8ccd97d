/*
 * Polls a fixed set of public service-status feeds and reduces each one to a State of "ok",
 * "minor", "major" or "maintenance". status() reads the configured ids through services(),
 * refetches each service whose last attempt is older than its ageMs, dispatches through check() to
 * a per-kind parser, and builds a JSON summary from the cached results. Every HTTP call goes
 * through get(), which is synchronized, spaces requests by GAP and keeps the ETag and
 * Last-Modified values per URL so that a 304 reply reuses the stored body. Shared state sits in
 * concurrent maps keyed by service id or URL, and a result is reported as "unknown" once it is
 * older than UNKNOWN_AFTER.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/// Polls public status feeds and reports each service's state as JSON.
object StatusFeed {

    /**
     * Used when the config names no known ids; order here sets the output order.
     */
    private val defaults = listOf("m365", "azure", "aws", "gcp", "workspace", "github",
        "cloudflare", "slack", "zoom", "atlassian", "claude", "openai")
    /**
     * SHORT and LONG are per-service ageMs values, the minimum time between two fetch attempts for
     * one service.
     */
    private const val SHORT = 180_000L   // 3 min
    private const val LONG = 300_000L    // 5 min
    /**
     * Cap applied after unknown ids are dropped and duplicates removed.
     */
    private const val MAX = 12
    /**
     * Minimum spacing between any two HTTP requests across all services, enforced inside get().
     */
    private const val GAP = 250L         // ms between requests
    /**
     * 1,800,000 ms is 30 minutes; an older cached result is shown as "unknown" but keeps its
     * checked time.
     */
    private const val UNKNOWN_AFTER = 1_800_000L

    private enum class Kind { M365, AZURE, AWS, GOOGLE, SLACK, STATUSPAGE }
    /**
     * base is a full URL for the AWS, GOOGLE and SLACK kinds, and a prefix that gets a path
     * appended for the others.
     */
    private class Svc(val id: String, val name: String, val kind: Kind, val base: String, val ageMs: Long)

    private val known = listOf(
        Svc("m365", "Microsoft 365", Kind.M365, "https://status.cloud.microsoft/api/posts/", SHORT),
        Svc("azure", "Azure", Kind.AZURE, "https://status.cloud.microsoft/api/posts/", SHORT),
        Svc("aws", "AWS", Kind.AWS, "https://status.aws.amazon.com/rss/all.rss", LONG),
        Svc("gcp", "Google Cloud", Kind.GOOGLE, "https://status.cloud.google.com/incidents.json", LONG),
        Svc("workspace", "Google Workspace", Kind.GOOGLE, "https://www.google.com/appsstatus/dashboard/incidents.json", LONG),
        Svc("github", "GitHub", Kind.STATUSPAGE, "https://www.githubstatus.com", SHORT),
        Svc("cloudflare", "Cloudflare", Kind.STATUSPAGE, "https://www.cloudflarestatus.com", SHORT),
        Svc("slack", "Slack", Kind.SLACK, "https://status.slack.com/api/v2.0.0/current", SHORT),
        Svc("zoom", "Zoom", Kind.STATUSPAGE, "https://www.zoomstatus.com", SHORT),
        Svc("atlassian", "Atlassian", Kind.STATUSPAGE, "https://status.atlassian.com", SHORT),
        Svc("claude", "Claude", Kind.STATUSPAGE, "https://status.claude.com", SHORT),
        Svc("openai", "OpenAI", Kind.STATUSPAGE, "https://status.openai.com", SHORT),
        Svc("digitalocean", "DigitalOcean", Kind.STATUSPAGE, "https://status.digitalocean.com", SHORT),
        Svc("vercel", "Vercel", Kind.STATUSPAGE, "https://www.vercel-status.com", SHORT),
        Svc("netlify", "Netlify", Kind.STATUSPAGE, "https://www.netlifystatus.com", SHORT),
        Svc("npm", "npm", Kind.STATUSPAGE, "https://status.npmjs.org", SHORT),
    )
    /**
     * Also serves as the whitelist that services() filters against.
     */
    private val byId = known.associateBy { it.id }

    /**
     * since is in epoch milliseconds and is turned into seconds by status(); part names the
     * affected components, services or region.
     */
    class State(val state: String, val title: String? = null, val detail: String? = null,
                val since: Long? = null, val part: String? = null)
    private class Result(val state: State, val checkedAt: Long)

    // last body and its cache validators, per URL
    private class Doc(val body: String, val etag: String?, val modified: String?)
    /**
     * Missing is kept apart from Failed so statuspage() can tell a 404 from a transient error.
     */
    private sealed class Answer {
        class Ok(val body: String) : Answer()
        object Missing : Answer()   // 404
        object Failed : Answer()    // network error or any other HTTP status
    }

    private val docs = ConcurrentHashMap<String, Doc>()
    private val results = ConcurrentHashMap<String, Result>()
    /**
     * Stamped before each fetch, so a failing service also waits its full ageMs before the next
     * try.
     */
    private val triedAt = ConcurrentHashMap<String, Long>()
    /**
     * Entries are never removed, so a base is probed at most once for this endpoint per process.
     */
    private val noUnresolved = ConcurrentHashMap.newKeySet<String>() // bases whose unresolved endpoint answered 404
    /**
     * Read and written only inside the synchronized get().
     */
    private var lastRequest = 0L

    /** The configured status ids, known ones only, or the defaults when none remain. */
    fun services(o: JSONObject): List<String> {
        // A missing object or array at any level of apps.status.services yields the defaults.
        val raw = o.optJSONObject("apps")?.optJSONObject("status")?.optJSONArray("services")
            ?: return defaults
        // Example: ["GitHub ", "github", "foo"] becomes ["github"]: trimmed, lowercased, unknown
        // ids dropped, then deduplicated; if nothing survives the defaults are used.
        val out = (0 until raw.length()).map { raw.optString(it, "").trim().lowercase() }
            .filter { it in byId }.distinct().take(MAX)
        return out.ifEmpty { defaults }
    }

    /** Refreshes the services that are due and returns every configured service's state. */
    fun status(cfg: BarConfig): JSONObject {
        // Empty or malformed raw config becomes an empty object, which makes services() return the
        // defaults.
        val o = try { if (cfg.raw.isEmpty()) JSONObject() else JSONObject(cfg.raw) } catch (e: Exception) { JSONObject() }
        val ids = services(o)
        val services = JSONArray()
        var issues = 0
        ids.forEach { id ->
            val svc = byId[id] ?: return@forEach
            val now = System.currentTimeMillis()
            // A missing triedAt entry counts as 0, so the first call always fetches.
            if (now - (triedAt[id] ?: 0L) >= svc.ageMs) {
                triedAt[id] = now
                val checked = try { check(svc) } catch (e: Exception) {
                    Log.w(TAG, "status $id failed", e); null
                }
                // A null result or an exception leaves the previous Result in place, so the last
                // good state stays visible until it ages past UNKNOWN_AFTER.
                checked?.let { results[id] = Result(it, System.currentTimeMillis()) }
            }
            val r = results[id]
            val j = JSONObject().put("id", id).put("name", svc.name)
            // Example: checked at t and read at t plus 31 minutes gives "unknown", still with the
            // old checked time.
            if (r != null && System.currentTimeMillis() - r.checkedAt <= UNKNOWN_AFTER) {
                val s = r.state
                j.put("state", s.state).put("checked", r.checkedAt / 1000)
                s.title?.let { j.put("title", it) }
                s.detail?.let { j.put("detail", it) }
                s.since?.let { j.put("since", it / 1000) }
                s.part?.let { j.put("part", it) }
                // Only minor and major raise the issue count; maintenance does not.
                if (s.state == "minor" || s.state == "major") issues++
            } else {
                j.put("state", "unknown")
                r?.let { j.put("checked", it.checkedAt / 1000) }
            }
            services.put(j)
        }
        // All timestamps in the output are in seconds.
        return JSONObject().put("at", System.currentTimeMillis() / 1000).put("issues", issues)
            .put("clock24h", cfg.clock24h).put("services", services)
    }

    private fun check(s: Svc): State? = when (s.kind) {
        Kind.M365 -> m365(s.base)
        Kind.AZURE -> azure(s.base)
        Kind.AWS -> aws(s.base)
        Kind.GOOGLE -> google(s.base)
        Kind.SLACK -> slack(s.base)
        Kind.STATUSPAGE -> statuspage(s.base)
    }

    // MARK: fetching

    @Synchronized
    private fun get(url: String, accept: String = "application/json"): Answer {
        // Example: last request at 1000, GAP 250, now 1100 gives a 150 ms sleep; sleeping while
        // holding the lock queues every other caller behind it.
        val wait = lastRequest + GAP - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait)
        lastRequest = System.currentTimeMillis()

        val old = docs[url]
        val c = try { URL(url).openConnection() as HttpURLConnection } catch (e: Exception) {
            Log.w(TAG, "GET $url failed: ${e.message}"); return Answer.Failed
        }
        return try {
            c.connectTimeout = 8000; c.readTimeout = 12000; c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "Deckhand-bar/2.4 (+https://status-bar.example/)")
            c.setRequestProperty("Accept", accept)
            // Conditional headers are sent only when an earlier 2xx body for this exact URL is
            // cached.
            old?.etag?.let { c.setRequestProperty("If-None-Match", it) }
            old?.modified?.let { c.setRequestProperty("If-Modified-Since", it) }
            val code = c.responseCode
            when {
                // A 304 with nothing cached falls through to the else branch and counts as Failed.
                code == 304 && old != null -> Answer.Ok(old.body)
                code in 200..299 -> {
                    val body = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                    // The cache entry is replaced on every 2xx, even when the new response carries
                    // no validators.
                    docs[url] = Doc(body, c.getHeaderField("ETag"), c.getHeaderField("Last-Modified"))
                    Answer.Ok(body)
                }
                code == 404 -> Answer.Missing
                else -> { Log.w(TAG, "GET $url → HTTP $code"); Answer.Failed }
            }
        } catch (e: Exception) {
            Log.w(TAG, "GET $url failed: ${e.message}"); Answer.Failed
        } finally {
            // Runs on every path once the connection object exists, including early returns and
            // exceptions.
            c.disconnect()
        }
    }

    /**
     * Collapses Missing and Failed into null for callers that do not need the difference.
     */
    private fun body(url: String, accept: String = "application/json"): String? =
        (get(url, accept) as? Answer.Ok)?.body

    // MARK: provider

    private fun postState(status: String): String = when {
        // Matching ignores case: exactly Available or Operational is ok, text containing outage,
        // interruption or unavailable is major, and anything else, including blank, is minor, as
        // with "Service degradation".
        status.equals("Available", true) || status.equals("Operational", true) -> "ok"
        status.contains("outage", true) || status.contains("interruption", true) ||
            status.contains("unavailable", true) -> "major"
        else -> "minor"
    }

    private fun m365(base: String): State? {
        // Both documents must load or the whole check returns null; the post checked first
        // overrides the consumer list, which is examined only when that post is ok.
        val mac = JSONObject(body(base + "mac") ?: return null)
        val consumer = JSONArray(body(base + "m365Consumer") ?: return null)
        val macState = postState(mac.optString("Status", "Available"))
        if (macState != "ok") {
            val msg = plain(mac.optString("Message", ""))
            val title = mac.optString("Title", "").takeIf { it.isNotBlank() }?.let { plain(it) }
                ?: firstSentence(msg)
            return State(macState, title, clip(msg), iso(mac.optString("AuthoredDateTime", "")), "Microsoft 365")
        }
        val bad = (0 until consumer.length()).mapNotNull { consumer.optJSONObject(it) }
            .filter { postState(it.optString("Status", "Operational")) != "ok" }
        if (bad.isEmpty()) return State("ok")
        val first = bad[0]
        // Display names lose a trailing " (Consumer)" before they are used in part.
        val names = bad.map { it.optString("ServiceDisplayName", "").removeSuffix(" (Consumer)") }.filter { it.isNotBlank() }
        val msg = plain(first.optString("Message", ""))
        val title = plain(first.optString("Title", "")).takeIf { it.isNotBlank() }
            ?: firstSentence(msg) ?: ((names.firstOrNull() ?: "Microsoft 365") + " has an issue")
        val st = if (bad.any { postState(it.optString("Status")) == "major" }) "major" else "minor"
        // Example: names [A, B, C, D] give the part "A, B +2".
        val part = names.take(2).joinToString(", ") + if (names.size > 2) " +${names.size - 2}" else ""
        return State(st, title, clip(msg), iso(first.optString("AuthoredDateTime", "")), part)
    }

    private fun azure(base: String): State? {
        val status = JSONObject(body(base + "azure") ?: return null)
        val feed = body("https://azure.status.microsoft/en-us/status/feed/",
            "application/rss+xml, application/xml") ?: return null
        val items = rssItems(feed)
        // Any RSS item at all yields "minor", whatever the posted status says; the posted status
        // is used only when the feed is empty.
        if (items.isNotEmpty()) {
            val first = items[0]
            val extra = if (items.size > 1) " (and ${items.size - 1} more)" else ""
            return State("minor", first.title + extra, clip(first.description), first.date)
        }
        val posted = postState(status.optString("Status", "Available"))
        if (posted == "ok") return State("ok")
        val msg = plain(status.optString("Message", ""))
        return State(posted, firstSentence(msg) ?: "Azure has an issue", clip(msg),
            iso(status.optString("AuthoredDateTime", "")))
    }

    private fun aws(url: String): State? {
        val feed = body(url, "application/rss+xml, application/xml") ?: return null
        val now = System.currentTimeMillis()
        // one item per event id, keeping the newest
        val newest = LinkedHashMap<String, RssItem>()
        for (item in rssItems(feed)) {
            // Example: a guid ending "#ec2-us-east-1_1700" yields the event id "ec2-us-east-1", so
            // repeated updates of one event collapse into one entry.
            val id = item.guid.substringAfterLast('#').substringBeforeLast('_')
            val held = newest[id]
            // Undated items count as date 0, so they lose to any dated item with the same id.
            if (held == null || (item.date ?: 0L) > (held.date ?: 0L)) newest[id] = item
        }
        // An event is open only when it is dated within the last 21,600,000 ms (six hours) and its
        // title is neither the normal-operation notice nor marked resolved; undated items are
        // excluded.
        val open = newest.entries
            .filter { it.value.date?.let { d -> now - d < 21_600_000 } == true &&
                !it.value.title.startsWith("Service is operating normally", true) &&
                !it.value.title.contains("[RESOLVED]", true) }
            .sortedByDescending { it.value.date }
        if (open.isEmpty()) return State("ok")
        val (id, item) = open[0]
        // Example: "ec2-us-east-1" gives region "us-east-1"; the optional -gov group also matches
        // ids such as "us-gov-west-1".
        val region = Regex("[a-z]{2}(?:-gov)?-[a-z]+-[0-9]").find(id)?.value
        // Strips the category prefix from the shown title, while severity below is still read from
        // the unstripped title.
        val title = Regex("^(Informational message|Service degradation|Service disruption|Service impact):\\s*",
            RegexOption.IGNORE_CASE).replace(item.title, "")
        val extra = if (open.size > 1) " (and ${open.size - 1} more)" else ""
        val st = if (item.title.startsWith("Service disruption", true)) "major" else "minor"
        return State(st, title + extra, clip(item.description), item.date, region)
    }

    private fun google(url: String): State? {
        val all = JSONArray(body(url) ?: return null)
        val active = (0 until all.length()).mapNotNull { all.optJSONObject(it) }
            .filter { it.isNull("end") }
        if (active.isEmpty()) return State("ok")
        // Major incidents come first, then the begin strings compared as text in descending order.
        val i = active.sortedWith(compareByDescending<JSONObject> { it.isMajor() }
            .thenByDescending { it.optString("begin") })[0]
        val desc = markdown(i.optString("external_desc", ""))
        val update = markdown(i.optJSONObject("most_recent_update")?.optString("text", "") ?: "")
        val location = i.optJSONArray("currently_affected_locations")
            ?.takeIf { it.length() > 0 }?.optJSONObject(0)?.optString("id", "")?.takeIf { it.isNotBlank() }
        val names = active.map { it.optString("service_name", "") }.filter { it.isNotBlank() }.distinct()
        val who = names.take(2).joinToString(", ") + if (names.size > 2) " +${names.size - 2}" else ""
        // The location is appended only when exactly one service is affected.
        val part = if (who.isBlank()) null
            else if (location != null && names.size == 1) "$who · $location" else who
        val st = if (active.any { it.isMajor() }) "major" else "minor"
        return State(st, firstSentence(desc) ?: names.firstOrNull() ?: "An incident",
            clip(summary(update).ifBlank { desc }), iso(i.optString("begin", "")), part)
    }

    private fun JSONObject.isMajor(): Boolean =
        optString("severity") == "high" || optString("status_impact") == "SERVICE_OUTAGE"

    private fun slack(url: String): State? {
        val o = JSONObject(body(url) ?: return null)
        val active = o.optJSONArray("active_incidents") ?: JSONArray()
        // Ok requires both an ok status and an empty incident list; a non-ok status with no
        // incidents gives "minor" with the generic title.
        if (o.optString("status", "ok") == "ok" && active.length() == 0) return State("ok")
        val first = active.optJSONObject(0)
        val types = (0 until active.length()).map { active.optJSONObject(it)?.optString("type", "") ?: "" }
        val st = when {
            "outage" in types -> "major"
            // Maintenance only when every active incident is of type maintenance; any outage makes
            // it major.
            types.isNotEmpty() && types.all { it == "maintenance" } -> "maintenance"
            else -> "minor"
        }
        val part = first?.optJSONArray("services")?.strings()?.filter { it.isNotBlank() }
            ?.take(2)?.joinToString(", ")?.takeIf { it.isNotBlank() }
        return State(st, first?.optString("title", "")?.takeIf { it.isNotBlank() } ?: "Slack has an issue",
            part = part, since = first?.let { iso(it.optString("date_created", "")) })
    }

    private fun statuspage(base: String): State? {
        val status = JSONObject(body("$base/api/v2/status.json") ?: return null).optJSONObject("status") ?: return null
        val indicator = status.optString("indicator", "none")
        // No further requests are made when the indicator is none.
        if (indicator == "none") return State("ok")
        val st = when (indicator) { "major", "critical" -> "major"; "maintenance" -> "maintenance"; else -> "minor" }

        // Unresolved incidents; a base whose endpoint answers 404 falls back to the summary from then on.
        val list: JSONArray? = when (val r = if (base in noUnresolved) Answer.Missing
                                             else get("$base/api/v2/incidents/unresolved.json")) {
            is Answer.Ok -> JSONObject(r.body).optJSONArray("incidents")
            // Remembered so later checks of this base skip the unresolved request and go to the
            // summary endpoint.
            Answer.Missing -> {
                noUnresolved.add(base)
                body("$base/api/v2/summary.json")?.let { JSONObject(it).optJSONArray("incidents") }
            }
            // A failed request leaves list null, which falls through to a state built from the
            // status description alone.
            Answer.Failed -> null
        }
        if (list != null) {
            val i = list.optJSONObject(0)
            if (i != null) {
                val components = i.optJSONArray("components")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("name") }
                }.orEmpty().filter { it.isNotBlank() }
                val extra = if (list.length() > 1) " (and ${list.length() - 1} more)" else ""
                val update = i.optJSONArray("incident_updates")?.optJSONObject(0)?.optString("body", "") ?: ""
                // Android org.json returns the text "null" for a JSON null, so that value also
                // falls back to created_at.
                val started = i.optString("started_at", "").takeIf { it.isNotBlank() && it != "null" }
                    ?: i.optString("created_at", "")
                return State(st, (i.optString("name", "").ifBlank { status.optString("description") }) + extra,
                    clip(plain(update)), iso(started),
                    (components.take(2).joinToString(", ") + if (components.size > 2) " +${components.size - 2}" else "")
                        .takeIf { it.isNotBlank() })
            }
        }
        // Reached when there is no incident to describe; the title is then the page's status
        // description, or null if that is blank.
        return State(st, status.optString("description", "").takeIf { it.isNotBlank() })
    }

    // MARK: RSS

    internal class RssItem(val title: String, val description: String, val guid: String, val date: Long?)

    /**
     * Uses regex matching rather than an XML parser: each <item> block is matched lazily and the
     * first occurrence of each child tag is taken, with CDATA wrappers removed.
     */
    private fun rssItems(xml: String): List<RssItem> {
        val out = ArrayList<RssItem>()
        val itemRe = Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL)
        for (m in itemRe.findAll(xml)) {
            val inner = m.groupValues[1]
            fun tag(t: String): String {
                val re = Regex("<$t[^>]*>(.*?)</$t>", RegexOption.DOT_MATCHES_ALL)
                var v = re.find(inner)?.groupValues?.get(1)?.trim() ?: return ""
                v = v.removePrefix("<![CDATA[").removeSuffix("]]>").trim()
                return v
            }
            val pub = tag("pubDate")
            val date = if (pub.isBlank()) null else try {
                val f = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                // A trailing " Z" zone is rewritten to " GMT" before parsing with the zzz pattern;
                // an unparsable date becomes null.
                f.parse(pub.replace(Regex(" Z$"), " GMT"))?.time
            } catch (e: Exception) { null }
            out.add(RssItem(plain(tag("title")), plain(tag("description")), tag("guid"), date))
        }
        return out
    }

    // MARK: text helpers

    private fun iso(s: String): Long? {
        // Values starting with year 0001 are treated as unset, the same as blank.
        if (s.isBlank() || s.startsWith("0001")) return null
        return try { OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (e: Exception) { null }
    }

    private fun plain(html: String): String {
        // Entities for angle brackets are decoded first so that escaped markup is then stripped as
        // tags, and &amp; is decoded last so "&amp;lt;" ends as the literal "&lt;" rather than
        // "<".
        var t = html.replace("&lt;", "<").replace("&gt;", ">")
        // Line- and block-ending tags turn into spaces so that words on either side stay apart
        // after the tags are stripped.
        t = t.replace(Regex("<br\\s*/?>|</p>|</div>|</li>", RegexOption.IGNORE_CASE), " ")
        t = t.replace(Regex("<[^>]+>"), "")
        t = t.replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
        t = t.replace("&amp;", "&")
        // Collapses all whitespace runs, including those left by the replacements above, into
        // single spaces.
        t = t.replace(Regex("\\s+"), " ")
        return t.trim()
    }

    /**
     * Removes only bold markers; other markdown stays as it is.
     */
    private fun markdown(s: String): String = s.replace("**", "").replace(Regex("\\s+"), " ").trim()

    private fun summary(s: String): String {
        // Example: "Description: Logins fail. Symptoms: errors" gives "Logins fail."; with no
        // Description section the text is returned minus a leading "Summary:".
        val re = Regex("Description:\\s*(.*?)(?:\\s+(?:Symptoms|Workaround|Diagnosis):|$)", RegexOption.IGNORE_CASE)
        return re.find(s)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotBlank() } ?: s.removePrefix("Summary:").trim()
    }

    private fun firstSentence(s: String): String? {
        val t = s.removePrefix("Summary:").trim()
        if (t.isBlank()) return null
        // Example: "Down. More" gives "Down" without its full stop; when no end mark falls within
        // the first 140 characters, the text is cut to 140 instead.
        val mark = Regex("[.!?](\\s|$)").find(t)?.range?.first
        val head = if (mark != null && mark < 140) t.substring(0, mark) else t
        return head.take(140)
    }

    private fun clip(s: String): String? =
        if (s.isBlank()) null else if (s.length <= 400) s else s.take(399).trimEnd() + "…"
}
