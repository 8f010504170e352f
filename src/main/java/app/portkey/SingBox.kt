package app.portkey

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.security.SecureRandom

// Запускает sing-box как локальный SOCKS-прокси (`mixed`-inbound на loopback)
// для каналов, а также для проб — по одному ядру на канал или общим ядром.
object SingBox {

    private const val PREFS = "marauders"

    // Локальные учётные данные для нашего loopback-SOCKS: генерируются один раз
    // и хранятся в SharedPreferences, все `mixed`-inbound'ы требуют их.
    private const val KEY_USER = "socks_user"
    private const val KEY_PASS = "socks_pass"
    fun credentials(ctx: Context): Pair<String, String> {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored pair is reused only when both the user and the password are present. If
        // either one is missing, a new pair is generated and both keys are overwritten.
        p.getString(KEY_USER, null)?.let { u -> p.getString(KEY_PASS, null)?.let { w -> return u to w } }
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val rnd = SecureRandom()
        // Draws from 62 letters and digits with SecureRandom. The user gets 10 characters and the
        // password gets 24.
        fun gen(n: Int) = (1..n).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
        val u = gen(10); val w = gen(24)
        p.edit().putString(KEY_USER, u).putString(KEY_PASS, w).apply()
        return u to w
    }

    @Volatile
    private var process: Process? = null

    @Volatile
    var port: Int = 0
        private set

    /** sing-box сейчас запущен: только спрашиваем, жив ли процесс. */
    val running: Boolean
        get() = process?.isAlive == true
    private const val TAG = "Marauders"

    /** Свободный loopback-порт. */
    private fun freePort(): Int = LocalSocks.freePort()

    /**
     * Поднять sing-box, слушающий на loopback `mixed`-SOCKS, для канала.
     * Возвращает SOCKS-порт. В `ch.config` вшиваем свой `inbounds` на
     * выбранном порту, пишем это как configfile, запускаем
     * `sing-box run -c` и ждём, пока порт не начнёт слушать.
     */
    fun start(ctx: Context, ch: Channel): Int {
        // Only one core is tracked in `process`, so the previous core is killed before a new port
        // is picked.
        stop()
        val socksPort = freePort()
        val cfgDir = File(ctx.filesDir, "singbox").apply { mkdirs() }
        val cfgFile = File(cfgDir, "config.json")
        // The config has a fixed path and is overwritten on every start.
        cfgFile.writeText(withLocalSocks(ch, socksPort, credentials(ctx)).toString())

        val bin = File(ctx.applicationInfo.nativeLibraryDir, "libsingbox.so")
        check(bin.exists()) { "бинарник sing-box не найден: ${bin.absolutePath}" }
        check(bin.canExecute()) { "бинарник sing-box не исполняемый" }

        val p = ProcessBuilder(bin.absolutePath, "run", "-c", cfgFile.absolutePath, "-D", cfgDir.absolutePath)
            .redirectErrorStream(true) // объединить stderr и stdout
            .start()
        // This must be assigned before the wait below. Called without a process, waitForPort
        // watches `process`.
        process = p
        // вычитывать вывод, чтобы процесс не завис на заполненном pipe,
        // не блокируя ожидание порта ниже.
        Thread({ runCatching { p.inputStream.bufferedReader().forEachLine { } } }, "singbox-log").start()

        if (!waitForPort(socksPort, 10_000)) {
            // exitValue throws while the process is still running, and runCatching turns that into
            // the "still alive" text.
            val why = runCatching { p.exitValue().toString() }.getOrDefault("ещё жив")
            stop()
            throw IllegalStateException("sing-box не открыл порт $socksPort (код выхода: $why)")
        }
        // `port` changes only after the core is listening. A failed start leaves it at 0.
        port = socksPort
        Log.i(TAG, "sing-box поднят на 127.0.0.1:$socksPort для канала ${ch.id}")
        return socksPort
    }

    fun stop() {
        process?.let {
            runCatching { it.destroy() }
            // destroy does not wait for the process to end, so a core that is still alive is
            // killed forcibly.
            if (it.isAlive) runCatching { it.destroyForcibly() }
            Log.i(TAG, "sing-box остановлен")
        }
        process = null
        port = 0
    }

    /**
     * Пробить [url] через отдельное ядро sing-box для одного канала: конфиг
     * канала с loopback-`mixed`-inbound пишется во временный каталог, ядро
     * запускается, после открытия порта делается проба через него, и
     * возвращается (мс, сэмпл-строка). Если ядро не поднялось — -1 и причина.
     * Процесс и каталог убираются в любом случае.
     */
    fun probe(ctx: Context, ch: Channel, url: String, timeoutMs: Int, slot: Int = 0): Pair<Long, String> {
        val socksPort = freePort()
        val secret = credentials(ctx)
        // A separate temporary directory with the slot in its name, so parallel probes never share
        // a config or working directory.
        val dir = Files.createTempDirectory(ctx.cacheDir.toPath(), "singbox-probe-$slot-").toFile()
        val cfgFile = File(dir, "${ch.id}.json")
        val bin = File(ctx.applicationInfo.nativeLibraryDir, "libsingbox.so")
        val p = runCatching {
            cfgFile.writeText(withLocalSocks(ch, socksPort, secret).toString())
            ProcessBuilder(bin.absolutePath, "run", "-c", cfgFile.absolutePath, "-D", dir.absolutePath)
                .redirectErrorStream(true).start()
        }.getOrElse { dir.deleteRecursively(); throw it }
        val tail = LocalSocks.Tail().also { it.watch(p, "singbox") }
        try {
            // The probe's own process is passed, so a dead probe core ends the wait early and does
            // not depend on the core from start().
            if (!waitForPort(socksPort, timeoutMs.toLong(), p)) {
                return -1L to "ядро не поднялось" + tail.suffix()
            }
            val u = URL(url)
            val (ms, sample) = LocalSocks.probeThrough(
                socksPort, secret, u.host, u.path.ifEmpty { "/" }, timeoutMs, u.port)
            // The core's output tail is appended only to a non-empty sample.
            return ms to (if (sample.isNotEmpty()) sample + tail.suffix() else sample)
        } finally {
            // Runs on every exit, including a URL parse error after the core is already up.
            runCatching { p.destroyForcibly() }
            runCatching { dir.deleteRecursively() }
        }
    }

    /**
     * Одно общее ядро sing-box на несколько каналов: у каждого канала свой
     * loopback-`mixed`-порт, конфиг лежит во временном каталоге.
     */
    class Shared(
        private val process: Process,
        private val ports: Map<String, Int>,  // id канала -> loopback-порт
        private val credentials: Pair<String, String>,
        private val dir: File,
        private val tail: LocalSocks.Tail,
    ) {
        /** Этот канал поднят здесь? */
        fun serves(ch: Channel): Boolean = ports.containsKey(ch.id)

        /** Проба канала через его loopback-`mixed`-порт общего ядра. */
        fun probe(ch: Channel, url: String, timeoutMs: Int): Pair<Long, String> {
            val port = ports[ch.id] ?: return -1L to "канала нет в общем ядре"
            // A dead shared core gives -1 instead of a socket timeout.
            if (!process.isAlive) return -1L to "общее ядро умерло" + tail.suffix()
            val u = URL(url)
            val (ms, sample) = LocalSocks.probeThrough(
                port, credentials, u.host, u.path.ifEmpty { "/" }, timeoutMs, u.port)
            return ms to (if (sample.isNotEmpty()) sample + tail.suffix() else sample)
        }

        /** Остановить ядро и убрать его каталог. */
        fun stop() {
            runCatching { process.destroyForcibly() }
            runCatching { dir.deleteRecursively() }
        }
    }

    /** Сколько максимум ждём, пока общее ядро начнёт слушать порты. */
    private const val SHARED_START_MS = 3_000L

    /** Поднять общее ядро на [channels]. null, если каналов меньше двух или
     *  старт не удался. */
    fun startShared(ctx: Context, channels: List<Channel>, timeoutMs: Int, slot: Int = 0): Shared? {
        // With fewer than two channels there is nothing to share, so the caller measures one
        // process per channel.
        if (channels.size < 2) return null
        val secret = credentials(ctx)
        val ports = buildMap {
            channels.forEach { put(it.id, LocalSocks.freePort()) }
        }
        // freePort is called independently for each channel and can return the same port twice. A
        // collision abandons the shared core.
        if (ports.values.distinct().size != ports.size) return null
        val dir = runCatching {
            Files.createTempDirectory(ctx.cacheDir.toPath(), "singbox-shared-$slot-").toFile()
        }.getOrNull() ?: return null
        val cfgFile = File(dir, "shared.json")
        val merged = runCatching {
            // Ports are listed in channel order, so index i matches inbound `in-i`.
            mergedProbeConfig(channels, channels.map { ports.getValue(it.id) }, secret)
        }.getOrElse { e ->
            Log.w(TAG, "общий конфиг sing-box не собрался", e)
            dir.deleteRecursively(); return null
        }
        cfgFile.writeText(merged.toString())
        val bin = File(ctx.applicationInfo.nativeLibraryDir, "libsingbox.so")
        val p = runCatching {
            ProcessBuilder(bin.absolutePath, "run", "-c", cfgFile.absolutePath, "-D", dir.absolutePath)
                .redirectErrorStream(true).start()
        }.getOrElse { dir.deleteRecursively(); return null }
        val tail = LocalSocks.Tail().also { it.watch(p, "singbox-общий") }
        // The wait is capped at 3 s per channel. For example, timeoutMs 10000 gives 3000. all()
        // stops at the first port that is not up.
        val timeout = minOf(timeoutMs.toLong(), SHARED_START_MS)
        val up = runCatching {
            channels.all { ch -> LocalSocks.waitForPort(ports.getValue(ch.id), timeout, p) }
        }.getOrDefault(false)
        if (!up) {
            Log.w(TAG, "общее ядро sing-box не поднялось${tail.suffix()} — меряю по процессу на канал")
            runCatching { p.destroyForcibly() }
            runCatching { dir.deleteRecursively() }
            return null
        }
        Log.i(TAG, "общее ядро sing-box поднято на ${channels.size} каналов")
        return Shared(p, ports, secret, dir, tail)
    }

    /**
     * Собрать один конфиг sing-box для нескольких каналов: у каждого свой
     * `mixed`-inbound `in-<i>` на своём порту под [credentials], теги и
     * `detour` его аутбаундов получают префикс `c<i>-`, а правило маршрута
     * направляет inbound в первый аутбаунд канала. `final` — первый аутбаунд
     * первого канала, у которого они есть.
     */
    internal fun mergedProbeConfig(
        channels: List<Channel>, ports: List<Int>, credentials: Pair<String, String>,
    ): JSONObject {
        require(channels.size == ports.size) { "портов не столько же, сколько каналов" }
        val inbounds = JSONArray()
        val outbounds = JSONArray()
        val rules = JSONArray()
        var first: String? = null
        channels.forEachIndexed { i, ch ->
            inbounds.put(JSONObject()
                .put("type", "mixed").put("tag", "in-$i")
                .put("listen", "127.0.0.1").put("listen_port", ports[i])
                .put("users", JSONArray().put(JSONObject()
                    .put("username", credentials.first).put("password", credentials.second))))
            // A channel without outbounds still gets an inbound but no rule, so its traffic goes
            // to `final`.
            val obs = ch.config.optJSONArray("outbounds") ?: JSONArray()
            var firstTag: String? = null
            for (k in 0 until obs.length()) {
                val o = obs.optJSONObject(k) ?: continue
                // A copy, so the channel's own config is not changed by the renaming.
                val e = JSONObject(o.toString())
                // An untagged outbound gets its index. For example, in channel 1 the tag "proxy"
                // becomes "c1-proxy" and the untagged third entry becomes "c1-out-2".
                val tag = e.optString("tag").ifEmpty { "out-$k" }
                e.put("tag", "c$i-$tag")
                // The detour is renamed the same way, so it still points to an outbound of the
                // same channel.
                e.optString("detour").takeIf { it.isNotEmpty() }?.let { e.put("detour", "c$i-$it") }
                if (firstTag == null) firstTag = e.getString("tag")
                outbounds.put(e)
            }
            if (firstTag != null) {
                if (first == null) first = firstTag
                rules.put(JSONObject()
                    .put("inbound", JSONArray().put("in-$i"))
                    .put("action", "route").put("outbound", firstTag))
            }
        }
        // `final` is omitted when no channel has outbounds.
        val route = JSONObject().put("rules", rules).apply { first?.let { put("final", it) } }
        return JSONObject()
            .put("log", JSONObject().put("level", "error"))
            .put("inbounds", inbounds).put("outbounds", outbounds).put("route", route)
    }

    private fun withLocalSocks(ch: Channel, port: Int, credentials: Pair<String, String>): JSONObject {
        // Works on a copy. Any inbounds in the channel config are replaced entirely by the single
        // loopback one.
        val cfg = JSONObject(ch.config.toString())
        cfg.put("inbounds", JSONArray().put(
            JSONObject()
                .put("type", "mixed")
                .put("tag", "socks-in")
                .put("listen", "127.0.0.1")
                .put("listen_port", port)
                .put("users", JSONArray().put(JSONObject()
                    .put("username", credentials.first).put("password", credentials.second)))
        ))
        // Other fields of an existing `log` are kept, and only the level is forced.
        val log = cfg.optJSONObject("log") ?: JSONObject().also { cfg.put("log", it) }
        log.put("level", "error")
        return cfg
    }

    /** Ждём, пока порт начнёт слушать; [which] — процесс ядра, по умолчанию текущий. */
    private fun waitForPort(port: Int, timeoutMs: Long, which: Process? = null): Boolean =
        LocalSocks.waitForPort(port, timeoutMs, which ?: process)
}
