package app.portkey

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBuilderTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun channel(network: String = "tcp", mux: Boolean? = null, udp: Boolean? = null, extra: String = "") = Channel(
        "c", "c", "xray", "", 1, JSONObject(
            """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"1.2.3.4","port":443}]},
            "streamSettings":{"network":"$network"}},{"protocol":"trojan","tag":"second","settings":{"servers":[{"address":"b.example","port":443}]}}],
            "routing":{"rules":[{"type":"field","outboundTag":"second","domain":["own"]}]}$extra}""",
        ), resolver = "9.9.9.9", udp = udp, mux = mux,
    )

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun tunnelConfigFollowsTheServiceSettings() {
        context.getSharedPreferences("marauders", Context.MODE_PRIVATE).edit()
            .putBoolean("fragment", true).putBoolean("dns_everywhere", true).putBoolean("sniff", true).commit()
        val full = JSONObject(ConfigBuilder.forTunnel(channel(), tuning = Tuning.of(context), tunFd = 7))

        assertEquals("7", full.getJSONObject("env").getString("xray.tun.fd"))
        val inbound = full.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun", inbound.getString("protocol"))
        assertEquals(ConfigBuilder.MTU, inbound.getJSONObject("settings").getInt("mtu"))
        assertTrue(inbound.getJSONObject("sniffing").getBoolean("enabled"))
        val proxy = full.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("proxy", proxy.getString("tag"))
        assertEquals("fragment", proxy.getJSONObject("streamSettings").getJSONObject("finalmask").getJSONArray("tcp").getJSONObject(0).getString("type"))
        assertEquals(-1, proxy.getJSONObject("mux").getInt("concurrency"))

        val rules = full.getJSONObject("routing").getJSONArray("rules").objects()
        assertEquals("1.2.3.4", rules[0].getJSONArray("ip").getString(0))
        assertEquals("full:b.example", rules[1].getJSONArray("domain").getString(0))
        assertEquals("full:${ConfigBuilder.SNIFF_TEST_DOMAIN}", rules[2].getJSONArray("domain").getString(0))
        assertEquals("dns-query", rules[3].getJSONArray("inboundTag").getString(0))
        assertEquals("proxy", rules[3].getString("outboundTag"))
        assertEquals(53, rules[4].getInt("port"))
        assertEquals("dns-out", rules[4].getString("outboundTag"))
        assertEquals(443, rules[5].getInt("port"))
        assertEquals("block", rules[5].getString("outboundTag"))
        assertEquals("::/0", rules[6].getJSONArray("ip").getString(0))
        assertEquals("own", rules[7].getJSONArray("domain").getString(0))
        assertEquals(8, rules.size)
        val tags = full.getJSONArray("outbounds").objects().map { it.optString("tag") }
        assertEquals(listOf("proxy", "second", "direct", "block", "dns-out"), tags)
        assertEquals("9.9.9.9", full.getJSONObject("dns").getJSONArray("servers").getString(0))
    }

    @Test
    fun fragmentMuxAndDnsChoices() {
        // Defaults: no fragment, sniff on, DNS only for channels without UDP.
        val plain = JSONObject(ConfigBuilder.forTunnel(channel(mux = true)))
        val ob = plain.getJSONArray("outbounds").getJSONObject(0)
        assertFalse(ob.getJSONObject("streamSettings").has("finalmask"))
        assertEquals(8, ob.getJSONObject("mux").getInt("concurrency"))
        assertFalse(plain.has("dns"))
        assertFalse(plain.has("env"))

        val own = JSONObject(ConfigBuilder.forTunnel(channel(network = "xhttp").copy(fragment = true)))
        val xhttp = own.getJSONArray("outbounds").getJSONObject(0)
        assertFalse(xhttp.has("mux"))
        assertTrue(xhttp.getJSONObject("streamSettings").has("finalmask"))

        val noUdp = JSONObject(ConfigBuilder.forTunnel(channel(udp = false), tuning = Tuning(sniff = false)))
        val servers = noUdp.getJSONObject("dns").getJSONArray("servers")
        assertEquals("tcp://9.9.9.9:53", servers.getString(0))
        assertEquals("https://1.1.1.1/dns-query", servers.getString(1))
        assertFalse(noUdp.getJSONArray("inbounds").getJSONObject(0).has("sniffing"))

        val ownDns = JSONObject(ConfigBuilder.forTunnel(channel(udp = false, extra = ""","dns":{"servers":["8.8.4.4"]}""")))
        assertEquals("dns-query", ownDns.getJSONObject("dns").getString("tag"))
        assertEquals("8.8.4.4", ownDns.getJSONObject("dns").getJSONArray("servers").getString(0))
        // The channel's own config is not changed by the build.
        assertFalse(channel().config.getJSONArray("outbounds").getJSONObject(0).has("mux"))
    }

    @Test
    fun bridgeBlackholeAndProbe() {
        val bridge = JSONObject(ConfigBuilder.forSingboxBridge(channel(udp = false), 1080, "u" to "p", tunFd = 3))
        val socks = bridge.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("socks", socks.getString("protocol"))
        val server = socks.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals(1080, server.getInt("port"))
        assertEquals("u", server.getJSONArray("users").getJSONObject(0).getString("user"))
        val rules = bridge.getJSONObject("routing").getJSONArray("rules").objects()
        assertEquals("proxy", rules.first { it.has("inboundTag") }.getString("outboundTag"))
        val lastNoUdp = rules.last()
        assertEquals("udp", lastNoUdp.getString("network"))
        assertFalse(lastNoUdp.has("port"))

        val literal = Channel("s", "s", "singbox", "", 1, JSONObject("""{"outbounds":[{"type":"hysteria2","server":"5.6.7.8"}]}"""))
        val quic = JSONObject(ConfigBuilder.forSingboxBridge(literal, 1080, "u" to "p")).getJSONObject("routing").getJSONArray("rules").objects()
        assertEquals(443, quic.last().getInt("port"))
        assertTrue(quic.none { it.has("inboundTag") })
        val named = literal.copy(config = JSONObject("""{"outbounds":[{"type":"hysteria2","server":"h.example"}]}"""))
        val open = JSONObject(ConfigBuilder.forSingboxBridge(named, 1080, "u" to "p")).getJSONObject("routing").getJSONArray("rules").objects()
        assertTrue(open.none { it.optString("network") == "udp" })

        val hole = JSONObject(ConfigBuilder.forBlackhole(tunFd = 4))
        assertEquals("blackhole", hole.getJSONArray("outbounds").getJSONObject(0).getString("protocol"))
        assertEquals(1, hole.getJSONArray("outbounds").length())
        assertEquals("4", hole.getJSONObject("env").getString("xray.tun.fd"))

        val probe = JSONObject(ConfigBuilder.forProbe(channel().copy(fragment = true)))
        assertEquals(0, probe.getJSONArray("inbounds").length())
        assertEquals("none", probe.getJSONObject("log").getString("loglevel"))
        assertTrue(probe.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").has("finalmask"))
        assertNull(probe.optJSONObject("env"))
    }
}
