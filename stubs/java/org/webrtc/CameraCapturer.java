// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). Capturer for one of the cameras an enumerator lists. It produces frames of the asked size
// and rate on the SurfaceTextureHelper's thread (no pixels are read from a camera).
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ScheduledFuture<?> task;
    private int width, height, framerate;
    private boolean firstFrame;

    CameraCapturer(CameraEnumerator enumerator, String deviceName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        this.helper = surfaceTextureHelper;
        this.observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (helper == null || observer == null) {
            throw new IllegalStateException("CameraCapturer must be initialized before startCapture");
        }
        this.width = width;
        this.height = height;
        this.framerate = Math.max(1, framerate);
        if (eventsHandler != null) eventsHandler.onCameraOpening(deviceName);
        stopTask();
        firstFrame = true;
        observer.onCapturerStarted(true);
        // Rotation is fixed here, 270 for a front camera and 90 otherwise, whereas the library's
        // capturers derive it from the camera's sensor orientation and the device's rotation.
        final int rotation = enumerator.isFrontFacing(deviceName) ? 270 : 90;
        task = helper.scheduler().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                deliver(rotation);
            }
        }, 0, 1000L / this.framerate, TimeUnit.MILLISECONDS);
    }

    private void deliver(int rotation) {
        CapturerObserver target;
        VideoFrame frame;
        synchronized (this) {
            target = observer;
            frame = new VideoFrame(width, height, rotation, System.nanoTime());
            if (firstFrame && eventsHandler != null) eventsHandler.onFirstFrameAvailable();
            firstFrame = false;
        }
        if (target != null) target.onFrameCaptured(frame);
    }

    private void stopTask() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (task == null) return;
        stopTask();
        observer.onCapturerStopped();
        if (eventsHandler != null) eventsHandler.onCameraClosed();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (task != null) {
            startCapture(width, height, framerate);
        } else {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
    }

    @Override
    public synchronized void dispose() {
        stopTask();
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(final CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        String next = null;
        synchronized (this) {
            for (String name : names) {
                // The library switches to the next name in the device list whatever its facing,
                // and reports an error only when there are fewer than two cameras; this stub picks
                // only a camera whose facing differs from the current one.
                if (!name.equals(deviceName) && enumerator.isFrontFacing(name) != enumerator.isFrontFacing(deviceName)) {
                    next = name;
                    break;
                }
            }
            if (next != null) {
                deviceName = next;
                if (task != null) startCapture(width, height, framerate);
            }
        }
        if (switchEventsHandler == null) return;
        if (next == null) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
        } else {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(next));
        }
    }
}
