/*
 * Wraps one side-wave channel's probe as a Callable, so pingAllLocked can submit it to its
 * completion service. call() hands every captured argument unchanged to Probes.pingOnce. That
 * method waits out the offset, probes the channel and publishes the result into the shared results
 * map.
 */
package app.portkey

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

class ProbesPingCallable(
    private val offset: Long,
    private val channel: Channel,
    private val continueWhile: () -> Boolean,
    private val future: Future<SingBox.Shared?>?,
    private val context: Context,
    private val slot: Int,
    private val deadline: MonotonicDeadline,
    private val timeoutSec: Int,
    private val stopWhenAlive: Boolean,
    private val results: ConcurrentHashMap<String, Probe>,
    private val onResult: (Probe) -> Unit
) : Callable<Probe> {
    override fun call(): Probe = Probes.pingOnce(
        offset, channel, continueWhile, future, context, slot,
        deadline, timeoutSec, stopWhenAlive, results, onResult
    )
}
