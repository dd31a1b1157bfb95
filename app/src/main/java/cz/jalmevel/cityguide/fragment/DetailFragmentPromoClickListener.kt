/*
 * On click, shows a PromoDialog for the promo value in the fragment's child fragment manager under
 * the tag "promo_dialog".
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class DetailFragmentPromoClickListener constructor(
    private val promoValue: String,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        PromoDialog.newInstance(promoValue)
            .show(fragment.childFragmentManager, "promo_dialog")
    }

}
