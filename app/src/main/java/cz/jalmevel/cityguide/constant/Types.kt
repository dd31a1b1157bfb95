package cz.jalmevel.cityguide.constant

/** The attribute types of the data server's items. */
enum class AttributeType(val value: Int) {
    SLIDER_IMAGE(1),
    POIS(2),
    PARKING_FREE_SPOTS(3),
    BOOKING(4),
    GPX(5),
    ACTION_BUTTON(6),
    PROMO_CODE(7),
    ATTACHMENT_PDF(8),
    ONLINE_IMAGE(9),
    FILE_ONLINE(10),
    CONTACT_EMAIL(11),
    CONTACT_PHONE(12),
    CONTACT_WEB(13),
    CONTACT_DATOVA_SCHRANKA(14),
    BUSINESS_CARD(15),
    DEFECT_COMMENT(16),
    RATING(17),
    ET_GUID_STRING(18),
    QR_CODE(19),
    SMS_PAYMENT(20)
}

/** The controls a section can carry. */
enum class ControlType(val value: Int) {
    EMPTY_TEXT(1),
    MAP_SWITCH(2),
    FILTER(3),
    SORT(4),
    UPDATE(5),
    BUBBLE_COUNT(6),
    SEARCH(7),
    SWIPE_TO_DELETE(8),
    FROM_TO_FILTER(9),
    HEADER_SELECT(10);

    companion object {
        fun fromInt(value: Int): ControlType? = values().firstOrNull { it.value == value }
    }
}

/** A root section of type ACTION_BAR is a toolbar item instead of a dashboard tile. */
enum class SectionType(val value: Int) {
    LIST(0),
    HEADER(1),
    ACTION_BAR(2)
}
