/*
 * Builds one tutorial page in code, with no layout file: a vertical, centred column whose content
 * comes only from the arguments set by newInstance. A notification page adds a switch that passes
 * each change straight to OneSignal's subscription, so nothing here stores the choice.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.et_kutils.ImageLoader
import cz.jalmevel.et_kutils.getDp

/** A tutorial page: image, title and text; a notification page also switches push notifications. */
class TutorialFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val arguments = requireArguments()
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The 24 dp padding is on the sides only.
            setPadding(getDp(24), 0, getDp(24), 0)
            // Width -1 is MATCH_PARENT; the image is 160 dp tall and loaded by ImageLoader from
            // the url, which may be null.
            addView(ImageView(context).apply { ImageLoader.load(arguments.getString(IMAGE), this) }, LinearLayout.LayoutParams(-1, getDp(160)))
            addView(TextView(context).apply { text = arguments.getString(TITLE); textSize = 24f; gravity = Gravity.CENTER })
            addView(TextView(context).apply { text = arguments.getString(TEXT); gravity = Gravity.CENTER })
            // Only pages made with notification = true get the switch; a missing flag reads as
            // false.
            if (arguments.getBoolean(NOTIFICATION)) {
                addView(SwitchCompat(context).apply {
                    setText(R.string.notifications)
                    // Runs on every change of the switch, whether the user or code made it.
                    setOnCheckedChangeListener { _, on -> OneSignal.setSubscription(on) }
                })
            }
        }
    }

    companion object {
        private const val TITLE = "TITLE"
        private const val TEXT = "TEXT"
        private const val IMAGE = "IMAGE"
        private const val NOTIFICATION = "NOTIFICATION"

        /**
         * imageUrl may be null; the other values are required.
         */
        fun newInstance(title: String, text: String, imageUrl: String?, notification: Boolean) =
            TutorialFragment().apply { arguments = bundleOf(TITLE to title, TEXT to text, IMAGE to imageUrl, NOTIFICATION to notification) }
    }
}
