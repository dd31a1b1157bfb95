// Stand-in for the maker's et_kutils library, which is not available: turns HTML into the blocks that BlockRenderer shows.
package cz.jalmevel.et_kutils.html.parser

import android.text.Html
import org.json.JSONArray
import org.json.JSONObject

class HTMLParser {
    private val element = Regex("<(h[1-6]|p|li)[^>]*>(.*?)</\\1>|<img[^>]*src=\"([^\"]*)\"[^>]*>", RegexOption.DOT_MATCHES_ALL)

    /** Headings, paragraphs, list items and images, in their order, as a JSON array of blocks. */
    fun parseToString(html: String): String = JSONArray().apply {
        element.findAll(html).forEach { match ->
            val (tag, inner, src) = match.destructured
            put(JSONObject().apply {
                when {
                    src.isNotEmpty() -> put("type", "image").put("url", src)
                    tag.startsWith("h") -> put("type", "header")
                    tag == "li" -> put("type", "list")
                    else -> put("type", "paragraph")
                }
                if (src.isEmpty()) put("text", Html.fromHtml(inner).toString().trim())
            })
        }
    }.toString()
}
