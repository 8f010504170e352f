/*
 * Builds a list of user-facing findings on how visible the device's tunnel is to other apps, and
 * separately times a HEAD request. collect runs six checks in a fixed order, and each one appends
 * one Finding. It fetches the connectivity manager and active-network capabilities once. It
 * re-queries link properties for the DNS, MTU and IPv6 checks. The VPN-transport flag from the
 * second check also decides the IPv6 verdict. Port probing goes through socksState with short
 * blocking socket timeouts, so collect blocks its caller.
 */
package app.portkey

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.util.Collections

/**
 * Проверки того, по каким признакам приложения на телефоне могут заметить туннель.
 */
object Exposure {

    /**
     * ok is true when this signal does not reveal the tunnel; the order of findings in the list
     * follows the order of checks in collect.
     */
    data class Finding(val ok: Boolean, val title: String, val detail: String)

    /** Порты, на которых обычно слушают локальные прокси-клиенты. */
    private val KNOWN_PROXY_PORTS = listOf(
        1080,
        1081,
        1087,
        2080,
        7890,
        7891,
        8080,
        8118,
        8388,
        9050,
        10808,
        10809,
        10810,
    )

    fun collect(context: Context): List<Finding> {
        val findings = mutableListOf<Finding>()

        // 1. Видны ли поднятые интерфейсы туннеля.
        val tunInterfaces = runCatching {
            // Any failure while listing interfaces, including a null enumeration, becomes an empty
            // list, so this check reports ok on error. Names like tun0, wg1 or a bare ppp match,
            // while utun0 does not.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && it.name.matches(Regex("^(tun|tap|ppp|wg)\\d*\$")) }
                .map { it.name }
        }.getOrDefault(emptyList())
        findings += Finding(
            ok = tunInterfaces.isEmpty(),
            title = "Интерфейс туннеля",
            detail = if (tunInterfaces.isEmpty()) "нет — приложения не видят туннель"
            else "${tunInterfaces.joinToString()} — виден всем, скрыть без root нельзя"
        )

        /**
         * Either value may be null; every check below then treats its data as absent instead of
         * failing.
         */
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)

        // 2. Метка VPN у активной сети.
        val labeled = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        findings += Finding(
            ok = !labeled,
            title = "Метка VPN у сети",
            detail = if (labeled) "стоит — приложение узнаёт о туннеле одним вызовом"
            else "нет"
        )

        // 3. Локальные прокси на 127.0.0.1: пускает ли кто-то без пароля.
        val openNoPassword = mutableListOf<String>()
        val closedByPassword = mutableListOf<String>()
        /**
         * The SingBox port joins the fixed list. Ports of zero or below are dropped, and distinct
         * keeps a port in both lists from being probed twice. Ports are probed one after another.
         */
        for (port in (KNOWN_PROXY_PORTS + SingBox.port).filter { it > 0 }.distinct()) {
            when (socksState(port)) {
                Socks.OPEN -> openNoPassword += port.toString()
                Socks.GUARDED -> closedByPassword += port.toString()
                Socks.CLOSED -> Unit
            }
        }
        findings += Finding(
            ok = openNoPassword.isEmpty(),
            title = "Прокси на loopback",
            detail = when {
                // Open ports take precedence: if any port answers without a password, guarded
                // ports are not mentioned.
                openNoPassword.isNotEmpty() -> "порт ${openNoPassword.joinToString()} " +
                    "открыт без пароля — любое приложение может ходить через него " +
                    "и узнать адрес выхода"
                closedByPassword.isNotEmpty() -> "порт ${closedByPassword.joinToString()} " +
                    "есть, но требует пароль"
                else -> "нет"
            }
        )

        // 4. DNS: приватные адреса резолверов выдают туннель.
        val dns = cm?.let { c -> c.activeNetwork?.let { c.getLinkProperties(it) } }?.dnsServers
            ?.map { it.hostAddress ?: "?" } ?: emptyList()
        val ourDns = dns.any { it.startsWith("127.") || it.startsWith("10.") || it.startsWith("192.168.") }
        findings += Finding(
            ok = !ourDns,
            title = "DNS",
            detail = when {
                // An empty list gives ok, because ourDns is false, while the text reports nothing
                // found.
                dns.isEmpty() -> "не определился"
                ourDns -> "${dns.joinToString()} — приватные, выдают туннель"
                else -> "${dns.joinToString()} — публичные"
            }
        )

        // 5. MTU: меньше 1500 — признак туннеля, 1400 выставляем мы сами.
        //    0 — платформа значение не дала.
        val mtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cm != null)
            /**
             * The mtu property is read only on API 29 and above. Otherwise, or with no active
             * network, the value is 0, which counts as ok.
             */
            cm.activeNetwork?.let { cm.getLinkProperties(it) }?.mtu ?: 0 else 0
        findings += Finding(
            ok = mtu == 0 || mtu >= 1500,
            title = "MTU",
            detail = when {
                mtu == 0 -> "не определился"
                // This branch is checked before the below-1500 branch so the app's own value gets
                // its own text. ok is still false if that value is under 1500.
                mtu == ConfigBuilder.MTU -> "$mtu — наш, выбран ради UDP-каналов; признак туннеля, но осознанный"
                mtu < 1500 -> "$mtu — меньше обычного, это признак туннеля"
                else -> "$mtu — как у обычной сети"
            }
        )

        // 6. IPv6. Без v6-маршрута в туннеле трафик может уйти мимо него,
        //    но только если у физической сети есть глобальный v6-адрес.
        val props = cm?.let { c -> c.activeNetwork?.let { c.getLinkProperties(it) } }
        /**
         * True only when a default route of the active network has an IPv6 destination.
         */
        val v6Default = props?.routes?.any { it.isDefaultRoute && it.destination.address is Inet6Address } == true
        /**
         * Any v6 link address, route or resolver on the active network means the family is
         * configured there.
         */
        val v6Present = props != null && (props.linkAddresses.any { it.address is Inet6Address } ||
            props.routes.any { it.destination.address is Inet6Address } ||
            props.dnsServers.any { it is Inet6Address })
        // Глобальный v6-адрес на поднятом нетуннельном интерфейсе.
        val v6Reachable = runCatching {
            // Uses the same name pattern as check 1 to skip tunnels, and also skips loopback.
            // Errors count as no reachable address.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .filter { !it.name.matches(Regex("^(tun|tap|ppp|wg)\\d*\$")) }
                .flatMap { Collections.list(it.inetAddresses) }
                .any { it is Inet6Address && !it.isLinkLocalAddress && !it.isLoopbackAddress }
        }.getOrDefault(false)
        /**
         * ok is false only when the network is labeled VPN, v6 is configured, a physical interface
         * has a global v6 address and no v6 default route exists. Example: labeled, a v6 link
         * address, no v6 default route, and wlan0 holding 2001:db8::1 gives the last message with
         * ok false.
         */
        findings += Finding(
            ok = !labeled || v6Default || !v6Present || !v6Reachable,
            title = "IPv6",
            detail = when {
                !labeled -> "VPN не активен, проверять нечего"
                v6Default -> "заворачивается в туннель"
                !v6Present -> "не включён в профиль VPN — Android блокирует семейство"
                !v6Reachable -> "включён в VPN, но у физической сети его сейчас нет"
                else -> "включён в VPN, но default route нет — может выйти мимо туннеля"
            }
        )

        return findings
    }

    /**
     * OPEN means the no-auth greeting was accepted. GUARDED means the port connected but gave any
     * other or short reply. CLOSED means connecting or reading threw.
     */
    private enum class Socks { OPEN, GUARDED, CLOSED }

    /**
     * Состояние локального порта по ответу на приветствие SOCKS5 без аутентификации:
     * согласие — открыт без пароля, любой другой ответ — защищён, нет соединения — закрыт.
     */
    private fun socksState(port: Int): Socks = runCatching {
        // Connect waits at most 150 ms and read at most 300 ms. A timeout throws and ends as
        // CLOSED, so a listener that accepts but never replies counts as CLOSED, not GUARDED.
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", port), 150)
            socket.soTimeout = 300
            // SOCKS5 greeting: version 5, one method offered, method 0 meaning no authentication.
            // A 5,0 reply accepts it.
            socket.getOutputStream().write(byteArrayOf(5, 1, 0))
            val answer = ByteArray(2)
            val n = socket.getInputStream().read(answer)
            // Неполный ответ — считаем порт защищённым.
            if (n < 2) Socks.GUARDED
            else if (answer[0].toInt() == 5 && answer[1].toInt() == 0) Socks.OPEN
            else Socks.GUARDED
        }
    }.getOrDefault(Socks.CLOSED)

    /** Хост для замера задержки до российского сегмента. */
    private const val RU_PROBE = "https://ya.ru/"

    /**
     * Задержка HEAD-запроса до ya.ru в миллисекундах, -1 при ошибке.
     */
    fun russianLatency(): Long = runCatching {
        // openConnection does not connect. The measured span covers lookup, connect, handshake and
        // reading the response status, all triggered by responseCode.
        val start = System.currentTimeMillis()
        val connection = (URL(RU_PROBE).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"
            connectTimeout = 8000
            readTimeout = 8000
            useCaches = false
        }
        // disconnect runs even if responseCode throws. The exception then reaches runCatching and
        // the result is -1.
        val end = try {
            // Код ответа не важен — важно, что ответ пришёл.
            connection.responseCode
            System.currentTimeMillis()
        } finally {
            connection.disconnect()
        }
        // Example: start 1000 and end 1180 give 180 ms.
        end - start
    }.getOrDefault(-1)
}
