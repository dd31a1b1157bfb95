/*
 * Handles the positive button of the delete confirmation. It calls showLoading on the fragment's
 * w, asks CityguideClient.editorInstance to delete the item by id together with OneSignalUtils.id,
 * and observes the result once. A delete counts as done only when the response is an
 * ApiSuccessResponse whose body carries errorCode 200; then it toasts and leaves the screen. Any
 * other outcome hides loading and shows a long error toast.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorErrorResponse
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse

internal class DeleteOnClickListener(private val builder: AlertDialog.Builder, private val action: DeleteDialogAction) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        action.fragment.w.showLoading()
        // A null id skips the request, so no toast or navigation follows.
        action.editorItem.id?.let {
            CityguideClient.editorInstance.deleteItem(action.editorItem.id, OneSignalUtils.id).observeOnce(Observer<ApiResponse<EditorErrorResponse>> { response ->
                if (response !is ApiSuccessResponse) {
                    action.fragment.w.hideLoading()
                    builder.toast("Do\u0161lo k nezn\u00e1m\u00e9 chyb\u011b a nepoda\u0159ilo se odstranit polo\u017eku. Kontaktujte, pros\u00edm, v\u00fdvoj\u00e1\u0159e nebo akci opakujte pozd\u011bji.", Toast.LENGTH_LONG)
                    return@Observer
                }
                // A transport-level success can still carry a non-200 errorCode in its body, and
                // that is treated as a failure.
                if (response.body.errorCode == 200) {
                    builder.toast("\u00dasp\u011b\u0161n\u011b smaz\u00e1no")
                    // Loading is not hidden here, since the fragment is left through the back
                    // press.
                    action.fragment.activity?.onBackPressed()
                } else {
                    action.fragment.w.hideLoading()
                    builder.toast("Do\u0161lo k nezn\u00e1m\u00e9 chyb\u011b a nepoda\u0159ilo se odstranit polo\u017eku. Kontaktujte, pros\u00edm, v\u00fdvoj\u00e1\u0159e nebo akci opakujte pozd\u011bji.", Toast.LENGTH_LONG)
                }
            })
        }
    }
}
