/*
 * Runtime-permission callback for an SMS invite: it keeps the screen and the number so that a
 * grant can continue to VideoCallActivity.inviteBySms.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import kr.ne.pridania.aar.LogHelper;

/**
 * Handles the permission result for an SMS invite of number; only a grant carries on to sending
 * it.
 */
class SmsInvitePermissionListener implements PermissionListener {
    /**
     * Both are fixed at construction, so a result always goes back to the screen and number it was
     * made for, even if the screen has moved on.
     */
    final VideoCallActivity activity;
    final String number;
    SmsInvitePermissionListener(VideoCallActivity activity, String number) {
        this.activity = activity;
        this.number = number;
    }

    public void onPermissionGranted() {
        // The second argument is true on this path, which runs only once the permission has been
        // granted.
        this.activity.inviteBySms(this.number, true);
    }

    public void onPermissionDenied(List<String> deniedPermissions) {
        // A denial is only logged; nothing is shown to the user.
        LogHelper.e(VideoCallActivity.TAG, "onPermissionDenied - SEND_SMS");
    }
}
