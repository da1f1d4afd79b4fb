/*
 * Lets the user choose pickup or delivery for a take-away order and, for delivery, a saved
 * location, then hands the choice to the hosting activity. onCreate reads the gadget settings: the
 * delivery price, the names of the obligatory fields and the custom fields. onViewCreated wires
 * the buttons, builds the location list and restores the type and location passed as arguments;
 * the list is fetched from the server only for an authorized user. Toggling a type, tapping a
 * location and results from DeliveryLocationFragment switch the screen between the location list
 * and a details panel. Continue runs sendResult, which checks the obligatory fields before passing
 * an Intent to DeliveryChooserListener and popping the back stack.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.DeliveryLocationsAdapter
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.request.DeliveryLocationsRequest
import com.lannoren.appmakerstorenative.data.realm.DeliveryCustomField
import com.lannoren.appmakerstorenative.data.realm.RealmString
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.listener.RequestListener

class TakeAwayDeliveryChooserFragment : BaseRealmGadgetFragment(), View.OnClickListener {

    /**
     * Created once in initAdapter; restoreLastState and onActivityResult dereference it with !!,
     * so initRecyclerView must run before them.
     */
    private var mAdapter: DeliveryLocationsAdapter? = null
    /**
     * Holds TYPE_NONE, TYPE_PICKUP or TYPE_DELIVERY and only changes through
     * setCurrentDeliveryType.
     */
    private var mCurrentDeliveryType = TYPE_NONE
    /**
     * The location shown in the details panel; null means none is chosen, and sendResult then
     * tries autoSelectOneLocation.
     */
    private var mCurrentDeliveryLocation: DeliveryLocation? = null
    /**
     * Price of the deliveryOptions entry named "delivery"; stays 0 when no such entry exists and
     * is only sent for delivery.
     */
    private var mDeliveryPrice: Float = 0f
    /**
     * Unmanaged copies made with copyFromRealm; stays null when the settings list is missing or
     * empty, which emptyObligatoryFieldLabels treats as no obligatory fields.
     */
    private var mObligatoryFields: List<RealmString>? = null
    private var mCustomFields: List<DeliveryCustomField>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadSettings()
    }

    private fun loadSettings() {
        val settings = gadgetSettings

        val deliveryOptions = settings?.deliveryOptions
        // find takes the first entry named "delivery"; with none, the price keeps its initial 0.
        val deliveryOption = deliveryOptions?.find { it.name == "delivery" }
        if (deliveryOption != null) {
            mDeliveryPrice = deliveryOption.price
        }

        settings?.locationObligatories?.let {
            if (!ListUtils.isEmpty(it)) {
                mObligatoryFields = realm.copyFromRealm(it)
            }
        }

        settings?.deliveryCustomFields?.let {
            if (!ListUtils.isEmpty(it)) {
                mCustomFields = realm.copyFromRealm(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // While the back stack is popping no view is created, so onViewCreated and the view
        // lookups below do not run.
        return if (isPoppingBackStack || inflater == null) null else {
            inflater.inflate(R.layout.fragment_take_away_delivery_chooser, container, false)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<ThemedButton>(R.id.btnContinue).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnCreateLocation).setOnClickListener(this)
        view.findViewById<ThemedButton>(R.id.btnDeliveryType).setOnClickListener(this)
        view.findViewById<ThemedButton>(R.id.btnPickupType).setOnClickListener(this)
        // Must come before restoreLastState, which uses mAdapter with !!.
        initRecyclerView()
        restoreLastState()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.take_away_delivery_type))
    }

    private fun restoreLastState() {
        val bundle = arguments
        // Expects the strings "delivery" or "pick_up" given to newInstance; any other value or
        // null leaves the type at TYPE_NONE.
        bundle.getString(ARG_DELIVERY_TYPE)?.let {
            when (it) {
                "delivery" -> {
                    // The type starts at TYPE_NONE here, so this call selects delivery rather than
                    // toggling it off.
                    setCurrentDeliveryType(TYPE_DELIVERY)
                    val location = bundle.getParcelable<DeliveryLocation>(ARG_DELIVERY_LOCATION)
                    if (location != null) {
                        // Unauthorized users get no fetched list, so the passed location becomes
                        // the only list item; for authorized users the fetch started in
                        // initRecyclerView later replaces the list.
                        if (!UserToken.isAuthorized()) {
                            val list = DeliveryLocation.DeliveryLocationList()
                            list.add(location)
                            mAdapter!!.data = list
                        }
                        // Runs after setCurrentDeliveryType because checkViewsVisibility hides the
                        // details panel; in the reverse order the restored selection would be
                        // hidden.
                        selectLocation(location)
                    }
                }
                "pick_up" -> {
                    setCurrentDeliveryType(TYPE_PICKUP)
                }
            }
        }
    }

    private fun initAdapter() {
        // Keeps one adapter across view recreation; taps on rows are routed to selectLocation.
        if (mAdapter == null) {
            mAdapter = DeliveryLocationsAdapter(activity)
            mAdapter!!.setOnItemClickListener(object : DeliveryLocationsAdapter.OnItemClickListener {
                override fun onItemClick(location: DeliveryLocation) {
                    this@TakeAwayDeliveryChooserFragment.selectLocation(location)
                }
            })
        }

    }

    private fun selectLocation(location: DeliveryLocation?) {
        mCurrentDeliveryLocation = location
        // Swaps the list for the details panel and shows Continue; the next checkViewsVisibility
        // hides the panel again.
        view!!.findViewById<RecyclerView>(R.id.rvDeliveryLocations).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.rlDetailsContainer).visibility = View.VISIBLE
        view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.VISIBLE
        setDeliveryDetails(location)
    }

    private fun setDeliveryDetails(location: DeliveryLocation?) {
        // With a null location the panels are still switched by selectLocation, but the details
        // text is left as it was.
        if (location == null) {
            return
        }
        // Tapping the details opens the location editor for this same location.
        view!!.findViewById<TextView>(R.id.tvDeliveryDetails).setOnClickListener {
            startDeliveryLocationFragment(location)
        }
        // Empty values are skipped, so a location with only a title "Home" and phone "123" gives
        // two lines: the title label with "Home" and the phone label with "123".
        val detailsBuilder = DetailsBuilder()
        detailsBuilder
                .add(R.string.delivery_address_title, location.title)
                .add(R.string.delivery_address, location.address)
                .add(R.string.delivery_address_city, location.city)
                .add(R.string.delivery_address_region, location.region)
                .add(R.string.delivery_address_country, location.country)
                .add(R.string.delivery_address_zip, location.zipcode)
                .add(R.string.delivery_address_phone, location.phone)
                .add(R.string.delivery_address_company_number, location.companyNumber)

        // Custom fields follow the fixed fields, each labelled with its own title.
        location.customFields?.forEach {
            detailsBuilder.add(it.title, it.value)
        }

        view!!.findViewById<TextView>(R.id.tvDeliveryDetails).text = detailsBuilder.text()
    }

    private fun initRecyclerView() {
        initAdapter()
        view!!.findViewById<RecyclerView>(R.id.rvDeliveryLocations).addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        view!!.findViewById<RecyclerView>(R.id.rvDeliveryLocations).apply {
            itemAnimator = DefaultItemAnimator()
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            isNestedScrollingEnabled = false
        }


        // Only authorized users fetch saved locations; others see only what restoreLastState or an
        // editor result adds.
        if (UserToken.isAuthorized()) {
            fetchDeliveryLocations()
        }
    }

    private fun fetchDeliveryLocations() {
        spiceManager.execute(DeliveryLocationsRequest(), object : RequestListener<DeliveryLocation.DeliveryLocationList> {
            override fun onRequestSuccess(deliveryLocations: DeliveryLocation.DeliveryLocationList) {

                // Replaces the adapter data without calling checkViewsVisibility, so Continue
                // keeps the visibility computed before the data arrived.
                mAdapter?.setData(deliveryLocations)
            }

            override fun onRequestFailure(spiceException: SpiceException) {
                // On failure the list is left unchanged and only an error toast appears.
                Toaster.showError(activity, R.string.error_request_error)
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnContinue -> sendResult()
            R.id.btnCreateLocation -> startDeliveryLocationFragment(null)
            R.id.btnDeliveryType -> setCurrentDeliveryType(TYPE_DELIVERY)
            R.id.btnPickupType -> setCurrentDeliveryType(TYPE_PICKUP)
        }
    }

    private fun setCurrentDeliveryType(deliveryType: Int) {
        // Pressing the selected type again clears it: delivery followed by delivery gives
        // TYPE_NONE.
        if (mCurrentDeliveryType == deliveryType) {
            mCurrentDeliveryType = TYPE_NONE
        } else {
            mCurrentDeliveryType = deliveryType
        }

        // The details panel is hidden on every change, but mCurrentDeliveryLocation keeps its
        // value.
        checkViewsVisibility()
    }

    private fun autoSelectOneLocation(): Boolean {
        // Exactly one item is needed; an empty list or two or more items return false.
        if (mAdapter?.data?.size == 1) {
            val location = mAdapter?.data?.first()
            selectLocation(location)
            return true
        }
        return false
    }

    private fun sendResult() {
        // Three outcomes: an error toast when no type is set, an attempt to pick a location for
        // delivery without one, and otherwise validation and sending.
        if (mCurrentDeliveryType == TYPE_NONE) {
            Toaster.showError(activity, R.string.delivery_type_is_not_selected)
        } else if (mCurrentDeliveryType == TYPE_DELIVERY && mCurrentDeliveryLocation == null) {
            // When exactly one location exists it is selected and shown but nothing is sent; the
            // user must press Continue again.
            if (!autoSelectOneLocation()) {
                Toaster.showError(activity, R.string.delivery_location_is_not_selected)
            }
        } else {
            // Pickup takes no location, so a location chosen for delivery before is neither checked
            // nor sent.
            val isDelivery = mCurrentDeliveryType == TYPE_DELIVERY
            // A non-empty string means blank obligatory fields; each label starts with a newline
            // so it can be appended straight to the error message.
            val incorrectFields = if (isDelivery) emptyObligatoryFieldLabels() else ""
            if (incorrectFields.isNotEmpty()) {
                showEditLocationDialog(incorrectFields)
            } else {
                val intent = Intent()
                // The type is sent as the Int constant, while restoreLastState reads it from the
                // arguments as a string.
                intent.putExtra(ARG_DELIVERY_TYPE, mCurrentDeliveryType)
                intent.putExtra(ARG_DELIVERY_LOCATION, if (isDelivery) mCurrentDeliveryLocation else null)
                if (mCurrentDeliveryType == TYPE_PICKUP) {
                    // Pickup puts an Int 0 and delivery a Float, so the type of this extra depends
                    // on the delivery type.
                    intent.putExtra(ARG_DELIVERY_PRICE, 0)
                } else {
                    intent.putExtra(ARG_DELIVERY_PRICE, mDeliveryPrice)
                }
                (activity as? DeliveryChooserListener)?.onDeliveryChosen(intent)
                // The listener is called before the back stack is popped.
                activity.supportFragmentManager.popBackStack()
            }
        }
    }

    // Labels of the obligatory fields left blank in the current location, each on its own line
    private fun emptyObligatoryFieldLabels(): String {
        val sb = StringBuilder()
        val location = mCurrentDeliveryLocation
        (mObligatoryFields ?: emptyList()).let {
            location?.let { deliveryLocation ->
                it.map { it.value }.forEach {
                    when (it) {
                        DeliveryLocationFragment.OBLIGATORY_FIELD_ADDRESS -> appendStringToBuilder(
                                sb, R.string.delivery_address, deliveryLocation.address)
                        DeliveryLocationFragment.OBLIGATORY_FIELD_TITLE -> appendStringToBuilder(
                                sb, R.string.delivery_address_title, deliveryLocation.title)
                        DeliveryLocationFragment.OBLIGATORY_FIELD_COUNTRY -> appendStringToBuilder(
                                sb, R.string.delivery_address_country, deliveryLocation.country)
                        DeliveryLocationFragment.OBLIGATORY_FIELD_CITY -> appendStringToBuilder(
                                sb, R.string.delivery_address_city, deliveryLocation.city)
                        DeliveryLocationFragment.OBLIGATORY_FIELD_ZIPCODE -> appendStringToBuilder(
                                sb, R.string.delivery_address_zip, deliveryLocation.zipcode)
                        DeliveryLocationFragment.OBLIGATORY_FIELD_PHONE -> appendStringToBuilder(
                                sb, R.string.delivery_address_phone, deliveryLocation.phone)
                        DeliveryLocationFragment.OBLIGATORY_FIELD_COMPANY_NUMBER -> appendStringToBuilder(
                                sb, R.string.delivery_address_company_number, deliveryLocation.companyNumber)
                        DeliveryLocationFragment.OBLIGATORY_FIELD_REGION -> appendStringToBuilder(
                                sb, R.string.delivery_address_region, deliveryLocation.region)
                    }
                }

                mCustomFields?.let {
                    // An obligatory custom field counts as filled only if the location has a
                    // custom field with the same title and a non-empty value.
                    it.filter { it.isObligatory && !isDeliveryLocationContainsCustomField(it.title) }
                            .forEach {
                                sb.append("\n").append(it.title)
                            }
                }
            }
        }

        return sb.toString()
    }

    private fun appendStringToBuilder(sb: StringBuilder, stringResId: Int, checkString: String?) {
        // TextUtils.isEmpty is true for null and "", so a value of only spaces counts as filled.
        if (TextUtils.isEmpty(checkString)) {
            sb.append("\n").append(getString(stringResId))
        }
    }

    private fun isDeliveryLocationContainsCustomField(key: String): Boolean {
        mCurrentDeliveryLocation?.let {
            // A location without custom fields, or with none matching, gives false.
            return it.customFields?.any { it.title == key && !TextUtils.isEmpty(it.value) } ?: false
        }
        return false
    }

    private fun showEditLocationDialog(emptyObligatoryFieldLabels: String) {
        AlertDialog.Builder(activity)
                .setMessage(getString(R.string.error_delivery_fields_cant_be_blank) + emptyObligatoryFieldLabels)
                .setPositiveButton(android.R.string.ok) { dialog, which -> startDeliveryLocationFragment(mCurrentDeliveryLocation) }
                .setNegativeButton(android.R.string.cancel) { dialog, which -> }
                .create()
                .show()
    }

    private fun startDeliveryLocationFragment(location: DeliveryLocation?) {
        DeliveryLocationFragment.startInActivityForResult(this, gadgetId, location, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The adapter first applies the result to its own list, then the selection is updated from
        // it.
        if (requestCode == DeliveryLocationFragment.REQUEST_CODE) {
            mAdapter!!.processActivityResult(resultCode, data)
            if (resultCode == DeliveryLocationFragment.RESULT_CODE_REMOVE) {
                // A removal clears the selection and hides the details panel.
                mCurrentDeliveryLocation = null
                checkViewsVisibility()
            } else if (data != null && data.hasExtra(DeliveryLocationFragment.ARG_DELIVERY_LOCATION)) {
                selectLocation(data.getParcelableExtra<DeliveryLocation>(DeliveryLocationFragment.ARG_DELIVERY_LOCATION))
            }
            // Runs after every editor result, including a removal: if exactly one location is
            // left, it becomes selected.
            autoSelectOneLocation()
        }
    }

    private fun checkViewsVisibility() {
        // The details panel is always hidden first; only selectLocation shows it again.
        view!!.findViewById<RelativeLayout>(R.id.rlDetailsContainer).visibility = View.GONE

        if (mCurrentDeliveryType == TYPE_PICKUP) {
            view!!.findViewById<ImageView>(R.id.ivPickupCheck).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.ivDeliveryCheck).visibility = View.INVISIBLE
            view!!.findViewById<RecyclerView>(R.id.rvDeliveryLocations).visibility = View.GONE
            view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.VISIBLE
            view!!.findViewById<Button>(R.id.btnCreateLocation).visibility = View.GONE
        } else if (mCurrentDeliveryType == TYPE_DELIVERY) {
            view!!.findViewById<ImageView>(R.id.ivDeliveryCheck).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.ivPickupCheck).visibility = View.INVISIBLE
            view!!.findViewById<RecyclerView>(R.id.rvDeliveryLocations).visibility = View.VISIBLE
            view!!.findViewById<Button>(R.id.btnCreateLocation).visibility = View.VISIBLE

            // For delivery, Continue is shown only when the list has at least one location.
            if (mAdapter?.data?.isNotEmpty() == true) {
                view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.VISIBLE
            } else {
                view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.GONE
            }
        } else if (mCurrentDeliveryType == TYPE_NONE) {
            view!!.findViewById<ImageView>(R.id.ivDeliveryCheck).visibility = View.INVISIBLE
            view!!.findViewById<ImageView>(R.id.ivPickupCheck).visibility = View.INVISIBLE
            view!!.findViewById<RecyclerView>(R.id.rvDeliveryLocations).visibility = View.GONE
            view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.GONE
            view!!.findViewById<Button>(R.id.btnCreateLocation).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        (activity as? DeliveryChooserListener)?.onDeliveryChosen(null)
        super.onDestroy()
    }

    /**
     * Collects "label: value" lines for the details panel and skips empty values.
     */
    private inner class DetailsBuilder {

        private val sb = StringBuilder()

        fun add(labelResId: Int, value: String?): DetailsBuilder {
            val label = getString(labelResId)
            return add(label, value)
        }

        fun add(label: String, value: String?): DetailsBuilder {
            if (!TextUtils.isEmpty(value)) {
                // Newlines go only between entries, so the text has no leading or trailing
                // newline.
                if (sb.isNotEmpty()) {
                    sb.append("\n")
                }
                sb.append(label)
                sb.append(": ")
                sb.append(value)
            }
            return this
        }

        fun text(): String = sb.toString()
    }

    interface DeliveryChooserListener {

        fun onDeliveryChosen(intent: Intent?)
    }

    companion object {
        /**
         * These keys are shared by the fragment arguments and the result Intent extras.
         */
        val ARG_DELIVERY_TYPE = "arg_delivery_type"
        val ARG_DELIVERY_PRICE = "arg_delivery_price"
        val ARG_DELIVERY_LOCATION = "arg_delivery_location"

        /**
         * These Int values are stored in mCurrentDeliveryType and sent as the delivery type extra.
         */
        val TYPE_NONE = 0
        val TYPE_PICKUP = 1
        val TYPE_DELIVERY = 2

        fun newInstance(gadgetId: Long, initDeliveryType: String?, initLocation: DeliveryLocation?): TakeAwayDeliveryChooserFragment {
            val fragment = TakeAwayDeliveryChooserFragment()
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            // Should be "delivery" or "pick_up" for restoreLastState to select a type; the
            // location is used only with "delivery".
            args.putString(ARG_DELIVERY_TYPE, initDeliveryType)
            args.putParcelable(ARG_DELIVERY_LOCATION, initLocation)
            fragment.arguments = args
            return fragment
        }
    }
}
