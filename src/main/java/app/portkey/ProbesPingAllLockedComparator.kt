package app.portkey

import android.content.Context

// Orders channels that are not hopeless before hopeless ones.
class ProbesPingAllLockedComparator(private val context: Context) : Comparator<Channel> {
    /**
     * Hopeless maps to 1 and others to 0, so a stable sort keeps each group's original order.
     */
    override fun compare(first: Channel, second: Channel): Int =
        compareValues(
            if (Probes.hopeless(context, first)) 1 else 0,
            if (Probes.hopeless(context, second)) 1 else 0
        )
}
