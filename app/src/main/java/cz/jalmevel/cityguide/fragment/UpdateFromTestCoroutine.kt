/*
 * Applies an update from the given URL through CityguidePreparatorRepository.importCustomUrl and
 * reports through SettingsFragment. The completion callback hides the fragment's loading
 * indicator, then shows either an error dialog or a done toast.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showOkDialog

internal class UpdateFromTestCoroutine(private val fragment: SettingsFragment, private val testDiffUrl: String) {

    fun run() {
        Toast.makeText(appContext, appContext.getString(R.string.updating_from_STRING_ARG, testDiffUrl), Toast.LENGTH_SHORT).show()

        val repository = CityguidePreparatorRepository()
        repository.importCustomUrl(testDiffUrl, fragment.requireActivity(), { errorCode, errorMessage ->
            fragment.hideLoading()

            // Failure is any non-null error code or non-blank message. Unlike
            // DebugImportCoroutine, success requests no location permission.
            if (errorCode != null || !errorMessage.isNullOrBlank()) {
                fragment.activity?.let {
                    it.showOkDialog(appContext.getString(R.string.xml_error_INT_ARG, errorCode), errorMessage.toString())
                }
            } else {
                Toast.makeText(appContext, appContext.getString(R.string.updating_done), Toast.LENGTH_SHORT).show()
            }
        }, { })
    }

}
