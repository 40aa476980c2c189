// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). Sends one local track in a transceiver.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final String id;
    private volatile MediaStreamTrack track;
    private volatile List<String> streamIds;
    private final long ssrc;
    private RtpParameters parameters;

    RtpSender(String id, MediaStreamTrack track, List<String> streamIds, long ssrc) {
        this.id = id;
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
        this.ssrc = ssrc;
        this.parameters = new RtpParameters();
        this.parameters.encodings.add(new RtpParameters.Encoding(ssrc));
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    void attach(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
    }

    List<String> streamIds() {
        return new ArrayList<>(streamIds);
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters copy = new RtpParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            RtpParameters.Encoding e = new RtpParameters.Encoding(encoding.ssrc);
            e.active = encoding.active;
            e.maxBitrateBps = encoding.maxBitrateBps;
            copy.encodings.add(e);
        }
        return copy;
    }

    /**
     * Only a null argument or a changed encoding count is rejected in this stub, whereas the real
     * sender also checks the other fields natively before it accepts new parameters.
     */
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.size() != this.parameters.encodings.size()) {
            return false;
        }
        this.parameters = parameters;
        return true;
    }

    long ssrc() {
        return ssrc;
    }
}
