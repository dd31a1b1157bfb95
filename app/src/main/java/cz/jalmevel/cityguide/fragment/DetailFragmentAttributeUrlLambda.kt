/*
 * Runs the click action for a detail-screen attribute: it opens the attribute's link in a Chrome
 * custom tab when one exists, and otherwise shows a dialog only in dev or debug builds. It is a
 * `() -> Unit`, so it can be passed wherever a plain callback is expected.
 */
package cz.jalmevel.cityguide.fragment

import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.absolutizeUrlIfConfigured
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class DetailFragmentAttributeUrlLambda constructor(
    private val attr: Attribute,
    private val attributes: List<*>,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<*>
) : () -> Unit {
    override fun invoke() {
        val rawUrl = attr.url.notBlank()
        // absUrl is null whenever notBlank() yields null for rawUrl, so a missing URL falls
        // through to the later branches. A non-null URL is passed through
        // absolutizeUrlIfConfigured before it is opened.
        val absUrl = rawUrl?.let { absolutizeUrlIfConfigured(it) }

        when {
            absUrl != null -> {
                // The toolbar colour comes from attributes.etColor with the primary colour
                // resource as its argument.
                ChromeTabUtils.launch(
                    url = absUrl,
                    toolbarColor = attributes.etColor(R.color.primaryEtColor)
                )
            }
            // A missing URL is reported only to developers. In release builds the click is
            // silently dropped by the else branch.
            DevPrefs.isDevOrDebug() -> {
                AlertDialog.Builder(
                    /* context = */ fragment.requireActivity(),
                    /* themeResId = */ R.style.FilterDialogTheme
                )
                    .setMessage(appContext.getString(R.string.attribute_has_no_url))
                    .create()
                    .show()
            }
            else -> {
                // completely ignore, do nothing
            }
        }
    }
}
