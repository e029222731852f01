package nl.solvitec.jdbc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import nl.solvitec.jdbc.pages.renderLiveQueries
import nl.solvitec.partials.web.PartialsConnections

/**
 * Stores statistics about preparedstatements for insights in what you nr 1 toporder queries are.
 */
object Statistics {
    // stores the number of time the different queries are flushed, should be similar to the numbers in queries
    val queryCount: MutableMap<Int, AtomicInteger> = ConcurrentHashMap()

    // store latest queries
    private val queries = MaxSizeArray<PreparedStatementData>(NUMBER_OF_QUERIES)

    // stores a list of queries for each flushed transaction
    val transactions = MaxSizeArray<ArrayList<PreparedStatementData>>(NUMBER_OF_TRANSACTIONS)

    /**
     * Log the prepared statement that has been flushed to the database
     */
    fun logPreparedStatement(statement: PreparedStatementData) {
        // one thread at a time, so each oldest query is undone once
        synchronized(queries) {
            // when full remove the count of the oldest query
            if (queries.full()) {
                // The oldest entry is about to be overwritten by the add below, so its hash count
                // drops first; a count reaching zero removes the key.
                val oldest = queries.oldest()
                if (oldest != null) {
                    val counter = queryCount.getOrPut(oldest.hash) { AtomicInteger(0) }

                    if (counter.decrementAndGet() == 0) {
                        queryCount.remove(oldest.hash)
                    }
                }
            }

            // add count
            queryCount.getOrPut(statement.hash) { AtomicInteger(0) }.incrementAndGet()

            // Added only after the eviction step, so oldest() above still named the entry being
            // replaced.
            queries.add(statement)
        }

        // refresh the live view of every connection showing it
        PartialsConnections.partialConnections.forEach { (id, connection) ->
            if (connection.request["Partials-Request-Path"] == "/live") {
                // Every logged statement re-renders the live view for each connection on "/live".
                connection.sendPartials({ renderLiveQueries() })
            }
        }
    }

    fun getQueries(count: Int = queries.count): Array<PreparedStatementData> {
        // A count above the stored size is capped, so an empty buffer gives an empty array.
        val actual = min(count, queries.count)
        return Array(actual) { queries.get(it) }
    }

    fun getLastQueries(count: Int = queries.count): Array<PreparedStatementData> {
        val actual = min(count, queries.count)
        // Passes indexes -1, -2, … instead of 0, 1, ….
        return Array(actual) { queries.get(-it - 1) }
    }

    /**
     * Log the statements that have been flushed as a single transaction to the database
     */
    fun logTransaction(transaction: ArrayList<PreparedStatementData>) {
        transactions.add(transaction)
    }

    fun findQueryByHash(hash: Int): Pair<String, Stats> {
        val matching = queries.elements().filter { it.hash == hash }
        // Returning early keeps the average below from dividing by zero.
        if (matching.isEmpty()) return "" to Stats(0, 0, 0)

        val min: Long = matching.fold(Long.MAX_VALUE) { acc, psData -> min(acc, psData.duration) }
        val max: Long = matching.fold(0L) { acc, psData -> max(acc, psData.duration) }
        // Integer division truncates: durations 3 and 4 give an average of 3.
        val avg: Long = matching.fold(0L) { acc, psData -> acc + psData.duration } / matching.size

        return (matching.firstOrNull()?.sql ?: "-") to Stats(min, max, avg)
    }
}
