/*
 * Adds a "show on map" button for the item to the widget list model. Its label is the item's
 * place, or a fallback string, and tapping it opens the fragment's map view for the item. The two
 * Float arguments do not affect the result.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class DetailFragmentPlaceButtonLambda constructor(
    private val model: MyDynamicWidgetListModel,
    private val skipEmptyPlace: Boolean,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<*>
) : (Float, Float) -> Unit {
    override fun invoke(p1: Float, p2: Float) {
        // With skipEmptyPlace set, an empty place skips the button entirely; a null or blank place still
        // gets a button.
        if (skipEmptyPlace) {
            if (item.place?.isEmpty() == true) return
        }

        // The place is used only when it is not blank and differs from the title, and is trimmed
        // afterwards. For example, place " Old Town " with title "Museum" gives "Old Town", while
        // place "Museum" with the same title falls back to the show-on-map string.
        val buttonTitle: String =
            item.place
                ?.takeIf { it.isNotBlank() && it != item.title }
                ?.trim()
                ?: appContext.getString(R.string.show_on_map)

        // target is captured now, so the click uses the title as it was when the button was built.
        val target = item.title ?: appContext.getString(R.string.target_kutils)

        val widget = W.basicButtonWidget()
            .apply {
                iconUrl = "assets://poi"
                tintColor = fragment.sectionColor
                textColor = EtColorRes(R.color.gray_darker)
                title = buttonTitle

                setOnClickListener {
                    fragment.showMap(target, item)
                }
            }

        // The button is appended to the end of the model, after anything added earlier.
        model.add(widget)
    }
}
