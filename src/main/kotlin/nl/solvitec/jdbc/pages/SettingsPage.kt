/*
 * Handles the settings page: process() copies every control present in the request into the shared
 * Statistics object and redirects back to /settings when it finds one, and pageContent shows the
 * current values. Pausing and clearing are plain links that carry their value in the query string.
 * The package name and the delay come from a form posted to the same path, so one request can
 * change several settings at once.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.FormMethod
import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.form
import kotlinx.html.h3
import kotlinx.html.label
import kotlinx.html.numberInput
import kotlinx.html.p
import kotlinx.html.submitInput
import kotlinx.html.textInput
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

/**
 * Pauses the live view, names the package of its stack column, sets a delay added to each statement
 * and clears the statistics.
 */
class SettingsPage : BasePage<NoData>({ NoData() }, "settings") {

    override fun process(): String? {
        var changed = false
        // toBoolean is true only for "true", ignoring case, so any other value resumes the live
        // view.
        request.value<String>("paused") { Statistics.paused = it.toBoolean(); changed = true }
        request.value<String>("packageName") { Statistics.packageName = it; changed = true }
        // The delay is entered in milliseconds and kept in nanoseconds, so 5 is stored as
        // 5,000,000; a value that is not a number, or an empty field, makes toLong throw.
        request.value<String>("queryDelayInMs") { Statistics.queryDelayInNano.set(it.toLong() * 1_000_000); changed = true }
        // Only the presence of the name counts, so "clear=false" clears the statistics as well.
        request.value<String>("clear") { Statistics.clear(); changed = true }
        // After a change the page is loaded afresh, so reloading it does not repeat the change.
        return if (changed) "/settings" else null
    }

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        div("page-content") {
            h3 { +"Settings" }
            p { +"${Statistics.queryCount()} queries kept: ${Statistics.duration()}" }
            p {
                // The link carries the opposite of the current state, so each click toggles
                // pausing.
                a("/settings?paused=${!Statistics.paused}") {
                    +(if (Statistics.paused) "Resume live view" else "Pause live view")
                }
            }
            p { a("/settings?clear=true") { +"Clear statistics" } }
            form(action = "/settings", method = FormMethod.post) {
                p {
                    label {
                        +"Package named in the live view "
                        textInput(name = "packageName") { value = Statistics.packageName }
                    }
                }
                p {
                    label {
                        +"Delay added to each statement (ms) "
                        // Integer division shows whole milliseconds only: a delay of 1,500,000 ns
                        // is shown as 1, and saving the form then stores 1,000,000.
                        numberInput(name = "queryDelayInMs") { value = "${Statistics.queryDelayInNano.get() / 1_000_000}" }
                    }
                }
                submitInput { value = "Save" }
            }
        }
    }
}
