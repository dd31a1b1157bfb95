package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Option
import java.text.Collator
import java.util.Date
import java.util.Locale

class CityguideViewModel : ViewModel() {
    val sectionsDashboard: LiveData<List<SectionBrief>> = App.database.sectionDao().dashboardSections(SectionType.ACTION_BAR.value)
    val sectionsActionBar: LiveData<List<SectionBrief>> = App.database.sectionDao().sectionsOfType(SectionType.ACTION_BAR.value)
    val controlsRootActionBar = App.database.controlDao().rootControls()

    /** New items by section guid, counted for the dashboard. */
    var newCountMap: Map<Long, Int>? = null

    val itemGuid = MutableLiveData<Long>()
    val itemEager: LiveData<ItemFull> = Transformations.switchMap(itemGuid) { App.database.itemDao().loadFull(it) }

    /** Links to sub items (their guids, or urls ending in their guids). */
    val itemPoisUrls = MutableLiveData<List<String>>()
    val itemPois: LiveData<List<ItemFull>> = Transformations.switchMap(itemPoisUrls) { urls ->
        App.database.itemDao().loadByGuids(urls.mapNotNull { it.substringAfterLast('/').toLongOrNull() })
    }
}

class SectionViewModel : ViewModel() {
    val sectionGuid = MutableLiveData<Long>()
    val sections: LiveData<List<SectionFull>> = Transformations.switchMap(sectionGuid) { App.database.sectionDao().loadTree(it) }
    val searchText = MutableLiveData<String>()
    val filterPrefs = MutableLiveData<FilterPrefs?>()
    val filterOptions = MutableLiveData<List<Option>>()
    val sortType = MutableLiveData<Int?>()
    /** Only dated items that have not ended yet. */
    val filterFromTo = MutableLiveData<Boolean>()
    /** Only these child sections (with their own children). */
    val limitedSectionGuids = MutableLiveData<MutableList<Long>?>()

    /** The sections with their items searched, filtered and sorted by the controls the section has. */
    @Suppress("UNCHECKED_CAST")
    fun filteredSecEag(controls: Set<ControlType>, source: LiveData<List<SectionFull>>): LiveData<List<SectionFull>> =
        MediatorLiveData<List<SectionFull>>().apply {
            listOf(source, searchText, filterPrefs, sortType, filterFromTo, limitedSectionGuids).forEach { data ->
                addSource(data as LiveData<Any?>) { source.value?.let { value = filter(controls, it) } }
            }
        }

    private fun filter(controls: Set<ControlType>, sections: List<SectionFull>): List<SectionFull> {
        val text = searchText.value?.takeIf { ControlType.SEARCH in controls }?.trim()?.lowercase()
        val chosen = filterPrefs.value?.selected?.takeIf { ControlType.FILTER in controls && it.isNotEmpty() }
        val notEnded = filterFromTo.value == true && ControlType.FROM_TO_FILTER in controls
        val limited = limitedSectionGuids.value?.takeIf { ControlType.HEADER_SELECT in controls }
        val now = Date()
        return sections
            .filter { limited == null || it.guid == sectionGuid.value || it.guid in limited || it.sectionSection in limited }
            .map { section ->
                section.withItems(sort(section.items.filter { item ->
                    (text.isNullOrEmpty() || listOfNotNull(item.title, item.text, item.place).any { it.lowercase().contains(text) }) &&
                        (chosen == null || item.optionValues().any { it in chosen }) &&
                        (!notEnded || item.dates.any { (it.endDate ?: it.startDate)?.before(now) == false })
                }, sortType.value.takeIf { ControlType.SORT in controls }))
            }
    }

    /** Sort types: 1 by title, 2 by title backwards, 3 by the first date; other types keep the data's order. */
    private fun sort(items: List<ItemFull>, type: Int?): List<ItemFull> {
        val collator = Collator.getInstance(Locale("cs", "CZ"))
        val byTitle = Comparator<ItemFull> { a, b -> collator.compare(a.title ?: "", b.title ?: "") }
        return when (type) {
            1 -> items.sortedWith(byTitle)
            2 -> items.sortedWith(byTitle.reversed())
            3 -> items.sortedBy { item -> item.dates.mapNotNull { it.startDate }.minOrNull() ?: Date(Long.MAX_VALUE) }
            else -> items
        }
    }
}
