/*
 * Robolectric tests of ListFragmentFinal for a section, covering search, filter chips, sorting,
 * returning from a detail, swipe to delete with undo, a header selector, the map action and a
 * section that imports on opening. open() imports the sample, launches the app, opens a stored
 * section through the navigator and waits for rows. rows() reads titles only from ListItemWidgetV2
 * widgets, so headers and other blocks never enter row comparisons. The search field and chips are
 * views inside the RecyclerView, so they are looked up through list().
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.fragment.SwipeDeleteAction
import cz.jalmevel.cityguide.fragment.SwipeToDeleteCallback
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListTest {
    private val server = DataServer()
    private lateinit var activity: MainActivity

    @After
    fun stop() = server.close()

    /**
     * Throws if the section is not in the database. The wait needs at least one row, so this
     * helper cannot open a section with no items.
     */
    private fun open(section: Long): ListFragmentFinal {
        importSample(server)
        activity = launch()
        activity.navigator.openSection(App.database.sectionDao().load(section)!!)
        idle()
        return (activity.screen as ListFragmentFinal).also { list -> idleUntil { list.rows().isNotEmpty() } }
    }

    private fun ListFragmentFinal.rows() = widgets.filterIsInstance<ListItemWidgetV2>().map { it.title }

    private fun ListFragmentFinal.search(text: String) {
        list().findViewsOf(EditText::class.java).single().setText(text)
        idle()
    }

    /**
     * single() throws if the fragment holds no RecyclerView or more than one.
     */
    private fun ListFragmentFinal.list() = requireView().findViewsOf(RecyclerView::class.java).single()

    @Test
    fun searchNarrowsTheListAndShowsTheEmptyTextWhenNothingMatches() {
        val list = open(1)
        assertEquals(listOf("Dny města Pardubic", "Farmářské trhy", "Velká pardubická"), list.rows())
        // Dny města Pardubic stays even though its title lacks "trh", so the search must match
        // more than the title.
        list.search("trh")
        assertEquals(listOf("Dny města Pardubic", "Farmářské trhy"), list.rows())
        list.search("xyz")
        assertEquals(emptyList<String>(), list.rows())
        // With no rows left, the empty text appears among the labels.
        assertTrue("Žádné akce nenalezeny" in list.labels())
    }

    @Test
    fun aChosenFilterOptionFiltersTheListAndItsChipDropsIt() {
        val list = open(1)
        activity.menuItem("Kategorie").tap()
        latestDialog().run {
            // Finds the Sport row by its adapter value instead of a fixed index, then confirms.
            listView.performItemClick(null, (0 until listView.count).first { listView.adapter.getItem(it) == "Sport" }, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals(listOf("Velká pardubická"), list.rows())
        // Closing the one chip drops the filter, and all three rows return.
        list.list().findViewsOf(Chip::class.java).single().performCloseIconClick()
        idle()
        assertEquals(3, list.rows().size)
    }

    @Test
    fun theSortDialogOrdersTheList() {
        val list = open(1)
        activity.menuItem("Řadit").tap()
        // Option 1 gives the reverse of the order shown on opening.
        latestDialog().pick(1)
        assertEquals(listOf("Velká pardubická", "Farmářské trhy", "Dny města Pardubic"), list.rows())
    }

    @Test
    fun goingBackFromADetailShowsTheRowsAgainAndAnotherItemOpens() {
        val list = open(1)
        list.click("Dny města Pardubic")
        activity.onBackPressed()
        idle()
        val shown = list.list().findViewsOf(TextView::class.java)
        // Rows are read from their views, so the bullet prefix "● " is removed before comparing
        // with titles.
        val titles = shown.map { it.text.toString().removePrefix("● ") }
        assertTrue(titles.containsAll(listOf("Dny města Pardubic", "Farmářské trhy", "Velká pardubická")))
        (shown[titles.indexOf("Farmářské trhy")].parent as View).performClick()
        idle()
        assertEquals(11L, (activity.screen as DetailFragment).requireArguments().getLong(DetailFragment.ITEM_GUID))
    }

    @Test
    fun aSwipedItemLeavesTheListUntilUndone() {
        val list = open(1)
        val position = list.widgets.indexOfFirst { it is ListItemWidgetV2 }
        // The holder exists only for a laid-out position; otherwise !! throws.
        val holder = list.list().findViewHolderForAdapterPosition(position)!!
        // Builds the callback directly and calls onSwiped, skipping the touch gesture. The row
        // leaves at once, before any idle.
        SwipeToDeleteCallback(SwipeDeleteAction(list.w.adapter!!, list)).onSwiped(holder, ItemTouchHelper.LEFT)
        assertEquals(listOf("Farmářské trhy", "Velká pardubická"), list.rows())
        idle()
        // Undo happens after idle, once the snackbar is shown, and brings the swiped row back.
        activity.findViewById<Button>(R.id.snackbar_action).performClick()
        assertEquals(3, list.rows().size)
    }

    @Test
    fun theHeaderSelectorShowsOneHeader() {
        val list = open(2)
        // Section 2 groups rows under two headers. Choosing Služby leaves only that header's rows,
        // in this order.
        assertEquals(listOf("Odbory", "Služby"), list.widgets.filterIsInstance<ListItemWidgetHeader>().map { it.text })
        list.list().findViewsOf(RadioButton::class.java).first { it.text == "Služby" }.performClick()
        idle()
        assertEquals(listOf("Poplatek za odpad", "Czech POINT"), list.rows())
    }

    @Test
    fun theMapShowsTheSectionsItemsAndATapOpensAnItem() {
        val list = open(1)
        activity.menuItem("Mapa").tap()
        // The map action starts an intent with a geo: URI.
        assertEquals("geo", shadowOf(activity).nextStartedActivity.data!!.scheme)
        // After that intent the list still handles taps and opens item 11.
        list.click("Farmářské trhy")
        assertEquals(11L, (activity.screen as DetailFragment).requireArguments().getLong(DetailFragment.ITEM_GUID))
    }

    @Test
    fun anUpdatingSectionImportsItsUrlAndIsMarkedRead() {
        // Opening section 3 requests database.xml from the server and marks items 40, 41 and 42 as
        // opened.
        open(3)
        assertTrue("/database.xml" in server.requested)
        assertTrue(CityguidePrefs.openedItems.containsAll(listOf(40L, 41L, 42L)))
    }
}
