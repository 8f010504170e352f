/*
 * Runs Probes.pingAll and its helpers against real cores from Local.cores, measuring xray,
 * sing-box, mieru and naive channels that point at loopback live servers or a dead port. Each test
 * gets two live servers and an HTTPS server whose /report route queues the JSON body a measurement
 * posts, and tearDown closes them all. Besides the results, the tests check side effects:
 * NetworkMemory fail streaks and delays, a Journal line, and the report. They also cover the
 * CoreGate, stopping early when a channel is alive, deadlines, cancellation, grouping channels
 * into rounds, shared doors and per-probe time budgets.
 */
package app.portkey

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbesPingTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Live servers are fields, so JUnit makes fresh ones for each test instance, and tearDown
     * closes them.
     */
    private val live = Local.liveServer()
    private val live2 = Local.liveServer()
    private lateinit var https: Local.Https
    private val reports = LinkedBlockingQueue<JSONObject>()

    @Before
    fun setUp() {
        context.applicationInfo.nativeLibraryDir = Local.cores
        https = Local.Https()
        https.route("/report") {
            // Reports go into a queue so the test can wait for one that arrives from a handler
            // thread.
            reports.add(JSONObject(it.requestBody.readBytes().decodeToString()))
            it.sendResponseHeaders(200, -1)
        }
    }

    @After
    fun tearDown() {
        https.close()
        live.close()
        live2.close()
    }

    private fun xray(id: String, vararg ports: Int) = Channel(
        id, id, "xray", "", 1, JSONObject().put(
            "outbounds", org.json.JSONArray().put(
                JSONObject("""{"protocol":"vless","tag":"proxy","settings":{"vnext":[]}}""").also { ob ->
                    ports.forEach { ob.getJSONObject("settings").getJSONArray("vnext").put(JSONObject().put("address", "127.0.0.1").put("port", it)) }
                },
            ),
        ),
    )

    private fun singBox(id: String, port: Int) = Channel(
        id, id, "singbox", "", 1,
        JSONObject("""{"outbounds":[{"type":"hysteria2","tag":"proxy","server":"127.0.0.1","server_port":$port}]}"""),
    )

    private fun mieru(id: String, port: Int) =
        Channel(id, id, "mieru", "", 1, JSONObject("""{"server":"127.0.0.1","port":$port,"username":"u","password":"p"}"""))

    private fun naive(id: String, port: Int) =
        Channel(id, id, "naive", "", 1, JSONObject("""{"host":"n.example","server":"127.0.0.1","port":$port}"""))

    /**
     * A CoreGate whose release answers free; when it answers false, xray channels are expected to
     * go unmeasured.
     */
    private fun gate(free: Boolean) = object : Probes.CoreGate {
        override fun release() = free
    }

    @Test
    fun pingAllMeasuresEveryKindAndReportsIt() {
        // The report URL names a test host, which resolves to the local HTTPS server through the
        // test hosts file.
        ServerFix.setUrl(context, "https://panel.test")
        // deadPort takes a free port and leaves it unbound, so connections to it are refused.
        val dead = Local.deadPort()
        val channels = listOf(
            xray("x-live", live.localPort), xray("x-dead", dead), xray("x-doors", live.localPort, live2.localPort),
            xray("x-live2", live2.localPort), singBox("s-live", live.localPort), singBox("s-dead", dead),
            mieru("m-live", live.localPort), naive("n-live", live.localPort),
        )
        val seen = mutableListOf<String>()
        val results = Probes.pingAll(context, channels, gate = gate(true), onProgress = { synchronized(seen) { seen += it.channel.id } })
        val byId = results.associateBy { it.channel.id }
        // Results are expected in input order, whatever order the probes finish in.
        assertEquals(channels.map { it.id }, results.map { it.channel.id })
        for (id in listOf("x-live", "x-live2", "x-doors", "s-live", "m-live", "n-live")) assertTrue(id, byId.getValue(id).alive)
        assertEquals("не отвечает", byId.getValue("x-dead").error)
        assertTrue(byId.getValue("s-dead").error!!.startsWith("канал не соединил"))
        // The channel whose doors two others carry is judged by the faster of them.
        assertEquals(minOf(byId.getValue("x-live").delayMs, byId.getValue("x-live2").delayMs), byId.getValue("x-doors").delayMs)
        assertTrue(seen.containsAll(channels.map { it.id }))

        // One failing run gives the dead channel a streak of 1, and a working one gets a
        // remembered delay.
        assertEquals(1, NetworkMemory.failStreak(context, "x-dead"))
        assertTrue(NetworkMemory.rememberedDelay(context, "m-live") >= 0)
        assertTrue(Journal.tail(context).contains("живых "))
        // The report may arrive after pingAll returns, so the test waits up to 15 seconds, and !!
        // fails the test if none came.
        val report = reports.poll(15, TimeUnit.SECONDS)!!
        assertEquals(NetworkMemory.key(context), report.getString("network"))
        assertEquals(channels.size, report.getJSONArray("channels").length())
    }

    @Test
    fun xrayWaitsForTheGateAndStopWhenAliveEndsEarly() {
        // With a closed gate the xray channel is not measured, while mieru still is.
        val refused = Probes.pingAll(context, listOf(xray("x", live.localPort), mieru("m", live.localPort)), gate = gate(false))
        assertEquals(Probes.NOT_MEASURED, refused[0].error)
        assertTrue(refused[1].alive)

        // With stopWhenAlive the naive channel answers first, the xray channel after it is left
        // unmeasured, and the journal gets a single line.
        val first = Probes.pingAll(context, listOf(naive("n", live.localPort), xray("x", live.localPort)), stopWhenAlive = true, gate = gate(true))
        assertTrue(first[0].alive)
        assertFalse(first[1].alive)
        assertEquals(1, Journal.tail(context).lines().size)
    }

    @Test
    fun anExpiredDeadlineAndACancelEndTheMeasurement() {
        // A deadline of zero milliseconds has already passed, so the measurement ends at once with
        // DEADLINE_EXCEEDED.
        val late = Probes.pingAll(context, listOf(xray("x", live.localPort)), gate = gate(true), deadline = MonotonicDeadline.afterMillis(0))
        assertEquals(Probes.DEADLINE_EXCEEDED, late.single().error)

        // The mieru channel points at a full-backlog listener so its probe hangs, which leaves
        // time to cancel after the first progress call.
        val (silent, held) = Local.silentServer()
        val progressed = CountDownLatch(1)
        var results: List<Probe> = emptyList()
        val measuring = thread {
            results = Probes.pingAll(
                context, listOf(singBox("a", live.localPort), mieru("s", silent.localPort)),
                onProgress = { progressed.countDown() },
            )
        }
        assertTrue(progressed.await(15, TimeUnit.SECONDS))
        Probes.cancelMeasurements()
        measuring.join(15_000)
        // Every result, including the one already measured, is expected to carry the cancellation
        // error.
        assertEquals(listOf("замер отменён новой командой"), results.map { it.error }.distinct())
        held.forEach { it.close() }
        silent.close()
    }

    @Test
    fun pingXrayInBatchesAndAlone() {
        // pingXray leaves out non-xray channels, so the sing-box one is missing and the rest keep
        // their order.
        val batch = Probes.pingXray(context, listOf(xray("a", live.localPort), singBox("s", live.localPort), xray("b", Local.deadPort())))
        assertEquals(listOf("a", "b"), batch.map { it.channel.id })
        assertTrue(batch[0].alive)
        assertFalse(batch[1].alive)
        assertTrue(Probes.pingXray(context, listOf(xray("c", live.localPort))).single().alive)
        Probes.markMeasured()
        // markMeasured starts a cooldown, and 45 seconds are expected to remain right after.
        assertEquals(45L, Probes.cooldownLeft())
    }

    @Test
    fun roundsDoorsAndBudgets() {
        fun named(id: String, host: String, name: String) = Channel(id, id, "xray", "", 1, JSONObject(
            """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"$host","port":443}]},
            "streamSettings":{"security":"tls","tlsSettings":{"serverName":"$name"}}}]}""",
        ))
        val a1 = named("a1", "a", "same")
        val a2 = named("a2", "a", "same")
        val a3 = named("a3", "a", "other")
        val b1 = named("b1", "b", "third")
        // With the default width, a1 and b1 go first, and a2 and a3 each follow alone. Width 3
        // lets a3, which shares host a but not the name, join the first round, while a2, matching
        // a1 in both host and name, still waits.
        assertEquals(listOf(listOf("a1", "b1"), listOf("a2"), listOf("a3")), Probes.rounds(listOf(a1, a2, a3, b1)).map { r -> r.map { it.id } })
        assertEquals(listOf(listOf("a1", "a3", "b1"), listOf("a2")), Probes.rounds(listOf(a1, a2, a3, b1), width = 3).map { r -> r.map { it.id } })

        val both = xray("both", 1, 2)
        // deriveDoors returns the channels that each carry one of a channel's doors, and null when
        // a door has no other carrier or the channel has a single door.
        assertNull(Probes.deriveDoors(both, listOf(both, xray("one", 1))))
        assertNull(Probes.deriveDoors(xray("single", 1), listOf(xray("one", 1))))
        assertEquals(listOf("one", "two"), Probes.deriveDoors(both, listOf(both, xray("one", 1), xray("two", 2)))!!.map { it.id })

        // Worked budgets with a cap of 4: hopeless or one fail gives 2, no history gives 4, a
        // usual 100 ms gives 2 and 700 ms gives 3; a cap of 0 stays 0, and a cap of 1 stays 1 even
        // when hopeless.
        assertEquals(0, Probes.probeBudgetSeconds(0, hopeless = false, fails = 0, usualMs = 100))
        assertEquals(2, Probes.probeBudgetSeconds(4, hopeless = true, fails = 0, usualMs = 100))
        assertEquals(2, Probes.probeBudgetSeconds(4, hopeless = false, fails = 1, usualMs = -1))
        assertEquals(4, Probes.probeBudgetSeconds(4, hopeless = false, fails = 0, usualMs = -1))
        assertEquals(2, Probes.probeBudgetSeconds(4, hopeless = false, fails = 0, usualMs = 100))
        assertEquals(3, Probes.probeBudgetSeconds(4, hopeless = false, fails = 0, usualMs = 700))
        assertEquals(1, Probes.probeBudgetSeconds(1, hopeless = true, fails = 0, usualMs = 100))
    }
}
