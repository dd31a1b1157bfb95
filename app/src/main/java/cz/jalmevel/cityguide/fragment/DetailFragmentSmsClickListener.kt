/*
 * On click, starts an SMS intent from the fragment with the message text and phone number taken
 * from SMSInfo.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class DetailFragmentSmsClickListener constructor(
    private val sms: SMSInfo,
    private val attribute: Attribute,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Null text or phone fields are replaced by empty strings, so the intent is still built
        // when they are missing.
        fragment.startActivity(
            IntentUtils.sendSms(
                sms.text ?: "",
                sms.phone ?: ""
            )
        )
    }
}
