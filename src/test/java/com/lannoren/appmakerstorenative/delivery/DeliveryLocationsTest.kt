/*
 * Tests the user's delivery addresses as the login gadget's profile menu shows them, and the
 * address form the checkout opens. The list is MyDeliveryLocationsFragment; creating, editing and
 * deleting go through a form started for result, and each change is checked in three places: the
 * adapter, the backend user's locations and the API's locationsCount. The row helpers find list
 * rows by their exact visible text and click the row itself.
 */
package com.lannoren.appmakerstorenative.delivery

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonArray
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.account.AccountTestCase
import com.lannoren.appmakerstorenative.adapters.DeliveryLocationsAdapter
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment
import com.lannoren.appmakerstorenative.fragments.MyDeliveryLocationsFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class DeliveryLocationsTest : AccountTestCase() {

    /**
     * The backend's stored addresses; tests read it and also modify it in place.
     */
    private val locations: JsonArray
        get() = user("anna").getAsJsonArray("locations")

    private val locationsCount: Int
        get() = app.getApiComponent().getApi().getLoginUserItem().locationsCount

    /** The login gadget's profile menu, as the gadget list opens it, then its addresses row. */
    private fun openAddresses(): AppCompatActivity {
        loadApp()
        logIn()
        // Gadget 10 is opened with the login fragment, the way the gadget list would open it.
        val bundle = GadgetParamBundle().apply { setGadgetId(10) }.bundle
        val activity = Robolectric.buildActivity(GadgetActivity::class.java, GadgetActivity.getStartIntent(app,
                GadgetLoader.getFragmentNameByKey("login"), bundle)).setup().get()
        waitUntil { row(activity, string(R.string.my_delivery_addresses)) != null }
        // Before opening, the menu row states that the user has 2 addresses.
        assertEquals(string(R.string.you_have_delivery_addresses, 2), row(activity, string(R.string.you_have_delivery_addresses, 2))!!.text)
        clickRow(activity, string(R.string.my_delivery_addresses))
        // A hidden progress view marks the end of loading.
        waitUntil { containerFragment(activity) is MyDeliveryLocationsFragment && !activity.findViewById<View>(android.R.id.progress).isShown }
        return activity
    }

    private fun adapter(activity: AppCompatActivity) =
            activity.findViewById<RecyclerView>(R.id.rvDeliveryLocations).adapter as DeliveryLocationsAdapter

    /** The text view of a visible list row showing this text (clicks reach its row). */
    private fun row(activity: AppCompatActivity, text: String): TextView? {
        val views = ArrayList<View>()
        // findViewsWithText matches substrings without regard to case, so the filter keeps only
        // exact matches and skips EditTexts holding the same text.
        activity.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
        return views.filterIsInstance<TextView>().firstOrNull { it.text == text && it !is EditText }
    }

    private fun clickRow(activity: AppCompatActivity, text: String) {
        var view: View = row(activity, text)!!
        // Climbs to the RecyclerView's direct child, the row that handles clicks; a view with no
        // RecyclerView ancestor would end in a cast failure.
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
    }

    @Test
    fun profileMenuListsTheUsersAddressesOrNone() {
        val activity = openAddresses()
        assertEquals(listOf("Home", "Office"), adapter(activity).data.map { it.title })
        assertEquals("Lindenstr. 5, 10969, Berlin, Germany", row(activity, "Lindenstr. 5, 10969, Berlin, Germany")!!.text)

        // Emptying the backend list and loading a fresh fragment shows no items and offers the
        // create button.
        while (locations.size() > 0) locations.remove(0)
        val empty = host(MyDeliveryLocationsFragment.newInstance())
        waitUntil { !empty.findViewById<View>(android.R.id.progress).isShown }
        assertEquals(0, adapter(empty).itemCount)
        assertEquals(true, empty.findViewById<View>(R.id.btnCreateLocation).isShown)
    }

    @Test
    fun createEditAndDeleteFollowTheListAndTheCount() {
        val activity = openAddresses()
        activity.click(R.id.btnCreateLocation)
        finishStarted(activity) { form ->
            form.type(R.id.etTitle, "Parents")
            form.type(R.id.etAddress, "Dorfweg 2")
            form.type(R.id.etCity, "Potsdam")
            form.click(R.id.btnSave)
        }
        // The new address is appended as the third item, and the count follows it.
        waitUntil { adapter(activity).itemCount == 3 }
        assertEquals("Parents", adapter(activity).data[2].title)
        assertEquals(3, locationsCount)

        clickRow(activity, "Office")
        finishStarted(activity) { form ->
            assertEquals("Alexanderplatz 1", form.findViewById<EditText>(R.id.etAddress).text.toString())
            form.type(R.id.etPhone, "+4930999")
            form.click(R.id.btnSave)
        }
        // Office is item 1; the edited phone reaches both the adapter and the backend.
        waitUntil { adapter(activity).data[1].phone == "+4930999" }
        assertEquals("+4930999", locations[1].asJsonObject.get("phone").asString)

        clickRow(activity, "Home")
        // Deleting Home leaves Office and Parents in that order, and the count drops to 2.
        finishStarted(activity) { form -> form.click(R.id.btnDelete) }
        waitUntil { adapter(activity).itemCount == 2 }
        assertEquals(listOf("Office", "Parents"), adapter(activity).data.map { it.title })
        assertEquals(2, locationsCount)
        assertNull(locations.firstOrNull { it.asJsonObject.get("title").asString == "Home" })
    }

    @Test
    fun checkoutFormRequiresTheGadgetsObligatoryFields() {
        loadApp()
        val starter = host(Fragment())
        // The form opens for gadget 9 with no existing location; the obligatory fields come from
        // that gadget's settings.
        DeliveryLocationFragment.startInActivityForResult(containerFragment(starter)!!, 9, null, true)
        finishStarted(starter) { form ->
            form.type(R.id.etAddress, "Dorfweg 2")
            val doorCode = form.findViewById<android.widget.LinearLayout>(R.id.llCustomFields).getChildAt(0) as EditText
            form.click(R.id.btnSave)
            // A failed save keeps the form open and marks city, phone and the first custom field
            // as required, but not title; the second save fills them in.
            assertEquals(false, form.isFinishing)
            assertEquals(string(R.string.error_field_is_required), form.findViewById<EditText>(R.id.etCity).error)
            assertEquals(string(R.string.error_field_is_required), form.findViewById<EditText>(R.id.etPhone).error)
            assertEquals(string(R.string.error_field_is_required), doorCode.error)
            assertNull(form.findViewById<EditText>(R.id.etTitle).error)
            form.type(R.id.etCity, "Potsdam")
            form.type(R.id.etPhone, "+49331")
            doorCode.setText("12")
            form.click(R.id.btnSave)
        }
    }
}
