/*
 * Drives the sound and vibration for calls: a looping beep on the voice-call stream (the ring-back
 * tone), and a ring that follows the device ringer mode plus the app's stored sound and vibration
 * preferences. The ring sound comes from a Ringtone built from the saved ringtone URI and kept in
 * mRingtone so that stopRingtone can stop it later. The two MediaPlayer fields are created with
 * the object and reset before each use. releaseMediatone cancels vibration and releases both
 * players, so it belongs after the last play or stop call.
 */
package kr.ne.pridania.CallUI.AudioManager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class CallActivitySoundManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
    private static final String TAG = CallActivitySoundManager.class.getSimpleName();
    /**
     * Used for raw resources, preferences, vibration helpers and the audio system service.
     */
    private Context mContext = null;

    private Ringtone        mRingtone;
    private AudioManager    audioManager;
    
    /**
     * Reset and given a stream type before each ring; stopRingtone stops it only if it is playing,
     * and onPrepared starts it.
     */
    public  MediaPlayer     ringTonePlayer   = new MediaPlayer();
    public  MediaPlayer     ringBackTonePlayer   = new MediaPlayer();

    /**
     * Starts as the ring stream and can be changed through setAudioStreamType; only playRingtone
     * reads it, for the player's stream type and the volume log.
     */
    private int             audioStreamType = AudioManager.STREAM_RING;

    public CallActivitySoundManager(Context baseContext) {
        mContext = baseContext;
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
    // 링백톤 재생 (raw 리소스 beep 을 반복 재생)
    public void playRingBackTone() {
        try {
            // A raw resource lives inside the package file, so the descriptor comes with a start
            // offset and a length, and all three are passed on so only the beep bytes are read.
            AssetFileDescriptor file = mContext.getResources().openRawResourceFd(R.raw.beep);
            // Returns the player to the idle state so that setDataSource is allowed again on the
            // second and later calls.
            ringBackTonePlayer.reset();
            ringBackTonePlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();

            ringBackTonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            ringBackTonePlayer.setLooping(true);
            // Prepares synchronously, so start can follow at once without waiting for onPrepared.
            ringBackTonePlayer.prepare();
            ringBackTonePlayer.start();

        } catch (Exception e) {
            // Any failure, such as a bad resource or a wrong player state, is only printed, and no
            // tone plays.
            e.printStackTrace();
        }
    }

    public void stopRingBackTone() {
        if (ringBackTonePlayer != null) {
            // Stops only a playing tone; the next playRingBackTone resets the player anyway.
            if (ringBackTonePlayer.isPlaying()) {
                ringBackTonePlayer.stop();
            }
        }
    }

    /**
     * Only ringState 1 starts the ring sound. For example, in normal ringer mode with both
     * preferences on and ringState 2, the audio mode still switches to ringtone and the phone
     * vibrates, but nothing plays.
     */
    public void playRingtone(int ringState) {
        boolean bSound = SharedPreferenceManager.getNotifySoundCallPreference(mContext);
        boolean bVibrate = SharedPreferenceManager.getNotifyVibratorCallPreference(mContext);

        // Normal mode honours both preferences, vibrate mode honours only the vibration
        // preference, and silent mode only logs.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                // 벨소리, 진동 설정에 따라서 벨동작 실행
                LogHelper.d(TAG, "playRingtone AudioManager.RINGER_MODE_NORMAL bSound = " + bSound + " , bVibrate = " + bVibrate);

                if (bSound) {
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                    if (ringState == 1) {
                        LogHelper.d(TAG, "playRingtone AudioManager.RINGER_MODE_NORMAL (1)");
                        ringTonePlayer.reset();
                        ringTonePlayer.setAudioStreamType(audioStreamType);
                        Uri ringToneUri = SharedPreferenceManager.getRingToneUriPreference(mContext);
                        // When no ringtone URI is stored, nothing plays and the method goes on to
                        // vibration.
                        if (ringToneUri != null) {
                            LogHelper.d(TAG, "ringToneUri = " + ringToneUri.toString());
                            LogHelper.d(TAG, "ringToneTitle = " + CommUtil.getRingToneTitle(mContext, ringToneUri));
                            LogHelper.d(TAG, "volume : " + audioManager.getStreamVolume(audioStreamType) + "/" + audioManager.getStreamMaxVolume(audioStreamType));
                            mRingtone = RingtoneManager.getRingtone(mContext, ringToneUri);
                            // The Ringtone always uses the ring stream, whatever audioStreamType
                            // holds.
                            mRingtone.setStreamType(AudioManager.STREAM_RING);
                            mRingtone.play();
                        }
                    }
                } else {
                    LogHelper.e(TAG, "playRingtone Audio focus request failed");
                }
                // Vibration does not depend on the sound preference, but it comes after the sound
                // steps inside the same try, so an exception while starting the ringtone also
                // skips it.
                if (bVibrate) {
                    CommUtil.vibrateForCall(mContext);
                }
            } catch (Exception ex) {
                LogHelper.e(TAG, "Error playRingtone " + ex.getMessage());
            }
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            try {
                LogHelper.d(TAG, "playRingtone AudioManager.RINGER_MODE_VIBRATE bSound = " + bSound + " , bVibrate = " + bVibrate);
                if (bVibrate) {
                    CommUtil.vibrateForCall(mContext);
                }
            } catch (Exception ex) {
                LogHelper.e(TAG, "Error playRingtone " + ex.getMessage());
            }
        } else {
            LogHelper.d(TAG, "playRingtone silent.. no action bSound = " + bSound + " , bVibrate = " + bVibrate);
        }
    }

    /**
     * Does something only when the ringer is in vibrate or silent mode, and then plays the
     * ringtone on the voice-call stream; nothing here starts vibration.
     */
    public void playRingtoneInnerSpeaker(int ringState) {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            boolean bSound = SharedPreferenceManager.getNotifySoundCallPreference(mContext);
            boolean bVibrate = SharedPreferenceManager.getNotifyVibratorCallPreference(mContext);
            try {
                LogHelper.d(TAG, "playRingtoneInnerSpeaker AudioManager.RINGER_MODE_VIBRATE bSound = " + bSound + " , bVibrate = " + bVibrate);
                if (bSound) {
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                    if (ringState == 1) {
                        LogHelper.d(TAG, "playRingtoneInnerSpeaker AudioManager.RINGER_MODE_VIBRATE (1)");
                        ringTonePlayer.reset();
                        ringTonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        Uri ringToneUri = SharedPreferenceManager.getRingToneUriPreference(mContext);
                        if (ringToneUri != null) {
                            LogHelper.d(TAG, "ringToneUri = " + ringToneUri.toString());
                            LogHelper.d(TAG, "ringToneTitle = " + CommUtil.getRingToneTitle(mContext, ringToneUri));
                            mRingtone = RingtoneManager.getRingtone(mContext, ringToneUri);
                            mRingtone.setStreamType(AudioManager.STREAM_VOICE_CALL);
                            mRingtone.play();
                        } else {
                            LogHelper.d(TAG, "ringToneUri is null. can not play ringtone");
                        }
                    } else {
                        LogHelper.e(TAG, "playRingtoneInnerSpeaker Audio focus request failed");
                    }
                }
            } catch (Exception ex) {
                LogHelper.e(TAG, "Error playRingtone " + ex.getMessage());
            }
        }
    }
    
    // ringtone 음악 중지
    public void stopRingtone() {
        // Vibration is cancelled first and unconditionally, even when no sound is playing.
        CommUtil.vibrateCancel(mContext);
        if (ringTonePlayer.isPlaying()) {
            try {
                LogHelper.d(TAG, "stopRingtone");
                ringTonePlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Stays null until a ring method has built a Ringtone from a stored URI.
        if (mRingtone != null) {
            if (mRingtone.isPlaying()) mRingtone.stop();
        }
    }

    /**
     * Both fields keep pointing at the released players, so call this last.
     */
    public void releaseMediatone() {
        CommUtil.vibrateCancel(mContext);
        if (ringTonePlayer != null) {
            LogHelper.d(TAG, "releaseMediatone ringTonePlayer");
            ringTonePlayer.release();
        }
        if (ringBackTonePlayer != null) {
            LogHelper.d(TAG, "releaseMediatone ringBackTonePlayer");
            ringBackTonePlayer.release();
        }
    }

    /**
     * Takes effect only on later playRingtone calls.
     */
    public void setAudioStreamType(int value) {
        audioStreamType = value;
    }

    public int getAudioStreamType() {
        return audioStreamType;
    }

    /**
     * Starts ringTonePlayer whichever player reports that it is prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        LogHelper.d(TAG, "onPrepared ringTonePlayer.start()");
        ringTonePlayer.start();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LogHelper.d(TAG, "onBufferingUpdate percent = " + percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogHelper.d(TAG, "onError what = " + what + " , extra = " + extra);
        // Returning false reports the error as unhandled, so MediaPlayer goes on to its completion
        // listener, if one is set.
        return false;
    }
}
