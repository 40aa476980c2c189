/*
 * Receives the boot broadcasts and the app's own notification-action broadcasts, and picks a
 * branch by the intent action. When the intent carries a "packageName" extra, it is handled only
 * if that value matches this app's package name, ignoring case. After boot, a logged-in user gets
 * an access-token refresh, whose callback re-applies the do-not-disturb state, and the push
 * service is started. The call-notification actions reject or clear a SIP, bridge or WebRTC video
 * call. Several public action and key constants declared here, such as the chat, push and
 * do-not-disturb strings, have no branch in onReceive.
 */
package kr.ne.pridania.MyBR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallUtil;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDSettingFragment;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class AutoStart extends BroadcastReceiver {

    private static final String TAG = AutoStart.class.getSimpleName();

    public static final String GO_PMS_CHAT = "kr.ne.pridania.PMS.Chat";
    public static final String REQUEST_NOTICE_VIEW = "kr.ne.pridania.RequestNoticeView";
    public static final String MISSED_CALL_CHECK = "kr.ne.pridania.CHECK_MISSEDCALL";
    public static final String MISSED_VIDEO_CALL_CHECK = "kr.ne.pridania.CHECK_MISSEDVIDEOCALL";
    public static final String MISSED_CALL_NUMBER = "missed_call_number";
    public static final String NOTI_CALL_REJECT = "kr.ne.pridania.noti.CALL_REJECT";
    public static final String NOTI_CALL_DELETED = "kr.ne.pridania.noti.CALL_DELDTED";
    public static final String NOTI_BRIDGE_CALL_REJECT = "kr.ne.pridania.noti.BRIDGE_CALL_REJECT";
    public static final String NOTI_BRIDGE_CALL_ACCEPT = "kr.ne.pridania.noti.BRIDGE_CALL_ACCEPT";
    public static final String NOTI_BRIDGE_CALL_DELETED = "kr.ne.pridania.noti.BRIDGE_CALL_DELETED";
    public static final String NOTI_WEBRTC_VIDEO_CALL_REJECT = "kr.ne.pridania.noti.WEBRTC_VIDEO_CALL_REJECT";

    public static final String DISTURB_ALARM_START = "kr.ne.pridania.disturb.start";
    public static final String DISTURB_ALARM_END = "kr.ne.pridania.disturb.end";

    public static final String PUSH_CRM_ASSIGN = "kr.ne.pridania.push.PUSH_CRM_ASSIGN";

    public static final String PUSH_CHAT_ROOM_KEY = "kr.ne.pridania.push_chat_room_key";
    public static final String PUSH_MO_SMS_ROOM_KEY = "kr.ne.pridania.push_mo_sms_room_key";
    public static final String PUSH_SMS_ROOM_KEY = "kr.ne.pridania.push_sms_room_key";
    public static final String PUSH_CONSULT_TALK_ROOM_KEY = "kr.ne.pridania.push_consult_talk_room_key";
    public static final String PUSH_VIDEO_CHAT_ROOM_KEY = "kr.ne.pridania.push_video_chat_room_key";

    public static final String PUSH_VMS = "kr.ne.pridania.push.VMS";
    public static final String PUSH_FAX = "kr.ne.pridania.push.FAX";

    public static final String PUSH_CALLBACK = "kr.ne.pridania.push.CALLBACK";

    public static final String PACKAGE_NAME = "packageName";

    private static final boolean SEND_MISSED_CALL = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The package check runs only when the extra is present, so broadcasts without it, such as
        // the boot actions, go straight on to action dispatch.
        if(intent != null && intent.hasExtra(PACKAGE_NAME)) {
            String intentpackages = intent.getStringExtra(PACKAGE_NAME);
            String mypackages = context.getPackageName();
            if (!intentpackages.equalsIgnoreCase(mypackages)) {
                LogHelper.d(TAG, "AutoStart onReceive package Error intentPackages = " + intentpackages + " my packages = " + mypackages);
                return;
            }
        }

        String action = intent.getAction();
        LogHelper.e(TAG, "[AutoStart] onReceive.....  = " + action);
        // BOOT_COMPLETED => start push service
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.LOCKED_BOOT_COMPLETED".equals(action)) {
            LogHelper.e(TAG, "BOOT_COMPLETED..... AutoStart");
            if(SharedPreferenceManager.getLoginStatus(context) == false) { // 로그아웃 상태 이면 푸시 시작 안함
                LogHelper.e(TAG, "onReceive - now logout status..");
                return;
            }

            // The callback ignores both result and tokenManager and calls nowDNDRunning in every
            // case. startPushService below is called right after the request is made, not from
            // inside the callback.
            RequestUtils.getNewAccessToken(context, new RequestUtils.NewTokenRequestInterface() {
                @Override
                public void notifyNewToken(boolean result, FirebaseTokenManager tokenManager) {
                    DNDSettingFragment.nowDNDRunning(context);
                }
            }, TAG);

            PushService.startPushService(context, "AutoStart");
        } else if (NOTI_CALL_REJECT.equals(action)) { // 전화 통화 메시지에서 거절
            LogHelper.e(TAG, "AutoStart NOTI_CALL_REJECT : " + intent.getStringExtra("oppNumber"));
            // Order for a rejected call: the SIP reject is sent, then the notification and call
            // screen are cleared, the foreground service is stopped, and the SIP stack is stopped
            // last. The deleted case below only rejects and clears; it does not stop the
            // foreground service or the SIP stack.
            CallUtil.pridaNiaSipReject();
            VOIPService.requestClearNotificationCallScreenActivityByNotification(context, false, "NOTI_CALL_REJECT");
            VOIPService.requestStopForegroundService(context);
            CallUtil.pridaNiaSipStop(context, "NOTI_CALL_REJECT");
        } else if (NOTI_CALL_DELETED.equals(action)) { // 전화 통화 메시지가 삭제
            LogHelper.e(TAG, "AutoStart NOTI_CALL_DELETED : " + intent.getStringExtra("oppNumber"));
            CallUtil.pridaNiaSipReject();
            VOIPService.requestClearNotificationCallScreenActivityByNotification(context, false, "NOTI_CALL_DELETED");
        } else if (NOTI_BRIDGE_CALL_REJECT.equals(action) || NOTI_BRIDGE_CALL_DELETED.equals(action)) {
            LogHelper.e(TAG, "AutoStart NOTI_BRIDGE_CALL_REJECT : " + intent.getStringExtra("oppNumber"));
            // Rejecting and deleting a bridge-call notification share this path, and both are
            // logged with the REJECT label. requestRejectCall receives true here.
            CallUtil.requestRejectCall(context, true);
            VOIPService.requestClearNotificationCallScreenActivityByNotification(context,false, "NOTI_BRIDGE_CALL_REJECT | NOTI_BRIDGE_CALL_DELETED");
        } else if (NOTI_WEBRTC_VIDEO_CALL_REJECT.equals(action)) {
            // All three values are read as String extras, so each is null when absent.
            // isInviteCall is a string, not a boolean, and is passed to rejectCall unchanged.
            String oppNumber = intent.getStringExtra("oppNumber");
            String roomKey = intent.getStringExtra("roomKey");
            String isInviteCall = intent.getStringExtra("isInviteCall");
            LogHelper.e(TAG, "AutoStart NOTI_WEBRTC_VIDEO_CALL_REJECT : " + oppNumber+ ", roomKey["+roomKey+"], isInviteCall["+isInviteCall+"]");

            // 통화노티 삭제
            VideoCallUtil.removeCallNotification(context, roomKey);
            // The notification for roomKey is removed before the reject is sent.
            // sendUpdateVideoCallLogBR runs last, after the reject, so the call log is refreshed
            // after the reject has been issued.
            VideoCallUtil.rejectCall(context, roomKey, oppNumber, isInviteCall);
            VideoCallUtil.sendUpdateVideoCallLogBR(context);
        }
    }
}
