/*
 * Shows a single red error text. showData builds a one-item MyDynamicWidgetListModel holding a
 * TextWidget with R.string.error and pushes it to w's adapter. The update is skipped when that
 * adapter is null.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class ErrorFragment : BaseDynamicWidgetFragmentV2() {
    companion object {
        fun newInstance(): ErrorFragment {
            return ErrorFragment()
        }
    }

    override fun showData() {
        val widgets = MyDynamicWidgetListModel()
        val text = TextWidget().apply {
            text = appContext.getString(R.string.error)
            textColorRes = R.color.rotherRed
        }
        widgets.add(text)
        w.adapter?.updateData(widgets)
    }
}
