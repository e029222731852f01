/*
 * Renders a page that lists the recorded queries as an HTML table, with each query's execution
 * count and its minimum, average and maximum durations. Rows come from the shared Statistics
 * object: each hash in the count map is resolved to its query text and duration stats.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

/**
 * The page needs no model data, so its data factory just yields NoData.
 */
class QueriesPage : BasePage<NoData>({ NoData() }, "queries") {

    // Both render arguments are ignored because all content comes from Statistics.
    override val pageContent: RegisteredRenderFunction by partial { _, _ ->

        div("page-content") {

            h3 {
                +"Queries"
            }

            div {
                table {
                    tr {
                        th {
                            +"Query"
                        }
                        th {
                            +"Count"
                        }
                        th {
                            +"Min. Duration"
                        }
                        th {
                            +"Avg. Duration"
                        }
                        th {
                            +"Max. Duration"
                        }
                    }
                    // One row per hashed query, in the count map's iteration order.
                    for ((hash, count) in Statistics.queryCount) {
                        val (query, stats) = Statistics.findQueryByHash(hash)
                        tr {
                            td { +query }
                            td { +count.toString() }
                            // durations are kept in nanoseconds
                            td { +"${(stats.min / 1_000_000f)}ms" }
                            // Float division keeps fractions, so 2_500_000 ns renders as "2.5ms".
                            td { +"${(stats.avg / 1_000_000f)}ms" }
                            td { +"${(stats.max / 1_000_000f)}ms" }
                        }
                    }
                }
            }
        }
    }
}
