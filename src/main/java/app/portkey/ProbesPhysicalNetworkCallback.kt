/*
 * Network callback that stores the first available network in a shared reference and opens a
 * latch, so Probes.physicalNetwork stops waiting once one appears.
 */
package app.portkey

import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class ProbesPhysicalNetworkCallback internal constructor(
    private val found: AtomicReference<Network?>,
    private val latch: CountDownLatch
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        found.compareAndSet(null, network)
        latch.countDown()
    }
}
