package cz.jalmevel.cityguide.utils

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.TypedValue
import androidx.fragment.app.FragmentActivity
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.Navigator
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.widget.DashboardWidgetV6
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import java.io.Serializable

class DashboardLayoutUtils {
    fun numberOfComlumns(): Int = c.dashboard.dashboardWidthRows

    /** The screen width less the list's padding, shared by the columns. */
    fun tileWidth(columns: Int): Int = (appContext.resources.displayMetrics.widthPixels - getDp(16)) / columns

    /** A tile of the section; outside edit mode a tap opens the section. */
    fun getWidget(
        section: SectionBrief, navigator: Navigator?, columns: Int, tileWidth: Int,
        newCount: Int?, background: Bitmap?, isNotEditMode: Boolean
    ): MyDynamicWidget = DashboardWidgetV6().apply {
        this.section = section
        icon = Icon(section.iconUrl, getETColor(appContext, R.color.white))
        computedWidth = tileWidth
        bubbleCount = newCount
        backgroundBitmap = background
        if (isNotEditMode) setOnClickListener { navigator?.openSection(section) }
    }
}

object Floats {
    /** A unitless float kept as a dimension resource. */
    operator fun get(dimenRes: Int): Float = TypedValue().also { appContext.resources.getValue(dimenRes, it, true) }.float
}

object IconStateType {
    /** An item with an icon shows whether it was opened, so opening it is recorded. */
    fun openable(iconUrl: String?): Boolean = !iconUrl.isNullOrBlank()
}

object NotificationUtils {
    /** A switch per topic (key to label); a topic switched on is a tag of the device for push. */
    fun addNotifications(model: MyDynamicWidgetListModel, values: Map<String, String>?, activity: FragmentActivity, color: Int) {
        val tags = OneSignal.getTags()
        values.orEmpty().forEach { (topic, label) ->
            model.add(SwitchWidget(label, topic in tags, color) { on ->
                if (on) OneSignal.sendTag(topic, "1") else OneSignal.deleteTag(topic)
            })
        }
    }

    fun addNotificationsNew(
        model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?,
        notifications: Notifications, activity: FragmentActivity, color: Int
    ) {
        model.add(W.baseTextWidget(notifications.title).apply { textSizePx = etDimen(R.dimen.text_big) })
        addNotifications(model, notifications.topics, activity, color)
    }
}

object OneSignalUtils {
    /** This device's push id. */
    val id: String get() = OneSignal.userId
}

object PdfUtils {
    fun showPdf(attribute: Attribute) {
        val url = attribute.url?.let { absolutizeUrlIfConfigured(it) } ?: return
        IntentUtils.startSafe(appContext, Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf"))
    }
}

class SMSInfo(val phone: String?, val text: String?, val message: String?)

/** A payment shown as a QR code in the Czech SPAYD format. */
class PaymentInfo(val account: String?, val amount: String?, val currency: String?, val message: String?, val variableSymbol: String?) : Serializable {
    fun spayd() = listOfNotNull(
        "SPD*1.0", account?.let { "ACC:$it" }, amount?.let { "AM:$it" }, currency?.let { "CC:$it" },
        message?.let { "MSG:$it" }, variableSymbol?.let { "X-VS:$it" }
    ).joinToString("*")
}

/** An item that a user made in the editor; creator is the push id of the device that made it. */
@Entity(tableName = "editor_item")
class EditorItem : Serializable {
    @PrimaryKey
    var itemGuid: Long = 0
    /** The item's id on the editor server. */
    var id: Long? = null
    var creator: String? = null
    var title: String? = null
    var text: String? = null
}

/** A site-relative url gets c.defaultRootUrl in front. */
fun absolutizeUrlIfConfigured(url: String): String = if (url.startsWith("/")) c.defaultRootUrl + url else url

fun Any.etDimen(dimenRes: Int): Float = appContext.resources.getDimension(dimenRes)

/** The item's attributes of the given types, in the item's order. */
fun extractAttrs(item: ItemFull, vararg types: AttributeType): List<Attribute> =
    item.attributes.filter { attribute -> types.any { it.value == attribute.type } }
