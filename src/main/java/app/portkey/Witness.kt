package app.portkey

import android.content.Context
import android.net.Network
import android.util.Log
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

// Свидетель: внешний адрес, который сообщает, видел ли он пакеты с нашего адреса.
object Witness {

    private const val TIMEOUT_MS = 4_000

    fun remember(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_URL, value.trim()).apply()
    }

    private fun url(context: Context): URL? {
        val value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_URL, null)?.takeIf { it.startsWith("https://") } ?: return null
        return runCatching { URL(value) }.getOrNull()
    }

    // true — свидетель видел нас; false — не видел;
    // null — спросить не удалось: свидетельство отсутствует, а не отрицательно.
    fun seen(context: Context, physical: Network): Boolean? {
        val url = url(context) ?: return null
        val body = runCatching { fetch(physical, url) }.getOrNull() ?: return null
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // Without a "seen" field there is no evidence, and optBoolean alone would wrongly report
        // false.
        if (!json.has("seen")) return null
        val seen = json.optBoolean("seen")
        Log.i("Marauders", "свидетель: пакеты с нашего адреса на реле " +
            if (seen) "видели ${json.opt("age_s")} с назад" else "не видели")
        return seen
    }

    // Сами открываем сокет, привязанный к физической сети, и берём первый
    // IPv4-адрес хоста.
    private fun fetch(physical: Network, url: URL): String? {
        val host = url.host
        // URL.port is -1 when the address has no port, so the HTTPS default is used.
        val port = if (url.port > 0) url.port else 443
        val address = physical.getAllByName(host)
            .filterIsInstance<Inet4Address>().firstOrNull() ?: return null

        val socket = Socket()
        // Until the TLS wrapper owns it, a failure here closes the plain socket itself.
        val tls = runCatching {
            // Binding before connect sends the probe over the physical network, not the default
            // route.
            physical.bindSocket(socket)
            socket.connect(InetSocketAddress(address, port), TIMEOUT_MS)
            socket.soTimeout = TIMEOUT_MS
            (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(socket, host, port, true) as SSLSocket
        }.getOrElse { socket.close(); throw it }
        tls.use {
            tls.startHandshake()
            // Сокет свой, поэтому имя хоста в сертификате проверяем сами.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.session))
                return null

            // An empty path becomes "/", and any query string is kept.
            val path = url.path.ifEmpty { "/" } + (url.query?.let { "?$it" } ?: "")
            // HTTP/1.0, so the answer never comes chunked and its body is the JSON itself.
            tls.outputStream.write((
                "GET $path HTTP/1.0\r\n" +
                    "Host: $host\r\n" +
                    "Accept: application/json\r\n" +
                    "Connection: close\r\n\r\n"
                ).toByteArray())
            tls.outputStream.flush()

            // Connection: close — читаем до конца потока, тело идёт после заголовков.
            return tls.inputStream.bufferedReader()
                .readText()
                .substringAfter("\r\n\r\n", "")
                .takeIf { it.isNotBlank() }
        }
    }

    private const val PREFS = "witness"
    private const val KEY_URL = "url"
}
