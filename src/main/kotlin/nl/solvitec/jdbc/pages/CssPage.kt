/*
 * Serves one stylesheet built by joining three classpath CSS resources in a fixed order, with each
 * preceded by a comment naming its path. handleRequest sets the text/css content type and sends
 * the joined string, while content is never reached and throws if called.
 */
package nl.solvitec.jdbc.pages

import io.undertow.server.HttpServerExchange
import io.undertow.util.Headers
import nl.solvitec.jdbc.JdbcSession
import nl.solvitec.partials.tag.IdInjectConsumer
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.PartialsPage

class CssPage : PartialsPage<JdbcSession, NoData>({ NoData() }) {

    // Order matters here, because later files in the joined output override earlier rules of equal
    // specificity.
    private val cssFiles = arrayOf("/css/root.css", "/css/menu.css", "/css/main.css")

    override fun handleRequest(exchange: HttpServerExchange) {
        exchange.responseHeaders.put(Headers.CONTENT_TYPE, "text/css")
        exchange.responseSender.send(generateCss())
    }

    private fun generateCss(): String {
        val css = StringBuilder()
        for (f in cssFiles) {
            css.append("\n/* --- $f --- */\n")
            css.append(loadCssFile(f))
        }

        return css.toString()
    }

    private fun loadCssFile(resource: String): String {
        // If the resource is missing, this comment takes its place, so the response still carries
        // the other files.
        var result = "/* unable to load $resource */\n"

        // The leading slash resolves from the classpath root, and a missing resource gives null.
        val stream = javaClass
            .getResourceAsStream(resource)
        if (stream != null) {
            // use closes the stream even if readAllBytes throws.
            stream.use {
                result = String(it.readAllBytes(), Charsets.UTF_8)
            }
        }

        return result
    }

    override fun IdInjectConsumer.content(exchange: HttpServerExchange) {
        throw IllegalStateException("Not used in CssPage")
    }
}
