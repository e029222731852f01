package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.sql.SQLException
import java.sql.Statement

class StatementProxy(private val instance: Statement, private var currentStatementData: StatementData) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
        val start = System.nanoTime()
        val result: Any? = try {
            method.invoke(instance, *(args ?: arrayOf()))
        } catch (e: InvocationTargetException) {
            // reflection wraps the driver's exception
            val target = e.targetException
            // An SQLException is kept rather than thrown here, so the failed execute is still
            // timed and logged before it is rethrown below.
            if (target is SQLException) {
                currentStatementData.exception = target
            } else {
                throw target ?: e
            }
        }

        // Setter calls such as setString(1, "x") become Parameter(1, "java.lang.String", "x").
        if (method.name.startsWith("set") && args != null && args.size >= 2) {
            val index = args[0]
            if (index is Int) {
                val type = method.parameters[1].type.name
                val parameter = Parameter(index, type, args[1])
                // the set holds one parameter per index, so a value set again replaces the earlier one
                currentStatementData.parameters.remove(parameter)
                currentStatementData.parameters.add(parameter)
            }
        }

        // taken before an execute replaces the statement data
        val exception = currentStatementData.exception

        when (method.name) {
            "executeQuery", "execute", "executeUpdate", "executeLargeUpdate" -> {
                if (args != null && args.isNotEmpty())  {
                    val sql = args[0]
                    if (sql is String) {
                        currentStatementData.sql = sql
                    }
                }
                currentStatementData.duration = System.nanoTime() - start
                Statistics.logPreparedStatement(currentStatementData)
                // The new data keeps the SQL, so re-executing a prepared statement is logged with
                // the same SQL but only its new parameters.
                currentStatementData = StatementData(currentStatementData.sql)
            }
        }

        exception?.let {
            // thrown once: a later call on this statement no longer fails with it
            currentStatementData.exception = null
            throw it
        }
        return result
    }

}
