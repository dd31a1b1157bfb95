/*
 * On click, decodes the attribute's JSON value into payment info and navigates to a QrCodeFragment
 * built from it. If the fragment has no navigator, nothing happens.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class DetailFragmentPaymentClickListener constructor(
    private val attribute: Attribute,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // attribute.value is parsed on each click, not once when the listener is built.
        val info = TypeConvertors().paymentFromJson(attribute.value)
        fragment.navigator?.navigate(QrCodeFragment.Companion.newInstance(info, null))
    }
}
