/*
 * Helpers of the dashboard screen: an IO coroutine that counts unread items per section into the
 * view model, observers that turn root controls and toolbar sections into toolbar items, and an
 * edit mode in which dragging a tile saves the new tile order at once. The observers add items
 * through createMenuItem, which adds nothing until the fragment's options menu exists.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Counts, for each section, its items and its child sections' items that were not opened yet. */
fun CoroutineScope.loadItemCountSuspend(fragment: DashboardFragment, sections: List<SectionBrief>): Job = launch(Dispatchers.IO) {
    // Read once, so every section's count uses the same set of opened guids.
    val opened = CityguidePrefs.openedItems
    // Keyed by section guid. Example: a section holding guids 1, 2 and 3, of which 2 was opened,
    // gets a count of 2.
    fragment.viewModel.newCountMap = sections.associate { section ->
        section.guid to App.database.itemDao().guidsInSection(section.guid).count { it !in opened }
    }
}

private fun menuIcon(url: String?) = Icon(url, getETColor(appContext, R.color.toolbarMenuItemTint)).drawable

/** A toolbar item for each root control, opening its url. */
internal class ControlsRootActionBarObserver(private val fragment: DashboardFragment) : Observer<List<ControlFull>> {
    /**
     * A control without text gets an empty title, and a control without a url does nothing when
     * clicked.
     */
    override fun onChanged(controls: List<ControlFull>?) = controls.orEmpty().forEach { control ->
        fragment.createMenuItem(control.value ?: "", menuIcon(control.iconUrl)) { control.url?.let { fragment.navigator?.navigate(it) } }
    }
}

/** A toolbar item for each toolbar section, opening it. */
internal class SectionsActionBarObserver(private val fragment: DashboardFragment) : Observer<List<SectionBrief>> {
    override fun onChanged(sections: List<SectionBrief>?) = sections.orEmpty().forEach { section ->
        fragment.createMenuItem(section.title ?: "", menuIcon(section.iconUrl)) { fragment.navigator?.openSection(section) }
    }
}

/** The dashboard's tiles, which are dragged to a new order instead of opened; the order is saved at once. */
class DashboardEditFragment : DashboardFragment() {
    /**
     * Replaces the dashboard title while in edit mode.
     */
    override var sectionTitle: String = appContext.getString(R.string.edit_dashboard_title)

    override fun addToInitAdditional(w: BaseWidgetProvider2) {
        // Drags in all four directions and no swipe directions, so tiles move across the grid but
        // cannot be swiped away.
        val directions = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(directions, 0) {
            override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                // Returning true confirms the move, so the drag continues from the new position.
                moveTile(from.adapterPosition, to.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(w.recyclerView)
    }

    fun moveTile(from: Int, to: Int) {
        val adapter = w.adapter ?: return
        // Removes and then inserts. Example: moving 0 to 2 in [A, B, C, D] gives [B, C, A, D].
        adapter.data.add(to, adapter.data.removeAt(from))
        adapter.notifyItemMoved(from, to)
        // Saves each tile's section guid with its index on every move; other widgets are filtered
        // out first, so the indices count tiles only.
        CityguidePrefs.saveDashboardMap(
            adapter.data.filterIsInstance<BasicDashboardWidget>().mapIndexed { position, tile -> tile.section.guid to position }.toMap()
        )
    }

    companion object {
        fun newInstance() = DashboardEditFragment()
    }
}
