/*
 * When invoked as a plain function, builds and shows a delete confirmation AlertDialog for the
 * given EditorItem.
 */
package cz.jalmevel.cityguide.fragment

import androidx.appcompat.app.AlertDialog

import cz.jalmevel.cityguide.utils.EditorItem

internal class DeleteDialogAction(val editorItem: EditorItem, val fragment: DetailFragment) : () -> Unit {
    override fun invoke() {
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle("Smazat")
        builder.setMessage("Opravdu chcete smazat ${editorItem.title}")
        builder.setNegativeButton("Ne", CancelClickListener)
        // The negative button does nothing. The builder is passed on because DeleteOnClickListener
        // uses it as the receiver for its toasts.
        builder.setPositiveButton("Ano", DeleteOnClickListener(builder, this))
        builder.show()
    }

}
