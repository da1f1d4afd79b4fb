/*
 * Drives the radio screen of gadget 8 against a MediaStreamingService that the test controls
 * directly. Before each test, the two station streams are registered with Robolectric's shadow
 * media player, the second with a preparation delay. The service is created but never started on
 * its own: tap hands it the intent that a row click requested, and press hands it the intent
 * behind a notification button. The tests then read the player state, the last foreground
 * notification and each row's status icon. The service is destroyed after each test.
 */
package com.lannoren.appmakerstorenative.media

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.GadgetLoader
import com.lannoren.appmakerstorenative.gadgets.radio.MediaStreamingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class RadioTest : MediaTestCase() {

    private lateinit var list: RecyclerView
    private lateinit var service: ServiceController<MediaStreamingService>

    @Before
    fun openRadio() {
        // The second station takes a while to load
        for ((id, delay) in listOf(81 to 0, 82 to 500)) {
            // MediaInfo takes a duration of 1000 ms and a preparation delay, so station 82 becomes
            // ready only 500 ms after it is prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.url() + "/media/radio/$id.wav"), ShadowMediaPlayer.MediaInfo(1000, delay))
        }
        syncContent()
        list = list(openScreen(GadgetLoader.getFragmentNameByKey("radio"), 8))
        // The service is only created here; its start commands come from tap and press.
        service = Robolectric.buildService(MediaStreamingService::class.java).create()
    }

    @After
    fun stopService() {
        service.destroy()
    }

    @Test
    fun tapPlaysStationWithNotification() {
        assertEquals(2, list.adapter!!.itemCount)
        tap(0)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).state)
        // The row that is playing shows a pause icon, and the other row shows a play icon.
        assertEquals(listOf(R.drawable.ic_media_pause, R.drawable.ic_media_play), icons())
        val notification = notification()
        assertEquals("City FM", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Radio player", app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).name)
        // The notification's content intent leads back to MainActivity.
        assertEquals("com.lannoren.appmakerstorenative.MainActivity", shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    /** Loading, playing and paused notifications; its buttons pause, play and stop the service. */
    @Test
    fun notificationButtonsPausePlayAndStop() {
        tap(1)
        // Station 82 is still preparing, so the notification says it is loading and offers no
        // buttons.
        assertEquals("Loading…", notification().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(null, notification().actions)
        // The row already shows pause while its station is still loading.
        assertEquals(listOf(R.drawable.ic_media_play, R.drawable.ic_media_pause), icons())
        // Advancing the main looper by 500 ms passes the preparation delay, so playback starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Playing", notification().extras.getString(Notification.EXTRA_TEXT))

        // While playing, the first notification button is Pause.
        press(0)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).state)
        assertEquals("Paused", notification().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Play", "Stop"), notification().actions.map { it.title.toString() })
        assertEquals(listOf(R.drawable.ic_media_play, R.drawable.ic_media_play), icons())

        // Tapping the paused station's row resumes it, and the first button turns back into Pause.
        tap(1)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).state)
        assertEquals(listOf("Pause", "Stop"), notification().actions.map { it.title.toString() })

        // The second button is Stop, which takes the service out of the foreground and stops it.
        press(1)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(listOf(R.drawable.ic_media_play, R.drawable.ic_media_play), icons())
    }

    /** Taps the row and hands the intent it started to the service, as Android would. */
    private fun tap(position: Int) {
        row(list, position).performClick()
        // The row click only requests the service; its intent is passed to the controller's start
        // command with flags 0 and start id 1.
        service.withIntent(startedService(MediaStreamingService::class.java)).startCommand(0, 1)
        waitUntil { true }
    }

    /** Sends what the notification button at this position holds to the service. */
    private fun press(action: Int) {
        // The notification button holds a pending intent, and its shadow gives back the intent it
        // wraps.
        val intent: Intent = shadowOf(notification().actions[action].actionIntent).savedIntent
        service.withIntent(intent).startCommand(0, 1)
        waitUntil { true }
    }

    private fun notification(): Notification = shadowOf(service.get()).lastForegroundNotification

    /**
     * The private field is read by reflection, so this always returns whichever player the service
     * holds now.
     */
    private fun player(): MediaPlayer = ReflectionHelpers.getField(service.get(), "mPlayer")

    private fun icons() = (0 until list.adapter!!.itemCount).map {
        // createdFromResId gives the drawable resource id, which can be compared with R.drawable
        // values.
        shadowOf(row(list, it).findViewById<ImageView>(R.id.status).drawable).createdFromResId
    }
}
