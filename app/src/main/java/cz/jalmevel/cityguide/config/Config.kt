package cz.jalmevel.cityguide.config

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation
import cz.jalmevel.et_kutils.getDp

/** A flavour's settings; a flavour overrides what differs. The server urls are set by the flavour. */
open class Config {
    fun dp(value: Int): Int = getDp(value)

    open var settingsCategories: SettingsCategories = SettingsCategories(listOf("aplikace" to null, "verze" to null))
    open var preparatorUrl: String = ""
    open var iconSetList: List<String> = emptyList()
    open var surveysUrl: String = ""
    open var defaultRootUrl: String = ""
    open var clientBaseUrl: String = ""
    open var importDebugUrls: List<String> = emptyList()
    open var feelingsUrl: String = ""
    open var defaultLocation: DefaultLocation = DefaultLocation(50.08, 14.42, false)
    open var dashboard: Dashboard = Dashboard(100, 100, 3, dp(8), dp(8), 0)
    open var promoUrl: String = ""
    open var useOneSignalAuth: Boolean = false
    open var toolbarType: Int = 0
    open var showToolbarDefaultColor: Boolean = false
    open var hideFilterImage: Boolean = false
    open var tileBackgroundBitmapRes: Int? = null
    open var tileBackgroundBitmapMaskShape: Int = R.drawable.icon_square_rounded_00
    open var tileBackgroundShadowSize: Int = 0
    open var shareEnabled: Boolean = false
    open var iconBackgroundIconUrl: String? = null
    open var iconMapInset: List<Int> = emptyList()
    open var iconBackgroundInset: List<Int> = emptyList()
    open var iconInset: List<Int> = emptyList()
    open var useOldMapComponent: Boolean = false
    open var showFavorite: Boolean = true
    open var computeStatusBarColorDetail: Boolean = true
    open var eventsCategories: List<String> = emptyList()
    open var onBoardingPages: List<OnBoardingPage>? = null
    open var showOnlyUsedFilterOptions: Boolean = true
    open var bigToolbarOnlyDashboard: Boolean = false
    /** The height of the big toolbar in dp. */
    open var toolbarSize: Int = 120
    open var allowEditDashboard: Boolean = true
    /** The profile fields shown: "name", "email". */
    open var profileShowTypes: List<String>? = listOf("name", "email")
    open var tileBackgroundIconUrl: String = "assets://tile"
    open var bubbleXPercent: Float = 0.8f
    open var bubbleYPercent: Float = 0.2f
}

/** The settings rows in order, each a category name with its own data (a topic map, a Notifications) or null. */
class SettingsCategories(val map: List<Pair<String, Any?>>)

/** Push topics (key to label) under a title. */
class Notifications(val title: String, val topics: Map<String, String>)

/** A tutorial page; a notification page also lets the user switch push notifications on. */
class OnBoardingPage(val title: String, val text: String, val imageUrl: String?, val notification: Boolean = false)
