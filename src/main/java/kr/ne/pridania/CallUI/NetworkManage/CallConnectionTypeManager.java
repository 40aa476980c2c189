/*
 * Decides whether a call can go over the current data network and, for outgoing or incoming calls
 * on mobile data, waits for that network before starting the call service. Every check reads the
 * active network from ConnectivityManager through checkCurrentConnectionNetworkType, which returns
 * -1 when nothing is connected and otherwise the network's type constant. waitLTEConnection runs
 * CheckConnectionNetwork, which shows a connecting toast for outgoing calls and polls that check
 * off the main thread. On the main thread it then either reports failure with a toast and a local
 * broadcast, or starts VOIPService with a dial or incoming-call action. canSendAndReceiveCall and
 * checkConnectionTypeToastMessage give a one-shot answer and a matching toast.
 */
package kr.ne.pridania.CallUI.NetworkManage;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.ne.pridania.R;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;

public class CallConnectionTypeManager {
    private static final String TAG = CallConnectionTypeManager.class.getSimpleName();
    /**
     * Obtained once in the constructor and shared with the inner task, whose background thread
     * reads it through checkCurrentConnectionNetworkType.
     */
    private ConnectivityManager mConnectivity;
    private Context context;

    public CallConnectionTypeManager(Context context) {
        this.context = context;
        mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    }


    // Requesting Network가 Mobile Network일경우 Toast 없음, 그 외에는 안내 Toast 표시
    public void checkConnectionTypeToastMessage(int requestType) {
        // A mobile request is the one case with no toast; only the other branch calls show().
        if (requestType == ConnectivityManager.TYPE_MOBILE) {
            String message = context.getString(R.string.call_now_mobiledata_check_mobile_network);
        } else {
            String message = "";
            // TYPE_WIFI and -1 (no connection, as returned by checkCurrentConnectionNetworkType)
            // each select their own message before the toast below.
            if (requestType == ConnectivityManager.TYPE_WIFI) {
                message = context.getString(R.string.call_only_wifi_setting);
            } else if (requestType == -1) {
                message = context.getString(R.string.call_check_network);
            }

            // A failure to build or show the toast is logged and swallowed, so the caller carries
            // on regardless.
            try {
                LogHelper.d(TAG, "Toast checkConnectionTypeToastMessage requestType = " + requestType);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                LogHelper.e(TAG, "checkConnectionTypeToastMessage " + e.getMessage());
            }
        }
    }

    public void waitLTEConnection(final String callType, final String phoneNum, PridaniaRTC.RTCType rType) {
        LogHelper.e(TAG, "[waitLTEConnection] " +callType +" "+ phoneNum);
        // The requested type is fixed to TYPE_MOBILE, so the task succeeds only once the active
        // network is mobile data; a connected Wi-Fi network keeps it polling until timeout.
        CheckConnectionNetwork task = new CheckConnectionNetwork(context, ConnectivityManager.TYPE_MOBILE, callType, phoneNum, rType);
        task.execute();
    }


    /**
     * Inner (non-static) task, so it uses the outer class's checkCurrentConnectionNetworkType and
     * ConnectivityManager; onPreExecute and onPostExecute run on the main thread, doInBackground
     * on a worker. callType must not be null, since equals is called on it; only "send" and
     * "receive" start the service.
     */
    public class CheckConnectionNetwork extends AsyncTask<Void, Void, Integer> {
        private Context   context;
        private int       requestType;
        private String    callType;
        private String    phoneNum;
        private PridaniaRTC.RTCType rtcMode;

        /**
         * Kept so onPostExecute can cancel the connecting toast; stays null for anything other
         * than "send".
         */
        private Toast toast = null;


        public CheckConnectionNetwork(Context context,
                                      int requestType,
                                      String callType, String phoneNum,
                                      PridaniaRTC.RTCType rType) {
            this.context     = context;
            this.requestType = requestType;
            this.callType    = callType;
            this.phoneNum    = phoneNum;
            this.rtcMode = rType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LogHelper.d(TAG, "CheckConnectionNetwork onPreExecute" );
            if (callType.equals("send")) {
                // Call 을 거는 경우만 Toast 를 보여준다.
                LogHelper.d(TAG, "Toast call_connecting_network" );
                toast = Toast.makeText(context, R.string.call_connecting_network, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        // Wi-Fi network를 제외한 Network를 확인하는 Background Task
        // 10번 동안, 500ms 마다 request Network 를 체크한다.
        @Override
        protected Integer doInBackground(Void... params) {
            // Each pass checks first and sleeps after: pass 0 checks at 0 ms, pass 9 at about 4500
            // ms, then one more 500 ms sleep, so a timeout is reported after roughly 5000 ms.
            int connecting_wait_time = 500;
            for (int connecting_count = 0; connecting_count < 10; connecting_count++) {
                try {
                    if (checkCurrentConnectionNetworkType() == requestType) {
                        LogHelper.d(TAG, "CheckConnectionNetwork doInBackground >>>> Mobile network connected");
                        return 1;
                    } else {
                        // 0.5초 동안 대기하면서 Network Mobile Network 체크한다.
                        Thread.sleep(connecting_wait_time);
                        LogHelper.d(TAG, "CheckConnectionNetwork doInBackground >>>> wait = " + ((connecting_count + 1) * connecting_wait_time));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Null, not a number, is what onPostExecute reads as a timeout.
            return null;
        }

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);
            // Cancels the connecting toast whether or not the network arrived.
            if (toast != null) {
                toast.cancel();
            }

            if (i == null) {
                // 제한 시간 동안 연결을 하지 못함.
                LogHelper.e(TAG, "CheckConnectionNetwork unable to connect to network....");
                Toast.makeText(context, R.string.call_cannot_network_connect, Toast.LENGTH_SHORT).show();
                // Sent through LocalBroadcastManager, so only receivers registered with it inside
                // this app process get the failure.
                Intent in = new Intent("kr.ne.pridania.service.action.CannotConnectDataNetwork");
                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
            } else {
                if (callType.equals("send")) {
                    // Call 을 걸기 위한 경우.
                    LogHelper.d(TAG, "[onPostExecute] CheckConnectionNetwork >> ok call send...");
                    // Outgoing call: the service gets the number, false for PARAM2 and the RTC
                    // mode given to waitLTEConnection.
                    Intent startIntent = new Intent(context, VOIPService.class);
                    startIntent.setAction("kr.ne.pridania.service.action.DailCall");
                    startIntent.putExtra("kr.ne.pridania.service.extra.PARAM1", phoneNum);
                    startIntent.putExtra("kr.ne.pridania.service.extra.PARAM2", false);
                    startIntent.putExtra("kr.ne.pridania.service.extra.PARAM3", rtcMode);
                    context.startService(startIntent);  // call send 시작
                } else if (callType.equals("receive")) {
                    // Call 을 받기 위한 연결인 경우.
                    LogHelper.d(TAG, "[onPostExecute] CheckConnectionNetwork >> ok call receive...");
                    // Incoming call: only PARAM2 is sent; no number or RTC mode. Any callType
                    // other than "send" or "receive" starts nothing on success.
                    Intent startIntent = new Intent(context, VOIPService.class);
                    startIntent.setAction("kr.ne.pridania.service.action.IncommingCall");
                    startIntent.putExtra("kr.ne.pridania.service.extra.PARAM2", false);
                    context.startService(startIntent);  // call receive 시작
                }
            }
        }
    }



    /**
     * Returns -1 with no connected network, 1 when the connected type equals requestType, 0
     * otherwise; e.g. asking for TYPE_MOBILE while on Wi-Fi yields 0.
     */
    public int canSendAndReceiveCall(int requestType) {
        LogHelper.e(TAG, "[canSendAndReceiveCall] requestType = " + requestType);
        int connectedType = checkCurrentConnectionNetworkType();
        if (connectedType == -1) {
            LogHelper.e(TAG , "[canSendAndReceiveCall] no network");
            return -1;
        } else if (requestType == connectedType) {
            LogHelper.e(TAG , "[canSendAndReceiveCall] ok.. " + requestType);
            return 1;
        } else {
            LogHelper.e(TAG , "[canSendAndReceiveCall] no..." + requestType);
            return 0;
        }
    }



    public int checkCurrentConnectionNetworkType() {
        // A missing network and one that exists but is not connected both count as no network.
        NetworkInfo mNetworkInfo = mConnectivity.getActiveNetworkInfo();
        if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
            LogHelper.d(TAG, "[checkCurrentConnectionNetworkType] can not data call..");
            return -1;

        } else {
            if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                LogHelper.d(TAG, "[checkCurrentConnectionNetworkType] = TYPE_MOBILE");
            } else  if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                LogHelper.d(TAG, "[checkCurrentConnectionNetworkType] = TYPE_WIFI");
            } else {
                LogHelper.d(TAG, "[checkCurrentConnectionNetworkType] else =" + mNetworkInfo.getType());
            }
            // The raw type is returned even when it is neither mobile nor Wi-Fi, so callers match
            // it against whatever constant they requested.
            return mNetworkInfo.getType();
        }
    }
}
