package app.portkey

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {

    private fun xray(stream: String, flow: String = "") = Channel(
        "x", "DE Berlin · fast", "xray", "", 1, JSONObject(
            """{"outbounds":[{"protocol":"freedom"},{"protocol":"vless","settings":{"vnext":[{"address":"1.2.3.4","port":443,
            "users":[{"flow":"$flow"}]}]},"streamSettings":$stream},{"protocol":"trojan","settings":{"servers":[{"address":"b.example","port":8443}]}}]}""",
        ),
    )

    @Test
    fun describesAnXrayChannel() {
        val ch = xray("""{"network":"tcp","security":"reality","realitySettings":{"serverName":"www.example.com"}}""", "xtls-rprx-vision")
        assertTrue(ch.isXray)
        assertFalse(ch.isSingBox)
        assertEquals("TCP · Vision · REALITY", ch.transport())
        assertEquals("маскируется под чужой сайт", ch.howItPasses())
        assertEquals("www.example.com", ch.handshakeName())
        assertEquals(listOf("1.2.3.4" to 443, "b.example" to 8443), ch.doors())
        assertEquals(listOf("1.2.3.4", "b.example"), ch.serverAddresses())
        assertEquals("Berlin", ch.subscriptionName())
        assertEquals(listOf("Телефон", "Сервер"), ch.hops())
        assertTrue(ch.carriesUdp)
    }

    @Test
    fun xrayTransportsAndHowTheyPass() {
        val cases = mapOf(
            """{"network":"xhttp"}""" to ("TCP · XHTTP" to "притворяется загрузкой файла"),
            """{"network":"ws"}""" to ("TCP · WebSocket" to "идёт как веб-сокет"),
            """{"network":"grpc"}""" to ("TCP · gRPC" to "прячется в вызов приложения"),
            """{"network":"h2"}""" to ("TCP · HTTP/2" to "идёт внутри HTTP/2"),
            """{"network":"kcp"}""" to ("TCP · mKCP" to "шумный, зато пролезает"),
            """{"network":"tcp","security":"tls","tlsSettings":{"serverName":"t.example"}}""" to ("TCP · TCP" to "обычный TLS, ничем не прикрыт"),
        )
        for ((stream, want) in cases) {
            val ch = xray(stream)
            assertEquals(want.first, ch.transport())
            assertEquals(want.second, ch.howItPasses())
        }
        assertEquals("t.example", xray("""{"security":"tls","tlsSettings":{"serverName":"t.example"}}""").handshakeName())
        val onlyDirect = Channel("d", "d", "xray", "", 1, JSONObject("""{"outbounds":[{"protocol":"freedom"}]}"""))
        assertEquals("TCP", onlyDirect.transport())
        assertEquals("xray", Channel("n", "n", "xray", "", 1, JSONObject()).transport())
    }

    @Test
    fun otherCoresDescribeThemselves() {
        val hy = Channel("h", "nospace", "singbox", "", 1, JSONObject(
            """{"outbounds":[{"type":"direct"},{"type":"hysteria2","server":"5.6.7.8","tls":{"server_name":"h.example"}}]}""",
        ), hops = listOf("Телефон", "Мост", "Сервер"))
        assertTrue(hy.isSingBox)
        assertEquals("UDP · Hysteria2", hy.transport())
        assertEquals("держит удар, когда сеть теряет", hy.howItPasses())
        assertEquals("h.example", hy.handshakeName())
        assertEquals(listOf("5.6.7.8"), hy.serverAddresses())
        assertEquals(emptyList<Pair<String, Int>>(), hy.doors())
        assertEquals("nospace", hy.subscriptionName())
        assertEquals(listOf("Телефон", "Мост", "Сервер"), hy.hops())
        assertEquals("UDP · TUIC", hy.copy(config = JSONObject("""{"outbounds":[{"type":"tuic"}]}""")).transport())
        assertEquals("обычный UDP-туннель", hy.copy(config = JSONObject("""{"outbounds":[{"type":"wireguard"}]}""")).howItPasses())

        val naive = Channel("n", "n", "naive", "", 1, JSONObject("""{"host":"n.example","server":"9.9.9.9"}"""))
        assertTrue(naive.isNaive)
        assertEquals("TCP · NaiveProxy", naive.transport())
        assertEquals("притворяется браузером Chrome", naive.howItPasses())
        assertEquals("n.example", naive.handshakeName())
        assertEquals(listOf("9.9.9.9", "n.example"), naive.serverAddresses())
        assertFalse(naive.carriesUdp)
        assertTrue(naive.copy(udp = true).carriesUdp)

        val mieru = Channel("m", "m", "mieru", "", 1, JSONObject("""{"server":"7.7.7.7"}"""), udp = false)
        assertTrue(mieru.isMieru)
        assertEquals("свой шифр, без TLS вообще", mieru.howItPasses())
        assertEquals("", mieru.handshakeName())
        assertEquals(listOf("7.7.7.7"), mieru.serverAddresses())
        assertFalse(mieru.carriesUdp)
    }
}
