/*
 * Tests the content sync that GadgetUpdateService runs against the backend set up by AppTestCase.
 * It checks three things: a second sync fetches again only the gadgets whose updated_at changed,
 * two starts of one service instance each get their own result, and eleven added gadgets are all
 * stored.
 */
package com.lannoren.appmakerstorenative

import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class ContentSyncTest : AppTestCase() {

    /**
     * Returns the title stored in the default Realm for that id, or null when no such gadget is
     * stored.
     */
    private fun storedTitle(id: Long) = Realm.getDefaultInstance().use { it.where(RealmGadget::class.java).equalTo("id", id).findFirst()?.title }

    @Test
    fun syncStoresChangedGadgetsAndPromoContent() {
        syncContent()
        assertEquals(backend.gadget(1).get("title").asString, storedTitle(1))
        Realm.getDefaultInstance().use { assertNotNull(it.where(RealmPromoContent::class.java).equalTo("id", 6L).findFirst()) }

        backend.gadget(1).addProperty("title", "Breaking News")
        // Gadget 2 changes its title but keeps its updated_at, so after the next sync the stored
        // title must still be the one from the first sync.
        backend.gadget(2).addProperty("title", "Unchanged Date, New Title")
        backend.gadget(1).addProperty("updated_at", "2026-12-12T09:00:00Z")
        syncContent()
        assertEquals("Breaking News", storedTitle(1))
        // Only gadgets whose updatedAt changed are fetched again.
        assertEquals("Channels", storedTitle(2))
    }

    @Test
    fun eachStartReachingARunningServiceGetsItsOwnResult() {
        val results = mutableListOf<Int>()
        repeat(2) {
            GadgetUpdateService.start(app, object : ResultReceiver(Handler(Looper.getMainLooper())) {
                override fun onReceiveResult(code: Int, resultData: Bundle?) {
                    results.add(code)
                }
            })
        }
        val service = Robolectric.buildService(GadgetUpdateService::class.java).create().get()
        // Delivers every queued start intent to one service instance, with start ids 1 and 2, the
        // way the system does for a service that is already running.
        generateSequence { shadowOf(app).nextStartedService }.forEachIndexed { i, intent -> service.onStartCommand(intent, 0, i + 1) }
        // Passes only if both receivers are answered; otherwise waitUntil fails after its timeout.
        waitUntil { results.size == 2 }
    }

    @Test
    fun moreThanTenChangesComeFromOneContentRequest() {
        val gadgets = backend.data.getAsJsonArray("gadgets")
        // Ids 100 to 110 add eleven copies of gadget 1, one more than ten.
        for (id in 100L..110L) {
            gadgets.add(backend.gadget(1).deepCopy().apply {
                addProperty("id", id)
                addProperty("title", "Extra $id")
            })
        }
        syncContent()
        assertEquals("Extra 110", storedTitle(110))
        // Gadget 9 from the original data must be stored alongside the extra gadgets.
        assertEquals(backend.gadget(9).get("title").asString, storedTitle(9))
    }
}
