package app.portkey

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.util.Log
import org.json.JSONObject
import java.net.NetworkInterface

/**
 * Map of «which channel works in which network».
 *
 * The key is not a network name nor a cell id: what answers «is this the same
 * place» is the subnet for Wi-Fi, plus the operator for a SIM. Not a security
 * perimeter — only a hint "which channel to reach for first".
 *
 * The remembered channel expires after a week.
 */
object NetworkMemory {

    private const val PREFS = "marauders"
    private const val KEY = "network_memory"
    private const val TAG = "Marauders"
    private const val TTL_MS = 7 * 24 * 60 * 60 * 1000L
    /** How long a narrowed probe width holds after a wide probe lied. */
    private const val WIDE_MS = 24 * 60 * 60 * 1000L
    /** Probe width used when nothing narrower is remembered. */
    private const val WIDE_START = 3

    /** A channel that failed this many probes in a row counts as hopeless here. */
    private const val DEAD_STREAK = 3
    /**
     * Counted from the last success. A dead streak stops mattering only while ok_at is within this
     * window.
     */
    private const val DEAD_QUIET_MS = 6 * 60 * 60 * 1000L
    /** How long a channel that failed in battle stays disfavoured. */
    private const val BATTLE_QUIET_MS = 6 * 60 * 60 * 1000L

    /** How recent a success must be for a channel to count as hot. */
    private const val HOT_MS = 40 * 60 * 1000L

    /** How long a channel rejected by the user stays disfavoured. */
    private const val REJECTED_QUIET_MS = 6 * 60 * 60 * 1000L

    /** How long a remembered latency stays trusted. Longer than [HOT_MS]. */
    private const val LATENCY_FRESH_MS = 6 * 60 * 60 * 1000L

    /**
     * Guards read-modify-write of the single JSON string. Without it, two writers could each save
     * a copy missing the other's change. Readers do not take it.
     */
    private val lock = Any()

    /** Name of the place the rig is currently in. */
    fun key(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return "неизвестная"
        // With no active network or no capabilities, a fixed key is still returned, so callers
        // always get a place to read and write.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "нет сети"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi:${subnet()}"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "sim:${operator(context)}"
            // All Ethernet networks share a single key.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
            else -> "прочая"
        }
    }

    /**
     * Probe width for this place: the remembered narrowed width while it is
     * younger than [WIDE_MS], otherwise [WIDE_START].
     */
    private fun widthOf(entry: JSONObject?): Int {
        if (entry == null) return WIDE_START
        val at = entry.optLong("narrow_at", 0L)
        if (at <= 0L || System.currentTimeMillis() - at >= WIDE_MS) return WIDE_START
        // Clamped so a stored width outside 1..WIDE_START cannot widen or zero the probe.
        return entry.optInt("w", WIDE_START).coerceIn(1, WIDE_START)
    }

    /** Width of this chain launch. */
    fun probeWidth(context: Context): Int = widthOf(read(context).optJSONObject(key(context)))

    /**
     * A wide probe lied in this place: narrow the width by one (not below 1)
     * for the next [WIDE_MS].
     */
    fun noteWideLied(context: Context) {
        synchronized(lock) {
            val net = key(context)
            val mem = read(context)
            val entry = mem.optJSONObject(net) ?: JSONObject()
            // Narrow from the current width, never below a single probe.
            val wide = (widthOf(entry) - 1).coerceAtLeast(1)
            entry.put("w", wide)
            entry.put("narrow_at", System.currentTimeMillis())
            // Touching "at" also restarts the TTL_MS window that recall checks.
            entry.put("at", System.currentTimeMillis())
            mem.put(net, entry)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, mem.toString()).apply()
            Log.i(TAG, "в сети $net широкий замер соврал — сутки меряю по $wide")
        }
    }

    /** Did any channel succeed in this place within [LATENCY_FRESH_MS]. */
    fun workedRecently(context: Context): Boolean {
        val node = read(context).optJSONObject(key(context)) ?: return false
        val cell = node.optJSONObject("ch") ?: return false
        val now = System.currentTimeMillis()
        // Uses LATENCY_FRESH_MS rather than HOT_MS, so this accepts older successes than hot does.
        return cell.keys().asSequence().mapNotNull { cell.optJSONObject(it) }.any {
            val okAt = it.optLong("ok_at", 0L)
            okAt > 0L && now - okAt < LATENCY_FRESH_MS
        }
    }

    /**
     * Is this channel hopeless in this place. Only two things matter for the verdict:
     * how often it failed in a row (`fail`) and when it was last seen alive (`ok_at`).
     * The measured latency does not matter.
     */
    fun hopeless(context: Context, channelId: String): Boolean {
        val cell = read(context).optJSONObject(key(context))
            ?.optJSONObject("ch")?.optJSONObject(channelId) ?: return false
        if (cell.optInt("fail") < DEAD_STREAK) return false
        val okAt = cell.optLong("ok_at", 0L)
        // A channel that was never alive has ok_at 0, so a streak of DEAD_STREAK is enough to make
        // it hopeless. One that was alive within DEAD_QUIET_MS is spared despite the streak.
        return System.currentTimeMillis() - okAt > DEAD_QUIET_MS
    }

    /** Remembers that this channel works in this place. */
    fun remember(context: Context, channelId: String) {
        synchronized(lock) {
            val net = key(context)
            val mem = read(context)
            val entry = mem.optJSONObject(net) ?: JSONObject()
            entry.put("channel", channelId)
            entry.put("at", System.currentTimeMillis())
            // It worked again, so forget its battle failure.
            entry.optJSONObject("ch")?.optJSONObject(channelId)?.remove("bad_at")
            mem.put(net, entry)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, mem.toString()).apply()
            Log.i(TAG, "запомнил: в сети $net работает $channelId")
        }
    }

    /**
     * The channel failed in battle in this place. Marks it so that it is not
     * picked first for [BATTLE_QUIET_MS]; [remember] clears the mark.
     */
    fun noteBattleFailure(context: Context, channelId: String) {
        synchronized(lock) {
            val net = key(context)
            val mem = read(context)
            val entry = mem.optJSONObject(net) ?: JSONObject()
            val cell = entry.optJSONObject("ch") ?: JSONObject()
            val c = cell.optJSONObject(channelId) ?: JSONObject()
            c.put("bad_at", System.currentTimeMillis())
            cell.put(channelId, c)
            entry.put("ch", cell)
            mem.put(net, entry)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, mem.toString()).apply()
            Log.i(TAG, "в сети $net канал $channelId подвёл в бою — вслепую больше не беру")
        }
    }

    /**
     * The user rejected this channel in this place. Marks it for
     * [REJECTED_QUIET_MS] and forgets it as the remembered channel.
     */
    fun noteRejected(context: Context, channelId: String) {
        synchronized(lock) {
            val net = key(context)
            val mem = read(context)
            val entry = mem.optJSONObject(net) ?: JSONObject()
            val cell = entry.optJSONObject("ch") ?: JSONObject()
            val c = cell.optJSONObject(channelId) ?: JSONObject()
            c.put("off_at", System.currentTimeMillis())
            cell.put(channelId, c)
            entry.put("ch", cell)
            // A rejected channel must not be recalled for this place.
            if (entry.optString("channel") == channelId) entry.remove("channel")
            mem.put(net, entry)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, mem.toString()).apply()
            Log.i(TAG, "в сети $net человек отверг канал $channelId")
        }
    }

    /** Was this channel rejected here within [REJECTED_QUIET_MS]. */
    fun rejected(context: Context, channelId: String): Boolean {
        val cell = read(context).optJSONObject(key(context))?.optJSONObject("ch")?.optJSONObject(channelId)
            ?: return false
        return isFresh(cell.optLong("off_at"), REJECTED_QUIET_MS)
    }

    private fun isFresh(at: Long, within: Long): Boolean =
        at > 0L && System.currentTimeMillis() - at < within

    /**
     * How much this channel is disfavoured. 2 — recently rejected by the user.
     * 1 — recently failed in battle. 0 — all others. Both marks age.
     */
    private fun disfavour(cell: JSONObject?): Int = when {
        cell == null -> 0
        isFresh(cell.optLong("off_at"), REJECTED_QUIET_MS) -> 2
        isFresh(cell.optLong("bad_at"), BATTLE_QUIET_MS) -> 1
        else -> 0
    }

    /**
     * The channel remembered for this place, unless the memory is older than
     * [TTL_MS] or the channel is disfavoured.
     */
    fun recall(context: Context): String? {
        val node = read(context).optJSONObject(key(context)) ?: return null
        if (System.currentTimeMillis() - node.optLong("at", 0L) > TTL_MS) return null
        // A missing "channel" reads as "" and ends the recall here.
        val ch = node.optString("channel").ifEmpty { return null }
        // Even a recently remembered channel is withheld while it carries either fresh mark.
        return if (disfavour(node.optJSONObject("ch")?.optJSONObject(ch)) > 0) null else ch
    }

    /** Records probe results for this place: liveness, fail streaks and latency. */
    fun noteResults(context: Context, probes: List<Probe>) {
        if (probes.isEmpty()) return
        synchronized(lock) {
            writeResults(context, probes)
        }
    }

    private fun writeResults(context: Context, probes: List<Probe>) {
        val net = key(context)
        val mem = read(context)
        val entry = mem.optJSONObject(net) ?: JSONObject()
        val cell = entry.optJSONObject("ch") ?: JSONObject()
        val now = System.currentTimeMillis()
        for (probe in probes) {
            val id = probe.channel.id
            val c = cell.optJSONObject(id) ?: JSONObject()
            if (probe.alive) {
                c.put("fail", 0)
                c.put("ok_at", now)
                // Each success halves the weight of history. For example, remembered 200 and fresh
                // 100 give 150. Without a stored value, the fresh one is taken as is.
                c.put("ms", smoothed(c.optLong("ms", -1L), probe.delayMs))
            } else {
                // A failure only grows the streak and leaves ok_at and ms untouched. One success
                // resets the streak to 0.
                c.put("fail", c.optInt("fail") + 1)
            }
            cell.put(id, c)
        }
        entry.put("ch", cell)
        // Every probe batch refreshes "at", even an all-failed one. The week in recall therefore
        // counts from the latest write to this place, not from remember.
        entry.put("at", now)
        mem.put(net, entry)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, mem.toString()).apply()
    }

    /** Averages a fresh latency with the remembered one, if any. */
    private fun smoothed(remembered: Long, fresh: Long): Long =
        if (remembered > 0L) (remembered + fresh) / 2 else fresh

    fun byLatency(context: Context, channels: List<Channel>, fresh: Map<String, Long> = emptyMap()): List<Channel> {
        val known = read(context).optJSONObject(key(context))?.optJSONObject("ch")
        return orderByLatency(channels, known, fresh, System.currentTimeMillis())
    }

    /**
     * Orders channels: those with a known latency first (fastest first), then
     * unknown ones, then failed ones. A fresh measurement overrides memory; a
     * remembered latency counts only while younger than [LATENCY_FRESH_MS].
     */
    internal fun orderByLatency(
        channels: List<Channel>,
        known: JSONObject?,
        fresh: Map<String, Long>,
        now: Long
    ): List<Channel> {
        val rank = channels.associate { channel ->
            val cell = known?.optJSONObject(channel.id)
            val measured = fresh[channel.id]
            val ms: Long? = when {
                measured != null && measured >= 0L -> measured
                // Memory supplies a latency only when no fresh measurement exists, the channel has
                // no fails and its last success is within LATENCY_FRESH_MS. A stored ms of zero or
                // less counts as unknown.
                measured == null && cell != null && cell.optInt("fail") <= 0 &&
                    now - cell.optLong("ok_at") <= LATENCY_FRESH_MS ->
                    cell.optLong("ms", -1L).takeIf { it > 0L }
                else -> null
            }
            // A fresh measurement decides failure on its own: a negative value means the probe
            // failed now, even if memory has no fails. Without one, any remembered fail streak
            // marks the channel failed.
            val failed = if (measured != null) measured < 0L else cell != null && cell.optInt("fail") > 0
            val tier = when {
                ms != null -> 0
                !failed -> 1
                else -> 2
            }
            // Tier comes first and latency second. For example, fresh 120 ms and remembered 80 ms
            // both land in tier 0 and sort 80 then 120. A channel with no data is tier 1, and a
            // failed one is tier 2.
            channel.id to (tier to (ms ?: 0L))
        }
        return channels.sortedWith(compareBy<Channel>(
            { rank[it.id]?.first ?: 1 },
            { rank[it.id]?.second ?: 0L }
        ))
    }

    fun failStreak(context: Context, channelId: String): Int {
        val cell = read(context).optJSONObject(key(context))?.optJSONObject("ch")?.optJSONObject(channelId)
            ?: return 0
        return cell.optInt("fail")
    }

    /** Remembered latency of the channel here, or -1 if unknown or stale. */
    fun rememberedDelay(context: Context, channelId: String): Long {
        val cell = read(context).optJSONObject(key(context))?.optJSONObject("ch")?.optJSONObject(channelId)
            ?: return -1L
        val okAt = cell.optLong("ok_at")
        if (okAt > 0L && System.currentTimeMillis() - okAt <= LATENCY_FRESH_MS) {
            return cell.optLong("ms", -1L)
        }
        return -1L
    }

    /**
     * Channels without a dead streak here, ranked. If every channel looks dead,
     * all of them are ranked.
     */
    fun promising(context: Context, channels: List<Channel>): List<Channel> {
        val node = read(context).optJSONObject(key(context)) ?: return channels
        val known = node.optJSONObject("ch") ?: return channels
        val now = System.currentTimeMillis()
        val alive = channels.filter {
            val cell = known.optJSONObject(it.id)
            // A channel is kept if it has no record, has fewer than DEAD_STREAK fails, or
            // succeeded within DEAD_QUIET_MS. The same rule as hopeless, inverted.
            cell == null || cell.optInt("fail") < DEAD_STREAK || now - cell.optLong("ok_at") <= DEAD_QUIET_MS
        }
        // Falling back to the full list means a place where everything looks dead still gets
        // probed instead of getting nothing.
        return ranked(context, alive.ifEmpty { channels })
    }

    /** Sorts by disfavour, fail streak, fresh latency, then most recent success. */
    fun ranked(context: Context, channels: List<Channel>): List<Channel> {
        val known = read(context).optJSONObject(key(context))?.optJSONObject("ch") ?: return channels
        val now = System.currentTimeMillis()
        return channels.sortedWith(compareBy<Channel>(
            { disfavour(known.optJSONObject(it.id)) },
            { known.optJSONObject(it.id)?.optInt("fail") ?: 0 },
            { latencyKey(known.optJSONObject(it.id), now) },
            { -(known.optJSONObject(it.id)?.optLong("ok_at") ?: 0L) }
        ))
    }

    private fun latencyKey(cell: JSONObject?, now: Long): Long {
        // Long.MAX_VALUE puts unknown or stale latency after every measured one within the same
        // disfavour and fail group.
        if (cell == null) return Long.MAX_VALUE
        if (now - cell.optLong("ok_at") > LATENCY_FRESH_MS) return Long.MAX_VALUE
        val ms = cell.optLong("ms", -1L)
        return if (ms > 0L) ms else Long.MAX_VALUE
    }

    /**
     * The channel that succeeded here most recently within [HOT_MS], with no
     * fails and no disfavour, skipping [exclude].
     */
    fun hot(context: Context, channels: List<Channel>, exclude: Set<String>): Channel? {
        val known = read(context).optJSONObject(key(context))?.optJSONObject("ch") ?: return null
        val now = System.currentTimeMillis()
        return channels.filter { it.id !in exclude }
            .mapNotNull { channel ->
                val cell = known.optJSONObject(channel.id) ?: return@mapNotNull null
                val okAt = cell.optLong("ok_at")
                // ok_at 0 never passes the HOT_MS check, so only channels seen alive recently
                // qualify. Among those, the latest ok_at wins.
                if (cell.optInt("fail") == 0 && now - okAt <= HOT_MS && disfavour(cell) <= 0) {
                    channel to okAt
                } else {
                    null
                }
            }
            .maxByOrNull { it.second }
            ?.first
    }

    private fun read(context: Context): JSONObject {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return JSONObject()
        // Corrupt stored JSON is treated as empty memory, so every place starts over rather than
        // crashing.
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    private fun operator(context: Context): String = runCatching {
        val tm = context.getSystemService(TelephonyManager::class.java)
        (tm?.networkOperator?.takeIf { it.isNotEmpty() }
            ?: tm?.simOperator?.takeIf { it.isNotEmpty() }).orEmpty()
    }.getOrDefault("").ifEmpty { "оператор" }

    /**
     * Any failure or missing wlan address collapses to one fixed fallback key, so all such Wi-Fi
     * networks share memory.
     */
    private fun subnet(): String = runCatching {
        val addr = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && it.name.startsWith("wlan") }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains('.') == true }
        addr?.hostAddress?.substringBeforeLast('.').orEmpty()
    }.getOrDefault("").ifEmpty { "сеть" }
}
