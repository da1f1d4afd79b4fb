/*
 * Lists radio stations and drives playback by sending intents to MediaStreamingService. A tap on
 * the station the service has loaded sends a pause intent, and a tap on any other station sends a
 * start intent for it. The list learns what is playing by asking the service for its media id and
 * play state. It asks once in onStart and again on each local ACTION_STATUS broadcast, and the
 * receiver is registered only between onStart and onStop.
 */
package com.lannoren.appmakerstorenative.gadgets.radio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmRadioItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

/**
 * The radio gadget's stations; a tap plays a station through MediaStreamingService, or pauses and
 * resumes the one loaded. The row of the station playing shows pause.
 */
class RadioMainFragment : BaseRealmGadgetListFragment<RealmRadioItem>() {

    /**
     * Any status broadcast triggers a fresh read of the service state, whatever extras it carries.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showPlayingStatus()
        }
    }

    override val realmClass: Class<RealmRadioItem>
        get() = RealmRadioItem::class.java

    /**
     * Stations have no screen of their own, so even a single one is listed.
     */
    override val isReplaceOneItem: Boolean
        get() = false

    override val newAdapter: BaseRealmAdapter<RealmRadioItem>
        get() = RadioListAdapter(activity)

    override fun getChildFragment(item: RealmRadioItem): Fragment? = null

    override fun onItemClick(position: Int, item: RealmRadioItem) {
        // The service's loaded id decides the intent: the same id toggles pause, and a different
        // id switches the station.
        val intent = if (MediaStreamingService.getMediaId() == item.id) {
            MediaStreamingService.getPausePlayingIntent(activity)
        } else {
            MediaStreamingService.getStartPlayingIntent(activity, item)
        }
        activity.startService(intent)
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(activity).registerReceiver(statusReceiver, IntentFilter(MediaStreamingService.ACTION_STATUS))
        // The receiver was unregistered while the fragment was stopped, so a read here catches
        // changes that happened in that time.
        showPlayingStatus()
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusReceiver)
        super.onStop()
    }

    /**
     * Passes -1 when nothing plays, so no row shows pause, even the row of a station that is
     * loaded but paused.
     */
    private fun showPlayingStatus() {
        val mediaId = MediaStreamingService.getMediaId()
        (listAdapter as RadioListAdapter?)?.setPlayingStatus(if (MediaStreamingService.isPlaying(mediaId)) mediaId else -1)
    }
}
