/*
 * Streams and plays one voice message WAV file from the server. onCreate builds the URL from the
 * parcelled message, shows the other party's name or number and the start time, points a
 * MediaPlayer at the URL and runs the Player task. Player prepares the media off the UI thread
 * and, on success, starts playback and the updater that refreshes the seek bar and time labels
 * every second. The play button either retries preparation or toggles playback. The isPrepared and
 * isCompleted flags are shared by the button, the task, the completion listener and the updater.
 * When a message whose save_box_yn is "N" starts playing, the server update is requested and the
 * message is returned to the caller with RESULT_OK.
 */
package kr.ne.pridania.MainMenuUI.Vms;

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
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.Promise;

public class VMSRecordPlayerActivity extends BaseAppCompatActivity {
  /**
   * Intent extra key carrying the VMSMessageInfo to play.
   */
  public static final String VMS_INFO = "vms_info";
  public static final String AUDIO_URL = "audio_url";
  
  private static final String TAG = VMSRecordPlayerActivity.class.getSimpleName();
  
  private String mAudioUrl;
  private MediaPlayer mediaPlayer;
  private ProgressBar syncProgressbar;
  private SeekBar seekBar;
  private ImageButton buttonPlayPause;
  private TextView displayNameOrNum;
  private TextView displayCallStartTime;
  private boolean isCompleted = false;
  private boolean isPrepared = false;
  
    private VMSMessageInfo vmsMessageInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.media_player_layout);
    setResult(RESULT_CANCELED);
   
    vmsMessageInfo = getIntent().getParcelableExtra(VMSRecordPlayerActivity.VMS_INFO);
    
    if (vmsMessageInfo == null)
    {
      finish();
      return;
    }

    // The parts are joined with nothing between path and name. Example: path "a/b/" and name "c"
    // give the server address followed by "/a/b/c.wav".
    mAudioUrl = ServerAddress.HTTPS_SERVER_ADDRESS +
		  "/" + vmsMessageInfo.msg_file_path + vmsMessageInfo.msg_file_nm + ".wav";

    LogHelper.d(TAG, "vms mAudioUrl = " + mAudioUrl);
    
  
    syncProgressbar = findViewById(R.id.syncProgressbar);
    displayNameOrNum = findViewById(R.id.displayNameOrNum);
    displayCallStartTime = findViewById(R.id.displayCallStartTime);
  
    buttonPlayPause = findViewById(R.id.buttonPlayPause);
    buttonPlayPause.setOnClickListener(pausePlay);
    // Controls stay disabled until the Player task reports a successful prepare.
    buttonPlayPause.setEnabled(false);
  
    seekBar = findViewById(R.id.seekBar);
    seekBar.setEnabled(false);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser filters out the updater's own setProgress calls, so only user drags seek;
        // progress is in milliseconds because the updater sets max to the duration.
        if (mediaPlayer != null && fromUser) {
          mediaPlayer.seekTo(progress);
        }
      }
      
      public void onStartTrackingTouch(SeekBar seekBar) {
      
      }
      
      public void onStopTrackingTouch(SeekBar seekBar) {
      
      }
    });
  
    setVMSInfo();
  
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.reset();
	  
	try {
      mediaPlayer.setDataSource(mAudioUrl);
	} catch (IOException e) {
	  LogHelper.e(TAG, "IOException " + e.getMessage());
	}
	  
    new Player().execute(mAudioUrl);
  }

	private void setVMSInfo() {

  		ManageAllContactInfo manageAllContactInfo = ManageAllContactInfo.getInstance(this);

  		// When the number has no saved contact name, the formatted number is shown instead.
  		String nameFromNumberToNameHashMap = manageAllContactInfo.getNameFromNumberToNameHashMap(vmsMessageInfo.other_e164);

		if(nameFromNumberToNameHashMap != null && !nameFromNumberToNameHashMap.isEmpty()) {
			displayNameOrNum.setText(nameFromNumberToNameHashMap);
		} else {
			displayNameOrNum.setText( CommUtil.changePhoneNumberFormat(vmsMessageInfo.other_e164) );
		}

		displayCallStartTime.setText( vmsMessageInfo.msg_stime );
	}

	/**
	 * Formats milliseconds as zero-padded hh:mm:ss. Example: 3,725,000 ms gives 1 hour, leaving
	 * 125,000 ms for 2 minutes, leaving 5,000 ms for 5 seconds, so "01:02:05".
	 */
	private String getTimeString(long millis) {
	StringBuffer buf = new StringBuffer();
	
	if (millis == 0) {
	  return "00:00:00";
	}
	
	long hours = (millis / (1000 * 60 * 60));
	long minutes = ((millis % (1000 * 60 * 60)) / (1000 * 60));
	long seconds = (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
	
	buf
		  .append(String.format("%02d", hours))
		  .append(":")
		  .append(String.format("%02d", minutes))
		  .append(":")
		  .append(String.format("%02d", seconds));
	
	return buf.toString();
}

	@Override
	protected void onDestroy() {
	  super.onDestroy();
	
	  LogHelper.d(TAG, "onDestroy");

	  // Stops the updater, which otherwise keeps reposting itself every second after the screen is
	  // gone.
	  mHandler.removeCallbacks(mRunnable);

	  if (mediaPlayer != null)
	  {
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer = null;
	  }
	}

  private View.OnClickListener pausePlay = new View.OnClickListener() {
	 
    @Override
	public void onClick(View v) {

	  // isPrepared false means the last prepare failed or has not finished, so a tap retries
	  // preparation instead of toggling playback.
	  if (!isPrepared) {
            LogHelper.d(TAG,"Player().execute");

	    new Player().execute(mAudioUrl);
	    return;
	  }
	  
	  if (mediaPlayer.isPlaying()) {
	    mediaPlayer.pause();
	    buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
	  } else {
	    mediaPlayer.start();
	    buttonPlayPause.setBackgroundResource(R.drawable.mp_pause);
	  }
	
          // After completion the updater has stopped rescheduling itself, so clearing the flag and
          // running it once restarts the one-second loop.
          if (isCompleted) {
            isCompleted = false;
            mRunnable.run();
          }
	}
  };

	private Handler mHandler = new Handler();
	/**
	 * Copies duration and position into the seek bar and labels, then reposts itself after 1000
	 * ms. The loop ends only when isCompleted is true, since that return skips the repost, or when
	 * onDestroy removes it.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if (mediaPlayer != null) {
				if (isCompleted == true) {
					return;
				}

				int totalTime = mediaPlayer.getDuration();

				// Max is reset on each tick to the duration in milliseconds, so seek bar progress
				// and seekTo use the same units.
				seekBar.setMax(totalTime);

				((TextView) findViewById(R.id.totalTime)).setText(getTimeString(totalTime));

				int currentTime = mediaPlayer.getCurrentPosition();

				seekBar.setProgress(currentTime);

				((TextView) findViewById(R.id.currentTime)).setText(getTimeString(currentTime));
			}
	
		        mHandler.postDelayed(this, 1000);
		}
	};

  class Player extends AsyncTask<String, Void, Boolean> {
    
    /**
     * Starts playback if preparing succeeded, otherwise resets the controls.
     **/
    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);

		try
		{
		  LogHelper.d(TAG,"onPostExecute");

	      syncProgressbar.setVisibility(View.GONE);

	      LogHelper.d(TAG,"onPostExecute = " + result);

        	if (result == true) {
          	isPrepared = true;
          	mediaPlayer.start();
          	mRunnable.run();
          	buttonPlayPause.setBackgroundResource(R.drawable.mp_pause);
          	buttonPlayPause.setEnabled(true);
          	seekBar.setEnabled(true);

          	// Only for messages whose save_box_yn is "N": the server update is requested, and the
          	// message goes back to the caller under the "vms_info" key, the same value as
          	// VMS_INFO.
          	if("N".equals(vmsMessageInfo.save_box_yn)) {
          		requestUpdateVMSListenValue();

				Intent intent = new Intent();
				intent.putExtra("vms_info", vmsMessageInfo);
				setResult(RESULT_OK, intent);
			}
    	} else {
			isPrepared = false;
			buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
			buttonPlayPause.setEnabled(false);
			seekBar.setEnabled(false);
			Toast.makeText(VMSRecordPlayerActivity.this, R.string.call_can_not_record_play, Toast.LENGTH_SHORT).show();
		}
		}
		catch (Exception e)
		{
		  LogHelper.d(TAG, "error Player onPostExecute = " + e.getMessage());
		}
    }
    
    /**
     * Constructor
     **/
    public Player() {
      LogHelper.d(TAG, "Player()");
    }
    
    /**
     * Shows the spinning wheel and disables the controls while the
     * audio is being prepared.
     **/
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      
      LogHelper.d(TAG, "onPreExecute");
      
      syncProgressbar.setVisibility(View.VISIBLE);
      buttonPlayPause.setEnabled(false);
      seekBar.setEnabled(false);
    }
    
    /**
     * On doInBackground, begin the preparing and (if successful) return true.
     **/
    @Override
    protected Boolean doInBackground(String... params) {
      // prepared stays false on any exception, and onPostExecute turns that into the
      // disabled-controls state with a toast.
      boolean prepared = false;
			
      try {
	
			// Registered before prepare on every run of the task. On completion it sets
			// isCompleted so the updater stops, and it resets the position display to zero.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			  @Override
			  public void onCompletion(MediaPlayer mp) {
				LogHelper.d(TAG, "onCompletion");
				
				isCompleted = true;
				buttonPlayPause.setBackgroundResource(R.drawable.mp_play);
				
				((TextView) findViewById(R.id.currentTime)).setText(getTimeString(0));
				seekBar.setProgress(0);
			  }
			});
			
			// prepare blocks until the stream is ready to play, which is why it runs in
			// doInBackground rather than on the UI thread.
			mediaPlayer.prepare();
        	prepared = true;
        	isPrepared = true;

      } catch (IllegalArgumentException e) {
              LogHelper.d(TAG, "IllegalArgumentException " + e.getMessage());
      } catch (SecurityException e) {
             LogHelper.d(TAG, "SecurityException " + e.getMessage());
      } catch (IllegalStateException e) {
             LogHelper.d(TAG, "IllegalStateException " + e.getMessage());
      } catch (IOException e) {
             LogHelper.d(TAG, "IOException " + e.getMessage());
      } catch (Exception e)
	  {
		LogHelper.d(TAG, "Exception " + e.getMessage());
	  }
      
      return prepared;
    }
  }

	private void requestUpdateVMSListenValue() {


		// Only a successful true result is handled; a failure or a false result leaves save_box_yn
		// at "N" on this object.
		Promise<Boolean, String, String> promise = VMSListFragment.requestUpdateVMSListenValue(this, vmsMessageInfo);

		promise.done(new DoneCallback<Boolean>()
		{
			@Override
			public void onDone(Boolean result)
			{
				if(result)
				{
					vmsMessageInfo.save_box_yn = "Y";
				}
			}
		});
	}
}
