/*
 * Publishes a section's filter options, and the saved prefs that match them, whenever the observed
 * list changes. An option is kept when c.showOnlyUsedFilterOptions is off or its value is in
 * usedValues, duplicates by value keep the first one, and the result is sorted.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.FilterPrefs

internal class FilterOptionsObserver(
    private val outer: PrepareFilterObserver,
    private val usedValues: Set<*>
) : Observer<List<String>> {

    override fun onChanged(values: List<String>?) {
        val showAll = !c.showOnlyUsedFilterOptions
        var sorted = outer.filterControl.options.filter { showAll || usedValues.contains(it.value) }
            .distinctBy { it.value }
            .sortedWith(SortedByComparator())

        if (outer.fragment.hasUpdateNewsStack()) { // news stack options are sorted by name
            // sortedWith is stable, so options with equal names keep the order SortedByComparator
            // gave them.
            sorted = sorted.sortedWith(OptionNameComparator)
        }

        outer.fragment.sectionViewModel.filterOptions.postValue(sorted)
        outer.fragment.sectionViewModel.filterPrefs.postValue(
            FilterPrefs.loadFromSharedPrefs(
                outer.fragment.section.guid,
                sorted
            )
        )
    }
}
