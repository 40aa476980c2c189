/*
 * Plain holder for one VoIP event's numbers, message, session id and codes, with public fields.
 */
package kr.ne.pridania.aar;

public class VoipEventData {
    public String mVoipNumber;
    public String mVoipMessage;
    public String mVoipCalledID;
    public String mVoipCallerID;
    public String mDisplayID;
    public int mVoipSessionID;
    public int mVoipCause;
    public int mVoipResponseCode;
}
