// Stand-in for the maker's et_kutils library, which is not available: the list widgets, with the members their callers use.
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.ImageLoader
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

abstract class MyDynamicWidget {
    val viewType = nextViewType++
    open val viewLayoutId: Int = 0
    var paddingLeftPx = 0
    var paddingTopPx = 0
    var paddingRightPx = 0
    var paddingBottomPx = 0
    var onClickListener: View.OnClickListener? = null

    @JvmName("setClickListener")
    fun setOnClickListener(listener: View.OnClickListener?) {
        onClickListener = listener
    }

    open fun createView(context: Context, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(viewLayoutId, parent, false)

    open fun bind(holder: DynamicViewHolder) {}

    class DynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private var nextViewType = 1
    }
}

open class TextWidget : MyDynamicWidget() {
    var text: String = ""
    var textSizePx: Float = 0f
    var textColorRes: Int = 0
    var gravity: Int = Gravity.START
    var typeface: Int = Typeface.NORMAL

    init {
        paddingLeftPx = getDp(16)
        paddingRightPx = getDp(16)
        paddingTopPx = getDp(4)
        paddingBottomPx = getDp(4)
    }

    override fun createView(context: Context, parent: ViewGroup): View = TextView(context)

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView as TextView
        view.text = text
        view.gravity = gravity
        view.setTypeface(null, typeface)
        if (textSizePx > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        if (textColorRes != 0) view.setTextColor(getETColor(view.context, textColorRes))
    }
}

/** Text whose web addresses, e-mails and phone numbers are links handed to the link handler. */
class TextWidgetWithChromeTab : TextWidget() {
    var linkColor: Int = 0
    var toolbarColor: Int = 0
    var linespacingMultiplier: Float = 1f
    private var onLinkClick: ((String, Int) -> Boolean)? = null

    fun setOnLinkClick(handler: (String, Int) -> Boolean) {
        onLinkClick = handler
    }

    override fun bind(holder: DynamicViewHolder) {
        super.bind(holder)
        val view = holder.itemView as TextView
        view.setLineSpacing(0f, linespacingMultiplier)
        if (linkColor != 0) view.setLinkTextColor(linkColor)
        val spannable = SpannableString(text)
        Linkify.addLinks(spannable, Linkify.ALL)
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onLinkClick?.invoke(span.url, 0)
                }
            }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
            spannable.removeSpan(span)
        }
        view.text = spannable
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}

class RoundedButtonWidget : MyDynamicWidget() {
    var text: String = ""
    var fillColor: Int? = null
    var textColorRes: Int = 0
    var strokeColorRes: Int = 0
    var strokeWidthPx: Int = 0
    var heightPx: Int = getDp(48)
    var widthPx: Int = ViewGroup.LayoutParams.MATCH_PARENT
    var roundRadiusPx: Float = 0f
    var typeface: Int = Typeface.NORMAL

    init {
        paddingLeftPx = getDp(16)
        paddingRightPx = getDp(16)
        paddingBottomPx = getDp(8)
    }

    override fun createView(context: Context, parent: ViewGroup): View =
        FrameLayout(context).apply { addView(AppCompatButton(context)) }

    override fun bind(holder: DynamicViewHolder) {
        val button = (holder.itemView as FrameLayout).getChildAt(0) as AppCompatButton
        button.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
        button.text = text
        button.setTypeface(null, typeface)
        if (textColorRes != 0) button.setTextColor(getETColor(button.context, textColorRes))
        button.background = GradientDrawable().apply {
            cornerRadius = roundRadiusPx
            fillColor?.let { setColor(it) }
            if (strokeColorRes != 0) setStroke(strokeWidthPx, getETColor(button.context, strokeColorRes))
        }
        button.setOnClickListener(onClickListener)
    }
}

open class SpaceWidget : MyDynamicWidget() {
    var heightPx: Int = 0

    override fun createView(context: Context, parent: ViewGroup): View = View(context)

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.layoutParams = RecyclerView.LayoutParams(-1, heightPx)
    }
}

open class ImageWidget : MyDynamicWidget() {
    var url: String? = null
    var drawableRes: Int = 0
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun createView(context: Context, parent: ViewGroup): View = ImageView(context)

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView as ImageView
        view.layoutParams = RecyclerView.LayoutParams(-1, heightPx)
        view.scaleType = scaleType
        if (drawableRes != 0) view.setImageResource(drawableRes) else ImageLoader.load(url, view)
    }
}

/** A labelled text field; updateData stores what was typed into values. */
open class EditTextWidget(val label: String, var value: String) : MyDynamicWidget() {
    var editable: Boolean = true
    private var editText: EditText? = null

    init {
        paddingLeftPx = getDp(16)
        paddingRightPx = getDp(16)
    }

    override fun createView(context: Context, parent: ViewGroup): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context))
        addView(EditText(context))
    }

    override fun bind(holder: DynamicViewHolder) {
        val layout = holder.itemView as LinearLayout
        (layout.getChildAt(0) as TextView).text = label
        editText = (layout.getChildAt(1) as EditText).apply {
            setText(value)
            isEnabled = editable
        }
    }

    fun updateData() {
        editText?.let { value = it.text.toString() }
        values[this] = value
    }

    companion object {
        val values = HashMap<EditTextWidget, String?>()
    }
}

/** A title over one choice per entry of texts; picking one reports its key. */
class TextPickerWidget<K, V> : MyDynamicWidget() {
    var title: String = ""
    var texts: Map<K, V>? = null
    var selectedItem: K? = null
    private var onSelected: ((K) -> Unit)? = null

    fun setOnSelected(listener: (K) -> Unit) {
        onSelected = listener
    }

    override fun createView(context: Context, parent: ViewGroup): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context))
        addView(RadioGroup(context))
    }

    override fun bind(holder: DynamicViewHolder) {
        val layout = holder.itemView as LinearLayout
        (layout.getChildAt(0) as TextView).text = title
        val group = layout.getChildAt(1) as RadioGroup
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        val keys = texts?.keys?.toList().orEmpty()
        keys.forEachIndexed { index, key ->
            group.addView(RadioButton(group.context).apply {
                id = index + 1
                text = texts?.get(key).toString()
                isChecked = key == selectedItem
            })
        }
        group.setOnCheckedChangeListener { _, id ->
            val key = keys[id - 1]
            selectedItem = key
            onSelected?.invoke(key)
        }
    }
}
