package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.sql.PreparedStatement
import java.sql.SQLException

class PreparedStatementProxy(private val instance: PreparedStatement,
                             private var currentStatementData: StatementData) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {

        val startTime = System.nanoTime()
        val result = try {
            method.invoke(instance, *(args ?: arrayOf()));

        } catch (throwable: InvocationTargetException) {
            // reflection wraps the driver's exception; an SQLException is kept and rethrown below
            val target = throwable.targetException
            if (target !is SQLException) throw target ?: throwable
            currentStatementData.exception = target
            Unit
        }

        if (method.name.startsWith("set")) {
            // handle preparedstatement values
            // Setters without an index and value pair are skipped.
            if (args != null && args.size >= 2) {
                val pos = args[0]
                if (pos is Int) {
                    // Records the setter's declared parameter type, not the runtime class of the
                    // value.
                    val parameterType = method.parameters[1].type
                    // a value set again for an index replaces the earlier one
                    currentStatementData.parameters.removeIf { it.index == pos }
                    currentStatementData.parameters.add(Parameter(pos, parameterType.name, args[1]))
                }
            }
        }

        // taken before an execute replaces the statement data
        val exception = currentStatementData.exception
        if (method.name in listOf("executeQuery", "execute", "executeUpdate", "executeLargeUpdate")) {
            // determine total time
            // Timing covers only this execute call, not the setter calls that bound its
            // parameters.
            currentStatementData.duration = System.nanoTime() - startTime
            // After logging, fresh data keeps the SQL, so the next run of this statement records
            // its own parameters.
            Statistics.logPreparedStatement(currentStatementData)
            // start with a new object
            currentStatementData = StatementData(sql = currentStatementData.sql)

        }

        exception?.apply {
            currentStatementData.exception = null
            throw this
        }
        return result

    }
}
