/*
 * Handles the result of a runtime SEND_SMS permission request. When permission is granted it
 * creates an SMS-invited video call that also texts the invite from the device; when denied it
 * only logs.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.content.Context;

import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import kr.ne.pridania.aar.LogHelper;

class SendSmsPermissionListener implements PermissionListener {
    final Context context;
    final String opperNumber;

    SendSmsPermissionListener(Context context, String opperNumber) {
        this.context = context;
        this.opperNumber = opperNumber;
    }

    @Override
    public void onPermissionGranted() {
        VideoCallUtil.createCallBySms(context, opperNumber, true);
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        LogHelper.e(VideoCallUtil.TAG, "onPermissionDenied - SEND_SMS");
    }
}
