/*
 * Runs CRM-triggered work on an IntentService worker thread: sending SMS and MMS, placing phone
 * calls, and reporting received or missed calls to the server. Static starters put an action and
 * extras into an Intent and call startService; onHandleIntent then dispatches each action to a
 * private handler. Each send first passes a gate chain: a uuid duplicate check,
 * CommUtil.isKoreaNetwork, and the CRM message preference. When
 * PermissionConst.check_uses_permission_in_manifest_for_namecard is true, the chain also checks
 * SMS permissions (SMS only) and today's sent count, read from the system sent-message providers.
 * A call this service places is saved in CRMSharedPreferences, so a later
 * checkCRMOutgoingCallNumber can match it once. MMS attachments are downloaded, copied into
 * Downloads, and passed as a Uri to an AttachDownloadInterface callback.
 */
package kr.ne.pridania.Service;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.format.DateUtils;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.CallUI.RequestCallSendCheckActivity;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardMsgInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSendManager;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CRMSettingFragment;
import kr.ne.pridania.MainMenuUI.Sms.MMS.MMSUtil;
import kr.ne.pridania.MainMenuUI.Sms.MMS.UriImage;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class CRMIntentService extends IntentService {
    /**
     * Action strings matched in onHandleIntent; the starter methods below set them, and an unknown
     * action is ignored.
     */
    public static final String ACTION_CRM_SEND_SMS = "CRMIntentService.ACTION_CRM_SEND_SMS";
    public static final String ACTION_CRM_SEND_MMS = "CRMIntentService.ACTION_CRM_SEND_MMS";
    public static final String ACTION_SEND_NATIVE_CALL = "CRMIntentService.ACTION_SEND_NATIVE_CALL";
    public static final String ACTION_RECEIVE_NATIVE_CALL = "CRMIntentService.ACTION_RECEIVE_NATIVE_CALL";
    public static final String ACTION_MISSED_NATIVE_CALL = "CRMIntentService.ACTION_MISSED_NATIVE_CALL";

    /**
     * Extra keys shared by the starters and onHandleIntent; both sides must use the same constants
     * or the handlers read nulls.
     */
    public static final String CRM_DEST_ADDRESS = "dest_address";
    public static final String CRM_MESSAGE = "message";
    public static final String CRM_MMS_TITLE = "title";
    public static final String CRM_UUID = "uuid";
    public static final String CRM_MMS_ATTACH1 = "attach1";
    /**
     * Daily cap on SMS, counting the recipients about to be sent to. For example, 298 sent today
     * plus 3 recipients gives 301 > 300, so the batch is refused. It is only enforced when the
     * namecard manifest check is true.
     */
    public static final int MAX_SEND_SMS_COUNT = 300;
    /**
     * Daily MMS cap, applied the same way: 48 sent today plus 3 recipients gives 51 > 50, so the
     * batch is refused.
     */
    public static final int MAX_SEND_MMS_COUNT = 50;
    private static final String TAG = CRMIntentService.class.getSimpleName();


    /**
     * The name passed to IntentService names its worker thread, where onHandleIntent runs one
     * queued intent at a time.
     */
    public CRMIntentService() {
        super("CRMIntentService");
        LogHelper.d(TAG, "CRMIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * Only packs the extras; every gate runs later on the worker thread, in sendSMS.
     */
    public static void startCRMSendSmsService(Context context, String dest_address, String message, String uuid) {
        LogHelper.d(TAG, "startCRMSendSmsService");
        Intent intent = new Intent(context, CRMIntentService.class);
        intent.setAction(ACTION_CRM_SEND_SMS);
        intent.putExtra(CRM_DEST_ADDRESS, dest_address);
        intent.putExtra(CRM_MESSAGE, message);
        intent.putExtra(CRM_UUID, uuid);
        context.startService(intent);
    }


    /**
     * Takes one of two paths. If the namecard manifest check is false, it runs on the caller's
     * thread: it applies the MMS gates, requires a jpg, jpeg or png extension (exact lowercase
     * comparison), downloads the file, and sends through CommUtil.sendNativeMMS. Otherwise it
     * queues ACTION_CRM_SEND_MMS, and sendMMS applies the gates on the worker thread.
     */
    public static void startCRMSendMmsService(final Context context, final String dest_address, final String title, final String message, final String uuid, final String attach1) {
        String TAG = CRMIntentService.class.getSimpleName();
        LogHelper.d(TAG, "startCRMSendMmsService");
        if(!PermissionConst.check_uses_permission_in_manifest_for_namecard(context)) {
            String ext = "";
            // The gates run before the extension test, so a non-image attachment still goes
            // through the uuid and count checks before it is rejected.
            if(!checkCanSendMms(context, dest_address, uuid)) return;
            ext = ChatUtils.Extension(attach1);
            if(!ext.equals("jpg") && !ext.equals("jpeg") && !ext.equals("png")){
                LogHelper.e(TAG, "no Image send to mms");
                return;
            }
            final String extend = ext;
            AttachDownloadInterface callback = new AttachDownloadInterface() {
                @Override
                public void notifyDownload(Uri imgUri) {
                    if(imgUri != null) {
                        LogHelper.d(TAG, "notifyDownload");
                        // Spaces are removed before splitting, so "0101, 0102" becomes
                        // ["0101","0102"].
                        String dest[] = dest_address.replaceAll(" ", "").split(",");
                        if(extend.equals("jpg") || extend.equals("jpeg") || extend.equals("png"))
                            CommUtil.sendNativeMMS(context, dest, title, message, imgUri);
                    }
                }
            };
            // The download result reaches the callback from the response handler's onSuccess or
            // onFailure.
            downloadAttach_sync(context, attach1, callback);
        }else{
            Intent intent = new Intent(context, CRMIntentService.class);
            intent.setAction(ACTION_CRM_SEND_MMS);
            intent.putExtra(CRM_DEST_ADDRESS, dest_address);
            intent.putExtra(CRM_MESSAGE, message);
            intent.putExtra(CRM_UUID, uuid);
            intent.putExtra(CRM_MMS_ATTACH1, attach1);
            intent.putExtra(CRM_MMS_TITLE, title);

            context.startService(intent);
        }

    }

    /**
     * The Bundle must carry user_id, user_number, send_call_number and uuid; checkSendNativeCall
     * and sendNativeCall read those keys.
     */
    public static void sendNativeCall(Context context, Bundle params) {
        LogHelper.d(TAG, "sendNativeCall");
        Intent intent = new Intent(context, CRMIntentService.class);
        intent.setAction(ACTION_SEND_NATIVE_CALL);
        intent.putExtra("params", params);
        context.startService(intent);
    }

    /**
     * Here "params" is a plain number string, reported to the server with request id 129.
     */
    public static void sendNativeCallReceive(Context context, String params) {
        LogHelper.d(TAG, "sendNativeCallReceive");
        Intent intent = new Intent(context, CRMIntentService.class);
        intent.setAction(ACTION_RECEIVE_NATIVE_CALL);
        intent.putExtra("params", params);
        context.startService(intent);
    }

    /**
     * Same as the received-call path, but reported with request id 130.
     */
    public static void sendNativeCallMissed(Context context, String params) {
        Intent intent = new Intent(context, CRMIntentService.class);
        intent.setAction(ACTION_MISSED_NATIVE_CALL);
        intent.putExtra("params", params);
        context.startService(intent);
    }

    /**
     * Single use: the saved number is cleared on every non-empty check, so a second check for the
     * same number returns false. A null or empty number returns false and leaves the saved value
     * alone. The comparison is exact, and the saved value is the form produced by
     * CommUtil.removeExtraStringInPhoneNumber, so the caller must pass that same form.
     */
    public static boolean checkCRMOutgoingCallNumber(Context context, String number) {
        if (number == null || number.isEmpty()) return false;

        String savedCRMSendCallNumber = CRMSharedPreferences.getCRMSendNativeCallNumber(context);
        LogHelper.d(TAG, "checkCRMOutgoingCallNumber savedCRMSendCallNumber : " + savedCRMSendCallNumber);
        boolean isCRM = number.equals(savedCRMSendCallNumber);
        CRMSharedPreferences.setCRMSendNativeCallNumber(context, "");
        return isCRM;
    }

    /**
     * Only logs the number; it starts no work.
     */
    public static void requestSendCheckCRMOutgoingCall(Context context, String number) {
        LogHelper.d(TAG, "requestSendCheckCRMOutgoingCall number : " + number);
    }


    /**
     * A null intent, or an action not listed here, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CRM_SEND_SMS.equals(action)) {
                final String dest_address = intent.getStringExtra(CRM_DEST_ADDRESS);
                final String message = intent.getStringExtra(CRM_MESSAGE);
                final String uuid = intent.getStringExtra(CRM_UUID);
                sendSMS(dest_address, message, uuid);
            }else if (ACTION_CRM_SEND_MMS.equals(action)) {
                final String dest_address = intent.getStringExtra(CRM_DEST_ADDRESS);
                final String message = intent.getStringExtra(CRM_MESSAGE);
                final String uuid = intent.getStringExtra(CRM_UUID);
                final String attach1 = intent.getStringExtra(CRM_MMS_ATTACH1);
                final String title = intent.getStringExtra(CRM_MMS_TITLE);
                sendMMS(dest_address, title, message, uuid, attach1);
            } else if (ACTION_SEND_NATIVE_CALL.equals(action)) {
                Bundle params = intent.getBundleExtra("params");
                sendNativeCall(params);
            } else if (ACTION_RECEIVE_NATIVE_CALL.equals(action)) {
                String number = intent.getStringExtra("params");
                requestReceiveNativeCall(number);
            } else if (ACTION_MISSED_NATIVE_CALL.equals(action)) {
                String number = intent.getStringExtra("params");
                requestSendNativeCallMissed(number);
            }
        }
    }

    /**
     * Validates the request, normalises the number, then places the call through CallUtil.
     */
    private void sendNativeCall(Bundle params) {
        if (!checkSendNativeCall(params)) return;
        String oNumber = params.getString("send_call_number", "");
        String send_number = CommUtil.removeExtraStringInPhoneNumber(oNumber);
        // The number can become empty after cleaning, for example when it held only separators;
        // nothing is dialled then.
        if (send_number.isEmpty()) {
            LogHelper.e(TAG, "checkSendNativeCall send_number is empty");
            return;
        }

        boolean result = CallUtil.sendCallByNativeCall(this, send_number);
        if (result) {
            LogHelper.d(TAG, "success sendNativeCall send_number : " + send_number);
            // Saved only after the call succeeds, so checkCRMOutgoingCallNumber matches only calls
            // that were actually placed.
            CRMSharedPreferences.setCRMSendNativeCallNumber(this, send_number);
        }
    }

    /**
     * Fetches a fresh access token first. On success it posts to_user_id, receive_number and
     * oauth_token through AsyncSettingsServerHttp under the given requestId. The token comes from
     * the FirebaseTokenManager singleton, not from the ftm argument. On failure it only logs.
     */
    private void sendNativeActionToWebClient(final int requestId, final String number) {
        RequestUtils.getNewAccessToken(this, new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean success, FirebaseTokenManager ftm) {
                if (success) {
                    DBManager dbManager = DBManager.getInstance(CRMIntentService.this);
                    UserInfo userInfo = dbManager.selectUserInfo();
                    SimpleArrayMap<String, String> arrayMap = new SimpleArrayMap<>();
                    arrayMap.put("to_user_id", userInfo.user_id);
                    arrayMap.put("receive_number", number);

                    arrayMap.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

                    AsyncSettingsServerHttp getTokenTask = new AsyncSettingsServerHttp(requestId, arrayMap);
                    getTokenTask.execute(new Void[0]);
                } else {
                    LogHelper.e(TAG, "CRMIntentService get Access token failed");
                }
            }
        }, TAG);
    }

    /**
     * Request id 129 marks a received call.
     */
    private void requestReceiveNativeCall(String oNumber) {
        LogHelper.d(TAG, "requestReceiveNativeCall : " + oNumber);
        sendNativeActionToWebClient(129, oNumber);
    }

    /**
     * Request id 130 marks a missed call.
     */
    private void requestSendNativeCallMissed(String oNumber) {
        LogHelper.d(TAG, "requestSendNativeCallMissed : " + oNumber);
        sendNativeActionToWebClient(130, oNumber);
    }

    /**
     * Uses the same validation as sendNativeCall, but instead of dialling it opens
     * RequestCallSendCheckActivity with the cleaned number and "from" set to TAG.
     */
    private void sendCRMSkyRTCAppCall(Bundle params) {
        if (!checkSendNativeCall(params)) return;
        String oNumber = params.getString("send_call_number", "");
        String send_number = CommUtil.removeExtraStringInPhoneNumber(oNumber);
        if (send_number.isEmpty()) {
            LogHelper.e(TAG, "checkSendNativeCall send_number is empty");
            return;
        }

        Intent postIntent = new Intent(this, RequestCallSendCheckActivity.class);
        postIntent.putExtra("number", send_number);

        postIntent.putExtra("from", TAG);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        postIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(postIntent);
    }

    /**
     * Checks run in this order: rcc_use must be "MP", user_id must match the stored user,
     * user_number must equal user_sip_id, CALL_PHONE must be granted, and the uuid must be new.
     * Any exception, such as null params or a null stored field, returns false.
     */
    private boolean checkSendNativeCall(Bundle params) {
        try {
            DBManager dbManager = DBManager.getInstance(this);
            UserInfo userInfo = dbManager.selectUserInfo();
            if (!"MP".equals(userInfo.rcc_use)) {
                LogHelper.e(TAG, "checkSendNativeCall rcc_use fail : " + userInfo.rcc_use);
                return false;
            }
            String user_id = params.getString("user_id", "");
            if (!userInfo.user_id.equals(user_id)) {
                LogHelper.e(TAG, "checkSendNativeCall user_id fail : " + user_id);
                return false;
            }
            String user_number = params.getString("user_number", "");
            if (!userInfo.user_sip_id.equals(user_number)) {
                LogHelper.e(TAG, "checkSendNativeCall user_number fail : " + user_number);
                return false;
            }

            // The permission is only required when the manifest declares CALL_PHONE; if it is not
            // declared, this check passes.
            if (PermissionConst.check_uses_permission_in_manifest(this, Manifest.permission.CALL_PHONE) &&
                    ActivityCompat.checkSelfPermission(CRMIntentService.this,
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                LogHelper.e(TAG, "checkSendNativeCall CALL_PHONE fail");
                return false;
            }

            // UUID 중복 호출 체크
            String uuid = params.getString("uuid", "");
            // A true result means this uuid was seen before, so the request is treated as a repeat
            // and refused.
            if (CommUtil.checkExistedAndInsertUUID(this, uuid))
                return false;

        } catch (Exception e) {
            LogHelper.e(TAG, "Err checkSendNativeCall " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * In the native path the whole recipient array goes to CommUtil.sendNativeSMS. In the other
     * path each recipient is trimmed and gets its own sending thread.
     */
    private void sendSMS(final String dest_address, final String message, String uuid) {
        if (!checkCanSendSms(dest_address, uuid)) return;

        // The split does not trim, so "0101, 0102" gives ["0101"," 0102"]; only the per-thread
        // path trims. Trailing empty entries are dropped by String.split.
        String dest[] = dest_address.split(",");
        if (dest != null && dest.length > 0) {
            if(!PermissionConst.check_uses_permission_in_manifest_for_namecard(this)) {
                CommUtil.sendNativeSMS(this, dest, message);
            }else {
                for (String dd : dest) {
                    final String d = dd.trim();
                    sendSmsThread(d, message);
                }
            }
        }
    }

    /**
     * Each recipient gets a separate thread. divideMessage splits long text into parts, and
     * sendMultipartTextMessage sends them with null sent and delivery intents, so no result is
     * reported back. Exceptions are only logged.
     */
    private void sendSmsThread(final String dest_address, final String message) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    ArrayList<String> messageArray = smsManager.divideMessage(message);
                    smsManager.sendMultipartTextMessage(dest_address,
                            null, messageArray, null, null);
                    LogHelper.d(TAG, "sendSmsThread dest_address = " + dest_address);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error sendSmsThread " + e.getMessage());
                }
            }
        });
        th.start();

    }

    /**
     * Gate order is uuid, network, then SMS permissions (namecard path only), the CRM message
     * preference, and the daily count (namecard path only). The first failure returns false.
     */
    private boolean checkCanSendSms(String dest_address, String uuid) {
        // UUID 중복 호출 체크
        if (CommUtil.checkExistedAndInsertUUID(this, uuid))
            return false;

        if (!CommUtil.isKoreaNetwork(this)) {
            LogHelper.d(TAG, "checkCanSendMms isKoreaNetwork fail");
            return false;
        }

        boolean native_sms_on = PermissionConst.check_uses_permission_in_manifest_for_namecard(this);
        // -1 from checkSMSPermissions means every permission is granted.
        if (native_sms_on && checkSMSPermissions() != -1) {
            LogHelper.d(TAG, "checkCanSendSms checkSMSPermissions fail");
            return false;
        }

        // 메시지 발송체크
        if (!SharedPreferenceManager.getCRMSendMessagePreference(CRMIntentService.this)) {
            LogHelper.d(TAG, "checkCanSendSms crm_sms_on false");
            return false;
        }

        if(native_sms_on) {
            // 오늘 발송 건수 제한 체크
            if (!checkSMSSentCount(dest_address))
            {
                LogHelper.d(TAG, "checkCanSendSms checkSMSSentCount false");
                return false;
            }
        }
        LogHelper.d(TAG, "checkCanSendSms all ok");
        return true;
    }

    /**
     * Returns the index of the first missing permission in
     * CRMSettingFragment.REQUEST_SMS_PERMISSIONS, or -1 when all are granted. If the second entry
     * is denied, it returns 1. Below API 23, install-time grants apply and it returns -1 without
     * checking.
     */
    private int checkSMSPermissions() {
        int result;
        int index = 0;
        int resultidx = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String str : CRMSettingFragment.REQUEST_SMS_PERMISSIONS) {
                result = ContextCompat.checkSelfPermission(this, str);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    LogHelper.e(TAG, "checkSMSPermissions permission fail = " + str);
                    return index;
                }
                index++;
            }
            LogHelper.d(TAG, "checkSMSPermissions is OK");
        }
        return resultidx;
    }

    /**
     * Reads every row of the system sent-SMS provider and counts the rows whose date falls today
     * in local time. It then adds the number of comma-separated recipients and refuses if the
     * total exceeds 300. Any exception returns false, which blocks the send.
     */
    private boolean checkSMSSentCount(String dest_address) {
        Cursor sentCursor = null;
        int sentSmsCnt = 0;
        try {
            Uri smsUri = Uri.parse("content://sms/sent");
            sentCursor = getContentResolver().query(smsUri, null, null, null, null);

            // The query itself uses a null projection and so returns all columns; this array only
            // supplies the column names looked up below.
            String[] projection = {Telephony.Sms.ADDRESS, Telephony.Sms.PERSON, Telephony.Sms.DATE, Telephony.Sms.BODY, Telephony.Sms.TYPE};

            if (sentCursor != null && sentCursor.getCount() > 0) {
                String cntt = Integer.toString(sentCursor.getCount());
                LogHelper.e(TAG, "total sms sent counut = " + cntt);


                while (sentCursor.moveToNext()) {
                    // SMS dates are in milliseconds, which is the unit DateUtils.isToday expects.
                    long time = sentCursor.getLong(sentCursor.getColumnIndex(projection[2]));
                    boolean today = DateUtils.isToday(time);
                    if (today) {
                        sentSmsCnt++;
                    }
                }
            }
        } catch (Exception err) {
            LogHelper.e(TAG, "error checkSMSSentCount " + err.getMessage());
            return false;
        } finally {
            if (sentCursor != null) {
                sentCursor.close();
            }
        }
        LogHelper.e(TAG, "today sentSmsCnt = " + sentSmsCnt);
        String[] dest = dest_address.split(",");
        // "a,b,c" counts as 3. With 297 sent today the total is 300, which is allowed; with 298 it
        // is 301, which is refused.
        int dest_cnt = dest != null ? dest.length : 0;
        if (sentSmsCnt + dest_cnt > MAX_SEND_SMS_COUNT) {
            LogHelper.d(TAG, "sentSmsCnt + dest_cnt > MAX_SEND_SMS_COUNT");
            return false;
        }
        return true;
    }


    /**
     * Receives the stored attachment's Uri, or null when the download or copy failed.
     */
    interface AttachDownloadInterface {
         void notifyDownload(Uri imgUri);
    }

    /**
     * Runs on the worker thread. After the gates it downloads the attachment, shrinks it to bytes,
     * fills a NameCardMsgInfo and sends it through NameCardSendManager. Nothing is sent if the
     * download or conversion yields nothing.
     */
    private void sendMMS(final String dest_address, final String title, final String message, String uuid, final String attach1) {
        // UUID 중복 호출 체크
        if (!checkCanSendMms(this, dest_address, uuid)) return;

        // Only API 23 to 28 need the runtime storage permission, because there the attachment is
        // written straight into the public Downloads folder. API 29 and up use the CommUtil save
        // helper instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 29) {
            if (ContextCompat.checkSelfPermission(CRMIntentService.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                LogHelper.e(TAG, "sendMMS permission not granted - " + android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        AttachDownloadInterface callback = new AttachDownloadInterface() {
            @Override
            public void notifyDownload(Uri imgUri) {
                if(imgUri != null) {
                    LogHelper.d(TAG, "notifyDownload");
                    byte[] imageBytes = convertImageForMMS(imgUri);
                    if (imageBytes != null && imageBytes.length > 0) {
                        LogHelper.d(TAG, "notifyDownload imageBytes ok");
                        NameCardMsgInfo msgInfo = new NameCardMsgInfo();
                        // A null or empty title becomes "sent from " plus the stored SMS display
                        // name.
                        if (title == null || title.isEmpty())
                            msgInfo.title = "sent from " + SharedPreferenceManager.getMySmsDN(CRMIntentService.this);
                        else
                            msgInfo.title = title;
                        msgInfo.message = message;
                        msgInfo.nameCardImg = imageBytes;

                        String dest[] = dest_address.replaceAll(" ", "").split(",");

                        requestSendMMS(dest, msgInfo);
                    }
                }
            }
        };
        downloadAttach(attach1, callback);
    }

    /**
     * Static so that the caller-thread path in startCRMSendMmsService can use it. Gate order is
     * uuid, network, CRM message preference, then the daily MMS count when the namecard manifest
     * check is true. Unlike the SMS gates, there is no permission check here.
     */
    private static boolean checkCanSendMms(Context context, String dest_address, String uuid) {
        // UUID 중복 호출 체크
        if (CommUtil.checkExistedAndInsertUUID(context, uuid))
            return false;

        if (!CommUtil.isKoreaNetwork(context)) {
            LogHelper.d(TAG, "checkCanSendMms isKoreaNetwork fail");
            return false;
        }
        // 메시지 체크
        if (!SharedPreferenceManager.getCRMSendMessagePreference(context)) {
            LogHelper.d(TAG, "checkCanSendMms crm_sms_on false");
            return false;
        }
        if (PermissionConst.check_uses_permission_in_manifest_for_namecard(context)) {
            // 오늘 발송 건수 제한 체크
            if (!checkMMSSentCount(context, dest_address))
            {
                LogHelper.d(TAG, "checkCanSendMms checkSMSSentCount false");
                return false;
            }

        }

        LogHelper.d(TAG, "checkCanSendMms all ok");
        return true;
    }

    /**
     * Counts today's rows in the system sent-MMS provider, adds the recipient count, and refuses
     * above 50. Any exception returns false.
     */
    private static boolean checkMMSSentCount(Context context, String dest_address) {
        Cursor sentCursor = null;
        int sentMMSCnt = 0;
        try {
            Uri mmsUri = Uri.parse("content://mms/sent");
            sentCursor = context.getContentResolver().query(mmsUri,
                    null,
                    null,
                    null,
                    null);

            String[] projection = {Telephony.Mms.DATE};
            if (sentCursor != null && sentCursor.getCount() > 0) {
                String cntt = Integer.toString(sentCursor.getCount());
                LogHelper.e(TAG, "total mms sent counut = " + cntt);

                while (sentCursor.moveToNext()) {
                    long time = sentCursor.getLong(sentCursor.getColumnIndex(projection[0]));
                    // MMS date is stored in seconds
                    boolean today = DateUtils.isToday(time * 1000);
                    if (today) {
                        sentMMSCnt++;
                    }
                }
            }
        } catch (Exception err) {
            LogHelper.e(TAG, "error checkMMSSentCount " + err.getMessage());
            return false;
        } finally {
            if (sentCursor != null) {
                sentCursor.close();
            }
        }
        LogHelper.e(TAG, "today sentMMSCnt = " + sentMMSCnt);
        String[] dest = dest_address.split(",");
        int dest_cnt = dest != null ? dest.length : 0;
        if (sentMMSCnt + dest_cnt > MAX_SEND_MMS_COUNT) {
            LogHelper.d(TAG, "checkMMSSentCount + dest_cnt > MAX_SEND_MMS_COUNT");
            return false;
        }
        return true;
    }

    /**
     * A static twin of downloadAttach that uses the given Context. It requests MMS_UPLOAD_URL plus
     * attach1, with oauth_token as a parameter.
     */
    private static void downloadAttach_sync(final Context context, final String attach1, final AttachDownloadInterface callback) {
        RequestParams params = new RequestParams();
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        LogHelper.d(TAG, "attach1 = " + attach1);

        HttpRequestFromLib.sync_get(ServerAddress.MMS_UPLOAD_URL + attach1, params,
                new FileAsyncHttpResponseHandler(context) {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, File file) {
                        LogHelper.e(TAG, "downloadAttach onFailure = " + statusCode);

                        callback.notifyDownload(null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        LogHelper.e(TAG, "downloadAttach onSuccess " + statusCode);
                        // On API 29 and up, CommUtil removes any earlier copy and stores the new
                        // one. An exception here is only logged, and the callback is not invoked.
                        if(Build.VERSION.SDK_INT >= 29) {
                            try {
                                CommUtil.deleteFileInDownloadFolderOverQS(context.getApplicationContext(),attach1);
                                Uri imgUri = CommUtil.saveDownloadFileOverQOS(context.getApplicationContext(),file,attach1);
                                callback.notifyDownload(imgUri);
                            } catch (Exception err){
                                LogHelper.e(TAG, "download error = " + err.getMessage());
                            }
                        }
                        else {
                            try {
                                File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                File imgFile = new File(download, attach1);
                                // Checked before the delete and the write, so a name such as
                                // "../a.png" can neither remove nor create a file outside
                                // Downloads.
                                if (!isInsideFolder(download, imgFile)) {
                                    throw new IOException("attachment path outside download folder");
                                }

                                if (imgFile.exists()) {
                                    LogHelper.d(TAG, attach1 + " existed...");
                                    imgFile.delete();
                                }

                                FileChannel src = new FileInputStream(file).getChannel();
                                FileChannel dest = new FileOutputStream(imgFile).getChannel();
                                // Transferring from position 0 for src.size() bytes copies the
                                // whole downloaded temp file.
                                dest.transferFrom(src, 0, src.size());
                                src.close();
                                dest.close();
                                String downloadedPath = imgFile.getAbsolutePath();
                                LogHelper.e(TAG, "downloadAttach downloadedPath = " + downloadedPath);

                                // The authority must match the provider declared in the manifest,
                                // or getUriForFile throws and the callback receives null.
                                Uri imgUri = FileProvider.getUriForFile(
                                        context,
                                        context.getPackageName() + ".GenericFileProvider", imgFile);

                                callback.notifyDownload(imgUri);
                            } catch (Exception err){
                                callback.notifyDownload(null);
                            }
                        }
                    }
                });
    }


    /**
     * Same flow as downloadAttach_sync, but uses the service's own context; sendMMS is the caller.
     */
    private void downloadAttach(String attach1, final AttachDownloadInterface callback) {
        RequestParams params = new RequestParams();
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        LogHelper.d(TAG, "attach1 = " + attach1);

        HttpRequestFromLib.sync_get(ServerAddress.MMS_UPLOAD_URL + attach1, params, new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, File file) {
                LogHelper.e(TAG, "downloadAttach onFailure = " + statusCode);
                callback.notifyDownload(null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                LogHelper.e(TAG, "downloadAttach onSuccess " + statusCode);
                // On API 29 and up a failure is only logged, and the callback is not invoked.
                if(Build.VERSION.SDK_INT >= 29) {
                    try {
                        CommUtil.deleteFileInDownloadFolderOverQS(getApplicationContext(),attach1);
                        Uri imgUri = CommUtil.saveDownloadFileOverQOS(getApplicationContext(),file,attach1);
                        callback.notifyDownload(imgUri);
                    } catch (Exception err){
                        LogHelper.e(TAG, "download error = " + err.getMessage());
                    }
                }else {
                    try {
                        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File imgFile = new File(download, attach1);
                        // Rejects names that resolve outside Downloads before anything is deleted
                        // or written there.
                        if (!isInsideFolder(download, imgFile)) {
                            throw new IOException("attachment path outside download folder");
                        }

                        if (imgFile.exists()) {
                            LogHelper.d(TAG, attach1 + " existed...");
                            imgFile.delete();
                        }

                        FileChannel src = new FileInputStream(file).getChannel();
                        FileChannel dest = new FileOutputStream(imgFile).getChannel();
                        dest.transferFrom(src, 0, src.size());
                        src.close();
                        dest.close();
                        String downloadedPath = imgFile.getAbsolutePath();
                        LogHelper.e(TAG, "downloadAttach downloadedPath = " + downloadedPath);

                        // Built from the application context with the ".GenericFileProvider"
                        // authority; any exception in this block sends null to the callback.
                        Uri imgUri = FileProvider.getUriForFile(
                                getApplicationContext(),
                                getApplicationContext().getPackageName() + ".GenericFileProvider", imgFile);

                        callback.notifyDownload(imgUri);
                    } catch (Exception err) {
                        callback.notifyDownload(null);
                    }
                }
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links. With base /sdcard/Download, the name
     * "../a.png" resolves to /sdcard/a.png, so the result is false. The trailing separator stops a
     * sibling such as /sdcard/Download2 from passing, and the base folder itself also returns
     * false.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    /**
     * Resizes the image to at most 1280x1280 and to at most MMSUtil.MAX_MESSAGE_SIZE minus 5000
     * bytes. Any exception returns null, and sendMMS then skips the send.
     */
    private byte[] convertImageForMMS(Uri uri) {
        byte[] imageBytes;
        try {
            UriImage image = new UriImage(this, uri);
            image.getHeight();
            image.getWidth();
            imageBytes = image.getResizedImageData(image.getWidth(), image.getHeight(), 1280, 1280, MMSUtil.MAX_MESSAGE_SIZE - 5000);
            return imageBytes;
        } catch (Exception err) {
            LogHelper.e(TAG, "error convertImageForMMS = " + err);
            return null;
        }
    }

    /**
     * Creates a new NameCardSendManager for each send and hands it the recipients and the message.
     */
    private void requestSendMMS(String dest_address[], NameCardMsgInfo msgInfo) {
        LogHelper.d(TAG, "requestSendMMS");
        NameCardSendManager sendManager = new NameCardSendManager(this);
        sendManager.sendNameCardMessage(dest_address, msgInfo);
    }


    /**
     * A private preference file (mode 0 is MODE_PRIVATE) holding the number of the last call this
     * service placed, until checkCRMOutgoingCallNumber consumes it.
     */
    public static class CRMSharedPreferences {
        private static final String PREF_CRM = "pref_crm";
        private static final String SEND_NATIVE_CALL_NUMBER = "send_native_call_number";

        private static SharedPreferences getPrefs(Context context) {
            return context.getSharedPreferences(PREF_CRM, 0);
        }

        public static void setCRMSendNativeCallNumber(Context context, String send_number) {
            SharedPreferences prefs = getPrefs(context);
            // apply() writes to disk asynchronously, but later reads in the same process see the
            // new value at once.
            prefs.edit().putString(SEND_NATIVE_CALL_NUMBER, send_number).apply();
        }

        public static String getCRMSendNativeCallNumber(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // The default is "", and the checker also resets to "". Since the checker returns
            // early for empty numbers, "" never counts as a match.
            return prefs.getString(SEND_NATIVE_CALL_NUMBER, "");
        }
    }

}
