package nl.solvitec.jdbc.pages

import io.undertow.server.HttpServerExchange
import kotlinx.html.consumers.DelayedConsumer
import kotlinx.html.div
import kotlinx.html.h3

class LiveViewPage : BasePage() {

    override fun DelayedConsumer<String>.pageContent(exchange: HttpServerExchange) {
        div("page-content") {
            h3 {
                +"Live view"
            }

            // The live query list goes below the heading, inside the page-content div.
            renderLiveQueries()
        }
    }

}
