// Stand-in for the xray engine's binding (libXray), which no registry serves. It is not xray:
// pingBatch dials each config's outbound server and, where it answers, fetches the request's url
// from this machine; a 204 counts as success with the delay in ms. run only parses the tunnel config
// and holds it as running, stop ends that: no traffic is carried.
package libXray

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object LibXray {

    @Volatile
    private var running: JSONObject? = null

    @JvmStatic
    fun run(config: String) {
        running = JSONObject(config)
    }

    @JvmStatic
    fun stop() {
        running = null
    }

    @JvmStatic
    fun invoke(request: String): String {
        val call = JSONObject(request)
        val payload = call.optJSONObject("payload") ?: JSONObject()
        val reply = when (call.optString("method")) {
            "pingBatch" -> JSONObject().put("success", true)
                .put("data", JSONObject().put("results", pingBatch(payload)))
            else -> JSONObject().put("success", false).put("error", "unknown method")
        }
        return reply.toString()
    }

    private fun pingBatch(payload: JSONObject): JSONArray {
        val timeoutMs = payload.optInt("timeout", 6) * 1000
        val url = payload.optString("url")
        val configs = payload.optJSONArray("configs") ?: JSONArray()
        val results = JSONArray()
        for (i in 0 until configs.length()) {
            val entry = configs.getJSONObject(i)
            val began = System.currentTimeMillis()
            val ok = runCatching {
                val config = JSONObject(File(entry.getString("configPath")).readText())
                dial(server(config, entry.optString("outboundTag")), timeoutMs) && fetch(url, timeoutMs)
            }.getOrDefault(false)
            results.put(JSONObject().put("success", ok).put("delay", if (ok) System.currentTimeMillis() - began else -1))
        }
        return results
    }

    private fun server(config: JSONObject, tag: String): JSONObject {
        val outbounds = config.getJSONArray("outbounds")
        val outbound = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.first { it.optString("tag") == tag }
        val settings = outbound.getJSONObject("settings")
        return (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
    }

    private fun dial(server: JSONObject, timeoutMs: Int): Boolean {
        Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), timeoutMs) }
        return true
    }

    private fun fetch(url: String, timeoutMs: Int): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        try {
            return conn.responseCode == 204
        } finally {
            conn.disconnect()
        }
    }
}
