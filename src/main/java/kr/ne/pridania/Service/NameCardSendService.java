/*
 * Decides whether a business-card message should go to a phone number after a call and, if so,
 * runs a short-lived foreground service that sends it. startActionSendNameCard runs
 * checkSendStatus, a chain of static checks against roaming, network, login, the stored
 * NameCardSendingOption and the block and duplicate tables, and starts the service only when every
 * check passes. The service posts its ongoing notification in onCreate, arms a 30-second timer
 * that stops it, and passes the intent's number to requestSendNameCard. That method reads the
 * stored message and sends it as native MMS, through NameCardSendManager, or by opening
 * NameCardManualSendActivity.
 */
package kr.ne.pridania.Service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Calendar;

import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardDuplicateInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardManualSendActivity;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardMsgInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSendManager;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSendingOption;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.RealPathUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class NameCardSendService extends Service {
    private static final String TAG = NameCardSendService.class.getSimpleName();
    // Action
    private static final String ACTION_SEND_NAMECARD = "kr.ne.pridania.Service.action.send.NameCard";
    // Param
    private static final String EXTRA_FROM = "kr.ne.pridania.Service.extra.From";
    private static final String EXTRA_NUMBER = "kr.ne.pridania.Service.extra.Number";
    private static final String EXTRA_TYPE = "kr.ne.pridania.Service.extra.Type";
    /**
     * The "from" values are matched in checkNumberOption, and the call-type values in
     * checkSendStatus and checkSendMode, so callers must pass these exact strings.
     */
    public static final String FROMTYPE_VOIP = "VoIP";
    public static final String FROMTYPE_NATIVE = "LTE";
    public static final String CALLTYPE_SEND = "send";
    public static final String CALLTYPE_RECEIVE = "receive";
    public static final String CALLTYPE_MISSED = "missed";
    /**
     * Lifetime of the service after the latest start command; the countdown restarts on every
     * onStartCommand.
     */
    private static final long TIME_OUT_30_SEC = 30000;
    /**
     * A fixed id, so each start of the service reuses the same foreground notification instead of
     * adding another.
     */
    private static final int FOREGROUND_NOTI_ID = 19762;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null means clients cannot bind to it.
        return null;
    }

    /**
     * Returns whether the service was started; false means one of the checks in checkSendStatus
     * refused the call, and no intent is sent.
     */
    public static boolean startActionSendNameCard(Context context, String from, String number, String calltype) {
        if (!checkSendStatus(context, from, number, calltype)) {
            return false;
        }
        Intent intent = new Intent(context, NameCardSendService.class);
        intent.setAction(ACTION_SEND_NAMECARD);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_TYPE, calltype);
        // onCreate calls startForeground, as startForegroundService (API 26+) requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    /**
     * Runs every check in order and returns false at the first one that fails, logging which one.
     * The duplicate-day check runs last because it writes a record for the number when it passes,
     * so that record is written only after all other checks have accepted the call.
     */
    private static boolean checkSendStatus(Context context, String from, String number, String calltype) {
        LogHelper.d(TAG, "checkSendStatus from = "+from+" ,number = " + number+" , type = "+calltype);
        // Any exception while reading the roaming state, such as a missing telephony service,
        // counts as a refusal.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.isNetworkRoaming()) {
                LogHelper.d(TAG, "checkSendStatus now isNetworkRoaming");
                return false;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error checkSendStatus " + e.getMessage());
            return false;
        }

        if (!CommUtil.isKoreaNetwork(context)) {
            LogHelper.d(TAG, "checkSendStatus ko isKoreaNetwork false");
            return false;
        }

        if (!SharedPreferenceManager.getLoginStatus(context)) {
            LogHelper.d(TAG, "checkSendStatus login is false");
            return false;
        }

        // Loaded once here and shared by all the option-based checks below.
        NameCardSendingOption info = DBManager.getInstance(context).getNameCardInfo();

        if (checkBlockListNumber(context, number)) {
            LogHelper.d(TAG, "checkSendStatus number = " + number + " is blocklist number");
            return false;
        }

        // The contacts lookup is declared to throw, and any failure there refuses the send.
        try {
            if (!checkSendContactExistNumber(info, context, number)) {
                LogHelper.d(TAG, "checkSendStatus checkSendContactExistNumber is false");
                return false;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "checkSendStatus checkSendContactExistNumber is false by exception");
            return false;
        }

        if (!checkNumberOption(info, from)) {
            LogHelper.d(TAG, "checkSendStatus checkNumberOption is false");
            return false;
        }

        // Missed calls are governed by missedOption alone and skip sendMode; sent and received
        // calls go through checkSendMode instead.
        if (calltype.equals(CALLTYPE_MISSED)) {
            LogHelper.d(TAG, "missedOption " + info.missedOption);
            if (info.missedOption != NameCardUtils.MISSED_OPTION.ON.ordinal()) {
                LogHelper.d(TAG, "checkSendStatus missedOption is false");
                return false;
            }
        } else {
            if (!NameCardSendService.checkSendMode(info, calltype)) {
                LogHelper.d(TAG, "checkSendStatus checkSendMode is false");
                return false;
            }
        }

        if (!NameCardSendService.checkServiceDay(info)) {
            LogHelper.d(TAG, "checkSendStatus checkServiceDay is false");
            return false;
        }

        if (!NameCardSendService.checkServiceTime(info)) {
            LogHelper.d(TAG, "checkSendStatus checkServiceTime is false");
            return false;
        }

        if (!NameCardSendService.checkDuplicationDay(context, info, number)) {
            LogHelper.d(TAG, "checkSendStatus checkDuplicationDay is false");
            return false;
        }
        LogHelper.e(TAG, "checkSendStatus Every Options OK...");
        return true;
    }

    // serviceDay is a bit mask indexed by Calendar.DAY_OF_WEEK
    private static boolean getCheckDay(int input, int day) {
        // Example: on Monday day is 2, so a mask of 4 (binary 100) gives (4 >> 2) & 1 = 1 and
        // passes, while a mask of 2 passes only on Sunday. Bit 0 is never read, since DAY_OF_WEEK
        // runs from 1 to 7.
        return ((input >> day) & 0x1) == 0x1;
    }

    /**
     * A number counts as blocked whenever the block-list table returns a row for it.
     */
    public static boolean checkBlockListNumber(Context context, String number){
        return DBManager.getInstance(context).getBlockListByNumber(number) != null;
    }

    /**
     * Compares the stored sendMode ordinal with the call direction; any sendMode other than the
     * three handled values gives false.
     */
    public static boolean checkSendMode(NameCardSendingOption info, String calltype){

        int sendmode = info.sendMode;

        LogHelper.d(TAG, "checkSendMode = " + sendmode);
        if (sendmode == NameCardUtils.SEND_MODE.RECEIVE_SEND.ordinal()) { //받은전화, 건전화
            return true;
        } else if (sendmode == NameCardUtils.SEND_MODE.RECEIVE.ordinal()) { //받은전화
            if (calltype.equals(CALLTYPE_RECEIVE)) {
                return true;
            }
        } else if (sendmode == NameCardUtils.SEND_MODE.SEND.ordinal()) { //건전화
            if (calltype.equals(CALLTYPE_SEND)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same pattern for the line the call used: VOIP_LTE accepts both, VOIP accepts only
     * FROMTYPE_VOIP, LTE accepts only FROMTYPE_NATIVE, and any other value refuses.
     */
    public static boolean checkNumberOption(NameCardSendingOption info, String fromType){

        int numberOption = info.numberOption;
        LogHelper.d(TAG, "checkNumberOption = " + numberOption);
        if(numberOption == NameCardUtils.NUMBER_OPTION.VOIP_LTE.ordinal()){
            return true;
        }else if(numberOption == NameCardUtils.NUMBER_OPTION.VOIP.ordinal()){
            if(fromType.equals(FROMTYPE_VOIP)){
                return true;
            }
        }else if(numberOption == NameCardUtils.NUMBER_OPTION.LTE.ordinal()) {
            if (fromType.equals(FROMTYPE_NATIVE)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkServiceTime(NameCardSendingOption info){

        int startTime = info.serviceStartTime;
        int endTime = info.serviceEndTime;
        LogHelper.d(TAG, "checkServiceTime startTime = " + startTime + " , endTime = " + endTime);
        Calendar mCal = Calendar.getInstance();
        int hour = mCal.get(Calendar.HOUR_OF_DAY); //0~23
        LogHelper.d(TAG, "hour (0~23) : " + hour);
        // Both ends count, on whole hours: with start 9 and end 18, times from 9:00 through 18:59
        // pass, and 19:00 fails.
        if(startTime <= hour && hour <= endTime){
            return true;
        }
        return false;
    }

    public static boolean checkServiceDay(NameCardSendingOption info){

        Calendar mCal = Calendar.getInstance();
        int day = mCal.get(Calendar.DAY_OF_WEEK);
        LogHelper.d(TAG, "checkServiceDay Today(1~7, 1:sun, 2:mon...) : "+day);
        // 1(Sunday) , 2(Monday), 3(Tuesday), 4(Wednesday), 5(Thursday), 6(Friday), 7(Saturday)
        if(getCheckDay(info.serviceDay, day)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * When contactSendOption is ON, every number passes. Otherwise only numbers that match no
     * saved contact pass, so saved contacts get no card. Without READ_CONTACTS on API 23 and later
     * it refuses.
     */
    public static boolean checkSendContactExistNumber(NameCardSendingOption info, Context context, String number) throws Exception {

        int sendOption = info.contactSendOption;

        if(sendOption == NameCardUtils.CONTACT_SEND_OPTION.ON.ordinal()){
            return true;
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String permission  = Manifest.permission.READ_CONTACTS;
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    LogHelper.e(TAG, "checkSendContactExistNumber permission not granted - " + permission);
                    return false;
                }
            }

            boolean contains = false;

            Uri uri = null;
            // The number is URI-encoded so that characters such as '+' or '#' stay inside the path
            // segment.
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            String[] PHONE_CONTACT_DATA_PROJECTION = new String[] {
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };

            Cursor cursor = context.getContentResolver().query(uri, PHONE_CONTACT_DATA_PROJECTION, null, null, null);

            // A null cursor leaves contains false, so the number is treated as not being a contact
            // and passes.
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        contains = true;
                    }else{
                        contains = false;
                    }
                }
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if(contains){
                return false;
            }else{
                return true;
            }
        }
    }

    /**
     * Returns true and records the number with an expiry when it has no unexpired record, and
     * returns false while a record is still active. Example: with duplicateDay 3, a pass stores
     * endTime three days from now, and any call with that number before then is refused.
     */
    public static boolean checkDuplicationDay(Context context, NameCardSendingOption info, String number){
        int duplicateDay = info.duplicateDay;

        LogHelper.d(TAG, "checkDuplicationDay = " + duplicateDay);

        if(info.duplicateDay == NameCardUtils.DUPLICATE.NONE.ordinal()){
            return true;
        }else{
            try {
                NameCardDuplicateInfo checkDupDayNum = DBManager.getInstance(context).getDuplicateDayInfoByNumber(number);
                NameCardDuplicateInfo dupInfo = new NameCardDuplicateInfo();
                Calendar cal = Calendar.getInstance();
                long currentTime = cal.getTimeInMillis();
                // The expiry is counted from the current moment for both new and renewed records.
                cal.add(Calendar.DATE, duplicateDay);
                long endTime = cal.getTimeInMillis();
                dupInfo.phoneNumber = number;
                dupInfo.endTime = endTime;
                if (checkDupDayNum == null) {
                    DBManager.getInstance(context).insertDuplicateDayNumber(dupInfo);
                    return true;
                } else {
                    if (currentTime >= checkDupDayNum.endTime) {
                        // An expired record is replaced by delete then insert, which keeps one row
                        // per number.
                        DBManager.getInstance(context).deleteDuplicateNumber(number);
                        DBManager.getInstance(context).insertDuplicateDayNumber(dupInfo);
                        return true;
                    } else {
                        LogHelper.d(TAG, "this number is checkDupDayNum : " + checkDupDayNum);
                        return false;
                    }
                }
            } catch (Exception e) {
                // A database error falls through to the final false, so the send is refused.
                LogHelper.e(TAG, "Error checkDuplicationDay " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * The pending auto-stop timer; it is replaced on every start command, so the 30 seconds count
     * from the latest request.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "NameCardSendService onCreate");
        // startForegroundService requires this call soon after the service starts, so it runs once
        // here rather than for each command.
        startForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.d(TAG, "onStartCommand NameCardSendService");

        // The timer is reset before handling, so a second call that arrives while sending extends
        // the service's life instead of being cut short by the first timer.
        startTimerForNameCardFinish();

        onHandleIntent(intent);

        // If the system kills the service, it is not restarted, and the pending send is not
        // redelivered.
        return START_NOT_STICKY;
    }

    private void startForeground() {
        NotificationHelper ntHelper = new NotificationHelper(this);
        Notification.Builder notificationBuilder = ntHelper.createNotificationBuilder("service_id_1");
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.settings_pr_sending));
        notificationBuilder.setSmallIcon(R.drawable.app_logo_white);
        // Ongoing, so the user cannot dismiss the notification while the service runs.
        notificationBuilder.setOngoing(true);

        startForeground(FOREGROUND_NOTI_ID, notificationBuilder.build());
    }

    private void startTimerForNameCardFinish(){
        // Cancels any earlier timer, so only one stopSelf countdown is active at a time.
        cancelCheckCRMTimeOut();

        countDownTimer = new CountDownTimer(TIME_OUT_30_SEC, 1000) {
            @Override
            public void onTick(long l) {
                LogHelper.d(TAG, "onTick : " + l);
            }

            @Override
            public void onFinish() {
                LogHelper.e(TAG, "startTimerForCRMFinish onFinished");
                // stopSelf without a start id stops the service whatever starts are pending; the
                // timer reset in onStartCommand gives each new request its full 30 seconds.
                stopSelf();
            }
        }.start();
    }

    private void cancelCheckCRMTimeOut() {
        if (countDownTimer != null) {
            LogHelper.d(TAG, "cancelCheckCallTimeOut");
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Only ACTION_SEND_NAMECARD intents are acted on. A null intent or any other action does
     * nothing, and the timer still stops the service. Of the three extras, only the number is
     * passed on.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_SEND_NAMECARD.equals(action)) {
                final String from = intent.getStringExtra(EXTRA_FROM);
                final String number = intent.getStringExtra(EXTRA_NUMBER);
                final String calltype = intent.getStringExtra(EXTRA_TYPE);
                requestSendNameCard(number);
            }
        }
    }

    /**
     * Sends only when a stored message with a non-empty title exists; otherwise it logs, and
     * nothing is sent.
     */
    private void requestSendNameCard(String number) {
        LogHelper.d(TAG, "requestSendNameCard number = " + number);

        NameCardSendingOption optionInfo = DBManager.getInstance(this).getNameCardInfo();
        NameCardMsgInfo msgInfo = DBManager.getInstance(this).getNameCardMsgInfo();

        if(msgInfo != null && !msgInfo.title.isEmpty()) {

            // When the manifest check for the card permissions returns false, the card goes out
            // through the device's native MMS path with an optional image. Otherwise sendOption
            // chooses automatic or manual sending.
            if(!PermissionConst.check_uses_permission_in_manifest_for_namecard(this)){

                String filePath = msgInfo.imgFilePath;
                LogHelper.d(TAG, "imgFilePath = " + filePath);

                Uri uri = null;
                if (filePath != null && !filePath.isEmpty()) {
                    // The stored image path is parsed as a content URI.
                    uri = Uri.parse(filePath);    //Content Uri
                }

                try {
                    if (uri != null) {
                        LogHelper.d(TAG, "uri = "+uri.getPath());
                        // The content URI is resolved to a file path and shared again through this
                        // app's FileProvider authority (package name plus ".GenericFileProvider"),
                        // so the messaging app can read the image. Errors while resolving the path
                        // or sending are only logged.
                        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".GenericFileProvider", new File(RealPathUtil.getRealPath(this, uri)));
                        uri = imageUri;
                    }
                    // MMS 전송
                    CommUtil.sendNativeMMS(this, new String[]{number}, msgInfo.title, msgInfo.message, uri);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestSendNameCard " + e.getMessage());
                }
            }else {
                if(optionInfo.sendOption == NameCardUtils.SEND_OPTION.AUTO.ordinal()){
                    LogHelper.d(TAG, "requestSendNameCard sendOption is AUTO");
                    NameCardSendManager sender = new NameCardSendManager(this);
                    sender.sendNameCardMessage(number, msgInfo);
                }else{
                    LogHelper.d(TAG, "requestSendNameCard sendOption is MANUAL");
                    // Manual mode gives the number to the activity as "params1". NEW_TASK is
                    // needed to start an activity from a service, and NO_HISTORY with
                    // EXCLUDE_FROM_RECENTS keeps the screen out of the back stack and recents.
                    Intent intent = new Intent(this, NameCardManualSendActivity.class);
                    intent.putExtra("params1", number);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
            }

        }else {
            LogHelper.e(TAG, "requestSendNameCard NameCardMsgInfo title is null....");
        }
    }
}
