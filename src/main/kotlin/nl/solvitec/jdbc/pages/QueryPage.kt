/*
 * Renders the page for one query: process() turns the rest of the path after "/query/" into hash,
 * and pageContent then asks Statistics for the executions kept under that hash. It shows the SQL
 * of the first execution through formatSql, then one table row per execution with its start time,
 * its parameters and its duration. Because hash is an instance field, process() has to run before
 * pageContent for the page to show the requested query rather than the one from the previous
 * request.
 */
package nl.solvitec.jdbc.pages

import java.sql.Timestamp
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.pre
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics
import nl.solvitec.jdbc.formatSql
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

/**
 * One query, found by the hash of its sql after "/query/": the sql formatted, and its kept executions.
 */
class QueryPage : BasePage<NoData>({ NoData() }, "query") {

    // Stays 0 until process() has parsed a path, and keeps the value of the last request until the
    // next one replaces it.
    var hash: Int = 0

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        val executions = Statistics.getQuery(hash)
        div("page-content") {
            h3 { +"Query" }
            // When no executions are kept for the hash, for example after the statistics were
            // cleared, an empty string is formatted and the table has only its header row.
            pre { +formatSql(executions.firstOrNull()?.sql ?: "") }

            table {
                tr {
                    th { +"time" }
                    th { +"Parameters" }
                    th { +"Duration" }
                }
                for (execution in executions) {
                    tr {
                        td { +Timestamp(execution.start).toString() }
                        td {
                            for (param in execution.parameters) {
                                div { +"${param.index} - ${param.type} - ${param.value}" }
                            }
                        }
                        td { +toDuration(execution.duration) }
                    }
                }
            }
        }
    }

    override fun process(): String? {
        // The rest of the path is parsed as is, so a negative hash such as "/query/-42" gives -42,
        // while a tail that is not a number makes toInt throw NumberFormatException.
        hash = request.getId("/query/").toInt()
        return null
    }
}
