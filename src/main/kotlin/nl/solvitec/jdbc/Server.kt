/*
 * Builds and starts the monitoring web server. It maps URL paths to page classes and passes them
 * to createPartialsServerWithClasses. It also passes a factory that produces JdbcSession objects,
 * an in-memory session manager and the shared logger.
 */
package nl.solvitec.jdbc

import io.undertow.Undertow
import io.undertow.server.session.InMemorySessionManager
import kotlin.reflect.KClass
import nl.solvitec.jdbc.pages.CssPage
import nl.solvitec.jdbc.pages.LiveViewPage
import nl.solvitec.jdbc.pages.QueriesPage
import nl.solvitec.jdbc.pages.QueryPage
import nl.solvitec.jdbc.pages.SettingsPage
import nl.solvitec.jdbc.pages.StackPage
import nl.solvitec.jdbc.pages.StacksPage
import nl.solvitec.jdbc.pages.TransactionsPage
import nl.solvitec.partials.DefaultPartialsLogger
import nl.solvitec.partials.createPartialsServerWithClasses

/**
 * Shared logger, also handed to the server.
 */
val log = DefaultPartialsLogger()

fun startWebServer(): Undertow {

    // Fixed listening port, also reported in the start message.
    val PORT = 18080

    val sessionManager = InMemorySessionManager("SESSION_MANAGER")

    val pageMapping: Array<Pair<String, KClass<*>>> = arrayOf(
        "/queries" to QueriesPage::class,
        "/transactions" to TransactionsPage::class,
        "/live" to LiveViewPage::class,
        "/stacks" to StacksPage::class,
        "/stack" to StackPage::class,
        "/query" to QueryPage::class,
        "/settings" to SettingsPage::class,
        "/stats.css" to CssPage::class
    )

    val server = createPartialsServerWithClasses(
        PORT,
        { JdbcSession() },
        pageMapping,
        log,
        sessionManager,
        null,
        ""
    )
    log.log("Starting undertow server at port ${PORT}...")
    // The server is started before it is returned, so the caller receives a running instance it
    // can stop through the returned Undertow.
    server.start()
    return server
}
