/*
 * Describes one proxy channel and reads its JSON config, without changing it, to build display
 * labels, the TLS server name and endpoint addresses. The core string decides which branch each
 * method takes: xray, naive and mieru get their own handling, and any other value is treated as
 * sing-box. howItPasses matches substrings that transport() produces, so the two must change
 * together. Nothing is cached, so each call walks the config again.
 */
package app.portkey

import org.json.JSONArray
import org.json.JSONObject

data class Channel(
    val id: String,
    val name: String,
    val core: String,
    val role: String,
    val priority: Int,
    val config: JSONObject,
    val fragment: Boolean? = null,
    private val hops: List<String> = emptyList(),
    val resolver: String? = null,
    val udp: Boolean? = null,
    val mux: Boolean? = null
) {
    val isXray: Boolean
        get() = core == "xray"

    val isNaive: Boolean
        get() = core == "naive"

    val isMieru: Boolean
        get() = core == "mieru"

    /**
     * This is the fallback case: any core string other than the three named ones, including an
     * empty one, counts as sing-box.
     */
    val isSingBox: Boolean
        get() = !isXray && !isNaive && !isMieru

    /**
     * An explicit udp flag wins. When it is null, every core except naive is assumed to carry UDP.
     */
    val carriesUdp: Boolean
        get() = udp ?: !isNaive


    /**
     * An empty hops list is replaced by a fixed two-entry path, so callers never get an empty
     * list.
     */
    fun hops(): List<String> = this.hops.ifEmpty { listOf("Телефон", "Сервер") }

    /**
     * Takes the text between the first space and the first " ·", so "X Berlin · fast" gives
     * "Berlin". If there is no space, the whole name is kept, and a blank result falls back to the
     * full name.
     */
    fun subscriptionName(): String =
        name.substringAfter(' ').substringBefore(" ·").ifBlank { name }


    /**
     * Naive and mieru return fixed labels. Any other core needs an outbounds array, or the raw
     * core string is returned.
     */
    fun transport(): String {
        if (isNaive) return "TCP · NaiveProxy"
        if (isMieru) return "TCP · Mieru (без TLS)"
        val list = config.optJSONArray("outbounds")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        } ?: return core
        // For xray, the first outbound whose protocol is not freedom, blackhole or missing decides
        // the label. If there is no such outbound, the result is plain "TCP".
        if (isXray) {
            val direct = setOf("freedom", "blackhole", "")
            val ob = list.firstOrNull { it.optString("protocol") !in direct }
                ?: return "TCP"
            val ss = ob.optJSONObject("streamSettings")
            val net = ss?.optString("network") ?: ""
            val flow = ob.optJSONObject("settings")
                ?.optJSONArray("vnext")?.optJSONObject(0)
                ?.optJSONArray("users")?.optJSONObject(0)
                ?.optString("flow") ?: ""
            // An unknown or absent network falls back to Vision when the first vnext user's flow
            // contains "vision", and to TCP otherwise. For example, network "ws" with security
            // "reality" yields "TCP · WebSocket · REALITY".
            val engine = when (net) {
                "xhttp", "splithttp" -> "XHTTP"
                "ws" -> "WebSocket"
                "grpc" -> "gRPC"
                "h2", "http" -> "HTTP/2"
                "kcp" -> "mKCP"
                else -> if (flow.contains("vision")) "Vision" else "TCP"
            }
            val sec = ss?.optString("security") ?: ""
            val suffix = if (sec == "reality") " · REALITY" else ""
            return "TCP · $engine$suffix"
        }
        // sing-box outbounds use "type" rather than "protocol". An unmapped type is shown as it
        // is, and every sing-box label is prefixed "UDP" whatever the type.
        val direct = setOf("direct", "block", "")
        val ob = list.firstOrNull { it.optString("type") !in direct }
            ?: return "UDP"
        val engine = when (ob.optString("type")) {
            "wireguard" -> "WireGuard"
            "hysteria2" -> "Hysteria2"
            "tuic" -> "TUIC"
            else -> ob.optString("type").ifEmpty { "?" }
        }
        return "UDP · $engine"
    }

    fun howItPasses(): String {
        val t = transport()
        // The order of checks matters. A REALITY label also contains an engine name such as
        // WebSocket, so REALITY is tested first. Plain TCP or Vision labels fall through to the
        // last branch.
        return when {
            "REALITY" in t -> "маскируется под чужой сайт"
            "NaiveProxy" in t -> "притворяется браузером Chrome"
            "Mieru" in t -> "свой шифр, без TLS вообще"
            "Hysteria2" in t -> "держит удар, когда сеть теряет"
            "TUIC" in t -> "быстро стартует, но капризен"
            "WireGuard" in t -> "обычный UDP-туннель"
            "XHTTP" in t -> "притворяется загрузкой файла"
            "gRPC" in t -> "прячется в вызов приложения"
            "WebSocket" in t -> "идёт как веб-сокет"
            "HTTP/2" in t -> "идёт внутри HTTP/2"
            "mKCP" in t -> "шумный, зато пролезает"
            else -> "обычный TLS, ничем не прикрыт"
        }
    }


    /**
     * Scans the outbounds in order and returns the first non-empty name it finds, checking
     * tls.server_name, then tlsSettings, then realitySettings. Mieru or a missing name gives an
     * empty string.
     */
    fun handshakeName(): String {
        if (isMieru) return ""
        if (isNaive) return config.optString("host")
        val list = config.optJSONArray("outbounds") ?: return ""
        for (i in 0 until list.length()) {
            val ob = list.optJSONObject(i) ?: continue
            ob.optJSONObject("tls")?.optString("server_name").orEmpty().takeIf { it.isNotEmpty() }?.let { return it }
            ob.optJSONObject("streamSettings")?.let { ss ->
                for (key in listOf("tlsSettings", "realitySettings")) {
                    val h = ss.optJSONObject(key)?.optString("serverName").orEmpty()
                    if (h.isNotEmpty()) return h
                }
            }
        }
        return ""
    }


    /**
     * Entries with no address, or with a port that is missing or not above zero, are skipped.
     * Duplicate pairs are kept.
     */
    fun doors(): List<Pair<String, Int>> {
        val list = config.optJSONArray("outbounds") ?: return emptyList()
        val direct = setOf("freedom", "blackhole", "dns", "")
        val out = mutableListOf<Pair<String, Int>>()
        for (i in 0 until list.length()) {
            val ob = list.optJSONObject(i) ?: continue
            if (ob.optString("protocol") in direct) continue
            val settings = ob.optJSONObject("settings") ?: continue
            for (key in listOf("vnext", "servers")) {
                val arr = settings.optJSONArray(key) ?: continue
                for (j in 0 until arr.length()) {
                    val o = arr.optJSONObject(j) ?: continue
                    val addr = o.optString("address")
                    val port = o.optInt("port", -1)
                    if (addr.isNotEmpty() && port > 0) out.add(addr to port)
                }
            }
        }
        return out
    }


    /**
     * Unlike doors(), this also reads direct outbounds and top-level server fields. It removes
     * duplicates while keeping the order in which they were first seen.
     */
    fun serverAddresses(): List<String> {
        val out = mutableListOf<String>()
        if (isMieru) {
            config.optString("server").takeIf { it.isNotEmpty() }?.let(out::add)
            return out
        }
        if (isNaive) {
            config.optString("server").takeIf { it.isNotEmpty() }?.let(out::add)
            config.optString("host").takeIf { it.isNotEmpty() }?.let(out::add)
            return out.distinct()
        }
        val list = config.optJSONArray("outbounds") ?: return out
        for (i in 0 until list.length()) {
            val ob = list.optJSONObject(i) ?: continue
            ob.optString("server").takeIf { it.isNotEmpty() }?.let(out::add)
            val settings = ob.optJSONObject("settings")
            if (settings != null) {
                for (key in listOf("vnext", "servers")) {
                    val arr = settings.optJSONArray(key) ?: continue
                    for (j in 0 until arr.length()) {
                        arr.optJSONObject(j)?.optString("address")
                            ?.takeIf { it.isNotEmpty() }?.let(out::add)
                    }
                }
            }
        }
        return out.distinct()
    }
}
