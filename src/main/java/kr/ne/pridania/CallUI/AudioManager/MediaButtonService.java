/*
 * Runs a media browser service whose main work is to own an active MediaSessionCompat that claims
 * media buttons and transport controls. onCreate builds the session, wires the callback, publishes
 * a playing state and makes MediaButtonReceiver the target for buttons. Start commands are passed
 * to MediaButtonReceiver.handleIntent, which delivers button key events to the session callback.
 * The callback logs the events it overrides and, for play and pause, only updates the published
 * state. Browsing is minimal: only this app's own package gets a root, an empty result is sent for
 * children, and onDestroy releases the session.
 */
package kr.ne.pridania.CallUI.AudioManager;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.List;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class MediaButtonService extends MediaBrowserServiceCompat {

    private static final String TAG = MediaButtonService.class.getSimpleName();
    /**
     * Created in onCreate and used by the callback, onStartCommand and onDestroy; it is null
     * before onCreate runs.
     */
    private MediaSessionCompat mMediaSessionCompat;

    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            LogHelper.d(TAG, "onPlay");
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }

        @Override
        public void onPause() {
            super.onPause();
            LogHelper.d(TAG, "onPause");
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            LogHelper.d(TAG, "onPlayFromMediaId");
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            LogHelper.d(TAG, "onCommand");
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            LogHelper.d(TAG, "onSkipToNext");
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            LogHelper.d(TAG, "onSkipToPrevious");
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            LogHelper.d(TAG, "onMediaButtonEvent");
            // The superclass turns the key event into onPlay, onPause, onSkipToNext and so on, so
            // returning its result keeps those paths working.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    /**
     * Called first from initMediaSessions, and later by the callback for play and pause.
     */
    private void setMediaPlaybackState(int state) {

        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();

        // The default button handling in the session callback checks these actions before calling
        // onPlay or onPause, so a press on a toggle button is delivered only because the pause and
        // play actions are listed.
        playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        // Position 0, speed 0 and update time 0, since no media actually plays.
        playbackstateBuilder.setState(state, 0L, 0.0F, 0L);

        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initMediaSessions();
    }

    private void initMediaSessions() {
        LogHelper.d(TAG, "initMediaSessions");

        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), TAG, mediaButtonReceiver, null);

        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Starting as playing means the first toggle press goes to onPause and sets the paused
        // state, and the next press goes to onPlay.
        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);

        // Request code 0; the immutable flag is required for pending intents on recent Android
        // versions.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);

        mMediaSessionCompat.setMediaButtonReceiver(mediaPendingIntent);

        // Publishing the token lets the browser service hand this session to connecting clients.
        setSessionToken(mMediaSessionCompat.getSessionToken());

        // Activated last, so the session only receives buttons once its callback, flags, state and
        // receiver are all set.
        mMediaSessionCompat.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.d(TAG, "onStartCommand");
        // Intents without the media button action are ignored by handleIntent; key events are
        // passed on to the session callback.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Any other package gets null, which refuses its connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            LogHelper.d(TAG, "onGetRoot");
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogHelper.d(TAG, "onLoadChildren");
        // Sends null because this service exposes no media items.
        result.sendResult(null);
    }

    /**
     * onDestroy에서 MediaSession을 해제한다.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
        // Releasing the session stops it from receiving button events after the service is gone.
        mMediaSessionCompat.release();
    }
}
