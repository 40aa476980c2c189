/*
 * Tracks how many of the app's activities are started and a main-screen status set from outside,
 * and ends the process once the app's UI is hidden. The three fields are the shared state: the
 * activity callbacks keep startedActivityCnt, setForegroundMainActivity sets mainActivityStatus,
 * and setForeStopAlarm arms foreStopAlarm. The stop fires only from onTrimMemory, so
 * setForeStopAlarm(true) has to be called before the app goes to the background. If the flag is
 * armed while the app is already in the background, nothing happens until the next UI_HIDDEN trim.
 */
package kr.ne.pridania;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * Follows the app's activities: the main screen's state as MainActivity reports it, and how many
 * screens are visible. When a finished call has asked to stop (setForeStopAlarm(true)) and the app
 * then goes to the background with no main screen and no call screen, the process ends.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String TAG = ApplicationLifecycleHandler.class.getSimpleName();

    public enum MAIN_ACTIVIT_STATUS {
        NO_ACTIVITY, RESUME, PAUSE
    }

    private MAIN_ACTIVIT_STATUS mainActivityStatus = MAIN_ACTIVIT_STATUS.NO_ACTIVITY;
    private boolean foreStopAlarm = false;
    /**
     * Goes up on each start and down on each stop, so 0 means no activity of this app is visible.
     */
    private int startedActivityCnt = 0;

    public ApplicationLifecycleHandler(Application application) {
        LogHelper.d(TAG, "created for " + application.getPackageName());
    }

    public void setForegroundMainActivity(MAIN_ACTIVIT_STATUS status) {
        LogHelper.d(TAG, "setForegroundMainActivity " + status);
        mainActivityStatus = status;
    }

    public MAIN_ACTIVIT_STATUS getForegroundMainActivityStatus() {
        return mainActivityStatus;
    }

    public void setForeStopAlarm(boolean flag) {
        foreStopAlarm = flag;
    }

    private void checkBackgroundStop(String reason) {
        PridaniaRTCApplication app = PridaniaRTCApplication.getInstance();
        // All four must hold: stop requested, no started activity, main status NO_ACTIVITY, and no
        // call screen. A missing application instance counts as no call screen.
        if (foreStopAlarm && startedActivityCnt == 0 && mainActivityStatus == MAIN_ACTIVIT_STATUS.NO_ACTIVITY
                && (app == null || !app.isCallScreen())) {
            // Clearing the flag first makes the stop one-shot, so a repeated trim callback does
            // not call forceStop again.
            foreStopAlarm = false;
            CommUtil.forceStop(TAG + " " + reason);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivityCnt++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The floor at zero keeps the count from going negative when a stop arrives without a
        // matching start, such as for an activity started before this handler was registered.
        if (startedActivityCnt > 0) {
            startedActivityCnt--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels are ignored. UI_HIDDEN is the level the system sends when all of the
        // app's UI has been hidden.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            LogHelper.d(TAG, "app went to the background");
            checkBackgroundStop("background");
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
