/*
 * Wraps a JDBC Connection so each call goes through to the real connection. Each statement it
 * returns is wrapped in a StatementProxy that shares one StatementData with the current
 * transaction list. A close, commit or rollback that succeeds hands that list to
 * Statistics.logTransaction and starts a new one.
 */
package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.Statement

class ConnectionProxy(private val instance: Connection) : InvocationHandler {

    var transaction: ArrayList<StatementData> = ArrayList()

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
        var result: Any? = try {
            method.invoke(instance, *(args ?: arrayOf()))
        } catch (e: InvocationTargetException) {
            // Rethrows the driver's exception instead of the reflection wrapper.
            throw e.targetException ?: e
        }

        val closeTransaction: Boolean
        when (method.name) {
            "close" -> closeTransaction = true
            "commit" -> closeTransaction = true
            "rollback" -> closeTransaction = true
            else -> closeTransaction = false
        }
        // Runs only after the real call returned, so a failing commit keeps the list.
        if (closeTransaction) {
            Statistics.logTransaction(transaction)
            // A new list, not clear(), so the list already passed to Statistics stays unchanged.
            transaction = ArrayList()
        }

        if (result is Statement) {
            val data = StatementData()
            if (method.name == "prepareStatement" || method.name == "prepareCall") {
                if (args != null && args.isNotEmpty()) {
                    // createStatement has no SQL here; an execute call on the statement sets it
                    // later.
                    data.sql = args[0] as String
                }
            }
            transaction.add(data)

            result = Proxy.newProxyInstance(
                    Statement::class.java.classLoader,
                    // the type the method returns: Statement, PreparedStatement or CallableStatement
                    arrayOf(method.returnType),
                    StatementProxy(result, data))
        }

        return result
    }

}
