/*
 * Fills an event form and sends it. onCreate reads the item id that newInstance put in the
 * arguments. onViewCreated wires the buttons and, on a first creation only, copies a stored event
 * with that id into the fields. onActivityResult keeps the path of a picked picture. save checks
 * the name, turns the two pickers into one start instant, wraps the fields under
 * widget_guestlist_data and runs the request with the kept picture path and item id. The view
 * getters look views up on each use, so they work only while the fragment has a view.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TimePicker
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.EventsCreateUpdateItemRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.rengwuxian.materialedittext.MaterialEditText
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Creates an event (item id 0) or edits one: name, description, place, start, auto approval and
 * an optional photo, sent with EventsCreateUpdateItemRequest; the saved event replaces the stored
 * one and the screen closes.
 */
class CreateEventFragment : BaseRealmGadgetFragment() {

    /**
     * 0 means a new event; a positive id sets the edit title and is sent with the request so the
     * server updates that event.
     */
    private var itemId: Long = 0
    /**
     * Null until a picture is picked, and then the request gets no picture path.
     */
    private var imagePath: String? = null
    /**
     * Built in onCreate, before any button click or result callback can reach it.
     */
    private lateinit var chooseImageHelper: ChooseImageHelper
    private val validator = MaterialEditTextMassValidator()

    /**
     * Each of these getters calls requireView and findViewById on every access, so they throw
     * before onCreateView or after the view is destroyed.
     */
    private val nameView get() = requireView().findViewById<MaterialEditText>(R.id.events_create_name)
    private val descriptionView get() = requireView().findViewById<MaterialEditText>(R.id.events_create_description)
    private val addressView get() = requireView().findViewById<MaterialEditText>(R.id.events_create_address)
    private val dateView get() = requireView().findViewById<DatePicker>(R.id.events_create_date)
    private val timeView get() = requireView().findViewById<TimePicker>(R.id.events_create_time)
    private val autoApproveView get() = requireView().findViewById<CheckBox>(R.id.events_create_auto_approve)
    private val photoView get() = requireView().findViewById<ImageView>(R.id.events_create_photo)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key reads as 0, which puts the screen in create mode.
        itemId = arguments.getLong(GadgetParamBundle.CURRENT_ITEM_ID)
        chooseImageHelper = ChooseImageHelper(this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_gadget_events_create, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // save stops at the first step when the name field is empty.
        validator.add(nameView, MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
        requireView().findViewById<Button>(R.id.events_create_add_photo).setOnClickListener { chooseImageHelper.selectImage() }
        requireView().findViewById<Button>(R.id.events_create_save).setOnClickListener { save() }
        timeView.setIs24HourView(true)
        // findFirst gives null when no stored event has this id, as with 0, and the form stays
        // blank.
        val event = realm.where(RealmEventsItem::class.java).equalTo("id", itemId).findFirst()
        // Only on a first creation: after a restore the widgets bring back what the user had
        // changed, which the stored values would otherwise overwrite.
        if (event != null && savedInstanceState == null) {
            nameView.setText(event.name)
            descriptionView.setText(event.description)
            addressView.setText(event.address)
            autoApproveView.isChecked = event.isAutoApprove
            // A start of 0 or less leaves the pickers at their own defaults.
            if (event.startAtMillis > 0) {
                val start = Calendar.getInstance().apply { timeInMillis = event.startAtMillis }
                // Calendar.MONTH and DatePicker both count months from 0, so March passes as 2
                // unchanged.
                dateView.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
                timeView.hour = start.get(Calendar.HOUR_OF_DAY)
                timeView.minute = start.get(Calendar.MINUTE)
            }
            event.photo?.let { Glider.show(activity, it.original, photoView) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(if (itemId > 0) R.string.events_edit else R.string.events_create))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        chooseImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a null path from the helper, keeps the earlier picture and preview.
        val path = if (resultCode == Activity.RESULT_OK) chooseImageHelper.onActivityResult(requestCode, data) else null
        if (path != null) {
            imagePath = path
            Glider.show(activity, File(path), photoView)
        }
    }

    private fun save() {
        if (!validator.validate()) {
            return
        }
        val start = Calendar.getInstance()
        // set keeps the milliseconds of the current moment; the seconds-only pattern below drops
        // them anyway.
        start.set(dateView.year, dateView.month, dateView.dayOfMonth, timeView.hour, timeView.minute, 0)
        val data = JsonObject()
        data.addProperty("name", nameView.text.toString())
        data.addProperty("description", descriptionView.text.toString())
        data.addProperty("address", addressView.text.toString())
        // XXX writes the device zone offset, so 14:30 local at a +02:00 offset gives
        // T14:30:00+02:00, and Z for a zero offset; Locale.US keeps the digits ASCII on any device
        // language.
        data.addProperty("start_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(start.time))
        data.addProperty("auto_approve", autoApproveView.isChecked)
        val body = JsonObject()
        body.add("widget_guestlist_data", data)
        startProgress()
        // gadgetId comes from the base fragment; imagePath may be null, and itemId 0 asks for a
        // new event.
        spiceManager.execute(EventsCreateUpdateItemRequest(activity, gadgetId, body, imagePath, itemId),
                object : BaseErrorRequestListener<RealmEventsItem>(activity) {
                    override fun onRequestFinished(success: Boolean) {
                        // Ignores success, so the progress started in save ends on any outcome
                        // this is called with.
                        stopProgress(false)
                    }

                    override fun onRequestSuccess(result: RealmEventsItem?) {
                        super.onRequestSuccess(result)
                        // The answer can arrive after the fragment is detached, when there is no
                        // activity to go back in.
                        if (isAdded) {
                            activity.onBackPressed()
                        }
                    }
                })
    }

    companion object {
        /**
         * Pass itemId 0 to create an event, or a stored event's id to edit it.
         */
        fun newInstance(gadgetId: Long, itemId: Long): CreateEventFragment {
            val args = Bundle()
            args.putLong(GadgetParamBundle.GADGET_ID, gadgetId)
            args.putLong(GadgetParamBundle.CURRENT_ITEM_ID, itemId)
            val fragment = CreateEventFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
