/*
 * Shows a prompt for manually sending a name card, with the screen turned on and the window shown
 * over the lock screen, and closes itself after one minute. onCreate inflates the layout, sets the
 * window flags, places the send fragment in the container with the launching intent's extras as
 * its arguments, and starts the timeout. onDestroy clears the same flags and cancels the timer, so
 * the two steps stay paired.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class NameCardManualSendActivity extends BaseAppCompatActivity {
    /**
     * Extras key under which the fragment expects the target phone number; if it is absent, the
     * fragment finishes this activity.
     */
    public static final String PARAMS1 = "params1";
    private static final String TAG = NameCardManualSendActivity.class.getSimpleName();

    private Class<? extends Fragment> mFragment;
    private CountDownTimer countDownTimer;
    /**
     * Timeout in milliseconds: 60000 ms is one minute, counted in 1000 ms ticks, so onFinish runs
     * about 60 ticks after onCreate.
     */
    private static final long TIME_OUT_1_MIN = 60000;

    public NameCardManualSendActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate NameCardManualSendActivity");
        setContentView(R.layout.activity_name_card_manual_send);
        setDeviceAwake(true);

        FragmentTransaction transaction = null;
        try {
            transaction = getSupportFragmentManager().beginTransaction();
            mFragment = NameCardManualSendFragment.class;
            Fragment fragment = (Fragment) mFragment.newInstance();
            // The whole intent extras bundle is passed on, so the fragment reads PARAMS1 from its
            // own arguments.
            fragment.setArguments(getIntent().getExtras());
            transaction.replace(R.id.manualSendContainer, fragment);
            transaction.commit();
            // Runs the commit at once, so the fragment's view is created, or the activity is
            // already finishing, before the timer starts below.
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
        }

        // Calling finish here still leads to onDestroy, which clears the window flags and drops
        // this timer.
        countDownTimer = new CountDownTimer(TIME_OUT_1_MIN, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                LogHelper.e(TAG, "CountDownTimer onFinish - NameCardManualSendActivity auto finish");
                finish();
            }
        }.start();
    }

    /**
     * Checks for null and then clears the field, so a later call does nothing.
     */
    private void cancelCheckCallTimeOut() {
        if (countDownTimer != null) {
            LogHelper.d(TAG, "cancelCheckCallTimeOut");
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogHelper.d(TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "onDestroy");

        setDeviceAwake(false);
        cancelCheckCallTimeOut();
        super.onDestroy();
    }

    /**
     * The same three flags are added for true and cleared for false: dismiss the keyguard, show
     * when locked, and turn the screen on.
     */
    private void setDeviceAwake(boolean isAwake) {
        Window window = getWindow();
        if (isAwake) {
            // wake up the screen and show the window over the key guard
            LogHelper.d(TAG, "setDeviceAwake on");
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            LogHelper.d(TAG, "setDeviceAwake off");
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

}
