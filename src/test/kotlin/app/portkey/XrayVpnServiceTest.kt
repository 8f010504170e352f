/*
 * Runs XrayVpnService under Robolectric through PortkeyHost.startService, with native cores from
 * Local.cores and ShadowTunBuilder standing in for the TUN device. The served subscription holds
 * an xray channel on a port nothing listens on and a sing-box channel on a live server. The first
 * test expects the service to settle on the live channel, remember it for the network and run
 * SingBox, and to leave both stopped after destroy. The second, with both channels dead, expects
 * the service to stop itself and log "no live channels".
 */
package app.portkey

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class XrayVpnServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun comesUpOnTheLiveChannelAndStopsCleanly() {
        Local.liveServer().use { live ->
            Local.Https().use { https ->
                val service = PortkeyHost.startService(app, https, PortkeyHost.subscription(Local.deadPort(), live.localPort))
                // The dead xray channel is passed over for the second, live one.
                assertEquals("singbox-live", XrayVpnService.activeChannelId)
                assertTrue(XrayVpnService.running)
                // The chosen channel is remembered for the current network.
                assertEquals("singbox-live", NetworkMemory.recall(app))
                assertTrue(SingBox.running)
                assertFalse(service.get().release())
                service.destroy()
                assertFalse(XrayVpnService.running)
                assertFalse(SingBox.running)
            }
        }
    }

    @Test
    fun withNoChannelAliveItStopsItself() {
        Local.Https().use { https ->
            val service = PortkeyHost.startService(app, https, PortkeyHost.subscription(Local.deadPort(), Local.deadPort()))
            // startService's wait also ends when the service stops itself, which is the state this
            // test asserts.
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            assertFalse(XrayVpnService.running)
            assertTrue(Journal.tail(app).contains("живых каналов нет"))
        }
    }
}
