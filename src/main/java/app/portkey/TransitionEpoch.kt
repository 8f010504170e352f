/*
 * Keeps one atomic snapshot of epoch and desired channel. command always advances it, while commit
 * and stop advance it only if the caller's snapshot is still current, so a stale caller gets null.
 */
package app.portkey

import java.util.concurrent.atomic.AtomicReference

/** Счётчик переходов: каждый переход получает следующий номер эпохи. */
class TransitionEpoch {
    private val state = AtomicReference(TransitionSnapshot(epoch = 0, channelId = null))

    /** Выставить желаемый канал. */
    fun command(channelId: String?): TransitionSnapshot {
        while (true) {
            val old = state.get()
            val next = TransitionSnapshot(epoch = old.epoch + 1, channelId = channelId)
            // Retries after losing a race, so concurrent commands from epoch 4 end at 5 and 6.
            if (state.compareAndSet(old, next)) return next
        }
    }

    fun current(): TransitionSnapshot = state.get()

    fun isCurrent(snapshot: TransitionSnapshot): Boolean = state.get() == snapshot

    /** Записать применённый переход. */
    fun commit(expected: TransitionSnapshot, channelId: String?): TransitionSnapshot? {
        val next = TransitionSnapshot(epoch = expected.epoch + 1, channelId = channelId)
        // compareAndSet compares by identity, so expected must be the stored instance, not an
        // equal copy.
        return if (state.compareAndSet(expected, next)) next else null
    }

    fun stop(expected: TransitionSnapshot): TransitionSnapshot? = commit(expected, channelId = null)
}
