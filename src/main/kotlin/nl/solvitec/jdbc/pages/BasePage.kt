/*
 * Renders the shared frame for the stats pages: a head with a title and a stylesheet link, and a
 * body with a five-item navigation menu followed by page-specific content. Each subclass supplies
 * a menu key through `selected` and a render function through `pageContent`. `content` gives the
 * "selected" class to the menu item whose key equals `selected`, then embeds `pageContent` through
 * `partial`. The data type D and its initial-data supplier pass straight to PartialsPage, along
 * with the JdbcSession type.
 */
package nl.solvitec.jdbc.pages

import io.undertow.server.HttpServerExchange
import java.io.Serializable
import kotlinx.html.a
import kotlinx.html.classes
import kotlinx.html.div
import kotlinx.html.head
import kotlinx.html.id
import kotlinx.html.li
import kotlinx.html.link
import kotlinx.html.title
import kotlinx.html.ul
import nl.solvitec.jdbc.JdbcSession
import nl.solvitec.partials.tag.IdInjectConsumer
import nl.solvitec.partials.web.PartialsPage
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

/**
 * `selected` is compared by exact string equality with "queries", "transactions", "live", "stacks"
 * and "settings", so any other value, such as "Queries", leaves every menu item unhighlighted.
 */
abstract class BasePage<D: Serializable>(
    initialData: () -> D,
    val selected: String
) : PartialsPage<JdbcSession, D>(initialData) {


    override fun IdInjectConsumer.headContent() {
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

    override fun IdInjectConsumer.content(exchange: HttpServerExchange) {
        div {
            div {
                // Each li tests its own key against `selected`, so at most one item gets the
                // "selected" class.
                ul("menu") {
                    li {
                        if (selected == "queries") {
                            classes += "selected"
                        }
                        a {
                            href = "/queries"
                            +"Queries"
                        }
                    }
                    li {
                        if (selected == "transactions") {
                            classes += "selected"
                        }
                        a {
                            href = "/transactions"
                            +"Transactions"
                        }
                    }
                    li {
                        if (selected == "live") {
                            classes += "selected"
                        }
                        a {
                            href = "/live"
                            +"Live view"
                        }
                    }
                    li {
                        if (selected == "stacks") {
                            classes += "selected"
                        }
                        a {
                            href = "/stacks"
                            +"Stacks"
                        }
                    }
                    li {
                        if (selected == "settings") {
                            classes += "selected"
                        }
                        a {
                            href = "/settings"
                            +"Settings"
                        }
                    }
                }
            }
            // The subclass content goes inside the same outer div as the menu and comes after it
            // in document order.
            partial(pageContent)
        }

    }

    /**
     * Subclasses supply the render function that `content` embeds after the menu.
     */
    abstract val pageContent: RegisteredRenderFunction

}
