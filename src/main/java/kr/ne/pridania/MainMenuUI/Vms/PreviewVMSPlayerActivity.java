/*
 * Plays one audio source passed by Intent extra and shows its progress. onCreate checks the
 * source, wires the views with the controls disabled, creates the MediaPlayer with that source and
 * starts a Player task. Player prepares the player off the main thread. On success it starts
 * playback, enables the controls and starts mRunnable, which refreshes the seek bar and time
 * labels every second through mHandler until playback completes. The play button either starts a
 * new prepare or toggles pause and play, and after completion it restarts the updates. onDestroy
 * stops the updates and releases the player.
 */
package kr.ne.pridania.MainMenuUI.Vms;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class PreviewVMSPlayerActivity extends BaseAppCompatActivity {

    private static final String TAG = PreviewVMSPlayerActivity.class.getSimpleName();
    /**
     * Intent extra key for the audio source; onCreate finishes the activity when this extra is
     * missing or empty.
     */
    public static final String AUDIO_URL = "audio_url";
    private TextView displayNameOrNum;
    private TextView displayCallStartTime;
    private ProgressBar syncProgressbar;
    private ImageButton buttonPlayPause;
    private SeekBar seekBar;
    private MediaPlayer mediaPlayer;
    private String mAudioUrl, mTtitle;
    /**
     * Set by the completion listener. While it is true, mRunnable returns without posting itself
     * again, so progress updates stop until the play button clears it and calls run.
     */
    private boolean isCompleted = false;
    /**
     * True once prepare() has succeeded; the play button uses it to choose between preparing again
     * and toggling playback.
     */
    private boolean isPrepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player_layout);
        // The result stays canceled, since nothing in this class sets another result.
        setResult(RESULT_CANCELED);

        Intent mIntent = getIntent();

        mAudioUrl = mIntent.getStringExtra(AUDIO_URL);

        // Returning right after finish means no player or task is created when there is no source.
        if (TextUtils.isEmpty(mAudioUrl)) {
            finish();
            return;
        }
        LogHelper.d(TAG, "vms mAudioUrl = " + mAudioUrl);

        // The "title" extra is optional and falls back to "Play" when it is missing or empty.
        mTtitle = mIntent.getStringExtra("title");

        if(TextUtils.isEmpty(mTtitle)) {
            mTtitle = "Play";
        }

        TextView textViewTtitle = (TextView) findViewById(R.id.displayNameOrNum);
        textViewTtitle.setText(mTtitle);


        findViewById(R.id.displayCallStartTime).setVisibility(View.GONE);

        syncProgressbar = findViewById(R.id.syncProgressbar);
        displayNameOrNum = findViewById(R.id.displayNameOrNum);
        displayCallStartTime = findViewById(R.id.displayCallStartTime);
        buttonPlayPause = findViewById(R.id.buttonPlayPause);
        buttonPlayPause.setOnClickListener(pausePlay);
        // The button and seek bar stay disabled until Player's onPostExecute reports a successful
        // prepare.
        buttonPlayPause.setEnabled(false);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setEnabled(false);
        //setting progress bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // mRunnable's setProgress also triggers this callback, so the fromUser check keeps
                // every tick from seeking the player to its own position. Progress is in
                // milliseconds because mRunnable sets the max to getDuration.
                if(mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.reset();

        // A failed setDataSource is only logged; the later prepare then throws in Player, which
        // reports failure and shows the toast.
        try {
            mediaPlayer.setDataSource(mAudioUrl);
        } catch (IOException e) {
            LogHelper.e(TAG, "IOException " + e.getMessage());
        }

        new Player().execute(mAudioUrl);

    } // onCreate

    /**
     * Splits milliseconds into zero-padded hours, minutes and seconds, with hours not wrapped at
     * 24. For example, 3723000 gives 1 h, 123000 ms left, which is 2 min and 3000 ms, so the
     * result is "01:02:03".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        if(millis == 0) {
            return "00:00:00";
        }

        long hours = millis / (1000 * 60 * 60);
        long minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (millis % (1000 * 60 * 60)) % (1000 * 60) / 1000;

        buf
                .append(String.format("%02d", hours))
                .append(":")
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    private View.OnClickListener pausePlay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a successful prepare, the click starts another Player task and returns,
            // skipping the completion check below.
            if (!isPrepared) {
                LogHelper.d(TAG, "Player().execute");
                new Player().execute(mAudioUrl);
                return;
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
                } else {
                    mediaPlayer.start();
                    buttonPlayPause.setBackgroundResource(R.drawable.mp_pause);
                }
            }

            // After completion, mRunnable has stopped posting itself, so clearing the flag and
            // calling run restarts the one-second updates. A start after completion plays again
            // from the beginning.
            if(isCompleted) {
                isCompleted = false;
                mRunnable.run();
            }

        }
    };

    /**
     * prepare() blocks while the source loads, so it runs in doInBackground. All view changes
     * happen in onPreExecute and onPostExecute on the main thread.
     */
    class Player extends AsyncTask<String, Void, Boolean> {
        public Player() {
            LogHelper.d(TAG, "Player()");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean prepared;
            try {
                // The completion listener is registered before prepare. It resets the icon, the
                // current-time label and the seek bar to zero, but leaves the total time shown.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        LogHelper.d(TAG,"onCompletion");
                        isCompleted = true;
                        buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
                        TextView duration = findViewById(R.id.currentTime);
                        duration.setText(getTimeString(0));
                        seekBar.setProgress(0);
                    }

                });
                mediaPlayer.prepare();
                isPrepared = true;
                prepared = true;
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
        protected void onPreExecute() {
            super.onPreExecute();
            LogHelper.d(TAG, "onPreExecute");
            syncProgressbar.setVisibility(View.VISIBLE);
            buttonPlayPause.setEnabled(false);
            seekBar.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean prepared) {
            super.onPostExecute(prepared);
            try {
                LogHelper.d(TAG, "onPostExecute");
                syncProgressbar.setVisibility(View.GONE);
                LogHelper.d(TAG, "onPostExecute = " + prepared);
                if (prepared) {
                    isPrepared = true;
                    mediaPlayer.start();
                    // Updates the bar and labels at once, then posts itself every second.
                    mRunnable.run(); //setting current progress to the seekbar

                    buttonPlayPause.setBackgroundResource(R.drawable.mp_pause);
                    buttonPlayPause.setEnabled(true);
                    seekBar.setEnabled(true);
                } else {
                    // On failure both controls stay disabled and a toast tells the user that
                    // playback is not possible.
                    isPrepared = false;
                    buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
                    buttonPlayPause.setEnabled(false);
                    seekBar.setEnabled(false);
                    Toast.makeText(PreviewVMSPlayerActivity.this, R.string.call_can_not_record_play, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                LogHelper.d(TAG, "error Player onPostExecute = " + e.getMessage());
            }
        }
    } // Player class


    /**
     * This Handler is created with the activity on the main thread, so mRunnable runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(mediaPlayer != null) {
                if(isCompleted) {
                    return;
                }
                // The max is reset to the duration in milliseconds on every tick, so progress and
                // seekTo share the same unit.
                int dur = mediaPlayer.getDuration();
                seekBar.setMax(dur);

                TextView duration = findViewById(R.id.totalTime);
                duration.setText(getTimeString(dur));

                int current = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(current);
                TextView currentTime = findViewById(R.id.currentTime);
                currentTime.setText(getTimeString(current));
            }

            mHandler.postDelayed(this, 1000); // 1 초 주기로 반복
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG,"onDestroy");
        // Callbacks are removed before the release so no pending tick touches the player
        // afterward. The field is then nulled, which the null checks rely on.
        mHandler.removeCallbacks(mRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
} // PreviewVMSPlayerActivity
