/*
 * Keeps a small append-only log file capped at LIMIT lines. add rewrites the whole file, and tail
 * reads the newest lines.
 */
package app.portkey

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Кольцевой журнал событий в filesDir: хранит не больше LIMIT последних строк.
 */
object Journal {
    const val LIMIT = 400

    // "08.07 21:40:05" — всегда 14 символов; textOf отрезает штамп и два пробела после него
    private const val STAMP_LEN = 14
    private val stamp = SimpleDateFormat("dd.MM HH:mm:ss", Locale("ru"))
    private val REPEAT = Regex("  ×(\\d+)$")

    @Synchronized
    fun add(context: Context, line: String) {
        val file = File(context.filesDir, "journal.txt")
        // An unreadable file counts as empty, so the next write replaces it.
        val lines = if (file.exists()) runCatching { file.readLines() }.getOrDefault(emptyList()) else emptyList()
        val stamped = "${stamp.format(Date())}  $line"
        // Повтор той же строки подряд схлопываем в одну со счётчиком ×N
        val last = lines.lastOrNull()
        // For example, if the last line is "stamp  link down  ×3" and the new line is "link down",
        // the last line is replaced by "newstamp  link down  ×4".
        val next = if (last != null && textOf(last) == line) {
            lines.dropLast(1) + "$stamped  ×${countOf(last) + 1}"
        } else {
            lines + stamped
        }
        runCatching { file.writeText(next.takeLast(LIMIT).joinToString("\n")) }
    }

    private fun textOf(stored: String): String =
        (if (stored.length > STAMP_LEN + 2) stored.substring(STAMP_LEN + 2) else stored).replace(REPEAT, "")

    private fun countOf(stored: String): Int =
        REPEAT.find(stored)?.groupValues?.get(1)?.toIntOrNull() ?: 1

    fun size(context: Context): Long = File(context.filesDir, "journal.txt").length()

    @Synchronized
    fun tail(context: Context, count: Int = 15): String {
        val file = File(context.filesDir, "journal.txt")
        if (!file.exists()) return "Журнал пуст."
        // The result lists the newest line first.
        return file.readLines().takeLast(count).reversed().joinToString("\n")
    }
}
