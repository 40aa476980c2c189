/*
 * Plain holder for one contact's display name and phone number.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

public class VideoCallContactInfo {
    public String username;
    public String number;
}
