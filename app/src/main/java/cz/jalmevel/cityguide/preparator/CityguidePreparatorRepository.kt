package cz.jalmevel.cityguide.preparator

import android.util.Xml
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.Contact
import cz.jalmevel.cityguide.model.Control
import cz.jalmevel.cityguide.model.Item
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_importer.data.type.StringPath
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.lang.reflect.Field
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

class CityguidePreparatorRepository {

    /** The url of the content in use, null before the first import. */
    val updateContentUrlLiveData: LiveData<String> get() = App.contentUrl

    fun import(activity: FragmentActivity, callback: (Int?, String?) -> Unit, failure: (Throwable) -> Unit) =
        importCustomUrl(c.preparatorUrl, activity, callback, failure)

    /**
     * Downloads the XML database in the background and replaces the content with it. The callback
     * gets (null, null) on success, else the HTTP status (or -1 when there was no answer or it could
     * not be read) and a message; failure also gets the exception. Both run on the main thread.
     */
    fun importCustomUrl(url: String, activity: FragmentActivity, callback: (Int?, String?) -> Unit, failure: (Throwable) -> Unit) {
        thread {
            val result: Pair<Int?, String?> = try {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@use response.code() to response.message()
                    App.database.replaceContent(XmlDatabaseReader.read(response.body()!!.byteStream()))
                    CityguidePrefs.contentUrl = url
                    App.contentUrl.postValue(url)
                    null to null
                }
            } catch (e: Exception) {
                activity.runOnUiThread { failure(e) }
                -1 to (e.message ?: e.toString())
            }
            activity.runOnUiThread { callback(result.first, result.second) }
        }
    }

    companion object {
        private val http = OkHttpClient()
    }
}

/**
 * The data server's XML: each element named like a table (section, item, control, option,
 * attribute, date, contact, editorItem) is a row, its attributes or child elements are its columns,
 * and a row inside another belongs to it. Rows without a guid get one.
 */
internal object XmlDatabaseReader {
    private val tables = mapOf<String, () -> Any>(
        "section" to ::SectionBrief, "item" to ::Item, "control" to ::Control, "option" to ::Option,
        "attribute" to ::Attribute, "date" to ::Date, "contact" to ::Contact, "editorItem" to ::EditorItem
    )

    fun read(input: InputStream): List<Any> {
        val parser = Xml.newPullParser().apply { setInput(input, "UTF-8") }
        val rows = ArrayList<Any>()
        val open = ArrayList<Any?>()
        var nextGuid = 1_000_000_000L
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG) open.removeAt(open.lastIndex)
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val parent = open.lastOrNull()
            val row = tables[parser.name]?.invoke()
            if (row == null && parent != null) {
                set(parent, parser.name, parser.nextText())
                continue
            }
            row?.let {
                for (i in 0 until parser.attributeCount) set(it, parser.getAttributeName(i), parser.getAttributeValue(i))
                if (field(it, "guid")?.getLong(it) == 0L) set(it, "guid", (nextGuid++).toString())
                val link = when (parent) {
                    is SectionBrief -> if (it is SectionBrief) "sectionSection" else "sectionGuid"
                    is Control -> "controlGuid"
                    is Item -> "itemGuid"
                    else -> null
                }
                link?.let { name -> set(it, name, field(parent!!, "guid")!!.getLong(parent).toString()) }
                rows.add(it)
            }
            open.add(row)
        }
        return rows
    }

    private fun field(row: Any, name: String): Field? =
        generateSequence<Class<*>>(row.javaClass) { it.superclass }
            .mapNotNull { type -> type.declaredFields.firstOrNull { it.name == name } }
            .firstOrNull()?.apply { isAccessible = true }

    private fun set(row: Any, name: String, value: String) {
        val field = field(row, name) ?: return
        field.set(row, when (field.type.kotlin.javaObjectType) {
            Long::class.javaObjectType -> value.toLong()
            Int::class.javaObjectType -> value.toInt()
            Float::class.javaObjectType -> value.toFloat()
            Boolean::class.javaObjectType -> value.toBoolean()
            StringPath::class.java -> StringPath(value)
            java.util.Date::class.java -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(value)
            else -> value
        })
    }
}
