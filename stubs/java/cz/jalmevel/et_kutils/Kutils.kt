// Stand-in for the maker's et_kutils library, which is not available: its top-level helpers, written from their callers.
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun getAppContext(): Context = appContext

fun getDp(value: Int): Int = (value * appContext.resources.displayMetrics.density).toInt()

fun getETColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

fun etColor(any: Any, colorRes: Int): Int = getETColor(appContext, colorRes)

/** The color of a resource, for widget properties that take a color. */
fun EtColorRes(colorRes: Int): Int = getETColor(appContext, colorRes)

/** A copy of the drawable, tinted when a tint is given. */
fun getETDrawable(context: Context, drawableRes: Int, tint: Int? = null): Drawable? =
    ContextCompat.getDrawable(context, drawableRes)?.mutate()?.apply {
        tint?.let { setColorFilter(it, PorterDuff.Mode.SRC_IN) }
    }

fun etDrawable(any: Any, drawableRes: Int, tint: Int): Drawable? = getETDrawable(appContext, drawableRes, tint)

fun <A : Any, B : Any, R> lets(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null

fun String?.notBlank(): String? = if (isNullOrBlank()) null else this

/** Delivers the next value to the observer once, then stops observing. */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            removeObserver(this)
            observer.onChanged(t)
        }
    })
}

fun FragmentActivity.showOkDialog(title: String, message: String) {
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}

fun Any.toast(text: String, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(appContext, text, duration).show()
