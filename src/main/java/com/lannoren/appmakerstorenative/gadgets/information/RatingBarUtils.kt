package com.lannoren.appmakerstorenative.gadgets.information

import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

import io.realm.Realm

/**
 * The rating figures of the information gadget: its star picture, the average of ratings, and
 * whether this device has rated an article (its rating kept in Realm, see InfoRatingsListFragment).
 */
object RatingBarUtils {

    /** The gadget's star picture, empty when it has none. */
    fun getImageUrl(realm: Realm, gadgetId: Long): String {
        val gadget = realm.where(RealmGadget::class.java).equalTo("id", gadgetId).findFirst()
        // A missing gadget, missing settings or a missing image all give "".
        return gadget?.settings?.ratingImage ?: ""
    }

    /**
     * Any stored rating counts, whatever its value.
     */
    fun isItemRated(realm: Realm, itemId: Long): Boolean =
            realm.where(InfoRating::class.java).equalTo("itemId", itemId).count() > 0

    /** The mean of the stars, 0 without ratings. */
    fun getAverageRating(ratings: List<InfoRating>?): Float =
            if (ratings == null || ratings.isEmpty()) 0f else ratings.map { it.rating }.average().toFloat()
}
