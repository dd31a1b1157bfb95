package cz.jalmevel.cityguide.fragment

import android.app.ActivityManager
import android.content.Context
import android.view.View
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Empties the database; the loading shown for it ends on the main thread. */
suspend fun clearDatabaseCoroutine(fragment: SettingsFragment) {
    App.database.clearAllTables()
    CityguidePrefs.contentUrl = null
    App.contentUrl.postValue(null)
    withContext(Dispatchers.Main) { fragment.hideLoading() }
}

/** Clears all the app's data, as the system's settings would. */
val clearAppDataListener: () -> Unit = {
    (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
}

/** The version row tells where the content in use comes from. */
fun TextWidget.versionClickListener(fragment: SettingsFragment, url: String) = View.OnClickListener {
    fragment.activity?.showOkDialog(text.substringBefore('\n'), url)
}
