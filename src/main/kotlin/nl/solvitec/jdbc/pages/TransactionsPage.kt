/*
 * Lists the kept transactions, newest first, as one two-column table each, with a row per
 * statement holding its SQL and its duration. A transaction that ran no statements still gets a
 * table, with only its header row.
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
 * Lists the kept transactions, newest first, each with the sql and duration of its statements.
 */
class TransactionsPage : BasePage<NoData>({ NoData() }, "transactions") {

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        div("page-content") {
            h3 {
                +"Transactions"
            }

            // elements() lists the oldest first, which is why DriverTest takes the last entries as
            // the latest; reversing it puts the newest transaction at the top.
            for (transaction in Statistics.transactions.elements().reversed()) {
                table("transaction") {
                    tr {
                        th { +"Query" }
                        th { +"Duration" }
                    }
                    for (statement in transaction) {
                        tr {
                            td { +statement.sql }
                            // Durations are kept in nanoseconds, so 2,500,000 shows as 2.5ms.
                            td { +toDuration(statement.duration) }
                        }
                    }
                }
            }
        }
    }
}
