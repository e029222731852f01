package nl.solvitec.jdbc

// A break goes before each main clause; "left outer join" and the like stay on one line.
private val CLAUSE = Regex(
    "(?<!left|right|inner|outer|full|cross)\\s+(?=(select|from|where|group by|having|order by|limit|union|" +
        "((left|right|inner|full|cross)\\s+(outer\\s+)?)?join)\\b)",
    RegexOption.IGNORE_CASE
)

/**
 * The sql with each main clause on a line of its own.
 */
fun formatSql(sql: String): String = sql.trim().replace(CLAUSE, "\n")

@JvmName("formatSqlOf")
fun String.formatSql(): String = formatSql(this)

/**
 * The frames, one a line.
 */
fun Array<StackTraceElement>.toText(): String = joinToString("\n")
