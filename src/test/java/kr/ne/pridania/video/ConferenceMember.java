/*
 * Joins a conference room as a second, camera-less member inside the test process, wiring the
 * app's Firebase signalling and peer connection client to each other much as the conference screen
 * does. Signalling callbacks create peers and pass remote descriptions and candidates into the
 * client, and the client's local descriptions and candidates go back out through the signalling.
 * Each event is logged as a short string in events, and the IDs of peers whose ICE is connected
 * are kept in connected; both are concurrent collections that tests poll while callbacks add to
 * them. leave closes both the signalling and the client.
 */
package kr.ne.pridania.video;

import android.content.Context;
import android.os.Bundle;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.ne.pridania.MainMenuUI.VideoConference.ConnectionServer.FirebaseVideoSignalServer;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionClient;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionEvents;
import kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection.PeerConnectionParameters;

/**
 * Another member of a conference in the same process: the app's own Firebase signalling and
 * peer connection client, under another user's ID (voice only, as a member without a camera),
 * doing what ConferenceActivity does with their events.
 */
class ConferenceMember implements FirebaseVideoSignalServer.SignalingEvents, PeerConnectionEvents {
    /**
     * Entries look like "offerTo:peer", "sdp:answer" or "error:" plus a message, and tests match
     * whole strings such as "error:" followed by a resource text.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Set<String> connected = ConcurrentHashMap.newKeySet();
    final FirebaseVideoSignalServer signal;
    final PeerConnectionClient client;

    /**
     * The ID is replaced by reflection before setLoginPresence, so the presence is written under
     * userId rather than the ID the constructor set; presence comes last, once the client and its
     * factory exist.
     */
    ConferenceMember(Context context, String roomKey, String userId) throws Exception {
        Bundle args = new Bundle();
        args.putBoolean("VIDEO_CALL_ENABLE", false);
        signal = new FirebaseVideoSignalServer(context, roomKey, this, args);
        Field id = FirebaseVideoSignalServer.class.getDeclaredField("myID");
        id.setAccessible(true);
        id.set(signal, userId);
        client = new PeerConnectionClient(context, null, null,
                new PeerConnectionParameters(false, 0, 0, 30, "Default", "H264 Baseline"), this, false);
        client.createPeerConnectionFactory(new PeerConnectionFactory.Options());
        client.createInternalResource();
        signal.setLoginPresence();
    }

    void leave() {
        signal.close();
        client.close();
    }

    @Override public void onCreateOfferPeerConnection(String id) {
        events.add("offerTo:" + id);
        // The offer made here comes back through onLocalDescription, which sends it with
        // sendOfferSdp when initiator is true.
        client.addPeer(id, true, null);
        client.createOffer(id);
        signal.setListenOpperAudioAndVideoEnable(id);
    }

    /**
     * The answering side only creates the peer here; its answer is made in onRemoteDescription
     * once the offer arrives.
     */
    @Override public void onCreateAnswerPeerConnection(String id) {
        events.add("answerTo:" + id);
        client.addPeer(id, false, null);
        signal.setListenOpperAudioAndVideoEnable(id);
    }

    @Override public void onRemoteDescription(SessionDescription sdp, String id, boolean initiator) {
        events.add("sdp:" + sdp.type.canonicalForm());
        client.setRemoteDescription(sdp, id);
        // With initiator false the description is the other side's offer, so an answer is created
        // after it is applied; for the initiator it is the answer, and nothing more is sent.
        if (!initiator) client.createAnswer(id);
    }

    @Override public void onRemoteIceCandidate(IceCandidate candidate, String id) { client.addRemoteIceCandidate(candidate, id); }
    @Override public void onRemoteDisconnect(String id) { events.add("gone:" + id); client.onRemoteDisconnect(id); }
    @Override public void onFirebaseError(String description) { events.add("error:" + description); }
    @Override public void onOpperVideoEnable(String id, boolean enable) { events.add("video:" + id + ":" + enable); }
    @Override public void onOpperAudioEnable(String id, boolean enable) { events.add("audio:" + id + ":" + enable); }
    /**
     * Screen-share signalling and ICE are ignored, so this member takes part only in the main
     * call.
     */
    @Override public void onCreateScreenShareAnswerPeerConnection(String id) { }
    @Override public void onRemoteScreenShareDescription(SessionDescription sdp, String id) { }
    @Override public void onRemoteScreenShareIceCandidate(IceCandidate candidate, String id) { }
    @Override public void onRemoteScreenDisconnect(String id) { }

    @Override public void onLocalDescription(SessionDescription sdp, String id, boolean initiator, boolean isScreen) {
        if (initiator) signal.sendOfferSdp(sdp, id);
        else signal.sendAnswerSdp(sdp, id);
    }

    @Override public void onIceCandidate(IceCandidate candidate, String id, boolean isScreen) { signal.sendLocalIceCandidate(candidate, id); }
    /**
     * ConferenceJobs.join waits here for JobSupport.USER; on disconnection the ID is removed again
     * and the signalling is told that the member left.
     */
    @Override public void onIceConnected(String id) { connected.add(id); signal.onIceConnected(id); }
    @Override public void onIceDisconnected(String id) { connected.remove(id); signal.onRemoveMember(id); }
    @Override public void onScreenShareIceConnected(String id) { }
    @Override public void onScreenShareIceDisconnected(String id) { }
    @Override public void onPeerConnectionError(String description) { events.add("pcError:" + description); }
    @Override public void onCameraSwitchDone(boolean isFrontCamera) { }
}
