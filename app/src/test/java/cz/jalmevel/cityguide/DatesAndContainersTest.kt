/*
 * Checks how CityguideDateUtils words a start and end pair, when it builds a calendar insert
 * intent, and how ContainerType maps codes to types with names, icons and colours. Dates are built
 * relative to the present by at(), so expectations such as today or tomorrow hold whenever the
 * tests run. The @Before hook sets Robolectric's clock to real time first, so the platform's today
 * check and at() agree.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.os.SystemClock
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.ContainerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DatesAndContainersTest {
    /** Robolectric's clock, which the platform's isToday reads, set to now. */
    @Before
    fun now() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    /**
     * Moves a whole number of days from now and then sets the hour and minute, while seconds and
     * milliseconds keep the current values. Example: at(1, 10, 0) is tomorrow at 10:00.
     */
    private fun at(days: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }.time

    /**
     * Wraps both bounds in the preparator Date, whose name clashes with java.util.Date, so the
     * parameters use the qualified type. end defaults to null, meaning no end.
     */
    private fun text(start: java.util.Date?, end: java.util.Date? = null) =
        CityguideDateUtils.getFormattedDate(Date().apply { startDate = start; endDate = end })

    @Test
    fun datesReadAsTheirKind() {
        assertEquals(appContextString(R.string.unknown_date), text(null))
        assertEquals("Dnes 10:30", text(at(0, 10, 30)))
        assertEquals("Zítra 10–12 hod.", text(at(1, 10, 0), at(1, 12, 0)))
        assertEquals("Dnes 10:30–12:00", text(at(0, 10, 30), at(0, 12, 0)))
        // A span from 0:00 to 23:59 counts as the whole day, which leaves only the day word and a
        // trailing space.
        assertEquals("Dnes ", text(at(0, 0, 0), at(0, 23, 59)))
        // A start at midnight gives only the end ("do"). An end at 23:59, as in the next line,
        // gives only the start ("od").
        assertEquals("Dnes do 12 hod.", text(at(0, 0, 0), at(0, 12, 0)))
        assertEquals("Dnes od 10:00", text(at(0, 10, 0), at(0, 23, 59)))
        val later = at(10, 10, 0)
        // Ten days ahead the day word is not fixed, so it is taken from a same-day range, up to "
        // 10", and reused in the expectation.
        val sameDayName = text(later, at(10, 12, 0)).substringBefore(" 10")
        // An end on the next day appends ", do" and the end day as d.MM, computed here from at(11,
        // 0, 0).
        assertEquals("$sameDayName 10–12 hod., do " + java.text.SimpleDateFormat("d.MM").format(at(11, 0, 0)), text(later, at(11, 12, 0)))
    }

    @Test
    fun theCalendarIntentNeedsAStart() {
        val item = ItemFull().apply { title = "Koncert" }
        // A Date with no start gives no intent at all.
        assertNull(CityguideDateUtils.addToCalIntent(item, Date()))
        assertEquals(Intent.ACTION_INSERT, CityguideDateUtils.addToCalIntent(item, Date().apply { startDate = at(1, 18, 0) })?.action)
    }

    @Test
    fun containerCodesGiveTheirType() {
        assertEquals(ContainerType.Oil, ContainerType.getTypeByStr("o"))
        // An unknown code falls back to Others, which has a name but no icon.
        assertEquals(ContainerType.Others, ContainerType.getTypeByStr("x"))
        assertEquals(appContextString(R.string.other_name), ContainerType.Others.getName())
        assertNull(ContainerType.Others.getIcon())
        assertNotNull(ContainerType.PlasticTetrapak.getIcon())
        // PlasticTetrapak shares Plastic's colour.
        assertEquals(ContainerType.Plastic.getColor(), ContainerType.PlasticTetrapak.getColor())
    }

    private fun appContextString(id: Int) = cz.jalmevel.et_kutils.appContext.getString(id)
}
