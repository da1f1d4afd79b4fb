/*
 * Builds the foreground notification for radio playback and keeps it in step with the player
 * state. The service passes a STATE_* value and a title. STATE_STOP drops foreground mode and
 * removes the notification; every other state posts a notification under the same id, replacing
 * the previous one. The play/pause and stop buttons are wired to intents from
 * MediaStreamingService.
 */
package com.lannoren.appmakerstorenative.gadgets.radio;

import android.app.PendingIntent;
import android.app.Service;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.utils.LauncherUtils;

public class RadioLauncherUtils extends LauncherUtils {

    public static void generatePlayNotification(Service context, int status, String title) {
        if (status == STATE_STOP) {
            context.stopForeground(true);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "id.instapp.apps.appKotaMasMobilemuted_notification_channel");

        // The distinct request codes 0 and 1 keep the play/pause and stop PendingIntents separate,
        // and FLAG_CANCEL_CURRENT replaces an older one that has the same code.
        PendingIntent playClickIntent = PendingIntent.getService(context, 0,
                MediaStreamingService.getPausePlayingIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent stopClickIntent = PendingIntent.getService(context, 1,
                MediaStreamingService.getStopPlayingIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_radio_gadget);

        remoteViews.setOnClickPendingIntent(R.id.play, playClickIntent);
        remoteViews.setOnClickPendingIntent(R.id.stop, stopClickIntent);

        // These defaults are used by STATE_PAUSE, which only changes the string, so a paused
        // notification keeps the pause small icon.
        int resIcon = R.drawable.ic_media_pause;
        int resString = R.string.notification_playing;

        switch (status) {
            case STATE_PLAY:
                // While playing, the custom layout's play button shows the pause icon because
                // tapping it pauses, whereas the status bar icon shows play.
                remoteViews.setImageViewResource(R.id.play, R.drawable.ic_media_pause);
                resIcon = R.drawable.ic_media_play;
                resString = R.string.notification_playing;
                builder.addAction(R.drawable.ic_media_pause, context.getText(R.string.notification_radio_button_pause), playClickIntent)
                        .addAction(R.drawable.ic_media_stop, context.getText(R.string.notification_radio_button_stop), stopClickIntent);
                break;
            case STATE_LOADING:
                resIcon = android.R.drawable.stat_sys_download;
                resString = R.string.notification_loading;
                // Indeterminate progress bar; with max 0 and progress 0 those values are ignored.
                builder.setProgress(0, 0, true);
                break;
            case STATE_PAUSE:
                remoteViews.setImageViewResource(R.id.play, R.drawable.ic_media_play);
                resString = R.string.notification_paused;
                builder.addAction(R.drawable.ic_media_play, context.getText(R.string.notification_radio_button_play), playClickIntent)
                        .addAction(R.drawable.ic_media_stop, context.getText(R.string.notification_radio_button_stop), stopClickIntent);
                break;
            // Any other status uses the platform play icon with the playing text and has no action
            // buttons.
            default:
                resIcon = android.R.drawable.ic_media_play;
                break;
        }

        remoteViews.setTextViewText(R.id.tvTitle, title);
        remoteViews.setTextViewText(R.id.tvDescription, context.getString(resString));

        String message = context.getString(resString);

        builder.setTicker(message)
                .setContentText(message)
                .setContentTitle(title)
                .setSmallIcon(resIcon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, getLaunchIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
        // The loading state keeps the standard layout so its progress bar shows; the other states
        // use the custom layout with its buttons.
        if (status != STATE_LOADING) {
            builder.setContent(remoteViews);
        }

        // The same id is used on each call, so the notification is updated in place.
        context.startForeground(PLAY_NOTIFICATION_ID, builder.build());
    }

    private static final int PLAY_NOTIFICATION_ID = 10;

    /**
     * Values passed as status; any other value falls into the default branch.
     */
    public static final int STATE_LOADING = 1;
    public static final int STATE_PLAY = 2;
    public static final int STATE_PAUSE = 3;
    public static final int STATE_STOP = 4;
}
