/*
 * Plays one call recording from a URL passed in the launching Intent, and shows who the call was
 * with and when it started. onCreate wires the views with the controls disabled, fills the header,
 * points a MediaPlayer at the URL and runs Player. Player prepares off the UI thread and, on
 * success, starts playback, enables the controls and starts mRunnable. mRunnable refreshes the
 * seek bar and time labels once a second until completion sets isCompleted, and a later play tap
 * restarts it. onDestroy stops the loop and releases the player.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

public class CallRecordPlayerActivity extends BaseAppCompatActivity {
    private static final String TAG = CallRecordPlayerActivity.class.getSimpleName();

    /**
     * Intent extra keys: AUDIO_URL carries the recording URL string, and CALL_INFO carries a
     * parcelled CallHistoryInfo.
     */
    public static final String AUDIO_URL = "audio_url";
    public static final String CALL_INFO = "call_info";

    private String mAudioUrl;

    private MediaPlayer mediaPlayer;
    private ProgressBar syncProgressbar;
    private TextView displayNameOrNum, displayCallStartTime;

    private ImageButton buttonPlayPause;
    private SeekBar seekBar;

    /**
     * Set by the completion listener and cleared by the next play tap; while it is true, mRunnable
     * neither refreshes nor reposts itself.
     */
    private boolean isCompleted = false;
    private boolean isPrepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player_layout);

        Intent intent = getIntent();
        mAudioUrl = intent.getStringExtra(AUDIO_URL);

        CallHistoryInfo callHistoryInfo = intent.getParcelableExtra(CALL_INFO);

        syncProgressbar = (ProgressBar) findViewById(R.id.syncProgressbar);
        displayNameOrNum = (TextView) findViewById(R.id.displayNameOrNum);
        displayCallStartTime = (TextView) findViewById(R.id.displayCallStartTime);
        buttonPlayPause = (ImageButton) findViewById(R.id.buttonPlayPause);
        buttonPlayPause.setOnClickListener(pausePlay);
        buttonPlayPause.setEnabled(false);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(mediaPlayer != null){
                    // Only user drags seek the player. mRunnable's once-a-second setProgress calls
                    // also arrive here, but with b false, so they do not move playback. Progress
                    // is in milliseconds because setMax receives the duration in ms.
                    if(b){
                        mediaPlayer.seekTo(i);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // callHistoryInfo must be non-null, and its call_start_time must hold digits, because
        // setCallInfo parses it.
        setCallInfo(callHistoryInfo);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.reset();
        try {
            // A failure here is only logged; prepare() in Player then throws from the idle state,
            // and the task shows the cannot-play toast.
            mediaPlayer.setDataSource(mAudioUrl);
        } catch (IOException e) {
            LogHelper.e(TAG, "IOException " + e.getMessage());
        }
        new Player().execute(mAudioUrl);
    }

    /**
     * Shows the contact name for a number when the contact map has one, otherwise the number as
     * reformatted by CommUtil. A non-empty transferred_device_id is looked up the same way and
     * replaces what was shown for remote_device_id.
     */
    private void setCallInfo(CallHistoryInfo info) {
        String tempCallerName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(info.remote_device_id);
        if (tempCallerName != null && !tempCallerName.isEmpty()) {
            displayNameOrNum.setText(tempCallerName);
        } else {
            String remoteDeviceid = CommUtil.changePhoneNumberFormat(info.remote_device_id);
            displayNameOrNum.setText(remoteDeviceid);
        }
        if (info.transferred_device_id != null && !info.transferred_device_id.isEmpty()) {
            tempCallerName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(info.transferred_device_id);
            if (tempCallerName != null && !tempCallerName.isEmpty()) {
                displayNameOrNum.setText(tempCallerName);
            } else {
                String transferredDeviceid = CommUtil.changePhoneNumberFormat(info.transferred_device_id);
                displayNameOrNum.setText(transferredDeviceid);
            }
        }
        // The start time is scaled by 1000, seconds to milliseconds, before formatting; for
        // example "90" becomes 90000.
        String start_time = CommUtil.getDateString2(Long.parseLong(info.call_start_time) * 1000);
        displayCallStartTime.setText(start_time);
    }

    private View.OnClickListener pausePlay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // isPrepared is only true after a successful prepare; until then a tap retries loading
            // instead of toggling playback.
            if (!isPrepared) {
                LogHelper.d(TAG, "Player().execute");
                new Player().execute(mAudioUrl);
                return;
            }
            // After completion isPlaying is false, so a tap takes the start branch, which replays
            // the recording from the beginning.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
            } else {
                mediaPlayer.start();
                buttonPlayPause.setBackgroundResource(R.drawable.mp_pause);
            }
            // The progress loop stopped itself when playback completed, so it is restarted only in
            // that case. Running it while the loop is still alive would post a second copy.
            if (isCompleted) {
                isCompleted = false;
                mRunnable.run();
            }
        }
    };

    /**
     * Created while the activity is constructed on the UI thread, so the posted runs of mRunnable
     * execute there and can touch views.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                if (isCompleted) {
                    return;
                }
                int duration = mediaPlayer.getDuration();
                seekBar.setMax(duration);
                TextView totalTimeView = (TextView)findViewById(R.id.totalTime);
                totalTimeView.setText(getTimeString(duration));

                int mCurrentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(mCurrentPosition);
                TextView currentTimeView = (TextView)findViewById(R.id.currentTime);
                currentTimeView.setText(getTimeString(mCurrentPosition));
            }

            // Reposts even when mediaPlayer is null. Only the isCompleted return and
            // removeCallbacks in onDestroy end the loop.
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Prepares mediaPlayer in the background and applies the result on the UI thread. An AsyncTask
     * runs only once, so each retry creates a new instance.
     */
    class Player extends AsyncTask<String, Void, Boolean> {

        public Player() {
            LogHelper.d(TAG, "Player()");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LogHelper.d(TAG, "onPreExecute");
            syncProgressbar.setVisibility(View.VISIBLE);
            buttonPlayPause.setEnabled(false);
            seekBar.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            Boolean prepared = false;

            try {
                // Registered before prepare so that completion is caught from the first play. It
                // returns the UI to position zero and sets isCompleted, which stops the loop.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        LogHelper.d(TAG, "onCompletion");
                        isCompleted = true;
                        buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
                        TextView currentTimeView = (TextView) findViewById(R.id.currentTime);
                        currentTimeView.setText(getTimeString(0));
                        seekBar.setProgress(0);
                    }
                });
                // prepare blocks while it fetches enough of the URL source to play, which is why
                // it runs in doInBackground.
                mediaPlayer.prepare();
                prepared = true;
                isPrepared = true;
            } catch (IllegalArgumentException e) {
                LogHelper.d(TAG, "IllegalArgumentException " + e.getMessage());
                prepared = false;
            } catch (SecurityException e) {
                LogHelper.d(TAG, "SecurityException " + e.getMessage());
                prepared = false;
            } catch (IllegalStateException e) {
                LogHelper.d(TAG, "IllegalStateException " + e.getMessage());
                prepared = false;
            } catch (IOException e) {
                LogHelper.d(TAG, "IOException " + e.getMessage());
                prepared = false;
            } catch (Exception e) {
                LogHelper.d(TAG, "Exception " + e.getMessage());
                prepared = false;
            }
            return prepared;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                LogHelper.d(TAG, "onPostExecute");
                syncProgressbar.setVisibility(View.GONE);

                LogHelper.d(TAG, "onPostExecute = " + result);

                if(result) {
                    isPrepared = true;
                    mediaPlayer.start();
                    mRunnable.run();
                    buttonPlayPause.setBackgroundResource(R.drawable.mp_pause);
                    buttonPlayPause.setEnabled(true);
                    seekBar.setEnabled(true);
                } else {
                    isPrepared = false;
                    buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
                    buttonPlayPause.setEnabled(false);
                    seekBar.setEnabled(false);
                    Toast.makeText(CallRecordPlayerActivity.this, R.string.call_can_not_record_play, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e){
                LogHelper.d(TAG, "error Player onPostExecute = " + e.getMessage());
            }
        }
    }

    /**
     * Formats milliseconds as HH:MM:SS. For example, 3723000 ms gives 1 hour, 2 minutes and 3
     * seconds, so "01:02:03". Leftover milliseconds are dropped, and hours do not wrap, so 100
     * hours prints "100:00:00".
     */
    private String getTimeString(long milliSeconds) {
        StringBuffer buf = new StringBuffer();

        if (milliSeconds == 0) {
            return "00:00:00";
        }

        long _hour = 1000 * 60 * 60;
        long _min = 1000 * 60;
        long _sec = 1000;
        long hour = milliSeconds / _hour;
        long min = (milliSeconds % _hour) / _min;
        long sec = ((milliSeconds % _hour) % _min) / _sec;

        buf.append(String.format("%02d", hour)).append(":").append(String.format("%02d", min)).append(":").append(String.format("%02d", sec));
        return buf.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
        // Removes pending refreshes before the player is released. Setting the field to null also
        // makes any run that still happens skip the player calls.
        mHandler.removeCallbacks(mRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
