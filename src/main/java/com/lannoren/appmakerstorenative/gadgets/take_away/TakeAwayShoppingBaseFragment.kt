/*
 * Shared base for take-away screens that show either the gadget root (no current item) or one
 * category or item, driving a title picker in the host's action bar and tracking the cart. In
 * onCreate the current item is restored from saved state or arguments and the picker mode is
 * decided. In onActivityCreated the item is either fetched by id through the spice manager or used
 * as is. Subclasses are then told through onCurrentItemReady, the header is bound and the cart
 * listener is attached. Tapping the header either returns to the root or opens a category chooser
 * whose result goes to subclasses.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayCategoryRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayItemRequest
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.octo.android.robospice.request.SpiceRequest

import io.realm.RealmChangeListener
import io.realm.RealmResults

abstract class TakeAwayShoppingBaseFragment : TakeAwayBaseFragment() {

    /**
     * Header views stay null until adjustCategoryPicker finds them in the activity layout;
     * setActionBarTitle returns early while they are null.
     */
    private var tvCategorySubtitle: TextView? = null
    private var tvCategoryTitle: TextView? = null
    /**
     * Kept so the change listener added in initCartListener can be removed in onDestroy.
     */
    private var mCartResults: RealmResults<RealmCart>? = null
    /**
     * Null means this screen is the gadget's root level.
     */
    protected var mTakeAwayGadgetItem: RealmTakeAwayItem? = null
    /**
     * When true, a header tap goes back to the root instead of opening the category chooser.
     */
    private var mCategoryPickerModeReturnToRoot: Boolean = false

    /**
     * Set to true by loadChildFragment and reset to false in onActivityCreated, unless the back
     * stack is popping.
     */
    var isChildLoading: Boolean = false
        private set


    private val mOnCategoryClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // In return-to-root mode a tap on the root screen itself does nothing, since there is
            // no item.
            if (mCategoryPickerModeReturnToRoot) {
                if (mTakeAwayGadgetItem != null)
                    openRootLevel()
            } else
                openCategoryChooser(mTakeAwayGadgetItem)

        }
    }

    protected abstract fun onCurrentItemReady(item: RealmTakeAwayItem?)

    protected abstract fun onCartUpdated()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation the item comes from arguments; on recreation it comes from saved
        // state, so an item fetched in onRequestSuccess survives recreation.
        if (savedInstanceState == null) {
            val bundle = arguments
            mTakeAwayGadgetItem = if (bundle != null) bundle.getParcelable<RealmTakeAwayItem>(ARG_PRODUCT) else null
        } else
            mTakeAwayGadgetItem = savedInstanceState.getParcelable<RealmTakeAwayItem>(ARG_PRODUCT)

        //Initializing category picker (not assigning views)
        checkCategoryPickerMode()
    }

    public override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (outState != null) {
            outState.putParcelable(ARG_PRODUCT, mTakeAwayGadgetItem)
        }
    }

    // At the root level the picker returns to the root when there is at most one category
    private fun checkCategoryPickerMode() {
        // Example: a root with 0 or 1 categories gets return-to-root mode, and one with 3 gets the
        // chooser. Below the root, the mode is inherited from the argument written by
        // loadChildFragment.
        if (mTakeAwayGadgetItem == null) {
            val categoriesCount = realm
                    .where<RealmGadgetItem>(RealmGadgetItem::class.java)
                    ?.equalTo("gadgetId", gadgetId)
                    ?.equalTo("type", "category")
                    ?.count()
            mCategoryPickerModeReturnToRoot = categoriesCount as Long <= 1
        } else
            mCategoryPickerModeReturnToRoot = arguments
                    ?.getBoolean(ARG_CAT_PICKER_RETURN_TO_ROOT, false)!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // While the back stack is popping, nothing is reloaded and subclasses are not notified
        // again.
        if (!isPoppingBackStack) {
            isChildLoading = false

            // A fetch is needed only when no item was passed and parentId names something other
            // than the gadget. With parentId 0 or equal to gadgetId, the root is shown at once
            // with a null item.
            if (mTakeAwayGadgetItem == null && parentId > 0 && parentId != gadgetId)
                fetchCurrentItem(parentId)
            else
                onCurrentItemReady()
        }
    }

    /**
     * Subclasses see the item first, then the header reads it, then the cart listener triggers the
     * first onCartUpdated.
     */
    private fun onCurrentItemReady() {
        onCurrentItemReady(mTakeAwayGadgetItem)
        adjustCategoryPicker()
        initCartListener()
    }


    private fun fetchCurrentItem(itemId: Long) {
        startProgress()
        val request: SpiceRequest<RealmTakeAwayItem>
        // The request type follows the runtime class: item screens load an item, and every other
        // subclass loads a category.
        if (this is TakeAwayItemFragment)
            request = TakeAwayItemRequest(gadgetId, itemId)
        else
            request = TakeAwayCategoryRequest(gadgetId, itemId)
        spiceManager.execute<RealmTakeAwayItem>(request,
                object : BaseErrorRequestListener<RealmTakeAwayItem>(activity) {
                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        // Progress is stopped whether the request succeeded or failed.
                        stopProgress(false)
                    }

                    override fun onRequestSuccess(takeAwayGadgetItem: RealmTakeAwayItem) {
                        super.onRequestSuccess(takeAwayGadgetItem)
                        mTakeAwayGadgetItem = takeAwayGadgetItem
                        // The item is stored even if the fragment is no longer added, but
                        // callbacks that need the activity run only while it is attached.
                        if (isAdded)
                            onCurrentItemReady()
                    }
                })
    }

    private fun initCartListener() {
        mCartResults = realm
                .where<RealmCart>(RealmCart::class.java)
                ?.findAll()

        // Every change to the cart results calls onCartUpdated; the direct call below makes the UI
        // reflect the current cart without waiting for a change.
        mCartResults!!.addChangeListener(object : RealmChangeListener<RealmResults<RealmCart>> {
            override fun onChange(element: RealmResults<RealmCart>) {
                onCartUpdated()
            }
        })

        onCartUpdated()
    }

    /**
     * Hides the standard title and fills the picker's two text views instead. At the root, the
     * gadget name is shown and the subtitle is hidden; for an item, each view is hidden when its
     * text is empty.
     */
    protected fun setActionBarTitle() {
        if (!isAdded) {
            return
        }

        val ab = supportActivity.supportActionBar
        ab?.setDisplayShowTitleEnabled(false)
        if (tvCategoryTitle == null || tvCategorySubtitle == null)
            return

        val gadgetTitle: String?
        val itemTitle: String?
        if (mTakeAwayGadgetItem != null) {
            val item = mTakeAwayGadgetItem
            // Example: an item named Pizza under a root item named Menu shows Menu as the title
            // and Pizza as the subtitle; without a root item, the gadget name is the title.
            gadgetTitle = if (item!!.rootItem != null)
                item.rootItem!!.name
            else
                gadgetName
            itemTitle = item.name

            if (TextUtils.isEmpty(gadgetTitle)) {
                tvCategoryTitle!!.visibility = View.GONE
            } else {
                tvCategoryTitle!!.visibility = View.VISIBLE
                tvCategoryTitle!!.text = gadgetTitle
            }

            if (TextUtils.isEmpty(itemTitle)) {
                tvCategorySubtitle!!.visibility = View.GONE
            } else {
                tvCategorySubtitle!!.visibility = View.VISIBLE
                tvCategorySubtitle!!.text = itemTitle
            }
        } else {
            gadgetTitle = gadgetName
            tvCategoryTitle!!.text = gadgetTitle
            tvCategoryTitle!!.visibility = View.VISIBLE
            tvCategorySubtitle!!.visibility = View.GONE
        }
    }

    /**
     * The picker appears only if the activity layout contains llCategoryPicker; otherwise the
     * header views stay null and only the standard title is hidden.
     */
    private fun adjustCategoryPicker() {
        val ab = supportActivity.supportActionBar
        ab?.setDisplayShowCustomEnabled(false)

        val categoryPicker = activity!!.findViewById<View>(R.id.llCategoryPicker)
        if (categoryPicker != null) {
            categoryPicker.visibility = View.VISIBLE
            tvCategoryTitle = categoryPicker.findViewById<View>(R.id.tvTitle) as TextView
            tvCategorySubtitle = categoryPicker.findViewById<View>(R.id.tvSubtitle) as TextView
            categoryPicker.setOnClickListener(mOnCategoryClickListener)
        }
        setActionBarTitle()
    }


    /**
     * Types other than category and item yield null, which makes loadChildFragment do nothing.
     */
    protected fun getChildFragment(item: RealmTakeAwayItem): Class<out Fragment>? {
        when (item.type) {
            "category" -> return TakeAwayMainFragment::class.java
            "item" -> return TakeAwayItemFragment::class.java
        }
        return null
    }


    /**
     * The picker mode is passed down so the child's checkCategoryPickerMode reuses it. The screen
     * opens only if the host implements the listener, but isChildLoading is set regardless.
     */
    protected fun loadChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean) {
        val fragmentClass = getChildFragment(item)
        if (fragmentClass != null) {
            isChildLoading = true
            val bundle = Bundle()
            bundle.putLong("gadget_id", gadgetId)
            bundle.putParcelable(ARG_PRODUCT, item)
            bundle.putBoolean(ARG_CAT_PICKER_RETURN_TO_ROOT, mCategoryPickerModeReturnToRoot)
            if (activity is OnGadgetChildFragmentInteractionListener)
                (activity as OnGadgetChildFragmentInteractionListener)
                        .onGadgetChildSelected(fragmentClass, bundle, addToBackStack)
        }
    }

    /**
     * The root level uses the gadget's own subgadgets; any other level uses the current item's
     * subGadgetIds.
     */
    protected fun adjustSubgadgetsPanel() {
        if (isAdded) {
            if (mTakeAwayGadgetItem == null)
                initRootSubgadgets()
            else
                initSubgadgets(mTakeAwayGadgetItem!!.subGadgetIds)
        }
    }

    /**
     * The chosen category comes back through onActivityResult.
     */
    protected fun openCategoryChooser(item: RealmTakeAwayItem?) {
        val intent = Intent(activity, ChooseCategoryActivity::class.java)
        intent.putExtra(ChooseCategoryActivity.SUBCATEGORY_ITEM_ARG, item)
        intent.putExtra("gadget_id", gadgetId)
        startActivityForResult(intent, ChooseCategoryActivity.CATEGORY_CHOOSER_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, results without data and results for other request codes are ignored.
        if (requestCode == ChooseCategoryActivity.CATEGORY_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getParcelableExtra<RealmTakeAwayItem>(ChooseCategoryActivity.CATEGORY_ARG)
            processCategoryChooserResult(result)
        }
    }

    protected abstract fun processCategoryChooserResult(item: RealmTakeAwayItem)

    /**
     * Read-once: the stored position is returned and its entry set to null, so a second call for
     * the same category returns null.
     */
    fun getAutoScrollPositionId(categoryId: Long?): Long? {
        if (activity is TakeAwayActivity) {
            val takeAwayActivity = activity as TakeAwayActivity
            val positionId = takeAwayActivity.autoScrollPositions[categoryId]
            takeAwayActivity.autoScrollPositions.put(categoryId, null)
            return positionId
        } else return null
    }

    /**
     * Positions live in the host activity's map, keyed by category id, so any fragment in that
     * activity can read them later.
     */
    fun setAutoScrollPositionId(categoryId: Long?, positionId: Long?) {
        if (activity is TakeAwayActivity)
            (activity as TakeAwayActivity).autoScrollPositions.put(categoryId, positionId)
    }

    companion object {
        val ARG_PRODUCT = "arg_product"
        val ARG_CAT_PICKER_RETURN_TO_ROOT = "arg_cat_picker_return_to_root"
    }

    /**
     * Removing the listeners stops onCartUpdated from being called after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        if (mCartResults != null) {
            mCartResults!!.removeAllChangeListeners()
        }
        super.onDestroy()
    }
}
