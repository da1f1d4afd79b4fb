/*
 * Refreshes the app status and any changed gadgets into the default Realm; the companion starts
 * and stops it. For each queued intent it fetches the app status, stores it, and asks
 * RealmContentManager which gadgets changed. Those gadgets are fetched one by one under a progress
 * notification, or all at once from the app content when there are more than ten. A promo gadget
 * among them also gets its promo content stored. At the end the intent's ResultReceiver, if any,
 * gets RESULT_OK, and a shared volatile flag set by stop lets the loading quit early.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.os.ResultReceiver

import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.ListUtils

import io.realm.Realm

import retrofit.RetrofitError

class GadgetUpdateService : IntentService(GadgetUpdateService::class.java.name) {

    /**
     * Built on first use, which happens on the IntentService worker thread.
     */
    private val mApi: LannorenApi by lazy {
        AMSApplication.get(this).getApiComponent().getApi()
    }
    /**
     * Kept so sendUpdateResult can read the receiver extra of the intent being handled.
     */
    private var mIntent: Intent? = null

    override fun onCreate() {
        super.onCreate()
        // The flag lives in the companion and outlives instances, so a new instance clears the
        // stop request left by an earlier stop().
        mIsStopped = false
    }

    override fun onHandleIntent(intent: Intent?) {
        mIntent = intent
        // IntentService handles intents one at a time, so every intent runs its own update and its
        // receiver gets the result.
        startUpdating()
    }

    private fun startUpdating() {
        // This one instance is opened and closed on the worker thread and passed to every write
        // below.
        val realm = Realm.getDefaultInstance()
        try {

            val appStatus = mApi.getAppStatusRequest()
            val contentManager = RealmContentManager.getInstance()
            contentManager.updateAppStatus(realm, appStatus)
            val widgetUpdates = contentManager.getWidgetUpdates(realm, appStatus)
            // With no changed gadgets, no notification is shown and no gadget request is made.
            if (widgetUpdates.size > 0) {
                updateGadgets(realm, widgetUpdates)
            }
        } catch (e: RetrofitError) {
            e.printStackTrace()
        } finally {
            realm.close()
        }
        // Runs after the finally, so the receiver is told RESULT_OK even when the status request
        // failed with a RetrofitError.
        sendUpdateResult()
    }

    private fun updateGadgets(realm: Realm, widgetUpdatesSet: Set<WidgetUpdates>) {
        val contentManager = RealmContentManager.getInstance()
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val progressNotificationBuilder = NotificationCompat.Builder(applicationContext, "${BuildConfig.APPLICATION_ID}gadgets_update_channel").apply {
            setSmallIcon(R.mipmap.ic_launcher)
        }
        // More than ten changes switch to a single app content request; exactly ten still load one
        // by one.
        val loadInOneRequest = widgetUpdatesSet.size > 10
        var promoId: Long? = null
        if (!loadInOneRequest) {
            var i = 0
            for (widgetUpdate in widgetUpdatesSet) {

                // stop() can be called at any time while gadgets are loading
                if (mIsStopped) {
                    break
                }

                // i counts gadgets already started. With 4 updates the title goes (0/4), (1/4),
                // (2/4), (3/4), with matching progress.
                progressNotificationBuilder.setContentTitle(getString(R.string.notification_updating_gadgets) + " ($i/${widgetUpdatesSet.size})")
                        .setProgress(widgetUpdatesSet.size, i, false)
                notificationManager.notify(NOTIFICATION_ID, progressNotificationBuilder.build())
                i++
                try {
                    val gadget = mApi.getGadget(widgetUpdate.id, null)
                    gadget.updatedAt = widgetUpdate.updatedAt
                    // Checked again after the network call, since stop can arrive while the
                    // request is in flight.
                    if (!mIsStopped) {
                        contentManager.addGadgetToRealm(realm, gadget)
                    }
                    // If more than one promo gadget is loaded, the last one seen wins.
                    if (gadget.key == "promo") {
                        promoId = gadget.id
                    }
                } catch (e: RetrofitError) {
                    // A failing gadget is skipped and the loop moves on to the next one.
                    e.printStackTrace()
                }
            }
        } else {
            progressNotificationBuilder.setContentTitle(getString(R.string.notification_updating_gadgets))
            notificationManager.notify(NOTIFICATION_ID, progressNotificationBuilder.build())
            // Signed-in users send no device id; otherwise one is generated for the request.
            val androidId = if (UserToken.isAuthorized()) {
                null
            } else {
                AndroidIdDeviceParameter.generateAndroidId(this)
            }
            try {
                val content = mApi.getAppContent(androidId, null)
                // The app content is stored before the stop check, so a stop during the request
                // still saves it and skips only the per-gadget writes.
                contentManager.updateAppContent(realm, content)
                if (!mIsStopped) {
                    val gadgets = content.gadgets
                    if (!ListUtils.isEmpty(gadgets)) {
                        for (widgetUpdate in widgetUpdatesSet) {
                            // Changed ids that are missing from the response are skipped without
                            // error.
                            val gadget: RealmGadget? = gadgets.find { it.id == widgetUpdate.id }
                            if (gadget != null) {
                                gadget.updatedAt = widgetUpdate.updatedAt
                                contentManager.addGadgetToRealm(realm, gadget)
                                if (gadget.key == "promo") {
                                    promoId = gadget.id
                                }
                            }
                        }
                    }
                }
            } catch (e: RetrofitError) {
                e.printStackTrace()
            }
        }

        // Promo content is fetched only after all gadgets are written, using the last promo id
        // found.
        if (promoId != null) {
            updatePromoGadget(realm, promoId)
        }
        // Cancelled in both paths, including after a stop or after failed requests.
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private fun updatePromoGadget(realm: Realm, promoId: Long) {
        // A failed request only skips the promo content, so updateGadgets still cancels the
        // progress notification.
        try {
            val promoContent = mApi.getPromoContent(promoId)
            // copyToRealmOrUpdate inserts the promo content or overwrites the stored copy with the
            // same primary key.
            realm.executeTransaction { it.copyToRealmOrUpdate(promoContent) }
        } catch (e: RetrofitError) {
            e.printStackTrace()
        }
    }

    private fun sendUpdateResult() {
        mIntent?.let {
            if (it.hasExtra(GadgetUpdateService.UPDATE_RECEIVER)) {
                val resultReceiver: ResultReceiver? = it.getParcelableExtra(GadgetUpdateService.UPDATE_RECEIVER)
                // A non-null receiver always gets RESULT_OK with an empty Bundle, whatever
                // happened during the update.
                resultReceiver?.send(Activity.RESULT_OK, Bundle.EMPTY)
            }
        }
    }

    companion object {

        val UPDATE_RECEIVER = "${BuildConfig.APPLICATION_ID}.update_receiver"
        /**
         * stop() writes this on the caller's thread while the worker thread reads it, so volatile
         * makes the change visible to the loop.
         */
        @Volatile
        private var mIsStopped: Boolean = false
        val NOTIFICATION_ID = 3

        /**
         * Without a receiver, the update still runs but reports to no one.
         */
        fun start(context: Context, resultReceiver: ResultReceiver?) {
            val intent = Intent(context, GadgetUpdateService::class.java)
            if (resultReceiver != null) {
                intent.putExtra(UPDATE_RECEIVER, resultReceiver)
            }
            context.startService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GadgetUpdateService::class.java))
            // Set after stopService. The running onHandleIntent is not interrupted and sees the
            // flag only at its next check.
            mIsStopped = true
        }
    }
}
