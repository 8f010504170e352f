/*
 * Runs Exposure.collect under Robolectric against a faked VPN network and a running sing-box core,
 * and checks the finding reported under each title: VPN flag, loopback proxy, DNS, MTU and IPv6.
 * The active network is shaped through Local.activeNetwork and the ConnectivityManager shadow
 * before collecting. The core is started from Local.cores and stopped in finally so later tests do
 * not see it. russianLatency is checked against the local HTTPS server, and again once that server
 * is gone.
 */
package app.portkey

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ExposureTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun collectsWhatGivesTheTunnelAway() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as VPN transport without NOT_VPN, which the first findings
        // expect to report as not ok.
        Local.activeNetwork(context, NetworkCapabilities.TRANSPORT_VPN, notVpn = false)
        // A private DNS address and an MTU of 1400 are set on the same active network, giving the
        // DNS and MTU findings something to judge.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            setDnsServers(listOf(InetAddress.getByName("10.1.10.2")))
            mtu = 1400
        })
        // Points the native library directory at the cores the test build provides, before the
        // core is started below.
        context.applicationInfo.nativeLibraryDir = Local.cores
        // The live server gives the sing-box outbound a reachable endpoint; the port SingBox.start
        // returns is the one the loopback finding names as requiring a password.
        Local.liveServer().use { live ->
            val guarded = SingBox.start(context, Channel(
                "s", "s", "singbox", "", 1,
                JSONObject("""{"outbounds":[{"type":"vless","server":"127.0.0.1","server_port":${live.localPort}}]}"""),
            ))
            try {
                // Findings are keyed by title, so if two shared a title only the last would be
                // kept.
                val first = Exposure.collect(context).associateBy { it.title }
                assertFalse(first.getValue("Метка VPN у сети").ok)
                assertEquals("порт $guarded есть, но требует пароль", first.getValue("Прокси на loopback").detail)
                assertTrue(first.getValue("Прокси на loopback").ok)
                assertEquals(Exposure.Finding(false, "DNS", "10.1.10.2 — приватные, выдают туннель"), first.getValue("DNS"))
                assertEquals(Exposure.Finding(false, "MTU", "1400 — наш, выбран ради UDP-каналов; признак туннеля, но осознанный"), first.getValue("MTU"))
                assertEquals(Exposure.Finding(true, "IPv6", "не включён в профиль VPN — Android блокирует семейство"), first.getValue("IPv6"))

                // A fake listener on loopback port 1080 reads three bytes from each connection and
                // writes a fixed two-byte reply; the second collect is expected to report it as
                // open without a password.
                ServerSocket(1080, 5, InetAddress.getLoopbackAddress()).use { open ->
                    thread(isDaemon = true) {
                        // The accept loop ends only when accept throws, which happens once use
                        // closes the socket; runCatching swallows that exception on the daemon
                        // thread.
                        runCatching { while (true) open.accept().use { it.getInputStream().read(ByteArray(3)); it.getOutputStream().write(byteArrayOf(5, 0)) } }
                    }
                    val proxy = Exposure.collect(context).first { it.title == "Прокси на loopback" }
                    assertFalse(proxy.ok)
                    assertTrue(proxy.detail, proxy.detail.startsWith("порт 1080 открыт без пароля"))
                }
            } finally {
                SingBox.stop()
            }
        }
    }

    @Test
    fun russianLatencyAgainstTheLocalServer() {
        Local.Https().use { https ->
            https.reply("/", 200, "")
            assertTrue(Exposure.russianLatency() >= 0)
        }
        // Once the server is closed nothing answers, and -1 is expected as the failure value.
        assertEquals(-1L, Exposure.russianLatency())
    }
}
