// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). Microphone source of an audio track.
package org.webrtc;

/**
 * Only sets a flag here; the real source frees its native object.
 */
public class AudioSource {
    private volatile boolean disposed;

    AudioSource() {
    }

    boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
