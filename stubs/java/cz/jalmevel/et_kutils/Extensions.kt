// Stand-in for the maker's et_kutils library, which is not available: its extension members, written from their callers.
package cz.jalmevel.et_kutils

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat

fun Any.etColor(colorRes: Int): Int = getETColor(appContext, colorRes)

fun Context.getETColor(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun View.color(colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

val Int.dp: Int get() = getDp(this)

val Float.dp: Float get() = this * appContext.resources.displayMetrics.density
