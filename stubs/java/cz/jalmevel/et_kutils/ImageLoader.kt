// Stand-in for the maker's et_kutils library, which is not available: the image loading its widgets need.
package cz.jalmevel.et_kutils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

object ImageLoader {
    private val cache = HashMap<String, Bitmap>()
    private val http = OkHttpClient()

    /** Local images (assets://name, file paths, file: and content: uris) load at once, web images in the background. */
    fun load(url: String?, view: ImageView) {
        url ?: return
        view.tag = url
        local(url)?.let { return view.setImageBitmap(it) }
        if (!url.startsWith("http")) return
        thread {
            val bitmap = runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().body()?.byteStream()?.use(BitmapFactory::decodeStream)
            }.getOrNull() ?: return@thread
            synchronized(cache) { cache[url] = bitmap }
            view.post { if (view.tag == url) view.setImageBitmap(bitmap) }
        }
    }

    fun local(url: String): Bitmap? = synchronized(cache) { cache[url] } ?: runCatching {
        when {
            url.startsWith("assets://") ->
                appContext.assets.open(url.removePrefix("assets://").substringBefore('?') + ".png").use(BitmapFactory::decodeStream)
            url.startsWith("content:") || url.startsWith("file:") ->
                appContext.contentResolver.openInputStream(Uri.parse(url))?.use(BitmapFactory::decodeStream)
            url.startsWith("/") -> BitmapFactory.decodeFile(url)
            else -> null
        }
    }.getOrNull()
}
