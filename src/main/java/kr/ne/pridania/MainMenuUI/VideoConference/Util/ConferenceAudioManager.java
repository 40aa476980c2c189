package kr.ne.pridania.MainMenuUI.VideoConference.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import kr.ne.pridania.aar.LogHelper;

/**
 * Audio set-up of a conference: puts the device in communication mode with audio focus, routes
 * to the speaker unless a wired headset is plugged in, and restores the previous state on close.
 * The state-change runnable runs whenever the headset comes or goes.
 */
public class ConferenceAudioManager {
    private static final String TAG = "ConferenceAudioManager";

    private final Context apprtcContext;
    private final Runnable onStateChangeListener;
    private final AudioManager audioManager;
    private boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    private boolean hasWiredHeadset = false;
    /**
     * Starts true, so the speaker is used until setSpeakerMode(false) is called.
     */
    private boolean speakerMode = true;

    // Receiver which handles changes in wired headset availability.
    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only state 1 counts as plugged in; any other value, or a missing extra (read as 0),
            // counts as unplugged.
            int state = intent.getIntExtra("state", 0);
            LogHelper.d(TAG, "wiredHeadsetReceiver state = " + state);
            hasWiredHeadset = (state == 1);
            // The route is updated before the listener runs, so the listener sees the new speaker
            // state.
            updateAudioRoute();
            if (onStateChangeListener != null) {
                onStateChangeListener.run();
            }
        }
    };

    public static ConferenceAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new ConferenceAudioManager(context, deviceStateChangeListener);
    }

    private ConferenceAudioManager(Context context, Runnable deviceStateChangeListener) {
        apprtcContext = context;
        onStateChangeListener = deviceStateChangeListener;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * A second call before close() does nothing, so the state saved by the first call is kept for
     * restoring.
     */
    public void init() {
        LogHelper.d(TAG, "init");
        if (initialized) {
            return;
        }

        // Store current audio state so we can restore it when close() is called.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        // Request audio focus before making any device switch.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // The best audio performance for a VoIP call comes with MODE_IN_COMMUNICATION.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        // The initial headset state is read directly, so the route is right before any broadcast
        // arrives.
        hasWiredHeadset = audioManager.isWiredHeadsetOn();
        updateAudioRoute();

        apprtcContext.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Set only after the receiver is registered, so close() unregisters only what init()
        // registered.
        initialized = true;
    }

    /**
     * Does nothing unless init() ran, so calling it twice, or without init(), is harmless.
     */
    public void close() {
        LogHelper.d(TAG, "close");
        if (!initialized) {
            return;
        }

        apprtcContext.unregisterReceiver(wiredHeadsetReceiver);

        // Restore previously stored audio states.
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        // Focus is released last, after the saved mode and routing are back.
        audioManager.abandonAudioFocus(null);

        initialized = false;
    }

    /** Speaker on or off; a plugged-in wired headset keeps the sound in the headset. */
    public void setSpeakerMode(boolean isEnable) {
        LogHelper.d(TAG, "setSpeakerMode = " + isEnable);
        speakerMode = isEnable;
        updateAudioRoute();
    }

    private void updateAudioRoute() {
        audioManager.setSpeakerphoneOn(speakerMode && !hasWiredHeadset);
    }
}
