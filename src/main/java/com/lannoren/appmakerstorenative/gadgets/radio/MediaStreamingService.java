/*
 * A started service driven only by intents: play starts a station, pause toggles, and any other
 * intent stops. play releases the previous MediaPlayer, records the station id in a static field,
 * prepares the new player asynchronously and starts it in onPrepared. Each state change goes
 * through setState, so screens can read getMediaId and isPlaying after each broadcast. Playback
 * errors and the end of the stream both stop the service.
 */
package com.lannoren.appmakerstorenative.gadgets.radio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lannoren.appmakerstorenative.BuildConfig;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmRadioItem;

import java.io.IOException;

/**
 * Plays one radio stream at a time with MediaPlayer, keeps its notification up to date through
 * RadioLauncherUtils and broadcasts ACTION_STATUS locally on every change of state.
 */
public class MediaStreamingService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    public static final String ACTION_STATUS = BuildConfig.APPLICATION_ID + ".radio.STATUS";

    private static final String ACTION_PLAY = BuildConfig.APPLICATION_ID + ".radio.PLAY";
    private static final String ACTION_PAUSE = BuildConfig.APPLICATION_ID + ".radio.PAUSE";
    private static final String ACTION_STOP = BuildConfig.APPLICATION_ID + ".radio.STOP";
    private static final String EXTRA_ID = "media_id";
    private static final String EXTRA_TITLE = "media_title";
    private static final String EXTRA_URL = "media_url";

    /**
     * The station loaded in the player (-1 for none) and its RadioLauncherUtils state, for the
     * screens that show it.
     */
    private static long sMediaId = -1;
    /**
     * Both fields are static, so they can be read without a bound service; stop and onDestroy
     * reset them.
     */
    private static int sState = RadioLauncherUtils.STATE_STOP;

    private MediaPlayer mPlayer;
    private String mTitle;

    public static Intent getStartPlayingIntent(Context context, RealmRadioItem item) {
        return new Intent(context, MediaStreamingService.class).setAction(ACTION_PLAY)
                .putExtra(EXTRA_ID, item.getId())
                .putExtra(EXTRA_TITLE, item.getTitle())
                .putExtra(EXTRA_URL, item.getUrl());
    }

    /**
     * Pauses the playing stream, or plays the paused one again.
     */
    public static Intent getPausePlayingIntent(Context context) {
        return new Intent(context, MediaStreamingService.class).setAction(ACTION_PAUSE);
    }

    public static Intent getStopPlayingIntent(Context context) {
        return new Intent(context, MediaStreamingService.class).setAction(ACTION_STOP);
    }

    public static long getMediaId() {
        return sMediaId;
    }

    /**
     * True while the station is loading or playing, false when it is paused or not loaded.
     */
    public static boolean isPlaying(long mediaId) {
        // For example, while station 5 is loading this gives true for 5 and false for any other
        // id; once paused, it gives false for 5 too.
        return sMediaId == mediaId && sState != RadioLauncherUtils.STATE_PAUSE && sState != RadioLauncherUtils.STATE_STOP;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is controlled only through the intents above.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than play and pause, stops the service.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A missing id reads as -1, the same value sMediaId uses for no station.
            play(intent.getLongExtra(EXTRA_ID, -1), intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_URL));
        } else if (ACTION_PAUSE.equals(action)) {
            togglePause();
        } else {
            stop();
        }
        // If the system kills the service it is not restarted, so a stopped stream stays stopped.
        return START_NOT_STICKY;
    }

    private void play(long mediaId, String title, String url) {
        // Releasing first means a new play replaces a playing or loading stream instead of running
        // two players.
        release();
        sMediaId = mediaId;
        mTitle = title;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);
        try {
            mPlayer.setDataSource(url);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
            return;
        }
        // Loading is set before prepareAsync, so listeners see it before onPrepared can report
        // playing.
        setState(RadioLauncherUtils.STATE_LOADING);
        mPlayer.prepareAsync();
    }

    /**
     * A stream still loading cannot pause; with no stream the service stops.
     */
    private void togglePause() {
        if (mPlayer == null) {
            stop();
        } else if (sState == RadioLauncherUtils.STATE_PLAY) {
            mPlayer.pause();
            setState(RadioLauncherUtils.STATE_PAUSE);
        } else if (sState == RadioLauncherUtils.STATE_PAUSE) {
            mPlayer.start();
            setState(RadioLauncherUtils.STATE_PLAY);
        }
    }

    private void stop() {
        release();
        sMediaId = -1;
        setState(RadioLauncherUtils.STATE_STOP);
        // release has already cleared mPlayer, so the onDestroy that follows sends no second
        // broadcast.
        stopSelf();
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setState(int state) {
        sState = state;
        // mTitle is never cleared, so the stop notification still carries the last station's
        // title.
        RadioLauncherUtils.generatePlayNotification(this, state, mTitle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATUS));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(RadioLauncherUtils.STATE_PLAY);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    /**
     * A service ended by the system while playing leaves nothing playing behind.
     */
    @Override
    public void onDestroy() {
        // Reached with a player only when the service ends without going through stop. State is
        // reset directly and broadcast, with no notification update.
        if (mPlayer != null) {
            release();
            sMediaId = -1;
            sState = RadioLauncherUtils.STATE_STOP;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATUS));
        }
        super.onDestroy();
    }
}
