package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import cz.jalmevel.et_kutils.ImageLoader
import cz.jalmevel.et_kutils.appContext

/** An icon from a local url (assets://name, a file), tinted when a tint (or cc) is given; empty when it cannot be read. */
class Icon(val url: String?, tint: Int? = null, cc: Int? = null) {
    private val color = tint ?: cc

    val drawable: Drawable by lazy {
        val bitmap = url?.let { ImageLoader.local(it) } ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        BitmapDrawable(appContext.resources, bitmap).apply { color?.let { setColorFilter(it, PorterDuff.Mode.SRC_IN) } }
    }
}
