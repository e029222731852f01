/*
 * Registers a Driver with DriverManager and starts the statistics web server when the class is
 * first loaded. connect strips the stat prefix, opens the underlying database through
 * DriverManager, and returns a Connection proxy that routes every call through ConnectionProxy.
 */
package nl.solvitec.jdbc

import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.sql.SQLFeatureNotSupportedException
import java.util.Properties
import java.util.logging.Logger

/**
 * JDBC URLs take the form jdbc:subprotocol:rest; this fixes the subprotocol as stat.
 */
const val JDBC_URL_PREFIX = "jdbc:stat:"

/**
 * Opens the database at jdbc:rest for jdbc:stat:rest and records what runs through the connection.
 */
class Driver : java.sql.Driver {
    companion object {
        init {
            // Loading this class is enough to register it, and the web server starts once per
            // class load.
            DriverManager.registerDriver(Driver())
            startWebServer()
        }
    }

    override fun acceptsURL(url: String?): Boolean = url?.startsWith(JDBC_URL_PREFIX) == true

    override fun connect(url: String?, info: Properties?): Connection? {
        // Returning null tells DriverManager this URL belongs to another driver.
        if (url == null || !acceptsURL(url)) return null
        // For example, jdbc:stat:h2:mem:test becomes jdbc:h2:mem:test, which DriverManager
        // resolves to the real driver.
        val connection = DriverManager.getConnection("jdbc:" + url.removePrefix(JDBC_URL_PREFIX), info ?: Properties())
        return Proxy.newProxyInstance(Connection::class.java.classLoader, arrayOf(Connection::class.java),
            ConnectionProxy(connection)) as Connection
    }

    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo> = emptyArray()

    override fun getMajorVersion(): Int = 1

    override fun getMinorVersion(): Int = 0

    override fun jdbcCompliant(): Boolean = false

    override fun getParentLogger(): Logger = throw SQLFeatureNotSupportedException()
}
