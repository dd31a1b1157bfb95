package cz.jalmevel.cityguide.utils

import android.content.Context
import cz.jalmevel.cityguide.App
import cz.jalmevel.et_kutils.appContext

/** What the app keeps on the device: favourites, opened items, the dashboard order and data sources. */
object CityguidePrefs {
    private const val FAVORITES = "favorites"
    private const val OPENED = "opened"
    private const val DASHBOARD = "dashboard"
    private const val TEST_URLS = "test_urls"
    private const val CONTENT_URL = "content_url"

    private val prefs get() = appContext.getSharedPreferences("cityguide", Context.MODE_PRIVATE)

    private fun guids(key: String) = prefs.getStringSet(key, emptySet())!!.mapNotNull { it.toLongOrNull() }.toSet()

    private fun changeGuids(key: String, change: MutableSet<Long>.() -> Unit) =
        prefs.edit().putStringSet(key, guids(key).toMutableSet().apply(change).map { it.toString() }.toSet()).apply()

    val favoriteItems: Set<Long> get() = guids(FAVORITES)

    fun addFavoriteItem(guid: Long) = changeGuids(FAVORITES) { add(guid) }

    fun removeFavoriteItem(guid: Long) = changeGuids(FAVORITES) { remove(guid) }

    val openedItems: Set<Long> get() = guids(OPENED)

    fun itemOpened(vararg guid: Long) = changeGuids(OPENED) { addAll(guid.toList()) }

    /** Saved dashboard positions by section guid. */
    fun loadDashboardMap(): Map<Long, Int> = prefs.getString(DASHBOARD, "")!!.split(',')
        .mapNotNull { entry -> entry.split(':').takeIf { it.size == 2 }?.let { it[0].toLong() to it[1].toInt() } }
        .toMap()

    fun saveDashboardMap(positions: Map<Long, Int>) =
        prefs.edit().putString(DASHBOARD, positions.entries.joinToString(",") { "${it.key}:${it.value}" }).apply()

    /** Data sources added in the debug settings. */
    val testXmlUrls: List<String> get() = prefs.getString(TEST_URLS, "")!!.lines().filter { it.isNotBlank() }

    fun addTestXmlUrl(url: String) = prefs.edit().putString(TEST_URLS, (testXmlUrls + url).joinToString("\n")).apply()

    var contentUrl: String?
        get() = prefs.getString(CONTENT_URL, null)
        set(value) = prefs.edit().putString(CONTENT_URL, value).apply()
}

object CityguidePrefsCache {
    /** Counts every item the section now has as read. */
    fun setSectionReadNow(sectionGuid: Long) =
        CityguidePrefs.itemOpened(*App.database.itemDao().guidsInSection(sectionGuid).toLongArray())
}
