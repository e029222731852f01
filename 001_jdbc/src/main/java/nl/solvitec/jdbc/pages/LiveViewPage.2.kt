package nl.solvitec.jdbc.pages

import java.sql.Timestamp
import kotlinx.html.HtmlBlockTag
import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics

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
                    // Timestamp takes epoch milliseconds, so start must be in milliseconds, unlike
                    // duration.
                    td { +Timestamp(psd.start).toString() }
                    td { +psd.sql }
                    td {
                        for (param in psd.parameters) {
                            div {
                                +"${param.index} - ${param.type} - ${param.value}"
                            }
                        }
                    }
                    // Duration is divided by one million, so it is read as nanoseconds: 2,500,000
                    // renders as 2.5ms.
                    td { +"${psd.duration / (1000000f)}ms" }
                }
            }
        }
    }
}
