package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cz.jalmevel.et_kutils.appContext

/** Cuts a picture into a grid of columns by rows, one part for each dashboard tile. */
class BackgroundImageCut(drawableRes: Int, private val columns: Int, private val rows: Int) {
    private val image: Bitmap = BitmapFactory.decodeResource(appContext.resources, drawableRes)

    fun get(column: Int, row: Int): Bitmap {
        val width = image.width / columns
        val height = image.height / rows
        return Bitmap.createBitmap(image, column * width, row * height, width, height)
    }
}
