/*
 * Hands out one-shot, short-lived tickets for debug commands. issue stores a command and returns a
 * random ticket. consume trades that ticket back for the command exactly once. Both methods purge
 * expired entries first.
 */
package app.portkey

import java.security.SecureRandom
import java.util.Base64
import java.util.LinkedHashMap

/**
 * Одноразовые тикеты для отладочных команд. Тикет живёт 10 с, ожидающих
 * держится не больше MAX_PENDING — самые старые вытесняются.
 */
object DebugCommandGate {
    private const val TTL_MS = 10_000L
    private const val MAX_PENDING = 8
    const val EXTRA_TICKET = "app.portkey.extra.DEBUG_TICKET"

    private val random = SecureRandom()
    private val pending = LinkedHashMap<String, Pair<Long, DebugCommand>>()

    @Synchronized
    fun issue(command: DebugCommand): String {
        removeExpired()
        // Insertion order makes the first entry the oldest, so this evicts oldest-first until
        // there is room.
        while (pending.size >= MAX_PENDING) {
            pending.remove(pending.entries.first().key)
        }
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        // 24 random bytes always encode to exactly 32 URL-safe characters.
        val ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        pending[ticket] = (System.currentTimeMillis() + TTL_MS) to command
        return ticket
    }

    @Synchronized
    fun consume(ticket: String?): DebugCommand? {
        if (ticket.isNullOrEmpty()) return null
        removeExpired()
        return pending.remove(ticket)?.second
    }

    private fun removeExpired() {
        val now = System.currentTimeMillis()
        pending.entries.removeAll { it.value.first < now }
    }
}
