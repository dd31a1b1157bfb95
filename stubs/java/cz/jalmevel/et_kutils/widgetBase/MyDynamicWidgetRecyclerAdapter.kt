// Stand-in for the maker's et_kutils library, which is not available: the adapter that shows widgets, written from its callers.
package cz.jalmevel.et_kutils.widgetBase

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class MyDynamicWidgetListModel : ArrayList<MyDynamicWidget>()

/** Holds what widgets need from their screen; none of the widgets here needs more than the activity. */
class MyMapperContext

/** Each widget makes its own view, so every widget is a view type of its own. */
open class MyDynamicWidgetRecyclerAdapter(val activity: FragmentActivity, val mapperContext: MyMapperContext) :
    RecyclerView.Adapter<MyDynamicWidget.DynamicViewHolder>() {

    var data: MutableList<MyDynamicWidget> = ArrayList()

    fun updateData(model: MyDynamicWidgetListModel) {
        data = ArrayList(model)
        notifyDataSetChanged()
    }

    /** Only the widgets that came or went are updated; a widget is the same when it is the same object. */
    fun updateDataUsingDiff(model: MyDynamicWidgetListModel) {
        val old = data
        data = ArrayList(model)
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = data.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] === data[newPosition]
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = false
        }).dispatchUpdatesTo(this)
    }

    fun updateWidget(widget: MyDynamicWidget) {
        data.indexOf(widget).takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    override fun getItemCount() = data.size

    override fun getItemViewType(position: Int) = data[position].viewType

    /** A widget's view is as wide as the list unless the widget says otherwise. */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyDynamicWidget.DynamicViewHolder {
        val view = data.first { it.viewType == viewType }.createView(activity, parent)
        view.layoutParams = view.layoutParams ?: RecyclerView.LayoutParams(-1, -2)
        return MyDynamicWidget.DynamicViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyDynamicWidget.DynamicViewHolder, position: Int) {
        data[position].run {
            bind(holder)
            if (paddingLeftPx or paddingTopPx or paddingRightPx or paddingBottomPx != 0) {
                holder.itemView.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx)
            }
            onClickListener?.let { holder.itemView.setOnClickListener(it) }
        }
    }
}
