package cz.jalmevel.cityguide

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import cz.jalmevel.cityguide.preparator.XmlDatabaseReader
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/** Serves stubs/data on a free port of 127.0.0.1; answers set for a path win, and posted bodies are kept. */
class DataServer : AutoCloseable {
    val answers = HashMap<String, Pair<Int, String>>()
    val posted = HashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "POST") posted[path] = exchange.requestBody.readBytes().decodeToString()
            val file = File(SAMPLE_DATA, path)
            val (status, body) = answers[path] ?: if (file.isFile) 200 to file.readText() else 404 to ""
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)

    companion object {
        const val SAMPLE_DATA = "../stubs/data"
    }
}

/** Fills the database with the sample city of stubs/data. */
fun importSample() = App.database.replaceContent(File(DataServer.SAMPLE_DATA, "database.xml").inputStream().use(XmlDatabaseReader::read))

/** Runs the main looper until the condition holds, waiting for background work on the way. */
fun idleUntil(condition: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met")
}

fun idle() = idleUntil { true }

/** The texts shown in the view's tree. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun Fragment.list(): RecyclerView = requireView().findViewsOf(RecyclerView::class.java).first()

fun <T> View.findViewsOf(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).findViewsOf(type) } } ?: emptyList())
