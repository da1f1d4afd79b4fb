/*
 * Keeps the checkout choices in fields: delivery type, location and price, the discount and the
 * payment. It restores them in onCreate from saved state, saves them in onSaveInstanceState, and
 * redraws the summary through updateViews after each change. Delivery returns through the
 * chooser's listener call, while the discount, Stripe token and PayPal identifier return as
 * activity results. placeOrder checks delivery and payment, then either sends a request at once or
 * opens a step whose result leads to sendOrder. On success it updates the cart and moves to the
 * history tab.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayPointsPurchaseRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessPaypalCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayRequestInvoiceRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayStripePurchaseRequest
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.octo.android.robospice.request.SpiceRequest
import java.util.Locale

/**
 * Checkout of the cart (the order in the arguments): delivery or pickup (the chooser is laid over
 * this screen, so its choice comes back through DeliveryChooserListener), a discount where the
 * gadget offers them, and one of the gadget's payment solutions. Placing the order runs the
 * request of that payment; the backend then turns the cart into an order.
 */
class TakeAwayProcessOrderFragment : TakeAwayBaseFragment(), TakeAwayDeliveryChooserFragment.DeliveryChooserListener, View.OnClickListener {

    private lateinit var order: TakeAwayOrder
    /**
     * Stays TYPE_NONE until the chooser returns a choice.
     */
    private var deliveryType = TakeAwayDeliveryChooserFragment.TYPE_NONE
    private var deliveryLocation: DeliveryLocation? = null
    /**
     * Added as it is to the total, and 0 until a delivery choice sets it.
     */
    private var deliveryPrice = 0f
    private var discount: Discount? = null
    /**
     * Null until a radio button is checked or the value is restored.
     */
    private var payment: String? = null

    /**
     * Entries with a null value are dropped, and when none remain, or there are no settings, cash
     * is the only choice.
     */
    private val payments: List<String>
        get() = gadgetSettings?.paymentSolutions?.mapNotNull { it.value }?.takeIf { it.isNotEmpty() } ?: listOf(PAYMENT_CASH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order must be in the arguments, or the !! fails here before any view is built.
        order = arguments.getParcelable(ARG_ORDER)!!
        // Only on recreation; a fresh screen starts with nothing chosen.
        savedInstanceState?.let {
            deliveryType = it.getInt(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_TYPE)
            deliveryLocation = it.getParcelable(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_LOCATION)
            deliveryPrice = it.getFloat(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_PRICE)
            discount = it.getParcelable(TakeAwayDiscountChooserFragment.ARG_DISCOUNT)
            payment = it.getString(ARG_PAYMENT)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putInt(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_TYPE, deliveryType)
        outState?.putParcelable(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_LOCATION, deliveryLocation)
        outState?.putFloat(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_PRICE, deliveryPrice)
        outState?.putParcelable(TakeAwayDiscountChooserFragment.ARG_DISCOUNT, discount)
        outState?.putString(ARG_PAYMENT, payment)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_take_away_process_order, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ThemedButton>(R.id.btnDeliveryType).setOnClickListener(this)
        requireView().findViewById<ThemedButton>(R.id.btnPlaceOrder).setOnClickListener(this)
        val btnDiscount = requireView().findViewById<ThemedButton>(R.id.btnDiscount)
        btnDiscount.setOnClickListener(this)
        // The discount button is hidden when the gadget has no discounts.
        btnDiscount.visibility = if (ListUtils.isEmpty(gadgetSettings?.discounts)) View.GONE else View.VISIBLE

        val rgPayments = requireView().findViewById<RadioGroup>(R.id.rgPayments)
        payments.forEachIndexed { index, solution ->
            val button = RadioButton(activity)
            // Ids start at 1 so that checkedId - 1 indexes payments, and a cleared group (-1)
            // gives getOrNull(-2), which is null.
            button.id = index + 1
            button.text = getPaymentTitle(solution)
            // The listener is attached after these buttons are added, so checking the restored
            // choice does not reset payment.
            button.isChecked = solution == payment
            rgPayments.addView(button)
        }
        rgPayments.setOnCheckedChangeListener { _, checkedId -> payment = payments.getOrNull(checkedId - 1) }
        updateViews()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.take_away_process_order_title))
    }

    /**
     * An unknown solution shows its raw key.
     */
    private fun getPaymentTitle(solution: String): String = when (solution) {
        PAYMENT_CASH -> getString(R.string.payment_cash)
        PAYMENT_POINTS -> getString(R.string.payment_points)
        PAYMENT_INVOICE -> getString(R.string.payment_invoice)
        PAYMENT_STRIPE -> getString(R.string.payment_stripe)
        PAYMENT_PAYPAL -> getString(R.string.payment_paypal)
        else -> solution
    }

    /** Items with their options, tax added where the prices exclude it, the discount off, and delivery. */
    private fun calcTotal(): Float {
        // For example, 2 × 5.00 plus an option of 1 × 1.00 gives 11.00. Adding 10% tax where
        // prices exclude it gives 12.10, a 50% discount gives 6.05, and 2.00 of delivery makes
        // 8.05.
        var subTotal = 0f
        order.items?.forEach { item ->
            subTotal += item.price * item.quantity
            item.subProducts?.forEach { subTotal += it.price * it.quantity }
        }
        val taxPercent = order.taxPercent.toFloat()
        var total = if (order.taxIsIncluded) subTotal else subTotal + subTotal * taxPercent / 100
        // The discount applies after tax and before delivery, so delivery is never discounted.
        discount?.let { total -= total * it.percent / 100 }
        return total + deliveryPrice
    }

    private fun updateViews() {
        // Skipped when there is no view, and onViewCreated calls this again once the view exists.
        val view = view ?: return
        val tvDelivery = view.findViewById<TextView>(R.id.tvDelivery)
        tvDelivery.text = when (deliveryType) {
            TakeAwayDeliveryChooserFragment.TYPE_PICKUP -> getString(R.string.take_away_pickup)
            // listOfNotNull leaves out a missing address or city.
            TakeAwayDeliveryChooserFragment.TYPE_DELIVERY -> listOfNotNull(getString(R.string.take_away_delivery),
                    deliveryLocation?.address, deliveryLocation?.city).joinToString(", ")
            else -> getString(R.string.delivery_type_is_not_selected)
        }
        view.findViewById<TextView>(R.id.tvDiscount).text = discount?.title
        view.findViewById<TextView>(R.id.tvTotal).text =
                getString(R.string.take_away_total, String.format(Locale.US, "%.2f %s", calcTotal(), currency))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnDeliveryType -> openDeliveryChooser()
            R.id.btnDiscount -> openDiscountChooser()
            R.id.btnPlaceOrder -> placeOrder()
        }
    }

    private fun openDeliveryChooser() {
        // Maps the type back to the chooser's string keys, with null when nothing is chosen.
        val initType = when (deliveryType) {
            TakeAwayDeliveryChooserFragment.TYPE_DELIVERY -> "delivery"
            TakeAwayDeliveryChooserFragment.TYPE_PICKUP -> "pick_up"
            else -> null
        }
        // Added over this screen, which stays added to take the choice
        activity.supportFragmentManager.beginTransaction()
                .add(R.id.container, TakeAwayDeliveryChooserFragment.newInstance(gadgetId, initType, deliveryLocation))
                .addToBackStack(null)
                .commit()
    }

    private fun openDiscountChooser() {
        // Returns without opening when there are no settings or no discount list, and otherwise
        // puts detached copies into the arguments.
        val discounts = ArrayList<Discount>(realm.copyFromRealm(gadgetSettings?.discounts ?: return))
        val args = TakeAwayDiscountChooserFragment.newInstance(discounts).arguments
        // The chooser runs in a separate GadgetActivity, so its choice comes back in
        // onActivityResult.
        startActivityForResult(GadgetActivity.getStartIntent(activity, TakeAwayDiscountChooserFragment::class.java.name, args),
                TakeAwayDiscountChooserFragment.REQUEST_CODE)
    }

    /** A null intent (the chooser closing) keeps the choice made. */
    override fun onDeliveryChosen(intent: Intent?) {
        intent ?: return
        deliveryType = intent.getIntExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_TYPE, TakeAwayDeliveryChooserFragment.TYPE_NONE)
        deliveryLocation = intent.getParcelableExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_LOCATION)
        // The delivery price defaults to 0 when the intent carries none.
        deliveryPrice = intent.getFloatExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_PRICE, 0f)
        updateViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result, or one without data, leaves every choice unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            TakeAwayDiscountChooserFragment.REQUEST_CODE -> {
                discount = data.getParcelableExtra(TakeAwayDiscountChooserFragment.ARG_DISCOUNT)
                updateViews()
            }
            // The token from the Stripe dialog becomes the purchase request.
            StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE ->
                sendOrder(TakeAwayStripePurchaseRequest(gadgetId, data.getStringExtra(StripeDialogFragment.STRIPE_TOKEN_ARG)))
            // The PayPal identifier from the result becomes the purchase request.
            PAYPAL_REQUEST_CODE ->
                sendOrder(TakeAwayProcessPaypalCartRequest(gadgetId, data.getStringExtra(ARG_PAYPAL_IDENTIFIER)))
        }
    }

    private fun placeOrder() {
        val solution = payment
        // Delivery is required only when the gadget has delivery options, and without them
        // TYPE_NONE passes.
        if (deliveryType == TakeAwayDeliveryChooserFragment.TYPE_NONE && !ListUtils.isEmpty(gadgetSettings?.deliveryOptions)) {
            Toaster.showError(activity, R.string.delivery_type_is_not_selected)
            return
        }
        if (solution == null) {
            Toaster.showError(activity, R.string.payment_is_not_selected)
            return
        }
        when (solution) {
            PAYMENT_POINTS -> sendOrder(TakeAwayPointsPurchaseRequest(activity, gadgetId))
            PAYMENT_INVOICE -> sendOrder(TakeAwayRequestInvoiceRequest(gadgetId))
            PAYMENT_STRIPE -> {
                val dialog = StripeDialogFragment.newInstance(gadgetSettings?.stripePublishableKey ?: "")
                // Setting the target with this request code lets onActivityResult route the token
                // to the Stripe purchase.
                dialog.setTargetFragment(this, StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE)
                dialog.show(fragmentManager, StripeDialogFragment::class.java.name)
            }
            // The PayPal SDK is not part of this app: a payment identifier comes in as a result
            PAYMENT_PAYPAL -> Toaster.showError(activity, R.string.error_paypal_unavailable)
            else -> {
                // Cash and any other unlisted key go through the generic cart request, which is
                // given that key.
                val request = TakeAwayProcessCartRequest(gadgetId, solution)
                // The location is attached only for delivery, never for pickup.
                if (deliveryType == TakeAwayDeliveryChooserFragment.TYPE_DELIVERY) {
                    request.setDeliveryLocation(deliveryLocation)
                }
                sendOrder(request)
            }
        }
    }

    private fun sendOrder(request: SpiceRequest<Void>) {
        // Progress starts before the request and is stopped in onRequestFinished.
        startProgress()
        singleThreadSpiceManager.execute(request, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                stopProgress(false)
            }

            // The cart update and toast run even when the fragment is detached, but navigation
            // needs it attached.
            override fun onRequestSuccess(result: Void?) {
                super.onRequestSuccess(result)
                // After the backend has taken the order, CartController updates this gadget's cart
                // with null.
                CartController.getInstance().updateCart(null, realm, gadgetId)
                Toaster.showLong(activity, if (applyFFG) R.string.take_away_order_placed_ffg else R.string.take_away_order_placed)
                if (isAdded) {
                    (activity as? BottomBarInteractionListener)?.openFragmentById(R.id.btnHistory)
                }
            }
        })
    }

    companion object {
        const val TAG_FRAGMENT_PROCESS_ORDER = "tag_fragment_process_order"
        const val PAYPAL_REQUEST_CODE = 41
        const val ARG_PAYPAL_IDENTIFIER = "identifier"

        const val PAYMENT_CASH = "cash"
        const val PAYMENT_POINTS = "points"
        const val PAYMENT_INVOICE = "invoice"
        const val PAYMENT_STRIPE = "stripe"
        const val PAYMENT_PAYPAL = "paypal"

        private const val ARG_ORDER = "arg_order"
        private const val ARG_PAYMENT = "arg_payment"

        /** The cart fragment's arguments (the gadget) with the cart to check out. */
        fun newInstance(arguments: Bundle?, order: TakeAwayOrder): TakeAwayProcessOrderFragment {
            // Copies the given bundle so the caller's arguments stay unchanged, then adds the
            // order.
            val args = Bundle(arguments ?: Bundle())
            args.putParcelable(ARG_ORDER, order)
            val fragment = TakeAwayProcessOrderFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
