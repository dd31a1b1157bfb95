package cz.jalmevel.cityguide

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager
import com.firebase.ui.auth.SignInActivity
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.auth.FirebaseAuth
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.config.OnBoardingPage
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ErrorFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FavoriteFragment
import cz.jalmevel.cityguide.fragment.IconListFragment
import cz.jalmevel.cityguide.fragment.LoggerFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.PromoDialog
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.utils.CityguidePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val server = DataServer()

    @After
    fun stop() = server.close()

    /**
     * The screen is cast after the click, so the id must lead to a BaseDynamicWidgetFragmentV2
     * screen or the cast throws.
     */
    private fun MainActivity.tab(id: Int): BaseDynamicWidgetFragmentV2 {
        findViewById<View>(id).performClick()
        idle()
        return screen as BaseDynamicWidgetFragmentV2
    }

    private fun MainActivity.bottomNavigationShown() = findViewById<View>(R.id.bottomNavigation).visibility == View.VISIBLE

    @Test
    fun favouritesListTheMarkedItemsAndOpenThem() {
        importSample(server)
        CityguidePrefs.addFavoriteItem(11)
        CityguidePrefs.addFavoriteItem(12)
        val activity = launch()
        // The bottom bar shows on a tab. At the end of this test it must be hidden on the detail.
        assertTrue(activity.bottomNavigationShown())
        val favourites = activity.tab(R.id.navFavorites) as FavoriteFragment
        // Waits until both marked items are listed; they are then compared as a set, so their
        // order does not matter.
        idleUntil { favourites.labels().size == 2 }
        assertEquals(setOf("Farmářské trhy", "Velká pardubická"), favourites.labels().toSet())
        favourites.click("Velká pardubická")
        assertEquals(12L, (activity.screen as DetailFragment).requireArguments().getLong(DetailFragment.ITEM_GUID))
        assertTrue(!activity.bottomNavigationShown())
    }

    @Test
    fun aTopicSwitchedOnStaysOnAndTagsTheDevice() {
        val activity = launch()
        // Looks the switch up again on each call, so the second call reads the settings screen
        // rebuilt after visiting the dashboard.
        fun magistrat() = activity.tab(R.id.navSettings).requireView().findViewsOf(SwitchCompat::class.java).first { it.text == "magistrát" }
        magistrat().performClick()
        // Switching it on adds the tag magistrat, spelled without the accent that the switch label
        // has.
        assertTrue("magistrat" in OneSignal.getTags())
        activity.tab(R.id.navDashboard)
        // The switch is still on after leaving settings and coming back.
        assertTrue(magistrat().isChecked)
    }

    @Test
    fun thePromoRowOpensItsCode() {
        importSample(server)
        val settings = launch().tab(R.id.navSettings)
        settings.click("DNYMESTA27")
        // The dialog gets the code in its CODE argument.
        assertEquals("DNYMESTA27", (settings.childFragmentManager.findFragmentByTag("promo_dialog") as PromoDialog).requireArguments().getString("CODE"))
    }

    @Test
    fun theDebugRowsOpenTheirScreens() {
        val activity = launch()
        val settings = activity.tab(R.id.navSettings)
        settings.click(activity.getString(R.string.look_through_icons))
        assertTrue("share" in (activity.screen as IconListFragment).labels())
        activity.onBackPressed()
        settings.click(activity.getString(R.string.logger_fragment_title))
        assertTrue(activity.screen is LoggerFragment)
        activity.onBackPressed()
        settings.click(activity.getString(R.string.show_intro))
        assertTrue(activity.screen is TutorialTabFragment)
    }

    @Test
    fun theTutorialPagesLeadToTheDashboard() {
        // Two pages, the second with the extra true flag, are set before launch so the app starts
        // in the tutorial.
        c.onBoardingPages = listOf(OnBoardingPage("Vítejte", "První strana", null), OnBoardingPage("Notifikace", "Druhá strana", null, true))
        val activity = launch()
        val tutorial = activity.screen as TutorialTabFragment
        val button = tutorial.requireView().findViewById<AppCompatButton>(R.id.button)
        // The button reads Další until the last page, where it changes to Začít and its tap leads
        // to the dashboard.
        assertEquals("Další", button.text)
        button.performClick()
        idle()
        assertEquals(1, tutorial.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("Začít", button.text)
        button.performClick()
        idle()
        assertTrue(activity.screen is DashboardFragment)
    }

    @Test
    fun aSignedInUserRenamesThemselves() {
        val activity = launch()
        val profile = activity.tab(R.id.navProfile) as ProfileFragmentEmailNotVerified
        profile.click(activity.getString(R.string.log_in))
        // The login click starts an activity for result. Its request intent is then used to build
        // SignInActivity through Robolectric.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, request).setup().get()
        // Fills the EditTexts in view order with the email and then the name; zip stops at the
        // shorter list.
        signIn.window.decorView.findViewsOf(EditText::class.java).zip(listOf("jana@example.cz", "Jana")).forEach { (field, text) -> field.setText(text) }
        signIn.window.decorView.findViewsOf(Button::class.java).single().performClick()
        // Hands the sign-in activity's result code and data back to MainActivity as the answer to
        // the request.
        shadowOf(activity).receiveResult(request, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent)
        idle()
        assertEquals(activity.getString(R.string.successful_log_in), ShadowToast.getTextOfLatestToast())
        profile.requireView().findViewsOf(EditText::class.java).first().setText("Jana Nová")
        profile.click(activity.getString(R.string.save))
        // The save result is checked right after the click, with no idle in between.
        assertEquals(activity.getString(R.string.successfully_save), ShadowToast.getTextOfLatestToast())
        assertEquals("Jana Nová", FirebaseAuth.getInstance().currentUser?.displayName)
        profile.click(activity.getString(R.string.log_out))
        // Logging out also starts an activity for result. Answering it with RESULT_CANCELED and no
        // data still brings the profile back to its log-in state.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(activity.getString(R.string.log_in) in profile.labels())
    }

    @Test
    fun aLeftProfileIsLetGo() {
        val activity = launch()
        // Holds the profile only weakly, so after switching tabs nothing else may keep it alive.
        val profile = WeakReference(activity.tab(R.id.navProfile))
        activity.tab(R.id.navDashboard)
        // Runs up to 20 collections and stops as soon as the reference is cleared.
        repeat(20) { if (profile.get() != null) System.gc() }
        assertNull(profile.get())
    }

    @Test
    fun signInResultsAreToldToTheUser() {
        val profile = launch().tab(R.id.navProfile)
        // A cancel with no data reports an interrupted login. The same cancel with error
        // NO_NETWORK reports that there is no internet.
        profile.onActivityResult(BaseDynamicWidgetFragmentV2.RC_SIGN_IN, Activity.RESULT_CANCELED, null)
        assertEquals(profile.getString(R.string.logging_interrupt), ShadowToast.getTextOfLatestToast())
        profile.onActivityResult(BaseDynamicWidgetFragmentV2.RC_SIGN_IN, Activity.RESULT_CANCELED, Intent().putExtra("error", com.firebase.ui.auth.ErrorCodes.NO_NETWORK))
        assertEquals(profile.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theVideoScreenPlaysThePlaylistAndTogglesFullScreen() {
        // A controller is kept so the lifecycle can be driven later. No import is done, and the
        // playlist URL points at the local server.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.onLinkClicked("cityguide://video?url=${server.url}video/playlist.m3u8")
        idle()
        val player = (activity.screen as VideoFragment).requireView().findViewById<PlayerView>(R.id.video_view)
        assertNotNull(player.player)
        val icon = player.findViewById<ImageView>(R.id.exo_fullscreen_icon)
        // The fullscreen icon switches to landscape and then back to portrait on the next tap.
        icon.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        icon.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        player.player!!.seekTo(5000)
        // A pause, stop, restart and resume cycle must keep the position at 5000 ms.
        controller.pause().stop().restart().resume()
        assertEquals(5000L, player.player!!.currentPosition)
    }

    /**
     * Sets the /events answer to the given HTTP status and fills in the event name. It grants
     * READ_MEDIA_IMAGES and answers the photo picker with a content URI whose stream is
     * registered. Then it sends the form and waits for a toast.
     */
    private fun sendEvent(status: Int): MainActivity {
        c.clientBaseUrl = server.url
        server.answers["/events"] = status to "{}"
        val activity = launch()
        activity.onLinkClicked("cityguide://event")
        idle()
        val form = activity.screen as EventFragment
        form.requireView().findViewsOf(EditText::class.java).first().setText("Jarmark")
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        form.click(activity.getString(R.string.add_photo))
        val photo = Uri.parse("content://photos/1")
        shadowOf(activity.contentResolver).registerInputStream(photo, "JPEG".byteInputStream())
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        idle()
        form.click(activity.getString(R.string.send))
        idleUntil { ShadowToast.shownToastCount() > 0 }
        // The posted body must contain the typed name and the photo part named photo.jpg.
        assertTrue(server.posted["/events"]!!.run { contains("Jarmark") && contains("photo.jpg") })
        return activity
    }

    @Test
    fun aSentEventLeavesTheForm() {
        val activity = sendEvent(200)
        assertEquals(activity.getString(R.string.sent), ShadowToast.getTextOfLatestToast())
        // On status 200 the form closes and the app returns to the dashboard.
        assertTrue(activity.screen is DashboardFragment)
    }

    @Test
    fun aRefusedEventKeepsTheForm() {
        val activity = sendEvent(400)
        assertEquals(activity.getString(R.string.failed_to_send_defect), ShadowToast.getTextOfLatestToast())
        // On status 400 the failure toast shows and the form stays open.
        assertTrue(activity.screen is EventFragment)
    }

    @Test
    fun anUnknownLinkShowsTheErrorScreen() {
        val activity = launch()
        activity.onLinkClicked("cityguide://nowhere")
        idle()
        // The error screen's only label is the error string.
        assertEquals(listOf(activity.getString(R.string.error)), (activity.screen as ErrorFragment).labels())
    }
}
