// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). Receives one remote track in a transceiver.
package org.webrtc;

public class RtpReceiver {
    private final String id;
    private volatile MediaStreamTrack track;

    RtpReceiver(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    void setTrack(MediaStreamTrack track) {
        this.track = track;
    }
}
