// Stand-in for the web library nl.solvitec.partials, which no registry serves: only what this project
// calls, written from its callers, on Undertow and kotlinx.html.
package nl.solvitec.partials.web

import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange
import io.undertow.server.handlers.form.FormParserFactory
import io.undertow.util.Headers
import io.undertow.util.StatusCodes
import io.undertow.websockets.core.WebSocketChannel
import io.undertow.websockets.core.WebSockets
import java.io.Serializable
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlinx.html.Tag
import kotlinx.html.body
import kotlinx.html.html
import kotlinx.html.script
import kotlinx.html.unsafe
import nl.solvitec.partials.tag.IdInjectConsumer

open class PartialsSession

class NoData : Serializable

/** A render function whose outermost element carries [id], the name of the property it is delegated to. */
class RegisteredRenderFunction(val id: String, private val fn: IdInjectConsumer.(String, Any?) -> Unit) {
    fun render(out: IdInjectConsumer) {
        out.nextId = id
        out.fn(id, null)
    }

    fun render(): String = IdInjectConsumer().also { render(it) }.finalize()
}

@JvmName("typedPartial")
fun <T> partial(fn: IdInjectConsumer.(String, T?) -> Unit) =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, RegisteredRenderFunction>> { _, property ->
        val registered = RegisteredRenderFunction(property.name) { id, _ -> fn(this, id, null) }
        ReadOnlyProperty { _, _ -> registered }
    }

fun partial(fn: IdInjectConsumer.(String, Any?) -> Unit) = partial<Any>(fn)

/** Renders [fn] in place, inside this tag. */
fun Tag.partial(fn: RegisteredRenderFunction) = fn.render(consumer as IdInjectConsumer)

/** A click posts [values] to the page's own path and puts the partials that process() updated in place. */
fun Tag.onClick(vararg values: Pair<String, String>) {
    val form = values.joinToString("&") { (name, value) ->
        URLEncoder.encode(name, Charsets.UTF_8) + "=" + URLEncoder.encode(value, Charsets.UTF_8)
    }
    attributes["onclick"] = "partialsClick('$form'); return false"
}

class PartialsConnection(val path: String, private val channel: WebSocketChannel) {
    fun sendPartial(fn: RegisteredRenderFunction) = WebSockets.sendText(fn.render(), channel, null)
}

object PartialsConnections {
    /** The open pages' sockets; a closed one leaves the map. */
    val partialConnections: MutableMap<String, PartialsConnection> = ConcurrentHashMap()
}

class PartialsRequest(private val exchange: HttpServerExchange) {
    val values = HashMap<String, String>()

    init {
        exchange.queryParameters.forEach { (name, value) -> values[name] = value.first }
        val form = FormParserFactory.builder().build().createParser(exchange)?.parseBlocking()
        form?.forEach { values[it] = form.getFirst(it).value }
    }

    /** The rest of the path after [prefix]. */
    fun getId(prefix: String): String = exchange.requestPath.removePrefix(prefix)

    @Suppress("UNCHECKED_CAST")
    fun <T> value(name: String, block: (T) -> Unit) {
        values[name]?.let { block(it as T) }
    }
}

private const val SCRIPT = """
function partialsShow(html) {
  var template = document.createElement('template');
  template.innerHTML = html;
  Array.from(template.content.children).forEach(function (e) {
    var old = document.getElementById(e.id);
    if (old) old.replaceWith(e);
  });
}
function partialsClick(values) {
  fetch(location.pathname, {method: 'POST', body: values,
      headers: {'Content-Type': 'application/x-www-form-urlencoded', 'Partials-Update': 'true'}})
    .then(function (r) { return r.text(); }).then(partialsShow);
}
new WebSocket(location.origin.replace(/^http/, 'ws') + '/partials-socket?path=' + encodeURIComponent(location.pathname))
  .onmessage = function (m) { partialsShow(m.data); };
"""

abstract class PartialsPage<S : PartialsSession, D : Serializable>(ifNew: () -> D) : HttpHandler {
    var data: D = ifNew()
    lateinit var request: PartialsRequest
    private val updates = LinkedHashSet<RegisteredRenderFunction>()

    open fun IdInjectConsumer.headContent() {}

    abstract fun IdInjectConsumer.content(exchange: HttpServerExchange)

    /** Runs before each answer; a path returned is redirected to. */
    open fun process(): String? = null

    /** Marks [fn] to be sent back re-rendered. */
    fun update(fn: RegisteredRenderFunction) {
        updates += fn
    }

    override fun handleRequest(exchange: HttpServerExchange) {
        exchange.startBlocking()
        request = PartialsRequest(exchange)
        val target = process()
        if (target != null) {
            exchange.statusCode = StatusCodes.SEE_OTHER
            exchange.responseHeaders.put(Headers.LOCATION, target)
        } else {
            val out = IdInjectConsumer()
            val html = if (exchange.requestHeaders.contains("Partials-Update")) {
                updates.forEach { it.render(out) }
                out.finalize()
            } else {
                "<!DOCTYPE html>\n" + out.html {
                    out.headContent()
                    body {
                        out.content(exchange)
                        script { unsafe { +SCRIPT } }
                    }
                }
            }
            exchange.responseHeaders.put(Headers.CONTENT_TYPE, "text/html; charset=UTF-8")
            exchange.responseSender.send(html)
        }
        updates.clear()
    }
}
