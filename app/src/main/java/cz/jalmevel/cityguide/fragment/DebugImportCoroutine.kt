/*
 * Imports data from one URL chosen in SettingsFragment's debug menu through
 * CityguidePreparatorRepository.importCustomUrl and reports the outcome back through that
 * fragment. run itself does not suspend; SettingsFragment calls it from a coroutine on the main
 * dispatcher after showing the loading indicator, which this callback hides.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showOkDialog

internal class DebugImportCoroutine(private val fragment: SettingsFragment, private val url: String) {

    fun run() {
        Toast.makeText(appContext, appContext.getString(R.string.importing) + " " +  url, Toast.LENGTH_SHORT).show()

        val repository = CityguidePreparatorRepository()
        repository.importCustomUrl(url, fragment.requireActivity(), { errorCode, errorMessage ->
            fragment.hideLoading()

            // A non-null error code or a non-blank message counts as failure and opens an OK
            // dialog; success also requests location permission for geofencing.
            if (errorCode != null || !errorMessage.isNullOrBlank()) {
                fragment.activity?.let {
                    it.showOkDialog(appContext.getString(R.string.xml_error_INT_ARG, errorCode), errorMessage.toString())
                }
            } else {
                Toast.makeText(appContext, appContext.getString(R.string.importing_success), Toast.LENGTH_SHORT).show()
                (fragment.activity as? MainActivity)?.requestLocationPermissionForGeofencing()
            }
        }, { })
    }
}
