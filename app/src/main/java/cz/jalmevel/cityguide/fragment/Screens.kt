/*
 * Small screens, each built from the Bundle that its newInstance fills: a promo code dialog, a
 * payment shown as a QR code, an editor for the device's own item, the list of asset icons, the
 * app's log, the event form sender and the favourites list. QrCodeFragment draws the QR matrix
 * into a bitmap itself. EditorFragment and EventDefaultEventsFragment show loading, send through
 * CityguideClient.editorInstance and observe the LiveData it returns. IconListFragment and
 * LoggerFragment fill their adapter once in showData with a new model.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.LoggerTree
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.events.DefaultEventsFragment
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/** Shows a promo code. */
class PromoDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.promo)
        .setMessage(requireArguments().getString(CODE))
        .setPositiveButton(R.string.ok, null)
        .create()

    companion object {
        private const val CODE = "CODE"

        // The code is kept in the arguments, so the dialog shows it again after being recreated.
        fun newInstance(code: String) = PromoDialog().apply { arguments = bundleOf(CODE to code) }
    }
}

/** A payment as a QR code that a banking app can read, with its details below. */
class QrCodeFragment : BaseFragment() {
    /**
     * Shows the title from the arguments, or a fixed default when none was given, with a back
     * button, and hides the bottom navigation.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(title = requireArguments().getString(TITLE) ?: "QR platba", showBackButton = true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing argument, or one of another type, gives null; the screen then shows no code
        // and an empty text.
        val info = requireArguments().getSerializable(INFO) as? PaymentInfo
        // The same value is both the QR matrix size and the bitmap's width and height, so modules
        // and pixels match one to one.
        val size = getDp(240)
        // QRCodeWriter scales the code to fill a size by size matrix built from the payment's
        // spayd() text.
        val code = info?.let { QRCodeWriter().encode(it.spayd(), BarcodeFormat.QR_CODE, size, size) }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            code?.let {
                // Fills the pixels row by row: index i is column i % size of row i / size, so with
                // size 240 index 241 is column 1 of row 1. A set module is black, an unset one
                // white.
                val pixels = IntArray(size * size) { i -> if (it[i % size, i / size]) Color.BLACK else Color.WHITE }
                // Only black and white are drawn, so RGB_565 is enough.
                addView(ImageView(context).apply { setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)) })
            }
            addView(TextView(context).apply {
                // One line each for the account, the amount with its currency and the message;
                // lines whose value is missing are dropped.
                text = listOfNotNull(info?.account, info?.amount?.let { "$it ${info.currency ?: ""}" }, info?.message).joinToString("\n")
            })
        }
    }

    companion object {
        private const val INFO = "INFO"
        private const val TITLE = "TITLE"

        /**
         * PaymentInfo goes into the Bundle as a Serializable, and a null info is allowed.
         */
        fun newInstance(info: PaymentInfo?, title: String?) = QrCodeFragment().apply { arguments = bundleOf(INFO to info, TITLE to title) }
    }
}

/** Edits an item that this device made and saves it on the editor server. */
class EditorFragment : BaseDynamicWidgetFragmentV2() {
    override fun showData() {
        // The item is read from the arguments and changed in place when saved.
        val item = requireArguments().getSerializable(ITEM) as EditorItem
        // A null title or text starts as an empty field.
        val title = W.getEditTextWidget(getString(R.string.title), item.title ?: "")
        val text = W.getEditTextWidget(getString(R.string.text), item.text ?: "")
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(title)
            add(text)
            // The save button copies both fields into the item before saving it.
            add(W.roundedButton(getString(R.string.save)) {
                title.updateData()
                text.updateData()
                item.title = title.value
                item.text = text.value
                save(item)
            })
        })
    }

    private fun save(item: EditorItem) {
        // Loading stays until the server answers, whatever the answer is.
        w.showLoading()
        // The section guid from the arguments tells the server where the item goes. The observer
        // is tied to this fragment's lifecycle.
        CityguideClient.editorInstance.saveItem(item, requireArguments().getLong(SECTION)).observe(this, Observer { response ->
            w.hideLoading()
            // Counts as saved only if the HTTP call succeeded and the editor server's errorCode is
            // 200. Any other answer keeps the user on the form with a failure toast.
            val saved = response is ApiSuccessResponse && response.body.errorCode == 200
            appContext.toast(getString(if (saved) R.string.successfully_save else R.string.unsuccessfully_save))
            if (saved) activity?.onBackPressed()
        })
    }

    companion object {
        private const val ITEM = "ITEM"
        private const val SECTION = "SECTION"

        /**
         * Only the section's guid is stored, not the whole section.
         */
        fun newInstance(section: SectionBrief, item: EditorItem) = EditorFragment().apply { arguments = bundleOf(SECTION to section.guid, ITEM to item) }
    }
}

/** The app's icons with their names. */
class IconListFragment : BaseDynamicWidgetFragmentV2() {
    override var sectionTitle: String = appContext.getString(R.string.look_through_icons)

    override fun showData() {
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            appContext.assets.list("").orEmpty().filter { it.endsWith(".png") }.forEach { file ->
                add(W.basicButtonWidget().apply {
                    title = file.removeSuffix(".png")
                    iconUrl = "assets://$title"
                    tintColor = sectionColor
                    hideArrow = true
                })
            }
        })
    }
}

/** The app's log, the latest line first. */
class LoggerFragment : BaseDynamicWidgetFragmentV2() {
    override var sectionTitle: String = appContext.getString(R.string.logger_fragment_title)

    override fun showData() {
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            // The lock on LoggerTree.lines is held while the rows are built, so code that also
            // locks on it cannot change the list mid-read. asReversed walks it from the end.
            synchronized(LoggerTree.lines) { LoggerTree.lines.asReversed().forEach { add(W.baseTextWidget(it)) } }
        })
    }
}

/** Sends the event form to the event server. */
class EventDefaultEventsFragment(
    fragment: EventFragment,
    callbacks: EventFragment,
    w: BaseWidgetProvider2,
    categories: List<String>
) : DefaultEventsFragment(fragment, callbacks, w, categories) {
    /**
     * Reads the whole photo into memory on the calling thread. A photo that cannot be opened is
     * sent as no photo.
     */
    override fun send(values: Map<String, String?>, photo: Uri?) {
        w.showLoading()
        val bytes = photo?.let { fragment.requireContext().contentResolver.openInputStream(it)?.use { input -> input.readBytes() } }
        // Sends a copy of the values, and EventSendObserver gets reset() to run as its callback.
        CityguideClient.editorInstance.sendEvent(values.toMap(), bytes).observe(fragment, EventSendObserver(this) { reset() })
    }
}

/** Lists the favourite items; a tap opens one. */
internal class FavoriteItemsObserver(private val fragment: FavoriteFragment) : Observer<List<ItemFull>> {
    override fun onChanged(items: List<ItemFull>?) {
        // Each item becomes a ListItem with null as its second value; a null list shows an empty
        // screen.
        val rows = items.orEmpty().map { ListItem(it, null) }
        // ListItemResolver turns the rows into widgets using the fragment's navigator and
        // activity, and the adapter gets a fresh model on each change.
        fragment.w.adapter?.updateData(MyDynamicWidgetListModel().apply { addAll(ListItemResolver.resolve(rows, fragment.navigator, fragment.activity)) })
    }
}
