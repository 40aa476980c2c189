// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). The shared rendering context that renderers and the capture thread are tied to.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        return new SharedContext();
    }

    Context getEglBaseContext();

    void release();

    final class SharedContext implements EglBase, Context {
        private static long nextHandle = 1;
        private final long handle;
        private volatile boolean released;

        SharedContext() {
            synchronized (SharedContext.class) {
                // A counter, not a native handle; the real context returns its EGL context handle.
                handle = nextHandle++;
            }
        }

        @Override
        public Context getEglBaseContext() {
            if (released) throw new IllegalStateException("EglBase was released");
            return this;
        }

        @Override
        public long getNativeEglContext() {
            return handle;
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
