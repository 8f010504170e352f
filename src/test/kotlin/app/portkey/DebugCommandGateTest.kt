/*
 * Checks DebugCommandGate's one-shot tickets. issue stores a DebugCommand under a ticket and
 * consume hands it back once. The tests cover reuse, unknown, empty and null tickets, eviction of
 * the oldest once too many are pending, and expiry after a wait.
 */
package app.portkey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class DebugCommandGateTest {

    @Test
    fun aTicketIsConsumedOnce() {
        val command = DebugCommand(screen = "channels", autoconnect = true)
        val ticket = DebugCommandGate.issue(command)
        assertEquals(command, DebugCommandGate.consume(ticket))
        assertNull(DebugCommandGate.consume(ticket))
        assertNull(DebugCommandGate.consume("unknown"))
        assertNull(DebugCommandGate.consume(""))
        assertNull(DebugCommandGate.consume(null))
    }

    @Test
    fun pastMaxPendingTheOldestGoes() {
        // Nine tickets are issued in a row, and the assertions expect the first to be gone while
        // the second and the ninth are still pending.
        val tickets = (1..9).map { DebugCommandGate.issue(DebugCommand(run = "r$it")) }
        assertNull(DebugCommandGate.consume(tickets[0]))
        assertEquals("r2", DebugCommandGate.consume(tickets[1])?.run)
        assertNotNull(DebugCommandGate.consume(tickets[8]))
    }

    @Test
    fun anExpiredTicketGivesNull() {
        val ticket = DebugCommandGate.issue(DebugCommand(value = "v"))
        // Sleeps just past ten seconds, so this test blocks its thread that long and assumes a
        // ticket lifetime of at most ten seconds.
        Thread.sleep(10_050)
        assertNull(DebugCommandGate.consume(ticket))
    }
}
