package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.sql.PreparedStatement
import java.sql.SQLException

class PreparedStatementProxy(private val instance: PreparedStatement,
                             private var currentStatementData: StatementData) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {

        val startTime = System.nanoTime()
        val result = try {
            method.invoke(instance, *(args ?: arrayOf()));

        } catch (throwable: SQLException) {
            currentStatementData.exception = throwable
            Unit
        }

        if (method.name.startsWith("set")) {
            // handle preparedstatement values
            val args = args
            // Setters without an index and value pair are skipped.
            if (args != null && args.size >= 2) {
                val pos = args[0]
                if (pos is Int) {
                    // Records the setter's declared parameter type, not the runtime class of the
                    // value.
                    val parameterType = method.parameters[1].type
                    currentStatementData.parameters.add(Parameter(pos, parameterType.name, args[1]))
                }
            }
        }

        if (method.name == "execute") {
            // determine total time
            val endTime = System.nanoTime()
            // Timing covers only this execute call, not the setter calls that bound its
            // parameters.
            currentStatementData.duration = (endTime - startTime)
            // After logging, fresh data keeps the SQL, so the next run of this statement records
            // its own parameters.
            Statistics.logPreparedStatement(currentStatementData)
            // start with a new object
            currentStatementData = StatementData(sql = currentStatementData.sql)

        }

        currentStatementData.exception?.apply {
            throw this
        }
        return result

    }
}
