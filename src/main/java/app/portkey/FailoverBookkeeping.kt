package app.portkey

/**
 * Бухгалтерия каскада: времена удачных переключений и память «уже пробовал».
 */
class FailoverBookkeeping {
    private val lock = Any()
    private val switches = mutableListOf<Long>()
    private val tried = mutableSetOf<String>()

    /** Сколько переключений в окне и когда было последнее; записи старше окна вылетают. */
    fun switchWindow(now: Long, windowMs: Long): SwitchWindow = synchronized(lock) {
        // An entry exactly windowMs old still counts; only strictly older ones are dropped.
        switches.removeAll { now - it > windowMs }
        SwitchWindow(switches.size, switches.lastOrNull())
    }

    fun recordSuccessfulSwitch(at: Long) {
        synchronized(lock) {
            switches.add(at)
        }
    }

    /** Новый инцидент? true, если ещё ничего не пробовали; текущий канал помечается пробованным. */
    fun beginFailure(currentChannelId: String?): Boolean = synchronized(lock) {
        // Read before adding the current channel, so the first failure after clearTried reports
        // true.
        val fresh = tried.isEmpty()
        currentChannelId?.let { tried.add(it) }
        fresh
    }

    fun markTried(channelId: String) {
        synchronized(lock) { tried.add(channelId) }
    }

    /**
     * A copy, so callers can iterate without holding the lock.
     */
    fun triedSnapshot(): Set<String> = synchronized(lock) { tried.toSet() }

    fun clearTried() = synchronized(lock) { tried.clear() }
}
