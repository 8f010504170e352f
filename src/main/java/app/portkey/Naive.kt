package app.portkey

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.nio.file.Files

/**
 * Мост к ядру naive: ядро запускается на config.json с локальным SOCKS5-входом.
 */
object Naive {

    @Volatile private var process: Process? = null

    /** Поднять ядро для туннеля на свежем порту и дождаться, пока оно откроет этот порт. */
    fun start(context: Context, channel: Channel): Int {
        stop()
        val socksPort = LocalSocks.freePort()
        val dir = File(context.filesDir, "naive").apply { mkdirs() }
        val config = File(dir, "config.json")
        config.writeText(clientConfig(channel.config, socksPort, SingBox.credentials(context)).toString())
        val binary = File(context.applicationInfo.nativeLibraryDir, "libnaive.so")
        if (!binary.exists()) error("бинарник naive не найден: ${binary.absolutePath}")

        val started = launch(binary, config, dir)
        process = started
        Thread({ runCatching { started.inputStream.bufferedReader().forEachLine { } } }, "naive-log").start()
        if (!LocalSocks.waitForPort(socksPort, 12_000, started)) {
            val code = runCatching { started.exitValue().toString() }.getOrDefault("ещё жив")
            stop()
            error("naive не открыл порт $socksPort (код выхода: $code)")
        }
        return socksPort
    }

    fun stop() {
        process?.let {
            runCatching { it.destroy() }
            if (it.isAlive) runCatching { it.destroyForcibly() }
        }
        process = null
    }

    /** Проба канала через отдельное ядро во временной папке, как у [Mieru.probe]. */
    fun probe(context: Context, channel: Channel, url: String, timeoutMs: Int): Pair<Long, String> {
        val binary = File(context.applicationInfo.nativeLibraryDir, "libnaive.so")
        if (!binary.exists()) return -1L to "ядро naive не установлено"
        val socksPort = LocalSocks.freePort()
        val credentials = SingBox.credentials(context)
        val dir = Files.createTempDirectory(context.cacheDir.toPath(), "naive-probe-").toFile()
        val config = File(dir, "config.json")
        val started = runCatching {
            config.writeText(clientConfig(channel.config, socksPort, credentials).toString())
            launch(binary, config, dir)
        }.getOrElse { dir.deleteRecursively(); throw it }
        val tail = LocalSocks.Tail().apply { watch(started, "naive") }
        try {
            if (!LocalSocks.waitForPort(socksPort, timeoutMs.toLong(), started)) {
                return -1L to ("ядро не поднялось" + tail.suffix())
            }
            val parsed = URL(url)
            val (ms, sample) = LocalSocks.probeThrough(socksPort, credentials, parsed.host, parsed.path.ifEmpty { "/" }, timeoutMs, parsed.port)
            return ms to if (sample.isNotEmpty()) sample + tail.suffix() else sample
        } finally {
            runCatching { started.destroyForcibly() }
            runCatching { dir.deleteRecursively() }
        }
    }

    private fun launch(binary: File, config: File, dir: File): Process =
        ProcessBuilder(binary.absolutePath, config.absolutePath)
            .directory(dir)
            .redirectErrorStream(true)
            .start()

    /** Конфиг naive: вход `listen`, сервер `proxy`, и где адрес сервера не его имя — правило резолвера. */
    private fun clientConfig(source: JSONObject, socksPort: Int, credentials: Pair<String, String>): JSONObject {
        val host = source.optString("host")
        val server = source.optString("server")
        val user = "${source.optString("username")}:${source.optString("password")}"
        return JSONObject()
            .put("listen", "socks://${credentials.first}:${credentials.second}@127.0.0.1:$socksPort")
            .put("proxy", "https://$user@$host:${source.optInt("port", 443)}")
            .apply { if (server.isNotEmpty() && server != host) put("host-resolver-rules", "MAP $host $server") }
    }
}
