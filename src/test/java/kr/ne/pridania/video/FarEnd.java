/*
 * Plays the far end of a direct video call through the app's Socket.IO signalling client, signed
 * in under another number, with a bare WebRTC peer connection from its own factory. Once the
 * socket connects it joins the room and records the server's acknowledgement code. Depending on
 * who joined first, it either builds the connection and sends an offer carrying one audio track,
 * or waits for the app's offer and answers it. Remote ICE candidates that arrive before a remote
 * description is set are held in early and added once it is. Signalling events are logged as
 * strings in events, and release closes the socket, the connection and the factory.
 */
package kr.ne.pridania.video;

import android.content.Context;

import org.json.JSONArray;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Ack;
import kr.ne.pridania.CallUI.WebRtcVideo.SocketIOWebRtcSignalProcess;

/**
 * The other side of a direct video call: the app's own signalling client, signed in under the
 * peer's number, with an engine peer connection that answers the offer it is sent.
 */
class FarEnd implements SocketIOWebRtcSignalProcess.IOSignalingEvents {
    final List<String> events = new CopyOnWriteArrayList<>();
    final SocketIOWebRtcSignalProcess signal;
    final String roomKey;
    volatile PeerConnection pc;
    /**
     * Updated from the connection's observer, so tests can wait for a state such as CONNECTED; it
     * stays NEW until a connection exists and reports a change.
     */
    volatile PeerConnection.IceConnectionState ice = PeerConnection.IceConnectionState.NEW;
    /**
     * First argument of the join acknowledgement; it stays 0 until the acknowledgement arrives.
     */
    volatile int joinCode;
    private final PeerConnectionFactory factory;
    /**
     * Read and written only under its own lock, by onRemoteIceCandidate and addEarlyCandidates.
     */
    private final List<IceCandidate> early = new ArrayList<>();

    FarEnd(Context context, String roomKey, String number) throws Exception {
        this.roomKey = roomKey;
        // WebRTC requires PeerConnectionFactory.initialize before a factory is built, so this runs
        // before the builder.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        signal = new SocketIOWebRtcSignalProcess(context, this);
        signal.initSocket(roomKey, number);
    }

    void release() {
        signal.releaseSocket();
        if (pc != null) pc.close();
        factory.dispose();
    }

    @Override public void onSocketConnect() {
        events.add("connect");
        // The acknowledgement's first argument is cast to Integer; any other type would throw
        // ClassCastException inside the callback and leave joinCode at 0.
        signal.joinRoom(roomKey, (Ack) args -> joinCode = (Integer) args[0]);
    }

    /** The app joined after the far end: the far end offers, as the app's own client does. */
    @Override public void onCreateOfferPeerConnection(String socketId, String userNumber) {
        events.add("join:" + userNumber);
        newPeerConnection(socketId);
        // One audio track in stream "s0" gives the offer a media section to negotiate.
        pc.addTrack(factory.createAudioTrack("a0", factory.createAudioSource(new MediaConstraints())), Collections.singletonList("s0"));
        pc.createOffer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription offer) {
                // The local description is set inside onCreateSuccess before sending; the plain
                // Sdp observer ignores whether setting it succeeds.
                pc.setLocalDescription(new Sdp(), offer);
                signal.sendOfferSdp(offer, socketId);
            }
        }, new MediaConstraints());
    }

    @Override public void onCreateAnswerPeerConnection(String socketId, String userNumber) {
        events.add("offerFrom:" + userNumber);
        // Only the connection is built here; the offer arrives through onRemoteDescription, which
        // answers it.
        newPeerConnection(socketId);
    }

    private void newPeerConnection(String socketId) {
        // With an empty ICE server list only host candidates are gathered; each one is forwarded
        // to socketId as it is found.
        pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState s) { }
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { ice = s; }
            @Override public void onIceConnectionReceivingChange(boolean b) { }
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
            @Override public void onIceCandidate(IceCandidate c) { signal.sendLocalIceCandidate(c, socketId); }
            @Override public void onIceCandidatesRemoved(IceCandidate[] c) { }
            @Override public void onAddStream(org.webrtc.MediaStream s) { }
            @Override public void onRemoveStream(org.webrtc.MediaStream s) { }
            @Override public void onDataChannel(org.webrtc.DataChannel d) { }
            @Override public void onRenegotiationNeeded() { }
        });
    }

    @Override public void onRemoteDescription(SessionDescription sdp, String socketId, boolean isCaller) {
        events.add("sdp:" + sdp.type.canonicalForm());
        // For the caller this is the answer to its own offer, so held candidates are added once it
        // is applied; otherwise it is an offer and the answer below flushes them.
        pc.setRemoteDescription(new Sdp() {
            @Override public void onSetSuccess() {
                if (isCaller) addEarlyCandidates();
            }
        }, sdp);
        if (isCaller) return;
        pc.createAnswer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription answer) {
                pc.setLocalDescription(new Sdp(), answer);
                signal.sendAnswerSdp(answer, socketId);
                addEarlyCandidates();
            }
        }, new MediaConstraints());
    }

    /**
     * Adds held candidates in arrival order and clears the list, so none is added twice.
     */
    private void addEarlyCandidates() {
        synchronized (early) {
            for (IceCandidate c : early) pc.addIceCandidate(c);
            early.clear();
        }
    }

    @Override public void onRemoteIceCandidate(IceCandidate candidate, String socketId) {
        synchronized (early) {
            // A candidate is held when there is no connection yet, no remote description, or
            // addIceCandidate returns false; for example, one arriving before the app's answer
            // waits until onRemoteDescription applies it.
            if (pc == null || pc.getRemoteDescription() == null || !pc.addIceCandidate(candidate)) early.add(candidate);
        }
    }

    /**
     * Each signalling outcome becomes a tagged string, such as "busy:" plus the user ID, for tests
     * to look for in events.
     */
    @Override public void onInvaildUser() { events.add("invalid"); }
    @Override public void onAllreadyCallEnd() { events.add("ended"); }
    @Override public void onDisconnectingOtherUser(String userId, String userNumber) { events.add("gone:" + userNumber); }
    @Override public void onDupLogin() { events.add("dup"); }
    @Override public void onHangup(String userId) { events.add("hangup:" + userId); }
    @Override public void onRejectCall(String userId, String socketId) { events.add("reject:" + userId); }
    @Override public void onHangupFromOtherUser(String socketId) { events.add("hangupFrom:" + socketId); }
    @Override public void onContactList(JSONArray contactList) { events.add("contacts"); }
    @Override public void onBusyCall(String userId, String username) { events.add("busy:" + userId); }
    @Override public void onConnectError() { events.add("connectError"); }

    /**
     * No-op observer: creation and setting failures are silently dropped, and subclasses override
     * only the step they need.
     */
    static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String error) { }
        @Override public void onSetFailure(String error) { }
    }
}
