/*
 * Collects card details in a modal dialog, turns them into a Stripe token and hands the outcome
 * back to the fragment that launched it. newInstance stores the publishable key in the arguments,
 * and onCreateView binds the views and routes both buttons to onClick. Purchase validates the
 * card, disables the controls while Stripe.createToken runs asynchronously, and passes the token
 * id on when it succeeds; Cancel passes a cancel result. Both outcomes go through
 * sendResultToActivity, which calls the target fragment's onActivityResult and dismisses the
 * dialog, so the caller must set a target fragment before showing it.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.Toaster
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget

class StripeDialogFragment : BaseDialogFragment(), View.OnClickListener {
    companion object {
        /**
         * Argument key for the publishable key, which retrieveToken reads back to build the Stripe
         * client.
         */
        val STRIPE_PUBLISHABLE_KEY_ARG = "stripe_publishable_key_arg"
        /**
         * Extra key under which the token id is put in the result Intent for RESULT_OK.
         */
        val STRIPE_TOKEN_ARG = "stripe_token_arg"

        /**
         * Sent to the target fragment's onActivityResult for both the OK and the cancel result, so
         * the receiver can tell this dialog's result apart.
         */
        val STRIPE_DIALOG_REQUEST_CODE = 784583

        fun newInstance(publishableKey: String): StripeDialogFragment {
            val args = Bundle()
            args.putString(STRIPE_PUBLISHABLE_KEY_ARG, publishableKey)

            val fragment = StripeDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var btnPurchase: Button? = null
    private var btnCancel: Button? = null
    private var cardInputWidget: CardMultilineWidget? = null
    private var progressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_stripe_dialog, container, false)

        btnPurchase = rootView.findViewById(R.id.btnPurchase) as Button
        btnCancel = rootView.findViewById(R.id.btnCancel) as Button
        cardInputWidget = rootView.findViewById(R.id.cardInputWidget) as CardMultilineWidget?
        progressBar = rootView.findViewById(R.id.progressBar) as ProgressBar?

        btnPurchase!!.setOnClickListener(this)
        btnCancel!!.setOnClickListener(this)

        dialog.setTitle(getString(R.string.take_away_stripe_dialog_title))

        // Blocks back-press and outside-touch dismissal, so the user can close the dialog only
        // through Cancel or a successful token.
        isCancelable = false

        return rootView
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnPurchase -> retrieveToken()
            R.id.btnCancel -> sendResultToActivity(null)
        }
    }

    private fun retrieveToken() {
        val card: Card? = cardInputWidget!!.card
        // A null card or one that fails validateCard leaves the dialog as it is, with no message.
        if (card != null && card.validateCard()) {
            val stripePublishableKey = arguments.getString(STRIPE_PUBLISHABLE_KEY_ARG)
            val stripe = Stripe(activity, stripePublishableKey)

            // The controls stay disabled until a callback runs, so a second tap can't start
            // another token request.
            enableButtons(false)

            stripe.createToken(
                    card,
                    object : TokenCallback {
                        override fun onError(error: Exception) {
                            Toaster.showError(activity, error.localizedMessage)
                            // Input is re-enabled so the user can correct the card and retry.
                            enableButtons(true)
                        }

                        override fun onSuccess(token: Token) {
                            sendResultToActivity(token)
                            enableButtons(true)
                        }
                    })

        }
    }

    private fun enableButtons(enable: Boolean) {
        if (enable) {
            progressBar!!.visibility = View.INVISIBLE
            cardInputWidget!!.isEnabled = true
            btnPurchase!!.isEnabled = true
            btnCancel!!.isEnabled = true
        }
        else {
            progressBar!!.visibility = View.VISIBLE
            cardInputWidget!!.isEnabled = false
            btnPurchase!!.isEnabled = false
            btnCancel!!.isEnabled = false
        }
    }

    private fun sendResultToActivity(token: Token?) {
        if (token == null)
            // Cancel sends a null Intent, so the receiver must handle null data for this request
            // code.
            targetFragment.onActivityResult(STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        else {
            val intent = Intent()
            intent.putExtra(STRIPE_TOKEN_ARG, token.id)
            targetFragment.onActivityResult(STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_OK, intent)
        }

        dismiss()
    }
}
