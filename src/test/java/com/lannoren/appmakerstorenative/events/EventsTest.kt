/*
 * Tests the events gadget (gadget 3) against the fake backend, mostly on event 31: the detail
 * screen, attendance requests, refusal, the calendar export and editing by a team member.
 * Attendance is tied to this device through the ANDROID_ID set before each test, which the backend
 * compares with each attendee's uuid. invite seeds a request from this device and keeps the
 * event's attends_count consistent with it. openSpringFair opens the list, taps the first event
 * and waits until the detail list shows the header and the expected attendee rows.
 */
package com.lannoren.appmakerstorenative.events

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.provider.CalendarContract
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.realm.EventStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.feeds.clickRow
import com.lannoren.appmakerstorenative.feeds.layOut
import com.lannoren.appmakerstorenative.feeds.rowCount
import com.lannoren.appmakerstorenative.feeds.screen
import com.lannoren.appmakerstorenative.gadgets.events.CreateEventFragment
import com.lannoren.appmakerstorenative.gadgets.events.EventsAttendDialogFragment
import com.lannoren.appmakerstorenative.gadgets.events.EventsDetailFragment
import com.rengwuxian.materialedittext.MaterialEditText
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import retrofit.RetrofitError

class EventsTest : AppTestCase() {

    @Before
    fun device() {
        // The app sends this id as the attendee uuid, so requests stored with "device-1" count as
        // this device's own.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    private val attendees: JsonArray get() = backend.data.getAsJsonArray("event_attendees")

    private fun event(id: Long) = backend.gadget(3).getAsJsonArray("items").map { it.asJsonObject }.first { it["id"].asLong == id }

    /**
     * The backend already holds one other attendee, so adding this one makes attends_count 2;
     * invited decides between a pending request and an accepted one.
     */
    private fun invite(invited: Boolean) {
        attendees.add(JsonParser.parseString("""{"id": 502, "event_id": 31, "uuid": "device-1", "fullname": "Me",
            "email": "me@example.org", "message": "", "invited": $invited}"""))
        event(31).addProperty("attends_count", 2)
    }

    /**
     * screen, rowCount, clickRow and layOut are shared helpers from the feeds tests.
     */
    private fun GadgetActivity.list() = screen!!.view!!.findViewById<RecyclerView>(R.id.recyclerView)
    private fun GadgetActivity.detail() = screen!!.view!!.findViewById<RecyclerView>(R.id.list)
    private fun GadgetActivity.menuItem(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    /**
     * Returns null when the header row holding the count is not laid out.
     */
    private fun GadgetActivity.peopleCount() = detail().findViewById<TextView>(R.id.events_people_count)?.text?.toString()

    /** Opens the events gadget and taps "Spring fair" (event 31, auto approved). */
    private fun openSpringFair(rows: Int): GadgetActivity {
        val activity = openGadget("events", 3)
        waitUntil { activity.list().rowCount() == 2 }
        activity.list().clickRow(0)
        // Row 0 is the event header, followed by one row for each attendee the screen shows.
        waitUntil { activity.screen is EventsDetailFragment && activity.detail().rowCount() == 1 + rows }
        // Lays out the detail list so that getChildAt and the header's views can be read.
        activity.detail().layOut()
        return activity
    }

    @Test
    fun detailShowsEventClearsItsNewMarkAndListsThisDevicesRequests() {
        invite(false)
        val activity = openSpringFair(1)
        assertEquals("Spring fair", activity.supportActionBar!!.title)
        assertEquals(app.getString(R.string.events_people_count, 2), activity.peopleCount())
        Realm.getDefaultInstance().use { realm ->
            assertFalse(realm.where(EventStatus::class.java).equalTo("id", 31L).findFirst()!!.isNew)
            // Opening the event clears its new mark and leaves the gadget's eventsCount at 1.
            assertEquals(1L, realm.where(RealmGadget::class.java).equalTo("id", 3L).findFirst()!!.eventsCount)
        }
        // Row 1 is this device's request; since it is not yet invited, it shows the waiting
        // status.
        assertEquals(app.getString(R.string.events_status_waiting),
                activity.detail().getChildAt(1).findViewById<TextView>(R.id.events_guest_status).text)
        // Add to calendar stays hidden until this device is invited.
        assertFalse(activity.menuItem(R.id.events_add_to_calendar).isVisible)
    }

    @Test
    fun showAllUsersListsEveryAttendeeButOnlyOwnOnesCanBeRefused() {
        backend.gadget(3).getAsJsonObject("settings").addProperty("show_all_users", true)
        invite(true)
        val activity = openSpringFair(2)
        // With show_all_users, row 1 is the other attendee and offers no refuse button; only row
        // 2, this device's own, does.
        val refuse = (1..2).map { activity.detail().getChildAt(it).findViewById<Button>(R.id.events_refuse).visibility }
        assertEquals(listOf(View.GONE, View.VISIBLE), refuse)
        // Refusing attendee 501 from this device through the API is rejected with 403 and nothing
        // is removed.
        val error = runCatching { app.getApiComponent().getApi().eventsRefusedAttend(3, 501, "device-1") }.exceptionOrNull()
        assertEquals(403, (error as RetrofitError).response.status)
        assertEquals(2, attendees.size())
    }

    @Test
    fun attendValidatesTheFormThenRecordsAnInvitedGuest() {
        val activity = openSpringFair(0)
        shadowOf(activity).clickMenuItem(R.id.events_attend)
        waitUntil { activity.supportFragmentManager.findFragmentByTag(EventsAttendDialogFragment.TAG) != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(EventsAttendDialogFragment.TAG) as EventsAttendDialogFragment).dialog as AlertDialog
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.events_layout_photo).visibility)
        dialog.findViewById<MaterialEditText>(R.id.events_name).setText("Bo Chen")
        dialog.findViewById<MaterialEditText>(R.id.events_email).setText("bo@example")
        // An email without a full domain is rejected: the dialog stays open and the field shows an
        // error.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertNotNull(dialog.findViewById<MaterialEditText>(R.id.events_email).error)
        dialog.findViewById<MaterialEditText>(R.id.events_email).setText("bo@example.org")
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The event is auto approved, so the new guest is stored as invited, gets a row and the
        // calendar item appears.
        waitUntil { !dialog.isShowing && activity.detail().rowCount() == 2 }
        val guest = attendees.last().asJsonObject
        assertEquals(listOf("Bo Chen", "device-1", "true"), listOf("fullname", "uuid", "invited").map { guest[it].asString })
        // attends_count rises from the single seeded attendee to 2.
        assertEquals(2, event(31)["attends_count"].asInt)
        assertEquals(app.getString(R.string.events_people_count, 2), activity.peopleCount())
        assertTrue(activity.menuItem(R.id.events_add_to_calendar).isVisible)
    }

    @Test
    fun attendingBeforeTheEventRowLoadsRecordsTheGuest() {
        // Opens the detail screen directly for item 31 and taps Attend before its rows have
        // loaded; the guest must still be recorded.
        val activity = openScreen(EventsDetailFragment::class.java.name, 3, 31)
        shadowOf(activity).clickMenuItem(R.id.events_attend)
        waitUntil { activity.supportFragmentManager.findFragmentByTag(EventsAttendDialogFragment.TAG) != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(EventsAttendDialogFragment.TAG) as EventsAttendDialogFragment).dialog as AlertDialog
        dialog.findViewById<MaterialEditText>(R.id.events_name).setText("Bo Chen")
        dialog.findViewById<MaterialEditText>(R.id.events_email).setText("bo@example.org")
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing && attendees.size() == 2 }
        assertEquals("Bo Chen", attendees.last().asJsonObject["fullname"].asString)
    }

    @Test
    fun refuseRemovesTheInvitationAndReloads() {
        invite(true)
        val activity = openSpringFair(1)
        // Refusing this device's own invitation removes it in the backend, lowers attends_count to
        // 1 and hides the calendar item.
        activity.detail().getChildAt(1).findViewById<Button>(R.id.events_refuse).performClick()
        waitUntil { activity.detail().rowCount() == 1 }
        assertEquals(1, attendees.size())
        assertEquals(1, event(31)["attends_count"].asInt)
        assertFalse(activity.menuItem(R.id.events_add_to_calendar).isVisible)
    }

    @Test
    fun addToCalendarInsertsTheEventWhenInvited() {
        invite(true)
        val activity = openSpringFair(1)
        // The menu item becomes visible only once the attendance data has loaded.
        waitUntil { activity.menuItem(R.id.events_add_to_calendar).isVisible }
        shadowOf(activity).clickMenuItem(R.id.events_add_to_calendar)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        // The begin time comes from the event's stored start time.
        assertEquals(1807351200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(listOf("Spring fair", "Main Square"), listOf(intent.getStringExtra(CalendarContract.Events.TITLE),
                intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION)))
    }

    @Test
    fun teamMemberEditsTheEvent() {
        UserToken.setStaticToken("team-token")
        RealmUser.updateUser(RealmUser().also { user ->
            RealmUser::class.java.getDeclaredField("teamMember").apply { isAccessible = true }.setBoolean(user, true)
        })
        val activity = openSpringFair(0)
        shadowOf(activity).clickMenuItem(R.id.menu_item_edit_event)
        waitUntil { activity.screen is CreateEventFragment }
        val name = activity.findViewById<MaterialEditText>(R.id.events_create_name)
        assertEquals("Spring fair", name.text.toString())
        name.setText("Spring fair 2027")
        activity.findViewById<Button>(R.id.events_create_save).performClick()
        waitUntil { activity.screen is EventsDetailFragment && activity.supportActionBar!!.title == "Spring fair 2027" }
        assertEquals("Spring fair 2027", event(31)["name"].asString)
        // Changing the name leaves the event's start time as it was.
        assertEquals(1807351200000L, Realm.getDefaultInstance().use {
            it.where(RealmEventsItem::class.java).equalTo("id", 31L).findFirst()!!.startAtMillis
        })
    }
}
