/*
 * Builds the shared frame of the stats pages. The head carries a title and a link to /stats.css,
 * and the body has a menu linking to /queries, /transactions and /live, followed by content
 * specific to each page. Subclasses implement only pageContent, which content calls inside the
 * same outer div after the menu, so every subclass page shows the same menu above its own markup.
 */
package nl.solvitec.jdbc.pages

import io.undertow.server.HttpServerExchange
import kotlinx.html.HTML
import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.head
import kotlinx.html.id
import kotlinx.html.li
import kotlinx.html.link
import kotlinx.html.title
import kotlinx.html.ul
import kotlinx.html.consumers.DelayedConsumer
import nl.solvitec.jdbc.JdbcSession
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.PartialsPage

abstract class BasePage : PartialsPage<JdbcSession, NoData>({ NoData() }) {

    override fun HTML.head() {
        head {
            id = "page-head"
            title {
                id = "page-title"
                +"simple-jdbc-stats"
            }
            link {
                rel = "stylesheet"
                href = "/stats.css"
            }
        }
    }

    override fun DelayedConsumer<String>.content(exchange: HttpServerExchange) {
        div {
            div {
                ul(classes = "menu") {
                    li {
                        a {
                            href = "/queries"
                            +"Queries"
                        }
                    }
                    li {
                        a {
                            href = "/transactions"
                            +"Transactions"
                        }
                    }
                    li {
                        a {
                            href = "/live"
                            +"Live view"
                        }
                    }
                }
            }

            // This runs after the menu div is closed, so the subclass output lands below the menu
            // but still inside the outer div.
            pageContent(exchange)
        }
    }

    // Each subclass writes its own body here and receives the same exchange that was passed to
    // content.
    abstract fun DelayedConsumer<String>.pageContent(exchange: HttpServerExchange)
}
