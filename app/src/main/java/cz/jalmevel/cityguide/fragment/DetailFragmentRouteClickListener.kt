/*
 * On click, opens the fragment's map with the item's title, or a generic route string when the
 * title is null, together with the route path and the point-of-interest items.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class DetailFragmentRouteClickListener constructor(
    private val path: StringPath,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // The safe cast passes null for the items when poiItems is not an ArrayList, instead of
        // throwing.
        fragment.showMap(item.title ?: appContext.getString(R.string.route), path.value, poiItems as? ArrayList<ItemFull>)
    }

}
