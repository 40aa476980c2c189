package kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection;

/**
 * Peer connection settings of one call: whether video is sent, the capture size and rate, the
 * maximum video bitrate ("Default" or a number in kbps) and the preferred video codec.
 */
public class PeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    /**
     * Kept as text so "Default" can stand beside a kbps number; nothing here parses or checks it.
     */
    public final String videoBitrate;
    public final String videoCodec;

    /**
     * Stores every value as given, with no range or null checks.
     */
    public PeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
                                    String videoBitrate, String videoCodec) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoBitrate = videoBitrate;
        this.videoCodec = videoCodec;
    }
}
