package app.portkey

// The stillCurrent check that Probes.pingAll hands on to pingAllLocked.
internal class ProbesPingAllStillCurrent(
    private val targetEpoch: Long,
    private val continueWhile: () -> Boolean
) : () -> Boolean {
    /**
     * Re-runs the check on every invocation instead of caching it, using the epoch captured at
     * construction.
     */
    override fun invoke(): Boolean = Probes.stillCurrent(targetEpoch, continueWhile)
}
