/*
 * Checks ServerFix against a local HTTPS server from Local.Https whose routes answer with canned
 * JSON or run handlers. The first test points ServerFix at a panel, then checks how the status
 * JSON is mapped, how restart HTTP codes become user messages, and what body report posts. The
 * second test checks where the panel link comes from. A link set by the user wins over one taken
 * from the subscription, a blank user link falls back to the subscription one, and with neither,
 * status throws.
 */
package app.portkey

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerFixTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun statusRestartAndReportThroughThePanel() {
        ServerFix.setUrl(context, "https://panel.test/")
        // The /report handler runs on the server's thread, so it hands the method and body to the
        // test thread through this queue.
        val posted = LinkedBlockingQueue<Pair<String, String>>()
        // The /restart handler captures this variable, so changing it later changes the next reply
        // without registering the route again.
        var restartCode = 202
        Local.Https().use { https ->
            https.reply(
                "/status", 200,
                """{"time":"12:00","exit_ip":"198.51.100.1","up_count":1,"total":2,"cert_days":30,
                "protocols":[{"id":"p1","proto":"vless","ok":true,"latency_ms":40},{"id":"p2","ok":false}],
                "services":{"xray":"active","hysteria":"failed","naive":""},"watchdog":{"events":["restarted xray"]}}""",
            )
            https.route("/restart") { it.sendResponseHeaders(restartCode, -1) }
            https.route("/report") {
                posted += it.requestMethod to it.requestBody.readBytes().decodeToString()
                it.sendResponseHeaders(204, -1)
            }
            val status = ServerFix.status(context)
            assertEquals("198.51.100.1", status.exitIp)
            assertEquals(listOf("p1", "p2"), status.protocols.map { it.id })
            assertEquals(40, status.protocols[0].latencyMs)
            assertTrue(status.protocols[1].managed)
            // Services whose state is not "active" count as down, both "failed" and the empty
            // string, listed in reply order.
            assertEquals(listOf("hysteria", "naive"), status.downServices)
            assertEquals(listOf("restarted xray"), status.events)
            // The reply has no restart time, and the status then reports -1.
            assertEquals(-1, status.restartedAgo)

            // A 202 from /restart gives "Restart started."
            assertEquals("Перезапуск запущен.", ServerFix.restart(context))
            restartCode = 503
            // A 503 gives a message naming the code: the server answered 503 and the restart did
            // not begin.
            assertEquals("Сервер ответил 503 — перезапуск не начался.", ServerFix.restart(context))

            val ch = Channel("c1", "c1", "xray", "", 1, JSONObject())
            // One probe succeeded in 120 ms; its copy c2 failed with -1 and the reason "not
            // responding"; c1 is passed as the active channel.
            ServerFix.report(context, listOf(Probe(ch, 120), Probe(ch.copy(id = "c2"), -1, "не отвечает")), "c1")
            // Waits up to five seconds for the handler to record the request; a timeout yields
            // null and the !! fails the test.
            val (method, body) = posted.poll(5, TimeUnit.SECONDS)!!
            assertEquals("POST", method)
            val json = JSONObject(body)
            assertEquals(NetworkMemory.key(context), json.getString("network"))
            assertEquals("3.6", json.getString("app"))
            assertEquals("c1", json.getString("active"))
            val channels = json.getJSONArray("channels")
            assertEquals(120, channels.getJSONObject(0).getInt("ms"))
            // Only a failed probe carries a "why" key; a successful one has no such key at all.
            assertFalse(channels.getJSONObject(0).has("why"))
            assertEquals("не отвечает", channels.getJSONObject(1).getString("why"))
        }
    }

    @Test
    fun theLinkComesFromTheUserThenTheSubscription() {
        // With no link stored, status throws "panel link not set" instead of sending a request.
        val error = assertThrows(IllegalStateException::class.java) { ServerFix.status(context) }
        assertEquals("не задана ссылка на панель сервера", error.message)
        assertEquals("", ServerFix.url(context))
        // Surrounding spaces are trimmed before storing.
        ServerFix.setUrlFromSubscription(context, " https://from-sub.test ")
        assertEquals("https://from-sub.test", ServerFix.url(context))
        assertFalse(ServerFix.isManual(context))
        ServerFix.setUrl(context, "https://manual.test")
        assertEquals("https://manual.test", ServerFix.url(context))
        assertTrue(ServerFix.isManual(context))
        // A blank user link clears the manual flag, and url falls back to the link from the
        // subscription.
        ServerFix.setUrl(context, " ")
        assertFalse(ServerFix.isManual(context))
        assertEquals("https://from-sub.test", ServerFix.url(context))
    }
}
