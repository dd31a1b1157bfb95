// Stand-in for the maker's et_kutils library, which is not available: its utility objects, written from their callers.
package cz.jalmevel.et_kutils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.CalendarContract
import android.util.TypedValue
import androidx.browser.customtabs.CustomTabsIntent
import timber.log.Timber
import java.util.Calendar
import java.util.Date

object BitmapUtils {
    /** The bitmap over a blurred grey copy of its shape, moved down and right by size pixels. */
    fun doShadow(bitmap: Bitmap, size: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width + size, bitmap.height + size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val shadow = Paint().apply { color = 0x66000000; maskFilter = BlurMaskFilter(size.toFloat(), BlurMaskFilter.Blur.NORMAL) }
        canvas.drawBitmap(bitmap.extractAlpha(), size.toFloat(), size.toFloat(), shadow)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return result
    }
}

object ChromeTabUtils {
    fun launch(url: String, toolbarColor: Int) {
        val tab = CustomTabsIntent.Builder().setToolbarColor(toolbarColor).build()
        tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tab.launchUrl(appContext, Uri.parse(url))
    }
}

object ColorsUtils {
    /** The color with its brightness lowered by the given percent. */
    fun darken(color: Int, percent: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= (100 - percent) / 100f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}

object DateUtils {
    private fun calendar(date: Date) = Calendar.getInstance().apply { time = date }

    fun isSame(first: Date, second: Date): Boolean {
        val a = calendar(first)
        val b = calendar(second)
        return a[Calendar.YEAR] == b[Calendar.YEAR] && a[Calendar.DAY_OF_YEAR] == b[Calendar.DAY_OF_YEAR]
    }

    /** True at 0:00 and at 23:59, the times that stand for an open start or end. */
    fun isStartOrEndOfDay(date: Date): Boolean {
        val c = calendar(date)
        val minutes = c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]
        return minutes == 0 || minutes == 23 * 60 + 59
    }

    fun isTommorow(date: Date): Boolean =
        isSame(date, Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time)
}

object Defaults {
    val paddingTop get() = getDp(8)
    val paddingBottom get() = getDp(8)
    val paddingRight get() = getDp(8)
}

object DevPrefs {
    fun isDevOrDebug(): Boolean = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}

object DisplayUtils {
    fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, appContext.resources.displayMetrics)

    fun pxToDp(px: Int): Float = px / appContext.resources.displayMetrics.density

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}

object DrawableUtils {
    fun getRippleDrawable(color: Int, content: Drawable): Drawable =
        RippleDrawable(ColorStateList.valueOf(color), content, null)
}

object IntentUtils {
    fun startSafe(context: Context, intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
    }

    fun callPhoneNumber(number: String) = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))

    fun sendEmail(email: String) = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))

    fun sendSms(text: String, phone: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", text)

    fun addToCalendar(title: String, start: Date, end: Date?, text: String, place: String): Intent =
        Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.time)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (end ?: start).time)
            .putExtra(CalendarContract.Events.DESCRIPTION, text)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, place)
}

object NetworkUtils {
    fun isOnline(): Boolean =
        (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}

object VectorUtils {
    fun etDrawable(drawableRes: Int, tint: Int): Drawable? = getETDrawable(appContext, drawableRes, tint)
}
