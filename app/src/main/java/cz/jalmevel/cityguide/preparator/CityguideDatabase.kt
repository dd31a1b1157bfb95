/*
 * The Room database holding the imported guide: eight entity tables, their DAOs and converters for
 * types that SQLite cannot store. replaceContent empties every table and inserts the new rows
 * inside one transaction, so readers see either the old content or the new one. The DAOs return
 * LiveData for what the UI watches, which Room refreshes after the tables change, and plain values
 * for one-off reads.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Transaction
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import cz.jalmevel.cityguide.model.Contact
import cz.jalmevel.cityguide.model.Control
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.Item
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_importer.data.type.StringPath

/**
 * Version 1 with no exported schema; under Room, changing these entities needs a new version and a
 * migration.
 */
@Database(
    entities = [SectionBrief::class, Item::class, Control::class, Option::class, Attribute::class, Date::class, Contact::class, EditorItem::class],
    version = 1,
    exportSchema = false
)
/**
 * Lets Room store StringPath and Date columns through Converters.
 */
@TypeConverters(Converters::class)
abstract class CityguideDatabase : RoomDatabase() {
    abstract fun sectionDao(): SectionDao
    abstract fun controlDao(): ControlDao
    abstract fun attributeDao(): AttributeDao
    abstract fun itemDao(): ItemDao

    /** Replaces the whole content with the rows in one transaction. */
    fun replaceContent(rows: List<Any>) = runInTransaction {
        // Every table is emptied before the insert. If anything in the block throws, the
        // transaction is rolled back and the old content stays.
        listOf("section", "item", "control", "control_option", "attribute", "item_date", "contact", "editor_item")
            .forEach { openHelper.writableDatabase.execSQL("DELETE FROM $it") }
        // filterIsInstance sorts the mixed rows by entity type, and all the lists go into one
        // insert call.
        itemDao().insert(
            rows.filterIsInstance<SectionBrief>(), rows.filterIsInstance<Item>(), rows.filterIsInstance<Control>(),
            rows.filterIsInstance<Option>(), rows.filterIsInstance<Attribute>(), rows.filterIsInstance<Date>(),
            rows.filterIsInstance<Contact>(), rows.filterIsInstance<EditorItem>()
        )
    }
}

/**
 * StringPath is stored as its string value and Date as milliseconds since the epoch; null stays
 * null both ways.
 */
class Converters {
    @TypeConverter
    fun fromPath(path: StringPath?) = path?.value

    @TypeConverter
    fun toPath(value: String?) = value?.let { StringPath(it) }

    @TypeConverter
    fun fromDate(date: java.util.Date?) = date?.time

    @TypeConverter
    fun toDate(time: Long?) = time?.let { java.util.Date(it) }
}

@Dao
interface SectionDao {
    @get:Query("SELECT COUNT(*) FROM section WHERE url = 'cityguide://settings'")
    val settingsSectionCount: LiveData<Int>

    /**
     * Root sections except those of the given type, in sortIndex order; SQLite puts a null
     * sortIndex first.
     */
    @Query("SELECT * FROM section WHERE sectionSection IS NULL AND type != :actionBarType ORDER BY sortIndex")
    fun dashboardSections(actionBarType: Int): LiveData<List<SectionBrief>>

    @Query("SELECT * FROM section WHERE type = :type ORDER BY sortIndex")
    fun sectionsOfType(type: Int): LiveData<List<SectionBrief>>

    /**
     * A plain query, so Room requires it to run off the main thread. It gives null when no section
     * has the guid.
     */
    @Query("SELECT * FROM section WHERE guid = :guid")
    fun load(guid: Long): SectionBrief?

    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid")
    fun loadFull(guid: Long): SectionFull?

    /** The section, its child sections and their children. */
    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid OR sectionSection = :guid OR sectionSection IN (SELECT guid FROM section WHERE sectionSection = :guid) ORDER BY sortIndex")
    fun loadTree(guid: Long): LiveData<List<SectionFull>>
}

@Dao
interface ControlDao {
    @get:Query("SELECT COUNT(*) FROM control WHERE url = 'cityguide://settings'")
    val settingsControlCount: LiveData<Int>

    @Transaction
    @Query("SELECT * FROM control WHERE sectionGuid IS NULL")
    fun rootControls(): LiveData<List<ControlFull>>
}

@Dao
interface AttributeDao {
    /**
     * A plain list read, to be called off the main thread.
     */
    @Query("SELECT * FROM attribute WHERE type = :type")
    fun getAttributesByType(type: Int): List<Attribute>
}

@Dao
interface ItemDao {
    /**
     * Items with all their relations for the given guids; an empty list gives no rows.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE guid IN (:guids)")
    fun loadByGuids(guids: List<Long>?): LiveData<List<ItemFull>>

    @Transaction
    @Query("SELECT * FROM item WHERE guid = :guid")
    fun loadFull(guid: Long): LiveData<ItemFull>

    /** The items of the section and of its child sections. */
    @Query("SELECT guid FROM item WHERE sectionGuid = :section OR sectionGuid IN (SELECT guid FROM section WHERE sectionSection = :section)")
    fun guidsInSection(section: Long): List<Long>

    /**
     * The default conflict strategy is ABORT, so a guid that appears twice in one table makes the
     * insert throw and replaceContent roll back.
     */
    @Insert
    fun insert(
        sections: List<SectionBrief>, items: List<Item>, controls: List<Control>, options: List<Option>,
        attributes: List<Attribute>, dates: List<Date>, contacts: List<Contact>, editorItems: List<EditorItem>
    )
}
