/*
 * Turns the native phone-state events reported by PhonecallReceiver into app actions. An incoming
 * ring either tries to end the native call, when the app's own call screen is showing, or opens
 * the CRM caller-info service. Incoming ends and missed calls close that service. Answered
 * incoming calls and started outgoing calls send a local "native call connected" broadcast.
 * Incoming ends, outgoing ends and missed calls each request a name-card send tagged "receive",
 * "send" or "missed". The CRM display steps require login and the CRM-info preference; the
 * outgoing and missed CRM reports require login and the user's rcc_use to equal "MP".
 */
package kr.ne.pridania.MyBR;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.Date;

import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.Service.CRMIntentService;
import kr.ne.pridania.Service.NameCardSendService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class CallReceiver extends PhonecallReceiver {
    private static final String TAG = PhonecallReceiver.class.getSimpleName();

    public CallReceiver() {
    }

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
        LogHelper.d(TAG, ctx.getPackageName() + " onIncomingCallReceived number " + number);

        // While the call screen is up, the CRM popup is never opened for this ring. This holds
        // even when disconnectCall returns early because auto-reject is off.
        if(PridaniaRTCApplication.getInstance().isCallScreen()) { // 현재 Call 화면이면
            disconnectCall(ctx);
        } else {
            displayCRMInfo(ctx, number);
        }
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        LogHelper.d(TAG, ctx.getPackageName() + " onIncomingCallAnswered number " + number);
        // Answered incoming and started outgoing calls send the same action, so listeners see the
        // number in PARAM1 but cannot tell the call direction from the intent alone.
        sendLocalBroadcastForNativeCallConnected(ctx, number);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        LogHelper.d(TAG, ctx.getPackageName() + " onIncomingCallEnded number " + number);

        // The name-card request is not gated on login here; only closeCRMInfo checks login and the
        // CRM preference.
        requestSendNameCard(ctx, number, "receive");
        closeCRMInfo(ctx, number);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        LogHelper.d(TAG, ctx.getPackageName() + " onOutgoingCallStarted number " + number);
        sendLocalBroadcastForNativeCallConnected(ctx, number);

        // The local broadcast above is sent even when logged out; only the CRM report is gated.
        // Because && short-circuits, checkCRMOutgoingCallNumber runs only when rcc_use is "MP".
        if (SharedPreferenceManager.getLoginStatus(ctx) == false) return;
        if("MP".equals(DBManager.getInstance(ctx).selectUserInfo().rcc_use) && CRMIntentService.checkCRMOutgoingCallNumber(ctx, number)==true) {
            CRMIntentService.requestSendCheckCRMOutgoingCall(ctx, number);
        }
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        LogHelper.d(TAG, ctx.getPackageName() + " onOutgoingCallEnded number " + number);

        // 전화 종료 후 명함발송
        requestSendNameCard(ctx, number, "send");
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        LogHelper.d(TAG, ctx.getPackageName() + " onMissedCall number " + number);

        requestSendNameCard(ctx, number, "missed");
        closeCRMInfo(ctx, number);

        // The name card and the CRM close above run before this login check; only the missed-call
        // CRM report depends on login and on rcc_use being "MP".
        if (SharedPreferenceManager.getLoginStatus(ctx) == false) return;
        if ("MP".equals(DBManager.getInstance(ctx).selectUserInfo().rcc_use)) {
            CRMIntentService.sendNativeCallMissed(ctx, number);
        }
    }

    /**
     * Treats the literal text "null" the same as a missing number. A send happens only when the
     * MMS name-card function is supported, and the transport argument is always "LTE" from this
     * class.
     */
    private void requestSendNameCard(Context ctx, String number, String call_type) {
        // 예외처리
        if(number == null || number.equals("null")) {
            LogHelper.e(TAG, "requestSendNameCard number is null");
            return;
        }

        // 명함전송 여부
        if(FunctionMenu.isSupportMMSNameCard(ctx) == true) {
            NameCardSendService.startActionSendNameCard(ctx, "LTE", number, call_type);
        }
    }

    /**
     * displayCRMInfo and closeCRMInfo use the same gate: if the user is logged out or the CRM-info
     * preference is off, the method returns without touching CRMCallingService.
     */
    private void displayCRMInfo(Context ctx, String number) {
        if(SharedPreferenceManager.getLoginStatus(ctx) == false) { // 로그아웃 상태 이면 그냥 리턴
            return;
        }

        // 설정창 체크
        if(SharedPreferenceManager.getCRMInfoPreference(ctx) == false) { // Off상태
            return;  // 그냥 종료
        }

        LogHelper.d(TAG, "displayCRMInfo");
        CRMCallingService.startCRMService(ctx, number);
    }

    private void closeCRMInfo(Context ctx, String number) {
        if(SharedPreferenceManager.getLoginStatus(ctx) == false) { // 로그아웃 상태 이면 그냥 리턴
            return;
        }

        // 설정창 체크
        if(SharedPreferenceManager.getCRMInfoPreference(ctx) == false) { // Off상태
            return;  // 그냥 종료
        }

        LogHelper.d(TAG, "closeCRMInfo");
        CRMCallingService.callEnded(ctx, number);
    }

    /**
     * Does nothing unless the native-call auto-reject preference is on.
     */
    public void disconnectCall(Context ctx) {
        if(SharedPreferenceManager.getNativeCallAutoRejectPreference(ctx) == false) {
            return;
        }

        try {
            LogHelper.d(TAG, ctx.getPackageName() + " CallReceiver disconnectCall");

            // Get the getITelephony() method
            Class classTelephony = Class.forName("com.android.internal.telephony.ITelephony");
            // getClasses()[0] is taken as ITelephony's stub class. A Binder with a null interface
            // under the descriptor "fake" is passed to ServiceManagerNative.asInterface to get a
            // service-manager object. The "phone" binder fetched from that object is wrapped by
            // the stub's asInterface, and endCall is invoked on it. Any exception along the chain
            // is caught and only logged.
            Class classTelephonyStub = classTelephony.getClasses()[0];
            Class classServiceManager = Class.forName("android.os.ServiceManager");
            Class classServiceManagerNative = Class.forName("android.os.ServiceManagerNative");
            Method getService = classServiceManager.getMethod("getService", String.class);
            Method tempInterfaceMethod = classServiceManagerNative.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = classTelephonyStub.getMethod("asInterface", IBinder.class);
            Object telephonyObject = serviceMethod.invoke(null, retbinder);
            Method callMethod = classTelephony.getMethod("endCall");
            callMethod.invoke(telephonyObject);
        } catch (Exception ex) { // Many things could go wrong with reflection calls
            LogHelper.e(TAG, "Error disconnectCall could not connect to telephony subsystem " + ex.getMessage());
        }
    }

    /**
     * ExternRequestProcessReceiver has an identical copy of this method with the same action and
     * the same PARAM1 key, so listeners see the same broadcast from either source.
     */
    private void sendLocalBroadcastForNativeCallConnected(Context ctx, String number) {
        Intent sendIntent =
                new Intent("kr.ne.pridania.service.action.NativeCallOutGoingAndConnected");
        // add data
        sendIntent.putExtra("PARAM1", number);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(sendIntent);
    }

}
