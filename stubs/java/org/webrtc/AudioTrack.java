// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). An audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
