/*
 * Sets up process-wide state once the app starts: the flavour configuration c, Timber logging
 * through LoggerTree, the Room database and the live content url. Other code reads App.database
 * and App.contentUrl directly, so both exist only after onCreate has run.
 */
package cz.jalmevel.cityguide

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.preparator.CityguideDatabase
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext
import timber.log.Timber

/** The flavour's configuration. */
lateinit var c: Config

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this
        c = eu.dordetix.app.Config()
        Timber.uprootAll()
        Timber.plant(LoggerTree)
        // allowMainThreadQueries lets DAO calls run on the UI thread, as Navigator and
        // SectionWidgetFragment make them.
        database = Room.databaseBuilder(this, CityguideDatabase::class.java, "cityguide.db").allowMainThreadQueries().build()
        contentUrl = MutableLiveData(CityguidePrefs.contentUrl)
    }

    companion object {
        lateinit var database: CityguideDatabase
        lateinit var contentUrl: MutableLiveData<String>
    }
}

/** Keeps the app's log lines for the logger screen. */
object LoggerTree : Timber.DebugTree() {
    val lines = ArrayList<String>()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Priority minus VERBOSE indexes the letters, so WARN (5) minus VERBOSE (2) gives 3, which
        // is 'W'. The lock guards lines across logging threads.
        synchronized(lines) { lines.add("${"VDIWEA"[(priority - Log.VERBOSE).coerceIn(0, 5)]} $tag: $message") }
        super.log(priority, tag, message, t)
    }
}
