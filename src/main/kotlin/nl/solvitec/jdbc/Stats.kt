/*
 * Holds the minimum, maximum and truncated average durations of one query's recorded executions.
 */
package nl.solvitec.jdbc

data class Stats(val min: Long, val max: Long, val avg: Long)
