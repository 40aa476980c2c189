/*
 * Carries WebRTC call setup for one room through a Firebase tree in which each participant owns a
 * node under the room's signal path, holding Presence, the media flags and lists of outgoing SDP
 * and ICE entries. Joining starts at setLoginPresence, which publishes presence and flags once no
 * other session holds Presence "1"; loginListener then arms server-side cleanup and starts
 * watching the signal path. Each participant node that appears becomes a member through
 * onAddMember, which attaches listeners to that peer's lists and chooses offer or answer by ID
 * order. Outgoing SDP and ICE are pushed under our own node, addressed by child "0". Incoming
 * entries addressed to us are deleted from the sender's node and handed to SignalingEvents. Most
 * work runs as tasks posted to the LooperExecutor, and close() tears everything down there.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.ConnectionServer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.MainMenuUI.VideoConference.Util.LooperExecutor;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/*
FirebaseVideoSignalServer
Connect Firebase Server for Video, Audio Signaling
 */
public class FirebaseVideoSignalServer {
    private final static String TAG = "FirebaseVideoSignalServer";

    private final Context context;
    private final String mRoomID;
    /**
     * Receives every decoded result of signaling: remote SDP and ICE, peers leaving, media-flag
     * changes, and errors, so the call layer never touches Firebase directly.
     */
    private final SignalingEvents events;

    /**
     * Child key names under each participant's node for the media flags; the values are written
     * and read as the strings "1" and "0", not booleans.
     */
    private final String VIDEO_ENABLE = "videoEnable";
    private final String AUDIO_ENABLE = "audioEnable";

    /**
     * Set inside the task posted by listenMembers; close() detaches memberEventListener from it
     * and skips that step while it is still null.
     */
    private Firebase memberRef;

    /**
     * Replaced in the constructor by the stored user's ID; it names our own node in every path we
     * write and is compared with each entry's recipient child "0".
     */
    private String myID = "";

    /**
     * Remote peers keyed by ID; an entry is added only after onAddMember has attached its ICE and
     * SDP listeners, and most incoming handlers drop data from IDs missing here.
     */
    private HashMap<String, RemoteVideoChatMember> mVideoChatMember = new HashMap<>();

    /**
     * Our own media state as last published; okGoConferenceListen and the two setters write it to
     * our node as "1" or "0".
     */
    private boolean videoEnable = true;
    private boolean audioEnable = true;

    /**
     * Upper bound on remote peers, the configured room size less one slot for ourselves.
     */
    private final int MAX_OPPER_CHAT_CNT;

    /**
     * Set to null only by the task posted in stopLooperExecutor; after that every method that
     * posts work just logs and returns.
     */
    private LooperExecutor executor;
    private Bundle argument;

    /**
     * Callbacks into the call layer; every one is invoked from code in this class after the
     * Firebase data has been decoded.
     */
    public interface SignalingEvents {
        /**
         * Sent after a peer's node has left the signal path and its listeners were released and
         * its member entry dropped.
         */
        void onRemoteDisconnect(String ID);

//        screen share start
        void onCreateScreenShareAnswerPeerConnection(String remoteID);
        /**
         * Delivers a peer's screen-share offer; the only caller invokes
         * onCreateScreenShareAnswerPeerConnection for the same ID just before it.
         */
        void onRemoteScreenShareDescription(SessionDescription sdp, String ID);
        void onRemoteScreenShareIceCandidate(IceCandidate candidate, String ID);
        /**
         * Raised when a peer writes a ScreenStatus entry addressed to us whose value is "0".
         */
        void onRemoteScreenDisconnect(String ID);
//        screen share end

        void onOpperVideoEnable(String ID, boolean videoEnable);
        void onOpperAudioEnable(String ID, boolean audioEnable);

        /**
         * Requested by onAddMember when our ID sorts before the peer's;
         * onCreateOfferPeerConnection is requested when it sorts after.
         */
        void onCreateAnswerPeerConnection(String id);

        void onCreateOfferPeerConnection(String id);

        /**
         * create_answer is true only for a member not marked initiator, whose incoming text is
         * then typed "answer"; for an initiator the text is typed "offer" and create_answer is
         * false.
         */
        void onRemoteDescription(SessionDescription sdp, String ID, boolean create_answer);

        void onRemoteIceCandidate(IceCandidate candidate, String ID);

        /**
         * Carries read and write failures, duplicate join and, with an empty description, the
         * user's choice to exit after our own node vanished.
         */
        void onFirebaseError(String description);
    }

    /**
     * Sizes the room from the arguments: ONLY_VOICE_CALL true with no maxChatCnt gives 16 - 1 = 15
     * remote peers and video off, otherwise the default 8 gives 7. Audio starts enabled on both
     * branches. The executor is started here, so every later method can post work right away.
     */
    public FirebaseVideoSignalServer(Context context, String roomID, final SignalingEvents events, Bundle argument) {
        this.context = context;
        mRoomID = roomID;
        this.events = events;
        this.argument = argument;

        // VIDEO_CALL_ENABLE sets the starting camera state, and a voice-only call overrides it to
        // false below.
        boolean videoEnable = argument.getBoolean("VIDEO_CALL_ENABLE", true);
        if (argument.getBoolean("ONLY_VOICE_CALL", false)) {
            MAX_OPPER_CHAT_CNT = argument.getInt("maxChatCnt", 16) - 1;
            videoEnable = false;
        } else
            MAX_OPPER_CHAT_CNT = argument.getInt("maxChatCnt", 8) - 1;

        LogHelper.d(TAG, "MAX_OPPER_CHAT_CNT = " + MAX_OPPER_CHAT_CNT);

        if (videoEnable) {
            this.videoEnable = true;
            this.audioEnable = true;
        } else {
            this.videoEnable = false;
            this.audioEnable = true;
        }

        // Read before any path is built, because every write and every recipient check depends on
        // this ID.
        myID = DBManager.getInstance(context).selectUserInfo().user_id;

        executor = new LooperExecutor();
        // Started only here; stopLooperExecutor is the only place that stops it.
        executor.requestStart();
    }

    /**
     * Entry point for joining: reads our own Presence once and treats "1" as another session
     * already in the room, reporting the localized error instead of joining. Any other value,
     * including an absent node, goes on to okGoConferenceListen.
     */
    public void setLoginPresence() {
        if (executor == null) {
            LogHelper.d(TAG, "setLoginPresence executor == null");
            return;
        }

        executor.execute(new Runnable() {
            public void run() {
                new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/Presence")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Concatenating with "" turns a missing value into the text
                                // "null", so an absent Presence never matches "1" and the join
                                // goes ahead.
                                if ("1".equalsIgnoreCase(dataSnapshot.getValue() + "")) {
                                    events.onFirebaseError(context.getString(R.string.video_conference_already_join_in));
                                } else {
                                    okGoConferenceListen();
                                }
                            }

                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });
            }
        });
    }

    /**
     * Publishes Presence and both media flags in one updateChildren call so peers read them
     * together; loginListener continues the join only after the server has answered this write.
     */
    private void okGoConferenceListen() {
        Firebase rootRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID);
        Map<String, Object> map = new HashMap<>();
        map.put("Presence", "1");
        String video = "0";
        if (videoEnable)
            video = "1";
        map.put(VIDEO_ENABLE, video);
        String audio = "0";
        if (audioEnable)
            audio = "1";
        map.put(AUDIO_ENABLE, audio);
        rootRef.updateChildren(map, loginListener);
    }

    /**
     * Watching the whole signal path makes each participant already present arrive as
     * onChildAdded, followed by later joiners; our own node is filtered out in
     * memberEventListener.
     */
    private void listenMembers() {
        if (executor == null) {
            LogHelper.d(TAG, "listenMembers executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                memberRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/");
                memberRef.addChildEventListener(memberEventListener);
            }
        });
    }

    /**
     * Pushes the local offer into our own SDP list, addressed to the peer, where the peer's
     * sdpChildEventListener finds it. Nothing is written for an ID that is not a current member.
     */
    public void sendOfferSdp(final SessionDescription sdp, final String id) {
        if (executor == null) {
            LogHelper.d(TAG, "sendOfferSdp executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                if (mVideoChatMember.containsKey(id)) {
                    LogHelper.d(TAG, "sendOfferSdp to : " + id + " , type : " + sdp.type);

                    // push() here only generates a unique, time-ordered key; the second reference
                    // then writes the entry under that key.
                    String pushID = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/SDP/").push().getKey();
                    Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/SDP/" + pushID);
                    Map<String, Object> params = new HashMap();
                    // Child "0" is the recipient and "1" the SDP text; the SDP type is not
                    // written, the receiver derives it from its own initiator flag.
                    params.put("0", id);
                    params.put("1", sdp.description);
                    ref.updateChildren(params);
                }
            }
        });

    }

    /**
     * Performs the same write into the same SDP list as sendOfferSdp; offers and answers share one
     * channel and differ only in which side reads them.
     */
    public void sendAnswerSdp(final SessionDescription sdp, final String id) {
        if (executor == null) {
            LogHelper.d(TAG, "sendAnswerSdp executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                if (mVideoChatMember.containsKey(id)) {
                    LogHelper.d(TAG, "sendAnswerSdp to : " + id + " , type : " + sdp.type);

                    String pushID = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/SDP/").push().getKey();
                    Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/SDP/" + pushID);
                    Map<String, Object> params = new HashMap();
                    params.put("0", id);
                    params.put("1", sdp.description);
                    ref.updateChildren(params);
                }
            }
        });
    }

    /**
     * Answers a peer's screen-share offer through our ScreenAnswerSDP list, adding child "2" built
     * as our ID, "_" and the peer's ID, e.g. "u1_u2".
     */
    public void sendScreenShareAnswerSdp(final SessionDescription sdp, final String id) {
        if (executor == null) {
            LogHelper.d(TAG, "sendScreenShareAnswerSdp executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                if (mVideoChatMember.containsKey(id)) {
                    LogHelper.d(TAG, "sendScreenShareAnswerSdp to : " + id + " , type : " + sdp.type);
                    String pushID = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/ScreenAnswerSDP/").push().getKey();
                    Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/ScreenAnswerSDP/" + pushID);
                    Map params = new HashMap();
                    params.put("0", id);
                    params.put("1", sdp.description);
                    params.put("2", "" + myID + "_" + id);
                    ref.updateChildren(params);
                }
            }
        });
    }

    /**
     * Unlike the SDP senders this does not check membership, so a candidate for any ID is written;
     * candidates with a null or empty sdp string are dropped first.
     */
    public void sendLocalIceCandidate(final IceCandidate candidate, final String id) {
        if (executor == null) {
            LogHelper.d(TAG, "sendLocalIceCandidate executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                String sdp = candidate.sdp;
                if (sdp == null || sdp.isEmpty()) {
                    return;
                }

                LogHelper.d(TAG, "sendLocalIceCandidate to : " + id);

                String pushID = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/ICE/").push().getKey();
                Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/ICE/" + pushID);
                Map params = new HashMap();
                params.put("0", id);
                params.put("1", sdp);
                // Children "2" and "3" hold sdpMid and the m-line index as text, e.g. index 0
                // becomes "0", which iceChildEventListener turns back into a number with
                // Integer.parseInt.
                params.put("2", candidate.sdpMid);
                params.put("3", candidate.sdpMLineIndex + "");
                ref.updateChildren(params);
            }
        });
    }

    /**
     * Pushes a screen-share candidate into our ScreenICE list with the recipient, the candidate
     * text and child "2" set to our ID, "_" and the peer's ID.
     */
    public void sendScreenShareLocalIceCandidate(final IceCandidate candidate, final String id) {
        if (executor == null) {
            LogHelper.d(TAG, "sendScreenShareLocalIceCandidate executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                String sdp = candidate.sdp;
                if (sdp == null || sdp.isEmpty()) {
                    return;
                }

                LogHelper.d(TAG, "sendScreenShareLocalIceCandidate to : " + id);

                String pushID = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/ScreenICE/").push().getKey();
                Firebase ref = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID + "/ScreenICE/" + pushID);
                Map params = new HashMap();
                params.put("0", id);
                params.put("1", sdp);
                params.put("2", "" + myID + "_" + id);
                ref.updateChildren(params);
            }
        });
    }

    /**
     * Moves the attachment of screen-share listeners for this peer onto the executor; a peer not
     * in the map is only logged there.
     */
    public void onIceConnected(final String id) {
        if (executor == null) {
            LogHelper.d(TAG, "onIceConnected executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                setScreenShareListener(id);
            }
        });
    }

    /**
     * Listens on the peer's ScreenOfferSDP, ScreenStatus and ScreenICE lists and stores each
     * reference with its listener in the member, so releaseScreenShareListener can detach exactly
     * the same pairs.
     */
    private void setScreenShareListener(String id) {
        RemoteVideoChatMember member = mVideoChatMember.get(id);
        if (member != null) {
            LogHelper.d(TAG, "setScreenShareListener id " + id);
            member.ScreenOfferSDPRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + id + "/ScreenOfferSDP");
            member.ScreenOfferSDPEventListener = member.ScreenOfferSDPRef.addChildEventListener(sdpScreenEventListener);
            member.screenStatusRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + id + "/ScreenStatus");
            member.screenStatusChildEventListener = member.screenStatusRef.addChildEventListener(screenStatusEventListener);
            member.ScreenICERef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + id + "/ScreenICE");
            member.ScreenICEventListener = member.ScreenICERef.addChildEventListener(iceScreenEventListener);
        } else {
            LogHelper.e(TAG, "setScreenShareListener id " + id + " no existed..");
        }
    }

    /**
     * Detaches the three screen-share listeners and nulls each pair, so a repeated call, or one
     * made before setScreenShareListener, skips those pairs. It runs on the caller's thread, not
     * on the executor.
     */
    public void releaseScreenShareListener(String id) {
        RemoteVideoChatMember member = mVideoChatMember.get(id);
        if (member == null) {
            return;
        }
        LogHelper.d(TAG, "releaseScreenShareListener id = " + id);

        if (member.ScreenICERef != null) {
            member.ScreenICERef.removeEventListener(member.ScreenICEventListener);
            member.ScreenICERef = null;
            member.ScreenICEventListener = null;
        }

        if (member.ScreenOfferSDPRef != null) {
            member.ScreenOfferSDPRef.removeEventListener(member.ScreenOfferSDPEventListener);
            member.ScreenOfferSDPRef = null;
            member.ScreenOfferSDPEventListener = null;
        }

        if (member.screenStatusRef != null) {
            member.screenStatusRef.removeEventListener(member.screenStatusChildEventListener);
            member.screenStatusRef = null;
            member.screenStatusChildEventListener = null;
        }
    }

    /**
     * Releases the peer's listeners before dropping its entry; an unknown or already removed ID is
     * only logged.
     */
    public void onRemoveMember(String id) {
        if (mVideoChatMember == null) {
            LogHelper.d(TAG, "onRemoveMember mVideoChatMember is null");
            return;
        }

        if (mVideoChatMember.containsKey(id)) {
            LogHelper.d(TAG, "onRemoveMember = " + id);
            releaseMemberListener(mVideoChatMember.get(id));
            mVideoChatMember.remove(id);
        } else {
            LogHelper.d(TAG, "onRemoveMember already removed id = " + id);
        }
    }

    /**
     * Creates a member, attaches its ICE and SDP listeners and picks a role by comparing IDs so
     * both sides agree without exchanging anything: with myID "u1" and id "u2", compareTo is
     * negative, so we become initiator and request the answering connection, while "u2" seeing
     * "u1" gets a positive result and requests the offering one.
     */
    private void onAddMember(String id) {
        // Once the map holds MAX_OPPER_CHAT_CNT peers, later joiners are ignored, e.g. the eighth
        // remote peer when the limit is 7.
        if (mVideoChatMember.size() == MAX_OPPER_CHAT_CNT) {
            LogHelper.d(TAG, "onAddMember now MAX Member");
            return;
        }

        if (!mVideoChatMember.containsKey(id)) {
            LogHelper.d(TAG, "onAddMember = " + id);
            RemoteVideoChatMember member = new RemoteVideoChatMember();
            member.id = id;
            member.name = ManageAllContactInfo.getInstance(context).getUserNameByID(id);
            member.iceRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + id + "/ICE");
            member.iceChildEventListener = member.iceRef.addChildEventListener(iceChildEventListener);
            member.sdpRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + id + "/SDP");
            member.sdpChildEventListener = member.sdpRef.addChildEventListener(sdpChildEventListener);

            int compareCode = myID.compareTo(id);
            if (compareCode < 0) {
                LogHelper.d(TAG, "need Create Answer");
                member.initiator = true;
                events.onCreateAnswerPeerConnection(id);
            } else if (compareCode > 0) {
                LogHelper.d(TAG, "need Create Offer");
                member.initiator = false;
                events.onCreateOfferPeerConnection(id);
            } else {
                LogHelper.d(TAG, "onAddMember error compare - same user");
                events.onFirebaseError("onAddMember error compare - same user");
                return;
            }
            // Added only after the role has been chosen and the call layer asked for its
            // connection.
            mVideoChatMember.put(id, member);
        } else {
            LogHelper.d(TAG, "onAddMember already existed member = " + id);
        }
    }

    /**
     * Subscribes to the peer's audioEnable and videoEnable; Firebase value listeners fire once
     * with the current value and again on each change, so the starting state is delivered too.
     */
    public void setListenOpperAudioAndVideoEnable(final String id) {
        if (executor == null) {
            LogHelper.d(TAG, "setListenOpperAudioAndVideoEnable executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                if (mVideoChatMember.containsKey(id)) {
                    RemoteVideoChatMember member = mVideoChatMember.get(id);
                    member.audioRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + id + "/" + AUDIO_ENABLE);
                    member.audioValueEventListener = member.audioRef.addValueEventListener(audioValueEventListener);
                    member.videoRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + id + "/" + VIDEO_ENABLE);
                    member.videoValueEventListener = member.videoRef.addValueEventListener(videoValueEventListener);
                }
            }
        });

    }

    /**
     * Each remover deletes an entry from the sender's list once we have taken it, so it is not
     * delivered again when a listener is attached to that list later.
     */
    private void removeOpperICE(String opperID, String ICE_ID) {
        new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + opperID + "/ICE" + "/" + ICE_ID).removeValue();
    }

    private void removeOpperSDP(String opperID, String SDP_ID) {
        new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + opperID + "/SDP" + "/" + SDP_ID).removeValue();
    }

    private void removeOpperScreenICE(String opperID, String ICE_ID) {
        new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + opperID + "/ScreenICE" + "/" + ICE_ID).removeValue();
    }

    private void removeOpperScreenSDP(String opperID, String SDP_ID) {
        new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + opperID + "/ScreenOfferSDP" + "/" + SDP_ID).removeValue();
    }

    private void removeOpperScreenStatus(String opperID, String status_ID) {
        new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + opperID + "/ScreenStatus" + "/" + status_ID).removeValue();
    }


    /**
     * Updates the local flag and republishes only audioEnable, which peers see through their
     * audioValueEventListener.
     */
    public void setAudioEnabled(final boolean enabled) {
        if (executor == null) {
            LogHelper.d(TAG, "setAudioEnabled executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                audioEnable = enabled;
                Firebase rootRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID);
                Map<String, Object> map = new HashMap<>();
                String audio = "0";
                if (audioEnable)
                    audio = "1";
                map.put(AUDIO_ENABLE, audio);
                rootRef.updateChildren(map);
            }
        });
    }

    /**
     * Updates the local flag and republishes only videoEnable, which peers see through their
     * videoValueEventListener.
     */
    public void setVideoEnabled(final boolean enabled) {
        if (executor == null) {
            LogHelper.d(TAG, "setVideoEnabled executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                videoEnable = enabled;
                Firebase rootRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID);
                Map<String, Object> map = new HashMap<>();
                String video = "0";
                if (videoEnable)
                    video = "1";
                map.put(VIDEO_ENABLE, video);
                rootRef.updateChildren(map);
            }
        });
    }


    /**
     * Unknown IDs report enabled, so a caller asking before the peer's flag arrives treats the
     * media as on.
     */
    public boolean isRemoteVideoEnable(String id) {
        if (mVideoChatMember.containsKey(id)) {
            return mVideoChatMember.get(id).videoEnable;
        }
        return true;
    }

    /**
     * Unknown IDs report enabled, matching isRemoteVideoEnable.
     */
    public boolean isRemoteAudioEnable(String id) {
        if (mVideoChatMember.containsKey(id)) {
            return mVideoChatMember.get(id).audioEnable;
        }
        return true;
    }

    /**
     * Returns the live entry, or null for an ID that is not a member.
     */
    public RemoteVideoChatMember getRemoteMember(String id) {
        return mVideoChatMember.get(id);
    }

    /**
     * Runs when the presence write completes: a failure is reported and the join stops there; on
     * success our node is armed for removal on disconnect before member watching starts, so a
     * dropped connection clears our node for the others.
     */
    Firebase.CompletionListener loginListener = new Firebase.CompletionListener() {
        public void onComplete(FirebaseError error, Firebase ref) {
            if (error != null) {
                int error_code = error.getCode();
                LogHelper.d(TAG, "Login code = " + error_code);
                events.onFirebaseError("error loginListener");
                return;
            }
            setOnDisconnectAction();
            listenMembers();

        }
    };

    /**
     * Each child of the signal path is one participant: additions become members, removals end
     * that peer, and removal of our own node is handled as a lost session.
     */
    ChildEventListener memberEventListener = new ChildEventListener() {
        public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
            if (executor == null) {
                LogHelper.d(TAG, "onChildAdded executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    String id = dataSnapshot.getKey();
                    // Our own node is also a child, since we wrote it before listening, and is
                    // skipped here.
                    if (id != null && id.equalsIgnoreCase(myID)) {
                        return;
                    }
                    onAddMember(id);
                }
            });
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        }

        public void onChildRemoved(final DataSnapshot dataSnapshot) {
            if (executor == null) {
                LogHelper.d(TAG, "onChildRemoved executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    String id = dataSnapshot.getKey();
                    // Our node is gone, e.g. after the server ran the onDisconnect removal, so
                    // peers no longer see us; the dialog cannot be cancelled and its only button
                    // reports an empty error to the call layer.
                    if (id != null && id.equalsIgnoreCase(myID)) {
                        LogHelper.d(TAG, "onChildRemoved remove my id");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogeTheme);
                        alertDialogBuilder.setTitle(context.getText(R.string.video_conference_connect_error));
                        alertDialogBuilder
                                .setMessage(R.string.video_conference_network_changed_exit)
                                .setCancelable(false)
                                .setNegativeButton(R.string.common_exit, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        events.onFirebaseError("");
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Listeners are released and the entry dropped before the call layer hears
                        // of it, so callbacks arriving later for this ID find no member.
                        LogHelper.d(TAG, "onChildRemoved " + id);
                        onRemoveMember(id);
                        events.onRemoteDisconnect(id);
                    }

                }
            });
        }

        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        public void onCancelled(FirebaseError firebaseError) {
        }
    };

    /**
     * Shared by all members; the peer comes from the snapshot's parent key, e.g. a change at
     * <room>/signal/u2/videoEnable gives opperID "u2". Values other than "1" or "0", including a
     * deleted flag read as "null", return without any change.
     */
    ValueEventListener videoValueEventListener = new ValueEventListener() {
        public void onDataChange(final DataSnapshot dataSnapshot) {
            if (executor == null) {
                LogHelper.d(TAG, "videoValueEventListener onDataChange executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    String data = dataSnapshot.getValue() + "";
                    String opperID = dataSnapshot.getRef().getParent().getKey();
                    boolean videoEnable = false;
                    if (data.equals("1")) {
                        videoEnable = true;
                    } else if (data.equals("0")) {
                        videoEnable = false;
                    } else {
                        return;
                    }
                    if (mVideoChatMember.containsKey(opperID)) {
                        LogHelper.d(TAG, "opper " + opperID + " video is " + videoEnable);
                        RemoteVideoChatMember member = mVideoChatMember.get(opperID);
                        member.videoEnable = videoEnable;
                        events.onOpperVideoEnable(opperID, videoEnable);
                    }
                }
            });

        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Works as videoValueEventListener does, for audioEnable, updating the member and reporting
     * onOpperAudioEnable.
     */
    ValueEventListener audioValueEventListener = new ValueEventListener() {
        public void onDataChange(final DataSnapshot dataSnapshot) {
            if (executor == null) {
                LogHelper.d(TAG, "audioValueEventListener onDataChange executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    String data = dataSnapshot.getValue() + "";
                    String opperID = dataSnapshot.getRef().getParent().getKey();
                    boolean audioEnable = false;
                    if (data.equals("1")) {
                        audioEnable = true;
                    } else if (data.equals("0")) {
                        audioEnable = false;
                    } else {
                        return;
                    }
                    if (mVideoChatMember.containsKey(opperID)) {
                        LogHelper.d(TAG, "opper " + opperID + " audio is " + audioEnable);
                        RemoteVideoChatMember member = mVideoChatMember.get(opperID);
                        member.audioEnable = audioEnable;
                        events.onOpperAudioEnable(opperID, audioEnable);
                    }
                }
            });

        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * A ScreenStatus entry addressed to us is deleted whatever its value, and only "0" reports
     * that the peer's screen share ended; the entry's grandparent key is the sender's ID.
     */
    ChildEventListener screenStatusEventListener = new ChildEventListener() {
        public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
            if (executor == null) {
                LogHelper.d(TAG, "sdpScreenEventListener onChildAdded executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        String snapshotID = dataSnapshot.getKey();
                        // Missing children read as "", so an entry without a recipient is logged
                        // and skipped before anything else happens.
                        String To = "" + (dataSnapshot.hasChild("0") ? dataSnapshot.child("0").getValue() : "");
                        if (To.isEmpty()) {
                            LogHelper.e(TAG, "To is empty");
                            return;
                        }
                        String data1 = "" + (dataSnapshot.hasChild("1") ? dataSnapshot.child("1").getValue() : "");

                        String opperID = dataSnapshot.getRef().getParent().getParent().getKey();
                        if (myID.equalsIgnoreCase(To)) {
                            removeOpperScreenStatus(opperID, snapshotID);
                            if (data1.equalsIgnoreCase("0")) {
                                events.onRemoteScreenDisconnect(opperID);
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error screenStatusEventListener " + e.getMessage());
                    }
                }
            });
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Accepts a screen-share offer only when it is addressed to us, comes from a known member and
     * has text; the entry is deleted, then the answering connection is requested before the offer
     * is delivered.
     */
    ChildEventListener sdpScreenEventListener = new ChildEventListener() {
        public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
            if (executor == null) {
                LogHelper.d(TAG, "sdpScreenEventListener onChildAdded executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        String snapshotID = dataSnapshot.getKey();
                        String To = "" + (dataSnapshot.hasChild("0") ? dataSnapshot.child("0").getValue() : "");
                        if (To.isEmpty()) {
                            LogHelper.e(TAG, "To is empty");
                            return;
                        }
                        String data1 = "" + (dataSnapshot.hasChild("1") ? dataSnapshot.child("1").getValue() : "");

                        String opperID = dataSnapshot.getRef().getParent().getParent().getKey();
                        if (myID.equalsIgnoreCase(To) && mVideoChatMember.containsKey(opperID) && !data1.isEmpty()) {
                            removeOpperScreenSDP(opperID, snapshotID);
                            RemoteVideoChatMember member = mVideoChatMember.get(opperID);
                            LogHelper.d(TAG, "receive screen sdp from = " + opperID);
                            events.onCreateScreenShareAnswerPeerConnection(opperID);
                            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), data1);
                            events.onRemoteScreenShareDescription(sdp, opperID);
                        }
                    } catch (Exception e) {
                        // Any exception while reading the entry is logged and reported through
                        // onFirebaseError, so it does not escape the executor task.
                        LogHelper.e(TAG, "Error sdpScreenEventListener onChildAdded " + e.getMessage());
                        events.onFirebaseError("Error sdpScreenEventListener onChildAdded");
                    }
                }
            });
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };


    /**
     * Reads the candidate text from child "1", the mid from "3" and the line index from "4",
     * defaulting to "0", then deletes the entry and delivers the candidate; entries with empty
     * text are left in place.
     */
    ChildEventListener iceScreenEventListener = new ChildEventListener() {
        public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
            if (executor == null) {
                LogHelper.d(TAG, "iceScreenEventListener onChildAdded executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        String snapshotID = dataSnapshot.getKey();
                        String To = "" + (dataSnapshot.hasChild("0") ? dataSnapshot.child("0").getValue() : "");

                        if (myID.equalsIgnoreCase(To)) {
                            String data1 = "" + (dataSnapshot.hasChild("1") ? dataSnapshot.child("1").getValue() : "");
                            String data2 = "" + (dataSnapshot.hasChild("3") ? dataSnapshot.child("3").getValue() : "");
                            // The default "0" keeps Integer.parseInt from seeing an empty string;
                            // a non-numeric index throws and is reported in the catch below.
                            String data3 = "" + (dataSnapshot.hasChild("4") ? dataSnapshot.child("4").getValue() : "0");

                            String opperID = dataSnapshot.getRef().getParent().getParent().getKey();
                            if (mVideoChatMember.containsKey(opperID)) {
                                if (!data1.isEmpty()) {
                                    LogHelper.d(TAG, "receive screen share ice from = " + opperID);
                                    removeOpperScreenICE(opperID, snapshotID);
                                    IceCandidate ice = new IceCandidate(data2, Integer.parseInt(data3), data1);
                                    events.onRemoteScreenShareIceCandidate(ice, opperID);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error iceScreenEventListener onChildAdded " + e.getMessage());
                        events.onFirebaseError("Error iceScreenEventListener onChildAdded");
                    }

                }
            });
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Decodes a main-connection candidate from child "1" text, "2" sdpMid and "3" line index; the
     * IceCandidate constructor takes mid, index and text in that order, hence data2, data3, data1.
     */
    ChildEventListener iceChildEventListener = new ChildEventListener() {
        public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
            if (executor == null) {
                LogHelper.d(TAG, "iceChildEventListener onChildAdded executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        String snapshotID = dataSnapshot.getKey();
                        String To = "" + (dataSnapshot.hasChild("0") ? dataSnapshot.child("0").getValue() : "");

                        if (myID.equalsIgnoreCase(To)) {
                            String data1 = "" + (dataSnapshot.hasChild("1") ? dataSnapshot.child("1").getValue() : "");
                            String data2 = "" + (dataSnapshot.hasChild("2") ? dataSnapshot.child("2").getValue() : "");
                            String data3 = "" + (dataSnapshot.hasChild("3") ? dataSnapshot.child("3").getValue() : "0");

                            String opperID = dataSnapshot.getRef().getParent().getParent().getKey();
                            if (mVideoChatMember.containsKey(opperID)) {
                                if (!data1.isEmpty()) {
                                    LogHelper.d(TAG, "receive ice from = " + opperID);
                                    // Deleted from the sender's list before delivery, so a later
                                    // listener on that list does not receive it again.
                                    removeOpperICE(opperID, snapshotID);
                                    IceCandidate ice = new IceCandidate(data2, Integer.parseInt(data3), data1);
                                    events.onRemoteIceCandidate(ice, opperID);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error iceChildEventListener onChildAdded " + e.getMessage());
                        events.onFirebaseError("Error iceChildEventListener onChildAdded");
                    }

                }
            });
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * The stored SDP carries no type, so it comes from our role: as initiator, our ID sorting
     * first, the text is read as an offer with create_answer false; otherwise as an answer with
     * create_answer true.
     */
    ChildEventListener sdpChildEventListener = new ChildEventListener() {
        public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
            if (executor == null) {
                LogHelper.d(TAG, "sdpChildEventListener onChildAdded executor == null");
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        String snapshotID = dataSnapshot.getKey();
                        String To = "" + (dataSnapshot.hasChild("0") ? dataSnapshot.child("0").getValue() : "");
                        String data1 = "" + (dataSnapshot.hasChild("1") ? dataSnapshot.child("1").getValue() : "");

                        String opperID = dataSnapshot.getRef().getParent().getParent().getKey();
                        if (myID.equalsIgnoreCase(To) && mVideoChatMember.containsKey(opperID) && !data1.isEmpty()) {
                            removeOpperSDP(opperID, snapshotID);
                            LogHelper.d(TAG, "receive sdp from = " + opperID);
                            RemoteVideoChatMember member = mVideoChatMember.get(opperID);
                            boolean create_answer = false;
                            String sdp_type = "answer";
                            if (member.initiator) {
                                sdp_type = "offer";
                                create_answer = false;
                            } else {
                                create_answer = true;
                            }
                            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdp_type), data1);
                            events.onRemoteDescription(sdp, opperID, create_answer);
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error sdpChildEventListener onChildAdded " + e.getMessage());
                        events.onFirebaseError("Error sdpChildEventListener onChildAdded");
                    }

                }
            });
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        public void onCancelled(FirebaseError firebaseError) {

        }
    };


    /**
     * Registers a server-side removal of our whole node, which Firebase performs when this
     * client's connection drops; peers then receive onChildRemoved for us.
     */
    private void setOnDisconnectAction() {
        Firebase onDisconnectRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID);
        onDisconnectRef.onDisconnect().removeValue();
    }

    /**
     * Deletes our node right away, which peers observe as onChildRemoved and use to release us.
     */
    private void removeMyInfo() {
        if (executor == null) {
            LogHelper.d(TAG, "removeMyInfo executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                LogHelper.d(TAG, "removeMyInfo");
                new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + mRoomID + "/signal/" + myID).removeValue();
            }
        });
    }

    /**
     * Posted as a task so it runs after everything queued before it; nulling the field afterwards
     * turns every later posting method into a logged no-op.
     */
    private void stopLooperExecutor() {
        if (executor == null) {
            LogHelper.d(TAG, "stopLooperExecutor executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                LogHelper.d(TAG, "stopLooperExecutor");
                executor.requestStop();
                executor = null;
            }
        });
    }

    /**
     * Teardown order: stop watching members, release each peer's listeners, empty the map, delete
     * our node, then stop the executor. Each step is posted to the same executor and runs in that
     * order.
     */
    public void close() {
        if (executor == null) {
            LogHelper.d(TAG, "close executor == null");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                LogHelper.d(TAG, "FirebaseVideoSignalServer close()");

                // Null when the join never reached listenMembers, in which case there is no member
                // listener to detach.
                if (memberRef != null)
                    memberRef.removeEventListener(memberEventListener);

                for (RemoteVideoChatMember member : mVideoChatMember.values()) {
                    releaseMemberListener(member);
                }
                // The map stays, empty, so work still queued or arriving finds no member.
                mVideoChatMember.clear();
                removeMyInfo();
                stopLooperExecutor();
            }
        });
    }

    /**
     * Detaches the ICE, SDP and media-flag listeners, then the screen-share ones; exceptions are
     * caught and logged, so close() goes on to the next member.
     */
    private void releaseMemberListener(RemoteVideoChatMember member) {
        if (member == null) {
            LogHelper.e(TAG, "releaseMemberListener member is null");
            return;

        }
        LogHelper.d(TAG, "releaseMemberListener id = " + member.id);

        try {
            member.iceRef.removeEventListener(member.iceChildEventListener);
            member.sdpRef.removeEventListener(member.sdpChildEventListener);
            member.audioRef.removeEventListener(member.audioValueEventListener);
            member.videoRef.removeEventListener(member.videoValueEventListener);
            releaseScreenShareListener(member.id);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error releaseMemberListener " + e.getMessage());
        }
    }

    /**
     * True once the map holds the limit or more, e.g. 7 peers with the default voice-and-video
     * size of 8.
     */
    public boolean isMaxServerChatMember() {
        return mVideoChatMember.size() >= MAX_OPPER_CHAT_CNT;
    }

    /**
     * Returns the live map itself, not a copy, so callers see later changes and their own changes
     * reach this object.
     */
    public HashMap<String, RemoteVideoChatMember> getAllRemoteMembers() {
        return mVideoChatMember;
    }


}
