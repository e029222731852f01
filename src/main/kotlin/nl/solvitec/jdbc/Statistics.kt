package nl.solvitec.jdbc

import java.sql.Timestamp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import nl.solvitec.jdbc.pages.liveQueries
import nl.solvitec.partials.web.PartialsConnections

/**
 * Statistics object holds statistics for executed statements and transactions
 */
object Statistics {

	var paused: Boolean = false

	var packageName: String = ""

	// hash -> times it has been executed
	val queryCount: MutableMap<Int, AtomicInteger> = ConcurrentHashMap<Int, AtomicInteger>()

	// last run statements
	private val queries = MaxSizeArray<StatementData>(NUMBER_OF_QUERIES)

	// stack hash -> the frames of that call stack
	val stacks: MutableMap<Int, Array<StackTraceElement>> = ConcurrentHashMap()

	// stack hash -> the last sql run from that call stack
	val stacksSql: MutableMap<Int, String> = ConcurrentHashMap()

	// just to slow queries down a bit
	var queryDelayInNano: AtomicLong = AtomicLong(0)

	/**
	 * log prepared statement that has been used
	 */
	fun logPreparedStatement(statement: StatementData) {
		// skip the topmost frames of the current call
		statement.stacktrace = Thread.currentThread().stackTrace.filterIndexed { index, _ -> index > 3 }.toList()
		val stackHash = statement.stacktrace.hashCode()
		stacks.getOrPut(stackHash) { statement.stacktrace.toTypedArray() }
		stacksSql[stackHash] = statement.sql

		// we need to update our statistics; one thread at a time, so the oldest is undone once
		synchronized(queries) {
			if (queries.full()) {
				// When full, undo the oldest statement's count before adding, removing the entry at
				// zero, so counts follow the kept queries.
				queries.oldest()?.let { old ->
					if (queryCount.getOrPut(old.hash) { AtomicInteger(0) }.decrementAndGet() <= 0) {
						queryCount.remove(old.hash)
					}
				}
			}

			queryCount.getOrPut(statement.hash) { AtomicInteger(0) }.incrementAndGet()

			queries.add(statement)
		}

		// Pausing stops only the live page updates; statements are still recorded.
		if (!paused) {
			PartialsConnections.partialConnections.forEach { (id, connection) ->
				if (connection.path == "/live") {
					connection.sendPartial(liveQueries)
				}
			}
		}

		// slow queries down a bit
		if (queryDelayInNano.get() > 0) {
			val value = queryDelayInNano.get()
			// Split nanoseconds into millis and remainder, e.g. 2,500,000 becomes 2 ms plus
			// 500,000 ns.
			Thread.sleep(value / 1000000, (value % 1000000).toInt())
		}
	}

	fun getQuery(hash: Int) = queries.elements().filter { it.hash == hash }

	fun queryCount(): Int = queries.count

	fun duration(): String {
		if (queries.count == 0) {
			return "-"
		} else {
			return "${Timestamp(queries.first()?.start ?: 0)} - ${Timestamp(queries.last()?.start ?: 0)}"
		}
	}

	fun getQueries(count: Int = queries.count): Array<StatementData> =
		Array(Math.min(count, queries.count)) { queries.get(it) }

	fun getLastQueries(count: Int = queries.count): Array<StatementData> =
		Array(Math.min(count, queries.count)) { queries.get(-1 - it) }

	/**
	 * logs list of statements executed during a transaction
	 */
	fun logTransaction(transaction: ArrayList<StatementData>) {
		transactions.add(transaction)
	}

	fun findQueryByHash(hash: Int): Pair<String, Stats> {
		val results = queries.elements().filter { it.hash == hash }
		// With no matching statements, all stats are zero and the sql is empty.
		val stats = if (results.isEmpty()) {
			Stats(0, 0, 0)
		} else {
			var min = Long.MAX_VALUE
			var max = 0L
			var total = 0L
			results.forEach {
				min = Math.min(min, it.duration)
				max = Math.max(max, it.duration)
				total += it.duration
			}

			// Integer average, so durations 3 and 4 give 3.
			Stats(min, max, total / results.size)
		}

		val sql = if (results.isEmpty()) "" else results.firstOrNull()?.sql ?: "-"
		return Pair(sql, stats)
	}

	val transactions = MaxSizeArray<ArrayList<StatementData>>(NUMBER_OF_TRANSACTIONS)

	fun clear() {
		queryCount.clear()
		queries.clear()
		transactions.clear()
		stacks.clear()
		stacksSql.clear()
	}
}
