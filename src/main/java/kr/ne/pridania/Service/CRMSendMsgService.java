/*
 * Sends CRM text and picture messages from the device when the service is started with one of its
 * two action Intents. onStartCommand hands each Intent to onHandleIntent, which reads the extras
 * and routes to sendSMS or sendMMS. Each path first passes a gate: a uuid duplicate check, a
 * Korean network check, the user's CRM preference and a daily sent-count limit, plus SMS
 * permissions for SMS only. SMS are then sent per recipient on separate threads. MMS first
 * download the attachment from the server, copy it into the public Downloads folder, resize it to
 * bytes and pass all recipients to NameCardSendManager in one call.
 */
package kr.ne.pridania.Service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardMsgInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSendManager;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CRMSettingFragment;
import kr.ne.pridania.MainMenuUI.Sms.MMS.MMSUtil;
import kr.ne.pridania.MainMenuUI.Sms.MMS.UriImage;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * CRM service로 발송된 SMS, MMS를 처리하는 Service
 * 외부에서 Service를 시작하는 static method는 지원되지 않는다.
 */
public class CRMSendMsgService extends Service {

    /**
     * Compared against today's sent count plus the recipients in one request, and the whole
     * request is refused when the sum exceeds it: 298 sent today with 3 recipients gives 301 and
     * is refused, while 297 with 3 gives exactly 300 and passes.
     */
    public static final int MAX_SEND_SMS_COUNT = 300;   //하루에 300건 이내로 보내기위해
    /**
     * The two action strings select the branch in onHandleIntent, and an Intent with any other
     * action is ignored.
     */
    public static final String ACTION_CRM_SEND_SMS = "CRMSendMsgService.ACTION_CRM_SEND_SMS";
    public static final String ACTION_CRM_SEND_MMS = "CRMSendMsgService.ACTION_CRM_SEND_MMS";
    /**
     * Extra keys read in onHandleIntent: dest_address holds comma-separated numbers, and attach1
     * is both appended to the download URL and used as the file name in Downloads.
     */
    public static final String CRM_UUID = "uuid";
    public static final String CRM_DEST_ADDRESS = "dest_address";
    public static final String CRM_MESSAGE = "message";
    public static final String CRM_MMS_TITLE = "title";
    public static final String CRM_MMS_ATTACH1 = "attach1";

    /**
     * Same rule as the SMS cap, so 48 MMS sent today plus 3 recipients gives 51 and refuses the
     * request.
     */
    public static final int MAX_SEND_MMS_COUNT = 50;  //하루에 50건 이내로 보내기위해

    private static final String TAG = CRMSendMsgService.class.getSimpleName();

    /**
     * 지원하지 않는 method로 항상 IllegalArgumentException을 던진다.
     *
     * @param destAddress 목적지 번호들(콤마로 구분되어져 있다.)
     * @param message     보내려는 문자
     * @param uuid        고유번호
     */
    public static void startCRMSendSmsService(Context context, String destAddress, String message, String uuid) {
        // Always throws, so a caller has to build the Intent itself from the action and extra
        // constants above.
        throw new IllegalArgumentException("startCRMSendSmsService not supported.");
    }

    /**
     * 지원하지 않는 method로 항상 IllegalArgumentException을 던진다.
     *
     * @param dest_address 목적지 번호들(콤마로 구분되어져 있다.)
     * @param title        문자 제목
     * @param message      보내려는 문자
     * @param uuid         고유번호
     * @param attach1      image url
     */
    public static void startCRMSendMmsService(Context context, String dest_address, String title, String message, String uuid, String attach1) {
        // Always throws, like the SMS starter.
        throw new IllegalArgumentException("startCRMSendMmsService not supported.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, TAG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service works only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Intent is handled on the thread that calls onStartCommand, which for a Service is
        // the main thread; only the SMS sending and the attachment download leave it.
        onHandleIntent(intent);
        // With START_STICKY the system may recreate the service and deliver a null Intent, which
        // onHandleIntent skips.
        return START_STICKY;
    }

    private void onHandleIntent(Intent intent) {
        LogHelper.d(TAG, "onHandleIntent");
        // A null Intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            LogHelper.d(TAG, "onHandleIntent " + " = " + action);
            if (ACTION_CRM_SEND_SMS.equals(action)) {
                String dest_address = intent.getStringExtra(CRM_DEST_ADDRESS);
                String message = intent.getStringExtra(CRM_MESSAGE);
                String uuid = intent.getStringExtra(CRM_UUID);
                sendSMS(dest_address, message, uuid);
            } else if (ACTION_CRM_SEND_MMS.equals(action)) {
                String dest_address = intent.getStringExtra(CRM_DEST_ADDRESS);
                String message = intent.getStringExtra(CRM_MESSAGE);
                String uuid = intent.getStringExtra(CRM_UUID);
                String attach1 = intent.getStringExtra(CRM_MMS_ATTACH1);
                String title = intent.getStringExtra(CRM_MMS_TITLE);
                sendMMS(dest_address, title, message, uuid, attach1);
            }
        }
    }

    private void sendSMS(String dest_address, String message, String uuid) {
        // The gate runs before any sending, so a refused request sends to no one at all.
        if (!checkCanSendSms(dest_address, uuid)) {
            return;
        }

        // Each comma-separated entry is trimmed and sent on its own; String.split drops trailing
        // empty strings, so "a,b," yields two destinations.
        String[] dests = dest_address.split(",");
        if (dests != null && dests.length > 0) {
            for (String dest : dests) {
                sendSmsThread(dest.trim(), message);
            }
        }
    }

    private void sendMMS(final String dest_address, final String title, final String message, final String uuid, final String attach1) {
        // The storage permission is checked only after this gate has run.
        if (!checkCanSendMms(dest_address, uuid)) {
            return;
        }

        // The download is copied into the public Downloads directory, which needs this permission
        // from Android M on; below M it is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(CRMSendMsgService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                LogHelper.e(TAG, "sendMMS permission not granted - " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        // The download is asynchronous, so everything after it runs in this callback once the file
        // is saved or has failed.
        downloadAttach(attach1, new AttachDownloadInterface() {
            @Override
            public void notifyDownload(String imagePath) {
                // A null path means the request failed, the name was rejected or the copy threw;
                // then nothing is sent.
                if (imagePath != null) {
                    LogHelper.d(TAG, "notifyDownload");
                    File img = new File(imagePath);
                    // Null from a resize error and an empty array are both skipped without
                    // sending.
                    byte[] imgBt = convertImageForMMS(Uri.fromFile(img));
                    if (imgBt != null && imgBt.length > 0) {
                        LogHelper.d(TAG, "notifyDownload imageBytes ok");
                        NameCardMsgInfo nm = new NameCardMsgInfo();
                        // Without a title, one is built from "sent from " and the stored SMS
                        // display name.
                        if (title == null || title.isEmpty()) {
                            nm.title = "sent from " + SharedPreferenceManager.getMySmsDN(CRMSendMsgService.this);
                        } else {
                            nm.title = title;
                        }
                        nm.message = message;
                        nm.nameCardImg = imgBt;
                        // Unlike the SMS path, all spaces are removed before splitting, and every
                        // recipient goes to the sender in a single call.
                        String[] dests = dest_address.replaceAll(" ", "").split(",");
                        requestSendMMS(dests, nm);
                    }
                }
            }
        });
    }

    private void requestSendMMS(String[] recipients, NameCardMsgInfo nameCardInfo) {
        LogHelper.d(TAG, "requestSendMMS");
        // A new NameCardSendManager is created for each request.
        NameCardSendManager nss = new NameCardSendManager(CRMSendMsgService.this);
        nss.sendNameCardMessage(recipients, nameCardInfo);
    }

    /**
     * Receives the absolute path of the local copy, or null on any failure.
     */
    interface AttachDownloadInterface {
        void notifyDownload(String savedImagePath);
    }

    private byte[] convertImageForMMS(Uri imageUri) {
        try {
            UriImage uImage = new UriImage(this, imageUri);
            int mLength = uImage.getHeight();
            int mWidth = uImage.getWidth();
            // Scales to fit within 1280 by 1280 and within a byte budget 5000 below
            // MMSUtil.MAX_MESSAGE_SIZE; UriImage errors are caught and give null.
            return uImage.getResizedImageData(mWidth, mLength, 1280, 1280, MMSUtil.MAX_MESSAGE_SIZE - 5000);
        } catch (Exception e) {
            LogHelper.e(TAG, "error convertImageForMMS = " + e);
            return null;
        }
    }

    private void downloadAttach(final String attach1, final AttachDownloadInterface callback) {
        RequestParams argument = new RequestParams();
        // The current access token is added as the oauth_token request parameter.
        argument.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        LogHelper.d(TAG, "attach1 = " + attach1);
        // attach1 is appended unchanged to MMS_UPLOAD_URL, and the handler writes the response
        // body to a temporary file that onSuccess then copies.
        HttpRequestFromLib.get(ServerAddress.MMS_UPLOAD_URL + attach1, argument, new FileAsyncHttpResponseHandler(CRMSendMsgService.this) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                LogHelper.e(TAG, "downloadAttach onSuccess " + statusCode);
                try {
                    String downloadedPath;
                    File directRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // attach1 is used as a relative path under Downloads, so it may contain
                    // separators.
                    File previousFile = new File(directRoot, attach1);
                    // The canonical check rejects names that resolve outside Downloads: "../a.jpg"
                    // lands in the parent directory and fails, and the callback gets null.
                    if (!isInsideDirectory(directRoot, previousFile)) {
                        LogHelper.e(TAG, "downloadAttach invalid attach name");
                        callback.notifyDownload(null);
                        return;
                    }
                    // An older file with the same name is replaced by the new download.
                    if (previousFile.exists()) {
                        LogHelper.d(TAG, attach1 + " existed...");
                        previousFile.delete();
                    }
                    FileChannel src = new FileInputStream(file).getChannel();
                    FileChannel dest = new FileOutputStream(previousFile).getChannel();
                    // Copies the whole temporary file, from position 0 for src.size() bytes, into
                    // the file under Downloads.
                    dest.transferFrom(src, 0, src.size());
                    src.close();
                    dest.close();
                    downloadedPath = previousFile.getAbsolutePath();
                    LogHelper.e(TAG, "downloadAttach downloadedPath = " + downloadedPath);
                    callback.notifyDownload(downloadedPath);

                } catch (Exception e) {
                    callback.notifyDownload(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                LogHelper.e(TAG, "downloadAttach onFailure = " + statusCode);
                // HTTP failure also reports null, so the callback is called once on every path.
                callback.notifyDownload(null);
            }
        });
    }

    /**
     * Returns true only when the file lies strictly below dir. The separator is appended so that a
     * sibling such as "/Download2/x" does not match the prefix "/Download", and dir itself also
     * fails.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * checkCanSendSms()는 보낼수 있는지 없는지를 판단해주는 method이다.
     *
     * @return true or false
     */
    private boolean checkCanSendSms(String address, String uuid) {
        // The uuid check comes first, so a repeated uuid ends the request before any other check
        // and without a log line.
        if (CommUtil.checkExistedAndInsertUUID(CRMSendMsgService.this, uuid)) {
            return false;
        }

        if (!CommUtil.isKoreaNetwork(CRMSendMsgService.this)) {
            LogHelper.d(TAG, "checkCanSendMms isKoreaNetwork fail");
            return false;
        }

        // Any value other than -1 is the index of a denied permission, so sending is refused.
        if (checkSMSPermissions() != -1) {
            LogHelper.d(TAG, "checkCanSendSms checkSMSPermissions fail");
            return false;
        }

        // The user's CRM send setting must be on.
        boolean sendCRM = SharedPreferenceManager.getCRMSendMessagePreference(CRMSendMsgService.this);
        if (!sendCRM) {
            LogHelper.d(TAG, "checkCanSendSms crm_sms_on false");
            return false;
        }

        // The sent-count check is last because it reads the whole SMS sent box.
        if (!checkSMSSentCount(address)) {
            LogHelper.d(TAG, "checkCanSendSms checkSMSSentCount false");
            return false;
        }

        LogHelper.d(TAG, "checkCanSendSms all ok");
        return true;
    }

    /**
     * checkCanSendMms()는 보낼수 있는지 없는지를 판단해주는 method이다.
     *
     * @return true or false
     */
    private boolean checkCanSendMms(String address, String uuid) {
        // Same order as the SMS gate but without the SMS permission check.
        if (CommUtil.checkExistedAndInsertUUID(CRMSendMsgService.this, uuid)) {
            return false;
        }

        if (!CommUtil.isKoreaNetwork(CRMSendMsgService.this)) {
            LogHelper.d(TAG, "checkCanSendMms isKoreaNetwork fail");
            return false;
        }

        boolean sendCRM = SharedPreferenceManager.getCRMSendMessagePreference(CRMSendMsgService.this);
        if (!sendCRM) {
            LogHelper.d(TAG, "checkCanSendMms crm_sms_on false");
            return false;
        }

        if (!checkMMSSentCount(address)) {
            LogHelper.d(TAG, "checkCanSendMms checkSMSSentCount false");
            return false;
        }

        LogHelper.d(TAG, "checkCanSendMms all ok");
        return true;
    }

    /**
     * checkSMSPermissions()는 SMS 권한을 가지고 있는지 판단해주는 method이다.
     *
     * @return 허용되지 않은 첫 권한의 index, 모두 허용되었으면 -1
     */
    private int checkSMSPermissions() {
        // idx follows the position in CRMSettingFragment.REQUEST_SMS_PERMISSIONS, and below
        // Android M the loop is skipped and -1 is returned.
        int idx = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String per : CRMSettingFragment.REQUEST_SMS_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(CRMSendMsgService.this, per) != PackageManager.PERMISSION_GRANTED) {
                    LogHelper.e(TAG, "checkSMSPermissions permission fail = " + per);
                    // Returns the first denied index; if only the second entry is denied, the
                    // result is 1.
                    return idx;
                }
                idx++;
            }
            LogHelper.d(TAG, "checkSMSPermissions is OK");
        }
        return -1;
    }

    /**
     * checkSMSSentCount()는 SMS 보낸 갯수를 판단해주는 method이다.
     *
     * @return true or false
     */
    private boolean checkSMSSentCount(String dest_address) {
        Cursor cursor = null;
        int sentSmsCnt = 0;

        try {
            // Queries the whole sent box with no filter and counts today's rows one by one.
            Uri uri = Uri.parse("content://sms/sent");
            cursor = getContentResolver().query(uri, null, null, null, null);
            String[] columns = new String[]{"address", "person", "date", "body", "type"};

            if (cursor != null && cursor.getCount() > 0) {
                LogHelper.e(TAG, "total sms sent counut = " + Integer.toString(cursor.getCount()));
                while (cursor.moveToNext()) { // must check the result to prevent exception
                    // SMS dates are in milliseconds, and DateUtils.isToday compares them with the
                    // current local day.
                    Date smsDate = new Date(cursor.getLong(cursor.getColumnIndex(columns[2])));
                    if (DateUtils.isToday(smsDate.getTime())) {
                        sentSmsCnt++;
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error checkSMSSentCount " + e.getMessage());
            // A failed query refuses the send rather than allowing it.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogHelper.e(TAG, "today sentSmsCnt = " + sentSmsCnt);
        // Recipients are counted from the raw split, so "a, b" counts 2.
        String[] dests = dest_address.split(",");
        int destCnt = dests != null ? dests.length : 0;
        if ((sentSmsCnt + destCnt) > MAX_SEND_SMS_COUNT) {
            LogHelper.d(TAG, "sentSmsCnt + dest_cnt > MAX_SEND_SMS_COUNT");
            return false;
        }

        return true;
    }

    /**
     * checkMMSSentCount()는 MMS 보낸 갯수를 판단해주는 method이다.
     *
     * @return true or false
     */
    private boolean checkMMSSentCount(String dest_address) {
        Cursor cursor = null;
        int sentMMSCnt = 0;

        try {
            // Queries the whole MMS sent box and counts today's rows in the loop.
            Uri uri = Uri.parse("content://mms/sent");
            cursor = getContentResolver().query(uri, null, null, null, null);
            String[] columns = new String[]{"date"};

            if (cursor != null && cursor.getCount() > 0) {
                LogHelper.e(TAG, "total mms sent counut = " + Integer.toString(cursor.getCount()));
                while (cursor.moveToNext()) { // must check the result to prevent exception
                    // MMS date는 초 단위로 저장된다.
                    long dt = cursor.getLong(cursor.getColumnIndex(columns[0])) * 1000L;
                    Date smsDate = new Date(dt);
                    if (DateUtils.isToday(smsDate.getTime())) {
                        sentMMSCnt++;
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error checkMMSSentCount " + e.getMessage());
            // As with SMS, a failed query refuses the send.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogHelper.e(TAG, "today sentMMSCnt = " + sentMMSCnt);
        // Counts recipients the same way as checkSMSSentCount.
        String[] dests = dest_address.split(",");
        int destCnt = dests != null ? dests.length : 0;
        if ((sentMMSCnt + destCnt) > MAX_SEND_MMS_COUNT) {
            LogHelper.d(TAG, "checkMMSSentCount + dest_cnt > MAX_SEND_MMS_COUNT");
            return false;
        }

        return true;
    }

    private void sendSmsThread(final String dest, final String message) {
        // One thread per destination; none is joined, so sendSMS returns before any message is
        // handed to SmsManager.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    SmsManager smsManager = SmsManager.getDefault();

                    //메시지를 등분 쪼갠 후에 보낸다.
                    ArrayList<String> parts = smsManager.divideMessage(message);
                    // The sent and delivery intents are null, so results are not reported; only
                    // exceptions thrown during the call reach the log.
                    smsManager.sendMultipartTextMessage(dest, null, parts, null, null);

                    LogHelper.d(TAG, "sendSmsThread dest_address = " + dest);
                } catch (Exception ex) {
                    LogHelper.e(TAG, "error sendSmsThread " + ex.getMessage());
                }
            }
        });
        thread.start();
    }
}
