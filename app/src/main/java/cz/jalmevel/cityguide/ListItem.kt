package cz.jalmevel.cityguide

import android.graphics.Color
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

/** A row of a section's list: an item or a section; a header section carries its rows in fullItems. */
class ListItem(val item: Any, val fullSection: SectionFull?, val fullItems: List<ListItem?>? = null)

object ListItemResolver {
    /** A widget for each row: a header with its rows, or a row (with a separator after it) that opens the item or section. */
    fun resolve(items: List<ListItem?>, navigator: Navigator?, activity: FragmentActivity?): List<MyDynamicWidget> {
        val opened = CityguidePrefs.openedItems
        return items.filterNotNull().flatMap { row ->
            val item = row.item
            val color = (row.fullSection ?: (item as? ItemFull)?.parentSectionBrief)?.colorInt() ?: Color.GRAY
            when {
                item is SectionFull && item.type == SectionType.HEADER.value ->
                    listOf(ListItemWidgetHeader(item.title)) + resolve(row.fullItems.orEmpty(), navigator, activity)
                item is SectionFull -> listOf(ListItemWidgetV2(row).apply {
                    title = item.title
                    iconUrl = item.iconUrl
                    tintColor = color
                    setOnClickListener { navigator?.openSection(item) }
                }, SpaceWidget())
                item is ItemFull -> listOf(ListItemWidgetV2(row).apply {
                    title = item.title
                    iconUrl = item.thumbnailPath?.value ?: item.iconUrl
                    tintColor = color
                    unread = item.guid !in opened
                    setOnClickListener { (activity as? MainActivity)?.navigateToItemDetail(item) }
                }, SpaceWidget())
                else -> emptyList()
            }
        }
    }
}
