/*
 * Turns event dates into display strings in the Czech locale and builds calendar intents for
 * events. The preparator Date overload chooses a day label: a today or tomorrow string, otherwise
 * the date pattern. It then appends a time part from getTimeString and, for events that span
 * several days, an end-date suffix. All methods share the companion's lazily created formatters
 * and its single Calendar instance.
 */
package cz.jalmevel.cityguide.utils

import android.content.Intent
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class CityguideDateUtils {
    companion object {
        val localeCz = Locale("cs", "CZ")
        /**
         * Shared between calls, so getTimeString sets its time before each read of hour or minute
         * fields.
         */
        private val calendar = GregorianCalendar.getInstance()

        private val fDEFAULT: SimpleDateFormat by lazy {
            SimpleDateFormat(
                "E d. MMM. HH:mm",
                localeCz
            )
        }
        private val fDATE : SimpleDateFormat by lazy {
            SimpleDateFormat(
                "EE d. MMMM",
                localeCz
            )
        }
        private val fDATE_NUMBERS : SimpleDateFormat by lazy {
            SimpleDateFormat(
                "d.MM",
                localeCz
            )
        }
        private val fTIME_ONLY_H : SimpleDateFormat by lazy {
            SimpleDateFormat(
                "HH",
                localeCz
            )
        }
        private val fTIME  : SimpleDateFormat by lazy {
            SimpleDateFormat(
                "HH:mm",
                localeCz
            )
        }

        fun getFormattedDateInterval(start : Date, end : Date) : String {
            val sStart = getFormattedDate(start)
            val sEnd = getFormattedDate(end)

            return "$sStart - $sEnd"

        }

        /**
         * Without a start date, the unknown-date text is returned. Otherwise the result is the day
         * label, a space, the time part, and an end-date suffix.
         */
        fun getFormattedDate(date : cz.jalmevel.cityguide.preparator.Date?): String {
            if (date?.startDate == null)
                return appContext.getString(R.string.unknown_date)

            var strRes : String
            val startD = date.startDate!!

            strRes = getNameForNamedDay(startD) ?: fDATE.format(startD)

            // The day label may already end in a space, so a space is added only when one is
            // missing.
            if (strRes.last() != ' ')
                strRes += " "

            strRes += getTimeString(startD, date.endDate)

            // The "d.MM" end-date suffix is added only when DateUtils.isSame reports that start
            // and end differ.
            if (date.endDate != null && !DateUtils.isSame(startD, date.endDate!!))
                strRes += ", " + appContext.getString(R.string.duration_to_STRING_ARG, fDATE_NUMBERS.format(date.endDate))

            return strRes
        }

        fun getFormattedDate(date : Date?) : String {
            if (date == null)
                return ""

            return fDEFAULT.format(date)
        }

        /**
         * Only the first date of the list is shown, and an empty list gives the unknown-date text.
         */
        fun getFormattedDate(dates : List<cz.jalmevel.cityguide.preparator.Date>) : String {
            if (dates.isEmpty())
                return appContext.getString(R.string.unknown_date)

            return CityguideDateUtils.getFormattedDate(dates.first())
        }

        /**
         * With no end, the start is shown as "HH:mm".
         */
        private fun getTimeString(start : Date, end : Date? = null): String {
            // by default
            if (end == null) {
                calendar.time = start

                return fTIME.format(start)
            }

            // else if whole day
            calendar.time = start
            val startMin = calendar.get(Calendar.MINUTE)
            val startH = calendar.get(Calendar.HOUR_OF_DAY)

            calendar.time = end
            val endMin = calendar.get(Calendar.MINUTE)
            val endH = calendar.get(Calendar.HOUR_OF_DAY)


            var timeFormatterUsed = fTIME
            var hours = ""
            // When both times fall on the hour, only the hour is printed, followed by the hours
            // label. For example, 18:00 to 20:00 gives "18–20" plus the hours label.
            if (startMin == 0 && endMin == 0) {
                hours = " " + appContext.getString(R.string.hours)
                timeFormatterUsed = fTIME_ONLY_H
            }

            // When both start and end lie on a day boundary, the event counts as whole-day and no
            // time text is produced.
            if (DateUtils.isStartOrEndOfDay(start) && DateUtils.isStartOrEndOfDay(end)) {
                return ""
            }

            calendar.time = start
            var prefix = ""
            var time1 = ""
            var connector = ""
            var time2 = ""

            // Equal start and end clock times collapse into a single value without a range.
            if (startMin == endMin && startH == endH) {
                time1 = timeFormatterUsed.format(start)
            } else {
                // A start on a day boundary shows only the end time, after the to string. For
                // example, 00:00 to 14:30 gives that string followed by "14:30".
                if (DateUtils.isStartOrEndOfDay(start)) {
                    prefix = appContext.getString(R.string.to)
                } else {
                    time1 = timeFormatterUsed.format(start)
                    connector = "–"
                }

                calendar.time = end
                // An end on a day boundary shows only the start time, after the from string, and
                // the dash is dropped.
                if (DateUtils.isStartOrEndOfDay(end)) {
                    prefix = appContext.getString(R.string.from)
                    connector = ""
                } else {
                    time2 = timeFormatterUsed.format(end)
                }
            }

            return prefix + time1 + connector + time2 + hours
        }

        private fun getNameForNamedDay(d: Date): String? {
            when {
                android.text.format.DateUtils.isToday(d.time) -> return appContext.getString(R.string.today)
                DateUtils.isTommorow(d) -> return appContext.getString(R.string.tomorrow)
                else -> return null
            }
        }


        /**
         * Gives null when there is no start date. A missing title falls back to the event string,
         * and missing text or place falls back to an empty string.
         */
        fun addToCalIntent(item : ItemFull, date: cz.jalmevel.cityguide.preparator.Date): Intent? {
            if (date.startDate != null)
                return IntentUtils.addToCalendar(item.title?:appContext.getString(R.string.event), date.startDate!!, date.endDate, item.text?:"", item.place?:"")
            return null
        }
    }
}
