/*
 * Supplies this app's settings to a city-guide library by subclassing its Config and overriding
 * properties: settings categories, data and service endpoints, start location, dashboard layout,
 * toolbar choices and tile and icon styling. Every endpoint on the data server is built from one
 * private base string, so moving the host changes all of them together.
 */
package eu.dordetix.app

import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation

class Config : cz.jalmevel.cityguide.config.Config() {
    /**
     * Only the "notifikace" category carries a map, from topic keys to Czech display labels; the
     * other categories are paired with null.
     */
    override var settingsCategories:SettingsCategories =
        SettingsCategories(
            listOf(
                "notifikace" to mapOf(
                    "magistrat" to "magistrát",
                    "mo2" to "MO2",
                    "mo3" to "MO3",
                    "mo5" to "MO5",
                    "mo7" to "MO7",
                    "kalendar_akci" to "Kalendář akcí",
                    "uredni_deska" to "Úřední deska",
                    "ankety" to "Ankety"
                ),
                "promo" to null,
                "aplikace" to null,
                "debug" to null,
                "verze" to null

            )
        )
    /**
     * Kotlin runs property initializers in declaration order, so base and the two derived URLs
     * must stay above every property that interpolates them, or those properties would read null.
     */
    private val base = "https://dataserver.example"
    private val DATA_BASE_URL = "$base/data/city"
    private val SERVICES_BASE_URL = "$base/services/city"

    /**
     * This is also the first entry of importDebugUrls; the second entry is the same path under
     * "test".
     */
    override var preparatorUrl: String = "$DATA_BASE_URL/output/current/cs/database.xml"

    override var iconSetList:List<String> = listOf("thoseg", "2", "00", "1")

    override var surveysUrl = "$SERVICES_BASE_URL/surveys"

    override var defaultRootUrl = "https://www.city.example"

    override var clientBaseUrl = "$base/"

    /**
     * The first two entries follow DATA_BASE_URL, but the third is a fixed host and does not move
     * with base.
     */
    override var importDebugUrls: List<String> = listOf(
        "$DATA_BASE_URL/output/current/cs/database.xml",
        "$DATA_BASE_URL/test/output/current/cs/database.xml",
        "http://devhost.example/data.xml"
    )

    override var feelingsUrl = "http://maps.example/maps/feeling/"

    override var defaultLocation = DefaultLocation(
        50.037577,
        15.7583843,
        false
    )

    override var dashboard: Dashboard = Dashboard(
        dashboardIconWidth = 100,
        dashboardIconHeight = 100,
        dashboardWidthRows = 4,
        dashboardItemMarginTop = dp(8),
        dashboardItemMarginBottom = dp(8),
        dashboardIconPaddingLeft = 0
    )

    override var promoUrl = "$SERVICES_BASE_URL/promo"

    override var useOneSignalAuth: Boolean = true

    override var toolbarType = 2
    override var showToolbarDefaultColor = true

    override var hideFilterImage = true

    override var tileBackgroundBitmapRes:Int? = R.drawable.bg_dashboard
    override var tileBackgroundBitmapMaskShape:Int = R.drawable.icon_square_rounded_00
    override var tileBackgroundShadowSize:Int = 0
    override var shareEnabled: Boolean = false
    override var iconBackgroundIconUrl: String? = "assets://square_rounded?tint=E41E25"
    override var iconMapInset: List<Int> = listOf(dp(1), dp(1), dp(1), dp(1))
    override var iconBackgroundInset: List<Int> = listOf(dp(2))
    override var iconInset: List<Int> = listOf(dp(12))

    override var useOldMapComponent: Boolean = false

}
