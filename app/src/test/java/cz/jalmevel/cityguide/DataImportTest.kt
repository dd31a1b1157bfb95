/*
 * Robolectric tests of getting content into the local database: updating from settings, a failed
 * download, debug sources added through the import dialog, and clearing the database. Each test
 * points the app at a DataServer file through c. It then checks the outcome by reading section 1
 * back from App.database, where a null title means the section is absent. Completion is judged
 * from a toast, a callback or a new dialog, waited on with idleUntil.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DataImportTest {
    private val server = DataServer()

    @After
    fun stop() = server.close()

    /**
     * Returns the title of section 1, or null when that section is not stored; the tests read null
     * as an empty database.
     */
    private fun sections() = App.database.sectionDao().load(1)?.title

    @Test
    fun updateInSettingsImportsTheDataAndAsksForTheLocation() {
        // This is set before launch(), so the update started from settings downloads database.xml
        // from the local server.
        c.preparatorUrl = server.url + "database.xml"
        val activity = launch()
        activity.open(SettingsFragment()).click(activity.getString(R.string.update))
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.actual_data) }
        assertEquals("Akce", sections())
        // Section 21 must sit under section 2 and hold items 30 and 31 in that order. Pairing the
        // two values lets a single assertEquals check both.
        App.database.sectionDao().loadFull(21)!!.run { assertEquals(2L to listOf(30L, 31L), sectionSection to items.map { it.guid }) }
        // The update also asks for fine location, read as the first permission of the last request
        // the activity made.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun aFailedDownloadReportsItsStatusAndKeepsTheContent() {
        importSample(server)
        val activity = launch()
        // Stays null until the callback that takes a code and a message runs and stores the pair.
        var result: Pair<Int?, String?>? = null
        // The trailing empty lambda is the repository's other callback, which this test does not
        // use.
        CityguidePreparatorRepository().importCustomUrl(server.url + "missing.xml", activity, { code, message -> result = code to message }, {})
        idleUntil { result != null }
        assertEquals(404, result!!.first)
        // Section 1 still has its title after the 404, so the failed download left the earlier
        // import in place.
        assertEquals("Akce", sections())
    }

    @Test
    fun addedDebugSourcesAreListedAndImported() {
        val activity = launch()
        val settings = activity.open(SettingsFragment())
        listOf("missing.xml", "database.xml").forEach { file ->
            settings.click(activity.getString(R.string.import_xml))
            latestDialog().run { pick(listView.count - 1) }
            latestDialog().run {
                window!!.decorView.findViewsOf(EditText::class.java).single().setText(server.url + file)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                idle()
            }
        }
        settings.click(activity.getString(R.string.import_xml))
        val sources = latestDialog()
        // After both additions, database.xml sits at count - 2, so the list ends with the newest
        // source followed by the add row. missing.xml, added first, is therefore at count - 3.
        assertEquals(server.url + "database.xml", sources.listView.adapter.getItem(sources.listView.count - 2))
        sources.pick(sources.listView.count - 3)
        // Picking the 404 source replaces the sources dialog with a new one, whose title must
        // contain the status code.
        idleUntil { latestDialog() != sources }
        assertTrue(latestDialog().findViewById<TextView>(R.id.alertTitle)!!.text.contains("404"))
        settings.click(activity.getString(R.string.import_xml))
        latestDialog().run { pick(listView.count - 2) }
        idleUntil { sections() != null }
    }

    @Test
    fun cleaningTheDatabaseEmptiesIt() {
        importSample(server)
        // Only a cleandb category is configured, which is the setting under which the settings
        // screen is expected to offer the clear-database row.
        c.settingsCategories = SettingsCategories(listOf("cleandb" to null))
        val activity = launch()
        activity.open(SettingsFragment()).click(activity.getString(R.string.clear_database))
        idleUntil { sections() == null }
    }
}
