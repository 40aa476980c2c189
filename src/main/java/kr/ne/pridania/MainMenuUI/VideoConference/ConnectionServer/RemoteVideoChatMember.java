/*
 * Holds the state for one remote participant in a video chat: identity, the initiator, audio and
 * video flags, and a set of Firebase references, each with a listener field. Members sort by
 * display name.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.ConnectionServer;

import com.firebase.client.ChildEventListener;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;

/**
 * The references and listeners are public and have no defaults, so each stays null until the
 * owning code assigns it.
 */
public class RemoteVideoChatMember implements Comparable<RemoteVideoChatMember> {
	public String 					id                 		    = "";
	public String 					name                        = "";
    public boolean                  initiator                   = false;
    public boolean                  audioEnable                 = true;
    public boolean                  videoEnable                 = true;

    public Firebase                 sdpRef;
    public ChildEventListener       sdpChildEventListener;
    public Firebase                 iceRef;
    public ChildEventListener       iceChildEventListener;
    public Firebase                 screenStatusRef;
    public ChildEventListener       screenStatusChildEventListener;

    public Firebase                 audioRef;
    public ValueEventListener       audioValueEventListener;
    public Firebase                 videoRef;
    public ValueEventListener       videoValueEventListener;

    public Firebase                 ScreenOfferSDPRef;
    public ChildEventListener       ScreenOfferSDPEventListener;
    public Firebase                 ScreenICERef;
    public ChildEventListener       ScreenICEventListener;

    @Override
    public int compareTo(RemoteVideoChatMember o) {
        // Compares names with case-sensitive String ordering, and ids are ignored. Two members
        // with the same name compare as equal, and a null name throws NullPointerException.
        return this.name.compareTo(o.name);
    }
}
