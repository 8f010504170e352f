package app.portkey

/** Отчёт о переключениях. */
data class SwitchWindow(
    /** Сколько переключений. */
    val count: Int,
    val lastAt: Long?,
)
