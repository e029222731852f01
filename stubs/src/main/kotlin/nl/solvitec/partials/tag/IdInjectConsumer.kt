// Stand-in for the web library nl.solvitec.partials, which no registry serves: only what this project
// calls, written from its callers, on kotlinx.html.
package nl.solvitec.partials.tag

import kotlinx.html.Tag
import kotlinx.html.TagConsumer
import kotlinx.html.stream.createHTML

/**
 * Renders HTML to a String; the first element after [nextId] is set gets that id, unless it has its
 * own, so that the page's script can find a partial again.
 */
class IdInjectConsumer(private val downstream: TagConsumer<String> = createHTML()) : TagConsumer<String> by downstream {
    var nextId: String? = null

    override fun onTagStart(tag: Tag) {
        downstream.onTagStart(tag)
        val id = nextId ?: return
        nextId = null
        if (!tag.attributes.containsKey("id")) {
            tag.attributes["id"] = id
        }
    }
}
