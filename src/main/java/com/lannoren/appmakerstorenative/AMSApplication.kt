/*
 * Sets up process-wide state once, before any activity runs: Realm with its default configuration,
 * the ApiComponent, and on Android 8.0 and later two low-importance notification channels. Other
 * code reaches this object through get(context), which casts the application context, and reads
 * the ApiComponent from it.
 */
package com.lannoren.appmakerstorenative

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.lannoren.appmakerstorenative.di.ApiComponent
import io.realm.Realm
import io.realm.RealmConfiguration

class AMSApplication : Application() {

    private lateinit var apiComponent: ApiComponent

    override fun onCreate() {
        super.onCreate()
        // Realm.init has to come before any Realm.getDefaultInstance call made by the activities
        // and fragments.
        Realm.init(this)
        // With deleteRealmIfMigrationNeeded, a schema change deletes the local database instead of
        // migrating it, so stored rows are lost.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())
        apiComponent = ApiComponent()
        // Notification channels exist only from API 26, so older devices skip this block. Each
        // channel id is the application id plus a suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel("${BuildConfig.APPLICATION_ID}gadgets_update_channel",
                    getString(R.string.notification_updating_gadgets), NotificationManager.IMPORTANCE_LOW))
            manager.createNotificationChannel(NotificationChannel("${BuildConfig.APPLICATION_ID}muted_notification_channel",
                    getString(R.string.notification_channel_radio), NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun getApiComponent(): ApiComponent = apiComponent

    companion object {
        /**
         * Throws ClassCastException if the manifest's application is not this class.
         */
        fun get(context: Context): AMSApplication = context.applicationContext as AMSApplication
    }
}
