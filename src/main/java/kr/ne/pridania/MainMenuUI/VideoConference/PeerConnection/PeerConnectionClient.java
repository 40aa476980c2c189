/*
 * Runs the WebRTC side of a multi-party call. createPeerConnectionFactory and then
 * createInternalResource build the engine and the shared local tracks. After that, addPeer and
 * addScreenSharePeer create one PeerConnection per remote id, and signalling calls are routed by
 * id to the matching Peer. Every public call is queued on a single-thread executor, so calls made
 * in that order run in that order and the factory exists before any Peer is built. Each Peer is
 * its own SdpObserver and PeerConnection.Observer; library callbacks are pushed back onto the
 * executor before they touch Peer state. close queues the teardown and then shuts the executor, so
 * later calls are rejected and only logged.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.MainMenuUI.VideoConference.RemoteViewRender;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One local camera/microphone shared by many peer connections, one per remote member (plus one
 * receive-only connection per member that shares a screen). Every call is run in order on one
 * worker thread, and the results go to {@link PeerConnectionEvents} from that thread.
 */
public class PeerConnectionClient {
    /**
     * Not final: setTagName replaces it.
     */
    private String TAG = "PeerConnectionClient";

    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    /**
     * setVideoMaxBitrate finds the video sender of a connection by this track id.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String MEDIA_STREAM_ID = "ARDAMS";

    private final Context appContext;
    private final EglBase rootEglBase;
    private final VideoSink localRender;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;
    // Screen-share connections are accepted only when this is set (conference).
    private final boolean screenShareSupport;
    /**
     * A single worker thread. The non-volatile state below is read and written only from tasks run
     * here, except peers, which getPeerInfo also reads.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private PeerConnectionFactory factory;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * Filled once by createInternalResource and used for every offer and answer.
     */
    private final MediaConstraints sdpMediaConstraints = new MediaConstraints();
    /**
     * Guarded by its own monitor for put, remove and clear, because getPeerInfo reads it from the
     * caller's thread; screenSharePeers is touched only on the executor.
     */
    private final HashMap<String, Peer> peers = new HashMap<>();
    private final HashMap<String, Peer> screenSharePeers = new HashMap<>();

    /**
     * Volatile because setCameraCaptureSize and the getters use them from the caller's thread
     * while the executor reads them.
     */
    private volatile int videoWidth;
    private volatile int videoHeight;
    private volatile int videoFps;
    /**
     * Keeps start and stop from being applied twice to the capturer.
     */
    private boolean videoCapturerStopped = true;
    /**
     * Remembered so that tracks created later start in the state last requested.
     */
    private boolean enableAudio = true;
    private boolean renderVideo = true;
    private boolean isClosed = false;

    /**
     * One remote member: its connection, its views and the candidates that arrived before its
     * remote description was set.
     */
    public class Peer implements SdpObserver, PeerConnection.Observer {
        /**
         * id is the map key and the id passed back in every event.
         */
        public final String id;
        public String user_number;
        public final boolean initiator;
        private final boolean isScreenShare;
        private final RemoteViewRender viewRender;
        /**
         * Created in the constructor, which runs on the executor and needs the factory to exist.
         */
        private final PeerConnection pc;
        /**
         * The description set locally and not yet reported; onSetSuccess sends it once and clears
         * it.
         */
        private SessionDescription localSdp;
        /**
         * Non-null until the remote description is set; after that it is null, and candidates go
         * straight to the connection.
         */
        private List<IceCandidate> queuedRemoteCandidates = new LinkedList<>();
        /**
         * Makes connect and disconnect events fire once per transition.
         */
        private boolean connected = false;
        /**
         * Set by close so that tasks already queued for this peer do nothing.
         */
        private boolean closed = false;

        Peer(String id, String userNumber, boolean initiator, boolean isScreenShare, RemoteViewRender viewRender) {
            this.id = id;
            this.user_number = userNumber;
            this.initiator = initiator;
            this.isScreenShare = isScreenShare;
            this.viewRender = viewRender;

            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            // A single STUN server is configured, with no TURN entry.
            iceServers.add(PeerConnection.IceServer.builder(ServerAddress.STUN_SERVER_URL).createIceServer());
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            // TCP candidates are off, all media share one transport with RTCP multiplexed on it,
            // gathering continues after the first round, and DTLS uses ECDSA keys.
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            pc = factory.createPeerConnection(rtcConfig, this);

            // A screen-share connection only receives.
            if (!isScreenShare && localAudioTrack != null) {
                // Video is added only inside this branch, so without a local audio track the
                // connection sends nothing.
                List<String> mediaStreamLabels = Collections.singletonList(MEDIA_STREAM_ID);
                pc.addTrack(localAudioTrack, mediaStreamLabels);
                if (localVideoTrack != null) {
                    pc.addTrack(localVideoTrack, mediaStreamLabels);
                }
            }
        }

        /**
         * A screen-share peer feeds a separate sink of the same render. With a null render, remote
         * video is not shown.
         */
        private VideoSink remoteSink() {
            if (viewRender == null) return null;
            return isScreenShare ? viewRender.remoteScreenShareProxyVideoSink : viewRender.remoteProxyVideoSink;
        }

        /**
         * Runs once: after the list is set to null, later candidates are added directly.
         */
        private void drainCandidates() {
            if (queuedRemoteCandidates != null) {
                LogHelper.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates for " + id);
                for (IceCandidate candidate : queuedRemoteCandidates) {
                    pc.addIceCandidate(candidate);
                }
                queuedRemoteCandidates = null;
            }
        }

        /**
         * Before the remote description is known, candidates are queued. After that, a failed add
         * is only logged.
         */
        private void addRemoteIceCandidate(IceCandidate candidate) {
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
            } else if (!pc.addIceCandidate(candidate)) {
                LogHelper.e(TAG, "addIceCandidate failed for " + id + " : " + candidate.sdp);
            }
        }

        private void close() {
            // The flag is set before disposal so that queued tasks of this peer return early.
            closed = true;
            pc.dispose();
        }

        // SdpObserver
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Codec reordering is applied before the description is set locally. localSdp
            // remembers it so that onSetSuccess can report exactly what was set.
            String sdpDescription = origSdp.description;
            if (peerConnectionParameters.videoCallEnabled) {
                sdpDescription = preferCodec(sdpDescription, preferredVideoCodec());
            }
            final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
            execute(new Runnable() {
                @Override
                public void run() {
                    if (closed) return;
                    LogHelper.d(TAG, "Set local SDP from " + sdp.type + " for " + id);
                    localSdp = sdp;
                    pc.setLocalDescription(Peer.this, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            execute(new Runnable() {
                @Override
                public void run() {
                    // The caller sends its offer once it is set locally; the callee sends its answer
                    // once it is set locally. Queued candidates are added once the remote side is known.
                    if (closed) return;
                    if (pc.getRemoteDescription() != null) {
                        drainCandidates();
                    }
                    SessionDescription currentLocal = pc.getLocalDescription();
                    if (localSdp != null && currentLocal != null && currentLocal.type == localSdp.type) {
                        // The initiator sends only while no remote description exists; the
                        // answering side always sends.
                        boolean sendIt = initiator ? pc.getRemoteDescription() == null : true;
                        if (sendIt) {
                            LogHelper.d(TAG, "Local SDP set succesfully for " + id);
                            events.onLocalDescription(localSdp, id, initiator, isScreenShare);
                            localSdp = null;
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Errors go through reportError and are dropped once the client is closed.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }

        // PeerConnection.Observer
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            LogHelper.d(TAG, "SignalingState " + id + " : " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            execute(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "IceConnectionState " + id + " : " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED && !connected) {
                        connected = true;
                        if (isScreenShare) {
                            events.onScreenShareIceConnected(id);
                        } else {
                            events.onIceConnected(id);
                        }
                    } else if ((newState == PeerConnection.IceConnectionState.DISCONNECTED
                            || newState == PeerConnection.IceConnectionState.FAILED) && connected) {
                        connected = false;
                        if (isScreenShare) {
                            events.onScreenShareIceDisconnected(id);
                        } else {
                            events.onIceDisconnected(id);
                        }
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            LogHelper.d(TAG, "IceConnectionReceiving " + id + " : " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            LogHelper.d(TAG, "IceGatheringState " + id + " : " + newState);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate, id, isScreenShare);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            LogHelper.d(TAG, "onIceCandidatesRemoved " + id + " : " + candidates.length);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            LogHelper.d(TAG, "onAddStream " + id + " : " + stream);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            LogHelper.d(TAG, "onRemoveStream " + id + " : " + stream);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            LogHelper.d(TAG, "onDataChannel " + id + " : " + dataChannel.label());
        }

        @Override
        public void onRenegotiationNeeded() {
            // Negotiation is started by the signalling side (createOffer), not here.
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, MediaStream[] mediaStreams) {
            execute(new Runnable() {
                @Override
                public void run() {
                    if (closed) return;
                    MediaStreamTrack track = receiver.track();
                    VideoSink sink = remoteSink();
                    if (track instanceof VideoTrack && sink != null) {
                        LogHelper.d(TAG, "remote video track for " + id);
                        ((VideoTrack) track).addSink(sink);
                    }
                }
            });
        }
    }

    /**
     * Does no WebRTC work; the capture size is copied from the parameters and can later be changed
     * by setCameraCaptureSize.
     */
    public PeerConnectionClient(Context appContext, EglBase eglBase, VideoSink localRender,
                                PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events, boolean screenShareSupport) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.localRender = localRender;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
        this.screenShareSupport = screenShareSupport;
        this.videoWidth = peerConnectionParameters.videoWidth;
        this.videoHeight = peerConnectionParameters.videoHeight;
        this.videoFps = peerConnectionParameters.videoFps;
    }

    /**
     * A null or empty name keeps the current tag.
     */
    public void setTagName(String tagName) {
        if (!TextUtils.isEmpty(tagName)) {
            TAG = tagName + "_PeerConnectionClient";
        }
    }

    /**
     * After close shuts the executor, submissions throw RejectedExecutionException; catching it
     * makes any call after close a logged no-op.
     */
    private void execute(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            LogHelper.d(TAG, "already closed");
        }
    }

    /**
     * Logged at once; the event itself is queued and skipped if close has run by then.
     */
    private void reportError(final String errorMessage) {
        LogHelper.e(TAG, "Peerconnection error: " + errorMessage);
        execute(new Runnable() {
            @Override
            public void run() {
                if (!isClosed) {
                    events.onPeerConnectionError(errorMessage);
                }
            }
        });
    }

    /**
     * Must be queued before createInternalResource and addPeer, which give up when factory is
     * null.
     */
    public void createPeerConnectionFactory(final PeerConnectionFactory.Options options) {
        execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
                factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
                LogHelper.d(TAG, "Peer connection factory created.");
            }
        });
    }

    /**
     * Not queued, so it must be set before the createInternalResource task runs.
     */
    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    /**
     * Builds the local audio track and, for video calls with a capturer, starts the camera and
     * builds the local video track shown in the local renderer.
     */
    public void createInternalResource() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (factory == null) {
                    reportError("createInternalResource: no peer connection factory");
                    return;
                }
                // Whether offers ask to receive audio and video; video reception follows
                // videoCallEnabled.
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo", Boolean.toString(peerConnectionParameters.videoCallEnabled)));

                audioSource = factory.createAudioSource(new MediaConstraints());
                localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
                // Starts in the state last set by setAudioEnabled, including a call queued
                // earlier.
                localAudioTrack.setEnabled(enableAudio);

                if (peerConnectionParameters.videoCallEnabled && videoCapturer != null) {
                    // Capture frames are delivered on a helper thread named "CaptureThread", tied
                    // to the root EGL context.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
                    videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                    videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
                    // Starts at the current size, which setCameraCaptureSize may already have
                    // changed.
                    videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
                    videoCapturerStopped = false;

                    localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                    localVideoTrack.setEnabled(renderVideo);
                    // The local preview sink receives the same track that every peer sends.
                    localVideoTrack.addSink(localRender);
                }
            }
        });
    }

    public void addPeer(String id, boolean initiator, RemoteViewRender viewRender) {
        // The same as the full form with no user number.
        addPeer(id, null, initiator, viewRender);
    }

    /** Adding an id that is already there only updates its number. */
    public void addPeer(final String id, final String userNumber, final boolean initiator, final RemoteViewRender viewRender) {
        execute(new Runnable() {
            @Override
            public void run() {
                // A request made before the factory exists or after close is dropped, not retried.
                if (factory == null || isClosed) {
                    LogHelper.e(TAG, "addPeer " + id + " : not ready");
                    return;
                }
                Peer peer = peers.get(id);
                if (peer != null) {
                    if (userNumber != null) peer.user_number = userNumber;
                    return;
                }
                LogHelper.d(TAG, "addPeer " + id + " initiator = " + initiator);
                // The constructor adds the local tracks, so a peer added before
                // createInternalResource has run sends nothing.
                peer = new Peer(id, userNumber, initiator, false, viewRender);
                // Synchronized because getPeerInfo reads the map from other threads.
                synchronized (peers) {
                    peers.put(id, peer);
                }
            }
        });
    }

    public void addScreenSharePeer(final String id, final RemoteViewRender viewRender) {
        // Screen-share peers never initiate: this side only answers.
        execute(new Runnable() {
            @Override
            public void run() {
                if (!screenShareSupport || factory == null || isClosed) {
                    LogHelper.e(TAG, "addScreenSharePeer " + id + " : not supported here");
                    return;
                }
                // A new share from the same id replaces the old connection, closing it first, so
                // each share gets a fresh receive-only connection.
                Peer old = screenSharePeers.remove(id);
                if (old != null) old.close();
                screenSharePeers.put(id, new Peer(id, null, false, true, viewRender));
            }
        });
    }

    public void removeScreenSharePeer(final String id) {
        // Closes silently; no event is raised for screen-share removal.
        execute(new Runnable() {
            @Override
            public void run() {
                Peer peer = screenSharePeers.remove(id);
                if (peer != null) peer.close();
            }
        });
    }

    /** The peer of this id, or null. It is read from the caller's thread. */
    public Peer getPeerInfo(String id) {
        // Returns null while addPeer for the id is still queued.
        synchronized (peers) {
            return peers.get(id);
        }
    }

    public void createOffer(final String id) {
        // Only normal peers can offer. The result arrives in onCreateSuccess on the library's
        // thread.
        execute(new Runnable() {
            @Override
            public void run() {
                Peer peer = peers.get(id);
                if (peer == null) {
                    LogHelper.e(TAG, "createOffer: no peer " + id);
                    return;
                }
                LogHelper.d(TAG, "PC Create OFFER for " + id);
                peer.pc.createOffer(peer, sdpMediaConstraints);
            }
        });
    }

    public void createAnswer(String id) {
        answer(peers, id);
    }

    public void createScreenShareAnswer(String id) {
        answer(screenSharePeers, id);
    }

    private void answer(final HashMap<String, Peer> map, final String id) {
        // Needs the remote offer to have been set by an earlier queued call; otherwise creation
        // fails and is reported through onCreateFailure.
        execute(new Runnable() {
            @Override
            public void run() {
                Peer peer = map.get(id);
                if (peer == null) {
                    LogHelper.e(TAG, "createAnswer: no peer " + id);
                    return;
                }
                LogHelper.d(TAG, "PC create ANSWER for " + id);
                peer.pc.createAnswer(peer, sdpMediaConstraints);
            }
        });
    }

    public void setRemoteDescription(SessionDescription sdp, String id) {
        remoteDescription(peers, sdp, id);
    }

    public void setRemoteScreenShareDescription(SessionDescription sdp, String id) {
        remoteDescription(screenSharePeers, sdp, id);
    }

    private void remoteDescription(final HashMap<String, Peer> map, final SessionDescription sdp, final String id) {
        // The same codec reordering is applied to incoming descriptions. Completion runs
        // onSetSuccess, which drains the queued candidates.
        execute(new Runnable() {
            @Override
            public void run() {
                Peer peer = map.get(id);
                if (peer == null) {
                    LogHelper.e(TAG, "setRemoteDescription: no peer " + id);
                    return;
                }
                String sdpDescription = sdp.description;
                if (peerConnectionParameters.videoCallEnabled) {
                    sdpDescription = preferCodec(sdpDescription, preferredVideoCodec());
                }
                LogHelper.d(TAG, "Set remote SDP " + sdp.type + " for " + id);
                peer.pc.setRemoteDescription(peer, new SessionDescription(sdp.type, sdpDescription));
            }
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate, String id) {
        remoteCandidate(peers, candidate, id);
    }

    public void addRemoteScreenShareIceCandidate(IceCandidate candidate, String id) {
        remoteCandidate(screenSharePeers, candidate, id);
    }

    private void remoteCandidate(final HashMap<String, Peer> map, final IceCandidate candidate, final String id) {
        // Candidates for an id that has no Peer yet are dropped with a log; queuing happens only
        // inside an existing Peer.
        execute(new Runnable() {
            @Override
            public void run() {
                Peer peer = map.get(id);
                if (peer == null) {
                    LogHelper.e(TAG, "addRemoteIceCandidate: no peer " + id);
                    return;
                }
                peer.addRemoteIceCandidate(candidate);
            }
        });
    }

    /** The member left: its connections are closed and its view is reported gone. */
    public void onRemoteDisconnect(final String id) {
        execute(new Runnable() {
            @Override
            public void run() {
                // The screen-share connection closes without an event. onIceDisconnected is raised
                // for the main peer on removal even if ICE never connected.
                Peer screen = screenSharePeers.remove(id);
                if (screen != null) screen.close();
                Peer peer;
                synchronized (peers) {
                    peer = peers.remove(id);
                }
                if (peer != null) {
                    LogHelper.d(TAG, "onRemoteDisconnect " + id);
                    peer.close();
                    events.onIceDisconnected(id);
                }
            }
        });
    }

    public void setAudioEnabled(final boolean enable) {
        // One shared track, so muting affects every peer at once; the value also sets the initial
        // state of a track created later.
        execute(new Runnable() {
            @Override
            public void run() {
                enableAudio = enable;
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(enableAudio);
                }
            }
        });
    }

    public void setVideoEnabled(final boolean enable) {
        // Disabling the track leaves the camera running; stopVideoSource is what stops capture.
        execute(new Runnable() {
            @Override
            public void run() {
                renderVideo = enable;
                if (localVideoTrack != null) {
                    localVideoTrack.setEnabled(renderVideo);
                }
            }
        });
    }

    /** Caps the video sent to this peer, in kbps. */
    public void setVideoMaxBitrate(final String id, final int maxBitrateKbps) {
        execute(new Runnable() {
            @Override
            public void run() {
                Peer peer = peers.get(id);
                if (peer == null || localVideoTrack == null) {
                    return;
                }
                // Finds the video sender by track id and caps every encoding. The product is int
                // arithmetic, for example 800 kbps gives 800000 bps; inputs above 2147483 kbps
                // wrap.
                for (RtpSender sender : peer.pc.getSenders()) {
                    if (sender.track() != null && VIDEO_TRACK_ID.equals(sender.track().id())) {
                        RtpParameters parameters = sender.getParameters();
                        for (RtpParameters.Encoding encoding : parameters.encodings) {
                            encoding.maxBitrateBps = maxBitrateKbps * 1000;
                        }
                        // A failed set is only logged, and the success log below is still written.
                        if (!sender.setParameters(parameters)) {
                            LogHelper.e(TAG, "RtpSender.setParameters failed.");
                        }
                        LogHelper.d(TAG, "Configured max video bitrate to: " + maxBitrateKbps + " for " + id);
                    }
                }
            }
        });
    }

    /**
     * These return the last requested format, read from the caller's thread, not the format the
     * camera actually delivers.
     */
    public int getCameraCaptureWdith() {
        return videoWidth;
    }

    public int getCameraCaptureHeight() {
        return videoHeight;
    }

    public int getCameraFps() {
        return videoFps;
    }

    /** A running camera switches to the new format at once; a stopped one uses it on start. */
    public void setCameraCaptureSize(final int width, final int height, final int fps) {
        // Written immediately on the caller's thread, so the getters reflect the new size at once
        // and a later startVideoSource uses it.
        videoWidth = width;
        videoHeight = height;
        videoFps = fps;
        execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !videoCapturerStopped && localVideoTrack != null) {
                    LogHelper.d(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + fps);
                    videoCapturer.changeCaptureFormat(width, height, fps);
                }
            }
        });
    }

    public void stopVideoSource() {
        execute(new Runnable() {
            @Override
            public void run() {
                // stopCapture blocks until capture stops; even when interrupted, the capturer is
                // marked stopped.
                if (videoCapturer != null && localVideoTrack != null && !videoCapturerStopped) {
                    LogHelper.d(TAG, "Stop video source.");
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        LogHelper.e(TAG, "stopVideoSource " + e.getMessage());
                    }
                    videoCapturerStopped = true;
                }
            }
        });
    }

    public void startVideoSource() {
        execute(new Runnable() {
            @Override
            public void run() {
                // Restarts at the latest requested size.
                if (videoCapturer != null && localVideoTrack != null && videoCapturerStopped) {
                    LogHelper.d(TAG, "Restart video source.");
                    videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
                    videoCapturerStopped = false;
                }
            }
        });
    }

    public void switchCamera() {
        execute(new Runnable() {
            @Override
            public void run() {
                // onCameraSwitchDone is raised from the capturer's callback, not queued onto the
                // executor.
                if (!(videoCapturer instanceof CameraVideoCapturer) || localVideoTrack == null) {
                    LogHelper.d(TAG, "Will not switch camera, video caputurer is not a camera");
                    return;
                }
                ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        events.onCameraSwitchDone(isFrontCamera);
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        LogHelper.e(TAG, "switchCamera error " + errorDescription);
                    }
                });
            }
        });
    }

    /** Closes every connection, stops the camera and frees the engine; no event follows. */
    public void close() {
        execute(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "Closing peer connections.");
                // Set first so that error events still waiting in the queue are dropped.
                isClosed = true;
                // Peer connections are disposed before the sources, capturer and helper, and the
                // factory that made them all goes last.
                synchronized (peers) {
                    for (Peer peer : peers.values()) {
                        peer.close();
                    }
                    peers.clear();
                }
                for (Peer peer : screenSharePeers.values()) {
                    peer.close();
                }
                screenSharePeers.clear();
                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }
                if (videoCapturer != null) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        LogHelper.e(TAG, "close stopCapture " + e.getMessage());
                    }
                    videoCapturerStopped = true;
                    videoCapturer.dispose();
                    videoCapturer = null;
                }
                if (videoSource != null) {
                    videoSource.dispose();
                    videoSource = null;
                }
                if (surfaceTextureHelper != null) {
                    surfaceTextureHelper.dispose();
                    surfaceTextureHelper = null;
                }
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                LogHelper.d(TAG, "Closing peer connection done.");
            }
        });
        // Shutting down after queueing lets this task and everything queued before it run; any
        // call made afterwards is rejected.
        executor.shutdown();
    }

    private String preferredVideoCodec() {
        // A null name gives "VP8"; any name starting with "H264" becomes "H264", the name the
        // rtpmap lines carry.
        String codec = peerConnectionParameters.videoCodec;
        if (codec == null) return "VP8";
        if (codec.startsWith("H264")) return "H264";
        return codec;
    }

    // Moves the payload types of |codec| to the front of the first m=video line.
    private static String preferCodec(String sdpDescription, String codec) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=video ")) {
                mLineIndex = i;
                break;
            }
        }
        // A description with no video section is returned unchanged.
        if (mLineIndex == -1) {
            return sdpDescription;
        }
        List<String> codecPayloadTypes = new ArrayList<>();
        // Matches rtpmap lines for the codec name followed by one or more rate fields. Matching
        // payload types are collected from every line in the description.
        Pattern p = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
        for (String line : lines) {
            Matcher m = p.matcher(line);
            if (m.matches()) {
                codecPayloadTypes.add(m.group(1));
            }
        }
        List<String> parts = new ArrayList<>(Arrays.asList(lines[mLineIndex].split(" ")));
        // With no matching payload types, or an m-line of three fields or fewer, the input is
        // returned unchanged.
        if (codecPayloadTypes.isEmpty() || parts.size() <= 3) {
            return sdpDescription;
        }
        // The first three fields (media, port, protocol) stay in place; the matched types go
        // first, and the rest keep their order.
        List<String> payloads = new ArrayList<>(parts.subList(3, parts.size()));
        payloads.removeAll(codecPayloadTypes);
        List<String> newLine = new ArrayList<>(parts.subList(0, 3));
        newLine.addAll(codecPayloadTypes);
        newLine.addAll(payloads);
        lines[mLineIndex] = String.join(" ", newLine);
        // split drops trailing empty lines, so the terminating CRLF is added back.
        return String.join("\r\n", lines) + "\r\n";
    }
}
