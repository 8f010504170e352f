/*
 * Measures proxy channels and checks the health of the network and tunnel. pingAll runs one
 * measurement at a time behind the measuring lock and a cancellation epoch. It probes non-xray
 * channels in parallel with staggered starts, then xray channels in rounds batched through the
 * embedded core. It then asks silent batch members once more, fills in channels built from doors
 * using their doors' results, and records and reports what it found. Results collect in a map
 * keyed by channel id, and only while the deadline holds and the run is still current. Other
 * helpers find the non-VPN network, classify failures so arrangeByFault can reorder candidates,
 * and test the live tunnel with TLS probes, traffic counters, DNS queries and downloads.
 */
package app.portkey

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reorders failover candidates after a diagnosis. Only ENTRY_DEAD or TRANSPORT_DEAD, with a known
 * current channel whose addresses can be read, changes anything; every other case returns the list
 * unchanged. Example: A and B on address x, C on y, current A gives [C] for ENTRY_DEAD and [B, C]
 * for TRANSPORT_DEAD.
 */
fun arrangeByFault(channels: List<Channel>, currentId: String?, fault: Fault): List<Channel> {
    if (fault == Fault.ENTRY_DEAD || fault == Fault.TRANSPORT_DEAD) {
        if (currentId != null) {
            val current = channels.firstOrNull { it.id == currentId }
            if (current != null) {
                // Channels sharing a server address with the current one.
                // A failure reading the addresses counts as no addresses.
                val dud = runCatching { current.serverAddresses().toSet() }.getOrDefault(emptySet())
                if (dud.isNotEmpty()) {
                    // tainted and clean both keep input order. The current channel lands in
                    // tainted when its addresses read twice without error. A channel whose
                    // addresses throw counts as clean.
                    val (tainted, clean) = channels.partition { runCatching { it.serverAddresses().any(dud::contains) }.getOrDefault(false) }
                    // For TRANSPORT_DEAD, channels on the same address are kept and go first,
                    // minus the current one, followed by the channels on other addresses.
                    return when (fault) {
                        // Prefer channels sharing no address; if there are none, keep the original order.
                        Fault.ENTRY_DEAD -> clean.ifEmpty { channels }
                        else -> tainted.filter { it.id != current.id } + clean
                    }
                }
            }
        }
    }
    return channels
}

object Probes {
    private const val TAG = "Marauders"

    /**
     * Allows one measurement at a time. pingAll takes it with a tryLock bounded by the deadline,
     * while withMeasurementLock blocks until it gets it.
     */
    val measuring: ReentrantLock = ReentrantLock()

    /**
     * Bumped by cancelMeasurements. A measurement reads it on entry and stops counting as current
     * once the value differs.
     */
    private val measurementEpoch = AtomicLong()

    @Volatile
    private var measurementOwner: Thread? = null

    fun cancelMeasurements() {
        // The epoch is bumped before the interrupt, so every later stillCurrent check of the
        // running measurement fails even if the interrupt lands between checks.
        measurementEpoch.incrementAndGet()
        val owner = measurementOwner
        // The calling thread is never interrupted, so cancelling from the measuring thread itself
        // leaves its own interrupt flag alone.
        if (owner != null && owner !== Thread.currentThread()) owner.interrupt()
        LocalSocks.cancelProbes()
    }

    /**
     * Waits without a time limit, unlike pingAll's tryLock. The lock is released even when block
     * throws.
     */
    internal inline fun <T> withMeasurementLock(block: () -> T): T {
        measuring.lock()
        try {
            return block()
        } finally {
            measuring.unlock()
        }
    }

    /**
     * Reason given to every channel when the overall deadline runs out, including when the lock
     * could not be taken in time.
     */
    const val DEADLINE_EXCEEDED = "общий срок замера истёк"

    /**
     * Reason given to xray channels skipped because the core was not granted.
     */
    const val NOT_MEASURED = "не мерился: ядро занято боем"

    /**
     * Minimum spacing between measurements that cooldownLeft reports. Only markMeasured moves the
     * reference time.
     */
    private const val MIN_INTERVAL_MS = 45_000L

    /**
     * Default total budget for pingAll. Waiting for the lock, every wave, every retry and every
     * pause all come out of these 85 s.
     */
    private const val MEASURE_DEADLINE_MS = 85_000L

    /**
     * Wall-clock milliseconds of the last markMeasured call, zero until the first one.
     */
    @Volatile private var lastMeasured = 0L

    /**
     * Ports tried in this order against an entry address, each with a 2 s connect timeout.
     */
    private val ENTRY_PORTS = listOf(80, 22)

    private const val ENTRY_TIMEOUT_MS = 2_000

    private val FOREIGN = listOf("", "")

    fun cooldownLeft(): Long {
        val elapsed = System.currentTimeMillis() - lastMeasured
        // Rounds up to whole seconds: 44,001 ms elapsed leaves 999 ms, reported as 1. A full
        // interval or more returns 0.
        return if (elapsed >= MIN_INTERVAL_MS) 0 else (MIN_INTERVAL_MS - elapsed + 999) / 1000
    }

    fun markMeasured() {
        lastMeasured = System.currentTimeMillis()
    }

    private const val GAP_MIN_MS = 180L

    private const val GAP_MAX_MS = 420L

    /**
     * Random spacing between waves of 180 to 419 ms, because the upper bound of nextInt is
     * exclusive.
     */
    private fun gap(): Long = GAP_MIN_MS + SecureRandom().nextInt((GAP_MAX_MS - GAP_MIN_MS).toInt())

    private const val PROBE_HOST = "cp.cloudflare.com"

    private const val PROBE_PATH = "/generate_204"

    private const val PROBE_URL = "https://$PROBE_HOST$PROBE_PATH"

    /**
     * Largest group sent to the core in one pingBatch call; larger rounds are split.
     */
    private const val MAX_BATCH = 5

    /**
     * Cap on how many silent batch members are asked again.
     */
    private const val MAX_RETRIES = 3

    fun pingXray(
        context: Context,
        channels: List<Channel>,
        timeoutSec: Int = PROBE_TIMEOUT_SEC,
    ): List<Probe> {
        // Non-xray channels are dropped, so the result can be shorter than the input and follows
        // round order, not input order.
        val xray = channels.filter { it.isXray }
        if (xray.isEmpty()) return emptyList()
        val dir = batchDir(context)
        val probes = mutableListOf<Probe>()
        // Uses width 1, so each host gives at most one channel per round, and rounds run one after
        // another with a random gap.
        rounds(xray).forEachIndexed { i, round ->
            if (i > 0) runCatching { Thread.sleep(gap()) }
            probes.addAll(pingXrayRound(context, round, timeoutSec, dir))
        }
        return probes
    }

    /**
     * Makes a fresh config directory for one measurement under cache/probe. It first deletes
     * sibling directories last modified more than an hour ago; failures during this cleanup are
     * ignored.
     */
    private fun batchDir(context: Context): File {
        val base = File(context.cacheDir, "probe")
        base.mkdirs()
        runCatching {
            val horizon = System.currentTimeMillis() - 3_600_000L
            base.listFiles()?.forEach { f ->
                if (f.isDirectory && f.lastModified() < horizon) f.deleteRecursively()
            }
        }
        // Millisecond time plus a random number below 2^20 keeps calls made close together from
        // sharing a folder.
        val dir = File(base, "${System.currentTimeMillis()}-${SecureRandom().nextInt(1 shl 20)}")
        dir.mkdirs()
        return dir
    }

    // Per host at most `width` channels a round, never two channels with the same handshake name in one round.
    internal fun rounds(channels: List<Channel>, width: Int = 1): List<List<Channel>> {
        val byHost = LinkedHashMap<String, MutableList<Channel>>()
        for (channel in channels) {
            // A channel with no address is keyed by its own id, so it forms a host of its own.
            // serverAddresses is not wrapped here, so a throw reaches the caller.
            val host = channel.serverAddresses().firstOrNull() ?: channel.id
            byHost.getOrPut(host) { ArrayList() }.add(channel)
        }
        // Each host becomes a list of queues, one per handshake name in first-seen order. A name
        // that fails to read falls into the "" queue.
        val hostQueues = byHost.values.map { list ->
            val byName = LinkedHashMap<String, MutableList<Channel>>()
            for (channel in list) {
                val name = runCatching { channel.handshakeName() }.getOrDefault("")
                byName.getOrPut(name) { ArrayList() }.add(channel)
            }
            byName.values.toList()
        }
        val oneHost = width.coerceAtLeast(1)
        val result = mutableListOf<List<Channel>>()
        // Each round takes at least the head of the first non-empty queue, because namesUsed
        // starts empty, so the loop ends once every queue drains. Example with width 1: A and B on
        // host h1 and C on h2, all named n, give [A], [B], [C]. With three different names the
        // first round is [A, C].
        while (true) {
            val round = mutableListOf<Channel>()
            val namesUsed = LinkedHashSet<String>()
            for (host in hostQueues) {
                var taken = 0
                for (queue in host) {
                    if (taken >= oneHost) break
                    val channel = queue.firstOrNull() ?: continue
                    val name = runCatching { channel.handshakeName() }.getOrDefault("")
                    // An empty name never blocks, so channels without a readable handshake name
                    // are limited only by width.
                    if (name.isNotEmpty() && !namesUsed.add(name)) continue
                    // A blocked channel stays at the head of its queue, and the loop moves on to
                    // the host's next queue.
                    queue.removeAt(0)
                    round.add(channel)
                    taken++
                }
            }
            if (round.isEmpty()) return result
            result.add(round)
        }
    }

    private const val BUDGET_FACTOR = 4

    private const val BUDGET_FLOOR_MS = 1_200L

    private const val HOPELESS_PROBE_TIMEOUT_SEC = 2

    private const val FAILING_PROBE_TIMEOUT_SEC = 2

    /**
     * Gives the seconds allowed for one xray channel. A hopeless or currently failing channel gets
     * at most 2 s. A channel with no remembered delay gets full. Any other gets four times its
     * usual delay, at least 1.2 s, rounded up and capped at full. Example: full 4 and usual 250 ms
     * give 1,200 ms, so 2 s; usual 900 ms gives 3,600 ms, so 4 s.
     */
    internal fun probeBudgetSeconds(full: Int, hopeless: Boolean, fails: Int, usualMs: Long): Int {
        if (full <= 0) return 0
        if (hopeless) return minOf(full, HOPELESS_PROBE_TIMEOUT_SEC)
        if (fails >= 1) return minOf(full, FAILING_PROBE_TIMEOUT_SEC)
        if (usualMs <= 0L) return full
        return minOf(full, ((maxOf(BUDGET_FLOOR_MS, usualMs * BUDGET_FACTOR) + 999) / 1000).toInt().coerceAtLeast(1))
    }

    /**
     * Cumulative start offsets: the first is 0 and each later one adds a fresh gap, so three
     * entries give [0, g1, g1+g2]. A negative count gives an empty list.
     */
    internal fun staggerOffsets(count: Int): List<Long> {
        val offsets = ArrayList<Long>(count.coerceAtLeast(0))
        var at = 0L
        for (i in 0 until count.coerceAtLeast(0)) {
            if (i > 0) at += gap()
            offsets.add(at)
        }
        return offsets
    }

    // One offset per channel: every channel of a wave starts with its wave's offset.
    internal fun waveOffsets(waves: List<List<Channel>>): List<Long> {
        val offsets = staggerOffsets(waves.size)
        // Waves of sizes 2 and 1 give [0, 0, g]. This matches the flattened order in which
        // pingAllLocked submits the side wave.
        return waves.flatMapIndexed { i, wave -> wave.map { offsets[i] } }
    }

    // The channels that each carry exactly one of this channel's doors, or null when some door has none.
    internal fun deriveDoors(channel: Channel, all: List<Channel>): List<Channel>? {
        // A channel needs at least two doors to be derived. A failure to read doors counts as
        // none, both for this channel and for every candidate.
        val doors = runCatching { channel.doors() }.getOrDefault(emptyList())
        if (doors.size < 2) return null
        // A candidate must be another channel carrying exactly that one door; the first match in
        // list order wins. A single door without a match returns null for the whole channel.
        val found = doors.map { door ->
            all.firstOrNull {
                it.id != channel.id &&
                    runCatching { it.doors() }.getOrDefault(emptyList()) == listOf(door)
            } ?: return null
        }
        // A door listed twice matches the same channel twice; that channel appears only once in
        // the result.
        return found.distinctBy { it.id }
    }

    /**
     * Probes a round through the core. One channel goes through probeOne, more than MAX_BATCH are
     * split and handled chunk by chunk, and otherwise one pingBatch call covers them all. Example:
     * 12 channels run as 5, 5 and 2.
     */
    private fun pingXrayRound(context: Context, round: List<Channel>, timeoutSec: Int, dir: File): List<Probe> {
        val tuning = Tuning.of(context)
        if (round.size == 1) return listOf(probeOne(dir, round[0], tuning, timeoutSec))
        if (round.size > MAX_BATCH) {
            return round.chunked(MAX_BATCH).flatMap { pingXrayRound(context, it, timeoutSec, dir) }
        }
        val configs = JSONArray()
        for (channel in round) {
            // Config files are named by channel id, so a later round in the same directory
            // overwrites a channel's earlier file.
            val file = File(dir, "${channel.id}.json")
            file.writeText(ConfigBuilder.forProbe(channel, tuning))
            configs.put(JSONObject().put("configPath", file.absolutePath).put("outboundTag", "proxy"))
        }
        // Every config in the batch shares one whole-second timeout and the same probe URL.
        val request = JSONObject().put("configs", configs).put("timeout", timeoutSec).put("url", PROBE_URL)
        val reply = invoke("pingBatch", request)
        // A failed core call marks every channel of the round dead with the same error.
        if (!reply.optBoolean("success", false)) {
            Log.w(TAG, "замер раунда не удался: ошибка ядра")
            return round.map { Probe(it, -1, "ошибка ядра") }
        }
        val results = reply.optJSONObject("data")?.optJSONArray("results")
        // Results are matched to channels by position, so the reply must follow the order of the
        // configs array; a missing entry becomes "no answer".
        return round.mapIndexed { i, channel ->
            val result = results?.optJSONObject(i)
            when {
                result == null -> Probe(channel, -1, "нет ответа")
                result.optBoolean("success", false) -> Probe(channel, result.optLong("delay", -1L))
                else -> Probe(channel, -1, "не отвечает")
            }
        }
    }

    /**
     * Sends the same request shape as a batch, with a single config, and reads only the first
     * result.
     */
    private fun probeOne(dir: File, channel: Channel, tuning: Tuning, timeoutSec: Int): Probe {
        val file = File(dir, "${channel.id}.json")
        val config = ConfigBuilder.forProbe(channel, tuning)
        file.writeText(config)
        val request = JSONObject()
            .put(
                "configs",
                JSONArray().put(JSONObject().put("configPath", file.absolutePath).put("outboundTag", "proxy")),
            )
            .put("timeout", timeoutSec)
            .put("url", PROBE_URL)
        val reply = invoke("pingBatch", request)
        if (!reply.optBoolean("success", false)) {
            Log.w(TAG, "${channel.id} не удался: ошибка ядра")
            return Probe(channel, -1, "ошибка ядра")
        }
        val result = reply.optJSONObject("data")?.optJSONArray("results")?.optJSONObject(0)
        return when {
            result == null -> Probe(channel, -1, "нет ответа")
            result.optBoolean("success", false) -> Probe(channel, result.optLong("delay", -1L))
            else -> Probe(channel, -1, "не отвечает")
        }
    }

    /**
     * Measures channels under the measuring lock and returns one Probe per input channel, in input
     * order. A failed, skipped or unreached channel carries delay -1 and a reason. With
     * stopWhenAlive the run ends once any channel answers. gate must grant the core before any
     * xray channel is probed. continueWhile and cancelMeasurements abort the run, and onProgress
     * sees each result as it is published.
     */
    fun pingAll(
        context: Context,
        channels: List<Channel>,
        timeoutSec: Int = PROBE_TIMEOUT_SEC,
        stopWhenAlive: Boolean = false,
        gate: CoreGate? = null,
        deadline: MonotonicDeadline = MonotonicDeadline.afterMillis(MEASURE_DEADLINE_MS),
        continueWhile: () -> Boolean = { true },
        onProgress: (Probe) -> Unit = {},
    ): List<Probe> {
        // The epoch is read before waiting for the lock, so a cancel issued while this call waits
        // still aborts it once admitted.
        val targetEpoch = measurementEpoch.get()
        val admitted = try {
            val left = deadline.remainingNanos()
            // Waiting for the lock spends the same deadline as the measurement; an expired
            // deadline skips the wait.
            left > 0L && measuring.tryLock(left, TimeUnit.NANOSECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag, which tryLock cleared when it threw.
            Thread.currentThread().interrupt()
            false
        }
        if (!admitted) return channels.map { Probe(it, -1, DEADLINE_EXCEEDED) }
        try {
            // Set only while the lock is held, so cancelMeasurements interrupts the thread that is
            // actually measuring.
            measurementOwner = Thread.currentThread()
            if (!stillCurrent(targetEpoch, continueWhile)) {
                // Clears an interrupt that cancelMeasurements may have sent once the owner was
                // set, so it does not reach the caller.
                Thread.interrupted()
                return channels.map { Probe(it, -1, "замер отменён новой командой") }
            }
            // The wrapped check reads both the epoch and the caller's condition again on every
            // call, so a cancel in the middle of the run stops the later waves.
            return pingAllLocked(
                context,
                channels,
                timeoutSec,
                stopWhenAlive,
                gate,
                deadline,
                ProbesPingAllStillCurrent(targetEpoch, continueWhile),
                onProgress,
            )
        } finally {
            measurementOwner = null
            measuring.unlock()
        }
    }

    /**
     * True while no cancel has happened since targetEpoch was read and the caller still wants
     * results.
     */
    internal fun stillCurrent(targetEpoch: Long, continueWhile: () -> Boolean): Boolean =
        measurementEpoch.get() == targetEpoch && continueWhile()

    private fun pingAllLocked(
        context: Context,
        wanted: List<Channel>,
        timeoutSec: Int,
        stopWhenAlive: Boolean,
        gate: CoreGate?,
        deadline: MonotonicDeadline,
        continueWhile: () -> Boolean,
        onProgress: (Probe) -> Unit,
    ): List<Probe> {
        // Wall-clock start, used for the totals that are logged and written to the journal.
        val measureBegan = System.currentTimeMillis()
        val dir = batchDir(context)
        val byId = ConcurrentHashMap<String, Probe>()
        // How many channels of one host may share a round; falls back to 1 when NetworkMemory
        // fails.
        val width = runCatching { NetworkMemory.probeWidth(context) }.getOrDefault(1)
        // When one live channel is enough, the channels with the lowest remembered delay go first
        // and those with none go last. Otherwise hopeless channels move behind the rest, each
        // group ordered by usual delay, since sortedWith is stable.
        val ordered =
            if (stopWhenAlive)
                wanted.sortedBy { usualDelay(context, it) }
            else
                wanted.sortedWith(ProbesPingAllLockedComparator(context).thenBy { usualDelay(context, it) })
        // Channels whose doors are all carried by other channels are judged by those channels' results.
        val doorsByChannel = LinkedHashMap<Channel, List<Channel>>()
        // A derived channel has two or more doors, while each of its sources has exactly one. So
        // no source is ever derived itself, and every source stays in reach.
        for (ch in ordered) {
            val source = deriveDoors(ch, ordered) ?: continue
            doorsByChannel[ch] = source
        }
        val reach = ordered.filter { it !in doorsByChannel }
        val nonXray = reach.filterNot { it.isXray }
        // Non-xray channels are laid out in host and name rounds of the given width, then
        // flattened into a single wave; the rounds only decide the start offsets.
        val nonXrayRounds = rounds(nonXray, width)
        val nonXrayWave = nonXrayRounds.flatten()
        val nonXrayStarted = System.currentTimeMillis()
        // A shared sing-box instance is started in the background only when there are two or more
        // sing-box channels, so its startup overlaps the staggered waits.
        val singBoxSharedStart =
            if (nonXrayWave.count { it.isSingBox } > 1)
                Executors.newSingleThreadExecutor()
            else null
        val singBoxShared =
            singBoxSharedStart?.submit(
                Callable {
                    // Startup is allowed the per-probe timeout, capped by the deadline.
                    SingBox.startShared(context, nonXrayWave.filter { it.isSingBox }, timeoutMillis(deadline, timeoutSec))
                },
            )
        var submitted = 0
        // The side wave is skipped when it is empty, when a live channel is already enough, when
        // time is gone or when the run was cancelled.
        if (nonXrayWave.isNotEmpty() && !enough(stopWhenAlive, byId) && !deadline.expired() && continueWhile()) {
            // One thread per channel, so every channel can wait out its offset at the same time.
            val exec = Executors.newFixedThreadPool(nonXrayWave.size)
            val pool = ExecutorCompletionService<Probe>(exec)
            val offsets = waveOffsets(nonXrayRounds)
            // Slot numbers start at 0, follow submission order and are passed to the per-protocol
            // probes.
            val tasks = nonXrayWave.mapIndexed { index, ch ->
                val slot = submitted++
                pool.submit(
                    ProbesPingCallable(
                        offsets[index], ch, continueWhile, singBoxShared, context, slot,
                        deadline, timeoutSec, stopWhenAlive, byId, onProgress,
                    ),
                )
            }
            try {
                var pending = tasks.size
                // Counts completions until every task finishes, the deadline passes, the run is
                // cancelled, enough is found or a poll times out. Results reach byId through
                // publish, not through this loop.
                while (pending > 0) {
                    val left = deadline.remainingNanos()
                    if (left <= 0L || !continueWhile()) break
                    if (enough(stopWhenAlive, byId)) break
                    val done = try {
                        pool.poll(left, TimeUnit.NANOSECONDS)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        null
                    }
                    if (done == null) break
                    pending--
                }
            } finally {
                // Unfinished tasks are cancelled with interruption and the pool is shut down, so
                // no side probe runs on into the xray phase.
                tasks.forEach { if (!it.isDone) it.cancel(true) }
                exec.shutdownNow()
            }
        }
        // Stops the shared instance if it became ready within one more second; errors are ignored.
        runCatching { singBoxShared?.get(1, TimeUnit.SECONDS)?.stop() }
        singBoxSharedStart?.shutdownNow()
        val nonXrayMs = System.currentTimeMillis() - nonXrayStarted

        // The first xray round keeps its distance from the side wave.
        var lastWaveAt = if (submitted > 0) System.nanoTime() else 0L
        val xray = reach.filter { it.isXray }
        // gate.release() is evaluated last, so the core is asked for only when xray work remains.
        // A null gate means xray channels are not measured.
        val coreFree = xray.isNotEmpty() && !enough(stopWhenAlive, byId) && !deadline.expired() &&
            continueWhile() && gate != null && gate.release()
        if (xray.isNotEmpty() && !coreFree && !enough(stopWhenAlive, byId)) {
            Log.i(
                TAG,
                "ядро занято боем: ${xray.size} каналов xray не меряю, иначе временный экземпляр заменит его диалер и DNS",
            )
        }
        val xrayStarted = System.currentTimeMillis()
        val batched = LinkedHashSet<String>()
        val wideBatched = LinkedHashSet<String>()
        var xrayRounds = 0
        if (coreFree) {
            for (round in rounds(xray, width)) {
                if (enough(stopWhenAlive, byId) || deadline.expired() || !continueWhile()) break
                xrayRounds++
                val wait = if (lastWaveAt == 0L) 0L else gap() - (System.nanoTime() - lastWaveAt) / 1_000_000L
                // Waits only for what is left of a gap since the previous wave: with a 300 ms gap
                // and 120 ms already passed, it sleeps 180 ms. Because && binds tighter than ||,
                // the loop stops when a needed pause fails, the deadline passes or the run is
                // cancelled.
                if (wait > 0L && !pause(deadline, continueWhile, wait) || deadline.expired() || !continueWhile()) break
                // The round timeout is the largest budget among its members, so one slow channel
                // lengthens the wait for the whole round.
                val roundTimeout = waveTimeoutSeconds(timeoutSec, deadline, context, round)
                if (roundTimeout <= 0) break
                lastWaveAt = System.nanoTime()
                if (round.size > 1) {
                    // Only rounds with several channels mark channels as batched. wideBatched
                    // narrows this to channels that shared a round with another channel of the
                    // same host, which rounds allows only when width is above 1.
                    batched.addAll(round.map { it.id })
                    round.groupBy { it.serverAddresses().firstOrNull() ?: it.id }
                        .values
                        .filter { it.size > 1 }
                        .forEach { sameHost -> wideBatched.addAll(sameHost.map { it.id }) }
                }
                for (probe in pingXrayRound(context, round, roundTimeout, dir)) {
                    publish(deadline, continueWhile, byId, onProgress, probe)
                }
            }
            // Channels that stayed silent in a batch but have no failure streak get asked once more alone.
            val retry =
                if (enough(stopWhenAlive, byId)) emptyList()
                else xray.filter { ch ->
                    ch.id in batched &&
                        byId[ch.id]?.alive != true &&
                        runCatching { NetworkMemory.failStreak(context, ch.id) }.getOrDefault(0) == 0
                }.take(MAX_RETRIES)
            // Retry rounds use the default width of 1 per host.
            for (round in rounds(retry)) {
                if (!continueWhile()) break
                // Unlike the main rounds, a retry that follows no earlier wave still waits a full
                // gap.
                val wait =
                    if (lastWaveAt == 0L) gap()
                    else gap() - (System.nanoTime() - lastWaveAt) / 1_000_000L
                if (wait > 0L && !pause(deadline, continueWhile, wait) || deadline.expired() || !continueWhile()) break
                // Retries get the plain xray timeout, not the budget based on remembered delay.
                val retryTimeout = xrayTimeoutSeconds(timeoutSec, deadline)
                if (retryTimeout <= 0) break
                lastWaveAt = System.nanoTime()
                for (probe in pingXrayRound(context, round, retryTimeout, dir)) {
                    // Only answers are published; a retry that fails again leaves the batch result
                    // in place.
                    if (probe.alive) {
                        Log.i(TAG, "переспрос ${probe.channel.id}: ${probe.delayMs} мс (в пачке не ответил)")
                        publish(deadline, continueWhile, byId, onProgress, probe)
                        // A channel that answered alone after staying silent in a same-host batch
                        // is reported to NetworkMemory as a case where the wide setting misled.
                        if (probe.channel.id in wideBatched) runCatching { NetworkMemory.noteWideLied(context) }
                    }
                }
            }
        }
        val xrayMs = if (coreFree) System.currentTimeMillis() - xrayStarted else 0L
        // A wide measurement of every channel that finds none alive, on a network that worked
        // recently, is also reported as a misleading width.
        if (coreFree && width > 1 && !stopWhenAlive) {
            if (byId.values.none { it.alive }) {
                if (runCatching { NetworkMemory.workedRecently(context) }.getOrDefault(false)) {
                    Log.w(
                        TAG,
                        "широкий замер не нашёл ни одного живого канала там, где недавно работало — похоже на заморозку от всплеска",
                    )
                    runCatching { NetworkMemory.noteWideLied(context) }
                }
            }
        }

        for ((channel, doors) in doorsByChannel) {
            // Only doors that produced a result count; when none did, the derived channel stays
            // unmeasured.
            val doorProbes = doors.mapNotNull { byId[it.id] }
            if (doorProbes.isNotEmpty()) {
                // The derived channel takes the delay of its fastest live door.
                val best = doorProbes.filter { it.alive }.minByOrNull { it.delayMs }
                publish(
                    deadline, continueWhile, byId, onProgress,
                    if (best != null) Probe(channel, best.delayMs)
                    else Probe(channel, -1, "все двери молчат"),
                )
            }
        }
        // Cancellation is checked again at several later steps. Any failed check returns
        // cancellation probes for every wanted channel and skips the steps that remain.
        if (!continueWhile()) {
            return wanted.map { Probe(it, -1, "замер отменён новой командой") }
        }
        val summary = wanted.joinToString(", ") { c ->
            val p = byId[c.id]
            when {
                p == null -> "${c.id}: не мерился"
                p.alive -> "${c.id}: ${p.delayMs}"
                else -> "${c.id}: ${p.error.orEmpty().ifEmpty { "нет ответа" }}"
            }
        }
        val total = System.currentTimeMillis() - measureBegan
        Log.i(
            TAG,
            "замер каналов за $total мс " +
                "(боковые $nonXrayMs${nonXrayRounds.size}$xrayMs$xrayRounds волн" +
                ", ширина $width" +
                ", собрано из дверей ${doorsByChannel.size}): $summary",
        )

        if (!stopWhenAlive) {
            val live = wanted.count { byId[it.id]?.alive == true }
            runCatching {
                // Durations are written as seconds with one decimal after a comma, so 12,345 ms
                // becomes "12,3".
                Journal.add(
                    context,
                    "${total / 1000},${total % 1000 / 100} с: живых $live${wanted.size}" +
                        " (боковые ${nonXrayMs / 1000},${nonXrayMs % 1000 / 100} с" +
                        ", xray ${xrayMs / 1000},${xrayMs % 1000 / 100} с, ширина $width)",
                )
            }
        }
        // Channels that were never measured are left out of what is recorded and reported.
        val probes = wanted.mapNotNull { byId[it.id] }
        if (!continueWhile()) {
            return wanted.map { Probe(it, -1, "замер отменён новой командой") }
        }
        runCatching { NetworkMemory.noteResults(context, probes) }
        if (!continueWhile()) {
            return wanted.map { Probe(it, -1, "замер отменён новой командой") }
        }
        // Reports from a daemon thread, so the caller gets its results at once. It makes up to
        // three attempts 5 s apart and ends early on success, on an interrupt, or when the run
        // stops being current.
        Thread {
            var attempt = 1
            while (attempt < 4 && continueWhile()) {
                val pushed =
                    runCatching {
                        ServerFix.report(context, probes, XrayVpnService.activeChannelId)
                    }
                pushed.exceptionOrNull()?.let { Log.i(TAG, "отчёт панели не ушёл (попытка $attempt): ${it::class.simpleName}") }
                if (pushed.isSuccess) break
                try {
                    Thread.sleep(5_000L)
                } catch (_: InterruptedException) {
                    break
                }
                attempt++
            }
        }.apply {
            name = "report"
            isDaemon = true
            start()
        }
        // An unmeasured channel gets its reason in this order: deadline passed, then xray channel
        // without the core, then anything else.
        return wanted.map { ch ->
            byId[ch.id] ?: Probe(ch, -1,
                when {
                    deadline.expired() -> DEADLINE_EXCEEDED
                    ch.isXray && !coreFree -> NOT_MEASURED
                    else -> "замер не выполнен"
                },
            )
        }
    }

    // One side-wave channel: waits its offset, then probes it through its own core or the shared one.
    internal fun pingOnce(
        offset: Long,
        ch: Channel,
        continueWhile: () -> Boolean,
        singBoxShared: Future<SingBox.Shared?>?,
        context: Context,
        slot: Int,
        deadline: MonotonicDeadline,
        timeoutSec: Int,
        stopWhenAlive: Boolean,
        byId: ConcurrentHashMap<String, Probe>,
        onProgress: (Probe) -> Unit,
    ): Probe {
        // A failed pause is reported with the deadline reason, whether it came from the deadline,
        // a cancel or an interrupt.
        if (offset > 0L && !pause(deadline, continueWhile, offset))
            return Probe(ch, -1, DEADLINE_EXCEEDED)
        val ms = timeoutMillis(deadline, timeoutSec)
        // These early returns skip publish, so byId keeps no entry for the channel.
        if (ms <= 0 || !continueWhile() || enough(stopWhenAlive, byId))
            return Probe(ch, -1, DEADLINE_EXCEEDED)
        val shared =
            if (ch.isSingBox && singBoxShared != null) {
                // Waits for the shared instance no longer than this probe's own timeout, and uses
                // it only if it serves this channel; otherwise the channel gets its own probe.
                runCatching { singBoxShared.get(ms.toLong(), TimeUnit.MILLISECONDS) }.getOrNull()
                    ?.takeIf { it.serves(ch) }
            } else null
        val outcome = when {
            shared != null -> shared.probe(ch, PROBE_URL, ms)
            ch.isNaive -> Naive.probe(context, ch, PROBE_URL, ms)
            ch.isMieru -> Mieru.probe(context, ch, PROBE_URL, ms, slot)
            else -> SingBox.probe(context, ch, PROBE_URL, ms, slot)
        }
        // The result is published before it is returned, so byId fills even after the completion
        // loop has stopped polling.
        return Probe(ch, outcome.first, outcome.second).also { publish(deadline, continueWhile, byId, onProgress, it) }
    }

    private fun publish(
        deadline: MonotonicDeadline,
        continueWhile: () -> Boolean,
        byId: ConcurrentHashMap<String, Probe>,
        onProgress: (Probe) -> Unit,
        probe: Probe,
    ) {
        // Results arriving after the deadline or a cancel are dropped, so they neither overwrite
        // byId nor reach onProgress.
        if (deadline.expired() || !continueWhile()) return
        byId[probe.channel.id] = probe
        // A throw from onProgress is logged and swallowed, so a display failure never stops the
        // measurement.
        runCatching { onProgress(probe) }
            .onFailure { Log.w(TAG, "не удалось показать промежуточный замер ${probe.channel.id}", it) }
    }

    /**
     * Can be true only in stopWhenAlive mode; otherwise every channel is measured.
     */
    private fun enough(stopWhenAlive: Boolean, byId: ConcurrentHashMap<String, Probe>): Boolean =
        stopWhenAlive && byId.values.any { it.alive }

    private fun pause(
        deadline: MonotonicDeadline,
        continueWhile: () -> Boolean,
        millis: Long,
    ): Boolean {
        // Never sleeps longer than the deadline's remaining milliseconds; a true result means the
        // caller may go on.
        val left = deadline.remainingMillisCeil()
        if (left <= 0) return false
        return try {
            Thread.sleep(millis.coerceAtMost(left))
            !deadline.expired() && continueWhile()
        } catch (_: InterruptedException) {
            // Keeps the interrupt flag set for the caller and reports the pause as failed.
            Thread.currentThread().interrupt()
            false
        }
    }

    /**
     * Uses at least one second before the deadline cap; callers treat zero or less as no time
     * left.
     */
    private fun timeoutMillis(deadline: MonotonicDeadline, timeoutSec: Int): Int =
        deadline.capMillis(timeoutSec.coerceAtLeast(1) * 1_000)

    /**
     * Default per-probe timeout for both pingAll and pingXray.
     */
    private const val PROBE_TIMEOUT_SEC = 6

    /**
     * Clamps the requested timeout to 1 to 4 s, caps it by the deadline and rounds up to whole
     * seconds. Example: 6 s requested with 2,300 ms allowed gives 3; with plenty of time it gives
     * 4.
     */
    private fun xrayTimeoutSeconds(timeoutSec: Int, deadline: MonotonicDeadline): Int {
        val bounded = timeoutSec.coerceAtLeast(1).coerceAtMost(XRAY_PROBE_TIMEOUT_SEC)
        val remainingMillis = deadline.capMillis(bounded * 1_000)
        if (remainingMillis <= 0) return 0
        return ((remainingMillis + 999) / 1_000).coerceAtMost(bounded)
    }

    private const val XRAY_PROBE_TIMEOUT_SEC = 4

    /**
     * A failure to read NetworkMemory counts as not hopeless.
     */
    internal fun hopeless(context: Context, channel: Channel): Boolean =
        runCatching { NetworkMemory.hopeless(context, channel.id) }.getOrDefault(false)

    private fun budgetSeconds(timeoutSec: Int, deadline: MonotonicDeadline, context: Context, ch: Channel): Int =
        probeBudgetSeconds(
            full = xrayTimeoutSeconds(timeoutSec, deadline),
            hopeless = hopeless(context, ch),
            fails = runCatching { NetworkMemory.failStreak(context, ch.id) }.getOrDefault(0),
            usualMs = runCatching { NetworkMemory.rememberedDelay(context, ch.id) }.getOrDefault(-1L),
        )

    /**
     * An empty round falls back to the plain xray timeout.
     */
    private fun waveTimeoutSeconds(timeoutSec: Int, deadline: MonotonicDeadline, context: Context, round: List<Channel>): Int =
        round.maxOfOrNull { budgetSeconds(timeoutSec, deadline, context, it) }
            ?: xrayTimeoutSeconds(timeoutSec, deadline)

    /**
     * An unknown delay, or one that fails to read, becomes Long.MAX_VALUE, which sorts that
     * channel last.
     */
    private fun usualDelay(context: Context, channel: Channel): Long =
        runCatching {
            NetworkMemory.rememberedDelay(context, channel.id)
        }.getOrDefault(-1L)
            .let { if (it > 0L) it else Long.MAX_VALUE }

    fun verdict(context: Context, exit: String): Verdict {
        if (exit.startsWith("")) return Verdict(Route.NO_NET, "Сети нет")
        // Addresses of the subscribed servers; a failure to load them counts as none.
        val own = runCatching { Subscriptions.load(context).flatMap { it.serverAddresses() } }
            .getOrDefault(emptyList())
        // Matched by prefix, so any exit that starts with one of the own addresses counts.
        if (own.any { exit.startsWith(it) })
            return Verdict(Route.OWN_SERVER, "Через ваш сервер")
        val local = directExitAddress(context)
        // If the direct exit address can't be fetched, the route stays unverified. Equal addresses
        // mean traffic bypasses the tunnel. Otherwise the answer depends on whether
        // XrayVpnService.running is true.
        return when {
            local.isEmpty() -> Verdict(Route.UNVERIFIED, "Через туннель (с прямой сетью сверить не вышло)")
            exit.trim() == local.trim() -> Verdict(Route.OPEN, "Мимо VPN, обычная сеть")
            XrayVpnService.running -> Verdict(Route.OWN_TUNNEL, "Через туннель Портключа")
            else -> Verdict(Route.FOREIGN_TUNNEL, "Через чужой VPN, не Портключ")
        }
    }

    /**
     * Asks two public services in turn over the non-VPN network. The result is empty when there is
     * no such network or when both fail.
     */
    fun directExitAddress(context: Context): String {
        val net = physicalNetwork(context) ?: return ""
        return runCatching { fetch("https://ifconfig.me/ip", net) }
            .recoverCatching { fetch("https://ipinfo.io/ip", net) }
            .getOrDefault("")
    }

    /**
     * Finds a network that has internet and is not a VPN. On Android 12 and later it asks for the
     * best match, with callbacks on the main looper; earlier versions take any match. It waits up
     * to 1.5 s for the first one, or less if the deadline is closer.
     */
    fun physicalNetwork(context: Context, deadline: MonotonicDeadline? = null): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val bestSeen = AtomicReference<Network?>()
        val arrived = CountDownLatch(1)
        val callback = ProbesPhysicalNetworkCallback(bestSeen, arrived)
        // Failures to register or wait are ignored, and the callback is unregistered either way.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                cm.registerBestMatchingNetworkCallback(request, callback, Handler(Looper.getMainLooper()))
            else
                cm.registerNetworkCallback(request, callback)
            val patience = deadline?.capMillis(1_500) ?: 1_500
            if (patience > 0) arrived.await(patience.toLong(), TimeUnit.MILLISECONDS)
        }
        runCatching { cm.unregisterNetworkCallback(callback) }
        bestSeen.get()?.let { return it }
        // Without a callback result, scans all networks and prefers the active one if it
        // qualifies, then a validated one, then the first that qualifies; null when none does.
        val good = cm.allNetworks.filter {
            val caps = cm.getNetworkCapabilities(it) ?: return@filter false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        val active = cm.activeNetwork
        return good.firstOrNull { it == active }
            ?: good.firstOrNull { cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }
            ?: good.firstOrNull()
    }

    /**
     * Probes PROBE_URL over the non-VPN network and succeeds only on HTTP 204; any exception
     * counts as failure.
     */
    fun pingDirect(context: Context, deadline: MonotonicDeadline = MonotonicDeadline.afterMillis(17_500L)): Boolean {
        val net = physicalNetwork(context, deadline) ?: return false
        return runCatching {
            val conn = net.openConnection(URL(PROBE_URL)) as HttpURLConnection
            conn.useCaches = false
            // The connect timeout is set before connecting and the read timeout after it, each 8 s
            // at most and capped by what is left of the deadline.
            conn.connectTimeout = deadline.capMillis(8_000)
            if (conn.connectTimeout <= 0) return@runCatching false
            conn.connect()
            conn.readTimeout = deadline.capMillis(8_000)
            if (conn.readTimeout <= 0) return@runCatching false
            try {
                conn.responseCode == 204
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(false)
    }

    /**
     * Classifies why the current channel fails, using its first server address. Any answer from
     * the entry blames the transport. No direct internet means no network. Packets seen by Witness
     * also blame the transport. Otherwise the entry address is dead. With no channel, address or
     * physical network the result is UNKNOWN.
     */
    fun diagnose(context: Context, current: Channel?): Fault {
        if (current != null) {
            val entry = runCatching { current.serverAddresses().firstOrNull() }.getOrNull()
            if (entry != null) {
                val net = physicalNetwork(context) ?: return Fault.UNKNOWN
                // The entry is checked before the direct ping, so a reachable entry settles the
                // answer without a second network test.
                if (entryAnswers(net, entry)) return Fault.TRANSPORT_DEAD
                if (!pingDirect(context)) return Fault.NO_NETWORK
                if (Witness.seen(context, net) == true) {
                    Log.i(
                        TAG,
                        "адрес входа $entry молчит, но пакеты до релея доходят — хороним не адрес, а транспорт",
                    )
                    return Fault.TRANSPORT_DEAD
                }
                return Fault.ENTRY_DEAD
            }
        }
        return Fault.UNKNOWN
    }

    /**
     * Tries TCP on ports 80 and then 22 over the physical network, 2 s each. A connection or a
     * refusal shows the address is reachable. An unresolvable name also returns true, so no block
     * is inferred. A timeout or any other error moves on to the next port. Only silence on both
     * ports returns false, after roughly 4 s at most.
     */
    private fun entryAnswers(net: Network, entry: String): Boolean {
        for (port in ENTRY_PORTS) {
            try {
                Socket().use { s ->
                    net.bindSocket(s)
                    s.connect(InetSocketAddress(entry, port), ENTRY_TIMEOUT_MS)
                }
                Log.i(TAG, "адрес входа $entry отвечает на $port — дело не в адресе")
                return true
            } catch (_: SocketTimeoutException) {
            } catch (_: ConnectException) {
                Log.i(TAG, "адрес входа $entry отверг $port — адрес жив")
                return true
            } catch (_: UnknownHostException) {
                Log.i(TAG, "адрес входа $entry не разобрался — про блокировку молчу")
                return true
            } catch (e: Exception) {
                Log.i(TAG, "проба адреса входа $entry:$port не удалась: ${e.message}")
            }
        }
        Log.i(TAG, "адрес входа $entry молчит на $ENTRY_PORTS — похоже на блэкхол")
        return false
    }

    /**
     * Delay of one TLS probe through the default route, or -1 on failure.
     */
    fun pingTunnel(): Long = touchTunnel().delayMs

    private const val TUNNEL_TIMEOUT_MS = 4_000

    /**
     * Opens TCP to the probe host on port 443 through the default network and layers TLS over it
     * with HTTPS host-name checking. It sends a raw GET and accepts only a status line containing
     * " 204". The delay covers connect, handshake and the first response line. spentMs is kept
     * even on failure, so refused can tell fast errors from timeouts.
     */
    private fun touchTunnel(): Touch {
        val began = System.currentTimeMillis()
        val result = runCatching {
            Socket().use { s ->
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(PROBE_HOST, 443), TUNNEL_TIMEOUT_MS)
                s.soTimeout = TUNNEL_TIMEOUT_MS
                val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(s, PROBE_HOST, 443, true) as SSLSocket
                tls.sslParameters = tls.sslParameters.also { it.setEndpointIdentificationAlgorithm("HTTPS") }
                tls.startHandshake()
                val req = "GET $PROBE_PATH HTTP/1.1\r\nHost: $PROBE_HOST\r\nConnection: close\r\nUser-Agent: Portkey\r\n\r\n"
                tls.getOutputStream().write(req.toByteArray())
                tls.getOutputStream().flush()
                val status = BufferedReader(InputStreamReader(tls.getInputStream(), Charsets.UTF_8))
                    .readLine().orEmpty()
                if (!status.contains(" 204")) error("ответ не 204: $status")
                System.currentTimeMillis() - began
            }
        }
        return Touch(result.getOrDefault(-1L), System.currentTimeMillis() - began)
    }

    private const val REFUSAL_MS = 2_000L

    /**
     * delayMs is -1 on failure, and spentMs is the elapsed time either way. A failure after 300 ms
     * counts as refused; one after 4,000 ms does not.
     */
    data class Touch(val delayMs: Long, val spentMs: Long) {
        // A failure that came back quickly is a refusal, not silence.
        val refused get() = delayMs < 0 && spentMs < REFUSAL_MS
    }

    /**
     * TrafficStats returns -1 when the counters are unsupported, and known rejects that.
     */
    data class Flow(val tx: Long, val rx: Long) {
        val known get() = tx >= 0 && rx >= 0
    }

    /**
     * These are totals for the whole device, not only for this app.
     */
    fun flow(): Flow = Flow(TrafficStats.getTotalTxBytes(), TrafficStats.getTotalRxBytes())

    private const val SILENT_TX_BYTES = 65_536L

    // Much was sent but almost nothing came back.
    fun blackHoleSuspect(before: Flow, after: Flow): Boolean {
        if (!before.known || !after.known) return false
        val tx = after.tx - before.tx
        val rx = after.rx - before.rx
        // A negative delta, as after a counter reset, is not judged.
        if (tx < 0 || rx < 0) return false
        // Needs at least 64 KiB sent and fewer received bytes than an eighth of that. Example:
        // 100,000 sent with 10,000 received is suspect (80,000 < 100,000), while 13,000 received
        // is not.
        return tx >= SILENT_TX_BYTES && rx * 8 < tx
    }

    private const val WARMUP_PAUSE_MS = 600L

    /**
     * A fast failure is retried once after 600 ms, but a slow failure is not. The deep checks run
     * one after another, and only when the tunnel answered.
     */
    fun checkTunnel(deep: Boolean): Health {
        var touch = touchTunnel()
        if (touch.refused) {
            Log.i(TAG, "проба отказала за ${touch.spentMs} мс — это не тишина, переспрашиваю сразу")
            try {
                Thread.sleep(WARMUP_PAUSE_MS)
                touch = touchTunnel()
                if (touch.delayMs >= 0)
                    Log.i(
                        TAG,
                        "канал ответил со второго раза за ${touch.delayMs} мс — сессия поднялась заново",
                    )
            } catch (_: InterruptedException) {
                // An interrupt keeps the first result and restores the flag.
                Thread.currentThread().interrupt()
            }
        }
        val delayMs = touch.delayMs
        return if (deep && delayMs >= 0) Health(delayMs, resolvesFresh(), reachesForeign(), carriesVolume())
        else Health(delayMs)
    }

    private const val VOLUME_BYTES = 131_072

    private const val VOLUME_TIMEOUT_MS = 8_000

    /**
     * Downloads 128 KiB over TLS through the default route. It succeeds only if at least that many
     * body bytes arrive before the server closes; any error or an 8 s read stall gives false.
     */
    fun carriesVolume(): Boolean =
        runCatching {
            val host = "speed.cloudflare.com"
            Socket().use { s ->
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(host, 443), VOLUME_TIMEOUT_MS)
                s.soTimeout = VOLUME_TIMEOUT_MS
                val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(s, host, 443, true) as SSLSocket
                tls.sslParameters = tls.sslParameters.also { it.setEndpointIdentificationAlgorithm("HTTPS") }
                tls.startHandshake()
                val req = "GET /__down?bytes=$VOLUME_BYTES HTTP/1.1\r\nHost: $host\r\nConnection: close\r\nUser-Agent: Portkey\r\n\r\n"
                tls.getOutputStream().write(req.toByteArray())
                tls.getOutputStream().flush()
                val input = tls.getInputStream()
                val buf = ByteArray(16_384)
                var got = 0L
                // Progress through the "\r\n\r\n" that ends the headers; only body bytes are counted.
                var head = 0
                while (true) {
                    var read = input.read(buf)
                    if (read < 0) break
                    // head counts matched bytes of the header terminator, and any mismatch resets
                    // it. Once it reaches 4 at index, the rest of the buffer is body: with 300
                    // bytes read and the final newline at index 250, 49 body bytes count. A chunk
                    // that ends inside the header counts nothing.
                    if (head < 4) {
                        var index = 0
                        while (index < read) {
                            val byte = buf[index].toInt()
                            head = when {
                                head == 0 && byte == '\r'.code -> 1
                                head == 1 && byte == '\n'.code -> 2
                                head == 2 && byte == '\r'.code -> 3
                                head == 3 && byte == '\n'.code -> 4
                                else -> 0
                            }
                            if (head == 4) break
                            index++
                        }
                        if (head < 4) continue
                        read = read - index - 1
                    }
                    got += read
                }
                got >= VOLUME_BYTES
            }
        }.getOrDefault(false)

    /**
     * Timeout for the query in resolvesFresh and for each connect in reachesForeign.
     */
    private const val DEEP_TIMEOUT_MS = 3_000

    /**
     * Sends one A query through the default route for the next name in NAME_SAMPLE, moving one
     * name on per call. mod keeps the index valid after the counter wraps negative. A query with
     * no answer counts as 0.
     */
    fun resolvesFresh(): Boolean {
        val cursor = nameTurn.getAndIncrement().mod(NAME_SAMPLE.size)
        return (
            countAnswers(
                name = NAME_SAMPLE[cursor],
                type = 1,
                via = null,
                timeoutMs = DEEP_TIMEOUT_MS,
            ) ?: 0
            ) > 0
    }

    /**
     * True as soon as any FOREIGN host, tried in order, accepts TCP on port 443 within 3 s.
     */
    fun reachesForeign(): Boolean = FOREIGN.any { host ->
        runCatching { Socket().use { it.connect(InetSocketAddress(host, 443), DEEP_TIMEOUT_MS) } }.isSuccess
    }

    /**
     * Rotation counter shared by every resolvesFresh call; being atomic, concurrent callers
     * advance it without losing turns.
     */
    private val nameTurn = AtomicInteger()

    /**
     * Public address as seen by two services over the default route; when both fail, the failure
     * message is put in the text.
     */
    fun exitAddress(): String =
        runCatching { fetch("https://ifconfig.me/ip") }
            .recoverCatching { fetch("https://ipinfo.io/ip") }
            .getOrElse { "неизвестен (${it.message})" }

    data class Names(val resolved: Int, val total: Int, val ms: Long)

    private val NAME_SAMPLE = listOf("", "github.com", "cdn.jsdelivr.net", "fonts.gstatic.com", "")

    /**
     * Resolves each sample name in turn through the system resolver, counting successes and timing
     * the whole pass.
     */
    fun resolveNames(): Names {
        val began = System.currentTimeMillis()
        val hits = NAME_SAMPLE.count { runCatching { InetAddress.getByName(it) }.isSuccess }
        return Names(hits, NAME_SAMPLE.size, System.currentTimeMillis() - began)
    }

    fun sniffWorks(exit: String): Boolean? {
        if (exit.startsWith("")) return null
        val seen = runCatching { fetch("https://api.ipify.org") }.getOrNull() ?: return null
        return seen != exit
    }

    data class Speed(val bytes: Long, val seconds: Double) {
        /**
         * 10,000,000 bytes in 4 s gives 20 Mbit/s; zero seconds gives 0.
         */
        val mbits get() = if (seconds > 0) bytes * 8 / seconds / 1_000_000 else 0.0
    }

    /**
     * Timing starts before the connection opens, because it opens when inputStream is first read,
     * so connect and TLS time lower the figure. Errors reach the caller.
     */
    fun downloadSpeed(bytes: Int = 10_000_000): Speed {
        val conn = URL("https://speed.cloudflare.com/__down?bytes=$bytes").openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.useCaches = false
        val began = System.nanoTime()
        var got = 0L
        try {
            val buf = ByteArray(65_536)
            conn.inputStream.use { input ->
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    got += read
                }
            }
        } finally {
            conn.disconnect()
        }
        return Speed(got, (System.nanoTime() - began) / 1e9)
    }

    data class Records(val a: Int, val aaaa: Int) {
        override fun toString(): String = "$a$aaaa"
    }

    /**
     * Logs A and AAAA answer counts for one name, through the default route and through the
     * physical network. Without a physical network, both lookups use the default route.
     */
    fun dnsRecords(context: Context, name: String = "") {
        val viaTunnel = records(name, null)
        val direct = records(name, physicalNetwork(context))
        val viaText = viaTunnel?.toString() ?: "не ответил"
        val directText = direct?.toString() ?: "не ответил"
        Log.i(TAG, "DNS $name: через туннель $viaText, мимо туннеля $directText")
    }

    // Record types 1 (A) and 28 (AAAA).
    private fun records(name: String, via: Network?): Records? {
        // If either query fails, the pair is null.
        val a = countAnswers(name, 1, via) ?: return null
        val aaaa = countAnswers(name, 28, via) ?: return null
        return Records(a, aaaa)
    }

    /**
     * Builds one query by hand and sends it over UDP to Pulse.ECHO_TO on port 53, bound to via
     * when one is given. It counts answers of the asked type in the single reply; any error or
     * timeout gives null.
     */
    private fun countAnswers(
        name: String,
        type: Int,
        via: Network?,
        timeoutMs: Int = 4_000,
    ): Int? =
        runCatching {
            val query = ByteArrayOutputStream().apply {
                // A random 16-bit id, written high byte first.
                val queryId = SecureRandom().nextInt(0xFFFF)
                write(queryId ushr 8)
                write(queryId and 0xFF)
                write(byteArrayOf(0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
                // Each dot-separated label is written as a length byte followed by its ASCII text,
                // and a zero byte ends the name.
                for (label in name.split('.')) {
                    write(label.length)
                    write(label.toByteArray(Charsets.US_ASCII))
                }
                write(0)
                // Only the low byte of type is written, which is enough for 1 and 28.
                write(byteArrayOf(0, type.toByte(), 0, 1))
            }.toByteArray()
            // Reads a single datagram of at most 1,500 bytes; parsing stops at the received
            // length.
            val buf = ByteArray(1_500)
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                via?.bindSocket(socket)
                socket.send(DatagramPacket(query, query.size, InetAddress.getByName(Pulse.ECHO_TO), 53))
                val reply = DatagramPacket(buf, buf.size)
                socket.receive(reply)
                countMatching(buf, reply.length, type)
            }
        }.getOrNull()

    /**
     * Reads an unsigned big-endian 16-bit value; the masks stop negative bytes from
     * sign-extending.
     */
    private fun u16(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)

    // Counts the answer records of the given type in a DNS reply.
    private fun countMatching(packet: ByteArray, length: Int, type: Int): Int {
        // The counts come from the header at offsets 4 and 6, and records start after the 12-byte
        // header.
        val questions = u16(packet, 4)
        val answers = u16(packet, 6)
        var at = 12

        // Moves at past one name. A zero length byte ends it, a pointer with the top two bits set
        // ends it after two bytes, and a label skips its length plus one.
        fun skipName() {
            while (at < length) {
                val b = packet[at].toInt()
                val len = b and 0xff
                if (len == 0) {
                    at++
                    return
                }
                // compression pointer
                if (b and 0xc0 == 0xc0) {
                    at += 2
                    return
                }
                at += len + 1
            }
        }

        for (i in 0 until questions) {
            skipName()
            // Each question is followed by 4 bytes of type and class.
            at += 4
        }
        var matching = 0
        for (i in 0 until answers) {
            // A record needs 10 fixed bytes after its name; a truncated reply returns the count so
            // far.
            if (at + 10 > length) return matching
            skipName()
            if (at + 10 > length) return matching
            // The type sits right after the name and the data length 8 bytes further on. An A
            // answer with a compressed name moves at by 2 + 10 + 4 = 16.
            if (u16(packet, at) == type) matching++
            at += u16(packet, at + 8) + 10
        }
        return matching
    }

    /**
     * Reads the whole body as trimmed text, with 10 s connect and read timeouts, over via when one
     * is given. Errors reach the callers, which wrap them.
     */
    private fun fetch(url: String, via: Network? = null): String {
        val target = URL(url)
        val conn = (via?.openConnection(target) ?: target.openConnection()) as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.useCaches = false
        try {
            return BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText().trim() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Wraps method and payload in a versioned JSON envelope for LibXray.invoke and parses its
     * string reply; a reply that is not JSON throws.
     */
    private fun invoke(method: String, payload: JSONObject): JSONObject =
        JSONObject(
            LibXray.invoke(
                JSONObject().put("apiVersion", 1).put("method", method).put("payload", payload).toString(),
            ),
        )

    /**
     * pingAllLocked calls release() only when xray channels remain to be measured, and measures
     * them only when it returns true.
     */
    interface CoreGate {
        fun release(): Boolean
    }
}
