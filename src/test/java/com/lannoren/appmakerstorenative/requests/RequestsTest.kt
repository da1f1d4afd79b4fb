/*
 * Runs requests whose screens are not tested elsewhere through an AppSpiceManager started on a
 * throwaway activity before each test and stopped after it. call attaches a listener that records
 * success, an error response or no network in an Outcome, then waits until one of these arrives.
 * ok asserts that the call did not fail and returns its result. The tests check those results,
 * what the backend stored in its JSON data, and what was cached in Realm.
 */
package com.lannoren.appmakerstorenative.requests

import android.app.Activity
import com.lannoren.appmakerstorenative.AppTestCase
import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.request.AparatVideosRequest
import com.lannoren.appmakerstorenative.data.network.request.BookingCreateRequest
import com.lannoren.appmakerstorenative.data.network.request.BookingGetRequest
import com.lannoren.appmakerstorenative.data.network.request.CalendarCreateOrEditDataRequest
import com.lannoren.appmakerstorenative.data.network.request.CalendarGetDataRequest
import com.lannoren.appmakerstorenative.data.network.request.CalendarListDataRequest
import com.lannoren.appmakerstorenative.data.network.request.CalendarRemoveDataRequest
import com.lannoren.appmakerstorenative.data.network.request.CreateAndClearStampByTokenRequest
import com.lannoren.appmakerstorenative.data.network.request.CreateEmailListItemRequest
import com.lannoren.appmakerstorenative.data.network.request.ForecastRequest
import com.lannoren.appmakerstorenative.data.realm.BookingService
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.ServerCorrelation
import com.lannoren.appmakerstorenative.di.ApiComponent
import com.lannoren.appmakerstorenative.gadgets.booking.BookingCreateJson
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.octo.android.robospice.request.SpiceRequest
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.util.Locale

/**
 * The requests whose screens are not in this tree, each run through AppSpiceManager against the
 * backend.
 */
class RequestsTest : AppTestCase() {

    private lateinit var spiceManager: AppSpiceManager

    /**
     * Filled by a single listener callback; done is set last, so waitUntil sees the other fields
     * already written.
     */
    private class Outcome<T> {
        var done = false
        var failed = false
        var result: T? = null
        /**
         * Stays 0 on success and when there is no network.
         */
        var status = 0
        var message: String? = null
    }

    @Before
    fun startSpiceManager() {
        spiceManager = AppSpiceManager()
        // The manager needs a context, taken from an activity built through its full setup.
        spiceManager.start(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @After
    fun stopSpiceManager() {
        spiceManager.shouldStop()
    }

    private fun <T> call(request: SpiceRequest<T>): Outcome<T> {
        val outcome = Outcome<T>()
        spiceManager.execute(request, object : AppSpiceManager.ErrorRequestListener<T>() {
            override fun onRequestSuccess(result: T?) {
                outcome.result = result
                outcome.done = true
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                outcome.failed = true
                outcome.status = statusCode
                // Null when the error body carries no error object.
                outcome.message = errorResponse.error?.message
                outcome.done = true
            }

            override fun onNoNetwork() {
                outcome.failed = true
                // No network sets a message but leaves status at 0.
                outcome.message = "no network"
                outcome.done = true
            }
        })
        waitUntil { outcome.done }
        return outcome
    }

    /** The result of a request that must succeed. */
    private fun <T> ok(request: SpiceRequest<T>): T? = call(request).also {
        // The failure message becomes the assertion message, so a failing call explains itself.
        assertFalse(it.message, it.failed)
    }.result

    /**
     * use closes the Realm instance after the block, even if the block throws.
     */
    private fun <T> realm(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    /**
     * Books gadget 11 with fixed contact fields, for a slot id and a list of services.
     */
    private fun booking(slot: Long, services: List<BookingService>) = BookingCreateRequest(11,
            BookingCreateJson(BookingCreateJson.WidgetBookingData(slot, "Ann", "ann@example.com", "555", services)))

    @Test
    fun bookingDayIsCachedAndAFreeSlotGetsBooked() {
        val day = ok(BookingGetRequest(11, 2026, 12, 7))!!
        assertEquals(listOf(1L, 2L), day.items.map { it.id })
        assertTrue(day.items.all { it.isFree })

        // Slot 1 is booked with its first service only.
        ok(booking(1, day.items[0].services.take(1)))
        // The backend stored exactly service 7 for the new booking.
        assertEquals(listOf(7L), backend.data.getAsJsonObject("booking").getAsJsonObject("11")
                .getAsJsonArray("bookings")[0].asJsonObject.getAsJsonArray("service_ids").map { it.asLong })

        // Fetching the same day again shows slot 1 as taken.
        assertFalse(ok(BookingGetRequest(11, 2026, 12, 7))!!.items[0].isFree)
        realm {
            val cached = it.where(RealmBookingItem::class.java).equalTo("gadgetId", 11L).findAll()
            assertEquals(2, cached.size)
            assertFalse(cached[0].isFree)
            // The re-cached slots did not pile up copies of their services.
            assertEquals(3L, it.where(BookingService::class.java).count())
        }
    }

    @Test
    fun takenSlotAndForeignServiceAreRefused() {
        val day = ok(BookingGetRequest(11, 2026, 12, 7))!!
        // Slot 2 offers only service 7; service 9 of slot 1 is refused there.
        val refused = call(booking(2, day.items[0].services.drop(1)))
        assertEquals(422, refused.status)
        assertEquals("Service 9 is not offered at this time", refused.message)

        // A booking with no services is accepted, and it takes the slot.
        ok(booking(2, emptyList()))
        // The second booking of the same slot is refused.
        val taken = call(booking(2, emptyList()))
        assertEquals(422, taken.status)
        assertEquals("This time is already booked", taken.message)
    }

    @Test
    fun calendarDataListedShownWithItsProgramStepCreatedEditedRemoved() {
        realm {
            // A program gadget with id 16 is stored in Realm before the calls.
            val gadget = ApiComponent.GSON.fromJson("{\"id\": 16, \"key\": \"program\"}", RealmGadget::class.java)
            RealmContentManager.getInstance().addGadgetToRealm(it, gadget)
        }
        // The date range covers only entry 1 at first.
        val listed = ok(CalendarListDataRequest(12, "2026-12-01", "2026-12-10"))!!
        assertEquals(listOf(1L), listed.calendarDatas.map { it.id })

        val wrapper = ok(CalendarGetDataRequest(12, 1))!!
        assertEquals("Weigh-in", wrapper.calendarData.title)
        assertEquals(4L, wrapper.participation.programData.id)
        // The fetched entry comes with its participation's program and a step.
        assertEquals(21L, wrapper.step.id)

        val data = CalendarDataModel.CalendarData().apply {
            title = "Run"
            startAt = "2026-12-09T07:00:00Z"
        }
        // The false flag creates a new entry; true below edits the one passed in.
        val created = ok(CalendarCreateOrEditDataRequest(12, data, false))!!
        assertEquals(3L, created.id)
        created.title = "Long run"
        assertEquals("Long run", ok(CalendarCreateOrEditDataRequest(12, created, true))!!.title)
        // The new entry 3 falls inside the range and is listed with entry 1.
        assertEquals(listOf(1L, 3L), ok(CalendarListDataRequest(12, "2026-12-01", "2026-12-10"))!!.calendarDatas.map { it.id })

        ok(CalendarRemoveDataRequest(12, 3))
        // Null bounds list every entry, including entry 2, which lies outside the earlier range.
        assertEquals(listOf(1L, 2L), ok(CalendarListDataRequest(12, null, null))!!.calendarDatas.map { it.id })
        // Once removed, entry 3 can no longer be fetched.
        assertEquals(404, call(CalendarGetDataRequest(12, 3)).status)
    }

    @Test
    fun stampIsAddedAndStoredWithItsServerCorrelation() {
        // Adds one stamp to item 3 of gadget 13 for this session with the right code; the last
        // argument false means add rather than clear.
        val card = ok(CreateAndClearStampByTokenRequest("session-1", 13, 3, "4321", false))!!.stampData
        assertEquals(1, card.stamps.size)
        realm {
            val stored = it.where(RealmStampItem::class.java).equalTo("gadgetId", 13L).findFirst()!!
            assertEquals(3L, stored.id)
            assertEquals(1, stored.stamps.size)
            // A server correlation row was stored for item 3 with the card's server time.
            assertNotNull(it.where(ServerCorrelation::class.java).equalTo("id", 3L).equalTo("serverTime", card.serverTime).findFirst())
        }
        // Another session's card is its own, and a wrong code adds nothing.
        assertEquals(1, ok(CreateAndClearStampByTokenRequest("session-2", 13, 3, "4321", false))!!.stampData.stamps.size)
        assertEquals("Wrong code", call(CreateAndClearStampByTokenRequest("session-1", 13, 3, "1234", false)).message)
    }

    @Test
    fun onlyAFullCardIsClearedAndAFullCardTakesNoStamp() {
        // Clearing a card that is not yet full is refused.
        val clearEarly = call(CreateAndClearStampByTokenRequest("session-1", 13, 3, "4321", true))
        assertEquals(422, clearEarly.status)
        // After three more stamps, the next one is refused because the card is full.
        repeat(3) { ok(CreateAndClearStampByTokenRequest("session-1", 13, 3, "4321", false)) }
        assertEquals("The card is full", call(CreateAndClearStampByTokenRequest("session-1", 13, 3, "4321", false)).message)

        // Clearing the full card returns it with no stamps.
        assertEquals(0, ok(CreateAndClearStampByTokenRequest("session-1", 13, 3, "4321", true))!!.stampData.stamps.size)
        realm {
            val stored = it.where(RealmStampItem::class.java).equalTo("gadgetId", 13L).findAll()
            // The cleared card replaces the stored one instead of adding a second row.
            assertEquals(1, stored.size)
            assertEquals(0, stored[0].stamps.size)
        }
    }

    @Test
    fun forecastIsOfTheNearestPlace() {
        // Nearer Isfahan (32.65, 51.67) than Tehran (35.69, 51.39).
        val forecast = ok(ForecastRequest("33.5", "51.0"))!!
        // Isfahan's data comes back, not Tehran's.
        assertEquals("Isfahan", forecast.city)
        assertEquals("Windy", forecast.days[0].summary)
    }

    @Test
    fun forecastIsInTheDevicesLanguageWhenTheSeedHasIt() {
        // The default locale is restored in finally, so a failed assertion cannot leave it changed
        // for later tests.
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale("fa"))
            // Under a Persian default locale, the seeded Persian summary is expected, written as
            // escaped code points.
            assertEquals("\u0622\u0641\u062a\u0627\u0628\u06cc", ok(ForecastRequest("35.7", "51.4"))!!.days[0].summary)
            Locale.setDefault(Locale.GERMAN)
            // German has no seeded text, so the summary falls back to English.
            assertEquals("Sunny", ok(ForecastRequest("35.7", "51.4"))!!.days[0].summary)
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun aparatChannelVideosAreReturned() {
        // Channel 5 of gadget 14 returns its two videos in this order.
        assertEquals(listOf("Old bridge at night", "Bazaar morning"), ok(AparatVideosRequest(5, 14))!!.videos.map { it.title })
        // An unknown channel gives 404.
        assertEquals(404, call(AparatVideosRequest(6, 14)).status)
    }

    @Test
    fun emailJoinsTheList() {
        ok(CreateEmailListItemRequest(15, "new@example.com"))
        val emails = backend.data.getAsJsonObject("email").getAsJsonObject("15").getAsJsonArray("emails")
        // The new address sits at index 1, after the entry already seeded at index 0.
        assertEquals("new@example.com", emails[1].asJsonObject.get("email").asString)
    }

    @Test
    fun repeatedOrInvalidEmailIsRefused() {
        // The request keeps RoboSpice's default retries; they are turned off here only to spare
        // the test their delays.
        val repeated = call(CreateEmailListItemRequest(15, "First@Example.com").apply { retryPolicy = null })
        assertEquals(422, repeated.status)
        assertEquals("Email has already been taken", repeated.message)
        // An address without an @ is refused as invalid.
        assertEquals("Email is invalid", call(CreateEmailListItemRequest(15, "first.example.com").apply { retryPolicy = null }).message)
    }
}
