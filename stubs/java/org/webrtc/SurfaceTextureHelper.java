// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). The capture thread a capturer delivers its frames on.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class SurfaceTextureHelper {
    private final ScheduledExecutorService thread;
    private final EglBase.Context sharedContext;

    private SurfaceTextureHelper(final String threadName, EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
        // A daemon executor here; the real class runs an Android HandlerThread.
        this.thread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    ScheduledExecutorService scheduler() {
        return thread;
    }

    public void dispose() {
        thread.shutdownNow();
    }
}
