package app.portkey

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJvmNetwork::class])
class NetworkChecksTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * The spread operator forwards the transports so Local.activeNetwork receives them as its
     * vararg.
     */
    private fun network(vararg transports: Int, notVpn: Boolean = true) = Local.activeNetwork(context, *transports, notVpn = notVpn)

    /**
     * Builds an xray channel whose only outbound is a vless entry on port 443 at the given
     * address; the id doubles as the name.
     */
    private fun channelAt(entry: String, id: String = entry) = Channel(
        id, id, "xray", "", 1,
        JSONObject("""{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"$entry","port":443}]}}]}"""),
    )

    @Test
    fun diagnoseTellsWhereTheFaultIs() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // With no channel there is nothing to diagnose, and UNKNOWN is expected.
        assertEquals(Fault.UNKNOWN, Probes.diagnose(context, null))
        // The entry refuses port 80: the address is alive, the transport is what fails.
        assertEquals(Fault.TRANSPORT_DEAD, Probes.diagnose(context, channelAt("127.0.0.1")))

        val entry = InetAddress.getByName("127.0.0.2")
        val silent = listOf(Local.silentServer(80, entry), Local.silentServer(22, entry))
        try {
            val blocked = channelAt("127.0.0.2")
            // The same silent entry is expected to read as NO_NETWORK with no HTTPS server, as
            // ENTRY_DEAD once the server answers, and as TRANSPORT_DEAD once a remembered witness
            // URL reports it seen.
            assertEquals(Fault.NO_NETWORK, Probes.diagnose(context, blocked))
            Local.Https().use { https ->
                assertEquals(Fault.ENTRY_DEAD, Probes.diagnose(context, blocked))
                Witness.remember(context, "https://witness.test/seen")
                https.reply("/seen", 200, """{"seen":true,"age_s":3}""")
                assertEquals(Fault.TRANSPORT_DEAD, Probes.diagnose(context, blocked))
            }
        } finally {
            // Held client sockets are closed before their server, so nothing is left in the
            // backlog.
            silent.forEach { (server, held) -> held.forEach { it.close() }; server.close() }
        }
    }

    @Test
    fun arrangeByFaultMovesChannelsSharingTheDeadEntry() {
        val current = channelAt("10.0.0.1", "cur")
        val twin = channelAt("10.0.0.1", "twin")
        val other = channelAt("10.0.0.9", "other")
        val all = listOf(current, twin, other)
        // Going by the assertions, ENTRY_DEAD drops the current channel and every channel on the
        // same entry address, while TRANSPORT_DEAD drops only the current one. NO_NETWORK and an
        // unknown current id leave the list as it is, and when dropping would leave nothing the
        // whole list comes back.
        assertEquals(listOf("other"), arrangeByFault(all, "cur", Fault.ENTRY_DEAD).map { it.id })
        assertEquals(listOf("twin", "other"), arrangeByFault(all, "cur", Fault.TRANSPORT_DEAD).map { it.id })
        assertEquals(listOf(current, twin), arrangeByFault(listOf(current, twin), "cur", Fault.ENTRY_DEAD))
        assertEquals(all, arrangeByFault(all, "cur", Fault.NO_NETWORK))
        assertEquals(all, arrangeByFault(all, "missing", Fault.ENTRY_DEAD))
    }

    @Test
    fun exitAddressesPhysicalNetworkAndVerdict() {
        network(NetworkCapabilities.TRANSPORT_VPN, notVpn = false)
        // A network with only the VPN transport has no physical network to offer.
        assertNull(Probes.physicalNetwork(context))
        network(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(cm.activeNetwork, Probes.physicalNetwork(context))
        var ifconfigUp = true
        Local.Https().use { https ->
            https.route("/ip") {
                // One /ip route serves both address services, told apart by the Host header, so
                // turning ifconfigUp off makes the first service fail and exitAddress fall back to
                // the second.
                val ifconfig = it.requestHeaders.getFirst("Host").startsWith("ifconfig.me")
                val body = (if (ifconfig) "198.51.100.7" else "198.51.100.8").toByteArray()
                if (ifconfig && !ifconfigUp) it.sendResponseHeaders(500, -1)
                else it.sendResponseHeaders(200, body.size.toLong()).also { _ -> it.responseBody.write(body) }
            }
            assertEquals("198.51.100.7", Probes.exitAddress())
            assertEquals("198.51.100.7", Probes.directExitAddress(context))
            ifconfigUp = false
            assertEquals("198.51.100.8", Probes.exitAddress())
        }
        assertTrue(Probes.exitAddress().startsWith("неизвестен ("))
        assertEquals("", Probes.directExitAddress(context))
        // The prefix that verdict and sniffWorks check first is hidden (empty): every exit stops there.
        assertEquals(Route.NO_NET, Probes.verdict(context, "198.51.100.7").route)
        assertNull(Probes.sniffWorks("198.51.100.7"))
    }

    @Test
    fun tunnelHealthChecks() {
        // When short is set, /__down sends half the requested bytes, which a deep check is
        // expected to flag as hollow.
        var short = false
        Local.Dns(a = 2).use {
            Local.Https().use { https ->
                https.route("/__down") {
                    // The size comes from the bytes= query parameter; without it toInt throws, and
                    // route's use still closes the exchange.
                    val asked = it.requestURI.query.substringAfter("bytes=").toInt()
                    val body = ByteArray(if (short) asked / 2 else asked)
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
                assertTrue(Probes.pingTunnel() >= 0)
                // Two of the five sample names are hidden (empty) and get no answer; the rest resolve.
                assertEquals(3, List(5) { Probes.resolvesFresh() }.count { it })
                // deepWithNames picks a deep check whose names resolved, because some sample names
                // go unanswered.
                val health = deepWithNames()
                assertEquals(Health(health.delayMs, names = true, reaches = true, volume = true), health)
                assertEquals("", health.complaint())
                short = true
                val hollow = deepWithNames()
                assertTrue(hollow.hollow)
                assertEquals("рвётся на первых килобайтах", hollow.complaint())
                // A shallow check does not measure volume, so volume stays null.
                assertNull(Probes.checkTunnel(deep = false).volume)

                // With one refused probe, the shallow check is expected to try again and still
                // report alive, so the probe counter rises by two.
                https.refuseProbes.set(1)
                val before = https.probes.get()
                assertTrue(Probes.checkTunnel(deep = false).alive)
                assertEquals(before + 2, https.probes.get())
            }
        }
        // Once the servers are closed, pingTunnel gives -1 and a deep check reports not alive.
        assertEquals(-1L, Probes.pingTunnel())
        assertFalse(Probes.checkTunnel(deep = true).alive)
    }

    @Test
    fun flowAndBlackHoles() {
        Probes.flow()
        val start = Probes.Flow(1_000, 1_000)
        // Worked values: the first counter up by 65,536 and the second by 8,000 is a suspect; the
        // second up by 8,192, the first up only by 65,535, counters dropping to zero, or a start
        // of -1 are not.
        assertTrue(Probes.blackHoleSuspect(start, Probes.Flow(1_000 + 65_536, 1_000 + 8_000)))
        assertFalse(Probes.blackHoleSuspect(start, Probes.Flow(1_000 + 65_536, 1_000 + 8_192)))
        assertFalse(Probes.blackHoleSuspect(start, Probes.Flow(1_000 + 65_535, 1_000)))
        assertFalse(Probes.blackHoleSuspect(start, Probes.Flow(0, 0)))
        assertFalse(Probes.blackHoleSuspect(Probes.Flow(-1, 0), Probes.Flow(100_000, 0)))
    }

    @Test
    fun diagnosticsResolveDownloadAndCountRecords() {
        val names = Probes.resolveNames()
        assertEquals(5, names.total)
        assertEquals(5, names.resolved)
        Local.Https().use { https ->
            https.route("/__down") {
                it.sendResponseHeaders(200, 50_000)
                it.responseBody.write(ByteArray(50_000))
            }
            val speed = Probes.downloadSpeed(50_000)
            assertEquals(50_000L, speed.bytes)
            assertTrue(speed.mbits > 0)
        }
        Local.Dns(a = 2, aaaa = 1).use { dns ->
            Probes.dnsRecords(context, "github.com")
            assertTrue(dns.questions.containsAll(listOf("github.com" to 1, "github.com" to 28)))
            val line = ShadowLog.getLogsForTag("Marauders").last().msg
            assertTrue(line, line.startsWith("DNS github.com: через туннель 21, мимо туннеля 21"))
        }
    }

    @Test
    fun pulseMeasuresAndRaisesTheAlarmOnce() {
        Local.Dns().use { dns ->
            Pulse.start(throughCore = true)
            try {
                waitFor(20_000) { Pulse.reading().samples >= 5 }
                val reading = Pulse.reading()
                assertTrue(reading.known)
                assertEquals(0, reading.lossPercent)
                assertTrue(reading.viaCore)
                assertFalse(Pulse.takeAlarm())
                // Silencing the DNS responder makes samples fail; takeAlarm is expected to return
                // true once and then false, because taking the alarm clears it.
                dns.silent = true
                waitFor(30_000) { Pulse.takeAlarm() }
                assertFalse(Pulse.takeAlarm())
            } finally {
                Pulse.stop()
            }
            assertFalse(Pulse.running)
            // After stop the reading is expected to be reset, with no samples.
            assertEquals(0, Pulse.reading().samples)
        }
    }

    @Test
    fun summariseRules() {
        // An empty list gives the default Reading, and a list of only -1 gives rtt -1 with 100
        // percent loss.
        assertEquals(Pulse.Reading(), Pulse.summarise(emptyList()))
        assertEquals(Pulse.Reading(rttMs = -1, lossPercent = 100, samples = 2), Pulse.summarise(listOf(-1, -1)))
        // Worked example: -1 marks a lost sample, so one of four is 25 percent loss, and the
        // answers 10, 30 and 20 yield rtt 20 and jitter 15.
        assertEquals(
            Pulse.Reading(rttMs = 20, jitterMs = 15, lossPercent = 25, samples = 4, viaCore = true),
            Pulse.summarise(listOf(10, -1, 30, 20), viaCore = true),
        )
        assertFalse(Pulse.Reading(rttMs = 5, samples = 4).known)
    }

    /**
     * List(5) runs all five deep checks before first picks the first one whose names resolved;
     * first throws if none did.
     */
    private fun deepWithNames() = List(5) { Probes.checkTunnel(deep = true) }.first { it.names == true }

    /**
     * Polls every 100 ms and fails the test once ms milliseconds have passed without done
     * returning true.
     */
    private fun waitFor(ms: Long, done: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("not in $ms ms", System.currentTimeMillis() < until)
            Thread.sleep(100)
        }
    }
}
