/*
 * Actions reached from an item's detail screen: logging clicks, opening booking links, sharing,
 * opening attachments, calling, emailing and offering an undo. Most are extensions on
 * DetailFragment or FragmentActivity that hand intents to the system, or links to MainActivity's
 * navigation. PoisObserver feeds the loaded sub items back into the fragment's logic.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.et_gallery.PhotoPagerFragment.Photo
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import timber.log.Timber

internal fun DetailFragment.logClick(item: ItemFull, value: String?) = Timber.d("click on item %d: %s", item.guid, value)

internal fun DetailFragment.logBook(activity: FragmentActivity, item: ItemFull, note: String) = Timber.d("booking item %d %s", item.guid, note)

/** Opens the booking link of the item's BOOKING attribute, with the chosen date's start when there is one. */
internal fun DetailFragment.bookPlaceIntent(activity: FragmentActivity, item: ItemFull, date: Date? = null) {
    // Uses only the first BOOKING attribute; with none, or with no url, nothing happens.
    val url = extractAttrs(item, AttributeType.BOOKING).firstOrNull()?.url ?: return
    // Example: a start time of 1700000000000 adds the query parameter date=1700000000000 to the
    // url. Without a start date, the plain url opens.
    val link = date?.startDate?.let { Uri.parse(url).buildUpon().appendQueryParameter("date", it.time.toString()).build().toString() }
    (activity as? MainActivity)?.onLinkClicked(link ?: url)
}

fun shareItem(activity: FragmentActivity, item: ItemFull) {
    // Null parts are left out, so an item with only a title shares just its title.
    val text = listOfNotNull(item.title, item.text, item.url).joinToString("\n")
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // A chooser is shown even when only one app could take the text.
    activity.startActivity(Intent.createChooser(send, appContext.getString(R.string.share)))
}

/** An image attachment opens in the gallery with the item's other images; another file opens by its url. */
internal fun DetailFragment.gallery(attribute: Attribute, attributes: List<Attribute>) {
    if (attribute.type == AttributeType.ONLINE_IMAGE.value) {
        // All of the item's online images become gallery photos, and the clicked attribute's guid
        // is passed along with them.
        val photos = attributes.filter { it.type == attribute.type }.mapTo(ArrayList()) { Photo().apply { id = it.guid; url = it.url } }
        getOpenGalleryClickListener(photos, attribute.guid).onClick(requireView())
    } else {
        // Other attribute types go to DetailFragmentAttributeUrlLambda with a new list model and
        // an empty ItemFull.
        DetailFragmentAttributeUrlLambda(attribute, attributes, MyDynamicWidgetListModel(), this, ItemFull(), null, attributes).invoke()
    }
}

fun FragmentActivity.callPhone(number: String) = IntentUtils.startSafe(this, IntentUtils.callPhoneNumber(number))

fun FragmentActivity.sendEmail(addresses: Array<String>, subject: String?) = IntentUtils.startSafe(
    this, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_EMAIL, addresses).putExtra(Intent.EXTRA_SUBJECT, subject)
)

fun DetailFragment.showUndoSnackbar(text: String, undo: () -> Unit) {
    // Without a coordinator view, no snackbar is shown.
    activity?.findViewById<View>(R.id.coordinator)?.let {
        Snackbar.make(it, text, Snackbar.LENGTH_LONG).setAction(R.string.snack_bar_undo) { undo() }.show()
    }
}

/** Shows the item again with its sub items once they are loaded. */
internal class PoisObserver(private val outer: ItemObserver, private val item: ItemFull) : Observer<List<ItemFull>> {
    /**
     * Calls logic on the outer observer's fragment with the item and its loaded sub items, which
     * may be null.
     */
    override fun onChanged(poiItems: List<ItemFull>?) = outer.fragment.logic(item, poiItems)
}
