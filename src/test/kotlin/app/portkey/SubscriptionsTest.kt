/*
 * Checks how Subscriptions downloads, caches, falls back to mirrors and parses channel lists,
 * against a local HTTPS server. The primary route /sub.json replies with whatever the primary pair
 * holds and counts each hit in asked, while /mirror.json always serves one channel "m". Each test
 * starts with the subscription link set, padded with spaces. Other tests cover side effects of a
 * refresh: a panel link handed to ServerFix, a witness URL read over the physical network through
 * ShadowJvmNetwork, and remembered UDP facts applied on load.
 */
package app.portkey

import android.content.Context
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJvmNetwork::class])
class SubscriptionsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var https: Local.Https
    /**
     * Counts requests to /sub.json, so a test can tell whether a call went to the network at all.
     */
    private val asked = AtomicInteger()

    @Volatile
    private var primary: Pair<Int, String> = 200 to subscription("a", "b")

    /**
     * Builds the object form, e.g. subscription("a") gives {"channels":[{"id":"a","config":{}}]};
     * extra is spliced in after the array, inside the object.
     */
    private fun subscription(vararg ids: String, extra: String = "") =
        """{"channels":[${ids.joinToString(",") { """{"id":"$it","config":{}}""" }}]$extra}"""

    @Before
    fun setUp() {
        https = Local.Https()
        https.route("/sub.json") {
            asked.incrementAndGet()
            val (code, body) = primary
            // Content-Length is the byte count of the body, which would differ from its character
            // count for non-ASCII text.
            it.sendResponseHeaders(code, body.toByteArray().size.toLong())
            it.responseBody.write(body.toByteArray())
        }
        https.reply("/mirror.json", 200, subscription("m"))
        Subscriptions.setUrl(context, " https://portkey.test/sub.json?token=secret ")
    }

    @After
    fun tearDown() = https.close()

    @Test
    fun refreshesFromThePrimaryAndCaches() {
        assertEquals("https://portkey.test/sub.json?token=secret", Subscriptions.url(context))
        assertEquals(listOf("a", "b"), Subscriptions.refresh(context).map { it.id })
        primary = 500 to ""
        // After a successful refresh, load returns the cached channels even though the primary now
        // answers 500.
        assertEquals(listOf("a", "b"), Subscriptions.load(context).map { it.id })
    }

    @Test
    fun mirrorsAndFailures() {
        // Of three lines, the http link and the one equal to the primary link are dropped, so only
        // the https mirror is kept.
        Subscriptions.setMirrors(context, "https://mirror.test/mirror.json\nhttp://plain.test/x\nhttps://portkey.test/sub.json?token=secret")
        assertEquals(listOf("https://mirror.test/mirror.json"), Subscriptions.mirrors(context))
        primary = 500 to "oops"
        // With the primary failing, refresh takes the mirror's list and logs "subscription taken
        // from mirror" with the mirror's host under the tag "Marauders".
        assertEquals(listOf("m"), Subscriptions.refresh(context).map { it.id })
        assertTrue(ShadowLog.getLogsForTag("Marauders").any { it.msg == "подписка взята с зеркала: mirror.test" })

        Subscriptions.setMirrors(context, "https://mirror.test/missing.json")
        val error = assertThrows(IllegalStateException::class.java) { Subscriptions.refresh(context) }
        // The error names each address tried, by host, with its failure, in order: the primary's
        // 500, then the mirror's 404 for an unrouted path.
        assertEquals("подписку не удалось скачать ни по одному адресу — portkey.test: HTTP 500; mirror.test: HTTP 404", error.message)

        primary = 200 to subscription()
        Subscriptions.setMirrors(context, "")
        val empty = assertThrows(IllegalStateException::class.java) { Subscriptions.refresh(context) }
        // A subscription with no channels counts as invalid ("invalid subscription"), so refresh
        // throws even on HTTP 200.
        assertTrue(empty.message!!.endsWith("portkey.test: некорректная подписка"))
        // Failed refreshes leave the last good cache, the mirror's "m", in place.
        assertEquals(listOf("m"), Subscriptions.load(context).map { it.id })
    }

    @Test
    fun bypassTunnelGoesOverThePhysicalNetwork() {
        // Makes Wi-Fi the active network, so Probes.physicalNetwork has a network to return.
        Local.activeNetwork(context, NetworkCapabilities.TRANSPORT_WIFI)
        // The subscription also names a witness URL and a panel link; refresh passes the panel
        // link on to ServerFix.
        primary = 200 to subscription("a", extra = ""","witness":"https://witness.test/w","panel":"https://panel.test/" """)
        assertEquals(listOf("a"), Subscriptions.refresh(context, bypassTunnel = true).map { it.id })
        assertEquals("https://panel.test/", ServerFix.url(context))
        https.reply("/w", 200, """{"seen":false}""")
        // The witness is read through the physical network and reports seen=false.
        assertEquals(false, Witness.seen(context, Probes.physicalNetwork(context)!!))
        // A body of unknown length would come chunked to an HTTP/1.1 request.
        https.route("/chunked") { it.sendResponseHeaders(200, 0); it.responseBody.write("""{"seen":true}""".toByteArray()) }
        // Replaces the stored witness URL, so the next seen call goes to the chunked route.
        Witness.remember(context, "https://witness.test/chunked")
        assertEquals(true, Witness.seen(context, Probes.physicalNetwork(context)!!))
    }

    @Test
    fun loadAppliesUdpFactsAndBuildRefreshHappensOnce() {
        // Before any refresh, load returns an empty list without fetching; asked ends at 1, from
        // the refresh below.
        assertEquals(emptyList<Channel>(), Subscriptions.load(context))
        // The bare array form, with no wrapping object.
        primary = 200 to """[{"id":"a","config":{}},{"id":"b","udp":true,"config":{}}]"""
        UdpMemory.note(context, "a", false)
        UdpMemory.note(context, "b", false)
        // Both channels were noted as false in UdpMemory; a, with no udp field, takes false, while
        // b keeps its explicit "udp":true.
        assertEquals(listOf(false, true), Subscriptions.refreshIfBuildChanged(context)!!.map { it.udp })
        // A second call returns null without a new download, because the build has not changed
        // since the first.
        assertNull(Subscriptions.refreshIfBuildChanged(context))
        assertEquals(1, asked.get())
        assertEquals(listOf(false, true), Subscriptions.load(context).map { it.udp })
    }

    @Test
    fun parseReadsBothForms() {
        val channels = Subscriptions.parse(
            """[{"id":"x","remarks":"R","core":"naive","priority":5,"fragment":false,"hops":["A","","B"],
            "resolver":"9.9.9.9","udp":false,"mux":true,"config":{"host":"h"}},
            {"resolver":"dns.example","config":{}}]""",
        )
        // The entry without an id is named channel-1 and comes first in the result, although it is
        // listed second.
        assertEquals(listOf("channel-1", "x"), channels.map { it.id })
        val (plain, full) = channels
        assertEquals(Channel("channel-1", "канал 1", "xray", "", 2, plain.config), plain)
        assertEquals("R", full.name)
        assertEquals("naive", full.core)
        assertEquals(false, full.fragment)
        // Blank hops are dropped: ["A","","B"] gives A and B.
        assertEquals(listOf("A", "B"), full.hops())
        assertEquals("9.9.9.9", full.resolver)
        assertEquals(false, full.udp)
        assertEquals(true, full.mux)
        // The object form may carry other keys such as mirrors, and "{}" parses to no channels.
        assertEquals(listOf("o"), Subscriptions.parse("""{"channels":[{"id":"o","config":{}}],"mirrors":[]}""").map { it.id })
        assertEquals(emptyList<Channel>(), Subscriptions.parse("{}"))
    }

    @Test
    fun withoutALinkUrlSaysSo() {
        // A blank link makes url throw "subscription link not set", and refresh fails before any
        // request, so asked stays 0.
        Subscriptions.setUrl(context, "  ")
        val error = assertThrows(IllegalStateException::class.java) { Subscriptions.url(context) }
        assertEquals("не задана ссылка на подписку", error.message)
        assertThrows(IllegalStateException::class.java) { Subscriptions.refresh(context) }
        assertEquals(0, asked.get())
    }
}
