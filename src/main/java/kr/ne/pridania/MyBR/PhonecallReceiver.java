package kr.ne.pridania.MyBR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Date;

import kr.ne.pridania.aar.LogHelper;

/**
 * Turns PHONE_STATE and NEW_OUTGOING_CALL broadcasts into call events. State lives in static
 * fields because each broadcast may reach a new receiver instance.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    private static final String TAG = PhonecallReceiver.class.getSimpleName();

    /**
     * Persists across broadcasts and decides whether IDLE means missed, incoming ended or outgoing
     * ended. It is public, so other code can read or change it.
     */
    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;  //because the passed incoming is only valid in ringing


    @Override
    public void onReceive(Context context, Intent intent) {
        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if(intent == null || intent.getExtras() == null) {
            LogHelper.e(TAG, "onReceive intent is null");
            return;
        }

        // Any exception, such as a missing state extra, is caught and logged, and the broadcast is
        // then ignored.
        try {
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
                LogHelper.d(TAG, "NEW_OUTGOING_CALL savedNumber = " + savedNumber);
            } else {
                String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                // An unrecognised state string leaves 0, which equals CALL_STATE_IDLE.
                int state = 0;
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                    LogHelper.d(TAG, "CALL_STATE_IDLE");
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                    LogHelper.d(TAG, "EXTRA_STATE_OFFHOOK");
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                    LogHelper.d(TAG, "CALL_STATE_RINGING");
                }

                // From Android 9 the phone-state broadcast can arrive twice per change, once
                // without the number. The Pie path takes the number from each delivery instead of
                // savedNumber.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    onCallStateChangedFromPie(context, state, incomingNumber);
                } else {
                    onCallStateChanged(context, state, incomingNumber);
                }
            }
        } catch(Exception e) {
            LogHelper.e(TAG, "onReceive " + e.getMessage());
        }
    }

    //Derived classes should override these to respond to specific events of interest
    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    //Deals with actual events
    public void onCallStateChangedFromPie(Context context, int state, String number) {
        // Dropping null-number deliveries keeps each transition from firing twice. This path has
        // no same-state check.
        if (number == null) return;

        // 0 : call idle
        // 1 : call_state_ringing
        // 2 : call_state_offhook

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                onIncomingCallReceived(context, number, callStartTime);
                break;
            // OFFHOOK right after RINGING is an answered incoming call. From any other state it is
            // treated as an outgoing call start.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, number, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, number, callStartTime);
                }

                break;
            // IDLE straight after RINGING is a miss, otherwise isIncoming picks the end event.
            // callStartTime is null if no RINGING or OFFHOOK was seen in this process.
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle- this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, number, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, number, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, number, callStartTime, new Date());
                }
                break;
        }
        // Updated only after dispatch, so the checks above compare against the previous state.
        lastState = state;
    }

    public void onCallStateChanged(Context context, int state, String number) {
        // Before Android 9, repeated broadcasts for an unchanged state are dropped here.
        if (lastState == state) {     // Test if there is a change in states
            return;
        }

        // 0 : call idle
        // 1 : call_state_ringing
        // 2 : call_state_offhook
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                // The incoming number comes only with RINGING, so it is kept for the later OFFHOOK
                // and IDLE events. Outgoing numbers come from NEW_OUTGOING_CALL.
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle- this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        lastState = state;
    }
}
