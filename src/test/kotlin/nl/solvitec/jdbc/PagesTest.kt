/*
 * Drives the statistics pages over HTTP and WebSocket on localhost:18080, using the shared client
 * from Http.kt, after running statements through the stat driver so there is something to show.
 * Pages are found by the hashes the driver records: stackOf finds the hash of a stack by the SQL
 * last run from it, and query links use String.hashCode of the SQL. The live-view tests read
 * pushed HTML from the queue that openLivePage returns. The settings test changes the shared
 * Statistics and sets packageName back to "" at the end.
 */
package nl.solvitec.jdbc

import java.net.URI
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PagesTest {

    /**
     * Every statement in this class runs from this method, so its frame with PagesTest.kt appears
     * in every recorded stack.
     */
    private fun run(sql: String) = connect("pages").use { it.createStatement().execute(sql) }

    /**
     * Each test uses SQL text of its own, so the first match is that test's stack; a stack that
     * never ran the SQL makes first throw NoSuchElementException.
     */
    private fun stackOf(sql: String) = Statistics.stacksSql.entries.first { it.value == sql }.key

    /** Each message the server pushes to an open /live page. */
    private fun openLivePage(): Pair<WebSocket, LinkedBlockingQueue<String>> {
        Class.forName(Driver::class.java.name)
        val pushed = LinkedBlockingQueue<String>()
        val socket = client.newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:18080/partials-socket?path=/live"), object : WebSocket.Listener {
                // A text message can arrive in several fragments, so they are collected until last
                // is true, and only the whole message is queued.
                val message = StringBuilder()
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    message.append(data)
                    if (last) pushed.add(message.toString()).also { message.setLength(0) }
                    // The default onText asks for the next message; without it no further pushes
                    // would arrive after the first.
                    return super.onText(webSocket, data, last)
                }
            }).get(5, TimeUnit.SECONDS)
        // The server takes the socket in just after the handshake: statements run until the first push.
        for (i in 1..50) {
            // Tries up to 50 times, each waiting 100 ms, so about 5 seconds before it gives up.
            run("select 'opening'")
            if (pushed.poll(100, TimeUnit.MILLISECONDS) != null) break
        }
        // Drops the pushes from the warm-up so that each test sees only the pushes for its own
        // statements.
        pushed.clear()
        return socket to pushed
    }

    @Test
    fun stacksListsEachStackAndSortsOnAHeaderClick() {
        run("select 'first stack'")
        run("select 'second stack'")
        val page = get("/stacks")
        assertTrue(page.contains("/stack/${stackOf("select 'first stack'")}"))
        assertTrue(page.contains(">${PagesTest::class.java.name}.run(PagesTest.kt:"))

        // click=true sends Partials-Update, as a header click does. The first click on sql sorts
        // descending (▼) and a second click on the same key sorts ascending (▲).
        val descending = post("/stacks", "sorting=sql", click = true)
        assertTrue(descending.indexOf("select 'second stack'") < descending.indexOf("select 'first stack'"))
        assertTrue(descending.contains("Last sql</a> \u25BC"))
        val ascending = post("/stacks", "sorting=sql", click = true)
        assertTrue(ascending.indexOf("select 'first stack'") < ascending.indexOf("select 'second stack'"))
        assertTrue(ascending.contains("Last sql</a> \u25B2"))
    }

    @Test
    fun stackPageFromALiveLinkShowsTheFramesAndTheSql() {
        run("select 'one stack'")
        val hash = stackOf("select 'one stack'")
        assertTrue(get("/live").contains("href=\"/stack/$hash\""))
        val page = get("/stack/$hash")
        assertTrue(page.contains("<div>select 'one stack'</div>"))
        assertTrue(page.contains("<td>${PagesTest::class.java.name}.run(PagesTest.kt:"))
    }

    @Test
    fun queryPageFromALiveLinkShowsTheFormattedSqlAndItsExecutions() {
        // formatSql breaks the line before from, left outer join, where and order by. The
        // lookbehind keeps "left outer join" whole, and a select right after "(" has no space in
        // front of it, so "(select 1 x)" stays inline; the expected text is at the assertion
        // below.
        val sql = "select a.x from (select 1 x) a left outer join (select 1 x) b on a.x = b.x where a.x = ? order by a.x"
        connect("query").use { c ->
            c.prepareStatement(sql).use { p -> p.setInt(1, 1); p.executeQuery(); p.setInt(1, 7); p.executeQuery() }
        }
        assertTrue(get("/live").contains("href=\"/query/${sql.hashCode()}\""))
        val page = get("/query/${sql.hashCode()}")
        assertTrue(page.contains("select a.x\nfrom (select 1 x) a\nleft outer join (select 1 x) b on a.x = b.x\nwhere a.x = ?\norder by a.x"))
        assertTrue(page.contains("<div>1 - int - 1</div>"))
        assertTrue(page.contains("<div>1 - int - 7</div>"))
    }

    @Test
    fun livePageIsPushedEachStatementThatRuns() {
        val (socket, pushed) = openLivePage()
        run("select 'pushed live'")
        val html = pushed.poll(5, TimeUnit.SECONDS)
        assertTrue(html!!.contains("id=\"live-queries\"") && html.contains("select 'pushed live'"))
        socket.abort()
    }

    @Test
    fun settingsPauseTheLiveViewNameThePackageAndClearTheStatistics() {
        val (socket, pushed) = openLivePage()
        get("/settings?paused=true")
        run("select 'while paused'")
        // While the view is paused, the statement must not be pushed within one second.
        assertNull(pushed.poll(1, TimeUnit.SECONDS))
        // The client follows the redirect, so the settings page comes back, and after resuming its
        // link offers to pause again.
        assertTrue(get("/settings?paused=false").contains("Pause live view"))
        socket.abort()

        // A delay of 0 keeps later statements undelayed.
        post("/settings", "packageName=nl.solvitec.jdbc&queryDelayInMs=0")
        assertEquals("nl.solvitec.jdbc", Statistics.packageName)
        // With the package named, the live view's stack link shows the test class.
        assertTrue(get("/live").contains(">${PagesTest::class.java.name}</a>"))
        Statistics.packageName = ""

        // After clearing, the page reports 0 queries and "-" for the total duration.
        assertTrue(get("/settings?clear=true").contains("0 queries kept: -"))
        assertEquals(0, Statistics.queryCount())
    }

    @Test
    fun stylesheetHoldsTheThreeFiles() {
        val css = get("/stats.css")
        for (file in listOf("root", "menu", "main")) {
            // Each of the three files must appear after its marker line, starting with ":root" or
            // a class selector.
            assertTrue(css.contains("/* --- /css/$file.css --- */\n:root") || css.contains("/* --- /css/$file.css --- */\n."))
        }
        assertTrue(!css.contains("unable to load"))
    }
}
