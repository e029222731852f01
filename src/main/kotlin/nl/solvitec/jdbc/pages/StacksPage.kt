/*
 * Renders a table of recorded stack hashes, each with its last SQL, sortable by stack or by SQL.
 * process reads the "sorting" request value, updates the sort state in data and re-renders
 * pageContent through update. Each render calls sortedResult, which reads Statistics.stacksSql and
 * Statistics.stacks. The header links send their sort key back through onClick.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.span
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.title
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics
import nl.solvitec.jdbc.formatSql
import nl.solvitec.jdbc.toText
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.onClick
import nl.solvitec.partials.web.partial

// @formatter:off
class StacksPage : BasePage<SortData>(initialData = { SortData() }, selected = "stacks") {
  override fun process(): String? {
    request.value<String>("sorting") { sorting ->
      if (sorting == data.sorting) {
        // Clicking the active column again only flips direction; picking another column starts it
        // descending, so stack descending, then stack, gives stack ascending, then sql gives sql
        // descending.
        data.ascending = !data.ascending
      } else {
        data.sorting = sorting
        data.ascending = false
      }
    }

    update(pageContent)
    return null
  }

  private fun sortedResult(): Map<Int, String> {
    // associate builds an insertion-ordered map, so the sorted order survives into the rendering
    // loop.
    return if (data.sorting == "stack") {
      if (data.ascending) {
        // Hashes with no recorded stack, or an empty one, sort under the empty string, so they
        // come first when ascending.
        Statistics.stacksSql.entries.sortedBy { Statistics.stacks[it.key]?.firstOrNull()?.toString() ?: "" }
          .associate { it.key to it.value }
      } else {
        // Descending puts hashes with no stack or an empty one last.
        Statistics.stacksSql.entries.sortedByDescending { Statistics.stacks[it.key]?.firstOrNull()?.toString() ?: "" }
          .associate { it.key to it.value }
      }
    } else if (data.sorting == "sql") {
      if (data.ascending) {
        // Ordering is plain String comparison and is case-sensitive, so "Z…" sorts before "a…".
        Statistics.stacksSql.entries.sortedBy { it.value }.associate { it.key to it.value }
      } else {
        Statistics.stacksSql.entries.sortedByDescending { it.value }.associate { it.key to it.value }
      }
    } else {
      // Any sort key other than "stack" or "sql" shows entries in the map's own order.
      Statistics.stacksSql
    }
  }

  override val pageContent: RegisteredRenderFunction by partial { _, _ ->
    div(classes = "page-content") {
      span(classes = "title") {
        h3 {
          +"Stacktrace"
        }
      }

      div {
        table {
          tr {
            th { +"Hash" }
            th {
              a {
                onClick("sorting" to "stack")
                +"Stack"
              }
              sortSymbol(data, "stack")
            }
            th {
              a {
                onClick("sorting" to "sql")
                +"Last sql"
              }
              sortSymbol(data, "sql")
            }
          }
          // Rows follow the iteration order of the map returned by sortedResult.
          for ((hash, sql) in sortedResult()) {
            tr {
              td { +"$hash" }
              td {
                a {
                  href = "/stack/$hash"
                  // The tooltip holds the full stack text, or "-" when nothing is recorded, while
                  // the link text shows only the first frame.
                  title = Statistics.stacks[hash]?.toText() ?: "-"
                  +(Statistics.stacks[hash]?.firstOrNull()?.toString() ?: "")
                }
              }
              // The formatted SQL is used only for the tooltip; the cell shows the raw text.
              val formattedSql = sql.formatSql()
              td {
                a {
                  // The query link is keyed by the SQL text's hashCode, not by the stack hash in
                  // the first column.
                  href = "/query/${sql.hashCode()}"
                  title = formattedSql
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
