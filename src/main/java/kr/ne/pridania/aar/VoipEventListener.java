/*
 * Callback contract that a VoIP layer uses to report events to its user: registration online or
 * offline, incoming calls with their SDP text, primary and secondary session progress, connect and
 * disconnect, remote hold changes, messages and errors.
 */
package kr.ne.pridania.aar;

public interface VoipEventListener {
    void VoipEventOnline(boolean isReRegister);

    void VoipEventStateInfo(String msg);

    void VoipEventOffline();

    /**
     * The incoming-call callbacks carry the offered SDP as a separate string next to the event
     * data.
     */
    void VoipEventIncoming(VoipEventData voipEventData, String sdp);

    void SipEventIncomming(VoipEventData voipEventData, String sdp);

    void VoipEventSessionConnected(VoipEventData voipEventData);

    void VoipEventSessionDisconnected(VoipEventData voipEventData);

    void VoipEventNotConnectSessionDisconnected();

    void VoipEventSessionDisconnected_ConfirmError();

    /**
     * Progress and error callbacks carry SipEventData, while connect and disconnect callbacks
     * carry VoipEventData.
     */
    void VoipEventSessionInProgress(SipEventData sipEventData);

    void VoipEventMessageReceived(VoipEventData voipEventData);

    void SipEventErrorThrow(String str, SipEventData sipEventData);

    void ChangeAssertedIdEvent(String str);

    void RemoteHoldEvent();

    void RemoteUnHoldEvent();

    void RemoteSecnodHoldEvent();

    void RemoteSecondUnHoldEvent();

    void VoipEventSecondarySessionConnected(VoipEventData voipEventData);

    void VoipEventSecondarySessionDisconnected(VoipEventData voipEventData);

    void VoipEventSecondarySessionInProgress(SipEventData sipEventData);
}
