/*
 * Callbacks and observers that a list screen (ListFragmentFinal) hands to its pull-to-refresh,
 * data import, filter and swipe handling, plus the filter dialog. Swipe deletion runs in three
 * steps: SwipeToDeleteCallback lets only item rows be swiped, SwipeDeleteAction takes the row and
 * the separator after it out of the adapter's data, and UndoSnackbarAction puts the same pair back
 * at that position. The filter dialog edits the filterPrefs of the parent's sectionViewModel, and
 * ChipsFilterObserver shows a FilterPrefs value as chips at the top of the list.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.widget.ChipsWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import timber.log.Timber

/** Pull-to-refresh imports the UPDATE control's url again. */
internal class PrepareUpdateRefreshAction(private val url: String, private val fragment: ListFragmentFinal) : () -> Unit {
    override fun invoke() = fragment.importNewData(url)
}

/**
 * Ends the loading that the import started. When an error code or a message came back, it also
 * toasts the error code; on success both are null and only the loading ends.
 */
internal class ImportNewDataCallback(private val fragment: ListFragmentFinal) : (Int?, String?) -> Unit {
    override fun invoke(errorCode: Int?, errorMessage: String?) {
        fragment.hideLoading()
        if (errorCode != null || !errorMessage.isNullOrBlank()) appContext.toast(appContext.getString(R.string.xml_error_INT_ARG, errorCode))
    }
}

/**
 * Only logs the exception through Timber and shows nothing to the user.
 */
internal object ImportNewDataFailure : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Timber.e(error)
}

/** Offers the filter control's options that the sections' items use. */
internal class PrepareFilterObserver(val fragment: ListFragmentFinal, val filterControl: ControlFull) : Observer<List<SectionFull>> {
    override fun onChanged(sections: List<SectionFull>?) {
        // Collects the distinct option values of every item in every section, so a value used by
        // several items counts once; a null list gives an empty set.
        val usedValues = sections.orEmpty().flatMap { it.items }.flatMap { it.optionValues() }.toSet()
        // Hands that set to a FilterOptionsObserver and at once feeds it the same values as a
        // list.
        FilterOptionsObserver(this, usedValues).onChanged(usedValues.toList())
    }
}

/** Shows a chip for each chosen filter option, above the list. */
internal class ChipsFilterObserver(private val fragment: ListFragmentFinal) : Observer<FilterPrefs?> {
    override fun onChanged(prefs: FilterPrefs?) {
        val chips = prefs?.chips().orEmpty()
        // One ChipsWidget is made per fragment and kept in chipsWidget, so later changes reuse it.
        val widget = fragment.chipsWidget ?: ChipsWidget(fragment).also { fragment.chipsWidget = it }
        widget.list = chips.toMutableList()
        // Removing before adding keeps the widget in the model at most once; with no chosen
        // options it stays out, so the chips row disappears.
        fragment.model.remove(widget)
        if (chips.isNotEmpty()) fragment.model.add(0, widget)
        fragment.w.adapter?.updateDataUsingDiff(fragment.model)
    }
}

/**
 * Orders options by ascending sortIndex. An option without one counts as Int.MAX_VALUE and so goes
 * after every indexed option, e.g. 2, 7, then null.
 */
internal class SortedByComparator : Comparator<Option> {
    override fun compare(first: Option, second: Option) = compareValues(first.sortIndex ?: Int.MAX_VALUE, second.sortIndex ?: Int.MAX_VALUE)
}

/** Item rows can be swiped away. */
internal class SwipeToDeleteCallback(private val action: SwipeDeleteAction) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * No drag directions are passed to the constructor, so a move is never accepted.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    /**
     * Only ListItemWidgetV2 rows get the left and right swipe; separators, chips and any other row
     * get 0. A holder with no adapter position (-1) finds no row and also gets 0.
     */
    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (action.adapter.data.getOrNull(viewHolder.adapterPosition) is ListItemWidgetV2) super.getSwipeDirs(recyclerView, viewHolder) else 0

    /**
     * Hands the swiped row's position to SwipeDeleteAction.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = action(viewHolder.adapterPosition)
}

/** Takes the row at the position and the separator after it out of the list, and offers to undo. */
internal class SwipeDeleteAction(val adapter: MyDynamicWidgetRecyclerAdapter, private val fragment: ListFragmentFinal) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // The cast expects an item row here, which getSwipeDirs ensures for any row that can be
        // swiped.
        val widget = adapter.data.removeAt(position) as ListItemWidgetV2
        // After the first removal the separator has moved up to the same index, so the same
        // position is used again; e.g. swiping row 4 removes the old rows 4 and 5. This relies on
        // each item row being followed by a SpaceWidget.
        val separator = adapter.data.removeAt(position) as SpaceWidget
        // Both rows are reported as one range so the view matches the data.
        adapter.notifyItemRangeRemoved(position, 2)
        fragment.showUndoSnackbar(adapter, widget, position, separator)
    }
}

/**
 * The undo action for one swipe deletion; it keeps the removed row, its separator and the index
 * they stood at.
 */
internal class UndoSnackbarAction(
    private val widget: ListItemWidgetV2,
    private val adapter: MyDynamicWidgetRecyclerAdapter,
    private val position: Int,
    private val separator: SpaceWidget
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Puts the row and then the separator back at the old index, in their original order.
        adapter.data.addAll(position, listOf(widget, separator))
        adapter.notifyItemRangeInserted(position, 2)
    }
}

/** Lets the user choose the filter options of the list it belongs to; the choice is saved for the section. */
class FilterDialogFragmentFinal : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog must be a child of a ListFragmentFinal, or this cast fails.
        val viewModel = (parentFragment as ListFragmentFinal).sectionViewModel
        val options = viewModel.filterOptions.value.orEmpty()
        // A mutable copy of the saved selection. The checkboxes change only this copy, so
        // cancelling leaves the saved filter as it was.
        val chosen = viewModel.filterPrefs.value?.selected.orEmpty().toMutableSet()
        // Each option's name is a row, checked when its value is in the selection. Ticking a row
        // adds or removes that value, and an option with a null value changes nothing. Only OK
        // builds a new FilterPrefs for the section guid from the arguments, saves it and posts it
        // to the view model.
        return AlertDialog.Builder(requireContext(), R.style.FilterDialogTheme)
            .setTitle(R.string.filter)
            .setMultiChoiceItems(options.map { it.name }.toTypedArray(), options.map { it.value in chosen }.toBooleanArray()) { _, index, checked ->
                options[index].value?.let { if (checked) chosen.add(it) else chosen.remove(it) }
            }
            .setPositiveButton(R.string.ok) { _, _ ->
                viewModel.filterPrefs.postValue(FilterPrefs(requireArguments().getLong(SECTION_GUID), chosen, options).also { it.save() })
            }
            .create().apply {
                // AlertDialog buttons exist only once the dialog is shown, so the OK text color
                // from the arguments is set in the show listener.
                setOnShowListener { getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(requireArguments().getInt(COLOR)) }
            }
    }

    companion object {
        private const val COLOR = "COLOR"
        private const val SECTION_GUID = "SECTION_GUID"

        /**
         * The color and section guid travel in the arguments, so they survive the fragment being
         * recreated.
         */
        fun newInstance(color: Int, sectionGuid: Long) =
            FilterDialogFragmentFinal().apply { arguments = bundleOf(COLOR to color, SECTION_GUID to sectionGuid) }
    }
}
