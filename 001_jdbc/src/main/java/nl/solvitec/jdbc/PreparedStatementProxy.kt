/*
 * Forwards every call to the real prepared statement and records it into a PreparedStatementData.
 * Indexed setter arguments become parameters. Each execute call stores its elapsed nanoseconds,
 * passes the record to Statistics and starts a fresh record with the same SQL. A driver
 * SQLException is held until this bookkeeping is done, so failed executions are still logged, and
 * is then rethrown.
 */
package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.sql.PreparedStatement
import java.sql.SQLException

class PreparedStatementProxy(
    private val instance: PreparedStatement,
    private var currentStatementData: PreparedStatementData
) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val start = System.nanoTime()
        val result = try {
            method.invoke(instance, *(args ?: arrayOf()))
        } catch (e: InvocationTargetException) {
            // reflection wraps the driver's exception; an SQLException is kept and rethrown below
            val target = e.targetException
            if (target !is SQLException) throw target ?: e
            currentStatementData.exception = target
        }

        // Record parameter values passed to indexed setters
        if(method.name.startsWith("set") && args != null && args.size >= 2 && args[0] is Int) {
            // The set compares by index alone, so without this removal an add for an existing
            // index would keep the old entry. For example, setInt(1, 5) then setString(1, "a")
            // leaves only "a".
            currentStatementData.parameters.removeIf { it.index == args[0] }
            // Records the Java type of the setter's second argument, such as int for setInt.
            currentStatementData.parameters.add(Parameter(args[0] as Int, method.parameters[1].type.name,    args[1]))
        }
        // taken before an execute replaces the statement data
        val exception = currentStatementData.exception
        if (method.name in listOf("executeQuery", "execute", "executeUpdate", "executeLargeUpdate")) {
            // Measures only this execute call, not the setter calls made before it.
            currentStatementData.duration = (System.nanoTime() - start)

            Statistics.logPreparedStatement(currentStatementData)

            currentStatementData = PreparedStatementData(currentStatementData.sql)
        }

        if (exception != null) {
            // Clears the held exception so later calls on this record do not throw it again.
            currentStatementData.exception = null
            throw exception
        }
        return result
    }

}
