/*
 * Checks NetworkMemory and UdpMemory, which keep what is known about channels per place. The place
 * key comes from the active network: ethernet, Wi-Fi, SIM operator, other, or no network. Under
 * that key the memory holds the remembered channel, fail streaks and delays from probe results,
 * rejections, battle failures, a probe width, and whether a channel carries UDP. The tests shape
 * the network with Local.activeNetwork and the telephony shadow, feed Probe lists through
 * noteResults, and read back recall, ranking and ordering.
 */
package app.portkey

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkMemoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Channels with an empty config; these tests only use the id.
     */
    private fun channel(id: String) = Channel(id, id, "xray", "", 1, JSONObject())

    private fun on(transport: Int) = Local.activeNetwork(context, transport)

    /**
     * A negative delay stands for a failed probe and gets an error text; a delay of zero or more
     * gets no error.
     */
    private fun probe(id: String, ms: Long) = Probe(channel(id), ms, if (ms < 0) "нет ответа" else null)

    @Test
    fun remembersTheChannelOfThisPlace() {
        NetworkMemory.remember(context, "a")
        assertEquals("a", NetworkMemory.recall(context))
        // Switching to ethernet changes the place key, so the channel remembered under the
        // previous key is no longer recalled.
        on(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals("eth", NetworkMemory.key(context))
        assertNull(NetworkMemory.recall(context))
        NetworkMemory.noteResults(context, listOf(probe("a", 200), probe("b", -1)))
        NetworkMemory.noteResults(context, listOf(probe("a", 100), probe("b", -1)))
        assertEquals(0, NetworkMemory.failStreak(context, "a"))
        // Delays of 200 and then 100 are remembered as 150, while two failures give a streak of 2
        // and a delay of -1.
        assertEquals(150L, NetworkMemory.rememberedDelay(context, "a"))
        assertEquals(2, NetworkMemory.failStreak(context, "b"))
        assertEquals(-1L, NetworkMemory.rememberedDelay(context, "b"))
    }

    @Test
    fun placeKeys() {
        // With the default active network, the key is sim: followed by the operator code set here.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setNetworkOperator("25001")
        assertEquals("sim:25001", NetworkMemory.key(context))
        on(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(NetworkMemory.key(context).startsWith("wifi:"))
        on(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        assertEquals("прочая", NetworkMemory.key(context))
        // Null capabilities stand for no network at all.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        assertEquals("нет сети", NetworkMemory.key(context))
    }

    @Test
    fun recallIsWithheldAfterRejectionOrBattleFailure() {
        NetworkMemory.remember(context, "a")
        // A battle failure withholds recall until the channel is remembered again; a rejection
        // withholds it even after remember.
        NetworkMemory.noteBattleFailure(context, "a")
        assertNull(NetworkMemory.recall(context))
        NetworkMemory.remember(context, "a")
        assertEquals("a", NetworkMemory.recall(context))
        NetworkMemory.noteRejected(context, "a")
        assertTrue(NetworkMemory.rejected(context, "a"))
        assertNull(NetworkMemory.recall(context))
        NetworkMemory.remember(context, "a")
        assertNull(NetworkMemory.recall(context))
        assertFalse(NetworkMemory.rejected(context, "b"))
    }

    @Test
    fun hopelessAfterADeadStreakUnlessRecentlyAlive() {
        // Three rounds in which both channels fail; spared also has one earlier success, and dead
        // has none.
        val dead = List(3) { listOf(probe("dead", -1), probe("spared", -1)) }
        NetworkMemory.noteResults(context, listOf(probe("spared", 80)))
        dead.take(2).forEach { NetworkMemory.noteResults(context, it) }
        assertFalse(NetworkMemory.hopeless(context, "dead"))
        NetworkMemory.noteResults(context, dead[2])
        // Three failures in a row make dead hopeless, while spared, with its past success, and an
        // unknown id are not.
        assertTrue(NetworkMemory.hopeless(context, "dead"))
        assertFalse(NetworkMemory.hopeless(context, "spared"))
        assertFalse(NetworkMemory.hopeless(context, "unknown"))
        assertTrue(NetworkMemory.workedRecently(context))

        val all = listOf(channel("dead"), channel("new"), channel("spared"))
        // promising drops hopeless channels, but when it is given only hopeless ones it returns
        // them rather than an empty list.
        assertEquals(listOf("new", "spared"), NetworkMemory.promising(context, all).map { it.id })
        assertEquals(listOf("dead"), NetworkMemory.promising(context, listOf(channel("dead"))).map { it.id })
    }

    @Test
    fun ordersChannelsByWhatItKnows() {
        NetworkMemory.noteResults(context, listOf(probe("slow", 300), probe("fast", 50), probe("failed", -1)))
        NetworkMemory.noteBattleFailure(context, "fast")
        val all = listOf(channel("failed"), channel("fresh"), channel("slow"), channel("fast"))
        // ranked puts the measured working channel first, then the unmeasured one, then the failed
        // one, and the channel with a battle failure last, although it answered in 50 ms.
        assertEquals(listOf("slow", "fresh", "failed", "fast"), NetworkMemory.ranked(context, all).map { it.id })
        // byLatency ignores battle failures and sorts by delay, with unmeasured before failed;
        // delays passed in override memory, so fresh at 10 leads and slow at -1 falls behind
        // failed.
        assertEquals(listOf("fast", "slow", "fresh", "failed"), NetworkMemory.byLatency(context, all).map { it.id })
        assertEquals(
            listOf("fresh", "fast", "failed", "slow"),
            NetworkMemory.byLatency(context, all, mapOf("fresh" to 10L, "slow" to -1L)).map { it.id },
        )
        assertEquals("slow", NetworkMemory.hot(context, all, exclude = emptySet())?.id)
        assertNull(NetworkMemory.hot(context, all, exclude = setOf("slow")))
        // known is memory as JSON with ok_at 1 and ms 5; with now seven hours after ok_at, x with
        // a fresh 7 ms is expected ahead of old's remembered 5 ms.
        val known = JSONObject("""{"old":{"fail":0,"ok_at":1,"ms":5}}""")
        assertEquals(listOf("x", "old"), NetworkMemory.orderByLatency(listOf(channel("old"), channel("x")), known, mapOf("x" to 7L), 1L + 7 * 3_600_000L).map { it.id })
    }

    @Test
    fun probeWidthNarrowsAfterAWideLie() {
        // Width starts at 3 and drops by one for each noteWideLied, stopping at 1: three lies give
        // 1, not 0.
        assertEquals(3, NetworkMemory.probeWidth(context))
        NetworkMemory.noteWideLied(context)
        assertEquals(2, NetworkMemory.probeWidth(context))
        NetworkMemory.noteWideLied(context)
        NetworkMemory.noteWideLied(context)
        assertEquals(1, NetworkMemory.probeWidth(context))
        assertFalse(NetworkMemory.workedRecently(context))
    }

    @Test
    fun udpMemoryNotesChannelsWithoutDatagrams() {
        assertNull(UdpMemory.carriesUdp(context, "a"))
        // note returns whether the stored state changed. False is new for a, repeating it changes
        // nothing, and true clears a back to unknown. True for a channel with no entry also
        // changes nothing.
        assertTrue(UdpMemory.note(context, "a", false))
        assertFalse(UdpMemory.note(context, "a", false))
        assertEquals(false, UdpMemory.carriesUdp(context, "a"))
        assertTrue(UdpMemory.note(context, "a", true))
        assertNull(UdpMemory.carriesUdp(context, "a"))
        assertFalse(UdpMemory.note(context, "b", true))
    }
}
