/*
 * Mutable holder for one SIP event's ids, addresses, timers and codes, read and written directly
 * through public fields, with no methods or checks.
 */
package kr.ne.pridania.aar;

public class SipEventData {
    public String mAccountId;
    public int mNotifyCallId;
    public int mEvent;
    public int mCallId;
    public int mReplaceCallId;
    public String mDisplayId;
    public String mCallerId;
    public String mCalledId;
    public String mAssertedId;
    public String mUserInfo;
    public int mExpireTime;
    public short mCause;
    public short mResponseCode;
    public String mSkyPbxEvent;
    public String mTId;
    public String mSzDn;
    public String mOfferedSdp;
}
