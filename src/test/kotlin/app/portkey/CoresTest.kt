package app.portkey

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.Socket
import kotlin.io.path.createTempDirectory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoresTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val live = Local.liveServer()
    private lateinit var https: Local.Https

    @Before
    fun setUp() {
        context.applicationInfo.nativeLibraryDir = Local.cores
        https = Local.Https()
    }

    @After
    fun tearDown() {
        SingBox.stop()
        Mieru.stop()
        https.close()
        live.close()
    }

    private fun singBox(id: String, port: Int) = Channel(
        id, id, "singbox", "", 1,
        JSONObject("""{"outbounds":[{"type":"vless","tag":"proxy","server":"127.0.0.1","server_port":$port}]}"""),
    )

    private fun mieru(config: String) = Channel("m", "m", "mieru", "", 1, JSONObject(config))

    private fun mieru(port: Int) = mieru("""{"server":"127.0.0.1","port":$port,"username":"u","password":"p"}""")

    private fun naive(port: Int) = Channel(
        "n", "n", "naive", "", 1,
        JSONObject("""{"host":"naive.example","server":"127.0.0.1","port":$port,"username":"u","password":"p"}"""),
    )

    private fun through(port: Int, credentials: Pair<String, String>) =
        LocalSocks.probeThrough(port, credentials, "cp.cloudflare.com", "/generate_204", 5_000)

    @Test
    fun singBoxStartsWithItsCredentialsAndStops() {
        val port = SingBox.start(context, singBox("s", live.localPort))
        assertTrue(SingBox.running)
        assertEquals(port, SingBox.port)
        assertEquals("", through(port, SingBox.credentials(context)).second)
        assertEquals(-1L to "вход отверг пароль", through(port, "intruder" to "guess"))
        SingBox.stop()
        assertFalse(SingBox.running)
        // The core is gone once its entry refuses connections.
        assertTrue((1..20).any { Thread.sleep(100); runCatching { Socket("127.0.0.1", port).close() }.isFailure })
    }

    @Test
    fun singBoxProbesLiveAndDeadChannels() {
        assertTrue(SingBox.probe(context, singBox("a", live.localPort), PROBE_URL, 5_000).first >= 0)
        val dead = SingBox.probe(context, singBox("d", Local.deadPort()), PROBE_URL, 5_000)
        assertEquals(-1L, dead.first)
        assertTrue(dead.second, dead.second.startsWith("канал не соединил"))
    }

    @Test
    fun aSharedCoreServesEachChannel() {
        val a = singBox("a", live.localPort)
        val b = singBox("b", Local.deadPort())
        val shared = SingBox.startShared(context, listOf(a, b), 5_000)!!
        try {
            assertTrue(shared.serves(b))
            assertFalse(shared.serves(singBox("c", 1)))
            assertTrue(shared.probe(a, PROBE_URL, 5_000).first >= 0)
            assertEquals(-1L, shared.probe(b, PROBE_URL, 5_000).first)
            assertEquals(-1L to "канала нет в общем ядре", shared.probe(singBox("c", 1), PROBE_URL, 5_000))
        } finally {
            shared.stop()
        }
        assertNull(SingBox.startShared(context, listOf(a), 5_000))
    }

    @Test
    fun aCoreThatNeverOpensItsPortGivesItsLastLines() {
        val broken = Channel("x", "x", "singbox", "", 1, JSONObject("""{"outbounds":"broken"}"""))
        val (ms, why) = SingBox.probe(context, broken, PROBE_URL, 5_000)
        assertEquals(-1L, ms)
        assertTrue(why, why.startsWith("ядро не поднялось: FATAL config not usable"))
    }

    @Test
    fun mieruStartsProbesAndStops() {
        val port = Mieru.start(context, mieru(live.localPort))
        assertTrue(Mieru.running)
        assertEquals("", through(port, SingBox.credentials(context)).second)
        Mieru.stop()
        assertFalse(Mieru.running)
        assertTrue(Mieru.probe(context, mieru(live.localPort), PROBE_URL, 5_000).first >= 0)
        assertEquals(-1L, Mieru.probe(context, mieru(Local.deadPort()), PROBE_URL, 5_000).first)
    }

    @Test
    fun aFailedMieruStartLeavesNoCoreRunning() {
        assertThrows(IllegalArgumentException::class.java) { Mieru.start(context, mieru("""{"port":1}""")) }
        assertFalse(Mieru.running)
        // A core that stays alive without ever opening its port.
        val dir = createTempDirectory().toFile()
        File(dir, "libmieru.so").apply { writeText("#!/bin/sh\nexec sleep 60\n"); setExecutable(true) }
        context.applicationInfo.nativeLibraryDir = dir.path
        val error = assertThrows(IllegalStateException::class.java) { Mieru.start(context, mieru(live.localPort)) }
        assertTrue(error.message, error.message!!.endsWith("(код выхода: ещё жив)"))
        assertFalse(Mieru.running)
    }

    @Test
    fun naiveProbesLiveAndDeadChannels() {
        assertTrue(Naive.probe(context, naive(live.localPort), PROBE_URL, 5_000).first >= 0)
        assertEquals(-1L, Naive.probe(context, naive(Local.deadPort()), PROBE_URL, 5_000).first)
    }

    companion object {
        const val PROBE_URL = "https://cp.cloudflare.com/generate_204"
    }
}
