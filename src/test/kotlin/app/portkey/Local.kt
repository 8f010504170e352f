package app.portkey

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** Servers on this machine standing in for those the code dials (names come from the test hosts file). */
object Local {
    val fixtures = File(System.getProperty("fixtures"))
    val cores: String = System.getProperty("cores")
    private val loopback = InetAddress.getLoopbackAddress()

    /** An HTTPS server on 127.0.0.1:[port] with the test certificate; /generate_204 answers 204. */
    class Https(port: Int = 443) : AutoCloseable {
        private val server = HttpsServer.create(InetSocketAddress(loopback, port), 64)

        init {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(KeyStore.getInstance(File(fixtures, "tls-server.jks"), "storepass".toCharArray()), "storepass".toCharArray())
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            reply("/generate_204", 204, "")
            server.start()
        }

        fun route(path: String, handler: (HttpExchange) -> Unit) {
            server.createContext(path) { exchange -> exchange.use(handler) }
        }

        fun reply(path: String, code: Int, body: String) = route(path) {
            val bytes = body.toByteArray()
            it.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) it.responseBody.write(bytes)
        }

        override fun close() = server.stop(0)
    }

    /** A channel server that answers: it accepts and closes every connection. */
    fun liveServer(): ServerSocket = ServerSocket(0, 50, loopback).also { server ->
        thread(isDaemon = true) { while (true) runCatching { server.accept().close() }.onFailure { if (server.isClosed) return@thread } }
    }

    /** A port where nothing listens. */
    fun deadPort(): Int = LocalSocks.freePort()

    /** A listener whose backlog is full: connecting to it stays silent until the timeout. */
    fun silentServer(port: Int = 0, address: InetAddress = loopback): Pair<ServerSocket, List<Socket>> {
        val server = ServerSocket(port, 1, address)
        val held = mutableListOf<Socket>()
        while (true) {
            val s = Socket()
            if (runCatching { s.connect(InetSocketAddress(address, server.localPort), 300) }.isFailure) break
            held += s
        }
        return server to held
    }
}
