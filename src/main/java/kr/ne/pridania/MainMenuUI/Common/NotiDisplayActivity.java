/*
 * Shows a notification screen that can appear over the lock screen, hosting one of two fragments
 * chosen by an intent extra, and manages ringtone playback and screen-wake flags around it.
 * onCreate turns the wake flags on, then either cancels a notification and closes (reject path),
 * or picks a fragment, copies intent extras into its arguments, installs it and registers a local
 * broadcast receiver. playRingtone and stopPlayRingtone share callActivitySoundManager and the
 * audio focus listener, and the receiver calls stopPlayRingtone when an incoming VoIP event
 * arrives. onDestroy undoes everything: it cancels the timer, clears the flags, stops the ringtone
 * and unregisters the receiver.
 */
package kr.ne.pridania.MainMenuUI.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CallUI.AudioManager.CallActivitySoundManager;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class NotiDisplayActivity extends BaseAppCompatActivity {

    private static final String TAG = NotiDisplayActivity.class.getSimpleName();
    /**
     * Intent extra key for which fragment to show, NOTI_CONFERENCE or NOTI_ADMIN; a missing value
     * reads as -1 and makes onCreate finish.
     */
    public static final String NOTI_FRAGMENT = "id";
    /**
     * Key of the bundle extra that becomes the chosen fragment's arguments.
     */
    public static final String PARAMS = "params";
    public static final int NOTI_CONFERENCE = 0;
    public static final int NOTI_ADMIN = 1;
    /**
     * Key of the notification id; it is copied into the fragment arguments and used by
     * clearNotification on the reject path.
     */
    public static final String PARAM1 = "param1";

    /**
     * Keeps the receiver from being registered twice; unRegisterBroadcastReceiver only unregisters
     * when it is set.
     */
    private boolean isRegisterBR = false;
    private AudioManager audioManager;
    private CallActivitySoundManager callActivitySoundManager;
    /**
     * Non-null only while the five-second countdown runs; both onFinish and onDestroy reset it to
     * null.
     */
    private CountDownTimer deviceAwakeEndTimer;
    private static final long TIME_OUT_5_SEC = 5 * 1000;

    /**
     * Listens on the local "skysip-event" action and reacts only to "VoipEventIncoming", stopping
     * the ringtone that this screen may be playing.
     */
    private BroadcastReceiver mSIPBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event_type");

            if (event.equals("VoipEventIncoming")) {
                LogHelper.d(TAG, "NotiDisplayActivity VoipEventIncoming");
                stopPlayRingtone();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        // Wake flags go on before any early exit; onDestroy clears them again, so the finish()
        // branches below still leave the window flags cleared.
        setDeviceAwake(true);
        setContentView(R.layout.activity_noti_display);

        int notificationId = getIntent().getIntExtra(PARAM1, -1);

        // Reject action: only the notification whose id came in PARAM1 is cancelled, for example
        // id 7, and the activity closes without showing a fragment.
        if (getIntent().getBooleanExtra("notification_call_reject", false) == true) {
            clearNotification(notificationId);
            finish();
            return;
        }

        int id = getIntent().getIntExtra(NOTI_FRAGMENT, -1);

        if (id == -1) {
            LogHelper.e(TAG, "wrong ID");
            finish();
            return;
        }

        Fragment frag = selectFragment(id);
        if (frag == null) {
            LogHelper.e(TAG, "wrong fragment");
            finish();
            return;
        }
        // audioManager is set only on this path, so playRingtone and stopPlayRingtone depend on
        // onCreate having reached this point.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createFragment(frag);
        initBroadcastReceiver();
    }

    private void initBroadcastReceiver() {
        if (!isRegisterBR) {
            isRegisterBR = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(mSIPBroadcastReceiver,
                    new IntentFilter("skysip-event"));
        }
    }

    private void unRegisterBroadcastReceiver() {
        if (isRegisterBR) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSIPBroadcastReceiver);
        }
    }


    /**
     * Maps the id to a fragment and reuses the intent's PARAMS bundle as its arguments, adding
     * PARAM1 and, for the conference case, the fromNoti and notification_call_accept flags, which
     * default to false. Any other id returns null, which makes onCreate finish.
     */
    private Fragment selectFragment(int id) {
        Fragment frag = null;
        switch (id) {
            case NOTI_CONFERENCE:
                frag = NotiConferenceFragment.getInstance();
                Bundle b = getIntent().getBundleExtra(PARAMS);
                b.putInt(PARAM1, getIntent().getIntExtra(PARAM1, -1));
                b.putBoolean("fromNoti", getIntent().getBooleanExtra("fromNoti", false));
                b.putBoolean("notification_call_accept", getIntent().getBooleanExtra("notification_call_accept", false));
                frag.setArguments(b);
                break;
            case NOTI_ADMIN:
                frag = NotiAdminFragment.getInstance();
                Bundle bundle = getIntent().getBundleExtra(PARAMS);
                bundle.putInt(PARAM1, getIntent().getIntExtra(PARAM1, -1));
                frag.setArguments(bundle);
                break;
            default:
                break;
        }

        return frag;
    }


    /**
     * Puts the fragment into R.id.container; commit only schedules the change. An exception is
     * logged and swallowed, so the activity stays open without the fragment.
     */
    private void createFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.replace(R.id.container, fragment);
            tx.commit();
        } catch (Exception e) {
            LogHelper.e(TAG, "Error createFragment " + e.getMessage());
        }
    }

    /**
     * true adds four flags (show when locked, keep the screen on, dismiss the keyguard, turn the
     * screen on); false clears the same four.
     */
    public void setDeviceAwake(boolean isAwake) {
        Window win = getWindow();
        if (isAwake) {
            LogHelper.d(TAG, "setDeviceAwake on");
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            LogHelper.d(TAG, "setDeviceAwake off");
            win.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            win.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            win.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }


    /**
     * Creates a fresh sound manager and requests transient focus on that manager's stream.
     * Playback is still requested when focus is denied, and the result code is passed along to the
     * sound manager.
     */
    public void playRingtone() {
        callActivitySoundManager = new CallActivitySoundManager(this);
        LogHelper.d(TAG, "playRingtone");
        int focusResult;
        focusResult = audioManager.requestAudioFocus(audioFocusChangeListener, callActivitySoundManager.getAudioStreamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LogHelper.e(TAG, "Audio focus request failed");
        } else {
            LogHelper.d(TAG, "Audio focus request granted for VOICE_CALL streams");
        }
        callActivitySoundManager.playRingtone(focusResult);
    }

    /**
     * Does nothing when no sound manager exists, so repeated calls (for example from the receiver
     * and later onDestroy) do no harm. Otherwise it stops and releases the manager, then abandons
     * focus.
     */
    public void stopPlayRingtone() {
        if (callActivitySoundManager != null) {
            LogHelper.d(TAG, "stopPlayRingtone");
            callActivitySoundManager.stopRingtone();
            callActivitySoundManager.releaseMediatone();
            callActivitySoundManager = null;
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    /**
     * Only logs focus changes; playback is not paused or ducked here.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // This label stays for any focus code that has no case below.
            String audioAction = "AUDIOFOCUS_INVALID";
            switch (focusChange) {
                //-3
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioAction = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                    break;
                //-2
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioAction = "AUDIOFOCUS_LOSS_TRANSIENT";
                    break;
                //-1
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioAction = "AUDIOFOCUS_LOSS";
                    break;
                //1
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioAction = "AUDIOFOCUS_GAIN";
                    break;
                //2
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    audioAction = "AUDIOFOCUS_GAIN_TRANSIENT";
                    break;
                //3
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    audioAction = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                    break;
                //4
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    audioAction = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                    break;
                default:
                    break;
            }
            LogHelper.d(TAG, "onAudioFocusChange: " + audioAction);

        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        LogHelper.d(TAG, "onRestart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
        // The timer is cancelled first so that its onFinish cannot run after the activity is
        // destroyed.
        if (deviceAwakeEndTimer != null) {
            LogHelper.d(TAG, "deviceAwakeEndTimer cancel");
            deviceAwakeEndTimer.cancel();
            deviceAwakeEndTimer = null;
        }
        setDeviceAwake(false);
        stopPlayRingtone();
        unRegisterBroadcastReceiver();
    }

    /**
     * Counts down five seconds in one-second ticks; the ticks do nothing, and onFinish clears the
     * wake flags and releases the timer reference.
     */
    public void startEndDeviceAwakeTimer() {
        deviceAwakeEndTimer = new CountDownTimer(TIME_OUT_5_SEC, 1000) {

            @Override
            public void onTick(long invervalMsec) {
            }

            @Override
            public void onFinish() {
                LogHelper.d(TAG, "onFinish startEndDeviceAwakeTimer");
                setDeviceAwake(false);
                deviceAwakeEndTimer = null;
            }
        }.start();
    }

    /**
     * Cancels the notification with this id through the application context's notification
     * manager.
     */
    public void clearNotification(int notificationId) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
        manager.cancel(notificationId);
    }
}
