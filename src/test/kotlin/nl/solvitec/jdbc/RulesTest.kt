/*
 * Unit tests of the statistics' bookkeeping that need no database. They cover MaxSizeArray as a
 * ring of fixed capacity that overwrites its oldest entry, and queryCount staying in step with the
 * kept queries when old ones drop out or threads log at once. They also check the min, max and
 * average that findQueryByHash gives.
 */
package nl.solvitec.jdbc

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RulesTest {

    @Test
    fun maxSizeArrayOverwritesTheOldestOnceFull() {
        val array = MaxSizeArray<Int>(3)
        assertNull(array.first())
        assertNull(array.last())
        array.add(1)
        array.add(2)
        // A negative index counts from the newest entry: -1 is the newest.
        assertEquals(2, array.get(-1))
        assertEquals(2, array.last())
        array.add(3)
        // The fourth add into a capacity of 3 overwrites 1, so index 0 is now 2.
        array.add(4)
        assertEquals(listOf(2, 3, 4), array.elements())
        assertEquals(2, array.get(0))
        assertEquals(4, array.get(-1))
        assertEquals(3, array.get(-2))
        assertEquals(2, array.oldest())
        assertEquals(2, array.first())
        assertEquals(4, array.last())
    }

    @Test
    fun queryCountFollowsTheKeptQueriesWhenTheOldestDropsOut() {
        Statistics.clear()
        Statistics.logPreparedStatement(StatementData("oldest"))
        repeat(NUMBER_OF_QUERIES - 1) { Statistics.logPreparedStatement(StatementData("kept")) }
        Statistics.logPreparedStatement(StatementData("newest"))
        // Once the oldest query drops out, its count entry is removed rather than left at zero.
        assertNull(Statistics.queryCount["oldest".hashCode()])
        assertEquals(NUMBER_OF_QUERIES - 1, Statistics.queryCount["kept".hashCode()]?.get())
        assertEquals(1, Statistics.queryCount["newest".hashCode()]?.get())
        assertEquals(NUMBER_OF_QUERIES, Statistics.queryCount())
    }

    @Test
    fun queryCountFollowsTheKeptQueriesWhenThreadsLogTogether() {
        Statistics.clear()
        // 8 threads log NUMBER_OF_QUERIES / 2 each, four times the capacity, yet the counts must
        // add up to exactly the number kept.
        val threads = List(8) { thread -> Thread { repeat(NUMBER_OF_QUERIES / 2) { Statistics.logPreparedStatement(StatementData("thread $thread")) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(NUMBER_OF_QUERIES, Statistics.queryCount.values.sumOf { it.get() })
        assertEquals(NUMBER_OF_QUERIES, Statistics.queryCount())
    }

    @Test
    fun findQueryByHashGivesMinAverageAndMax() {
        for (nanos in listOf(3L, 4L, 8L)) {
            Statistics.logPreparedStatement(StatementData("timed").apply { duration = nanos })
        }
        // Durations of 3, 4 and 8 give min 3, max 8 and average (3+4+8)/3 = 5.
        assertEquals("timed" to Stats(3, 8, 5), Statistics.findQueryByHash("timed".hashCode()))
        // A hash with no kept execution gives an empty SQL and zeros.
        assertEquals("" to Stats(0, 0, 0), Statistics.findQueryByHash("never run".hashCode()))
    }
}
