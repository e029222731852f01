/*
 * Exercises the statistics driver against in-memory H2 databases opened through the "jdbc:stat:"
 * URLs from connect(). Each test then checks what Statistics recorded: counts keyed by the
 * String.hashCode of the SQL, kept executions with their parameters, durations, stacks and
 * exceptions, and the transactions. Statistics is shared and this class never clears it, so each
 * test uses SQL text of its own, or looks at the last entries, and its own database name so that
 * tables do not clash. The last test also reads the pages over HTTP.
 */
package nl.solvitec.jdbc

import java.lang.reflect.Proxy
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import org.h2.jdbc.JdbcSQLSyntaxErrorException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DriverTest {

    @Test
    fun statUrlOpensTheRealDatabaseAndOtherUrlsAreLeftAlone() {
        // The metadata shows the plain H2 URL, so the wrapped connection is H2's own database.
        connect("open").use { c ->
            assertEquals("jdbc:h2:mem:open", c.metaData.url)
            c.createStatement().executeQuery("select 1").use { assertTrue(it.next()) }
        }
        // A driver has to answer null for a URL it does not accept, so that DriverManager can try
        // the next registered driver.
        assertNull(Driver().connect("jdbc:h2:mem:other", null))
        assertTrue(DriverManager.getDriver("jdbc:h2:mem:other") !is Driver)
    }

    @Test
    fun preparedAndPlainStatementsAreRecorded() {
        val insert = "insert into record values (?, ?)"
        connect("record").use { c ->
            c.createStatement().execute("create table record(id int, name varchar(9))")
            c.prepareStatement(insert).use { p ->
                p.setInt(1, 1); p.setString(2, "a"); p.executeUpdate()
                p.setInt(1, 2); p.setString(2, "b"); p.executeUpdate()
            }
        }
        assertEquals(1, Statistics.queryCount["create table record(id int, name varchar(9))".hashCode()]?.get())
        assertEquals(2, Statistics.queryCount[insert.hashCode()]?.get())
        val last = Statistics.getQuery(insert.hashCode()).last()
        // setInt is recorded with the type "int" and setString with the class name of its value.
        assertEquals(listOf(Parameter(1, "int", 2), Parameter(2, "java.lang.String", "b")), last.parameters.toList())
        assertTrue(last.duration > 0)
        // The kept stack has to start at the test's frame, with no driver or H2 frames above it.
        assertEquals(DriverTest::class.java.name, last.stacktrace.first().className)
        // stacksSql maps the hash of a stack to the SQL last run from it.
        assertEquals(insert, Statistics.stacksSql[last.stacktrace.hashCode()])
    }

    @Test
    fun failingStatementReachesTheCallerAndIsRecorded() {
        val sql = "select * from missing_table"
        connect("fail").use { c ->
            val e = assertThrows<JdbcSQLSyntaxErrorException> { c.createStatement().executeQuery(sql) }
            // assertSame checks that the exception the caller gets is the very object that was
            // recorded, not a wrapper around it.
            assertSame(e, Statistics.getQuery(sql.hashCode()).last().exception)
        }
    }

    @Test
    fun preparedStatementProxyRecordsEachExecuteAndRethrowsTheDriversError() {
        val sql = "select ? as proxied"
        // A plain H2 URL with the proxy built by hand tests PreparedStatementProxy on its own,
        // without the stat driver.
        DriverManager.getConnection("jdbc:h2:mem:proxy").use { c ->
            val p = Proxy.newProxyInstance(PreparedStatement::class.java.classLoader, arrayOf(PreparedStatement::class.java),
                PreparedStatementProxy(c.prepareStatement(sql), StatementData(sql))) as PreparedStatement
            // Executing with parameter 1 unset makes H2 throw.
            val e = assertThrows<SQLException> { p.executeQuery() }
            assertSame(e, Statistics.getQuery(sql.hashCode()).last().exception)
            p.setInt(1, 1)
            p.executeQuery().use { assertTrue(it.next()) }
        }
        // Both the failing and the successful execution count, which makes 2.
        assertEquals(2, Statistics.queryCount[sql.hashCode()]?.get())
    }

    @Test
    fun commitRollbackAndCloseEachLogATransaction() {
        connect("transactions").use { c ->
            c.autoCommit = false
            c.createStatement().execute("create table tx(id int)")
            c.commit()
            c.prepareStatement("insert into tx values (1)").executeUpdate()
            c.rollback()
        }
        // The commit logs the create, the rollback logs the insert, and the close logs an empty
        // transaction, since nothing ran after the rollback.
        val logged = Statistics.transactions.elements().takeLast(3).map { t -> t.map { it.sql } }
        assertEquals(listOf(listOf("create table tx(id int)"), listOf("insert into tx values (1)"), emptyList()), logged)
    }

    @Test
    fun queriesAndTransactionsPagesListWhatRan() {
        connect("pages").use { c ->
            c.createStatement().execute("create table listed(id int)")
            repeat(2) { c.createStatement().executeQuery("select count(*) from listed") }
        }
        // The queries page shows the SQL, its count of 2 and three durations; [0-9.]+ms matches
        // toDuration output such as 2.5ms.
        assertTrue(Regex("<td>select count\\(\\*\\) from listed</td>\\s*<td>2</td>(\\s*<td>[0-9.]+ms</td>){3}")
            .containsMatchIn(get("/queries")))
        assertTrue(Regex("<td>create table listed\\(id int\\)</td>\\s*<td>[0-9.]+ms</td>").containsMatchIn(get("/transactions")))
    }
}
