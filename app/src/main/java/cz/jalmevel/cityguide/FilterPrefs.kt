package cz.jalmevel.cityguide

import android.content.Context
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.et_kutils.appContext

/** The filter option values chosen in a section, saved for the section. */
class FilterPrefs(val sectionGuid: Long, val selected: Set<String>, private val options: List<Option>) {

    /** The chosen options' names, shown as chips. */
    fun chips(): List<String> = selected.map(::name)

    private fun name(value: String) = options.firstOrNull { it.value == value }?.name ?: value

    /** A saved copy without the option whose chip has this (lower-case) text. */
    fun removeAndCloneFromChip(text: String): FilterPrefs =
        FilterPrefs(sectionGuid, selected.filterNot { name(it).lowercase() == text }.toSet(), options).also { it.save() }

    fun save() = prefs.edit().putStringSet(KEY + sectionGuid, selected).apply()

    companion object {
        private const val KEY = "filter_"
        private val prefs get() = appContext.getSharedPreferences("filters", Context.MODE_PRIVATE)

        /** The saved choice of the section, less the values that are no longer options. */
        fun loadFromSharedPrefs(sectionGuid: Long, options: List<Option>) = FilterPrefs(
            sectionGuid,
            prefs.getStringSet(KEY + sectionGuid, emptySet())!!.filter { value -> options.any { it.value == value } }.toSet(),
            options
        )
    }
}
