/*
 * Names why a line touched by failover went down, and words() gives its Russian description;
 * UNKNOWN yields an empty string.
 */
package app.portkey

/** Судьба линии, которую трогали каскадом (failover). */
enum class Fault {
    UNKNOWN,
    NO_NETWORK,
    ENTRY_DEAD,
    TRANSPORT_DEAD;

    fun words(): String = when (this) {
        UNKNOWN -> ""
        NO_NETWORK -> "сети нет вовсе"
        ENTRY_DEAD -> "адрес входа заблокирован"
        TRANSPORT_DEAD -> "адрес жив, душат транспорт"
    }
}
