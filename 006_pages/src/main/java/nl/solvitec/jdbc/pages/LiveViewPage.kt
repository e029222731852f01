package nl.solvitec.jdbc.pages

import java.sql.Timestamp

import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.style
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.title
import kotlinx.html.tr

import nl.solvitec.jdbc.Statistics
import nl.solvitec.jdbc.formatSql
import nl.solvitec.partials.web.partial

val liveQueries by partial<Long> { _, time ->
    div {
        id = "live-queries"
        table {
            // Fixed layout takes column widths from the header row, so long SQL cannot widen the
            // table.
            style = "table-layout: fixed; width: 100%;"
            tr {
                th { +"time" }
                th(classes = "col-fixed-width") { +"Query"; }
                th { +"Parameters" }
                th { +"Duration" }
            }
            // Only the 50 latest queries are listed.
            Statistics.getLastQueries(50).forEach {
                tr {
                    td { +Timestamp(it.start).toString() }
                    td {
                        a("table-cell-link") {
                            // Links identify a query by the hash of its SQL text, so every run of
                            // the same text leads to one page.
                            href = "/query/${it.sql.hashCode()}"
                            // The tooltip shows the formatted SQL; the cell keeps the raw text.
                            title = formatSql(it.sql)
                            +it.sql
                        }
                    }
                    td {
                        table("parameters") {
                            it.parameters.forEach {
                                tr {
                                    td { +it.index.toString() }
                                    td { +it.type }
                                    td { +it.value.toString() }
                                }
                            }
                        }
                    }
                    td { +toDuration(it.duration) }
                    td { a { href = "/stack/${it.stacktrace.hashCode()}"; +it.firstStackLine() } }
                }
            }
        }
    }
}
