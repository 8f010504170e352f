/*
 * Runs the mieru core binary, shipped as a native library, as a child process that exposes a
 * SOCKS5 entry on a loopback port. start writes a client config into filesDir, launches the
 * binary, drains its output and waits for the port to open. The single process and port it sets
 * are shared object state that stop clears. probe runs its own core in a temporary cache directory
 * and sends one request through it, leaving that state alone. clientConfig builds the JSON that
 * both paths hand to launch.
 */
package app.portkey

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.nio.file.Files

/**
 * Мост к ядру mieru: ядро запускается с локальным SOCKS5-входом.
 */
object Mieru {
    private const val TAG = "Marauders"

    /**
     * Holds only the core started by start; probe processes are never stored here.
     */
    @Volatile private var process: Process? = null
    /**
     * Stays 0 until the core has opened its port, and goes back to 0 in stop.
     */
    @Volatile var port = 0
        private set

    val running: Boolean get() = process?.isAlive == true

    /** Поднять ядро на свежем порту и дождаться, пока оно откроет этот порт. */
    fun start(context: Context, channel: Channel): Int {
        // Kills any previous core first, so at most one core from start exists at a time.
        stop()
        val socksPort = LocalSocks.freePort()
        val dir = File(context.filesDir, "mieru").apply { mkdirs() }
        val config = File(dir, "config.json")
        config.writeText(clientConfig(channel.config, socksPort, SingBox.credentials(context)).toString())
        val binary = File(context.applicationInfo.nativeLibraryDir, "libmieru.so")
        if (!binary.exists()) error("бинарник mieru не найден: ${binary.absolutePath}")

        val started = launch(binary, config, dir)
        process = started
        // Вывод ядра читаем фоном
        Thread({
            runCatching {
                started.inputStream.bufferedReader().forEachLine { }
            }
        }, "mieru-log").start()

        if (!LocalSocks.waitForPort(socksPort, 12_000, started)) {
            // exitValue throws while the process is alive, so a failure runCatching reports the
            // core as still running.
            val code = runCatching { started.exitValue().toString() }.getOrDefault("ещё жив")
            // Kills the core and resets the shared state before throwing, so a failed start leaves
            // nothing behind.
            stop()
            error("mieru не открыл порт $socksPort (код выхода: $code)")
        }
        port = socksPort
        Log.i(TAG, "mieru поднят на 127.0.0.1:$socksPort для канала ${channel.id}")
        return socksPort
    }

    fun stop() {
        process?.let {
            // isAlive is checked right after destroy, with no wait, so a core that is slow to exit
            // is also force-killed.
            runCatching { it.destroy() }
            if (it.isAlive) runCatching { it.destroyForcibly() }
            Log.i(TAG, "mieru остановлен")
        }
        process = null
        port = 0
    }

    /**
     * Проба канала: поднять отдельное ядро во временной папке и пропустить
     * запрос через его вход. Отдельно от [start].
     */
    fun probe(context: Context, channel: Channel, url: String, timeoutMs: Int, slot: Int = 0): Pair<Long, String> {
        val socksPort = LocalSocks.freePort()
        val credentials = SingBox.credentials(context)
        // Each probe gets its own fresh directory under the slot prefix, so parallel probes never
        // share a config file.
        val dir = Files.createTempDirectory(context.cacheDir.toPath(), "mieru-probe-$slot-").toFile()
        val config = File(dir, "config.json")
        val binary = File(context.applicationInfo.nativeLibraryDir, "libmieru.so")
        // Unlike start, a missing binary is reported as a -1 result rather than thrown.
        if (!binary.exists()) { dir.deleteRecursively(); return -1L to "ядро mieru не установлено" }
        val started = runCatching {
            config.writeText(clientConfig(channel.config, socksPort, credentials).toString())
            launch(binary, config, dir)
        }.getOrElse { dir.deleteRecursively(); throw it }
        val tail = LocalSocks.Tail().apply { watch(started, "mieru") }
        try {
            if (!LocalSocks.waitForPort(socksPort, timeoutMs.toLong(), started)) {
                return -1L to ("ядро не поднялось" + tail.suffix())
            }
            val parsed = URL(url)
            val path = parsed.path.ifEmpty { "/" }
            val (ms, sample) = LocalSocks.probeThrough(socksPort, credentials, parsed.host, path, timeoutMs, parsed.port)
            // Core output is appended only to a non-empty sample.
            return ms to if (sample.isNotEmpty()) sample + tail.suffix() else sample
        } finally {
            // Runs on every exit after launch, including the early return, so the core and its
            // directory never outlive the probe.
            runCatching { started.destroyForcibly() }
            runCatching { dir.deleteRecursively() }
        }
    }

    private fun launch(binary: File, config: File, dir: File): Process =
        ProcessBuilder(binary.absolutePath, "run")
            .apply {
                // The core reads its config from this variable. HOME and XDG_CONFIG_HOME point
                // into the same working directory, which for probes is deleted afterwards.
                environment()["MIERU_CONFIG_JSON_FILE"] = config.absolutePath
                environment()["HOME"] = dir.absolutePath
                environment()["XDG_CONFIG_HOME"] = dir.absolutePath
                redirectErrorStream(true)
            }
            .start()

    private fun clientConfig(source: JSONObject, socksPort: Int, credentials: Pair<String, String>): JSONObject {
        val ip = source.optString("server")
        require(ip.isNotEmpty()) { "в канале mieru нет адреса сервера" }
        return JSONObject().apply {
            put(
                "profiles",
                JSONArray().put(
                    JSONObject().apply {
                        put("profileName", "portkey")
                        put(
                            "user",
                            JSONObject().apply {
                                put("name", source.optString("username"))
                                put("password", source.optString("password"))
                            },
                        )
                        put(
                            "servers",
                            JSONArray().put(
                                JSONObject().apply {
                                    put("ipAddress", ip)
                                    put(
                                        "portBindings",
                                        JSONArray().put(
                                            JSONObject().apply {
                                                put("port", source.optInt("port", 2096))
                                                put("protocol", source.optString("protocol").ifEmpty { "TCP" })
                                            },
                                        ),
                                    )
                                },
                            ),
                        )
                        put("mtu", source.optInt("mtu", 1400))
                    },
                ),
            )
            // Must match the profileName set above, or no profile is selected.
            put("activeProfile", "portkey")
            // rpcPort берём отдельный свободный порт
            put("rpcPort", LocalSocks.freePort())
            put("socks5Port", socksPort)
            // Puts the inbound behind the same username and password that probeThrough is given.
            put(
                "socks5Authentication",
                JSONArray().put(
                    JSONObject()
                        .put("user", credentials.first)
                        .put("password", credentials.second),
                ),
            )
            put("loggingLevel", "ERROR")
        }
    }
}
