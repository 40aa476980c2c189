/*
 * Holds a PROXIMITY_SCREEN_OFF wake lock for the call screen, created only when the device
 * supports that level. acquire and release check isHeld, so repeated calls do not stack, and both
 * do nothing when the lock was not created.
 */
package kr.ne.pridania.CallUI.AudioManager;

import android.content.Context;
import android.os.PowerManager;

import kr.ne.pridania.aar.LogHelper;

/**
 * Proximity wake lock of the call screen: while held, the screen turns off when the phone is held
 * to the ear.
 */
public class ProximityMgrTest {
    private static final String TAG = ProximityMgrTest.class.getSimpleName();

    private PowerManager.WakeLock proximityWakeLock;

    public ProximityMgrTest(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // When this level is unsupported, proximityWakeLock stays null and both methods become
        // no-ops.
        if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "pridania:proximity");
        }
    }

    public void acquire() {
        if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            LogHelper.d(TAG, "acquire");
            proximityWakeLock.acquire();
        }
    }

    public void release() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            LogHelper.d(TAG, "release");
            proximityWakeLock.release();
        }
    }
}
