/*
 * Receives the loaded ItemFull for DetailFragment and decides whether POIs must be fetched before
 * rendering.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.et_kutils.appContext

internal class ItemObserver(val fragment: DetailFragment) : Observer<ItemFull> {
    override fun onChanged(full: ItemFull?) {
        // A null item means the content is unavailable, so it toasts and leaves the screen.
        full ?: run {
            Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
            fragment.activity?.onBackPressed()
            return
        }
        // Only the first POIS attribute is used, read as a comma-separated list; "a, b" becomes
        // ["a", "b"].
        val itemPoiUrlsToLoad = full.extractAttrs(AttributeType.POIS).firstOrNull()?.value?.split(',')?.map { it.trim() }
        if (itemPoiUrlsToLoad.isNullOrEmpty()) {
            fragment.logic(full)
            return
        }
        // The URLs go to the view model, and PoisObserver continues with this full item once the
        // POIs arrive.
        fragment.viewModel.itemPoisUrls.postValue(itemPoiUrlsToLoad)
        fragment.viewModel.itemPois.observe(fragment, PoisObserver(this, full))
    }
}
