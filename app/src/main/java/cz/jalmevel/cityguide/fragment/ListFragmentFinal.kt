/*
 * Shows a section as a recycler list of its items and child sections, turning on the features
 * listed in section.controls. showData does its setup only while the model is empty. First
 * handleControls creates the optional search and header-picker widgets and feeds starting values
 * into sectionViewModel. Then those widgets head the model and filteredSecEag is observed. Each
 * emission removes the previous rows from the shared model, rebuilds them through ListItemResolver
 * and diffs them into the adapter. Toolbar items, the filter and sort dialogs, swipe-to-delete and
 * its undo snackbar all work on the same view model and model.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ChipsWidget
import cz.jalmevel.cityguide.widget.IChipsDelegate
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

open class ListFragmentFinal : SectionWidgetFragment(), IChipsDelegate {

    var badgeMenuItem: MenuItem? = null
    private var headerSelectorWidget: TextPickerWidget<String, String>? = null
    /**
     * Scoped to this fragment and created on first use, so every observer and control here shares
     * one instance.
     */
    val sectionViewModel: SectionViewModel by lazy {
        ViewModelProviders.of(this).get(SectionViewModel::class.java)
    }
    private var searchWidget: SearchWidget? = null
    var chipsWidget: ChipsWidget? = null
    /**
     * The widget list the adapter renders; showData treats a non-empty model as a sign that setup
     * already ran.
     */
    val model = MyDynamicWidgetListModel()

    /**
     * Called when a chip is closed. If the chips widget has no entries it is dropped from the
     * model; otherwise the chip's text leaves its list. Either way, a copy of the filter prefs
     * without that chip, matched by lower-cased text, is posted.
     */
    override fun beforeChipsClosed(text: String, widget: ChipsWidget) {
        if (widget.list.isNullOrEmpty()) {
            chipsWidget?.let { model.remove(it) }
        } else {
            widget.list?.remove(text)
        }

        sectionViewModel.filterPrefs.postValue(
            sectionViewModel.filterPrefs.value?.removeAndCloneFromChip(text.toLowerCase())
        )
    }

    open fun getSectionsLiveData(): LiveData<List<SectionFull>> = sectionViewModel.sections


    override fun showData() {
        // A second call must not add the widgets again or register another observer, so any
        // existing content ends it.
        if (model.size > 0) return

        w.showLoading()

        sectionViewModel.sectionGuid.postValue(section.guid)

        // Must run before the widgets below are added, because it is what creates the search and
        // header-picker widgets.
        handleControls(section.controls)

        model.clear()

        chipsWidget?.let { model.add(it) }
        searchWidget?.let {
            model.add(it)
            model.add(W.separatorWidget().apply {
                marginLeftPx = 0
                marginRightPx = 0
            })
        }
        headerSelectorWidget?.let { model.add(it) }

        // Unknown control types map to null and are dropped, and repeated types collapse into one
        // entry.
        val controlsSet = section.controls.mapNotNull { ControlType.fromInt(it.type) }.toSet()
        val sources = sectionViewModel.filteredSecEag(controlsSet, getSectionsLiveData())
        sources.observe(this, Observer { list ->
            if (list == null) return@Observer
            w.showLoading()

            val sections = ArrayList<ListItem>()

            // The section's own entry, if the emission holds it; each of its items becomes a plain
            // row.
            val full = list.firstOrNull { it.guid == section.guid }
            full?.items?.forEach {
                sections.add(ListItem(item = it, fullSection = full))
            }

            // Direct children: the sections whose sectionSection is this section's guid.
            val otherSections = list.filter { it.sectionSection == section.guid }
            otherSections.also {
                headerSelectorWidget?.also { headerSelectorWidget ->
                    if (headerSelectorWidget.texts.isNullOrEmpty()) {
                        // Filled only while empty, so later emissions keep the user's pick. For
                        // example, two header children give the empty key first, selected by
                        // default, then guid to title for each, with "?" for a missing title.
                        headerSelectorWidget.texts =
                            (
                                    listOf("" to "Vše") + it.filter {
                                        it.type == SectionType.HEADER.value
                                    }.map {
                                        it.guid.toString() to (it.title ?: "?")
                                    }).toMap()
                        headerSelectorWidget.selectedItem = ""
                        w.adapter?.updateWidget(headerSelectorWidget)
                    }
                }
            }.forEach { header ->
                var itemList: ArrayList<ListItem>? = null
                // A HEADER child gets a nested list: its own child sections as rows, then its
                // items. Any other child gets a null list.
                if (header.type == SectionType.HEADER.value) {
                    itemList = arrayListOf()
                    list.toList()
                        .filter { it.sectionSection == header.guid }
                        .forEach {
                            // When this fragment's own section is a HEADER, the nested sections
                            // are skipped, and dev or debug builds throw instead.
                            if (section.type != SectionType.HEADER.value) {
                                itemList.add(ListItem(item = it, fullSection = header))
                            } else if (DevPrefs.isDevOrDebug()) {
                                throw IllegalStateException(
                                    "SectionType.HEADER cannot nest another SectionType.HEADER"
                                )
                            }
                        }
                    itemList.addAll(header.items.map {
                        ListItem(
                            item = it,
                            fullSection = header
                        )
                    })
                }
                // Every child, header or not, becomes one row that carries its nested list, with
                // the own section as parent.
                sections.add(
                    ListItem(
                        item = header,
                        fullSection = full,
                        fullItems = itemList
                    )
                )
            }

            // Removes what the previous emission added (the spacer, the rows with their
            // separators, the headers and the empty text), so that only one 8dp spacer stays at
            // the top.
            model.removeAll { it is SpaceWidget || it is TextWidget || it is ListItemWidgetV2 }
            model.add(SpaceWidget().apply { heightPx = getDp(8) })
            // ListItemResolver turns the collected ListItems into row widgets.
            model.addAll(ListItemResolver.resolve(sections, navigator, activity))
            // When no header, row or business-card widget results, a text is added: the value of
            // the first EMPTY_TEXT control, or else the no_items_found string.
            model.count {
                it is ListItemWidgetHeader || it is ListItemWidgetV2 || it is BusinessCardWidget
            }.takeIf { it < 1 }?.let {
                model.add(
                    W.baseTextWidget(
                        text = section.controls.firstOrNull { it.type == ControlType.EMPTY_TEXT.value }
                            ?.value
                            ?: getAppContext().getString(R.string.no_items_found)
                    )
                )
            }
            // Applies the rebuilt model through a diff, scrolls to the first position and ends the
            // loading shown at the start of this emission.
            w.adapter?.updateDataUsingDiff(model)
            w.recyclerView?.scrollToPosition(0)
            w.hideLoading()
        })
    }

    override fun handleControlsToolbar(controls: List<ControlFull>) {
        // Only the first control of each type is used here.
        super.handleControlsToolbar(controls)

        // MAP_SWITCH
        controls.firstOrNull { it.type == ControlType.MAP_SWITCH.value }?.let { control ->
            val iconDrawable = (VectorUtils.etDrawable(
                R.drawable.ic_map_black_24dp,
                etColor(R.color.toolbarMenuItemTint)
            ) ?: return)

            // Reached only when the drawable exists. The ?: return above leaves the whole method,
            // so without the map icon the FILTER and SORT items are not created either.
            createMenuItem(
                control.value ?: getAppContext().getString(R.string.map),
                iconDrawable,
                { switchToMap() }
            )
        }

        // FILTER
        controls.firstOrNull { it.type == ControlType.FILTER.value }?.let {
            // The control's value, when set, replaces the default label; tapping opens the filter
            // dialog.
            badgeMenuItem = createBadgedMenuItem(
                itemText = (it.value ?: getAppContext().getString(R.string.filter)),
                drawable = Icon(
                    url = "assets://filter",
                    tint = getAppContext().getETColor(R.color.toolbarMenuItemTint)
                ).drawable,
                action = { showFilterDialog() })
        }

        // SORT
        controls.firstOrNull { it.type == ControlType.SORT.value }?.let { control ->
            if (control.options.size <= 1) return@let

            // Built only when there are at least two sort options to choose between; the choice
            // itself is made in showSortDialog.
            badgeMenuItem = createBadgedMenuItem(
                control.value ?: getAppContext().getString(R.string.sorting),
                Icon(
                    url = "assets://hodiny",
                    tint = getAppContext().getETColor(R.color.toolbarMenuItemTint)
                ).drawable,
                { showSortDialog(control.options) }
            )
        }
    }

    /**
     * Read by FilterOptionsObserver to decide whether filter options are re-sorted by name.
     */
    fun hasUpdateNewsStack() = section.controls.any { it.type == ControlType.UPDATE.value }

    protected open fun handleControls(controls: List<ControlFull>) {
        // Only the first control of each type acts, in this order: UPDATE starts an import right
        // away, FILTER registers its observers, and HEADER_SELECT comes last.
        controls.firstOrNull { it.type == ControlType.UPDATE.value }
            ?.let(this@ListFragmentFinal::prepareUpdate)
        controls.firstOrNull { it.type == ControlType.FILTER.value }
            ?.let(this@ListFragmentFinal::prepareFilter)
        controls.firstOrNull { it.type == ControlType.BUBBLE_COUNT.value }
            ?.let { handleUnreadBubble() }
        controls.firstOrNull { it.type == ControlType.SEARCH.value }
            ?.let { showSearch() }
        controls.firstOrNull { it.type == ControlType.SWIPE_TO_DELETE.value }
            ?.let { setupSwipeToDelete() }
        controls.firstOrNull { it.type == ControlType.FROM_TO_FILTER.value }
            ?.let { showFilterFromTo() }
        controls.firstOrNull { it.type == ControlType.SORT.value }
            ?.let { handleSort(it) }
        controls.firstOrNull { it.type == ControlType.HEADER_SELECT.value }
            ?.let { handleHeaderSelect() }
    }

    private fun handleUnreadBubble() {
        // Opening the section marks it as read at this moment.
        CityguidePrefsCache.setSectionReadNow(section.guid)
    }

    private fun handleHeaderSelect() {
        // Built once and reused on later calls; picking a value posts the guid limit.
        headerSelectorWidget = headerSelectorWidget ?: TextPickerWidget<String, String>()
            .apply {
                title = getAppContext().getString(R.string.shown)
                paddingTopPx = getDp(32)
                paddingLeftPx = getDp(16)
                paddingRightPx = getDp(16)
                paddingBottomPx = getDp(0)
                setOnSelected {
                    // A blank key clears the limit with null, "17" gives [17], and a non-numeric
                    // key gives an empty list.
                    sectionViewModel.limitedSectionGuids.value =
                        if (it.isBlank()) null else mutableListOf<Long>().apply {
                            it.toLongOrNull()?.let { add(it) }
                        }
                }
            }
    }

    private fun showSearch() {
        // Only the first call creates the widget, whose typing writes searchText; posting the
        // empty text starts the search with no text.
        if (searchWidget == null) {
            searchWidget = W.searchWidget(
                { sectionViewModel.searchText.value = it },
                sectionColor
            )
            sectionViewModel.searchText.postValue("")
        }
    }

    private fun showFilterFromTo() {
        sectionViewModel.filterFromTo.postValue(true)
    }

    private fun handleSort(sortControl: ControlFull) {
        // The first option's type becomes the starting sort; with no options, or a null type,
        // sortType stays unchanged.
        sortControl.options.firstOrNull()
            ?.type
            ?.let { sectionViewModel.sortType.postValue(it) }
    }

    private fun handleChips() {
        // Each call adds another observer on filterPrefs, and prepareFilter is its only caller.
        sectionViewModel.filterPrefs.observe(this, ChipsFilterObserver(this))
    }

    private fun prepareUpdate(updateControl: ControlFull) {
        // Needs a url; without one, neither pull-to-refresh nor the first import is set up.
        updateControl.url?.let {
            w.swipeToRefresh(PrepareUpdateRefreshAction(it, this))
            importNewData(it)
        }
    }

    fun importNewData(url: String) {
        // Shows the refresh spinner while the import runs. The result goes to
        // ImportNewDataCallback and a failure goes to ImportNewDataFailure.
        w.swipeLayout?.isRefreshing = true
        CityguidePreparatorRepository().importCustomUrl(
            url,
            activity = requireActivity(),
            callback = ImportNewDataCallback(this@ListFragmentFinal),
            failure = ImportNewDataFailure
        )
    }

    private fun prepareFilter(filterControl: ControlFull) {
        // The chips follow filterPrefs, and PrepareFilterObserver reacts to each emission of the
        // sections.
        handleChips()
        getSectionsLiveData().observe(this, PrepareFilterObserver(this, filterControl))
    }

    fun showFilterDialog() {
        val ft = childFragmentManager.beginTransaction()
        val prev = childFragmentManager.findFragmentByTag("dialog_registration_or_generator_chooser")
        // An existing fragment with this tag means the dialog is already open, so no second one is
        // shown.
        if (prev != null) return
        val filterDialog = FilterDialogFragmentFinal.newInstance(sectionColor, section.guid)
        val params = WindowManager.LayoutParams()
        // Shown first, so that its dialog and window exist when the width is set.
        filterDialog.show(ft, "dialog_registration_or_generator_chooser")
        // Commits the show now rather than later, so the dialog and its window are available
        // below.
        childFragmentManager.executePendingTransactions()

        filterDialog.dialog?.window?.let {
            params.copyFrom(it.attributes)
            // 60% of the screen width, for example 648 px on a screen 1080 px wide; the height
            // wraps the content.
            params.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        filterDialog.dialog?.window?.attributes = params
    }

    private fun switchToMap() {
        // Takes a single emission and flattens every section's items into one list for the map.
        getSectionsLiveData().observeOnce(Observer {
            val items = ArrayList<ItemFull>()
            it.forEach { items.addAll(it.items) }
            navigator?.navigateToSectionMapFragment(items, title = sectionTitle, sectionColor = sectionColor)
        })
    }

    fun showSortDialog(options: List<Option>) {
        val builder = AlertDialog.Builder(requireActivity())
        // The labels come from options in the same order, so the tapped index i picks options[i],
        // and its type becomes the sort.
        builder.setItems(options.map { it.value }.toTypedArray()) { _, i ->
            sectionViewModel.sortType.postValue(options[i].type)
        }
        builder.show()
    }

    private fun setupSwipeToDelete() {
        // Needs the adapter to exist when handleControls runs; otherwise swipe-to-delete is never
        // attached.
        w.adapter?.let {
            ItemTouchHelper(SwipeToDeleteCallback(SwipeDeleteAction(it, this)))
                .attachToRecyclerView(w.recyclerView)
        }
    }

    fun showUndoSnackbar(
        adapter: MyDynamicWidgetRecyclerAdapter,
        widget: ListItemWidgetV2,
        pos: Int,
        separatorWidget: SpaceWidget
    ) {
        // Needs a CoordinatorLayout with id coordinator in the activity; without it, no snackbar
        // and no undo appear.
        val view = activity?.findViewById<CoordinatorLayout>(R.id.coordinator)
        view?.let {
            val snackbar = Snackbar.make(view, R.string.snack_bar_text, Snackbar.LENGTH_LONG)
            snackbar.apply {
                setActionTextColor(Color.parseColor("#D0A93A"))
                setAction(
                    R.string.snack_bar_undo, UndoSnackbarAction(
                        widget,
                        adapter,
                        pos,
                        separatorWidget
                    )
                )
                show()
            }

        }
    }
}
