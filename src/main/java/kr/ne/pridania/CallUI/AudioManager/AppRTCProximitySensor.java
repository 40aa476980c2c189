/*
 * Reports near/far changes of the proximity sensor. start() looks up the default proximity sensor
 * and registers this listener, and stop() unregisters it. onSensorChanged turns each reading into
 * near or far against the sensor's maximum range. It runs the Runnable only when that result
 * differs from lastStateReportIsNear, so the Runnable reads the new state through
 * sensorReportsNearState.
 */
package kr.ne.pridania.CallUI.AudioManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import kr.ne.pridania.aar.LogHelper;

/**
 * Watches the proximity sensor during a call and runs the given Runnable on every near/far change;
 * sensorReportsNearState tells the last state.
 */
public class AppRTCProximitySensor implements SensorEventListener {
    private static final String TAG = AppRTCProximitySensor.class.getSimpleName();

    private final Runnable onSensorStateListener;
    private final SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Starts as far, so the first near reading fires the listener but a first far reading does
     * not.
     */
    private boolean lastStateReportIsNear = false;

    public static AppRTCProximitySensor create(Context context, Runnable sensorStateListener) {
        return new AppRTCProximitySensor(context, sensorStateListener);
    }

    private AppRTCProximitySensor(Context context, Runnable sensorStateListener) {
        onSensorStateListener = sensorStateListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns false when the device has no proximity sensor.
     */
    public boolean start() {
        // The sensor is looked up once and kept, so repeated start/stop cycles reuse it.
        if (proximitySensor == null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        if (proximitySensor == null) {
            LogHelper.d(TAG, "no proximity sensor");
            return false;
        }
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    public void stop() {
        // Calling this before start, or on a device without the sensor, does nothing.
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this, proximitySensor);
        }
    }

    public boolean sensorReportsNearState() {
        return lastStateReportIsNear;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Near when the distance is below the sensor's range (many sensors report only 0 or max).
        boolean near = event.values[0] < proximitySensor.getMaximumRange();
        LogHelper.d(TAG, "proximity " + event.values[0] + " near = " + near);
        // Only changes notify. With a maximum range of 5, the readings 0, 0, 5 give near (fires),
        // near (no call), far (fires).
        if (near != lastStateReportIsNear) {
            lastStateReportIsNear = near;
            if (onSensorStateListener != null) {
                onSensorStateListener.run();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
