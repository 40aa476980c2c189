// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). Sending parameters of an RtpSender.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
        public Long ssrc;

        Encoding(long ssrc) {
            this.ssrc = ssrc;
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
