package kr.ne.pridania.MainMenuUI.VideoConference;

import kr.ne.pridania.aar.LogHelper;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Provides a level of indirection for dynamically setting the target of a {@code VideoSink}.
 */
public class ProxyVideoSink implements VideoSink {
    private static final String TAG = "ProxyVideoSink";
    private VideoSink target;

    /**
     * Synchronized with setTarget, so once setTarget returns, no frame reaches the old target.
     */
    @Override
    synchronized public void onFrame(VideoFrame frame) {
        // Frames are dropped, not queued, while no target is set.
        if (target == null) {
            LogHelper.d(TAG, "Dropping frame in proxy because target is null.");
            return;
        }

        target.onFrame(frame);
    }

    synchronized public void setTarget(VideoSink target) {
        this.target = target;
    }
}
