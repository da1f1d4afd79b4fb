/*
 * Robolectric tests for the form_editor gadget (gadget 4). The gadget is stored in Realm before
 * each test, and open() starts a GadgetActivity on it and drains the main looper. Helpers locate a
 * field by its header text and drive its input, select, check boxes, date picker and place spinner
 * the way a user would. sendAndWait() presses send and returns the result the backend recorded.
 * Calling open() a second time replaces activity, which is how the tests check which values are
 * restored after a send.
 */
package com.lannoren.appmakerstorenative.form_editor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.utils.ReverseGeocodeService
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale

class FormEditorTest : AppTestCase() {

    /**
     * Set by open(), so every helper that reads views must run after it.
     */
    private lateinit var activity: FragmentActivity

    @Before
    fun loadGadget() {
        // Fetches gadget 4 through the app's API component and writes it into Realm, so the form
        // screen finds it when open() runs.
        val gadget = app.getApiComponent().getApi().getGadget(4, null)
        Realm.getDefaultInstance().use { RealmContentManager.getInstance().addGadgetToRealm(it, gadget) }
    }

    /** Opens the form the way GadgetLoader and GadgetTransactionImpl do. */
    private fun open() {
        val params = GadgetParamBundle().apply { setGadgetId(4) }
        // GadgetLoader maps the "form_editor" key to a fragment name, and the bundle carries
        // gadget id 4 to that fragment.
        val intent = GadgetActivity.getStartIntent(app, GadgetLoader.getFragmentNameByKey("form_editor"), params.bundle)
        activity = Robolectric.buildActivity(GadgetActivity::class.java, intent).setup().get()
        idle()
    }

    /**
     * Runs every task already posted to the main looper, so view updates that the form posts are
     * applied before the test reads them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val form get() = activity.findViewById<LinearLayout>(R.id.linear_layout)

    /**
     * Reads only the fields currently added to the form, in layout order, so fields hidden by
     * conditional logic are missing from the list.
     */
    private fun shown() = (0 until form.childCount).map { form.getChildAt(it).findViewById<TextView>(R.id.header).text.toString() }

    /**
     * Throws NoSuchElementException when no shown field has this header, for example when the
     * field is hidden.
     */
    private fun field(title: String): View =
            (0 until form.childCount).map { form.getChildAt(it) }.first { it.findViewById<TextView>(R.id.header).text == title }

    private fun input(title: String) = field(title).findViewById<EditText>(R.id.edit_text_input)

    private fun select(title: String) = field(title).findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView)

    private fun box(title: String, option: String): CheckBox {
        val boxes = field(title).findViewById<ViewGroup>(R.id.linear_layout_check_box)
        return (0 until boxes.childCount).map { boxes.getChildAt(it) as CheckBox }.first { it.text == option }
    }

    /** Picks an option of a select as a tap in its drop-down does. */
    private fun choose(title: String, option: String) {
        val view = select(title)
        val adapter = view.adapter
        // Finds the option by comparing each adapter item's toString with the label, and throws if
        // the label is absent.
        val position = (0 until adapter.count).first { adapter.getItem(it).toString() == option }
        // Setting the text with filtering off keeps the drop-down from opening. The listener is
        // then called with a null parent and view, so this works only while the form's listener
        // uses just the position and id.
        view.setText(option, false)
        view.onItemClickListener.onItemClick(null, null, position, adapter.getItemId(position))
    }

    /**
     * Fills the three text fields that these tests need for validation to pass before a send.
     */
    private fun fillMandatory() {
        input("Your name").setText("Ann")
        input("Email").setText("ann@example.com")
        input("Message").setText("Hello")
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun message(dialog: AlertDialog?) = dialog?.let { shadowOf(it).message?.toString() }

    /** Sends and waits for the backend to keep the result; its fields. */
    private fun sendAndWait(): JsonObject {
        // Counts the results already kept (0 when the array does not exist yet), so a second send
        // in the same test waits for its own new entry.
        val before = backend.data.getAsJsonArray("form_results")?.size() ?: 0
        click(R.id.button_send)
        waitUntil { (backend.data.getAsJsonArray("form_results")?.size() ?: 0) > before }
        // Also waits for the success dialog, so the assertions that follow see the form as it is
        // after sending.
        waitUntil { message(dialog()) == app.getString(R.string.data_sent_successfully) }
        // The newest result is the last element of the array.
        return backend.data.getAsJsonArray("form_results").last().asJsonObject
    }

    @Test
    fun fillAndSendPostsEveryFieldAndResets() {
        // A static token is set before opening, and the sent result carries it under "token".
        UserToken.setStaticToken("user-token")
        open()
        assertEquals("Write to the city", activity.findViewById<TextView>(R.id.text_view_title).text.toString())
        assertEquals(listOf("Your name", "Email", "Message", "Topic", "Interests", "Date of visit", "Photo", "Where"), shown())
        fillMandatory()
        choose("Topic", "Question")
        box("Interests", "Music").performClick()
        // DatePicker months are 0-based, so (2026, 4, 20) is sent as "20.5.2026" in field 46.
        field("Date of visit").findViewById<DatePicker>(R.id.date_picker).updateDate(2026, 4, 20)
        // Spinner position 2 is place 502, "Central Park", which is sent as field 48's id and
        // title.
        field("Where").findViewById<Spinner>(R.id.spinner).setSelection(2)
        idle()
        // The picture comes back from the picker as a file.
        val picture = File(app.cacheDir, "shot.png")
        // Writes a real 40x30 PNG so the chosen file is a readable image.
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The read permission is granted before the tap, so the tap starts the GET_CONTENT picker
        // for a result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        field("Photo").findViewById<View>(R.id.button).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Delivers the picker's answer as a file URI, and the form then shows that file's path.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        assertEquals(picture.path, field("Photo").findViewById<TextView>(R.id.text_view_path).text.toString())
        activity.findViewById<CheckBox>(R.id.send_copy).isChecked = true

        val result = sendAndWait()
        assertEquals("user-token", result.get("token").asString)
        val fields = result.getAsJsonObject("fields")
        assertEquals("Ann", fields.get("field[41]").asString)
        assertEquals("ann@example.com", fields.get("field[42]").asString)
        assertEquals("Hello", fields.get("field[43]").asString)
        // Options are sent as their ids: "Question" goes as "1" and the checked "Music" box as
        // "12".
        assertEquals("1", fields.get("field[44]").asString)
        assertEquals("12", fields.get("field[45]").asString)
        assertEquals("20.5.2026", fields.get("field[46]").asString)
        // Only a non-empty value is required for the photo field.
        assertTrue(fields.get("field[47]").asString.isNotEmpty())
        assertEquals("502", fields.get("field[48][id]").asString)
        assertEquals("Central Park", fields.get("field[48][title]").asString)
        assertEquals("52.5145", fields.get("field[48][latitude]").asString)
        assertEquals("true", fields.get("send_copy_to_user").asString)
        // Hidden fields are not sent, the message (not kept) is cleared, the name (kept) stays.
        assertFalse(fields.has("field[49]"))
        assertEquals("", input("Message").text.toString())
        assertEquals("Ann", input("Your name").text.toString())
    }

    @Test
    fun conditionalLogicShowsAndHidesFields() {
        open()
        // 49: show when any of [Topic is Complaint]; 50: show when all of [Music is checked,
        // Sport is not]; 51: hide when any of [Food is not checked, Topic is Other].
        choose("Topic", "Complaint")
        assertTrue("What went wrong?" in shown())
        choose("Topic", "Question")
        assertFalse("What went wrong?" in shown())

        box("Interests", "Music").performClick()
        assertTrue("Favourite band" in shown())
        box("Interests", "Sport").performClick()
        assertFalse("Favourite band" in shown())

        // "Food allergies" starts hidden, because Food is unchecked and that alone satisfies the
        // any-of hide rule.
        assertFalse("Food allergies" in shown())
        box("Interests", "Food").performClick()
        assertTrue("Food allergies" in shown())
        // "Other" hides the field again even though Food is now checked, because any single hide
        // condition is enough.
        choose("Topic", "Other")
        assertFalse("Food allergies" in shown())
        // Shown fields keep the gadget's order.
        box("Interests", "Sport").performClick()
        assertEquals(listOf("Your name", "Email", "Message", "Topic", "Interests", "Date of visit", "Photo", "Where",
                "Favourite band"), shown())
    }

    @Test
    fun myLocationIsLookedUpAndSentWithItsAddress() {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider is enabled and a fix is simulated before open(), so a location exists
        // once the permission is granted.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8584
            longitude = 2.2945
            time = System.currentTimeMillis()
        })
        open()
        fillMandatory()
        val where = field("Where").findViewById<TextView>(R.id.tvCurrentLocation)
        // Without the permission it is asked for and the lookup fails.
        field("Where").findViewById<View>(R.id.btnUseMyLocation).performClick()
        idle()
        assertEquals(app.getString(R.string.form_editor_location_error), where.text.toString())
        // The first tap, made without permission, asks for fine location and shows the location
        // error in place of an address.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        field("Where").findViewById<View>(R.id.btnUseMyLocation).performClick()
        idle()
        // The address service runs as the system would run it, with the Geocoder's answer set.
        val request = generateSequence { shadowOf(app).nextStartedService }
                .first { it.component?.className == ReverseGeocodeService::class.java.name }
        // create() only builds the service. The private geocoder field is then given a canned
        // answer, and handleIntent() runs the lookup once with that answer.
        val service = Robolectric.buildIntentService(ReverseGeocodeService::class.java, request).create()
        shadowOf(ReflectionHelpers.getField<android.location.Geocoder>(service.get(), "geocoder")).setFromLocation(listOf(
                Address(Locale.US).apply { setAddressLine(0, "Champ de Mars"); setAddressLine(1, "Paris") }))
        service.handleIntent()
        // The address reaches the view through the main looper, so it is drained before the check.
        idle()
        // The two address lines are shown joined by ", ".
        assertEquals("Champ de Mars, Paris", where.text.toString())

        val fields = sendAndWait().getAsJsonObject("fields")
        assertEquals("Current location", fields.get("field[48][title]").asString)
        assertEquals("Champ de Mars, Paris", fields.get("field[48][address]").asString)
        assertEquals("48.8584", fields.get("field[48][latitude]").asString)
        assertEquals("2.2945", fields.get("field[48][longitude]").asString)
        // A current location is sent with the title "Current location", an address and
        // coordinates, and no place id.
        assertFalse(fields.has("field[48][id]"))
    }

    @Test
    fun missingMandatoryOrBadEmailIsNotSent() {
        open()
        // An empty form is refused with the fix-errors dialog, and an empty mandatory field gets a
        // different error from an empty email.
        click(R.id.button_send)
        assertEquals(app.getString(R.string.please_fix_errors_and_try_again), message(dialog()))
        assertEquals(app.getString(R.string.form_editor_check_mandatory), input("Your name").error?.toString())
        assertEquals(app.getString(R.string.formvalidations_empty), input("Email").error?.toString())

        fillMandatory()
        input("Email").setText("ann.example.com")
        // Clears the recorded dialog, so the next assertion cannot pass on the dialog from the
        // previous send.
        ShadowAlertDialog.reset()
        click(R.id.button_send)
        assertEquals(app.getString(R.string.please_fix_errors_and_try_again), message(dialog()))
        assertEquals(app.getString(R.string.formvalidations_not_email), input("Email").error?.toString())
        // A shown mandatory field that conditional logic brought in counts too.
        input("Email").setText("ann@example.com")
        choose("Topic", "Complaint")
        ShadowAlertDialog.reset()
        click(R.id.button_send)
        // The complaint detail field, shown only for Complaint, must be filled once it is visible.
        assertEquals(app.getString(R.string.form_editor_check_mandatory), input("What went wrong?").error?.toString())
        // None of the three sends reached the backend, so the result array was never created.
        assertNull(backend.data.get("form_results"))
    }

    @Test
    fun resetForgetsAChosenPlace() {
        open()
        field("Where").findViewById<Spinner>(R.id.spinner).setSelection(2)
        idle()
        click(R.id.button_reset)
        // Reset takes effect only after the confirmation dialog's positive button.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        fillMandatory()
        // After the reset no place is sent, which shows the reset cleared the spinner choice.
        assertFalse(sendAndWait().getAsJsonObject("fields").has("field[48][title]"))
    }

    @Test
    fun keptValuesComeBackAndResetAsksThenClears() {
        open()
        fillMandatory()
        choose("Topic", "Complaint")
        input("What went wrong?").setText("Broken bench")
        box("Interests", "Food").performClick()
        field("Where").findViewById<Spinner>(R.id.spinner).setSelection(1)
        idle()
        sendAndWait()

        // A fresh activity restores the values kept from the last send (name, email, topic,
        // interests, place), while the message comes back empty.
        open()
        assertEquals("Ann", input("Your name").text.toString())
        assertEquals("ann@example.com", input("Email").text.toString())
        assertEquals("Complaint", select("Topic").text.toString())
        assertTrue(box("Interests", "Food").isChecked)
        assertEquals(1, field("Where").findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        assertEquals("", input("Message").text.toString())
        // The kept topic still drives the logic and is sent again.
        assertTrue("What went wrong?" in shown())

        input("Message").setText("Draft")
        // Reset first shows a confirmation dialog with the reset message; the form clears only
        // after that is confirmed.
        click(R.id.button_reset)
        val reset = dialog()!!
        assertEquals(app.getString(R.string.form_editor_reset_message), message(reset))
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("", input("Message").text.toString())
        assertEquals("Ann", input("Your name").text.toString())

        input("Message").setText("Again")
        input("What went wrong?").setText("Still broken")
        val fields = sendAndWait().getAsJsonObject("fields")
        // The restored topic "Complaint" is sent as "2", and spinner position 1 as place 501.
        assertEquals("2", fields.get("field[44]").asString)
        assertEquals("501", fields.get("field[48][id]").asString)
    }
}
