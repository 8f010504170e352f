/*
 * Immutable epoch and channel pair; isCurrent compares it by value.
 */
package app.portkey

data class TransitionSnapshot(
    val epoch: Long,
    /** Желаемый канал. */
    val channelId: String?,
)
