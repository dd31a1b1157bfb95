/*
 * Reports the outcome of a profile update task as a short toast on the application context, with
 * one message for success and one for failure, so it needs no fragment or activity.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext

object SaveResultListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Toast.makeText(appContext, appContext.getString(R.string.successfully_save), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(appContext, appContext.getString(R.string.unsuccessfully_save), Toast.LENGTH_SHORT).show()
        }
    }
}
