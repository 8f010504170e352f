package app.portkey

/** Замер канала: задержка в мс, отрицательная — не ответил, и почему. */
data class Probe(val channel: Channel, val delayMs: Long, val error: String? = null) {
    val alive: Boolean get() = delayMs >= 0
}
