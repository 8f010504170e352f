package app.portkey

/** Одобренная команда из диагностического тикета. */
data class DebugCommand(
    val screen: String? = null,
    val run: String? = null,
    val channel: String? = null,
    val value: String? = null,
    val autoconnect: Boolean = false,
)
