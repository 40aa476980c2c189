/*
 * Lets the user write a bug report and send it, with zipped app logs and stored call statistics,
 * to the server. Tapping send appends account, device, network and preference details to the typed
 * text, then zipAction zips whichever of the three log files exist on a background task. Only
 * after a successful zip do the follow-up steps start: the text and file chat messages, the
 * call-statistics upload, and the multipart upload of the zip. The upload result closes the
 * screen, and isUploading makes a second tap return early while a run is in progress.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CallUI.CallRTCInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.AsyncDialog;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

public class BugReportActivity extends BaseAppCompatActivity {

    private static final String TAG = BugReportActivity.class.getSimpleName();

    /**
     * Absolute path of the zip made by the latest zipAction; the upload and message methods read
     * it, so they must run after zipping.
     */
    private String zipName = "";
    /**
     * File names looked up in the app log directory; only those that exist go into the zip.
     */
    public static final String LOGCAT_LOG = "logcat.log";
    public static final String WEBRTC_LOG = "web-rtc.log";
    public static final String SIP_LOG =  "pridania.log";

    /**
     * User id read once in onCreate; used in the zip name and as the sender of the report
     * messages.
     */
    private String myid;

    private EditText bugMessage;
    private RelativeLayout sendBtn;

    /**
     * Kept so that a newer result toast can cancel one still showing.
     */
    private Toast mUploadToast = null;
    /**
     * Set when a zip-and-upload run starts and cleared when it ends or zipping fails.
     */
    private boolean isUploading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);

        myid = DBManager.getInstance(this).selectUserInfo().user_id;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_bug_report);

        bugMessage = (EditText) findViewById(R.id.bugMessage);
        sendBtn = (RelativeLayout) findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String msg = bugMessage.getText().toString();
                // Only an empty message is refused; text made only of spaces passes.
                if ("".equals(msg) || msg.length() == 0) {

                    Toast.makeText(BugReportActivity.this, R.string.settings_insert_bug_report_msg,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The report mixes <br> tags and newlines throughout; it is stored in bugReportMsg
                // and reused by each sending method.
                bugReportMsg = "[오류보고 - GOODTELECOM]<br>\n" + msg + "\n<br>";

                bugReportMsg += getSettingInfo();

                LogHelper.d(TAG,"bugMessage = "+bugReportMsg);
                // bugReportMsg must be set before zipAction, because the post-zip steps send it.
                zipAction();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow, enabled in onCreate, closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the diagnostic block appended to the report: account fields, app version, device
     * build, carrier, active network and several stored preferences, each line ending in <br> and
     * a newline.
     */
    private String getSettingInfo() {
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();

        String settingInfo = "";

        settingInfo +=
                "\n<br>------------------- 기본정보 -------------------<br>\n"+
                        "ID : "+userInfo.user_id+"<br>\n"+
                        "번호 : "+userInfo.user_sip_id+"<br>\n"+
                        "Company : "+SharedPreferenceManager.getMyCompany(this)+"<br>\n"+
                        "member_type : "+userInfo.member_type+"<br>\n"+
                        "payment_type : "+userInfo.payment_type+"<br>\n"+
                        "앱버전 : " + CommUtil.getVersionName(this)+"<br>\n";


        settingInfo +=
                "\n<br>------------------- 디바이스정보 -------------------<br>\n"+
                "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE +
                ", Brand: " + Build.BRAND + ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT
                +"\n";

        TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        settingInfo += "getNetworkCountryIso : " + tm.getNetworkCountryIso() +
                ", getNetworkOperator : " + tm.getNetworkOperator() +
                ", getNetworkOperatorName : " + tm.getNetworkOperatorName()
                +"<br>\n";

        settingInfo += "네트워크 : " + CommUtil.displayActiveNetwork(this, TAG) + "<br>\n";

        // 배터리 최적화 예외 여부
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reached only on API 23 and up, where isIgnoringBatteryOptimizations exists; older
            // devices get no battery line.
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            boolean isWhiteListing = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            settingInfo += "배터리최적화 : " + isWhiteListing + "<br>\n";
        }

        settingInfo += "\n<br>------------------- 통화설정 -------------------<br>\n";
        settingInfo += "알림팝업 : " + SharedPreferenceManager.getReceiveCallPopupPreference(this) + "<br>\n";
        settingInfo += "근접센서 : " + SharedPreferenceManager.getProximityPreference(this) + "<br>\n";

        settingInfo += "\n<br>------------------- 푸시설정 -------------------<br>\n";
        settingInfo += "로컬푸시 : " + SharedPreferenceManager.getLocalPushPreference(this) + "<br>\n";

        settingInfo += "\n<br>------------------- 방해금지설정 -------------------<br>\n";
        // The section header is always written, but its one line only on API 23 and up, so reports
        // from older devices show an empty section.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingInfo += "작동중 : " + CommUtil.checkExistNotification(this, 3354) + "<br>\n";
        }

        settingInfo +="<br>\n";

        return settingInfo;
    }

    /**
     * Formats one permission's state as a report line and logs it: GRANTED when
     * checkSelfPermission matches, DENIED in every other case.
     */
    private String getPermissionInfo(String permission){
        if(ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED){
            LogHelper.e(TAG, "getPermissionInfo permission : " + permission + " PERMISSION_GRANTED");
            return permission+" : PERMISSION_GRANTED<br>\n";
        }else{
            LogHelper.e(TAG, "getPermissionInfo permission : " + permission + " PERMISSION_DENIED");
            return permission+" : PERMISSION_DENIED<br>\n";
        }
    }

    private AsyncDialog mAsyncDialog;

    /**
     * Creates the AsyncDialog on first use and reuses it afterwards.
     */
    AsyncDialog getAsyncDialog(){
        if(mAsyncDialog ==null){
            mAsyncDialog = new AsyncDialog(this);
        }
        return mAsyncDialog;
    }

    /**
     * Result of the background zip step, read by the post-execute runnable; reset to true at the
     * start of each run.
     */
    boolean zipSuccess = true;

    /**
     * Zips the logs off the main thread, then starts the sending steps from runAsync's second
     * runnable only if zipping worked. The button is disabled and isUploading set before the work
     * starts, so a repeated tap returns early.
     */
    private void zipAction(){

        if(isUploading){
            LogHelper.d(TAG, "now uploading...");
            return;
        }

        showProgressDlg();

        zipSuccess = true;
        isUploading = true;
        sendBtn.setEnabled(false);

        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.d(TAG, "zipAction background");
                    File LogDirectoryPath = CommUtil.getAppLogPath(BugReportActivity.this);
                    String[] covertLogList;

                    String logPath = LogDirectoryPath + "/" + LOGCAT_LOG;
                    String rtcLogPath =  LogDirectoryPath + "/" + WEBRTC_LOG;
                    String sipLogPath = LogDirectoryPath + "/" + SIP_LOG;
                    List<String> sourceList = new ArrayList<>();
                    sourceList.add(logPath);
                    sourceList.add(rtcLogPath);
                    sourceList.add(sipLogPath);

                    List<String> attachedList = new ArrayList<>();
                    // Missing files are skipped rather than failing the zip, so the archive can
                    // hold zero to three files.
                    for(String fileName :sourceList){
                        File file = new File(fileName);
                        if(file.exists()){
                            LogHelper.e(TAG, "file attach "+fileName);
                            attachedList.add(fileName);
                        }else{
                            LogHelper.e(TAG, "no attach "+fileName);
                        }
                    }
                    covertLogList = attachedList.toArray(new String[attachedList.size()]);

                    // Stamp for the zip name, taken from the current time and formatted by
                    // CommUtil; the UTC Calendar only carries the millisecond value across.
                    Date currentDate = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                    cal.setTime(currentDate);
                    String szLocalTime = CommUtil.convertUTCtoLocalTime(cal.getTimeInMillis(), 4);

                    // Example: user id u1 gives <log dir>/u1_<stamp>_logcat.log.zip, so every
                    // report zip ends in logcat.log.zip, which is the suffix deleteZipFile
                    // matches.
                    zipName = LogDirectoryPath.getAbsolutePath() +"/"+ myid +"_"+szLocalTime+"_"+LOGCAT_LOG+".zip";
                    // Earlier report zips are removed before zipping; the new zip does not exist
                    // yet, so it is not affected.
                    deleteZipFile();
                    CommUtil.zip(covertLogList, zipName);

                    zipSuccess = true;
                }catch (Exception e){
                    // Any exception ends the run here: isUploading is cleared, the dialog is
                    // hidden and a toast shown on the UI thread, and the post-execute step sends
                    // nothing because zipSuccess is false.
                    LogHelper.e(TAG, "Error zipAction " + e.getMessage());
                    zipSuccess = false;
                    isUploading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDlg();
                            Toast.makeText(BugReportActivity.this, R.string.settings_bugreport_send_ready_error, Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "zipAction postExecuteTask = " +zipSuccess);
               // Every step below reads zipName or bugReportMsg, so they run only after a
               // successful zip.
               if(zipSuccess){

                   // The message requests, the statistics upload and the zip upload are started in
                   // this order; only sendLogToServer's callbacks call endUploadShow and close the
                   // screen.
                   sendBugReportMsg_Parse();

                   uploadBugReport();
                   sendLogToServer();

               }
            }
        }, R.string.settings_zip_log);

    }

    /**
     * Deletes every file in the log directory whose lowercased name ends with logcat.log.zip;
     * directories are never matched. It runs before each new zip, after an upload finishes, and
     * when an upload cannot be started.
     */
    private void deleteZipFile(){
        File LogDirectoryPath = CommUtil.getAppLogPath(BugReportActivity.this);
        FileFilter logZipFileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Compared as literal text with endsWith, so the dots are not wildcards.
                String regex = "logcat.log.zip";

                if (!file.isDirectory()) {
                    return file.getName().toLowerCase().endsWith(regex);
                }
                return false;
            }
        };

        File [] files = LogDirectoryPath.listFiles(logZipFileFilter);
        for (File file : files){
            if(file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Posts the zip as a multipart form with the access token and a target folder, using a
     * 180-second timeout; success and failure both go through endUploadShow.
     */
    private void sendLogToServer(){

        try {
            File zipFile = new File(zipName);
            RequestParams params = new RequestParams();
            // A failure while building or starting the request lands in the catch below, which
            // shows an error and deletes the zip without closing the screen.
            params.put("uploadFile", zipFile.getName(), zipFile);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("uploadFolder", "rtc_log/");

            HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int httpStatusCode, Header[] headers, byte[] response) {

                            LogHelper.e(TAG, "sendLogToServer onSuccess");
                            endUploadShow(true);
                        }

                        @Override
                        public void onFailure(int httpStatusCode, Header[] headers, byte[] errorResponse,
                                              Throwable e) {
                            LogHelper.e(TAG, "sendLogToServer onFailure = "+httpStatusCode);
                            endUploadShow(false);
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            // Example: 512 of 2048 bytes gives 25; an unknown total of 0 or less
                            // shows 0, and the clamp keeps any overshoot at 100.
                            int percent = 0;
                            if(totalSize > 0){
                                percent = (int)(bytesWritten * 1.0 / totalSize * 100);
                            }

                            if(percent > 100){
                                percent = 100;
                            }

                            setProgressMsg(String.format(getString(R.string.settings_sending_percent), percent));
                        }
                    },180*1000);

        } catch (Exception e) {
            LogHelper.e(TAG, "Error sendLogToServer " + e.getMessage());
            hideProgressDlg();
            Toast.makeText(BugReportActivity.this, R.string.settings_sending_error, Toast.LENGTH_SHORT).show();
            deleteZipFile();
        }

    }

    /**
     * Ends a run from either upload callback: clears isUploading, hides the dialog, shows the
     * result toast, deletes the zip and finishes the activity.
     */
    private void endUploadShow(boolean result){
        isUploading = false;
        hideProgressDlg();
        // Cancelling the previous toast stops two result toasts from queueing one after another.
        if (mUploadToast != null) {
            mUploadToast.cancel();
        }

        if(result){
            mUploadToast = Toast.makeText(BugReportActivity.this,R.string.settings_namecard_sent, Toast.LENGTH_LONG);
        }else {
            mUploadToast = Toast.makeText(BugReportActivity.this,R.string.chat_send_fail, Toast.LENGTH_LONG);
        }
        mUploadToast.show();
        deleteZipFile();
        finish();
    }

    /**
     * Report text built in the send button handler; null until the first tap.
     */
    private String bugReportMsg;
    /**
     * Sends the report text, the zip file name and the stored per-call statistics as one JSON
     * request.
     */
    private void uploadBugReport(){

        ArrayList<CallRTCInfo> calllist = DBManager.getInstance(this).getCallInfoList();
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();

        File zipFile = new File(zipName);
        JSONObject jo = new JSONObject();

        try {

            jo.put("userid",userInfo.user_id);
            jo.put("msg",bugReportMsg);
            jo.put("logfile",zipFile.getName());
            jo.put("email","");
            jo.put("package_name", "GOODTELECOM");

            JSONObject webrtc = new JSONObject();
            CallRTCInfo info;
            // Each call becomes an entry keyed by user id and start time in milliseconds, e.g.
            // u1_123456; two calls with the same start time leave only the later one.
            for(int i=0; i<calllist.size(); i++){
                info = calllist.get(i);

                JSONObject jsonData = new JSONObject();
                jsonData.put("telno",userInfo.user_sip_id);
                jsonData.put("start_time",info.start_time);
                jsonData.put("end_time",info.end_time);
                jsonData.put("caller_id",info.caller_id);

                JSONObject jobj = new JSONObject();
                // Each stored stat string is parsed as JSON; if one is not valid JSON, the
                // exception skips the whole request and is only logged.
                jobj.put("json_connectionStat",new JSONObject(info.json_connectionStat));
                jobj.put("json_videoSendStat",new JSONObject(info.json_videoSendStat));
                jobj.put("json_videoRecvStat",new JSONObject(info.json_videoRecvStat));
                jobj.put("json_bweStat",new JSONObject(info.json_bweStat));

                jsonData.put("statics",jobj);
                webrtc.put(userInfo.user_id+"_"+String.valueOf(info.start_time_long), jsonData);
            }

            jo.put("rtp_statics",webrtc);
            new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_UPLOAD_PEER_CONNECTION_INFO, jo).execute();
        }catch (Exception e){
            LogHelper.e(TAG, "Error uploadBugReport " + e.getMessage());
        }
    }


    /**
     * Recipient and room key used by sendBugReportMsg and sendBugReportFileMsg.
     */
    private String tenant = "phone653";
    private final String BUG_REPORT_ROOM_KEY = "-android_bug_report_room";

    /**
     * Sends the report text as a text message; only a successful answer chains to
     * sendBugReportFileMsg_Parse, and an error answer ends the chain without notice.
     */
    public void sendBugReportMsg_Parse() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("from_user",myid);
            jo.put("msg_type", "text");
            jo.put("msg", bugReportMsg);
            jo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        }catch (Exception e){

            // If the JSON cannot be built, nothing is sent, including the file message.
            return;
        }
        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_BUG_REPORT_MSG, jo).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                sendBugReportFileMsg_Parse();
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }
    /**
     * Sends a file message pointing at the zip's download address, with its name and its size in
     * bytes; File.length gives 0 if the zip is already gone.
     */
    public void sendBugReportFileMsg_Parse() {
        JSONObject jo = new JSONObject();

        try {
            File zipFile = new File(zipName);
            jo.put("from_user",myid);
            jo.put("msg_type", "file");
            jo.put("msg", ServerAddress.BUG_REPORT_DOWNLOAD_URL + zipFile.getName());
            jo.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jo.put("content_size", String.valueOf(zipFile.length()));
            jo.put("message_origin", zipFile.getName());
        }catch (Exception e){
            return;
        }
        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_BUG_REPORT_MSG, jo).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * Posts the report text to the fixed room through AsyncCallSeverRequest with a parameter map,
     * adding room, tenant and group fields that the _Parse variant leaves out.
     */
    public void sendBugReportMsg() {
        LogHelper.e(TAG, "sendBugReportMsg = "+ tenant);
        SimpleArrayMap<String, String> reqBugReportParam = new SimpleArrayMap<>();
        reqBugReportParam.put("url", FirebaseAddressUtil.URI_FIREBASE_ROOMS);
        reqBugReportParam.put("from_user",myid);
        reqBugReportParam.put("from_name",myid);
        reqBugReportParam.put("to_user",tenant);
        reqBugReportParam.put("room_id",BUG_REPORT_ROOM_KEY);
        reqBugReportParam.put("room_type", "multiple");
        reqBugReportParam.put("msg_type", "text");
        reqBugReportParam.put("msg", bugReportMsg);
        reqBugReportParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        reqBugReportParam.put("group_root", "PRIDANIA");
        reqBugReportParam.put("client_key", "");

        new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_SEND_BUG_REPORT, reqBugReportParam).execute();
    }
    /**
     * File counterpart of sendBugReportMsg: the same room fields plus the zip's download address,
     * size and name.
     */
    public void sendBugReportFileMsg() {
        SimpleArrayMap<String, String> reqBugReportParam = new SimpleArrayMap<>();
        reqBugReportParam.put("url", FirebaseAddressUtil.URI_FIREBASE_ROOMS);
        reqBugReportParam.put("from_user",myid);
        reqBugReportParam.put("from_name",myid);
        reqBugReportParam.put("to_user",tenant);
        reqBugReportParam.put("room_id",BUG_REPORT_ROOM_KEY);
        reqBugReportParam.put("room_type", "multiple");
        reqBugReportParam.put("msg_type", "file");
        File zipFile = new File(zipName);
        reqBugReportParam.put("msg", ServerAddress.BUG_REPORT_DOWNLOAD_URL + zipFile.getName());
        reqBugReportParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        reqBugReportParam.put("group_root", "PRIDANIA");
        reqBugReportParam.put("client_key", "");
        reqBugReportParam.put("content_size", String.valueOf(zipFile.length()));
        reqBugReportParam.put("message_origin", zipFile.getName());

        new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_SEND_BUG_REPORT, reqBugReportParam).execute();
    }

    ProgressDialog progressDialog;

    /**
     * Each call creates a new non-cancelable dialog.
     */
    private void showProgressDlg() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.settings_sending_ready));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void setProgressMsg(String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
        }
    }

    /**
     * Nulls the field after dismissing, so later progress updates and repeated hides do nothing.
     */
    private void hideProgressDlg(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending requests registered under TAG, the same tag passed to both
        // report-message requests.
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
    }

}
