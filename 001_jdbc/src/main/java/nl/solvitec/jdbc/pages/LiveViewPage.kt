package nl.solvitec.jdbc.pages

import kotlinx.html.div
import kotlinx.html.h3
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

class LiveViewPage : BasePage<NoData>({ NoData() }, "live") {

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        div("page-content") {
            h3 {
                +"Live view"
            }

            // The live query list goes below the heading, inside the page-content div.
            partial(liveQueries)
        }
    }

}
