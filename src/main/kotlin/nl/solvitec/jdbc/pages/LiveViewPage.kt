/*
 * Renders a live view of recent JDBC statements as HTML with kotlinx.html. LiveViewPage puts a
 * heading above the liveQueries partial. That partial reads the last 50 entries from Statistics on
 * every render and builds one table row per statement, with links keyed by hash codes.
 * renderLiveQueries builds a plainer table from the last 25 entries under the same element id.
 */
package nl.solvitec.jdbc.pages

import java.sql.Timestamp
import kotlinx.html.HtmlBlockTag
import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.id
import kotlinx.html.style
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.title
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics
import nl.solvitec.jdbc.formatSql
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

class LiveViewPage : BasePage<NoData>({ NoData() }, "live") {

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        div("page-content") {
            h3 {
                +"Live view"
            }

            partial(liveQueries)
        }
    }

}

/**
 * The Long argument is ignored, so the output depends only on what Statistics holds at render
 * time.
 */
val liveQueries by partial<Long> { _, time ->
    div {
        id = "live-queries"
        table {
            style = "table-layout: fixed; width: 100%;"
            tr {
                th { +"time" }
                th(classes = "col-fixed-width") { +"Query"; }
                th { +"Parameters" }
                th { +"Duration" }
            }
            // Rows come out in the order getLastQueries returns them.
            Statistics.getLastQueries(50).forEach {
                tr {
                    td { +Timestamp(it.start).toString() }
                    td {
                        a("table-cell-link") {
                            // The link key is the String hashCode of the SQL text, so identical
                            // SQL shares one link; the tooltip shows the formatted SQL.
                            href = "/query/${it.sql.hashCode()}"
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
                    // The link is keyed by the stack trace's hash code and labelled with its first
                    // line.
                    td { a { href = "/stack/${it.stacktrace.hashCode()}"; +it.firstStackLine() } }
                }
            }
        }
    }
}

fun HtmlBlockTag.renderLiveQueries() {
    div {
        id = "live-queries"
        table {
            tr {
                th { +"time" }
                th { +"Query" }
                th { +"Parameters" }
                th { +"Duration" }
            }

            for (psd in Statistics.getLastQueries(25)) {
                tr {
                    td { +Timestamp(psd.start).toString() }
                    td { +psd.sql }
                    td {
                        for (param in psd.parameters) {
                            div {
                                +"${param.index} - ${param.type} - ${param.value}"
                            }
                        }
                    }
                    // The duration is divided by one million and shown as milliseconds, so 2500000
                    // renders as 2.5ms.
                    td { +"${psd.duration / (1000000f)}ms" }
                }
            }
        }
    }
}
