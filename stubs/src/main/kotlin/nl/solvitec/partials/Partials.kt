// Stand-in for the web library nl.solvitec.partials, which no registry serves: only what this project
// calls, written from its callers, on Undertow.
package nl.solvitec.partials

import io.undertow.Handlers
import io.undertow.Undertow
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange
import io.undertow.server.handlers.ResponseCodeHandler
import io.undertow.server.session.SessionCookieConfig
import io.undertow.server.session.SessionManager
import io.undertow.websockets.core.AbstractReceiveListener
import java.util.UUID
import kotlin.reflect.KClass
import org.xnio.Options
import nl.solvitec.partials.web.PartialsConnection
import nl.solvitec.partials.web.PartialsConnections
import nl.solvitec.partials.web.PartialsSession

class DefaultPartialsLogger {
    fun log(message: String) = println(message)
}

/**
 * Each mapped path (and the paths below it) serves its page class, one instance per session; every
 * whole page opens a WebSocket on /partials-socket that names its own path.
 */
fun createPartialsServerWithClasses(
    port: Int,
    sessionFactory: () -> PartialsSession,
    pageMapping: Array<Pair<String, KClass<*>>>,
    logger: DefaultPartialsLogger,
    sessionManager: SessionManager,
    fallback: HttpHandler?,
    contextPath: String
): Undertow {
    val sessionConfig = SessionCookieConfig()
    val paths = Handlers.path(fallback ?: ResponseCodeHandler.HANDLE_404)
    paths.addPrefixPath("/partials-socket", Handlers.websocket { exchange, channel ->
        val id = UUID.randomUUID().toString()
        val path = exchange.requestParameters["path"]?.firstOrNull()?.removePrefix(contextPath) ?: ""
        PartialsConnections.partialConnections[id] = PartialsConnection(path, channel)
        channel.addCloseTask { PartialsConnections.partialConnections.remove(id) }
        // Reading the socket lets a close from the page reach the close task.
        channel.receiveSetter.set(object : AbstractReceiveListener() {})
        channel.resumeReceives()
    })
    for ((path, page) in pageMapping) {
        paths.addPrefixPath(contextPath + path, object : HttpHandler {
            override fun handleRequest(exchange: HttpServerExchange) {
                if (exchange.isInIoThread) {
                    exchange.dispatch(this)
                    return
                }
                val session = sessionManager.getSession(exchange, sessionConfig)
                    ?: sessionManager.createSession(exchange, sessionConfig)
                if (session.getAttribute("partials-session") == null) {
                    session.setAttribute("partials-session", sessionFactory())
                }
                val handler = session.getAttribute(page.java.name)
                    ?: page.java.getDeclaredConstructor().newInstance().also { session.setAttribute(page.java.name, it) }
                (handler as HttpHandler).handleRequest(exchange)
            }
        })
    }
    logger.log("Serving ${pageMapping.joinToString { contextPath + it.first }}")
    // Daemon threads: the pages do not keep the host application running once it is done.
    return Undertow.builder().addHttpListener(port, "localhost").setWorkerOption(Options.THREAD_DAEMON, true)
        .setHandler(paths).build()
}
