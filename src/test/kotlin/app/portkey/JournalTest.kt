/*
 * Checks the Journal log kept per Context. tail lists entries newest first, and a repeat of the
 * previous entry is folded into one line with a count. tail's second argument limits how many
 * lines come back, and at most Journal.LIMIT lines are kept, dropping the oldest.
 */
package app.portkey

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each tail line starts with a 16-character prefix that is cut away, leaving the entry text; a
     * line shorter than 16 characters would make substring throw.
     */
    private fun texts(tail: String) = tail.lines().map { it.substring(16) }

    @Test
    fun addsFoldsRepeatsAndShowsNewestFirst() {
        assertEquals("Журнал пуст.", Journal.tail(context))
        assertEquals(0L, Journal.size(context))
        Journal.add(context, "up")
        Journal.add(context, "up")
        Journal.add(context, "up")
        Journal.add(context, "down")
        assertEquals(listOf("down", "up  ×3"), texts(Journal.tail(context)))
        assertEquals(listOf("down"), texts(Journal.tail(context, 1)))
        assertTrue(Journal.size(context) > 0)
    }

    @Test
    fun keepsAtMostLimitLines() {
        for (i in 1..Journal.LIMIT + 5) Journal.add(context, "line $i")
        val all = texts(Journal.tail(context, Journal.LIMIT + 10))
        assertEquals(Journal.LIMIT, all.size)
        assertEquals("line ${Journal.LIMIT + 5}", all.first())
        assertEquals("line 6", all.last())
    }
}
