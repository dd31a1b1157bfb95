// Stand-in for the maker's et_kutils library, which is not available: the screen of a widget list, written from its callers.
package cz.jalmevel.et_kutils.widgetBase

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cz.jalmevel.et_kutils.R

/** Builds a list (inside a pull-to-refresh layout) with a loading spinner and hands it the adapter. */
open class BaseWidgetProvider2 {
    var context: Context? = null
    var rootView: View? = null
    var recyclerView: RecyclerView? = null
    var swipeLayout: SwipeRefreshLayout? = null
    var adapter: MyDynamicWidgetRecyclerAdapter? = null
    var layoutManager: RecyclerView.LayoutManager? = null
    private var progressBar: ProgressBar? = null

    open fun createAdapter(): MyDynamicWidgetRecyclerAdapter? = null

    /** Hook run after the views exist and before the layout manager and adapter are set. */
    open fun initAdditional() {}

    /** Called when the screen is ready for its data. */
    open fun loadData() {}

    /** A screen that comes back from the back stack gets the same list again, its rows, scroll and swipe kept. */
    fun createView(context: Context): View {
        rootView?.let { kept ->
            (kept.parent as? ViewGroup)?.removeView(kept)
            return kept
        }
        this.context = context
        val list = RecyclerView(context)
        recyclerView = list
        swipeLayout = SwipeRefreshLayout(context).apply {
            isEnabled = false
            addView(list)
        }
        progressBar = ProgressBar(context).apply {
            id = R.id.progressBar
            visibility = View.GONE
        }
        rootView = FrameLayout(context).apply {
            addView(swipeLayout)
            addView(progressBar, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }
        adapter = createAdapter()
        layoutManager = LinearLayoutManager(context)
        initAdditional()
        list.layoutManager = layoutManager
        list.adapter = adapter
        return rootView!!
    }

    fun showLoading() {
        progressBar?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        progressBar?.visibility = View.GONE
        swipeLayout?.isRefreshing = false
    }

    /** Pull-to-refresh runs the action. */
    fun swipeToRefresh(action: () -> Unit) {
        swipeLayout?.isEnabled = true
        swipeLayout?.setOnRefreshListener { action() }
    }
}
