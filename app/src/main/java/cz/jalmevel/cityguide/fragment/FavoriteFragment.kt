/*
 * Loads the items whose guids are stored as favorites in CityguidePrefs from the database and
 * hands them to FavoriteItemsObserver under the title from R.string.favourite.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext

class FavoriteFragment: BaseDynamicWidgetFragmentV2() {
    override var sectionTitle: String = appContext.getString(R.string.favourite)

    /**
     * The favorite guids are copied at call time, so favorites changed later are only picked up by
     * another showData call.
     */
    override fun showData() {
        // The result is observed with this fragment as lifecycle owner.
        App.database.itemDao().loadByGuids(CityguidePrefs.favoriteItems.toList()).observe(this, FavoriteItemsObserver(this))
    }

}
