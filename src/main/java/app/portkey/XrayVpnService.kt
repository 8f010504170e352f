package app.portkey

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import libXray.LibXray
import kotlin.concurrent.thread

/**
 * Туннель: берёт каналы подписки, меряет их, поднимает TUN и ядро на живом канале.
 */
class XrayVpnService : VpnService(), Probes.CoreGate {

    @Volatile
    private var tun: ParcelFileDescriptor? = null

    /** Ядро xray свободно для замеров, пока туннель его не держит: каждый поднятый туннель держит xray. */
    override fun release(): Boolean = !running

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        thread(name = "portkey-start") {
            runCatching { connect() }.onFailure {
                Journal.add(this, "туннель не поднялся: ${it.message}")
                stopSelf()
            }
        }
        return START_STICKY
    }

    private fun connect() {
        val channels = Subscriptions.refreshIfBuildChanged(this) ?: Subscriptions.load(this)
        val probes = Probes.pingAll(this, NetworkMemory.promising(this, channels), stopWhenAlive = true, gate = this)
        val alive = probes.filter { it.alive }.map { it.channel }
        val remembered = NetworkMemory.recall(this)
        val channel = alive.firstOrNull { it.id == remembered } ?: alive.firstOrNull()
        if (channel == null) {
            Journal.add(this, "живых каналов нет — туннель не поднят")
            stopSelf()
            return
        }
        val fd = Builder()
            .setMtu(ConfigBuilder.MTU)
            .addAddress("10.1.10.1", 32)
            .addAddress(ConfigBuilder.TUN6_ADDRESS, ConfigBuilder.TUN6_PREFIX)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .establish() ?: error("система не дала TUN")
        tun = fd
        val tuning = Tuning.of(this)
        val config = if (channel.isXray) {
            ConfigBuilder.forTunnel(channel, tuning = tuning, tunFd = fd.fd)
        } else {
            val port = when {
                channel.isMieru -> Mieru.start(this, channel)
                channel.isNaive -> Naive.start(this, channel)
                else -> SingBox.start(this, channel)
            }
            ConfigBuilder.forSingboxBridge(channel, port, SingBox.credentials(this), tuning = tuning, tunFd = fd.fd)
        }
        LibXray.run(config)
        NetworkMemory.remember(this, channel.id)
        Journal.add(this, "туннель поднят на канале ${channel.id}")
        activeChannelId = channel.id
    }

    override fun onDestroy() {
        LibXray.stop()
        SingBox.stop()
        Mieru.stop()
        Naive.stop()
        runCatching { tun?.close() }
        tun = null
        activeChannelId = null
        super.onDestroy()
    }

    companion object {
        private const val PREFS = "marauders"

        /** Канал, на котором сейчас стоит туннель; null — туннеля нет. */
        @Volatile
        var activeChannelId: String? = null

        val running: Boolean get() = activeChannelId != null

        fun fragment(context: Context): Boolean = prefs(context).getBoolean("fragment", false)

        fun dnsEverywhere(context: Context): Boolean = prefs(context).getBoolean("dns_everywhere", false)

        fun sniff(context: Context): Boolean = prefs(context).getBoolean("sniff", true)

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
