package nl.solvitec.jdbc.pages

/**
 * Durations are kept in nanoseconds and shown in milliseconds, e.g. 2,500,000 as 2.5ms.
 */
fun toDuration(nanos: Long): String = "${nanos / 1_000_000f}ms"
