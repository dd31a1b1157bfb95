/*
 * Screen for adding an event, which hosts an EventDefaultEventsFragment and forwards lifecycle,
 * back-press, data, activity-result and permission callbacks to it. The delegate receives this
 * fragment twice, along with w and c.eventsCategories. Every forwarded call runs on that single
 * delegate instance. Implementing EasyPermissions.PermissionCallbacks lets the delegate get
 * granted and denied results routed through this fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.events.DefaultEventsFragment

import pub.devrel.easypermissions.EasyPermissions

class EventFragment : BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks {
    companion object {
        fun newInstance(): EventFragment {
            return EventFragment()
        }
    }

    /**
     * Created when the fragment object is constructed, before onCreate runs, so it captures w as
     * it stands at that moment.
     */
    val defaultEventFragment: DefaultEventsFragment = EventDefaultEventsFragment(this, this, w, c.eventsCategories)

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // This replaces any title the base set before the toolbar is shown. When the activity is
        // not a MainActivity, both calls below are skipped.
        sectionTitle = appContext.getString(R.string.add_event)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultEventFragment.onCreate()
    }

    override fun onBackPressed(): Boolean {
        return defaultEventFragment.onBackPressed()
    }

    override fun showData() {
        defaultEventFragment.showData()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        defaultEventFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        defaultEventFragment.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The delegate writes its state into outState before the base saves, so both end up in the
     * same bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        defaultEventFragment.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        defaultEventFragment.onActivityCreated(savedInstanceState)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        defaultEventFragment.onPermissionsDenied(requestCode, perms)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        defaultEventFragment.onPermissionsGranted(requestCode, perms)
    }
}
