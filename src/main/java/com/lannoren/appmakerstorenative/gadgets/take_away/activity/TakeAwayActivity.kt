/*
 * Hosts the take-away gadget, where a bottom bar switches between the products, cart and
 * order-history fragments; each switch clears the back stack and passes the same gadget_id bundle.
 * On a fresh start it either opens the cart, when the start intent asks for it, or loads the
 * fragment named in the intent and lets the presenter fetch the server cart. A Realm listener on
 * all cart rows keeps the bottom-bar badge equal to this gadget's cart count. Tab items fetched
 * over the network are pushed to every added fragment that implements TakeAwayUpdatesListener.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.lannoren.appmakerstorenative.BaseGadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.ApiSpiceSingleThreadService
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayTabsItemsRequest
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.gadgets.take_away.BottomBarController
import com.lannoren.appmakerstorenative.gadgets.take_away.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayCartFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayDeliveryChooserFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayItemFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayOrderHistory
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayProcessOrderFragment
import com.lannoren.appmakerstorenative.managers.CartController
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.listener.RequestListener

import io.realm.RealmChangeListener
import io.realm.RealmResults

class TakeAwayActivity : BaseGadgetActivity(), BottomBarInteractionListener, TakeAwayDeliveryChooserFragment.DeliveryChooserListener, TakeAwayActivityView {

    override var bottomBarController: BottomBarController? = null
        private set

    private var subgadgets: View? = null
    private var progress: View? = null
    var taTabsItems: TakeAwayTabsGadgetItems? = null

    private var mCartResults: RealmResults<RealmCart>? = null
    /**
     * This runs on a change to any RealmCart row, but the badge shows only this gadget's total as
     * counted by CartController.
     */
    private val mCartListener = RealmChangeListener<RealmResults<RealmCart>> { element ->
        val count = CartController.getInstance().getTotalCount(realm, mGadgetId)
        bottomBarController?.updateBadgeCount(count)
    }

    private val presenter: TakeAwayActivityMvpPresenter = TakeAwayActivityPresenter()

    val autoScrollPositions: MutableMap<Long?, Long?> = HashMap()

    override val singleThreadSpiceManager: AppSpiceManager = AppSpiceManager(ApiSpiceSingleThreadService::class.java)

    // Arguments for the fragments opened from the bottom bar
    private val bundle: Bundle by lazy {
        // The bundle is built lazily, so mGadgetId is read on first use rather than when the
        // activity is constructed.
        Bundle().apply {
            putLong("gadget_id", mGadgetId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place before any view is
        // inflated.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_take_away)

        initToolbar()
        initBaseUI()

        subgadgets = findViewById(R.id.subgadgets)
        progress = findViewById(android.R.id.progress)

        presenter.attachView(this)

        // The clicked view's id is passed straight to openFragmentById, so the bottom-bar button
        // ids double as destination ids.
        bottomBarController = BottomBarController(this, View.OnClickListener { view -> openFragmentById(view.id) })
        bottomBarController!!.onCreate(savedInstanceState)

        initCartListener()

        // Only on a fresh start; after recreation the fragment manager restores fragments, so only
        // the sub-gadget visibility is recomputed. Opening the cart directly skips
        // presenter.viewIsReady, so no server cart fetch happens on that path.
        if (savedInstanceState == null) {
            val openCart = intent != null && intent.getBooleanExtra(ARG_OPEN_CART, false)
            if (openCart) {
                openFragmentById(R.id.btnCart)
            } else {
                loadBundleFragment()
                presenter.viewIsReady()
            }
        } else {
            checkSubGadgetsVisibility()
        }

        checkBottomBarSettings()
        // taTabsItems is not saved in the state bundle, so every recreation starts a new fetch.
        initTabs()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        bottomBarController?.onSaveInstanceState(outState!!)
    }

    private fun initTabs() {
        if (taTabsItems == null) {
            fetchTabsItems()
        }
    }

    private fun initCartListener() {
        mCartResults = getRealm().where(RealmCart::class.java).findAll()
        mCartResults?.addChangeListener(mCartListener)
        // The listener is fired once by hand so the badge is correct before Realm reports any
        // change.
        mCartListener.onChange(mCartResults!!)
    }

    private fun checkBottomBarSettings() {
        val taGadget = getRealm().where(RealmGadget::class.java).equalTo("id", mGadgetId).findFirst()
        if (taGadget != null) {
            val settings = taGadget.settings
            val showBottomBar = taGadget.showBottomBar

            // The bar shows when the gadget flag is set or zero-price purchases are allowed; if no
            // gadget row matches, the bar keeps its current state.
            bottomBarController?.setVisible(showBottomBar || settings.isAllowPurchaseWithZeroPrice)
            bottomBarController?.applyFFG(settings.isApplyFFG)
        }
    }

    private fun checkSubGadgetsVisibility() {
        // The strip is visible only while the products button is selected; a missing controller
        // counts as hidden.
        val hidden = bottomBarController == null || bottomBarController!!.selectedId != R.id.btnProducts
        subgadgets?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
    }

    override fun openFragmentById(resId: Int) {
        // The selection is set before the visibility check, which reads it. An id other than the
        // three buttons still clears the stack but opens nothing.
        bottomBarController?.setSelection(resId)

        clearBackStack()
        checkSubGadgetsVisibility()

        when (resId) {
            R.id.btnProducts -> openFragment(TakeAwayMainFragment::class.java)
            R.id.btnCart -> openFragment(TakeAwayCartFragment::class.java)
            R.id.btnHistory -> openFragment(TakeAwayOrderHistory::class.java)
        }
    }

    override fun onGadgetChildSelected(fragmentClass: Class<out Fragment>, params: Bundle, addToBackStack: Boolean) {
        if (!addToBackStack) {
            clearBackStack()
        }
        super.onGadgetChildSelected(fragmentClass, params, addToBackStack)
    }

    private fun clearBackStack() {
        isPoppingBackStack = true
        // The do-while pops at least once even on an empty stack; isPoppingBackStack reads true
        // only while these pops run.
        do {
            supportFragmentManager.popBackStackImmediate()
        } while (supportFragmentManager.backStackEntryCount > 0)
        isPoppingBackStack = false
    }

    private fun openFragment(clazz: Class<out Fragment>) {
        // Every bottom-bar fragment gets the shared bundle and is never added to the back stack.
        gadgetTransactionImpl!!.onGadgetChildSelected(clazz, bundle, false)
    }

    private fun fetchTabsItems() {
        showProgress(true)
        spiceManager.execute(TakeAwayTabsItemsRequest(mGadgetId!!), object : RequestListener<TakeAwayTabsGadgetItems> {
            // On failure taTabsItems stays null, so only the next recreation retries.
            override fun onRequestFailure(spiceException: SpiceException) {
                showProgress(false)
            }

            override fun onRequestSuccess(result: TakeAwayTabsGadgetItems) {
                taTabsItems = result
                showProgress(false)
                populateTabsUpdates()
            }
        })
    }

    private fun populateTabsUpdates() {
        val fragments = supportFragmentManager.fragments
        if (fragments != null) {
            // Only fragments currently added receive onTAUpdate.
            val fragmentsList = fragments.filter { fragment -> fragment.isAdded }
            fragmentsList.forEach { fragment ->
                if (fragment is TakeAwayUpdatesListener) {
                    fragment.onTAUpdate()
                }
            }
        }
    }

    override fun onDeliveryChosen(deliveryItem: Intent?) {
        // The choice is dropped when the process-order fragment is absent, not added, or not a
        // DeliveryChooserListener.
        val processOrderFragment = supportFragmentManager
                .findFragmentByTag(TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER)
        if (processOrderFragment != null && processOrderFragment.isAdded) {
            if (processOrderFragment is TakeAwayDeliveryChooserFragment.DeliveryChooserListener) {
                processOrderFragment.onDeliveryChosen(deliveryItem)
            }
        }
    }

    private fun showProgress(show: Boolean) {
        progress?.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    override fun onStart() {
        // The single-thread manager is started before super.onStart and stopped before
        // super.onStop, so it runs only while the activity is visible.
        singleThreadSpiceManager.start(this)
        super.onStart()
    }

    override fun onStop() {
        singleThreadSpiceManager.shouldStop()
        super.onStop()
    }

    override fun onDestroy() {
        // The cart listeners are removed before the presenter detaches, so no badge update reaches
        // a destroyed activity.
        mCartResults?.removeAllChangeListeners()
        presenter.detachView()
        super.onDestroy()
    }


    interface TakeAwayUpdatesListener {

        fun onTAUpdate()
    }

    companion object {

        /**
         * Tab indexes run from 0 to 3.
         */
        val TAB_ALL = 0
        val TAB_NEW = 1
        val TAB_HOT = 2
        val TAB_SALE = 3

        private val ARG_OPEN_CART = "open_cart_arg"

        fun start(context: Context, isItem: Boolean, bundle: Bundle) {
            context.startActivity(getStartIntent(context, isItem, bundle))
        }

        fun getStartIntent(context: Context, isItem: Boolean, bundle: Bundle): Intent {
            val intent = Intent(context, TakeAwayActivity::class.java)
            // isItem true opens TakeAwayItemFragment, otherwise TakeAwayMainFragment; the class
            // name goes under FRAGMENT_NAME and the arguments under BUNDLE.
            val fragmentClass = if (isItem) TakeAwayItemFragment::class.java else TakeAwayMainFragment::class.java
            intent.putExtra(FRAGMENT_NAME, fragmentClass.getName())
            intent.putExtra(BUNDLE, bundle)
            return intent
        }

        fun startFromCart(context: Context, gadgetId: Long, showCart: Boolean) {
            val params = Bundle()
            params.putLong("gadget_id", gadgetId)

            // This always targets the main fragment; with showCart true, onCreate opens the cart
            // instead, so startFromCart(ctx, 7, true) lands on the cart for gadget 7.
            val intent = getStartIntent(context, false, params)
            intent.putExtra(ARG_OPEN_CART, showCart)

            context.startActivity(intent)
        }
    }
}
