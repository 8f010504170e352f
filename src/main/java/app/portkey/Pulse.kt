package app.portkey

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Живой метр: примерно раз в секунду шлёт UDP-запрос DNS на публичный сервер
 * и копит время ответа, разброс и потери.
 */
object Pulse {

    private const val TAG = "Marauders"

    /** Публичный DNS-сервер, на который уходит эхо (и запросы Probes); свойство portkey.dns его меняет. */
    internal val ECHO_TO: String = System.getProperty("portkey.dns") ?: "1.1.1.1"

    private const val ECHO_NAME = ""

    /** Период (мс) с непредсказуемым разбросом. */
    private const val PERIOD_MS = 1000L
    private const val PERIOD_SPREAD_MS = 100L

    /** Сколько ждать ответа на одно эхо, мс. */
    private const val TIMEOUT_MS = 2_000

    /** История замеров, на которой всё считается. */
    private const val WINDOW = 60

    /** Меньше замеров — показание ещё не считается известным. */
    private const val MIN_SAMPLES = 5

    /** Сколько пропусков подряд [takeAlarm] считает поводом будить сторожа. */
    private const val SILENCE_STREAK = 5

    /** Замер на анкете. [samples] == 0 — ещё не мерили.
     *  [viaCore] — мерено через разрешитель ядра. */
    data class Reading(
        val rttMs: Long = -1,
        val jitterMs: Long = 0,
        val lossPercent: Int = 0,
        val samples: Int = 0,
        val viaCore: Boolean = false,
    ) {
        /** Показание известно, если замеров хватает и хоть один ответ пришёл. */
        val known get() = samples >= MIN_SAMPLES && rttMs >= 0
    }

    private val lock = Any()
    private val window = LongArray(WINDOW) { Long.MIN_VALUE }
    // Кольцо замеров: следующий слот [next], всего занято [filled].
    private var next = 0
    private var filled = 0

    // Сколько подряд ударов кончились беззвучно: ни байта в ответ.
    @Volatile private var misses = 0
    @Volatile private var alarmTaken = false

    @Volatile private var beat: Thread? = null

    /** Поколение — чтобы поток, которого уже остановили, перестал мерить.
     *  Отменить зависшую пробу нельзя, только перестать её доверять. */
    @Volatile private var generation = 0

    @Volatile private var viaCore = false

    val running: Boolean get() = beat?.isAlive == true

    /**
     * [throughCore] — путь идёт через разрешитель ядра; это отмечается в
     * показаниях.
     */
    fun start(throughCore: Boolean) {
        stop()
        viaCore = throughCore
        clear()
        val mine = ++generation
        beat = thread(name = "pulse", isDaemon = true) { run(mine) }
        Log.i(TAG, "живой метр включён, период ${PERIOD_MS}±$PERIOD_SPREAD_MS мс" +
                if (throughCore) " (путь через разрешитель ядра)" else "")
    }

    fun stop() {
        val t = beat ?: return
        generation++
        beat = null
        runCatching { t.interrupt() }
        clear()
        Log.i(TAG, "живой метр выключен")
    }

    private fun clear() = synchronized(lock) {
        window.fill(Long.MIN_VALUE)
        next = 0; filled = 0; misses = 0; alarmTaken = false
    }

    private fun run(mine: Int) {
        var raw: DatagramSocket? = null
        var dead = 0
        try {
            while (generation == mine && !Thread.currentThread().isInterrupted) {
                // после трёх неудач подряд сокет пересоздаётся
                if (raw == null || dead >= 3) {
                    runCatching { raw?.close() }
                    raw = runCatching { DatagramSocket() }.getOrNull()
                        ?.apply { soTimeout = TIMEOUT_MS }
                    dead = 0
                }
                val t0 = System.currentTimeMillis()
                val r = raw?.let { echo(it) } ?: -1L
                if (r < 0) dead++ else dead = 0
                // Stopped or restarted during the wait: the sample belongs to no current window.
                if (generation != mine) break
                note(r)
                val leftMs = period() - (System.currentTimeMillis() - t0)
                if (leftMs > 0) Thread.sleep(leftMs)
            }
        } catch (_: InterruptedException) {
            // stop
        } catch (t: Throwable) {
            Log.w(TAG, "живой метр остановился: ${t.message}")
        } finally {
            runCatching { raw?.close() }
        }
    }

    /** Одно UDP-эхо: отправили запрос и ждём *наш* ответ. Сколько бы ни
     *  пришло чужого — в замер только свой. */
    private fun echo(raw: DatagramSocket): Long {
        val id = SecureRandom().nextInt(0xFFFF)
        val q = query(id)
        val t0 = System.nanoTime()
        return runCatching {
            raw.send(DatagramPacket(q, q.size, InetAddress.getByName(ECHO_TO), 53))
            val buf = ByteArray(512)
            val deadline = System.nanoTime() + TIMEOUT_MS * 1_000_000L
            while (System.nanoTime() < deadline) {
                val reply = DatagramPacket(buf, buf.size)
                raw.receive(reply)
                if (reply.length >= 2 && buf.idOf() == id)
                    return@runCatching (System.nanoTime() - t0) / 1_000_000
            }
            -1L  // окно вышло — честно молчим
        }.getOrDefault(-1L)
    }

    /** id ответа — первые два байта DNS. */
    private fun ByteArray.idOf() = ((this[0].toInt() and 0xFF) shl 8) or
        (this[1].toInt() and 0xFF)

    /**
     * Минимальный DNS-запрос адреса [ECHO_NAME] — байты строим прицельно, без
     * библиотеки. Берёт [id]: по нему [echo] отличает наш ответ от чужого.
     * Заголовок: id, флаги 0x0100 (стандартный запрос с рекурсией), один вопрос.
     */
    private fun query(id: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id ushr 8); out.write(id and 0xFF)
        out.write(byteArrayOf(0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        for (label in ECHO_NAME.split('.')) {
            out.write(label.length)
            out.write(label.toByteArray(Charsets.US_ASCII))
        }
        out.write(0x00)                       // конец имени
        out.write(byteArrayOf(0, 1, 0, 1))    // тип A, класс IN
        return out.toByteArray()
    }

    private fun period(): Long =
        PERIOD_MS - PERIOD_SPREAD_MS + SecureRandom().nextInt((2 * PERIOD_SPREAD_MS).toInt())

    private fun note(rtt: Long) {
        synchronized(lock) {
            window[next] = rtt
            next = (next + 1) % WINDOW
            if (filled < WINDOW) filled++
        }
        if (rtt < 0) misses++ else { misses = 0; alarmTaken = false }
    }

    fun reading(): Reading = synchronized(lock) {
        val batch = (0 until filled).map { window[(next - filled + it + 2 * WINDOW) % WINDOW] }
        summarise(batch, viaCore)
    }

    /** Чистая свёртка замеров в показание. */
    internal fun summarise(samples: List<Long>, viaCore: Boolean = false): Reading {
        if (samples.isEmpty()) return Reading(viaCore = viaCore)
        val live = samples.filter { it >= 0 }
        val lost = samples.size - live.size
        if (live.isEmpty()) return Reading(
            rttMs = -1, jitterMs = 0, lossPercent = 100,
            samples = samples.size, viaCore = viaCore)
        // разброс — среднее расхождение между соседними замерами
        val gaps = live.zipWithNext { a, b -> abs(a - b) }
        val jitter = if (gaps.isNotEmpty()) gaps.sum() / gaps.size else 0L
        return Reading(
            rttMs = live.sum() / live.size,
            jitterMs = jitter,
            lossPercent = lost * 100 / samples.size,
            samples = samples.size,
            viaCore = viaCore,
        )
    }

    /**
     * Один раз на серию пропусков: true, если метр работает и
     * [SILENCE_STREAK] ударов подряд остались без ответа.
     */
    fun takeAlarm(): Boolean {
        if (!running || alarmTaken || misses < SILENCE_STREAK) return false
        alarmTaken = true
        Log.i(TAG, "живой метр: $misses ударов подряд без ответа — бужу сторожа")
        return true
    }
}
