/*
 * Shows a dialog with a decimal-number EditText filled with the current price, and on OK parses
 * the text and sends the result to the target fragment if it implements OnPriceReadyCallback.
 * Cancel sends null. The arguments are read from the bundle that newInstance builds, so the dialog
 * should be created through newInstance.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.Toaster
import java.util.Locale

/**
 * Asks for the price the user wants to pay, and hands it to the target fragment
 * (OnPriceReadyCallback): null when cancelled or not a price the gadget takes (zero only where
 * zero prices are allowed).
 */
class EditCustomPriceDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val editText = EditText(activity)
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // The price is filled only on first creation, so a recreated dialog does not put the
        // argument price back.
        if (savedInstanceState == null) {
            // Locale.US keeps a dot separator, so 3.5 shows as 3.50, which sendPrice parses back.
            editText.setText(String.format(Locale.US, "%.2f", args.getFloat(ARG_PRICE)))
        }
        return AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.edit_price_title, args.getString(ARG_CURRENCY)))
                .setView(editText)
                .setPositiveButton(android.R.string.ok) { _, _ -> sendPrice(editText.text.toString()) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback()?.onPriceReady(null) }
                .create()
    }

    private fun sendPrice(text: String) {
        // A comma is accepted as the separator: "2,50" becomes 2.5, and text that is not a number
        // gives null.
        val price = text.replace(',', '.').toFloatOrNull()
        // Negative prices never pass, and 0 passes only when ARG_ALLOW_ZERO was set.
        val valid = price != null && (price > 0 || price == 0f && arguments.getBoolean(ARG_ALLOW_ZERO))
        if (!valid) {
            Toaster.showError(activity, R.string.error_invalid_price)
        }
        // An invalid entry still reaches the callback, as null, after the error toast.
        callback()?.onPriceReady(if (valid) price else null)
    }

    /**
     * Returns null when there is no target fragment or it lacks the interface, and then the result
     * is dropped.
     */
    private fun callback(): OnPriceReadyCallback? = targetFragment as? OnPriceReadyCallback

    companion object {
        const val TAG = "EditCustomPriceDialog"
        const val REQUEST_CODE = 33

        private const val ARG_PRICE = "arg_price"
        private const val ARG_CURRENCY = "arg_currency"
        private const val ARG_ALLOW_ZERO = "arg_allow_zero"

        fun newInstance(price: Float, currency: String, allowZeroPrice: Boolean): EditCustomPriceDialog {
            val dialog = EditCustomPriceDialog()
            dialog.arguments = Bundle().apply {
                putFloat(ARG_PRICE, price)
                putString(ARG_CURRENCY, currency)
                putBoolean(ARG_ALLOW_ZERO, allowZeroPrice)
            }
            return dialog
        }
    }
}
