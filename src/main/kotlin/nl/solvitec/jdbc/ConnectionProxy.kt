/*
 * Wraps a JDBC Connection so every call goes to the real connection while the statements it
 * creates are tracked. Each returned Statement is recorded as a StatementData in the current
 * transaction list and wrapped in a StatementProxy that shares that record. After a successful
 * close, commit or rollback, the list goes to Statistics and is replaced.
 */
package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.CallableStatement
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.Statement

class ConnectionProxy(private val instance: Connection) : InvocationHandler {

    var transaction: ArrayList<StatementData> = ArrayList()

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
        var returnValue = try {
            method.invoke(instance, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            // Rethrows the exception raised by the real connection, so callers see the same
            // exception as without the proxy.
            throw e.targetException ?: e
        }

        if (method.name == "close" || method.name == "commit" || method.name == "rollback") {
            Statistics.logTransaction(transaction)
            // A fresh list is assigned, so later calls never change the list already handed to
            // Statistics.
            transaction = ArrayList()
        }

        if (returnValue is Statement) {
            val data = StatementData()

            if (method.name == "prepareStatement" || method.name == "prepareCall") {
                if (args?.isNotEmpty() == true) {
                    data.sql = args[0] as String
                }
            }

            transaction.add(data)

            // CallableStatement extends PreparedStatement, so it must be checked first, or a
            // callable statement would only be exposed as a PreparedStatement.
            if (returnValue is CallableStatement) {
                returnValue = Proxy.newProxyInstance(CallableStatement::class.java.classLoader,
                        arrayOf(CallableStatement::class.java),
                        StatementProxy(returnValue, data))
            } else if (returnValue is PreparedStatement) {
                returnValue = Proxy.newProxyInstance(PreparedStatement::class.java.classLoader,
                        arrayOf(PreparedStatement::class.java),
                        StatementProxy(returnValue, data))
            } else {
                returnValue = Proxy.newProxyInstance(Statement::class.java.classLoader,
                        arrayOf(Statement::class.java),
                        StatementProxy(returnValue, data))

            }

        }

        return returnValue
    }

}
