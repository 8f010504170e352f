package app.portkey

/**
 * Returns channels unchanged unless the fault is ENTRY_DEAD or TRANSPORT_DEAD and currentId
 * matches a channel with readable, non-empty addresses.
 */
fun arrangeByFault(channels: List<Channel>, currentId: String?, fault: Fault): List<Channel> {
    if (fault == Fault.ENTRY_DEAD || fault == Fault.TRANSPORT_DEAD) {
        if (currentId != null) {
            val current = channels.firstOrNull { it.id == currentId }
            if (current != null) {
                // Channels sharing a server address with the current one.
                // A failure reading the addresses counts as no addresses.
                val dud = runCatching { current.serverAddresses().toSet() }.getOrDefault(emptySet())
                if (dud.isNotEmpty()) {
                    // A channel whose addresses can't be read counts as sharing none, so it lands
                    // in clean.
                    val (tainted, clean) = channels.partition { runCatching { it.serverAddresses().any(dud::contains) }.getOrDefault(false) }
                    return when (fault) {
                        // Prefer channels sharing no address; if there are none, keep the original order.
                        Fault.ENTRY_DEAD -> clean.ifEmpty { channels }
                        else -> tainted.filter { it.id != current.id } + clean
                    }
                }
            }
        }
    }
    return channels
}
