/*
 * Robolectric tests of the dashboard that import the sample data from a local DataServer, launch
 * MainActivity and then read the tiles back. Every check on tile order, bubble counts or
 * navigation reads the tiles through tiles(), which first requires the current screen to be the
 * dashboard again. Each test therefore returns to the dashboard before it reads. The server is
 * closed after each test.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.fragment.DashboardEditFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.FavoriteFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server, which
     * stop() closes afterwards.
     */
    private val server = DataServer()

    @After
    fun stop() = server.close()

    /**
     * Casts the current screen to DashboardFragment, so a caller must already be back on the
     * dashboard. The wait needs both isResumed and a non-empty widget list, so the read never sees
     * the list before the tiles are loaded. Every widget is cast to BasicDashboardWidget, so any
     * other widget kind here throws ClassCastException.
     */
    private fun tiles(activity: MainActivity): List<BasicDashboardWidget> {
        val dashboard = activity.screen as DashboardFragment
        idleUntil { dashboard.isResumed && dashboard.widgets.isNotEmpty() }
        return dashboard.widgets.map { it as BasicDashboardWidget }
    }

    private fun titles(activity: MainActivity) = tiles(activity).map { it.section.title }

    @Test
    fun tilesComeInTheSavedOrderThenBySortIndex() {
        importSample(server)
        // Only sections 3 and 2 get saved positions, 0 and 1. The expected list starts with those
        // two titles, and the other four follow in the order the test name gives to sort index.
        CityguidePrefs.saveDashboardMap(mapOf(3L to 0, 2L to 1))
        assertEquals(listOf("Novinky", "Úřad", "Video", "Akce", "Průvodce", "Nahlásit akci"), titles(launch()))
    }

    @Test
    fun openingAnItemLowersTheBubbleOfItsSection() {
        importSample(server)
        val activity = launch()
        // Section 3 starts with a bubble of 3 and drops to 2 once item 40 has been shown. This
        // ties the count to the items of that section that have not yet been opened.
        fun bubble() = tiles(activity).first { it.section.guid == 3L }.bubbleCount
        assertEquals(3, bubble())
        val detail = activity.open(DetailFragment.newInstance(itemGuid = 40))
        // Waiting for the detail's widgets makes sure item 40 was loaded, and so counted as
        // opened, before going back.
        idleUntil { detail.widgets.isNotEmpty() }
        activity.onBackPressed()
        assertEquals(2, bubble())
    }

    @Test
    fun aMovedTileKeepsItsPlaceOnTheDashboard() {
        importSample(server)
        val activity = launch()
        val edit = activity.open(DashboardEditFragment.newInstance())
        idleUntil { edit.widgets.isNotEmpty() }
        // Tiles on the edit screen carry no click listener, so a tap cannot navigate away while
        // tiles are being reordered.
        assertNull(edit.widgets.first().onClickListener)
        edit.moveTile(0, 2)
        // The order is read on the dashboard after leaving the edit screen, so it must come from
        // the saved order and not from the edit screen's own list.
        activity.navigator.navigateToDashboard()
        idle()
        assertEquals(listOf("Akce", "Novinky", "Video", "Úřad", "Průvodce", "Nahlásit akci"), titles(activity))
    }

    @Test
    fun tilesAndToolbarItemsOpenTheirScreens() {
        importSample(server)
        val activity = launch()
        // The listener is called directly with a null view, so the tile's handler must not depend
        // on the clicked view.
        tiles(activity).first { it.section.title == "Akce" }.onClickListener!!.onClick(null)
        idle()
        assertTrue(activity.screen is ListFragmentFinal)
        activity.onBackPressed()
        // Calling tiles() here waits until the dashboard is resumed again before the next menu
        // tap.
        tiles(activity)
        activity.menuItem("Oblíbené").tap()
        assertTrue(activity.screen is FavoriteFragment)
        activity.onBackPressed()
        tiles(activity)
        activity.menuItem("Nastavení").tap()
        assertTrue(activity.screen is SettingsFragment)
    }

    @Test
    fun withoutSettingsInTheDataTheDevelopersItemOpensThem() {
        // There is no importSample here, so the data holds no settings entry. The menu item is
        // then found by the R.string.settings text instead of a title from the data.
        val activity = launch()
        idle()
        activity.menuItem(activity.getString(R.string.settings)).tap()
        assertTrue(activity.screen is SettingsFragment)
    }
}
