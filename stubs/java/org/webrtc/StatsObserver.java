// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). Receives the legacy statistics reports.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
