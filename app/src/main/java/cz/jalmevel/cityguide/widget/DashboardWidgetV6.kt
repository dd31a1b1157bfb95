/*
 * Binds a dashboard tile view: it sets the icon, sizes and styles the title from the tile's
 * computed width, shows or hides a count bubble, and builds the tile background. The background
 * bitmap is backgroundBitmap or, if that is null, the configured background icon. vecBitmap
 * renders the configured mask shape at that bitmap's size, maskBmp clips the bitmap to it, and a
 * shadow is added when the configured shadow size is positive. The result becomes the background
 * of imageTileBg, wrapped in a ripple only when onClickListener is set. Layout values, sizes and
 * resources come from the shared configuration object c.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.toBitmap

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.BitmapUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DashboardWidgetV6 : BasicDashboardWidget() {
    override val viewLayoutId: Int = R.layout.widget_dashboard7

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {

            val iconAppCompactImageView: AppCompatImageView = findViewById(R.id.iconAppCompactImageView)
            iconAppCompactImageView.setImageDrawable(
                icon.drawable
            )

            // Text size scales with the usable tile width in dp: computedWidth minus the
            // container's left and right margins, converted to dp, times this constant. For
            // example, a constant of 0.1 with 200 dp left gives 20 dp text.
            val textSizeConstant: Float = Floats[R.dimen.text_tile_constant]
            val horizontalMargins =
                with(findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout).layoutParams as? ViewGroup.MarginLayoutParams) {
                    // If the layout params are missing or are not MarginLayoutParams, both margins
                    // count as zero.
                    val marginLeft = this?.leftMargin ?: 0
                    val marginRight = this?.rightMargin ?: 0
                    marginLeft + marginRight
                }
            val textSize = textSizeConstant * DisplayUtils.pxToDp(computedWidth - horizontalMargins)
            val tv = findViewById<TextView>(R.id.textView)
            // The unit is DIP to match the dp value computed above, so the user's font-scale
            // setting does not enlarge the text again.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
            findViewById<TextView>(R.id.textView).text = section.title

            val horizontalTextPadding = c.dashboard.dashboardTextHorizonalPadding
            findViewById<TextView>(R.id.textView).setPadding(horizontalTextPadding, 0, horizontalTextPadding, 0)
            findViewById<TextView>(R.id.textView).setTextColor(color(R.color.white))
            findViewById<TextView>(R.id.textView).apply {
                // The margins are edited on the existing params and then assigned back, so the
                // view lays itself out again with the new top margin.
                val lp = (this.layoutParams as? ViewGroup.MarginLayoutParams)
                lp?.run { setMargins(0, c.dashboard.dashboardTextTopMargin, 0, 0) }
                layoutParams = lp
            }

            val tileBitmap = backgroundBitmap ?: Icon(url = c.tileBackgroundIconUrl).drawable.toBitmap()
            // The mask is rendered at the tile bitmap's own size, so the two line up pixel for
            // pixel when maskBmp draws both at the origin.
            val mask = vecBitmap(c.tileBackgroundBitmapMaskShape, tileBitmap.width, tileBitmap.height)
            val maskedByShapeBitmap = maskBmp(tileBitmap, mask)
            val actualMaskedByShapeBitmap = if (c.tileBackgroundShadowSize > 0)
                BitmapUtils.doShadow(maskedByShapeBitmap, c.tileBackgroundShadowSize) else maskedByShapeBitmap

            findViewById<AppCompatImageView>(R.id.imageTileBg).setBackgroundColor(Color.TRANSPARENT)

            // The guideline percents place the bubble as fractions of the parent's width and
            // height.
            findViewById<Guideline>(R.id.xGuideline).setGuidelinePercent(c.bubbleXPercent)
            findViewById<Guideline>(R.id.yGuideline).setGuidelinePercent(c.bubbleYPercent)
            // A null or zero count hides the bubble. Any other count, negatives included, shows it
            // as a filled oval in the bubble colour with the number as its text.
            bubbleCount.let { count ->
                when (count) {
                    null, 0 -> findViewById<TextView>(R.id.textBubble).visibility = View.GONE
                    else -> findViewById<TextView>(R.id.textBubble).let {
                        it.visibility = View.VISIBLE
                        val drawable = GradientDrawable()
                        drawable.shape = GradientDrawable.OVAL
                        drawable.setColor(it.color(R.color.bubble_color))
                        it.background = drawable
                        it.text = count.toString()
                    }
                }
            }

            // A clickable tile gets a ripple in the library's ripple colour over the masked
            // bitmap. Without a listener, the bitmap is set directly and gives no touch feedback.
            if (onClickListener != null) {

                findViewById<AppCompatImageView>(R.id.imageTileBg).background = DrawableUtils.getRippleDrawable(
                    getETColor(
                        appContext,
                        cz.jalmevel.et_kutils.R.color.ripple
                    ), BitmapDrawable(appContext.resources, actualMaskedByShapeBitmap)
                )

                // View.foreground exists only from API 23, hence the check. Clearing it leaves the
                // ripple background as the only press effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.itemView.foreground = null
                }
            } else {
                findViewById<AppCompatImageView>(R.id.imageTileBg).background = BitmapDrawable(appContext.resources, actualMaskedByShapeBitmap)
            }
        }
    }

    // Keeps only the parts of source that lie under the opaque pixels of mask
    fun maskBmp(source: Bitmap, mask: Bitmap): Bitmap {
        // ARGB_8888 keeps the alpha channel that SRC_IN depends on. The mask is drawn first, then
        // SRC_IN keeps source pixels only where the mask has alpha, scaled by that alpha. The
        // result takes the source's size.
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawBitmap(mask, 0f, 0f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, 0f, 0f, paint)
        paint.xfermode = null
        return result
    }

    // Renders a drawable resource into a bitmap of the given size
    fun vecBitmap(drawableRes: Int, w: Int, h: Int): Bitmap {
        // If the drawable is null, the safe calls draw nothing and the bitmap stays fully
        // transparent, so masking with it yields an empty image.
        val drawable = getETDrawable(appContext, drawableRes)
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)
        drawable?.setBounds(0, 0, w, h)
        drawable?.draw(canvas)
        return bitmap
    }
}
