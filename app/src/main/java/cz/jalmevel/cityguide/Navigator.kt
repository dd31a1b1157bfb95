package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EditorFragment
import cz.jalmevel.cityguide.fragment.ErrorFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FavoriteFragment
import cz.jalmevel.cityguide.fragment.IconListFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.fragment.LoggerFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.SectionWidgetFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.getETColor

/** Opens the app's screens in MainActivity's container. */
class Navigator(private val activity: MainActivity) {

    /** A screen on top of the current one, or, as a root screen, in place of all of them. */
    fun navigate(fragment: Fragment, addToBackStack: Boolean = true) {
        val manager = activity.supportFragmentManager
        // Pops every entry including the first, so the new screen becomes the only one and back
        // then leaves the app.
        if (!addToBackStack) manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        manager.beginTransaction().replace(R.id.container, fragment)
            .apply { if (addToBackStack) addToBackStack(null) }
            .commitAllowingStateLoss()
    }

    /**
     * A cityguide:// link opens a screen: dashboard, favorites, profile, settings, tutorial, event,
     * video?url=<playlist>, section/<guid>, item/<guid>; any other is the error screen. Links of
     * other schemes open in a custom tab.
     */
    fun navigate(url: String) {
        val uri = Uri.parse(url)
        // Any other scheme, https included, opens in a custom tab in the primary colour.
        if (uri.scheme != "cityguide") return ChromeTabUtils.launch(url, getETColor(activity, R.color.colorPrimary))
        val guid = uri.lastPathSegment?.toLongOrNull()
        // A section guid that the database does not know, or an item link without a number, falls
        // back to the error screen. The video screen takes its playlist from the url query
        // parameter, or opens empty without one.
        when (uri.host) {
            "dashboard" -> navigateToDashboard()
            "favorites" -> navigate(FavoriteFragment())
            "profile" -> navigate(ProfileFragmentEmailNotVerified())
            "settings" -> navigateToSettings()
            "tutorial" -> navigateToTutorial()
            "event" -> navigate(EventFragment.newInstance())
            "video" -> navigate(uri.getQueryParameter("url")?.let { VideoFragment.newInstance(it) } ?: VideoFragment())
            "section" -> guid?.let { App.database.sectionDao().load(it) }?.let { openSection(it) } ?: navigate(ErrorFragment.newInstance())
            "item" -> guid?.let { navigate(DetailFragment.newInstance(itemGuid = it)) } ?: navigate(ErrorFragment.newInstance())
            else -> navigate(ErrorFragment.newInstance())
        }
    }

    /** The screen the section's url names, or else its list. */
    fun openSection(section: SectionBrief) {
        val url = section.url
        if (!url.isNullOrBlank()) return navigate(url)
        // The list screen reads the guid back under SectionWidgetFragment.SECTION_GUID.
        navigate(ListFragmentFinal().apply { arguments = bundleOf(SectionWidgetFragment.SECTION_GUID to section.guid) })
    }

    /**
     * The dashboard is a root screen and clears the back stack.
     */
    fun navigateToDashboard() = navigate(DashboardFragment(), false)

    fun navigateToSettings() = navigate(SettingsFragment())

    fun navigateToTutorial() = navigate(TutorialTabFragment.newInstance())

    fun navigateToDebugIcon() = navigate(IconListFragment())

    fun navigateToLogger() = navigate(LoggerFragment())

    fun navigateToEditor(section: SectionBrief, item: EditorItem) = navigate(EditorFragment.newInstance(section, item))

    /** The map app shows the GPX path when there is one, otherwise the first located item. */
    fun navigateToSectionMapFragment(items: ArrayList<ItemFull>, title: String, sectionColor: Int = 0, path: String? = null) {
        val intent = if (path != null) {
            // A path the importer stored locally opens as a file uri; any other path is parsed as
            // given.
            val file = PreparatorUtils.getLocalFilePath(path)?.let { Uri.fromFile(java.io.File(it)) } ?: Uri.parse(path)
            Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/gpx+xml")
        } else {
            val item = items.firstOrNull { it.latitude != null && it.longitude != null }
            // Without a located item, the flavour's default location is used, labelled with the
            // screen title. Example: 50.08, 14.42 and the title Parks give
            // geo:50.08,14.42?q=50.08,14.42(Parks).
            val latitude = item?.latitude?.toDouble() ?: c.defaultLocation.latitude
            val longitude = item?.longitude?.toDouble() ?: c.defaultLocation.longitude
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(item?.title ?: title)})"))
        }
        // startSafe launches the intent; the device may have no app for geo or gpx data.
        IntentUtils.startSafe(activity, intent)
    }
}
