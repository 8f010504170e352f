package app.portkey

import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Локальные SOCKS5-входы ядер на loopback: свободный порт, ожидание входа,
 * хвост вывода ядра и проба через вход с логином и паролем.
 */
object LocalSocks {

    private val loopback: InetAddress = InetAddress.getLoopbackAddress()

    /** Пробы, идущие сейчас: [cancelProbes] рвёт их сокеты. */
    private val inFlight = ConcurrentHashMap.newKeySet<Socket>()

    fun freePort(): Int = ServerSocket(0, 1, loopback).use { it.localPort }

    /** true, как только 127.0.0.1:[port] принял соединение; false по сроку или когда [process] завершился. */
    fun waitForPort(port: Int, timeoutMs: Long, process: Process?): Boolean {
        val until = System.nanoTime() + timeoutMs * 1_000_000L
        while (System.nanoTime() < until) {
            if (process != null && !process.isAlive) return false
            if (runCatching { Socket().use { it.connect(InetSocketAddress(loopback, port), 200) } }.isSuccess) return true
            try {
                Thread.sleep(50)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    /** Последние строки вывода ядра — для текста ошибки. */
    class Tail(private val keep: Int = 5) {
        private val lines = ArrayDeque<String>()
        private var reader: Thread? = null
        private var process: Process? = null

        fun watch(process: Process, name: String) {
            this.process = process
            reader = Thread({
                runCatching { process.inputStream.bufferedReader().forEachLine(::add) }
            }, "$name-log").apply {
                isDaemon = true
                start()
            }
        }

        @Synchronized
        private fun add(line: String) {
            lines.addLast(line)
            while (lines.size > keep) lines.removeFirst()
        }

        fun suffix(): String {
            // Ядро уже умерло — даём дочитать его последние строки.
            if (process?.isAlive == false) runCatching { reader?.join(500) }
            synchronized(this) {
                return if (lines.isEmpty()) "" else ": " + lines.joinToString(" | ")
            }
        }
    }

    /**
     * SOCKS5 на 127.0.0.1:[port] с логином и паролем (RFC 1929), CONNECT [host]:[targetPort], TLS с
     * проверкой имени, GET [path]. (мс, "") на 204, иначе (-1, короткая причина).
     * [targetPort] ≤ 0, как URL.port у адреса без порта, значит 443.
     */
    fun probeThrough(
        port: Int,
        credentials: Pair<String, String>,
        host: String,
        path: String,
        timeoutMs: Int,
        targetPort: Int = -1,
    ): Pair<Long, String> {
        val target = if (targetPort > 0) targetPort else 443
        val began = System.currentTimeMillis()
        val socket = Socket()
        inFlight.add(socket)
        try {
            socket.connect(InetSocketAddress(loopback, port), timeoutMs)
            socket.soTimeout = timeoutMs
            val out = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())
            out.write(byteArrayOf(5, 1, 2))
            val hello = ByteArray(2).also { input.readFully(it) }
            if (hello[1].toInt() != 2) return -1L to "вход не просит пароль"
            val user = credentials.first.toByteArray()
            val pass = credentials.second.toByteArray()
            out.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
            val auth = ByteArray(2).also { input.readFully(it) }
            if (auth[1].toInt() != 0) return -1L to "вход отверг пароль"
            val name = host.toByteArray()
            out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((target shr 8).toByte(), target.toByte()))
            val head = ByteArray(4).also { input.readFully(it) }
            if (head[1].toInt() != 0) return -1L to "канал не соединил (SOCKS ${head[1]})"
            val bound = when (head[3].toInt()) {
                1 -> 4
                4 -> 16
                else -> input.readUnsignedByte()
            }
            input.readFully(ByteArray(bound + 2))
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(socket, host, target, true) as SSLSocket
            tls.sslParameters = tls.sslParameters.also { it.endpointIdentificationAlgorithm = "HTTPS" }
            tls.startHandshake()
            tls.outputStream.write("GET $path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray())
            tls.outputStream.flush()
            val status = tls.inputStream.bufferedReader().readLine().orEmpty()
            if (!status.contains(" 204")) return -1L to "ответ не 204: $status"
            return System.currentTimeMillis() - began to ""
        } catch (_: SocketTimeoutException) {
            return -1L to "таймаут"
        } catch (e: Exception) {
            return -1L to (e.message ?: e::class.simpleName.orEmpty())
        } finally {
            inFlight.remove(socket)
            runCatching { socket.close() }
        }
    }

    fun cancelProbes() {
        inFlight.forEach { runCatching { it.close() } }
    }
}
