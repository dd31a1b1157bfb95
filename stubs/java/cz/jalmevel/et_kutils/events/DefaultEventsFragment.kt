// Stand-in for the maker's et_kutils library, which is not available: the event form that a host fragment forwards its callbacks to.
package cz.jalmevel.et_kutils.events

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import pub.devrel.easypermissions.EasyPermissions

/**
 * A form for an event (title, text, date, place, a category when some are given, a photo).
 * Sending is left to subclasses.
 */
open class DefaultEventsFragment(
    val fragment: Fragment,
    private val callbacks: EasyPermissions.PermissionCallbacks,
    val w: BaseWidgetProvider2,
    private val categories: List<String>?
) {
    private val fields = linkedMapOf("title" to R.string.event_title, "text" to R.string.text, "date" to R.string.date, "place" to R.string.place)
    private val inputs = HashMap<String, EditTextWidget>()
    val values = HashMap<String, String?>()
    var photo: Uri? = null

    fun onCreate() {}

    fun onBackPressed(): Boolean = false

    fun showData() {
        val model = MyDynamicWidgetListModel()
        fields.forEach { (name, label) ->
            model.add(EditTextWidget(appContext.getString(label), values[name] ?: "").also { inputs[name] = it })
        }
        if (!categories.isNullOrEmpty()) {
            model.add(TextPickerWidget<String, String>().apply {
                title = appContext.getString(R.string.category)
                texts = categories.associateWith { it }
                selectedItem = values["category"]
                paddingLeftPx = getDp(16)
                setOnSelected { values["category"] = it }
            })
        }
        photo?.let { model.add(ImageWidget().apply { url = it.toString(); heightPx = getDp(160) }) }
        model.add(button(R.string.add_photo) { choosePhoto() })
        model.add(button(R.string.send) { send(values, photo) })
        w.adapter?.updateData(model)
    }

    private fun button(label: Int, action: () -> Unit) = RoundedButtonWidget().apply {
        text = appContext.getString(label)
        setOnClickListener { keepInput(); action() }
    }

    private fun keepInput() = inputs.forEach { (name, widget) -> widget.updateData(); values[name] = widget.value }

    private fun choosePhoto() {
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (EasyPermissions.hasPermissions(fragment.requireContext(), permission)) {
            fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), RC_PHOTO)
        } else {
            EasyPermissions.requestPermissions(fragment, appContext.getString(R.string.add_photo), RC_STORAGE, permission)
        }
    }

    /** Called with the form's values and photo when the user sends it. */
    open fun send(values: Map<String, String?>, photo: Uri?) {}

    fun reset() {
        values.clear()
        photo = null
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, callbacks)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_PHOTO && resultCode == Activity.RESULT_OK && data?.data != null) {
            photo = data.data
            showData()
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        keepInput()
        outState.putSerializable(STATE_VALUES, values)
        outState.putParcelable(STATE_PHOTO, photo)
    }

    @Suppress("UNCHECKED_CAST")
    fun onActivityCreated(savedInstanceState: Bundle?) {
        savedInstanceState ?: return
        (savedInstanceState.getSerializable(STATE_VALUES) as? Map<String, String?>)?.let { values.putAll(it) }
        photo = savedInstanceState.getParcelable(STATE_PHOTO)
        showData()
    }

    fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {}

    fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == RC_STORAGE) choosePhoto()
    }

    companion object {
        const val RC_STORAGE = 7301
        const val RC_PHOTO = 7302
        private const val STATE_VALUES = "event_values"
        private const val STATE_PHOTO = "event_photo"
    }
}
