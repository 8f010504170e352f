package app.portkey

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the local stillCurrent check inside Probes.pingAll.
internal class ProbesPingAllStillCurrent(
    private val measurement: Long,
    private val continueWhile: () -> Boolean
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "stillCurrent",
    "pingAll\$stillCurrent(JLkotlin/jvm/functions/Function0;)Z",
    0
),
    () -> Boolean {
    /**
     * Re-runs the check on every invocation instead of caching it, using the measurement captured
     * at construction.
     */
    override fun invoke(): Boolean = Probes.pingAllStillCurrent(measurement, continueWhile)
}
