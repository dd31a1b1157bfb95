package cz.jalmevel.cityguide

import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.sun.net.httpserver.HttpServer
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.preparator.XmlDatabaseReader
import cz.jalmevel.cityguide.widget.RowWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress

/** Serves stubs/data on a free port of 127.0.0.1; answers set for a path win; requests and posted bodies are kept. */
class DataServer : AutoCloseable {
    val answers = HashMap<String, Pair<Int, String>>()
    val posted = HashMap<String, String>()
    val requested = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requested.add(path)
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

/** Fills the database with the sample city of stubs/data, its links pointed at the server. */
fun importSample(server: DataServer, change: (String) -> String = { it }) = App.database.replaceContent(XmlDatabaseReader.read(
    change(File(DataServer.SAMPLE_DATA, "database.xml").readText().replace("http://127.0.0.1:8080/", server.url)).byteInputStream()
))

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

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.screen: Fragment? get() = supportFragmentManager.findFragmentById(R.id.container)

/** Opens the screen as the app's navigation does and lets it load. */
fun <T : Fragment> MainActivity.open(fragment: T): T {
    navigator.navigate(fragment)
    idle()
    return fragment
}

val BaseDynamicWidgetFragmentV2.widgets: List<MyDynamicWidget> get() = w.adapter!!.data

fun MyDynamicWidget.label(): String? = when (this) {
    is RoundedButtonWidget -> text
    is RowWidget -> title
    is TextWidget -> text
    else -> null
}

fun BaseDynamicWidgetFragmentV2.labels() = widgets.mapNotNull { it.label() }

/** Taps the widget with this label, once the screen shows it. */
fun BaseDynamicWidgetFragmentV2.click(label: String) {
    idleUntil { widgets.any { it.label() == label } }
    widgets.first { it.label() == label }.onClickListener!!.onClick(requireView())
    idle()
}

/** The toolbar item with this title. */
fun MainActivity.menuItem(title: String): MenuItem {
    val menu = findViewById<Toolbar>(R.id.toolbar).menu
    fun find() = (0 until menu.size()).map(menu::getItem).firstOrNull { it.title == title }
    idleUntil { find() != null }
    return find()!!
}

fun MenuItem.tap() {
    (this as MenuItemImpl).invoke()
    idle()
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Picks the entry of the shown list dialog. */
fun AlertDialog.pick(index: Int) {
    listView.performItemClick(null, index, 0)
    idle()
}

fun <T> View.findViewsOf(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).findViewsOf(type) } } ?: emptyList())
