package app.portkey

// The stillCurrent check that Probes.pingAll hands on to pingAllLocked.
internal class ProbesPingAllStillCurrent(
    private val measurement: Long,
    private val continueWhile: () -> Boolean
) : () -> Boolean {
    /**
     * Re-runs the check on every invocation instead of caching it, using the measurement captured
     * at construction.
     */
    override fun invoke(): Boolean = Probes.stillCurrent(measurement, continueWhile)
}
