/*
 * Mutable record of one statement execution: SQL, parameters, nanosecond duration, millisecond
 * start time and any SQLException.
 */
package nl.solvitec.jdbc

import java.sql.SQLException
import java.util.TreeSet

class PreparedStatementData(
    sql: String = ""
) {
    var sql: String = sql
        set(value) {
            field = value
            // Keeps hash in step with sql on every assignment.
            hash = value.hashCode()
        }
    var hash: Int = sql.hashCode()
    var parameters = TreeSet<Parameter>(compareBy(Parameter::index))
    var duration = 0L
    var start = System.currentTimeMillis()
    var exception: SQLException? = null
}
