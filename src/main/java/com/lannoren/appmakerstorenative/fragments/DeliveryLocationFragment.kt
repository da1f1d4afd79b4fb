/*
 * Drives one edit form. onCreate reads the location and the check flag from the arguments.
 * onViewCreated fills the fixed fields and adds one EditText for each delivery custom field in the
 * gadget settings. The save and delete buttons end in finishWithResult: for a guest straight away,
 * for a logged-in user after the server request succeeds. Both filling the form and reading it
 * back go through fieldIds and customFieldViews. For that reason the values list in onViewCreated
 * must follow the key order of fieldIds.
 */
package com.lannoren.appmakerstorenative.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.CreateDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.network.request.RemoveDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.network.request.UpdateDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.view.ActionBarUtils

/**
 * Creates, edits or deletes a delivery location, in an activity of its own that returns it under
 * ARG_DELIVERY_LOCATION: RESULT_OK once saved, RESULT_CODE_REMOVE once deleted. A logged-in
 * user's locations are saved on the server; a guest's only go back to the caller. With
 * checkObligatory, the take-away gadget's obligatory fields (and custom fields) must be filled.
 */
class DeliveryLocationFragment : BaseRealmGadgetFragment(), View.OnClickListener {

    /**
     * Null means a new location is being created. A location whose id is null has not been saved
     * on the server yet.
     */
    private var location: DeliveryLocation? = null
    private var checkObligatory = false
    /**
     * Keyed by custom field title, and it keeps the settings' order, so the saved customFields
     * list follows that order too. Two fields with the same title would share one key, and the
     * later view would replace the earlier one here.
     */
    private val customFieldViews = LinkedHashMap<String, EditText>()

    /** The form's fields by the names the gadget's obligatory list uses. */
    private val fieldIds = linkedMapOf(
            OBLIGATORY_FIELD_TITLE to R.id.etTitle,
            OBLIGATORY_FIELD_ADDRESS to R.id.etAddress,
            OBLIGATORY_FIELD_CITY to R.id.etCity,
            OBLIGATORY_FIELD_REGION to R.id.etRegion,
            OBLIGATORY_FIELD_COUNTRY to R.id.etCountry,
            OBLIGATORY_FIELD_ZIPCODE to R.id.etZipcode,
            OBLIGATORY_FIELD_PHONE to R.id.etPhone,
            OBLIGATORY_FIELD_COMPANY_NUMBER to R.id.etCompanyNumber)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        location = arguments.getParcelable(ARG_DELIVERY_LOCATION)
        checkObligatory = arguments.getBoolean(ARG_CHECK_OBLIGATORY)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_delivery_location, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val current = location
        // Runs only without saved state. After a rotation, the fixed EditTexts keep what the user
        // typed instead of being reset to the stored location.
        if (current != null && savedInstanceState == null) {
            val values = listOf(current.title, current.address, current.city, current.region, current.country,
                    current.zipcode, current.phone, current.companyNumber)
            // Matches values by index with the insertion order of fieldIds: index 0 is title and
            // index 7 is companyNumber.
            fieldIds.values.forEachIndexed { i, id -> requireView().findViewById<EditText>(id).setText(values[i]) }
        }
        val llCustomFields = requireView().findViewById<LinearLayout>(R.id.llCustomFields)
        // These views are rebuilt on every view creation, without any saved-state check. Each one
        // takes its text from the stored custom field with the same title, and a field with no
        // match starts empty.
        gadgetSettings?.deliveryCustomFields?.forEach { field ->
            val editText = EditText(activity)
            editText.hint = field.title
            editText.setText(current?.customFields?.firstOrNull { it.title == field.title }?.value)
            llCustomFields.addView(editText)
            customFieldViews[field.title] = editText
        }
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(this)
        val btnDelete = requireView().findViewById<Button>(R.id.btnDelete)
        btnDelete.setOnClickListener(this)
        // Delete is offered only for a location the server already knows by id. A new location, or
        // one kept only by a guest, has no id.
        btnDelete.visibility = if (current?.id != null) View.VISIBLE else View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title depends on whether a location was passed at all, not on whether it has an id.
        ActionBarUtils.setTitle(activity, getString(if (location == null) R.string.delivery_location_new else R.string.delivery_location_edit))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSave -> save()
            R.id.btnDelete -> delete()
        }
    }

    /**
     * Returns the trimmed text, or null when nothing is left. A field holding only spaces is
     * therefore saved as null and counts as unfilled.
     */
    private fun text(id: Int): String? = requireView().findViewById<EditText>(id).text.toString().trim().takeIf { it.isNotEmpty() }

    /** Marks each obligatory field left empty; true when there is none. */
    private fun checkObligatoryFields(): Boolean {
        var valid = true
        // With no settings, the list is empty and no fixed field is required. For example, with
        // obligatories ["city", "phone"] only etCity and etPhone are checked.
        val obligatories = gadgetSettings?.locationObligatories?.mapNotNull { it.value } ?: emptyList()
        // Checks every required field instead of stopping at the first empty one, so all of them
        // are marked at once, in form order.
        fieldIds.filterKeys { it in obligatories }.values.forEach { id ->
            if (text(id) == null) {
                requireView().findViewById<EditText>(id).error = getString(R.string.error_field_is_required)
                valid = false
            }
        }
        gadgetSettings?.deliveryCustomFields?.filter { it.isObligatory }?.forEach { field ->
            val editText = customFieldViews[field.title]
            // A required custom field that has no view is skipped rather than counted as empty.
            if (editText != null && TextUtils.isEmpty(editText.text.toString().trim())) {
                editText.error = getString(R.string.error_field_is_required)
                valid = false
            }
        }
        return valid
    }

    private fun save() {
        // When checkObligatory is false, nothing is validated and even an empty form is saved.
        if (checkObligatory && !checkObligatoryFields()) return
        // Edits the passed location in place, so it keeps its id, and that id later decides
        // between an update and a create.
        val target = location ?: DeliveryLocation()
        target.title = text(R.id.etTitle)
        target.address = text(R.id.etAddress)
        target.city = text(R.id.etCity)
        target.region = text(R.id.etRegion)
        target.country = text(R.id.etCountry)
        target.zipcode = text(R.id.etZipcode)
        target.phone = text(R.id.etPhone)
        target.companyNumber = text(R.id.etCompanyNumber)
        // Custom fields are kept even when empty, as empty strings rather than null, unlike the
        // fixed fields.
        target.customFields = customFieldViews.map { (title, editText) -> DeliveryLocation.CustomField(title, editText.text.toString().trim()) }

        // A guest's location makes no request and goes back to the caller without a server id.
        if (!UserToken.isAuthorized()) {
            finishWithResult(Activity.RESULT_OK, target)
            return
        }
        // With no id the location is created on the server; with an id it is updated.
        val request = if (target.id == null) CreateDeliveryLocationRequest(target) else UpdateDeliveryLocationRequest(target)
        startProgress()
        spiceManager.execute(request, object : BaseErrorRequestListener<DeliveryLocation>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                // stopProgress sits in onRequestFinished, which is told the outcome through
                // success, rather than in onRequestSuccess. On failure the form stays open with
                // its input.
                stopProgress(false)
            }

            override fun onRequestSuccess(result: DeliveryLocation?) {
                super.onRequestSuccess(result)
                // Prefers the server's copy, and falls back to the edited target when the response
                // has no body.
                finishWithResult(Activity.RESULT_OK, result ?: target)
            }
        })
    }

    private fun delete() {
        // With no location there is nothing to delete, and the delete button is hidden in that
        // case anyway.
        val current = location ?: return
        startProgress()
        spiceManager.execute(RemoveDeliveryLocationRequest(current.id), object : BaseErrorRequestListener<DeliveryLocation>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                stopProgress(false)
            }

            override fun onRequestSuccess(result: DeliveryLocation?) {
                super.onRequestSuccess(result)
                // Returns the location as it was passed in, because the response to the delete is
                // not used.
                finishWithResult(RESULT_CODE_REMOVE, current)
            }
        })
    }

    private fun finishWithResult(resultCode: Int, result: DeliveryLocation) {
        // The activity can be null if the fragment was detached before a request answered. In that
        // case no result is set.
        val activity = activity ?: return
        activity.setResult(resultCode, Intent().putExtra(ARG_DELIVERY_LOCATION, result))
        activity.finish()
    }

    companion object {
        const val REQUEST_CODE = 51
        /**
         * RESULT_FIRST_USER is 1, so this is 2, which is distinct from RESULT_OK (-1) and
         * RESULT_CANCELED (0).
         */
        const val RESULT_CODE_REMOVE = Activity.RESULT_FIRST_USER + 1
        const val ARG_DELIVERY_LOCATION = "arg_delivery_location"

        /** Names of the address fields, as a take-away gadget lists its obligatory ones. */
        const val OBLIGATORY_FIELD_TITLE = "title"
        const val OBLIGATORY_FIELD_ADDRESS = "address"
        const val OBLIGATORY_FIELD_CITY = "city"
        const val OBLIGATORY_FIELD_REGION = "region"
        const val OBLIGATORY_FIELD_COUNTRY = "country"
        const val OBLIGATORY_FIELD_ZIPCODE = "zipcode"
        const val OBLIGATORY_FIELD_PHONE = "phone"
        const val OBLIGATORY_FIELD_COMPANY_NUMBER = "company_number"

        private const val ARG_CHECK_OBLIGATORY = "arg_check_obligatory"

        /**
         * Opens the form for the location (null: a new one) of the gadget (0: none); the result
         * comes to the fragment's onActivityResult with REQUEST_CODE.
         */
        fun startInActivityForResult(fragment: Fragment, gadgetId: Long, location: DeliveryLocation?, checkObligatory: Boolean) {
            val bundle = Bundle()
            bundle.putLong(GadgetParamBundle.GADGET_ID, gadgetId)
            bundle.putParcelable(ARG_DELIVERY_LOCATION, location)
            bundle.putBoolean(ARG_CHECK_OBLIGATORY, checkObligatory)
            // The request is started from the fragment itself, not from its activity, so that the
            // result reaches that fragment.
            fragment.startActivityForResult(GadgetActivity.getStartIntent(fragment.activity, DeliveryLocationFragment::class.java.name, bundle), REQUEST_CODE)
        }
    }
}
