/*
 * Wraps a JDBC connection as a reflection invocation handler and forwards every call to the real
 * connection. Each prepared statement it returns is added to the current transaction list and
 * wrapped in a PreparedStatementProxy. Closing the connection hands that list to Statistics and
 * starts a new list.
 */
package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.PreparedStatement

class ConnectionProxy(private val instance: Connection) : InvocationHandler {

    var transaction = ArrayList<PreparedStatementData>()

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
        var result: Any? = null
        try {
            result = method.invoke(instance, *(args ?: arrayOf()))
        } catch (e: InvocationTargetException) {
            // Unwraps the reflective wrapper so callers see the driver's own exception rather than
            // InvocationTargetException.
            throw e.targetException ?: e
        }

        // The close is forwarded first, so the list is logged only if the real close did not
        // throw.
        if(method.name == "close") {
            Statistics.logTransaction(transaction)
            transaction = ArrayList()
        }
        if(result is PreparedStatement) {
            val stmt = PreparedStatementData()
            if(method.name == "prepareStatement" && args != null && args.size == 1) {
                // Only the single-argument prepareStatement(String) call has its SQL captured;
                // other overloads leave sql empty.
                stmt.sql = args[0] as String
            }
            transaction.add(stmt)
            // The handler starts with the same stmt object that was put in the list, so what it
            // records for the first execution appears in the logged transaction.
            result = Proxy.newProxyInstance(
                PreparedStatement::class.java.classLoader,
                arrayOf(PreparedStatement::class.java),
                PreparedStatementProxy(result, stmt)
            )
        }
        return result
    }

}
