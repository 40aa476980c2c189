/*
 * Switches call audio between speakerphone, earpiece, wired headset and Bluetooth SCO, and puts
 * the device's own audio settings back when the call ends. start takes a snapshot of mode,
 * speakerphone and mute, records which headsets are present and registers audioReceiver. stop
 * unregisters the receiver, ends any SCO link and restores the snapshot. Every route change goes
 * through selectAudioDevice, whether it comes from the screen (setSpeakerAction,
 * setCallInCommunication) or from the receiver, and it reads the shared flags wiredHeadsetPlugged,
 * bluetoothHeadsetConnected and scoConnected. Tone calls are passed on to the
 * CallActivitySoundManager this object creates and owns.
 */
package kr.ne.pridania.CallUI.AudioManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import kr.ne.pridania.aar.LogHelper;

/**
 * Audio routing of a call screen: audio mode, speakerphone, earpiece, wired headset and Bluetooth
 * SCO, with headset plug and Bluetooth events reported to the screen. The ringtone and ring-back
 * tone are played by CallActivitySoundManager.
 */
public class AppRTCAudioManager {
    private static final String TAG = AppRTCAudioManager.class.getSimpleName();

    /**
     * NONE is not a real route: selectAudioDevice takes it as "pick the best device present".
     */
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    /**
     * Sent to the callback only when a device appears (BT_CONNECTED, WIRED_CONNECTED) or when an
     * SCO link that was up goes down; other state changes are not sent.
     */
    public enum AudioEvent {
        BT_CONNECTED, WIRED_CONNECTED, BT_SCO_DISCONNECT
    }

    public interface AudioEventCallback {
        void notifyAudioEvent(AudioEvent audioEvent);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final CallActivitySoundManager soundManager;
    private final String callAction;
    private AudioEventCallback audioEventCallback;

    /**
     * What NONE falls back to when no headset is in use; setSpeakerAction(false) can turn
     * SPEAKER_PHONE here into EARPIECE.
     */
    private AudioDevice defaultAudioDevice;
    /**
     * Starts as NONE, so the first setCallInCommunication picks the best device present.
     */
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private boolean wiredHeadsetPlugged = false;
    private boolean bluetoothHeadsetConnected = false;
    /**
     * Set only by the SCO state broadcast, not by requestStartScoAudio, so it is true only once
     * the link is actually up.
     */
    private boolean scoConnected = false;
    /**
     * Guards start and stop so a second call does nothing; this keeps the receiver from being
     * registered or unregistered twice and the saved state from being overwritten.
     */
    private boolean running = false;

    /**
     * Snapshot taken in start and written back in stop; MODE_INVALID is only the value before any
     * start.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    /**
     * speakerFlag "true" makes the speakerphone the default device (video calls), anything else the
     * earpiece. callAction is "send_call" or "receive_call".
     */
    public static AppRTCAudioManager create(Context context, String speakerFlag, String callAction) {
        // Only the exact string "true" selects the speaker; null or "TRUE" give the earpiece.
        return new AppRTCAudioManager(context, "true".equals(speakerFlag), callAction);
    }

    private AppRTCAudioManager(Context context, boolean useSpeaker, String callAction) {
        this.context = context;
        this.callAction = callAction;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        soundManager = new CallActivitySoundManager(context);
        defaultAudioDevice = useSpeaker ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
    }

    public void setAudioEventCallback(AudioEventCallback callback) {
        audioEventCallback = callback;
    }

    /**
     * Saves the audio state to restore at stop and listens for headsets. An outgoing call goes into
     * communication mode at once; an incoming one when it connects.
     */
    public void start(AudioEventCallback callback) {
        // A repeated start would overwrite the saved snapshot with call-time values, so it returns
        // at once.
        if (running) return;
        running = true;
        // A null callback keeps the one set earlier through setAudioEventCallback.
        if (callback != null) audioEventCallback = callback;
        // Read before any mode or speaker change below, so stop can restore the state from before
        // the call.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        wiredHeadsetPlugged = audioManager.isWiredHeadsetOn();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // A missing adapter counts as not connected. A SecurityException, for example when
            // Bluetooth permission is missing, leaves the flag at its previous value.
            bluetoothHeadsetConnected = bluetoothAdapter != null
                    && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            LogHelper.e(TAG, "getProfileConnectionState " + e.getMessage());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state at once and may already route to a wired headset.
        context.registerReceiver(audioReceiver, filter);

        // An incoming call stays in its current mode while ringing, and its screen calls
        // setCallInCommunication once the call connects.
        if ("send_call".equals(callAction)) {
            setCallInCommunication();
        }
        LogHelper.d(TAG, "start default = " + defaultAudioDevice + ", callAction = " + callAction);
    }

    public void stop() {
        if (!running) return;
        running = false;
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // logged so the restore below still runs.
        try {
            context.unregisterReceiver(audioReceiver);
        } catch (Exception e) {
            LogHelper.e(TAG, "unregisterReceiver " + e.getMessage());
        }
        stopPlayRingtone();
        soundManager.releaseMediatone();
        // SCO is stopped only when the broadcast confirmed it was up.
        if (scoConnected) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        // The mode is restored last, after speaker and mute have been put back.
        audioManager.setMode(savedAudioMode);
        LogHelper.d(TAG, "stop");
    }

    public int getAudioStreamType() {
        return soundManager.getAudioStreamType();
    }

    public void playRingtone() {
        // Passed straight to CallActivitySoundManager; the int argument is its own.
        soundManager.playRingtone(1);
    }

    public void playRingBackTone() {
        soundManager.playRingBackTone();
    }

    public void playRingtoneInnerSpeaker() {
        soundManager.playRingtoneInnerSpeaker(1);
    }

    /**
     * Stops both tones, because the caller may not know which one is playing.
     */
    public void stopPlayRingtone() {
        soundManager.stopRingtone();
        soundManager.stopRingBackTone();
    }

    /**
     * Sends the call audio to the Bluetooth headset when one is connected.
     */
    public void requestStartScoAudio() {
        // Does nothing without a connected headset, or when SCO is already up, so selecting
        // BLUETOOTH twice does not start it again. Success is reported later by the SCO broadcast.
        if (!bluetoothHeadsetConnected || scoConnected) return;
        LogHelper.d(TAG, "requestStartScoAudio");
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        defaultAudioDevice = device;
    }

    /**
     * NONE picks the best device present: Bluetooth SCO, then a wired headset, then the default.
     */
    public void selectAudioDevice(AudioDevice device) {
        // Priority example: with a wired headset plugged in and no SCO, NONE becomes
        // WIRED_HEADSET, and the default is not consulted.
        if (device == AudioDevice.NONE) {
            if (scoConnected) device = AudioDevice.BLUETOOTH;
            else if (wiredHeadsetPlugged) device = AudioDevice.WIRED_HEADSET;
            else device = defaultAudioDevice;
        }
        selectedAudioDevice = device;
        // Every choice other than SPEAKER_PHONE turns the speaker off; earpiece, wired headset and
        // SCO are then picked by the system.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device == AudioDevice.BLUETOOTH) {
            requestStartScoAudio();
        }
        LogHelper.d(TAG, "selectAudioDevice " + device);
    }

    public void setCallInCommunication() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Reapplies the current choice now that the mode is in communication, so a speaker
        // selection made before the call connected takes effect.
        selectAudioDevice(selectedAudioDevice);
    }

    public boolean isRTCMicrophoneMute() {
        return audioManager.isMicrophoneMute();
    }

    public void setSpeakerAction(boolean on) {
        if (on) {
            selectAudioDevice(AudioDevice.SPEAKER_PHONE);
        } else {
            // Without this, a video call (default SPEAKER_PHONE) would fall back to the speaker
            // again. Example: default SPEAKER_PHONE, no headset, speaker off gives a default of
            // EARPIECE, and NONE then selects EARPIECE.
            if (defaultAudioDevice == AudioDevice.SPEAKER_PHONE) defaultAudioDevice = AudioDevice.EARPIECE;
            selectAudioDevice(AudioDevice.NONE);
        }
    }

    private void notifyAudioEvent(AudioEvent event) {
        LogHelper.d(TAG, "notifyAudioEvent " + event);
        // Events that arrive before a callback is set are only logged.
        if (audioEventCallback != null) audioEventCallback.notifyAudioEvent(event);
    }

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The "state" extra is 1 when plugged and 0 when unplugged; a missing extra counts
                // as unplugged.
                wiredHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
                if (wiredHeadsetPlugged) notifyAudioEvent(AudioEvent.WIRED_CONNECTED);
                // A user who chose the speaker keeps it when a headset is plugged in or out; every
                // other choice is re-picked through NONE.
                if (selectedAudioDevice != AudioDevice.SPEAKER_PHONE) selectAudioDevice(AudioDevice.NONE);
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // Only records presence and notifies; the route changes when the screen selects
                // BLUETOOTH or calls requestStartScoAudio.
                bluetoothHeadsetConnected = state == BluetoothProfile.STATE_CONNECTED;
                if (bluetoothHeadsetConnected) notifyAudioEvent(AudioEvent.BT_CONNECTED);
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoConnected = true;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && scoConnected) {
                    scoConnected = false;
                    notifyAudioEvent(AudioEvent.BT_SCO_DISCONNECT);
                    // Only a call that was actually on Bluetooth is moved, falling back to wired
                    // headset or default.
                    if (selectedAudioDevice == AudioDevice.BLUETOOTH) selectAudioDevice(AudioDevice.NONE);
                }
            }
        }
    };
}
