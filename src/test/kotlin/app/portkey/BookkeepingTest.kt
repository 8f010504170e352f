package app.portkey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BookkeepingTest {

    @Test
    fun failoverKeepsItsWindowAndTriedSet() {
        val book = FailoverBookkeeping()
        book.recordSuccessfulSwitch(1_000)
        book.recordSuccessfulSwitch(5_000)
        assertEquals(SwitchWindow(2, 5_000), book.switchWindow(now = 11_000, windowMs = 10_000))
        assertEquals(SwitchWindow(1, 5_000), book.switchWindow(now = 11_001, windowMs = 10_000))
        assertEquals(SwitchWindow(0, null), book.switchWindow(now = 20_000, windowMs = 1_000))

        assertTrue(book.beginFailure("a"))
        assertFalse(book.beginFailure("b"))
        book.markTried("c")
        assertEquals(setOf("a", "b", "c"), book.triedSnapshot())
        book.clearTried()
        assertTrue(book.beginFailure(null))
        assertTrue(book.beginFailure("a"))
    }

    @Test
    fun transitionEpochRefusesAStaleCommit() {
        val epoch = TransitionEpoch()
        val first = epoch.command("a")
        assertEquals(TransitionSnapshot(1, "a"), first)
        val second = epoch.command("b")
        assertNull(epoch.commit(first, "a"))
        assertFalse(epoch.isCurrent(first))
        val applied = epoch.commit(second, "b")
        assertEquals(TransitionSnapshot(3, "b"), applied)
        assertEquals(TransitionSnapshot(4, null), epoch.stop(applied!!))
        assertNull(epoch.stop(second))
        assertEquals(TransitionSnapshot(4, null), epoch.current())
    }

    @Test
    fun monotonicDeadlineRoundsUpCapsAndExpires() {
        var now = 0L
        val deadline = MonotonicDeadline.afterMillis(1_000) { now }
        assertEquals(1_000L, deadline.remainingMillisCeil())
        assertEquals(500, deadline.capMillis(500))
        now = 999_000_001L
        assertEquals(1L, deadline.remainingMillisCeil())
        assertEquals(1, deadline.capMillis(8_000))
        assertFalse(deadline.expired())
        now = 1_000_000_000L
        assertTrue(deadline.expired())
        assertEquals(0, deadline.capMillis(8_000))
        assertEquals(0, MonotonicDeadline.afterMillis(-5) { 0L }.capMillis(-1))
        assertEquals(Long.MAX_VALUE / 1_000_000L, MonotonicDeadline.afterMillis(Long.MAX_VALUE) { 0L }.remainingMillisCeil())
    }
}
