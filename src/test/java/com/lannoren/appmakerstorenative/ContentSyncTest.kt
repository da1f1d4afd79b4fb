package com.lannoren.appmakerstorenative

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ContentSyncTest : AppTestCase() {

    private fun sync() {
        var resultCode: Int? = null
        GadgetUpdateService.start(app, object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(code: Int, resultData: Bundle?) {
                resultCode = code
            }
        })
        Robolectric.buildService(GadgetUpdateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { resultCode != null }
        assertEquals(Activity.RESULT_OK, resultCode)
    }

    private fun storedTitle(id: Long) = Realm.getDefaultInstance().use { it.where(RealmGadget::class.java).equalTo("id", id).findFirst()?.title }

    @Test
    fun syncStoresChangedGadgetsAndPromoContent() {
        sync()
        assertEquals(backend.gadget(1).get("title").asString, storedTitle(1))
        Realm.getDefaultInstance().use { assertNotNull(it.where(RealmPromoContent::class.java).equalTo("id", 6L).findFirst()) }

        backend.gadget(1).addProperty("title", "Breaking News")
        backend.gadget(2).addProperty("title", "Unchanged Date, New Title")
        backend.gadget(1).addProperty("updated_at", "2026-12-12T09:00:00Z")
        sync()
        assertEquals("Breaking News", storedTitle(1))
        // Only gadgets whose updatedAt changed are fetched again.
        assertEquals("Channels", storedTitle(2))
    }

    @Test
    fun moreThanTenChangesComeFromOneContentRequest() {
        val gadgets = backend.data.getAsJsonArray("gadgets")
        for (id in 100L..110L) {
            gadgets.add(backend.gadget(1).deepCopy().apply {
                addProperty("id", id)
                addProperty("title", "Extra $id")
            })
        }
        sync()
        assertEquals("Extra 110", storedTitle(110))
        assertEquals(backend.gadget(9).get("title").asString, storedTitle(9))
    }
}
