package app.portkey

/**
 * Итог проверки линии. delayMs — задержка в мс, отрицательная значит «не жива»;
 * names — разбирает ли имена, reaches — доносит ли дальше Cloudflare,
 * volume — не рвётся ли на первых килобайтах.
 */
data class Health(
    val delayMs: Long,
    val names: Boolean? = null,
    val reaches: Boolean? = null,
    val volume: Boolean? = null,
) {
    /**
     * A zero delay counts as alive; only negative values mean dead.
     */
    val alive: Boolean get() = delayMs >= 0

    /** Отвечает, но хоть одна из проверок провалена. */
    val hollow: Boolean get() = alive && (names == false || reaches == false || volume == false)

    /**
     * Null checks count as passed. Volume is reported only when names and reaches have not failed.
     */
    fun complaint(): String = when {
        names == false && reaches == false -> "не разбирает имён и никуда не доносит"
        names == false -> "не разбирает имён"
        reaches == false -> "доносит только до Cloudflare"
        volume == false -> "рвётся на первых килобайтах"
        else -> ""
    }
}
