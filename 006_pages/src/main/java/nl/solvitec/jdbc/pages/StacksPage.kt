/*
 * Renders a page with a table that has one row per entry in Statistics.stacksSql. Each row shows
 * the stack hash, a link to that stack's page and a link to its SQL query's page. The stack link
 * shows the first recorded frame and carries the full trace as its hover title. The query link
 * shows the raw SQL and carries the formatted SQL as its title. No form input is handled.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.span
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics
import nl.solvitec.jdbc.formatSql
import nl.solvitec.jdbc.toText
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

class StacksPage : BasePage<NoData>({ NoData() }, "stacks") {

    // Does no processing and always returns null.
    override fun process(): String? {
        return null
    }

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        div(classes = "page-content") {
            span(classes = "title") {
                h3 { +"Stacktrace" }
            }
            div {
                table {
                    tr {
                        th { +"Hash" }
                        th { +"Stack" }
                        th { +"Sql" }
                    }
                    // Rows follow the iteration order of stacksSql, keyed by stack hash.
                    Statistics.stacksSql.forEach { entry ->
                        val hash = entry.key
                        val sql = entry.value

                        tr {
                            td {
                                +hash.toString()
                            }
                            td {
                                // If stacks has no entry for this hash, the title falls back to
                                // "-" and the link text is empty.
                                val elements = Statistics.stacks[hash]
                                a {
                                    attributes["href"] = "/stack/$hash"
                                    attributes["title"] = elements?.toText() ?: "-"
                                    +(Statistics.stacks[hash]?.firstOrNull()?.toString() ?: "")
                                }
                            }
                            td {
                                a {
                                    // The query link uses the SQL string's hashCode, so rows with
                                    // identical SQL text link to the same query page.
                                    attributes["href"] = "/query/${sql.hashCode()}"
                                    attributes["title"] = sql.formatSql()
                                    +sql
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
