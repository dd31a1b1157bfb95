/*
 * Room entities for the guide's content. Sections form a tree through sectionSection, and items
 * and controls point to their section through sectionGuid. SectionFull, ItemFull and ControlFull
 * add relations that Room fills from other tables by matching these guids, so they are read
 * through queries; they are not in the database's entity list. Dashboard and DefaultLocation are
 * plain holders with no table.
 */
package cz.jalmevel.cityguide.model

import android.graphics.Color
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Relation
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable

/**
 * The guid is the key, and a child section stores its parent's guid in sectionSection.
 */
@Entity(tableName = "section")
open class SectionBrief : Serializable {
    @PrimaryKey
    var guid: Long = 0
    /** The parent section; null for a root section. */
    var sectionSection: Long? = null
    /**
     * New sections default to the list type.
     */
    var type: Int = SectionType.LIST.value
    var title: String? = null
    var sortIndex: Int? = null
    var iconUrl: String? = null
    /** A color such as #E41E25. */
    var color: String? = null
    /** A link the section opens instead of its list. */
    var url: String? = null

    /**
     * Color.parseColor throws on a string it cannot read; runCatching turns that into null, the
     * same as no color.
     */
    fun colorInt(): Int? = color?.let { runCatching { Color.parseColor(it) }.getOrNull() }
}

/**
 * Room fills items and controls with the rows whose sectionGuid equals this guid.
 */
class SectionFull : SectionBrief() {
    @Relation(parentColumn = "guid", entityColumn = "sectionGuid", entity = Item::class)
    var items: List<ItemFull> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "sectionGuid", entity = Control::class)
    var controls: List<ControlFull> = emptyList()

    /**
     * Returns a new section with every column and the controls of this one but the given items,
     * and leaves this section unchanged. The controls list is shared, not copied.
     */
    fun withItems(items: List<ItemFull>) = SectionFull().also {
        it.guid = guid
        it.sectionSection = sectionSection
        it.type = type
        it.title = title
        it.sortIndex = sortIndex
        it.iconUrl = iconUrl
        it.color = color
        it.url = url
        it.controls = controls
        it.items = items
    }
}

/**
 * sectionGuid links each item to its section.
 */
@Entity(tableName = "item")
open class Item : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var sectionGuid: Long = 0
    var title: String? = null
    var place: String? = null
    var text: String? = null
    var textHtml: String? = null
    var textBlocks: String? = null
    var time: String? = null
    var url: String? = null
    var iconUrl: String? = null
    /**
     * Stored through Converters as its string value.
     */
    var thumbnailPath: StringPath? = null
    var latitude: Float? = null
    var longitude: Float? = null
    /** The values of the section's filter options that the item has, separated by commas. */
    var options: String? = null

    /**
     * Splits on commas, trims each part and drops empty parts: "a, b,,c " gives [a, b, c]; a null
     * options gives an empty list.
     */
    fun optionValues(): List<String> = options?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
}

/**
 * All of its lists come from rows whose itemGuid equals this item's guid.
 */
class ItemFull : Item() {
    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var attributes: List<Attribute> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var dates: List<Date> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var contacts: List<Contact> = emptyList()

    /**
     * The single editor row linked to the item, or null when there is none.
     */
    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var originaEditorItem: EditorItem? = null

    /**
     * This relation runs the other way: it finds the section whose guid equals this item's
     * sectionGuid.
     */
    @Relation(parentColumn = "sectionGuid", entityColumn = "guid")
    var parentSectionBrief: SectionBrief? = null
}

/** Type 1 is a phone number, 2 an e-mail, 3 a web address. */
@Entity(tableName = "contact")
class Contact : Serializable {
    @PrimaryKey
    var guid: Long = 0
    /**
     * The guid of the item the contact belongs to.
     */
    var itemGuid: Long = 0
    var type: Int = 0
    var value: String? = null
    var title: String? = null
}

/**
 * Rows with a sectionGuid belong to that section; the others are root controls.
 */
@Entity(tableName = "control")
open class Control : Serializable {
    @PrimaryKey
    var guid: Long = 0
    /** Null for a root control, which is a toolbar item of the dashboard. */
    var sectionGuid: Long? = null
    var type: Int = 0
    var value: String? = null
    var url: String? = null
    var iconUrl: String? = null
}

class ControlFull : Control() {
    /**
     * Options whose controlGuid equals this control's guid.
     */
    @Relation(parentColumn = "guid", entityColumn = "controlGuid")
    var options: List<Option> = emptyList()
}

/**
 * Layout values for the dashboard grid, used as given; the last two default to 0.
 */
class Dashboard(
    val dashboardIconWidth: Int,
    val dashboardIconHeight: Int,
    /** Tiles in a row. */
    val dashboardWidthRows: Int,
    val dashboardItemMarginTop: Int,
    val dashboardItemMarginBottom: Int,
    val dashboardIconPaddingLeft: Int,
    val dashboardTextHorizonalPadding: Int = 0,
    val dashboardTextTopMargin: Int = 0
)

class DefaultLocation(val latitude: Double, val longitude: Double, val useDeviceLocation: Boolean)
