/*
 * Observes an event submission response. On success it reports true through sended, leaves the
 * screen and toasts a sent message. Otherwise it toasts a failure.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse

import okhttp3.ResponseBody

internal class EventSendObserver(private val outer: EventDefaultEventsFragment, private val sended: (success: Boolean) -> Unit) : Observer<ApiResponse<ResponseBody>> {
    override fun onChanged(response: ApiResponse<ResponseBody>?) {
        // Null and error responses both fall into the else branch, and sended is not called for
        // them.
        when (response) {
            is ApiSuccessResponse ->
                //show thanks message
                run {
                    sended(true)
                    outer.fragment.activity?.onBackPressed()
                    appContext.toast(appContext.getString(R.string.sent))
                }
            else ->
                appContext.toast(appContext.getString(R.string.failed_to_send_defect))
        }
        // Loading is hidden after either outcome.
        outer.w.hideLoading()
    }
}
