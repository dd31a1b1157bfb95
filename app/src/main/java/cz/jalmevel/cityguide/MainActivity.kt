/*
 * Hosts every screen in one container, with a toolbar and a bottom navigation that each screen
 * sets through showToolbar, showBigToolbar, handleBottomNavigation and the status bar helpers.
 * Navigation goes through the shared Navigator. The bottom tabs replace the whole back stack,
 * while links and item details stack on top. A fresh start opens either the tutorial, only once,
 * or the dashboard. Back presses go first to the screen shown, which may handle them itself.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.firebase.ui.auth.AuthUI
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.FavoriteFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

/** The app's one activity: a toolbar, the screen container and the bottom navigation. */
class MainActivity : AppCompatActivity() {
    val navigator = Navigator(this)
    private val toolbar get() = findViewById<Toolbar>(R.id.toolbar)
    private val bottomNavigation get() = findViewById<BottomNavigationView>(R.id.bottomNavigation)
    /**
     * The layout's toolbar height, saved in onCreate so that showToolbar can undo the height that
     * showBigToolbar sets.
     */
    private var toolbarHeight = 0

    /** The height of a display cutout at the top, or 0. */
    val cutoutInset: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.decorView.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0 else 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        toolbarHeight = toolbar.layoutParams.height
        // Each tab opens a root screen, so the back stack is cleared first. Returning true marks
        // the tab as selected.
        bottomNavigation.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.navDashboard -> navigator.navigateToDashboard()
                R.id.navFavorites -> navigator.navigate(FavoriteFragment(), false)
                R.id.navProfile -> navigator.navigate(ProfileFragmentEmailNotVerified(), false)
                else -> navigator.navigate(SettingsFragment(), false)
            }
            true
        }
        // After a recreation the fragment manager restores the shown screen, so no start screen is
        // opened again.
        if (savedInstanceState != null) return
        // The tutorial opens on the first start only.
        val preferences = getPreferences(MODE_PRIVATE)
        if (!c.onBoardingPages.isNullOrEmpty() && !preferences.getBoolean(TUTORIAL_SHOWN, false)) {
            // The flag is saved before the tutorial opens, so leaving the tutorial early still
            // counts as shown.
            preferences.edit().putBoolean(TUTORIAL_SHOWN, true).apply()
            navigator.navigate(TutorialTabFragment.newInstance(), false)
        } else {
            navigator.navigateToDashboard()
        }
    }

    override fun onBackPressed() {
        val screen = supportFragmentManager.findFragmentById(R.id.container)
        // A screen that handles back itself stops the activity from popping the back stack.
        if ((screen as? BaseDynamicWidgetFragmentV2)?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return true
    }

    /** The back arrow shows only when there is a screen to go back to. */
    fun showToolbar(color: Int = getETColor(this, R.color.colorPrimary), title: String, showBackButton: Boolean) {
        // Restores the normal height after a big toolbar was shown.
        toolbar.layoutParams = toolbar.layoutParams.apply { height = toolbarHeight }
        toolbar.setBackgroundColor(color)
        supportActionBar?.apply {
            show()
            this.title = title
            // Root screens have no back stack entries, so they show no arrow even when
            // showBackButton is true.
            setDisplayHomeAsUpEnabled(showBackButton && supportFragmentManager.backStackEntryCount > 0)
        }
    }

    /** A toolbar heightDp high over the picture, with the title only when showTitle. */
    fun showBigToolbar(color: Int, title: String, showBackButton: Boolean, heightDp: Int, imageRes: Int?, elevation: Int, showTitle: Boolean) {
        showToolbar(color, if (showTitle) title else "", showBackButton)
        // Set after showToolbar, which has just reset the height. A given imageRes replaces the
        // plain colour background.
        toolbar.layoutParams = toolbar.layoutParams.apply { height = getDp(heightDp) }
        imageRes?.let { toolbar.setBackgroundResource(it) }
        toolbar.elevation = elevation.toFloat()
    }

    fun hideToolbar() {
        supportActionBar?.hide()
    }

    fun handleBottomNavigation(show: Boolean) {
        bottomNavigation.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun hideStatusBar(hide: Boolean) {
        if (hide) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @Suppress("DEPRECATION")
    fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    fun onLinkClicked(url: String) = navigator.navigate(url)

    /**
     * Items whose parent section has a colour open their detail in that colour; the others use
     * DetailFragment's default.
     */
    fun navigateToItemDetail(item: ItemFull, fromMap: Boolean = false) = navigator.navigate(
        item.parentSectionBrief?.colorInt()?.let { DetailFragment.newInstance(itemFull = item, sectionColor = it, fromMap = fromMap) }
            ?: DetailFragment.newInstance(itemFull = item, fromMap = fromMap)
    )

    fun requestLocationPermissionForGeofencing() {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        // Asks only when fine location is not granted yet; RC_LOCATION tags the request.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), RC_LOCATION)
        }
    }

    /** Opens the sign-in screen, whose result goes to the screen shown. */
    fun showLoginFragment() {
        // Started from the fragment, so the fragment's onActivityResult receives the sign-in
        // result under RC_SIGN_IN. With no screen in the container, nothing opens.
        supportFragmentManager.findFragmentById(R.id.container)
            ?.startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().build(), BaseDynamicWidgetFragmentV2.RC_SIGN_IN)
    }

    companion object {
        private const val TUTORIAL_SHOWN = "tutorial_shown"
        private const val RC_LOCATION = 9002
    }
}
