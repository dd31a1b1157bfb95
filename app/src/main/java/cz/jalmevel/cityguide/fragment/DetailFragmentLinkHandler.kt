/*
 * Handles links tapped in a TextWidgetWithChromeTab by URL prefix. tel: and mailto: links start a
 * call or email intent, links starting with "/" are opened under c.defaultRootUrl, and all other
 * links open unchanged in a Chrome custom tab. Every path returns true, so the link counts as
 * consumed even when opening it fails.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

internal class DetailFragmentLinkHandler constructor(
private val tab: TextWidgetWithChromeTab
) : (String, Int) -> Boolean {
    override fun invoke(url: String, type: Int): Boolean {
        return try {
            when {
                url.startsWith("tel:") -> {
                    try {
                        // Drops the four-character "tel:" prefix, e.g. "tel:+420123456" gives
                        // "+420123456".
                        val number = url.substring(4)
                        IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(number))
                    } catch(ex: Throwable) {
                        // A failure here shows the invalid-number toast and does not reach the
                        // outer handler.
                        Toast.makeText(appContext, appContext.getString(R.string.invalid_number), Toast.LENGTH_SHORT)
                            .show()
                    }
                    true
                }
                url.startsWith("mailto:") -> {
                    try {
                        val email = url.substring(7)
                        IntentUtils.startSafe(appContext, IntentUtils.sendEmail(email))
                    } catch(ex: Exception) {
                        // silently ignore
                    }
                    true
                }
                url.startsWith("/") -> {
                    // A relative path such as "/events" is appended directly to c.defaultRootUrl.
                    ChromeTabUtils.launch(c.defaultRootUrl + url, tab.toolbarColor)
                    true
                }
                else -> {
                    ChromeTabUtils.launch(url, tab.toolbarColor)
                    true
                }
            }
        } catch(ex: Throwable) {
            // Catches anything thrown by the Chrome tab launches or escaping the inner blocks, and
            // reports it with a generic toast.
            Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target), Toast.LENGTH_SHORT)
                .show()
            true
        }
    }
}
