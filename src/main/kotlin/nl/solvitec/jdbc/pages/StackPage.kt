/*
 * Shows the recorded SQL text and stack trace for one query, chosen by a numeric id in the request
 * path under "/stack/". process stores that id in hash and then passes pageContent to update, so
 * the partial reads the new key. Missing entries in Statistics render as an empty SQL line and a
 * table with only its header.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.onClick
import nl.solvitec.partials.web.partial

class StackPage : BasePage<NoData>({ NoData() }, "stack") {

    // Shared key into Statistics.stacksSql and Statistics.stacks; it stays 0 until process runs.
    var hash: Int = 0;

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        div("page-content") {
            span("title") {
                h3 { +"Stacktrace" }
            }

            div {
                id = "query"
                div { +(Statistics.stacksSql[hash] ?: "") }

                table {
                    tr {
                        th {
                            a {
                                onClick("sorting" to "query")
                                +"Time"
                            }
                        }
                    }

                    val elements = Statistics.stacks[hash] ?: emptyArray()

                    // Each element becomes its own one-cell row, in array order.
                    for (stack in elements) {
                        tr {
                            td { +(stack.toString()) }
                        }
                    }
                }
            }

        }
    }

    override fun process(): String? {
        hash = request.getId("/stack/").toInt()
        update(pageContent)
        return null
    }
}
