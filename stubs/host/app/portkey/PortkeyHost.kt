// The host's part in the start run, where Android would start the service: it points
// nativeLibraryDir at the stand-in cores, prepares VpnService, serves a small subscription, its
// channels' servers and the probe target on this machine, starts XrayVpnService through
// Robolectric's ServiceController, prints what came up and stops it. The README's start command.
package app.portkey

import android.app.Application
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class PortkeyHost {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Local.liveServer().use { live ->
            Local.Https().use { https ->
                val service = startService(app, https, subscription(Local.deadPort(), live.localPort))
                println(Journal.tail(app))
                println("activeChannelId=${XrayVpnService.activeChannelId} running=${XrayVpnService.running}")
                service.destroy()
                println("after stop: activeChannelId=${XrayVpnService.activeChannelId} running=${XrayVpnService.running}")
            }
        }
    }

    companion object {
        /** A subscription whose first channel (xray) is dead and whose second (sing-box) is alive. */
        fun subscription(dead: Int, live: Int) = """{"channels":[
            {"id":"xray-dead","name":"NL xray","core":"xray","config":{"outbounds":[{"protocol":"vless","tag":"proxy",
              "settings":{"vnext":[{"address":"127.0.0.1","port":$dead}]}}]}},
            {"id":"singbox-live","name":"DE sing-box","core":"singbox","config":{"outbounds":[{"type":"vless","tag":"proxy",
              "server":"127.0.0.1","server_port":$live}]}}]}"""

        /** Serves [subscription], starts the service and waits until it is up or has stopped itself. */
        fun startService(app: Application, https: Local.Https, subscription: String): ServiceController<XrayVpnService> {
            app.applicationInfo.nativeLibraryDir = Local.cores
            ShadowVpnService.setPrepareResult(null)
            check(VpnService.prepare(app) == null)
            https.reply("/subscription.json", 200, subscription)
            Subscriptions.setUrl(app, "https://portkey.test/subscription.json")
            val service = Robolectric.buildService(XrayVpnService::class.java).create().startCommand(0, 1)
            val until = System.currentTimeMillis() + 60_000
            while (!XrayVpnService.running && !shadowOf(service.get()).isStoppedBySelf && System.currentTimeMillis() < until) {
                Thread.sleep(100)
            }
            return service
        }
    }
}
