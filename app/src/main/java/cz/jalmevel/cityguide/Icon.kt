package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import cz.jalmevel.et_kutils.ImageLoader
import cz.jalmevel.et_kutils.appContext

/** An icon from a local url (assets://name, a file), tinted when a tint is given; empty when it cannot be read. */
class Icon(val url: String?, private val tint: Int? = null) {
    val drawable: Drawable by lazy {
        val bitmap = url?.let { ImageLoader.local(it) } ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        BitmapDrawable(appContext.resources, bitmap).apply { tint?.let { setColorFilter(it, PorterDuff.Mode.SRC_IN) } }
    }
}
