/*
 * Toggles whether one item is a favourite. It updates the stored favourites in CityguidePrefs,
 * swaps the fragment's menu icon to match, and offers an undo snackbar whose action reverses both
 * steps.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext

internal class DetailFragmentFavoriteLambda constructor(
    private val itemGuid: Long,
    private val favoriteIconFalse: Drawable,
    private val favoriteIconTrue: Drawable,
    private val fragment: DetailFragment
) : () -> Unit {
    override fun invoke() {
        // Membership in favoriteItems at the moment of the click decides the direction. For
        // example, if guid 42 is stored, the click removes it and the undo action adds it back.
        if (CityguidePrefs.favoriteItems.contains(itemGuid)) {
            CityguidePrefs.removeFavoriteItem(itemGuid)

            // favItem is null-safe: with no menu item, only the stored preference changes.
            fragment.favItem?.icon = favoriteIconFalse

            fragment.showUndoSnackbar(appContext.getString(R.string.remove_from_fav)) {
                CityguidePrefs.addFavoriteItem(itemGuid)
                fragment.favItem?.icon = favoriteIconTrue
            }
        } else {
            CityguidePrefs.addFavoriteItem(itemGuid)

            fragment.favItem?.icon = favoriteIconTrue

            fragment.showUndoSnackbar(appContext.getString(R.string.add_to_fav)) {
                CityguidePrefs.removeFavoriteItem(itemGuid)
                fragment.favItem?.icon = favoriteIconFalse
            }
        }
    }

}
