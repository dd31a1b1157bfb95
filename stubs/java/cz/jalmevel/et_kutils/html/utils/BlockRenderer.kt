// Stand-in for the maker's et_kutils library, which is not available: shows text blocks as widgets.
package cz.jalmevel.et_kutils.html.utils

import android.graphics.Typeface
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.json.JSONArray

object BlockRenderer {
    /** One widget for each block of a JSON array of {type: header|paragraph|list|image, text, url}. */
    fun getWidgetsFromJson(json: String): List<MyDynamicWidget> {
        val blocks = JSONArray(json)
        return (0 until blocks.length()).map { blocks.getJSONObject(it) }.map { block ->
            val text = block.optString("text")
            when (block.optString("type")) {
                "image" -> ImageWidget().apply { url = block.optString("url"); heightPx = getDp(200) }
                "header" -> TextWidget().apply { this.text = text; typeface = Typeface.BOLD; textSizePx = DisplayUtils.spToPx(18f) }
                "list" -> TextWidget().apply { this.text = "• $text" }
                else -> TextWidget().apply { this.text = text }
            }
        }
    }
}
