/*
 * Shows the dashboard as a grid of section tiles. The widget provider sets up the recycler view as
 * a grid, and its loadData calls showData. showData reads the sections once, puts them in order
 * using the saved dashboard positions, builds one widget per section and passes the list to the
 * adapter. Subclasses can extend this through addToInitAdditional and additionalFunToShowData.
 * DashboardEditFragment skips the menu wiring and builds its tiles with edit mode on.
 */
package cz.jalmevel.cityguide.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.BackgroundImageCut
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DashboardLayoutUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

open class DashboardFragment : BaseDynamicWidgetFragmentV2() {

    var dashboarLayoutUtils = DashboardLayoutUtils()

    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter? {
            // activity!! throws if the fragment is not attached when the adapter is created.
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun loadData() {
            super.loadData()

            // Fills the adapter right after the base load has run.
            showData()
        }

        override fun initAdditional() {

            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            rootView?.setBackgroundColor(Color.WHITE)

            recyclerView?.run {
                setPadding(getDp(8), getDp(8), getDp(8), getDp(8))
            }

            // showData reads the same column count for tile width and for cutting the background,
            // so the tiles line up with this grid.
            layoutManager = GridLayoutManager(context, dashboarLayoutUtils.numberOfComlumns())

            // Runs last, so a subclass sees the setup above and can change it.
            addToInitAdditional(this)
        }
    }

    /**
     * Does nothing by default.
     */
    open fun addToInitAdditional(w: BaseWidgetProvider2) {
        return
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The edit subclass gets neither the developer items nor the action bar observers.
        if (this !is DashboardEditFragment) {
            if (DevPrefs.isDevOrDebug()) {
                handleDevMenuItems()
            }

            viewModel.controlsRootActionBar.observeOnce(ControlsRootActionBarObserver(this))
            viewModel.sectionsActionBar.observeOnce(SectionsActionBarObserver(this))
        }
    }

    /**
     * The settings item is added only in dev or debug builds, and only when the settings section
     * count and the settings control count are both below 1. Each count is read once, one after
     * the other.
     */
    fun handleDevMenuItems() {
        App.database.sectionDao().settingsSectionCount.observeOnce(object : Observer<Int> {
            override fun onChanged(count: Int) {
                if (count < 1) {
                    App.database.controlDao().settingsControlCount.observeOnce(object : Observer<Int> {
                        override fun onChanged(count: Int) {
                            if (count < 1) {
                                createMenuItem(appContext.getString(R.string.settings), Icon("assets://settings", etColor(R.color.toolbarMenuItemTint)).drawable) {
                                    navigator?.navigate("cityguide://settings")
                                }
                            }
                        }
                    })
                }
            }
        })
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // Uses the big toolbar only when the config limits it to the dashboard. Toolbar type 3
        // passes no image.
        if (c.bigToolbarOnlyDashboard) {
            (activity as? MainActivity)?.showBigToolbar(0, sectionTitle, false, c.toolbarSize, if (c.toolbarType == 3) null else R.drawable.bigtoolbar_image, 0, true)

            // The status bar colour can only be set on Lollipop and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sectionColorDark?.let { activity.window.statusBarColor = it }
            }

            (activity as? MainActivity)?.hideStatusBar(false)
        } else {
            // Otherwise the base class sets up the navigation.
            super.prepareNavigation(activity)
        }
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    /**
     * runBlocking blocks the calling thread until loadItemCountSuspend returns, then returns its
     * Job.
     */
    fun loadItemCount(sections: List<SectionBrief>): Job = runBlocking {
        loadItemCountSuspend(this@DashboardFragment, sections)
    }

    open fun additionalFunToShowData(sections: List<SectionBrief>) {
        loadItemCount(sections)
    }

    override fun showData() {
        viewModel.sectionsDashboard.observeOnce(Observer { sections ->
            val dashboardMap = CityguidePrefs.loadDashboardMap()
            // One above the highest saved position, so every saved section sorts ahead of every
            // unsaved one.
            val maxKnown = (dashboardMap.values.maxOrNull() ?: 0) + 1

            // Sections with a saved position come first, the rest follow by their own sort index
            val orderedSections = sections.sortedBy {
                // Example: saved {a:0, b:1} gives maxKnown 2. An unsaved section with sortIndex 5
                // gets key 7, and one with a null sortIndex gets 1002.
                if (dashboardMap.containsKey(it.guid)) dashboardMap[it.guid] else maxKnown + (it.sortIndex ?: 1000)
            }

            additionalFunToShowData(orderedSections)

            val items = MyDynamicWidgetListModel()

            val columns = dashboarLayoutUtils.numberOfComlumns()
            val tileWidth = dashboarLayoutUtils.tileWidth(columns)
            val cutter = c.tileBackgroundBitmapRes?.let {
                // Ceiling division: 7 sections in 3 columns gives 2 rows, plus 1 for the
                // remainder, so 3.
                var rows = orderedSections.size / columns
                if (orderedSections.size % columns != 0) {
                    rows++
                }
                BackgroundImageCut(it, columns, rows)
            }
            val isNotEditMode = this@DashboardFragment !is DashboardEditFragment
            // Tile index i takes the background piece at column i % columns and row i / columns.
            // With 3 columns, index 4 takes (1,1). A null newCountMap passes a null count.
            orderedSections.forEachIndexed { index, section ->
                val widget = dashboarLayoutUtils.getWidget(
                    section,
                    navigator,
                    columns,
                    tileWidth,
                    viewModel.newCountMap?.get(section.guid),
                    cutter?.get(index % columns, index / columns),
                    isNotEditMode
                )

                items.add(widget)
            }

            // If the adapter has not been created, nothing is shown.
            w.adapter?.updateData(items)
        })
    }
}
