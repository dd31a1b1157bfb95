/*
 * Base classes for MainActivity's screens. BaseFragment has each screen set the toolbar and bottom
 * navigation once the activity exists. BaseDynamicWidgetFragmentV2 builds its view from the widget
 * provider w, whose loadData calls back into showData, and it keeps the options menu so that
 * screens can add toolbar items. SectionWidgetFragment loads its section by the guid in its
 * arguments and turns the section's title, colour and controls into the screen's title, colour and
 * toolbar items. Order: onCreate, onCreateView, onActivityCreated (prepareNavigation, then
 * w.loadData), and onCreateOptionsMenu whenever the menu is built.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.Navigator
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

/** A screen of MainActivity; prepareNavigation sets up the toolbar and bottom navigation for it. */
abstract class BaseFragment : Fragment() {
    /**
     * Null when the screen is not attached to a MainActivity.
     */
    val navigator: Navigator? get() = (activity as? MainActivity)?.navigator

    open fun prepareNavigation(activity: FragmentActivity) {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        prepareNavigation(requireActivity())
    }
}

/** A screen made of a widget list, which w shows; showData fills it once the screen is ready. */
abstract class BaseDynamicWidgetFragmentV2 : BaseFragment() {
    /**
     * These defaults read appContext during construction, so App.onCreate must have set it first.
     */
    open var sectionTitle: String = appContext.getString(R.string.app_name)
    var sectionColor: Int = getETColor(appContext, R.color.colorPrimary)
    var sectionColorDark: Int? = null
    open val w: BaseWidgetProvider2 = FragmentWidgetProvider(this)
    /**
     * Scoped to this fragment, so each screen has its own CityguideViewModel.
     */
    val viewModel: CityguideViewModel by lazy { ViewModelProviders.of(this).get(CityguideViewModel::class.java) }
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        w.createView(requireContext())

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after super, which has already called prepareNavigation, so showData finds the
        // toolbar set up.
        w.loadData()
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        // The status bar takes the section's dark colour when it is set, otherwise the theme's
        // dark primary colour.
        activity.window.statusBarColor = sectionColorDark ?: getETColor(activity, R.color.colorPrimaryDark)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Kept for createMenuItem, which adds nothing until the menu exists; SectionWidgetFragment
        // adds its control items right after this call.
        this.menu = menu
    }

    open fun showData() {}

    /** True when the screen handled back itself. */
    open fun onBackPressed(): Boolean = false

    /** A toolbar item; null before the toolbar's menu exists. */
    fun createMenuItem(text: String, drawable: Drawable, action: () -> Unit): MenuItem? = menu?.add(text)?.apply {
        icon = drawable
        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Returning true marks the click as consumed.
        setOnMenuItemClickListener { action(); true }
    }

    fun createBadgedMenuItem(itemText: String, drawable: Drawable, action: () -> Unit): MenuItem? = createMenuItem(itemText, drawable, action)

    companion object {
        const val RC_SIGN_IN = 9001
    }
}

/** The widget list of a screen: its adapter on the screen's activity, its data from the screen's showData. */
open class FragmentWidgetProvider(private val fragment: BaseDynamicWidgetFragmentV2) : BaseWidgetProvider2() {
    /**
     * Uses the fragment's activity, so the adapter can be created only while the fragment is
     * attached.
     */
    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter? = MyDynamicWidgetRecyclerAdapter(fragment.requireActivity(), MyMapperContext())

    override fun loadData() = fragment.showData()
}

class ProfileWidgetProvider(fragment: ProfileFragmentEmailNotVerified) : FragmentWidgetProvider(fragment)

/** The screen of a section, the one whose guid the arguments hold; its controls add toolbar items. */
abstract class SectionWidgetFragment : BaseDynamicWidgetFragmentV2() {
    val section: SectionFull by lazy {
        // Without arguments, or when loadFull finds nothing, the screen gets an empty SectionFull;
        // arguments without the key read as guid 0.
        arguments?.getLong(SECTION_GUID)?.let { App.database.sectionDao().loadFull(it) } ?: SectionFull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView and prepareNavigation, so the toolbar gets the section's title
        // and colour; a null title or colour keeps the default.
        section.title?.let { sectionTitle = it }
        section.colorInt()?.let { sectionColor = it }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Called after super has stored the menu, so createMenuItem can add the controls' items.
        handleControlsToolbar(section.controls)
    }

    open fun handleControlsToolbar(controls: List<ControlFull>) {}

    fun hideLoading() = w.hideLoading()

    companion object {
        const val SECTION_GUID = "SECTION_GUID"
    }
}
