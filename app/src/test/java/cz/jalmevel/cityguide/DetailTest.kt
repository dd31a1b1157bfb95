/*
 * Robolectric tests of DetailFragment covering the blocks shown for an item, a non-numeric parking
 * value, sharing, block actions, a missing item, favourites, and deleting or editing an editor
 * item. detail() imports the sample, puts this device's id in place of sample-device, launches the
 * app, opens the item and waits for its widgets. Tests that reach the server set c.clientBaseUrl
 * to the DataServer and preload server.answers before the request. They then read the form body
 * from server.posted.
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EditorFragment
import cz.jalmevel.cityguide.fragment.PromoDialog
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.widget.ParkingProgressBarWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private val server = DataServer()
    private lateinit var activity: MainActivity

    @After
    fun stop() = server.close()

    /**
     * Searches only sections 1 and 3. An item found in neither makes first() throw
     * NoSuchElementException, and a section that is not stored makes !! throw.
     */
    private fun item(guid: Long): ItemFull =
        listOf(1L, 3L).flatMap { App.database.sectionDao().loadFull(it)!!.items }.first { it.guid == guid }

    /** The sample's editor item counts as made on this device. */
    private fun detail(guid: Long, change: (String) -> String = { it }): DetailFragment {
        // The device id is replaced before change runs, so a test's change sees text that already
        // contains the real id.
        importSample(server) { change(it.replace("sample-device", OneSignalUtils.id)) }
        activity = launch()
        activity.navigateToItemDetail(item(guid))
        idle()
        // A single widget counts as not loaded yet. Waiting for more than one gives the full block
        // list.
        return (activity.screen as DetailFragment).also { detail -> idleUntil { detail.widgets.size > 1 } }
    }

    private fun string(id: Int) = activity.getString(id)

    @Test
    fun theRichItemShowsEveryBlockInOrder() {
        val detail = detail(10)
        val expected = listOf(
            "Dny města Pardubic", "Pernštýnské náměstí", "Pozvánka na video", string(R.string.book), string(R.string.show_on_map),
            string(R.string.office_hours), string(R.string.show_online_detail), string(R.string.detail_header_pois),
            "Velká pardubická", "Koncert na zámku", string(R.string.detail_header_promo), "DNYMESTA27",
            string(R.string.detail_header_attachments), "program.pdf", "Radnice", "Trasa (GPX)", string(R.string.contact_information),
            "Pořadatel", "Pokladna", "Program", "Datová schránka", "Informační centrum", "E-mail", "Web města",
            string(R.string.detail_header_contacts), string(R.string.comments), string(R.string.rating), "Platby",
            "Zaplatit vstupné QR kódem", "Jízdenka SMS"
        )
        // labels() can hold other texts and repeats. Filtering to the expected texts and taking
        // distinct keeps each one's first appearance, so the assertion checks the order of these
        // labels only.
        val labels = detail.labels()
        assertEquals(expected, labels.filter { it in expected }.distinct())
        // Showing the detail marks item 10 as opened.
        assertTrue(CityguidePrefs.openedItems.contains(10L))
    }

    @Test
    fun aParkingValueThatIsNoNumberLeavesOutOnlyTheBar() {
        // Replacing 12/40 with ?/40 makes the first part not a number. The parking block's title
        // still shows, but no progress bar widget is built.
        val detail = detail(10) { it.replace("12/40", "?/40") }
        assertTrue("Pernštýnské náměstí" in detail.labels())
        assertTrue(detail.widgets.none { it is ParkingProgressBarWidget })
    }

    @Test
    fun sharingOpensTheChooserOncePerTap() {
        importSample(server)
        activity = launch()
        val detail = activity.open(DetailFragment.newInstance(itemGuid = 11, sharable = true))
        idleUntil { detail.widgets.size > 1 }
        // Drains every activity started since the last call and counts the chooser intents, so
        // each call reports only shares that happened after the previous one.
        fun shared() = generateSequence { shadowOf(activity).nextStartedActivity }.count { it.action == Intent.ACTION_CHOOSER }
        activity.menuItem(string(R.string.share)).tap()
        assertEquals(1, shared())
        val shown = detail.widgets
        // A second import rebuilds the widget list. Waiting for a different list instance and then
        // finding no chooser shows that the rebuild does not repeat the share.
        importSample(server)
        idleUntil { detail.widgets !== shown }
        assertEquals(0, shared())
    }

    @Test
    fun blocksHandTheirActionsOn() {
        val detail = detail(10)
        // Each block passes its tap to its own action: the contact starts a dial intent, and the
        // promo code adds a PromoDialog under the tag promo_dialog.
        detail.click("Pokladna")
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        detail.click("DNYMESTA27")
        assertNotNull(detail.childFragmentManager.findFragmentByTag("promo_dialog") as? PromoDialog)
        // A linked item replaces the screen with that item's detail, here item 12.
        detail.click("Velká pardubická")
        assertEquals(12L, (activity.screen as DetailFragment).requireArguments().getLong(DetailFragment.ITEM_GUID))
    }

    @Test
    fun aMissingItemIsReportedAndLeft() {
        importSample(server)
        activity = launch()
        // Guid 999 is not in the sample, so the fragment reports unavailable content and the app
        // ends up on the dashboard.
        activity.open(DetailFragment.newInstance(itemGuid = 999))
        idleUntil { activity.screen is DashboardFragment }
        assertEquals(string(R.string.unavailable_content), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theHeartTogglesTheFavouriteAndUndoReversesIt() {
        detail(11)
        activity.menuItem(string(R.string.favourite)).tap()
        assertTrue(11L in CityguidePrefs.favoriteItems)
        // The snackbar's action reverses the toggle and removes item 11 again.
        activity.findViewById<Button>(R.id.snackbar_action).performClick()
        assertFalse(11L in CityguidePrefs.favoriteItems)
    }

    /**
     * The response is always HTTP 200 with the given errorCode in its JSON, so success or refusal
     * depends on that code alone. Item 42 is the sample's editor item, and confirming the dialog
     * sends the request.
     */
    private fun deleteAnswered(errorCode: Int) {
        c.clientBaseUrl = server.url
        server.answers["/editor/delete"] = 200 to """{"errorCode": $errorCode}"""
        detail(42)
        activity.menuItem("Smazat").tap()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun anEditorItemDeletedOnTheServerLeavesTheDetail() {
        deleteAnswered(200)
        idleUntil { activity.screen is DashboardFragment }
        // The posted body must carry id=501, the item's id on the server rather than its guid 42.
        assertTrue(server.posted["/editor/delete"]!!.contains("id=501"))
    }

    @Test
    fun aRefusedDeleteKeepsTheDetail() {
        deleteAnswered(404)
        // With errorCode 404 the app shows a toast, and the detail stays open.
        idleUntil { ShadowToast.shownToastCount() > 0 }
        assertTrue(activity.screen is DetailFragment)
    }

    @Test
    fun anEditedItemIsSavedOnTheServer() {
        c.clientBaseUrl = server.url
        server.answers["/editor/save"] = 200 to """{"errorCode": 200}"""
        detail(42)
        activity.menuItem("Editovat").tap()
        val editor = activity.screen as EditorFragment
        // The first EditText of the editor feeds the title, as the posted body below shows.
        editor.requireView().findViewsOf(EditText::class.java).first().setText("Oprava dokončena")
        editor.click(string(R.string.save))
        idleUntil { server.posted.isNotEmpty() }
        idleUntil { ShadowToast.getTextOfLatestToast() == string(R.string.successfully_save) }
        // The body is URL-encoded, so the space becomes %20. The check stops before č, whose
        // encoded form is not asserted.
        assertTrue(server.posted["/editor/save"]!!.contains("title=Oprava%20dokon"))
    }
}
