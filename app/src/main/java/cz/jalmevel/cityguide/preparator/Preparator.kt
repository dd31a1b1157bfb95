package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.PrimaryKey
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable

@Entity(tableName = "attribute")
class Attribute : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var itemGuid: Long = 0
    /** An AttributeType value. */
    var type: Int? = null
    var value: String? = null
    var text: String? = null
    var url: String? = null
    var path: StringPath? = null
}

/** An option of a filter or sort control; type is the sort order a sort option stands for. */
@Entity(tableName = "control_option")
class Option : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var controlGuid: Long = 0
    var name: String = ""
    var value: String? = null
    var type: Int? = null
    var sortIndex: Int? = null
}

@Entity(tableName = "item_date")
class Date : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var itemGuid: Long = 0
    var startDate: java.util.Date? = null
    var endDate: java.util.Date? = null
    /** A date that is booked instead of added to the calendar. */
    var isApointment: Boolean = false
}
