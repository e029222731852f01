/*
 * Holds one executed statement's SQL with its cached hash, index-ordered parameters, timing, any
 * exception and the call stack that ran it.
 */
package nl.solvitec.jdbc

import java.sql.SQLException
import java.util.TreeSet

class StatementData(
	sql: String = ""
) {
	var sql: String = sql
		set(value) {
			field = value
			hash = value.hashCode()
		}
	var hash = sql.hashCode()
	/**
	 * Parameters with equal index compare equal, so the set keeps only one per index.
	 */
	var parameters: TreeSet<Parameter> = sortedSetOf<Parameter>({ p1, p2 -> compareValues(p1.index, p2.index) })
	var duration: Long = 0
	var start: Long = System.currentTimeMillis()
	var exception: SQLException? = null
	var stacktrace: List<StackTraceElement> = emptyList()

	fun firstStackLine(): String = stacktrace.firstOrNull { it.className.startsWith(Statistics.packageName) }?.className ?: "-"

}
