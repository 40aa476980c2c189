// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). A peer connection that writes a plain SDP with
// one m= section per transceiver, parses the remote SDP (media sections, msid, candidates),
// gathers loopback host candidates (127.0.0.1, on a UDP port it holds open) and reports ICE
// CHECKING then CONNECTED once both descriptions are set and a remote candidate is known. No
// media packets are exchanged.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * Of these settings the stub reads only bundlePolicy, tcpCandidatePolicy and
         * continualGatheringPolicy; iceServers, rtcpMuxPolicy, keyType and sdpSemantics are
         * ignored, so PLAN_B still yields one m= section per transceiver, where the library would
         * write Plan B sections.
         */
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LOOPBACK = "127.0.0.1";
    // Codecs the stand-in offers and accepts: payload type, rtpmap, fmtp (or null).
    private static final String[][] AUDIO_CODECS = {
            {"111", "opus/48000/2", "minptime=10;useinbandfec=1"}, {"0", "PCMU/8000", null}, {"8", "PCMA/8000", null}};
    /**
     * The stub offers and accepts only these three codecs per kind and writes no rtx, red, ulpfec,
     * rtcp-fb or extmap lines, whereas the library's offers list more codecs and carry those
     * attributes.
     */
    private static final String[][] VIDEO_CODECS = {
            {"96", "VP8/90000", null}, {"98", "VP9/90000", "profile-id=0"},
            {"102", "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"}};

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<String> gatheredMids = new ArrayList<>();
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String cname = randomToken(16);
    /**
     * The fingerprint is 32 random bytes, not, as in the library, the SHA-256 hash of a DTLS
     * certificate generated according to keyType.
     */
    private final String fingerprint = randomFingerprint();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private int nextMid = 0;
    private DatagramSocket hostSocket;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    // ---- state ----

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) {
            if (t.getSender().track() != null) senders.add(t.getSender());
        }
        return senders;
    }

    // ---- tracks ----

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = null;
        synchronized (this) {
            if (closed) throw new IllegalStateException("PeerConnection is closed.");
            for (RtpTransceiver t : transceivers) {
                if (t.getSender().track() == track) {
                    throw new IllegalStateException("Sender already exists for track " + track.id());
                }
            }
            // A transceiver made for a remote offer that has no track yet takes the track.
            for (RtpTransceiver t : transceivers) {
                if (t.getMediaType() == track.mediaType() && t.getSender().track() == null) {
                    t.getSender().attach(track, streamIds);
                    t.setDirection(t.getDirection().receives()
                            ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
                    sender = t.getSender();
                    break;
                }
            }
            if (sender == null) {
                sender = new RtpSender(UUID.randomUUID().toString(), track, streamIds, RANDOM.nextInt() & 0xffffffffL);
                transceivers.add(new RtpTransceiver(track.mediaType(), sender, new RtpReceiver(UUID.randomUUID().toString()),
                        RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
        return sender;
    }

    // ---- offer / answer ----

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                String sdp;
                synchronized (PeerConnection.this) {
                    if (closed) {
                        sdp = null;
                    } else {
                        addReceiveOnly(constraints, "OfferToReceiveAudio", MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                        addReceiveOnly(constraints, "OfferToReceiveVideo", MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
                        List<String> sections = new ArrayList<>();
                        for (RtpTransceiver t : transceivers) {
                            if (t.getMid() == null) t.setMid(newMid());
                            String[][] codecs = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? VIDEO_CODECS : AUDIO_CODECS;
                            sections.add(writeSection(t, t.getDirection(), "UDP/TLS/RTP/SAVPF", Arrays.asList(codecs), true));
                        }
                        sdp = writeSession(sections);
                    }
                }
                if (sdp == null) {
                    sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
                }
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                String sdp = null;
                String error = null;
                synchronized (PeerConnection.this) {
                    if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                        error = "CreateAnswer called when PeerConnection is in a wrong state.";
                    } else {
                        List<String> sections = new ArrayList<>();
                        for (Section remote : Section.parse(remoteDescription.description)) {
                            RtpTransceiver t = transceiverByMid(remote.mid);
                            List<String[]> codecs = acceptedCodecs(remote);
                            RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.of(
                                    t.getDirection().sends() && remote.direction.receives(),
                                    t.getDirection().receives() && remote.direction.sends());
                            if (remote.port == 0 || codecs.isEmpty()) {
                                sections.add("m=" + remote.kind + " 0 " + remote.proto + " " + String.join(" ", remote.payloads) + "\r\n"
                                        + "a=mid:" + remote.mid + "\r\n");
                            } else {
                                sections.add(writeSection(t, direction, remote.proto, codecs, false));
                            }
                        }
                        sdp = writeSession(sections);
                    }
                }
                if (error != null) {
                    sdpObserver.onCreateFailure(error);
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                SignalingState before = signalingState;
                synchronized (PeerConnection.this) {
                    List<Section> sections = null;
                    try {
                        sections = Section.parse(sdp.description);
                    } catch (IllegalArgumentException e) {
                        error = "Failed to set local " + sdp.type.canonicalForm() + " sdp: " + e.getMessage();
                    }
                    if (error == null) {
                        if (sdp.type == SessionDescription.Type.OFFER
                                && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                            signalingState = SignalingState.HAVE_LOCAL_OFFER;
                        } else if (sdp.type != SessionDescription.Type.OFFER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                            signalingState = SignalingState.STABLE;
                            for (Section s : sections) {
                                RtpTransceiver t = transceiverByMid(s.mid);
                                if (t != null) t.setCurrentDirection(s.port == 0 ? RtpTransceiver.RtpTransceiverDirection.INACTIVE : s.direction);
                            }
                        } else {
                            error = "Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState;
                        }
                    }
                    if (error == null) localDescription = sdp;
                }
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                if (before != signalingState) observer.onSignalingChange(signalingState);
                sdpObserver.onSetSuccess();
                gatherCandidates();
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                SignalingState before = signalingState;
                List<MediaStream> newStreams = new ArrayList<>();
                List<RtpReceiver> newReceivers = new ArrayList<>();
                List<MediaStream> receiverStreams = new ArrayList<>();
                synchronized (PeerConnection.this) {
                    List<Section> sections = null;
                    try {
                        sections = Section.parse(sdp.description);
                    } catch (IllegalArgumentException e) {
                        error = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: " + e.getMessage();
                    }
                    if (error == null) {
                        if (sdp.type == SessionDescription.Type.OFFER
                                && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                            signalingState = SignalingState.HAVE_REMOTE_OFFER;
                            for (Section s : sections) {
                                associate(s);
                            }
                        } else if (sdp.type != SessionDescription.Type.OFFER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                            signalingState = SignalingState.STABLE;
                            for (Section s : sections) {
                                RtpTransceiver t = transceiverByMid(s.mid);
                                if (t != null) t.setCurrentDirection(s.port == 0 ? RtpTransceiver.RtpTransceiverDirection.INACTIVE
                                        : RtpTransceiver.RtpTransceiverDirection.of(s.direction.receives(), s.direction.sends()));
                            }
                        } else {
                            error = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState;
                        }
                    }
                    if (error == null) {
                        remoteDescription = sdp;
                        for (int i = 0; i < sections.size(); i++) {
                            Section s = sections.get(i);
                            for (String line : s.candidates) {
                                IceCandidate candidate = new IceCandidate(s.mid, i, line);
                                if (parseCandidate(candidate) != null) remoteCandidates.add(candidate);
                            }
                            // A peer without ICE (plain RTP, e.g. a SIP endpoint) is reached at its c= address and m= port.
                            if (!s.ice && s.candidates.isEmpty() && s.port != 0 && s.address != null && !"0.0.0.0".equals(s.address)) {
                                // The library rejects a remote description lacking
                                // ice-ufrag/ice-pwd or a DTLS fingerprint; this stub checks
                                // neither and counts such a peer as reachable through the
                                // candidate added here.
                                remoteCandidates.add(new IceCandidate(s.mid, i, "candidate:1 1 udp 1 " + s.address + " " + s.port + " typ host"));
                            }
                            RtpTransceiver t = transceiverByMid(s.mid);
                            if (t == null || s.port == 0 || !s.direction.sends() || t.getReceiver().track() != null) continue;
                            String trackId = s.trackId != null ? s.trackId : "remote_" + s.kind + s.mid;
                            MediaStreamTrack track = "video".equals(s.kind) ? new VideoTrack(trackId, null) : new AudioTrack(trackId);
                            t.getReceiver().setTrack(track);
                            String streamId = s.streamId != null ? s.streamId : "default";
                            MediaStream stream = remoteStreams.get(streamId);
                            if (stream == null) {
                                stream = new MediaStream(streamId);
                                remoteStreams.put(streamId, stream);
                                newStreams.add(stream);
                            }
                            stream.add(track);
                            newReceivers.add(t.getReceiver());
                            receiverStreams.add(stream);
                        }
                    }
                }
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                if (before != signalingState) observer.onSignalingChange(signalingState);
                for (int i = 0; i < newReceivers.size(); i++) {
                    observer.onAddTrack(newReceivers.get(i), new MediaStream[]{receiverStreams.get(i)});
                }
                for (MediaStream stream : newStreams) {
                    observer.onAddStream(stream);
                }
                sdpObserver.onSetSuccess();
                checkConnected();
            }
        });
    }

    // ---- ICE ----

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || parseCandidate(candidate) == null) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        post(new Runnable() {
            @Override
            public void run() {
                checkConnected();
            }
        });
        return true;
    }

    /** Returns {protocol, address, port, type} of a candidate line, or null when it is not one. */
    private static String[] parseCandidate(IceCandidate candidate) {
        if (candidate == null || candidate.sdp == null) return null;
        String line = candidate.sdp.trim();
        if (line.startsWith("a=")) line = line.substring(2);
        if (!line.startsWith("candidate:")) return null;
        String[] fields = line.split(" ");
        if (fields.length < 8 || !"typ".equals(fields[6])) return null;
        try {
            int port = Integer.parseInt(fields[5]);
            if (port < 0 || port > 65535) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        return new String[]{fields[2], fields[4], fields[5], fields[7]};
    }

    /** Gathers one UDP (and, when allowed, one TCP) loopback host candidate per new m= section. */
    private void gatherCandidates() {
        // Only loopback host candidates are made: iceServers are never read, so no srflx or relay
        // candidates appear, and no RTCP component is gathered whatever rtcpMuxPolicy says. Every
        // non-rejected section gets its own candidates even under MAXBUNDLE, where the library
        // gathers only for the first bundled section.
        List<IceCandidate> found = new ArrayList<>();
        boolean started;
        synchronized (this) {
            if (closed || localDescription == null) return;
            List<Section> sections = Section.parse(localDescription.description);
            try {
                if (hostSocket == null) hostSocket = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
            } catch (Exception e) {
                return;
            }
            int port = hostSocket.getLocalPort();
            for (int i = 0; i < sections.size(); i++) {
                Section s = sections.get(i);
                if (s.port == 0 || gatheredMids.contains(s.mid)) continue;
                gatheredMids.add(s.mid);
                found.add(new IceCandidate(s.mid, i, "candidate:" + foundation("udp") + " 1 udp 2122260223 " + LOOPBACK + " " + port
                        + " typ host generation 0 ufrag " + iceUfrag + " network-id 1"));
                if (config.tcpCandidatePolicy == TcpCandidatePolicy.ENABLED) {
                    found.add(new IceCandidate(s.mid, i, "candidate:" + foundation("tcp") + " 1 tcp 1518280447 " + LOOPBACK
                            + " 9 typ host tcptype active generation 0 ufrag " + iceUfrag + " network-id 1"));
                }
            }
            started = !found.isEmpty();
            if (started) iceGatheringState = IceGatheringState.GATHERING;
        }
        if (!started) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (IceCandidate candidate : found) {
            observer.onIceCandidate(candidate);
        }
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            iceGatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    private static long foundation(String protocol) {
        return ("host" + protocol + LOOPBACK).hashCode() & 0xffffffffL;
    }

    private void checkConnected() {
        synchronized (this) {
            if (closed || iceConnectionState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
                    || signalingState != SignalingState.STABLE || remoteCandidates.isEmpty() || hostSocket == null) {
                return;
            }
            iceConnectionState = IceConnectionState.CHECKING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        synchronized (this) {
            if (closed) return;
            iceConnectionState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    // ---- statistics ----

    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        post(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(buildReports(track));
            }
        });
        return true;
    }

    /**
     * Only per-ssrc send and receive reports and one candidate-pair report are built, with none of
     * the library's byte, packet, bandwidth or certificate reports; the receive ssrc comes from
     * the remote SDP and is 0 when it lists none.
     */
    private synchronized StatsReport[] buildReports(MediaStreamTrack selector) {
        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        List<Section> remoteSections = remoteDescription == null ? new ArrayList<Section>() : Section.parse(remoteDescription.description);
        for (RtpTransceiver t : transceivers) {
            String kind = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
            MediaStreamTrack sent = t.getSender().track();
            if (sent != null && (selector == null || selector == sent) && t.getDirection().sends()) {
                List<StatsReport.Value> values = new ArrayList<>();
                values.add(new StatsReport.Value("ssrc", String.valueOf(t.getSender().ssrc())));
                values.add(new StatsReport.Value("googTrackId", sent.id()));
                values.add(new StatsReport.Value("mediaType", kind));
                values.add(new StatsReport.Value("transportId", "Channel-" + t.getMid() + "-1"));
                if (sent instanceof VideoTrack && ((VideoTrack) sent).source() != null) {
                    VideoFrame frame = ((VideoTrack) sent).source().lastFrame();
                    if (frame != null) {
                        values.add(new StatsReport.Value("googFrameWidthSent", String.valueOf(frame.getRotatedWidth())));
                        values.add(new StatsReport.Value("googFrameHeightSent", String.valueOf(frame.getRotatedHeight())));
                    }
                }
                Integer maxBitrate = t.getSender().getParameters().encodings.get(0).maxBitrateBps;
                if (maxBitrate != null) values.add(new StatsReport.Value("googMaxBitrateBps", String.valueOf(maxBitrate)));
                reports.add(new StatsReport("ssrc_" + t.getSender().ssrc() + "_send", "ssrc", now, values.toArray(new StatsReport.Value[0])));
            }
            MediaStreamTrack received = t.getReceiver().track();
            if (received != null && (selector == null || selector == received)) {
                String ssrc = "0";
                for (Section s : remoteSections) {
                    if (s.mid.equals(t.getMid()) && s.ssrc != null) ssrc = s.ssrc;
                }
                reports.add(new StatsReport("ssrc_" + ssrc + "_recv", "ssrc", now, new StatsReport.Value[]{
                        new StatsReport.Value("ssrc", ssrc), new StatsReport.Value("googTrackId", received.id()),
                        new StatsReport.Value("mediaType", kind)}));
            }
        }
        if (iceConnectionState == IceConnectionState.CONNECTED && !remoteCandidates.isEmpty() && hostSocket != null) {
            String[] remote = parseCandidate(remoteCandidates.get(0));
            reports.add(new StatsReport("Conn-" + remoteCandidates.get(0).sdpMid + "-1-0", "googCandidatePair", now, new StatsReport.Value[]{
                    new StatsReport.Value("googActiveConnection", "true"),
                    new StatsReport.Value("googLocalAddress", LOOPBACK + ":" + hostSocket.getLocalPort()),
                    new StatsReport.Value("googRemoteAddress", remote[1] + ":" + remote[2]),
                    new StatsReport.Value("googLocalCandidateType", "local"),
                    new StatsReport.Value("googRemoteCandidateType", "host".equals(remote[3]) ? "local" : "srflx".equals(remote[3]) ? "stun" : remote[3]),
                    new StatsReport.Value("googTransportType", remote[0].toLowerCase())}));
        }
        return reports.toArray(new StatsReport[0]);
    }

    // ---- closing ----

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            if (hostSocket != null) hostSocket.close();
        }
        post(new Runnable() {
            @Override
            public void run() {
                observer.onSignalingChange(SignalingState.CLOSED);
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
            }
        });
    }

    /**
     * Only receiver tracks are disposed before the transceiver list is cleared; the library's
     * dispose also disposes its senders, receivers and transceivers and frees the native object.
     */
    public void dispose() {
        close();
        synchronized (this) {
            for (RtpTransceiver t : transceivers) {
                if (t.getReceiver().track() != null) t.getReceiver().track().dispose();
            }
            transceivers.clear();
        }
    }

    // ---- helpers ----

    private void post(Runnable task) {
        try {
            factory.signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // the factory was disposed: nothing more is reported
        }
    }

    private void addReceiveOnly(MediaConstraints constraints, String key, MediaStreamTrack.MediaType type) {
        if (constraints == null || !"true".equalsIgnoreCase(constraints.find(key))) return;
        for (RtpTransceiver t : transceivers) {
            if (t.getMediaType() == type) return;
        }
        transceivers.add(new RtpTransceiver(type, new RtpSender(UUID.randomUUID().toString(), null, new ArrayList<String>(),
                RANDOM.nextInt() & 0xffffffffL), new RtpReceiver(UUID.randomUUID().toString()), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
    }

    private String newMid() {
        String mid;
        do {
            mid = String.valueOf(nextMid++);
        } while (transceiverByMid(mid) != null);
        return mid;
    }

    private RtpTransceiver transceiverByMid(String mid) {
        for (RtpTransceiver t : transceivers) {
            if (mid != null && mid.equals(t.getMid())) return t;
        }
        return null;
    }

    /** Ties a remote offer's section to a transceiver: by mid, else a free one of its kind, else a new one. */
    private void associate(Section s) {
        if (transceiverByMid(s.mid) != null) return;
        // Any kind other than video, m=application included, gets an audio transceiver here; the
        // library maps an application section to its SCTP data channel transport, and this stub
        // never calls onDataChannel.
        MediaStreamTrack.MediaType type = "video".equals(s.kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        for (RtpTransceiver t : transceivers) {
            if (t.getMid() == null && t.getMediaType() == type) {
                t.setMid(s.mid);
                return;
            }
        }
        RtpTransceiver t = new RtpTransceiver(type, new RtpSender(UUID.randomUUID().toString(), null, new ArrayList<String>(),
                RANDOM.nextInt() & 0xffffffffL), new RtpReceiver(UUID.randomUUID().toString()), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        t.setMid(s.mid);
        transceivers.add(t);
    }

    /** The remote section's payload types whose codec the stand-in knows, in the remote order. */
    private static List<String[]> acceptedCodecs(Section remote) {
        String[][] known = "video".equals(remote.kind) ? VIDEO_CODECS : AUDIO_CODECS;
        List<String[]> accepted = new ArrayList<>();
        for (String pt : remote.payloads) {
            String rtpmap = remote.rtpmap.get(pt);
            if (rtpmap == null && "0".equals(pt)) rtpmap = "PCMU/8000";
            if (rtpmap == null && "8".equals(pt)) rtpmap = "PCMA/8000";
            if (rtpmap == null) continue;
            String name = rtpmap.split("/")[0];
            for (String[] codec : known) {
                if (codec[1].split("/")[0].equalsIgnoreCase(name)) {
                    accepted.add(new String[]{pt, rtpmap, remote.fmtp.get(pt)});
                    break;
                }
            }
        }
        return accepted;
    }

    private String writeSession(List<String> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\nt=0 0\r\n");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        List<String> streams = new ArrayList<>();
        for (String section : sections) {
            if (section.startsWith("m=") && !section.split(" ")[1].equals("0")) {
                int at = section.indexOf("a=mid:");
                bundle.append(' ').append(section.substring(at + 6, section.indexOf("\r\n", at)));
            }
            int msid = section.indexOf("a=msid:");
            if (msid >= 0) {
                String stream = section.substring(msid + 7, section.indexOf(' ', msid));
                if (!streams.contains(stream)) streams.add(stream);
            }
        }
        if (config.bundlePolicy != BundlePolicy.MAXCOMPAT && !sections.isEmpty()) sdp.append(bundle).append("\r\n");
        sdp.append("a=msid-semantic: WMS").append(streams.isEmpty() ? "" : " " + String.join(" ", streams)).append("\r\n");
        for (String section : sections) {
            sdp.append(section);
        }
        return sdp.toString();
    }

    private String writeSection(RtpTransceiver t, RtpTransceiver.RtpTransceiverDirection direction, String proto,
                                List<String[]> codecs, boolean offer) {
        String kind = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
        StringBuilder m = new StringBuilder();
        m.append("m=").append(kind).append(" 9 ").append(proto);
        for (String[] codec : codecs) {
            m.append(' ').append(codec[0]);
        }
        m.append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n");
        m.append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\na=ice-options:trickle\r\n");
        m.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
        m.append("a=setup:").append(offer ? "actpass" : "active").append("\r\n");
        m.append("a=mid:").append(t.getMid()).append("\r\n");
        m.append("a=").append(direction.sdp).append("\r\n");
        MediaStreamTrack track = t.getSender().track();
        boolean sends = direction.sends() && track != null;
        if (sends) {
            List<String> streams = t.getSender().streamIds();
            m.append("a=msid:").append(streams.isEmpty() ? "-" : streams.get(0)).append(' ').append(track.id()).append("\r\n");
        }
        m.append("a=rtcp-mux\r\n");
        for (String[] codec : codecs) {
            m.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
            if (codec[2] != null) m.append("a=fmtp:").append(codec[0]).append(' ').append(codec[2]).append("\r\n");
        }
        if (sends) {
            m.append("a=ssrc:").append(t.getSender().ssrc()).append(" cname:").append(cname).append("\r\n");
        }
        return m.toString();
    }

    private static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }

    private static String randomFingerprint() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder fp = new StringBuilder();
        for (byte b : bytes) {
            if (fp.length() > 0) fp.append(':');
            fp.append(String.format("%02X", b & 0xff));
        }
        return fp.toString();
    }

    /** One m= section of an SDP text. */
    private static class Section {
        String kind;
        int port;
        String proto;
        List<String> payloads = new ArrayList<>();
        String mid;
        RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        String streamId;
        String trackId;
        String ssrc;
        String address;
        boolean ice;
        Map<String, String> rtpmap = new LinkedHashMap<>();
        Map<String, String> fmtp = new LinkedHashMap<>();
        List<String> candidates = new ArrayList<>();

        static List<Section> parse(String sdp) {
            if (sdp == null) throw new IllegalArgumentException("SessionDescription is NULL.");
            String[] lines = sdp.split("\r?\n");
            if (lines.length == 0 || !lines[0].trim().startsWith("v=")) {
                throw new IllegalArgumentException("Failed to parse SessionDescription. Expect line: v=");
            }
            List<Section> sections = new ArrayList<>();
            Section current = null;
            String sessionAddress = null;
            boolean sessionIce = false;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("c=IN ")) {
                    String[] f = line.split(" ");
                    if (f.length > 2) {
                        if (current == null) sessionAddress = f[2].split("/")[0];
                        else current.address = f[2].split("/")[0];
                    }
                } else if (line.startsWith("a=ice-ufrag:")) {
                    if (current == null) sessionIce = true;
                    else current.ice = true;
                }
                if (line.startsWith("m=")) {
                    String[] f = line.substring(2).split(" ");
                    if (f.length < 3) throw new IllegalArgumentException("Failed to parse SessionDescription. " + line);
                    current = new Section();
                    current.kind = f[0];
                    try {
                        current.port = Integer.parseInt(f[1].split("/")[0]);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Failed to parse SessionDescription. " + line);
                    }
                    current.proto = f[2];
                    current.payloads.addAll(Arrays.asList(f).subList(3, f.length));
                    current.mid = String.valueOf(sections.size());
                    current.address = sessionAddress;
                    current.ice = sessionIce;
                    sections.add(current);
                } else if (current != null && line.startsWith("a=")) {
                    String attr = line.substring(2);
                    RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.fromSdp(attr);
                    if (direction != null) {
                        current.direction = direction;
                    } else if (attr.startsWith("mid:")) {
                        current.mid = attr.substring(4);
                    } else if (attr.startsWith("msid:")) {
                        String[] f = attr.substring(5).split(" ");
                        current.streamId = f[0];
                        if (f.length > 1) current.trackId = f[1];
                    } else if (attr.startsWith("rtpmap:")) {
                        int sp = attr.indexOf(' ');
                        if (sp > 0) current.rtpmap.put(attr.substring(7, sp), attr.substring(sp + 1));
                    } else if (attr.startsWith("fmtp:")) {
                        int sp = attr.indexOf(' ');
                        if (sp > 0) current.fmtp.put(attr.substring(5, sp), attr.substring(sp + 1));
                    } else if (attr.startsWith("ssrc:") && current.ssrc == null) {
                        current.ssrc = attr.substring(5).split(" ")[0];
                    } else if (attr.startsWith("candidate:")) {
                        current.candidates.add(attr);
                    }
                }
            }
            return sections;
        }
    }
}
