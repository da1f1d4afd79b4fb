/*
 * Shows the ratings of a parceled article and sends new ones. onViewCreated adds rows for the
 * ratings the article already carries, and sendRating posts the stars and comment. On success
 * keepRating stores the rating in Realm, the form is cleared and, for an approved rating, a row is
 * appended. The list is never reloaded, only appended to, and showEmpty runs after each change to
 * the rows and when a request finishes.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.RatingView

/**
 * An article's ratings, and a form to rate it: stars and a comment sent with createRating. An
 * approved rating joins the list and the stored article; one awaiting moderation is kept in Realm,
 * so the article tells that this device's feedback waits (RatingBarUtils.isItemRated).
 */
class InfoRatingsListFragment : BaseAppFragment() {

    /**
     * A parceled copy: rows come from its ratings, while keepRating writes to the stored article
     * found by id.
     */
    private lateinit var item: RealmInformationItem
    private var gadgetId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gadgetId = GadgetParamBundle.getGadgetId(arguments)
        item = arguments.getParcelable(ARG_ITEM)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_info_ratings_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, item.title)
        // Rows follow the order of the article's ratings list.
        item.ratings.forEach { addRatingRow(it) }
        showEmpty()
        requireView().findViewById<Button>(R.id.btnSendRating).setOnClickListener { sendRating() }
    }

    private fun addRatingRow(rating: InfoRating) {
        val llRatings = requireView().findViewById<LinearLayout>(R.id.llRatings)
        // Star size for each row's rating view.
        val starSize = resources.getDimensionPixelSize(R.dimen.info_gadget_small_rating_img_size)
        val ratingView = RatingView(activity, starSize, rating.rating.toFloat())
        // The star picture set for this gadget, looked up in Realm.
        ratingView.loadImage(RatingBarUtils.getImageUrl(realm, gadgetId))
        llRatings.addView(ratingView)
        // A rating with no comment adds only its stars.
        if (!rating.comment.isNullOrEmpty()) {
            val tvComment = TextView(activity)
            tvComment.text = rating.comment
            llRatings.addView(tvComment)
        }
    }

    private fun showEmpty() {
        // Passes true when llRatings has no child views; each rating adds one or two, so a count
        // of 0 means no rating rows.
        stopProgress(requireView().findViewById<LinearLayout>(R.id.llRatings).childCount == 0)
    }

    private fun sendRating() {
        val ratingBar = requireView().findViewById<RatingBar>(R.id.ratingBar)
        val etComment = requireView().findViewById<EditText>(R.id.etComment)
        val body = JsonObject()
        // toInt truncates, so 3.5 stars sends 3, and an untouched bar sends 0.
        body.addProperty("rating", ratingBar.rating.toInt())
        body.addProperty("comment", etComment.text.toString().trim())
        val itemId = item.id
        startProgress()
        spiceManager.execute(object : BaseRetrofitSpiceRequest<InfoRating>(InfoRating::class.java) {
            override fun loadDataFromNetwork(): InfoRating = service.createRating(gadgetId, itemId, body)
        }, object : BaseErrorRequestListener<InfoRating>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                // Re-checks the rows whenever a request finishes while the fragment is attached.
                if (isAdded) showEmpty()
            }

            override fun onRequestSuccess(rating: InfoRating?) {
                super.onRequestSuccess(rating)
                if (rating == null || !isAdded) return
                keepRating(rating)
                // The form is cleared only after a successful answer, so a failed send keeps the
                // stars and comment.
                ratingBar.rating = 0f
                etComment.setText("")
                // Only an approved rating gets a row; one awaiting moderation shows just a toast.
                if (rating.isApproved) {
                    addRatingRow(rating)
                    showEmpty()
                    Toaster.showShort(activity, R.string.info_thank_you_for_rating)
                } else {
                    Toaster.showShort(activity, R.string.your_feedback_is_waiting_for_moderation)
                }
            }
        })
    }

    private fun keepRating(rating: InfoRating) {
        realm.executeTransaction { r ->
            if (rating.isApproved) {
                // Appended to the stored article's list; when no stored article has that id, the
                // rating is not saved.
                r.where(RealmInformationItem::class.java).equalTo("id", rating.itemId).findFirst()
                        ?.ratings?.add(rating)
            } else {
                // An unapproved rating is stored on its own, not linked to any article.
                r.insert(rating)
            }
        }
    }

    companion object {
        private const val ARG_ITEM = "arg_item"

        fun newInstance(gadgetId: Long, item: RealmInformationItem): InfoRatingsListFragment {
            val args = Bundle()
            args.putLong(GadgetParamBundle.GADGET_ID, gadgetId)
            args.putParcelable(ARG_ITEM, item)
            val fragment = InfoRatingsListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
