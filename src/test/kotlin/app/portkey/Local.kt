package app.portkey

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/** Servers on this machine standing in for those the code dials (names come from the test hosts file). */
object Local {
    val fixtures = File(System.getProperty("fixtures"))
    val cores: String = System.getProperty("cores")
    private val loopback = InetAddress.getLoopbackAddress()

    /** An HTTPS server on 127.0.0.1:[port] with the test certificate; /generate_204 answers 204. */
    class Https(port: Int = 443) : AutoCloseable {
        // Binds loopback on the given port with a backlog of 64, and fails if the port is already
        // taken.
        private val server = HttpsServer.create(InetSocketAddress(loopback, port), 64)

        /** How many probe requests came, and how many of the next ones get 503. */
        val probes = AtomicInteger()
        // Each probe decrements this counter even when it is zero or below, so it can go negative;
        // only a positive value before the decrement yields 503. Example: set to 1, the next probe
        // gets 503 and the one after it gets 204.
        val refuseProbes = AtomicInteger()

        init {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // The key store and the key share one password, and the store file is read from the
            // fixtures directory.
            keys.init(KeyStore.getInstance(File(fixtures, "tls-server.jks"), "storepass".toCharArray()), "storepass".toCharArray())
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            server.httpsConfigurator = HttpsConfigurator(tls)
            // Handlers run on a cached pool of daemon threads, so concurrent requests are served
            // in parallel.
            server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            route("/generate_204") {
                probes.incrementAndGet()
                it.sendResponseHeaders(if (refuseProbes.getAndDecrement() > 0) 503 else 204, -1)
            }
            server.start()
        }

        fun route(path: String, handler: (HttpExchange) -> Unit) {
            // exchange.use closes the exchange after the handler, even when the handler throws.
            server.createContext(path) { exchange -> exchange.use(handler) }
        }

        fun reply(path: String, code: Int, body: String) = route(path) {
            val bytes = body.toByteArray()
            // In this server API a length of -1 means no body follows, while 0 would mean a
            // chunked body, so an empty body is sent as -1.
            it.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) it.responseBody.write(bytes)
        }

        // stop(0) returns without waiting for exchanges in progress.
        override fun close() = server.stop(0)
    }

    /** A DNS responder on 127.0.0.1:53: each query gets its id back with [a] A or [aaaa] AAAA records. */
    class Dns(private val a: Int = 1, private val aaaa: Int = 1) : AutoCloseable {
        /**
         * Binding port 53 fails if something already holds it.
         */
        private val socket = DatagramSocket(53, loopback)
        /**
         * Each question is recorded as its name and query type before any answer, so tests can
         * check what was asked even in silent mode.
         */
        val questions = LinkedBlockingQueue<Pair<String, Int>>()

        @Volatile
        var silent = false

        init {
            // Any error in one exchange, including a malformed query, is swallowed and the loop
            // goes on; closing the socket makes receive throw and the loop exit.
            thread(isDaemon = true) { while (!socket.isClosed) runCatching { answer() } }
        }

        private fun answer() {
            val buf = ByteArray(512)
            val query = DatagramPacket(buf, buf.size).also { socket.receive(it) }
            // The question starts right after the 12-byte DNS header, and the name is read as
            // length-prefixed labels up to a zero byte.
            var at = 12
            val labels = mutableListOf<String>()
            while (buf[at].toInt() != 0) {
                labels += String(buf, at + 1, buf[at].toInt())
                at += buf[at] + 1
            }
            // at now points at the name's zero terminator, so the two bytes after it form the
            // query type.
            val type = ((buf[at + 1].toInt() and 0xff) shl 8) or (buf[at + 2].toInt() and 0xff)
            questions += labels.joinToString(".") to type
            // In silent mode the question is logged but no reply is sent, so the client waits
            // until its timeout.
            if (silent) return
            val (count, size) = when (type) {
                1 -> a to 4
                28 -> aaaa to 16
                else -> 0 to 0
            }
            val out = ByteArrayOutputStream()
            // The reply starts with the query's own two-byte id so the client can match it.
            out.write(buf, 0, 2)
            // The answer count is written into a single byte, so only its low eight bits reach the
            // reply.
            out.write(byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, count.toByte(), 0, 0, 0, 0))
            // Copies the question back from offset 12 through the zero byte plus four more bytes,
            // so at + 5 - 12 bytes in all.
            out.write(buf, 12, at + 5 - 12)
            repeat(count) {
                out.write(byteArrayOf(0xC0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, size.toByte()))
                out.write(ByteArray(size) { i -> if (i == 0) 127 else 1 })
            }
            socket.send(DatagramPacket(out.toByteArray(), out.size(), query.socketAddress))
        }

        override fun close() = socket.close()
    }

    /** Gives the active network these transports and INTERNET, and NOT_VPN unless [notVpn] is false. */
    fun activeNetwork(context: Context, vararg transports: Int, notVpn: Boolean = true) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        transports.forEach { caps.addTransportType(it) }
        if (!notVpn) caps.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        // Replaces the capabilities of whichever network is active, so each call overwrites the
        // previous one rather than adding to it.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps.build())
    }

    /** A channel server that answers: it accepts and closes every connection. */
    fun liveServer(): ServerSocket = ServerSocket(0, 50, loopback).also { server ->
        thread(isDaemon = true) { while (true) runCatching { server.accept().close() }.onFailure { if (server.isClosed) return@thread } }
    }

    /** A port where nothing listens. */
    fun deadPort(): Int = LocalSocks.freePort()

    /** A listener whose backlog is full: connecting to it stays silent until the timeout. */
    fun silentServer(port: Int = 0, address: InetAddress = loopback): Pair<ServerSocket, List<Socket>> {
        // A backlog of 1 on a socket that never accepts lets only a few connections queue; the
        // loop below fills that queue.
        val server = ServerSocket(port, 1, address)
        val held = mutableListOf<Socket>()
        while (true) {
            val s = Socket()
            // Connects with a 300 ms timeout until a connect fails: once the backlog is full,
            // further connects hang and time out, which ends the loop. The held sockets keep the
            // queue full, so callers close them first and then the server.
            if (runCatching { s.connect(InetSocketAddress(address, server.localPort), 300) }.isFailure) break
            held += s
        }
        return server to held
    }
}
