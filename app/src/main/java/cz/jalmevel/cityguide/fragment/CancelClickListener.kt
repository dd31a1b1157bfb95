/*
 * Stateless dialog click handler that ignores the click, leaving dismissal to AlertDialog.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        //nothing..
    }
}
