/*
 * Holds static helpers shared across the app, with no instance state apart from a few static
 * caches. Most values are read from or written to default SharedPreferences, the DBManager user
 * row and SharedPreferenceManager badge counters. Every badge setter ends in showIconBadgeCnt,
 * which rebuilds the launcher badge from all counters. File helpers switch between plain File
 * access below API 29 and MediaStore from API 29 up. Bitmap helpers decode in two passes to limit
 * memory.
 */
package kr.ne.pridania.Util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.app.NotificationManagerCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.ne.pridania.ApplicationLifecycleHandler;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MyBR.ForceStop;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;
import kr.ne.pridania.db.bean.OutBoundLimitInfo;

/**
 * App-wide static helpers: paths, preferences and badges, phone numbers, dates, bitmaps, files,
 * device state and permissions.
 */
public class CommUtil {
    private static final String TAG = CommUtil.class.getSimpleName();

    /** Company companion app started from the PMS menu. */
    private static final String PMS_PACKAGE_NAME = "kr.ne.pridania.pms";
    /**
     * Holds a comma-joined list of handled push ids, newest first, trimmed to MAX_KEPT_UUIDS
     * entries.
     */
    private static final String PREF_RECEIVED_UUIDS = "received_push_uuids";
    /**
     * Holds the fallback device id, generated once when ANDROID_ID is empty.
     */
    private static final String PREF_DEVICE_UDID = "device_udid";
    private static final int MAX_KEPT_UUIDS = 200;

    /** Member type codes the login answer carries in member_type. */
    public enum MEMBER_TYPE_ENUM {
        /**
         * Each constant carries the string code that is compared against UserInfo.member_type.
         */
        MEMBER_TYPE_NORMAL("0"),
        MEMBER_TYPE_ORG("1"),
        MEMBER_TYPE_CRM("2"),
        MEMBER_TYPE_CTI("3"),
        MEMBER_TYPE_TEMP("4"),
        MEMBER_TYPE_TEMP_WAIT("5"),
        MEMBER_TYPE_BOUCHER_WAIT("6");

        private final String type;

        MEMBER_TYPE_ENUM(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /** Index letters of the contact lists: Korean initial consonants, A to Z, then "#". */
    public static final String[] letters = {"ㄱ", "ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ",
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#"};

    // initial consonant of each of the 19 Hangul leads, folded onto the 14 index letters
    private static final String[] HANGUL_LEADS = {"ㄱ", "ㄱ", "ㄴ", "ㄷ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅂ", "ㅅ", "ㅅ", "ㅇ", "ㅈ", "ㅈ",
            "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ"};

    /**
     * getRandomContactBG picks from these circle backgrounds with equal chance.
     */
    private static final int[] CONTACT_BG = {R.drawable.s_circle_9cdcc9, R.drawable.s_circle_f7b2a5,
            R.drawable.s_circle_a5c8f7, R.drawable.s_circle_f7d48a, R.drawable.s_circle_b9a5f7};

    /**
     * Holds ids of downloads enqueued by requestFileDownloadByDownloadManager. The synchronized
     * wrapper serialises add and remove from different threads.
     */
    private static final Set<Long> downloadIds = Collections.synchronizedSet(new HashSet<Long>());
    private static final Random random = new Random();

    // ---------------------------------------------------------------- preferences and login state

    public static SharedPreferences getAppPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setAutoLogin(Context context, boolean autoLogin, String reason) {
        LogHelper.d(TAG, "setAutoLogin " + autoLogin + " (" + reason + ")");
        DBManager dbManager = DBManager.getInstance(context);
        UserInfo userInfo = dbManager.selectUserInfo();
        // With no user row stored, the flag is not saved anywhere.
        if (userInfo == null) {
            return;
        }
        userInfo.auto_login = autoLogin ? "Y" : "N";
        dbManager.updateUserInfo(userInfo);
    }

    /** Clears what belongs to the user who logs in or out: badge counts and seen push ids. */
    public static void initUserValue(Context context) {
        SharedPreferenceManager.initBadgeCntPreference(context);
        // Besides initBadgeCntPreference, the consult talk counter is also set to zero here.
        SharedPreferenceManager.setUnreadConsultTALKCntPreference(context, 0);
        // Forgetting the seen ids lets the next user receive pushes that carry ids already handled
        // for this one.
        getAppPreferences(context).edit().remove(PREF_RECEIVED_UUIDS).apply();
    }

    private static String getMemberType(Context context) {
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        // A missing row or type gives "", so the member-type checks below return false instead of
        // failing on null.
        return (userInfo == null || userInfo.member_type == null) ? "" : userInfo.member_type;
    }

    public static boolean isTemporyUser(Context context) {
        String type = getMemberType(context);
        // Codes "4" and "5" both count as temporary members.
        return MEMBER_TYPE_ENUM.MEMBER_TYPE_TEMP.getType().equals(type)
                || MEMBER_TYPE_ENUM.MEMBER_TYPE_TEMP_WAIT.getType().equals(type);
    }

    public static boolean isNormalLoginUser(Context context) {
        return MEMBER_TYPE_ENUM.MEMBER_TYPE_NORMAL.getType().equals(getMemberType(context));
    }

    /** True for a push id already handled; a new id is remembered and false is returned. */
    public static synchronized boolean checkExistedAndInsertUUID(Context context, String uuid) {
        // An empty id is never stored and never reported as a duplicate.
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        SharedPreferences pref = getAppPreferences(context);
        String saved = pref.getString(PREF_RECEIVED_UUIDS, "");
        // An empty preference would split into one empty item, so it becomes an empty array
        // instead.
        String[] list = saved.isEmpty() ? new String[0] : saved.split(",");
        for (String item : list) {
            if (item.equals(uuid)) {
                return true;
            }
        }
        StringBuilder sb = new StringBuilder(uuid);
        // The new id goes first, followed by at most 199 older ones. With 200 saved, the oldest
        // one falls off.
        for (int i = 0; i < list.length && i < MAX_KEPT_UUIDS - 1; i++) {
            sb.append(',').append(list[i]);
        }
        // apply() writes in the background. The method lock keeps two calls in this class from
        // reading the same old list and losing an id.
        pref.edit().putString(PREF_RECEIVED_UUIDS, sb.toString()).apply();
        return false;
    }

    /** Outgoing calls are allowed unless the company limits them to working hours and now is outside. */
    public static boolean checkOutBoudOk(Context context) {
        OutBoundLimitInfo info = DBManager.getInstance(context).getOutBoundLimitInfo();
        // Without stored limits, or with a limit flag other than "1", calls are never restricted.
        if (info == null || !"1".equals(info.getLimit())) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY && "1".equals(info.getNo_work_saturday())) return false;
        if (day == Calendar.SUNDAY && "1".equals(info.getNo_work_sunday())) return false;

        // Today is formatted as eight digits so it can be matched against holiday entries.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now.getTime());
        if (info.getHolidays() != null) {
            // Entries may be separated by commas, semicolons or whitespace.
            for (String holiday : info.getHolidays().split("[,;\\s]+")) {
                String digits = holiday.replaceAll("[^0-9]", "");
                // Non-digits are stripped before comparing. A four-digit month-and-day entry
                // matches that day every year, while an eight-digit entry matches one date only.
                // Shorter entries are ignored.
                if (digits.length() >= 4 && today.endsWith(digits)) return false;
            }
        }
        // Example: 14:05 gives 14 * 60 + 5 = 845 minutes.
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = toMinutes(info.getWork_start_time(), 0);
        int end = toMinutes(info.getWork_end_time(), 24 * 60);
        // The start time is inclusive and the end exclusive. With both times missing the window is
        // 0 to 1440, the whole day.
        return nowMinutes >= start && nowMinutes < end;
    }

    /**
     * Reads "HHmm" or "HH:mm" as minutes since midnight. Example: "09:30" gives digits "0930" and
     * 570 minutes, and "930" is padded to the same value. Fewer than three digits gives def.
     */
    private static int toMinutes(String hhmm, int def) {
        if (hhmm == null) return def;
        String digits = hhmm.replaceAll("[^0-9]", "");
        if (digits.length() < 3) return def;
        if (digits.length() == 3) digits = "0" + digits;
        // Only the first four digits count, so "180000" reads as 18:00, i.e. 1080.
        return Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2, 4));
    }

    // ---------------------------------------------------------------- badges

    public static void addMissedCallCnt(Context context, boolean reset) {
        // Either sets the counter to 0 or adds 1 to the stored value. It then pushes the new total
        // to the icon. The other boolean add methods follow the same pattern.
        SharedPreferenceManager.setMissedCallCntPreference(context, reset ? 0 : SharedPreferenceManager.getMissedCallCntPreference(context) + 1);
        showIconBadgeCnt(context, "addMissedCallCnt");
    }

    public static void addMissedVideoCallCnt(Context context, boolean reset) {
        SharedPreferenceManager.setMissedVideoCallCntPreference(context, reset ? 0 : SharedPreferenceManager.getMissedVideoCallCntPreference(context) + 1);
        showIconBadgeCnt(context, "addMissedVideoCallCnt");
    }

    public static void addUnreadCRMAssignCnt(Context context, boolean reset) {
        SharedPreferenceManager.setUnreadCRMAssignCntPreference(context, reset ? 0 : SharedPreferenceManager.getUnreadCRMAssignCntPreference(context) + 1);
        showIconBadgeCnt(context, "addUnreadCRMAssignCnt");
    }

    public static void addUnreadCallbackCnt(Context context, boolean reset) {
        SharedPreferenceManager.setUnreadCallbackCntPreference(context, reset ? 0 : SharedPreferenceManager.getUnreadCallbackCntPreference(context) + 1);
        showIconBadgeCnt(context, "addUnreadCallbackCnt");
    }

    public static void addUnreadVMSCnt(Context context, boolean reset) {
        SharedPreferenceManager.setUnreadVMSCntPreference(context, reset ? 0 : SharedPreferenceManager.getUnreadVMSCntPreference(context) + 1);
        showIconBadgeCnt(context, "addUnreadVMSCnt");
    }

    public static void addUnreadFAXCnt(Context context, boolean reset) {
        SharedPreferenceManager.setUnreadFAXCntPreference(context, reset ? 0 : SharedPreferenceManager.getUnreadFAXCntPreference(context) + 1);
        showIconBadgeCnt(context, "addUnreadFAXCnt");
    }

    public static void addUnreadChatCnt(Context context, boolean reset) {
        // Computes the next value and hands it to the int overload, which stores it and refreshes
        // the badge.
        addUnreadChatCnt(context, reset ? 0 : SharedPreferenceManager.getUnreadChatCntPreference(context) + 1);
    }

    public static void addUnreadChatCnt(Context context, int cnt) {
        SharedPreferenceManager.setUnreadChatCntPreference(context, cnt);
        showIconBadgeCnt(context, "addUnreadChatCnt");
    }

    public static void addUnreadSmsCnt(Context context, boolean reset) {
        addUnreadSmsCnt(context, reset ? 0 : SharedPreferenceManager.getUnreadSmsCntPreference(context) + 1);
    }

    public static void addUnreadSmsCnt(Context context, int cnt) {
        SharedPreferenceManager.setUnreadSmsCntPreference(context, cnt);
        showIconBadgeCnt(context, "addUnreadSmsCnt");
    }

    public static void addUnreadMoSmsCnt(Context context, boolean reset) {
        addUnreadMoSmsCnt(context, reset ? 0 : SharedPreferenceManager.getUnreadMoSmsCntPreference(context) + 1);
    }

    public static void addUnreadMoSmsCnt(Context context, int cnt) {
        SharedPreferenceManager.setUnreadMoSmsCntPreference(context, cnt);
        showIconBadgeCnt(context, "addUnreadMoSmsCnt");
    }

    public static void addUnreadConsultTalkCnt(Context context, boolean reset) {
        addUnreadConsultTalkCnt(context, reset ? 0 : SharedPreferenceManager.getUnreadConsultTalkCntPreference(context) + 1);
    }

    public static void addUnreadConsultTalkCnt(Context context, int cnt) {
        SharedPreferenceManager.setUnreadConsultTALKCntPreference(context, cnt);
        showIconBadgeCnt(context, "addUnreadConsultTalkCnt");
    }

    public static void addUnreadVideoCnt(Context context, boolean reset) {
        addUnreadVideoCnt(context, reset ? 0 : SharedPreferenceManager.getUnreadConferenceChatCntPreference(context) + 1);
    }

    public static void addUnreadVideoCnt(Context context, int cnt) {
        SharedPreferenceManager.setUnreadConferenceChatCntPreference(context, cnt);
        showIconBadgeCnt(context, "addUnreadVideoCnt");
    }

    /** Puts the sum of every badge counter on the launcher icon. */
    public static void showIconBadgeCnt(Context context, String reason) {
        // Sums eleven counters; any counter added later must be included here or the icon will
        // undercount.
        int total = SharedPreferenceManager.getMissedCallCntPreference(context)
                + SharedPreferenceManager.getMissedVideoCallCntPreference(context)
                + SharedPreferenceManager.getUnreadChatCntPreference(context)
                + SharedPreferenceManager.getUnreadSmsCntPreference(context)
                + SharedPreferenceManager.getUnreadMoSmsCntPreference(context)
                + SharedPreferenceManager.getUnreadConferenceChatCntPreference(context)
                + SharedPreferenceManager.getUnreadVMSCntPreference(context)
                + SharedPreferenceManager.getUnreadFAXCntPreference(context)
                + SharedPreferenceManager.getUnreadCallbackCntPreference(context)
                + SharedPreferenceManager.getUnreadCRMAssignCntPreference(context)
                + SharedPreferenceManager.getUnreadConsultTalkCntPreference(context);
        LogHelper.d(TAG, "showIconBadgeCnt " + total + " (" + reason + ")");
        // The launcher activity's class name is needed by the badge receiver. With no launch
        // intent, that extra is simply omitted.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", total);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        // This is an implicit broadcast to whatever launcher handles this action; nothing here
        // checks that anyone receives it.
        context.sendBroadcast(intent);
    }

    /** Asks the main screen to redraw the quick menu badges. */
    public static void sendQuickMenuBadgeCntUpateBR(Context context, String reason) {
        LogHelper.d(TAG, "sendQuickMenuBadgeCntUpateBR " + reason);
        Intent intent = new Intent(MainActivity.ACTION_BADGE_CNT_UPDATE);
        intent.putExtra("reason", reason);
        // A local broadcast, so only receivers registered in this process see it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** With nothing left to show (cnt 0) the notification notiId goes away; the icon badge is refreshed. */
    public static void clearNotiForBadge(Context context, int cnt, int notiId) {
        // A positive count keeps the notification, and the icon badge is refreshed either way.
        if (cnt <= 0) {
            NotificationManagerCompat.from(context).cancel(notiId);
        }
        showIconBadgeCnt(context, "clearNotiForBadge " + notiId);
    }

    public static boolean checkExistNotification(Context context, int notiId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Listing active notifications requires API 23, so on older devices this always reports
        // false.
        if (manager == null || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == notiId) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- permissions

    public static void permissionCheck(Context context, PermissionListener listener, String deniedMessage, String... permissions) {
        TedPermission.Builder builder = TedPermission.create()
                .setPermissionListener(listener)
                .setPermissions(permissions);
        // An empty message leaves the permission library's default denied behaviour in place.
        if (!TextUtils.isEmpty(deniedMessage)) {
            builder.setDeniedMessage(deniedMessage);
        }
        // The outcome is reported asynchronously through the listener, not by this call.
        builder.check();
    }

    // ---------------------------------------------------------------- app, device and network

    public static boolean isUpperLollipopVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Returns 0 when package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    /**
     * Looks up this app's own package. Any failure is logged and returns null, which the callers
     * above turn into 0 or "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LogHelper.e(TAG, "getPackageInfo " + e.getMessage());
            return null;
        }
    }

    /** Google Play services must be installed for FCM and maps. */
    public static boolean checkPlayServices(Activity activity) {
        try {
            // True only when the package is installed and enabled. A missing package throws and is
            // reported as false.
            return activity.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (Exception e) {
            LogHelper.e(TAG, "checkPlayServices: not installed");
            return false;
        }
    }

    public static String getMyDeviceUDID(Context context) {
        // ANDROID_ID is preferred. The stored random id below is only used when it is empty.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences pref = getAppPreferences(context);
        id = pref.getString(PREF_DEVICE_UDID, null);
        if (id == null) {
            // Generated once and saved, so later calls return the same 32 hex digits.
            id = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString(PREF_DEVICE_UDID, id).apply();
        }
        return id;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String displayActiveNetwork(Context context, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Returns "NONE" when disconnected, otherwise the network type name. The value is also
        // logged under the caller's tag.
        String network = (info == null || !info.isConnected()) ? "NONE" : info.getTypeName();
        LogHelper.d(tag, "active network : " + network);
        return network;
    }

    public static boolean isKoreaNetwork(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // This uses the country of the registered mobile network, not the SIM. It is empty when
        // not registered, which counts as false.
        return tm != null && "kr".equalsIgnoreCase(tm.getNetworkCountryIso());
    }

    /** A bridge call needs a ready SIM on a Korean mobile network. */
    public static boolean isAvailableBridgeMode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY && isKoreaNetwork(context);
    }

    public static void IgnoringBatteryOptimizations(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Below API 23, or when the app is already exempt, no screen is shown.
        if (Build.VERSION.SDK_INT >= 23 && pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    /** Keeps the CPU awake for ten seconds while a push is handled. */
    public static void setCPUWakeLock(Context context, String tag) {
        setCPUWakeLock(context, tag, 10 * 1000L);
    }

    public static void setCPUWakeLock(Context context, String tag, long timeoutMs) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pridania:" + tag);
            // No reference is kept, so the lock is only ever released by its timeout.
            wakeLock.acquire(timeoutMs);
        }
    }

    public static void setStatusBarColored(Activity activity, int colorRes) {
        // The system-bar background flag must be set for the status bar colour to take effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static Point getCurrentWindowMetricsSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // Uses window metrics from API 30 up and the default display size before that.
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            size.set(bounds.width(), bounds.height());
        } else {
            wm.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Example: 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getRandomContactBG() {
        return CONTACT_BG[random.nextInt(CONTACT_BG.length)];
    }

    public static void vibrateOnce(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    public static void vibrateForCall(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // The timings alternate off and on: 0 ms off, 1000 on, 1000 off. Repeat index 0 loops
            // this until vibrateCancel().
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 1000, 1000}, 0));
        }
    }

    public static void vibrateCancel(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public static String getRingToneTitle(Context context, Uri uri) {
        // Returns "" for a null uri or when no ringtone can be resolved.
        Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
        return ringtone == null ? "" : ringtone.getTitle(context);
    }

    // ---------------------------------------------------------------- app start and stop

    public static void forceStop(String reason) {
        LogHelper.e(TAG, "forceStop " + reason);
        // Ends this process at once; code after the call does not run.
        Process.killProcess(Process.myPid());
    }

    /** Starts the launcher screen again shortly after this process ends. */
    public static void appKillAndRestart(Context context, String reason) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // The restarted launcher starts in a fresh task, with no old activities kept.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_CANCEL_CURRENT replaces any restart intent left pending from an earlier call.
            PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm is set before the kill below; 500 ms later it starts the launcher in a new
            // process. If there is no launch intent, the app is killed without a restart.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
        }
        forceStop("appKillAndRestart " + reason);
    }

    /** The main screen closes and restarts the app; with no main screen the app restarts at once. */
    public static void reStartApplication(Context context, String reason) {
        LogHelper.d(TAG, "reStartApplication " + reason);
        PridaniaRTCApplication app = PridaniaRTCApplication.getInstance();
        // With no application instance or no main activity in front, nothing could receive the
        // broadcast, so the process is killed and relaunched directly.
        if (app == null || app.getForegroundMainActivityStatus() == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
            appKillAndRestart(context, reason);
            return;
        }
        // This broadcast only asks for a restart; what happens next is up to the receiver of
        // FORCE_STOP_APP.
        Intent intent = new Intent(ForceStop.FORCE_STOP_APP);
        intent.putExtra("forceReStart", true);
        context.sendBroadcast(intent);
    }

    public static void openAppRating(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Without a store app, the same listing is opened in any web viewer.
            startView(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    public static void loadUrlByChrome(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinned to a single browser package. If that package is missing, startActivity throws and
        // the URL goes to any viewer instead.
        intent.setPackage("com.android.chrome");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            startView(context, url);
        }
    }

    private static void startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This is the last fallback; with no viewer at all, the failure is only logged.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogHelper.e(TAG, "no viewer for " + url);
        }
    }

    /** Launch intent of the installed PMS app, or null. */
    public static Intent getPMSApplicationIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(PMS_PACKAGE_NAME);
    }

    public static void goPMSApplication(Activity activity) {
        Intent intent = getPMSApplicationIntent(activity);
        if (intent != null) {
            UserInfo userInfo = DBManager.getInstance(activity).selectUserInfo();
            if (userInfo != null) {
                // The launched app receives this user's id, if one is stored.
                intent.putExtra("user_id", userInfo.user_id);
            }
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, R.string.pms_no_install_go_download, Toast.LENGTH_SHORT).show();
            // When the app is not installed, a toast is shown and its download page is opened
            // instead.
            startView(activity, ServerAddress.PMS_APP_DOWNLOAD_URL);
        }
    }

    /** Zips the app's log file and uploads it, as the server's "log" push asks. */
    public static void getLogAction(Context context, String uuid) {
        LogHelper.d(TAG, "getLogAction " + uuid);
        // The uuid is only logged; the upload always takes log/logcat.log under the app root.
        new AsyncJustUploadFile(context, new File(getAppLogPath(context), "logcat.log")).execute();
    }

    // ---------------------------------------------------------------- text, numbers and time

    public static String removeExtraStringInPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        // Keeps digits and the dial symbols +, * and #. Example: "010-1234-5678" becomes
        // "01012345678".
        return number.replaceAll("[^0-9+*#]", "");
    }

    /** Korean phone number with dashes, e.g. 01012345678 becomes 010-1234-5678. */
    public static String changePhoneNumberFormat(String number) {
        if (number == null) {
            return null;
        }
        String n = removeExtraStringInPhoneNumber(number);
        // A number that still holds +, * or # after cleanup, or is empty, is returned as given.
        if (!n.matches("[0-9]+")) {
            return number;
        }
        int len = n.length();
        if (n.startsWith("02")) {
            // Numbers starting with 02 split as 2-3-4 or 2-4-4. Example: 021234567 becomes
            // 02-123-4567.
            if (len == 9) return n.substring(0, 2) + "-" + n.substring(2, 5) + "-" + n.substring(5);
            if (len == 10) return n.substring(0, 2) + "-" + n.substring(2, 6) + "-" + n.substring(6);
        } else if (n.startsWith("0")) {
            // Other numbers starting with 0 split as 3-3-4, 3-4-4 or, with 12 digits, 4-4-4.
            // Example: 0311234567 becomes 031-123-4567.
            if (len == 10) return n.substring(0, 3) + "-" + n.substring(3, 6) + "-" + n.substring(6);
            if (len == 11) return n.substring(0, 3) + "-" + n.substring(3, 7) + "-" + n.substring(7);
            if (len == 12) return n.substring(0, 4) + "-" + n.substring(4, 8) + "-" + n.substring(8);
        } else if (len == 8 && n.startsWith("1")) {
            // Eight digits starting with 1 split 4-4.
            return n.substring(0, 4) + "-" + n.substring(4);
        }
        // Any other length comes back as bare digits, with the original dashes removed.
        return n;
    }

    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** 0 for an SMS (up to 80 bytes in EUC-KR), 1 for a longer LMS. */
    public static int checkSmsOrLms(String msg) {
        try {
            // In EUC-KR, Hangul takes two bytes and ASCII one. So 40 Hangul characters (80 bytes)
            // still count as SMS, while 41 count as LMS.
            return msg != null && msg.getBytes("EUC-KR").length > 80 ? 1 : 0;
        } catch (Exception e) {
            // If the charset is unavailable, more than 40 characters counts as LMS. A null message
            // gives 0 either way.
            return msg != null && msg.length() > 40 ? 1 : 0;
        }
    }

    /** Index letter of a name: the initial consonant of Hangul, the upper-case Latin letter, else "#". */
    public static String getFirstChar(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        // Leading spaces are skipped; a blank name gives "#".
        char c = name.trim().isEmpty() ? '#' : name.trim().charAt(0);
        if (c >= 0xAC00 && c <= 0xD7A3) {
            // A precomposed Hangul syllable stores its lead index as (c - 0xAC00) / (21 * 28),
            // giving 0..18. Example: '나' is 0xB098, 1176 / 588 = 2, which maps to "ㄴ". Double
            // leads fold onto the single letter, so '까' gives "ㄱ".
            return HANGUL_LEADS[(c - 0xAC00) / (21 * 28)];
        }
        if (c >= 0x3131 && c <= 0x314E) {
            String s = String.valueOf(c);
            // A standalone jamo is kept only if it is one of the fourteen index letters. Others,
            // such as double consonants, fall through to "#".
            for (String lead : HANGUL_LEADS) {
                if (lead.equals(s)) return s;
            }
        }
        // Lower-case Latin letters are upper-cased so they share an index with upper case. Digits
        // and symbols give "#".
        char upper = Character.toUpperCase(c);
        if (upper >= 'A' && upper <= 'Z') {
            return String.valueOf(upper);
        }
        return "#";
    }

    public static String joinStr(String separator, Iterable<String> list) {
        // A null list gives "" rather than throwing.
        return list == null ? "" : TextUtils.join(separator, list);
    }

    /** The last (deepest) name of an organisation path such as "HQ>Sales>Team 1". */
    public static String getLastOrgGroupName(String groups) {
        if (groups == null) {
            return "";
        }
        // Separators may be >, /, | or a comma, and any mix works.
        String[] names = groups.split("[>/|,]");
        // Blank pieces are skipped from the end. Example: "A>B> " gives "B".
        for (int i = names.length - 1; i >= 0; i--) {
            if (!names[i].trim().isEmpty()) return names[i].trim();
        }
        // Reached only when every piece is blank.
        return groups.trim();
    }

    public static String getMD5(String str) {
        try {
            // A null input throws here and is caught, so it returns "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes at two lower-case hex digits, so the
                // result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogHelper.e(TAG, "getMD5 " + e.getMessage());
            return "";
        }
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static String getTextFromClipboard(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when there is no clip or the clip is empty.
        if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0) {
            return null;
        }
        // Coercion turns non-text items, such as URIs, into text.
        CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    /** Now in UTC milliseconds. */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long getCurrentUTCTime() {
        // Epoch milliseconds have no time zone, so this equals currentTime().
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
    }

    public static String convertUTCtoLocalTime(long utcMillis) {
        // Formats in the device's default zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(utcMillis);
    }

    /**
     * UTC milliseconds as local text: 1 the day line of a chat, 2 a date, 3 the time of day,
     * 4 a sortable stamp (also used in file names), 6 date and time of a search result.
     */
    public static String convertUTCtoLocalTime(long utcMillis, int type) {
        String pattern;
        switch (type) {
            case 1: pattern = "yyyy. MM. dd. EEEE"; break;
            case 2: pattern = "yyyy.MM.dd"; break;
            case 3: pattern = "a h:mm"; break;
            case 4: pattern = "yyyyMMddHHmmss"; break;
            case 6: pattern = "yyyy.MM.dd a h:mm"; break;
            // Type 5 and any unknown type fall back to the full "yyyy-MM-dd HH:mm:ss" pattern.
            default: pattern = "yyyy-MM-dd HH:mm:ss"; break;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(utcMillis);
    }

    /** Local date and time of epoch milliseconds, "yyyy-MM-dd HH:mm:ss". */
    public static String getDateString2(long millis) {
        // Locale.US fixes the digits, but the device's default zone still applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(millis);
    }

    public static String getUTCstring(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Unlike getDateString2, the same instant is shown in UTC wall-clock time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    /** Epoch seconds of now moved by the given number of days, e.g. -30 for a month back. */
    public static String getStartTime(int days) {
        Calendar cal = Calendar.getInstance();
        // Calendar carries across month and year ends, e.g. adding -30 days from early March lands
        // in February.
        cal.add(Calendar.DAY_OF_MONTH, days);
        // Returns whole seconds, with milliseconds truncated.
        return String.valueOf(cal.getTimeInMillis() / 1000);
    }

    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The group is floor(log base 1024 of size), capped at TB. Example: 1536 gives group 1 and
        // 1536 / 1024 = 1.5, shown as "1.5 KB".
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        // The format keeps at most one decimal and adds grouping commas, so a value beyond the cap
        // shows as e.g. "5,120 TB".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    // ---------------------------------------------------------------- paths and files

    /** The app's own folder in its external files directory. */
    public static File getAppRootPath(Context context) {
        // The external files dir is null when shared storage is unavailable, so internal storage
        // is used instead.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        if (!root.isDirectory()) {
            root.mkdirs();
        }
        return root;
    }

    public static File getAppLogPath(Context context) {
        return new File(getAppRootPath(context), "log");
    }

    public static void writeNoMediaFile(Context context) {
        // A .nomedia file tells the media scanner to skip this folder and everything under it.
        File noMedia = new File(getAppRootPath(context), ".nomedia");
        try {
            if (!noMedia.exists()) noMedia.createNewFile();
        } catch (Exception e) {
            LogHelper.e(TAG, "writeNoMediaFile " + e.getMessage());
        }
    }

    public static void zip(String[] files, String zipFile) {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : files) {
                File file = new File(path);
                // Paths that are not regular files, including directories and missing paths, are
                // skipped.
                if (!file.isFile()) continue;
                // Entries are flat, named only by file name. Two inputs with the same name make
                // putNextEntry throw; the error is logged and the remaining files are left out.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
                }
                out.closeEntry();
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "zip " + e.getMessage());
        }
    }

    public static String getFileNameByFileUri(Context context, Uri uri) {
        if (uri == null) return null;
        // For file: URIs the name comes from the path, without a provider query.
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).getName();
        // For content URIs, asks the provider for its display name. Null is returned when there is
        // no row or the query fails.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "getFileNameByFileUri " + e.getMessage());
        }
        return null;
    }

    public static String getFileNameFromURL(String url) {
        if (url == null) return null;
        String path = url;
        int q = path.indexOf('?');
        // The query string is dropped first so it does not end up in the name.
        if (q >= 0) path = path.substring(0, q);
        // Example: "/a/b.png?x=1" gives "b.png". A path ending in "/" gives "", and one with no
        // slash comes back whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isImageMimeType(String fileName) {
        // The guess is by extension only, lower-cased first, so "PHOTO.JPG" counts as an image.
        String mime = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.US));
        return mime != null && mime.startsWith("image/");
    }

    public static Uri getUriFromFileProvider(Context context, File file) {
        // The file must lie under a path configured for a provider with this authority, or
        // FileProvider throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".GenericFileProvider", file);
    }

    private static File copyUriToFile(Context context, Uri uri, File dir) {
        if (uri == null || dir == null) return null;
        if (!dir.isDirectory()) dir.mkdirs();
        String name = getFileNameByFileUri(context, uri);
        // If there is no display name, the last path segment is used, then the current time in
        // milliseconds.
        if (TextUtils.isEmpty(name)) name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : String.valueOf(System.currentTimeMillis());
        // Taking getName() drops any directory part of the name, so the copy always lands directly
        // in dir. An existing file of that name is overwritten.
        File dest = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) return null;
            copy(in, out);
            return dest;
        } catch (Exception e) {
            LogHelper.e(TAG, "copyUriToFile " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies in 8 KB blocks until the stream is exhausted; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
    }

    /** Copies the content of uri into the app's external cache directory, under its own name. */
    public static File copyMyExternalCacheDir(Context context, Uri uri) {
        // The internal cache dir is used when external storage is unavailable.
        File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return copyUriToFile(context, uri, cache);
    }

    public static void deleteExternalCacheDir(Context context) {
        File cache = context.getExternalCacheDir();
        File[] files = cache == null ? null : cache.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Only top-level files are removed; subfolders and their contents stay.
            if (file.isFile()) file.delete();
        }
    }

    public static File copyFileToExternalDirFromFileUri(Context context, Uri uri, String folder) {
        return copyUriToFile(context, uri, new File(getAppRootPath(context), folder));
    }

    /** The file of the given name in the shared Downloads folder, or null. */
    public static MediaStoreFile findFileInDownloadFolderOverQOS(Context context, String fileName) {
        // Below API 29, the shared Downloads folder is read directly as a File, and the id is
        // always 0.
        if (Build.VERSION.SDK_INT < 29) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            return file.exists() ? new MediaStoreFile(0, fileName, Uri.fromFile(file), file.getAbsolutePath()) : null;
        }
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.DATA};
        // Looks the entry up by display name; when several share the name, the first row returned
        // wins.
        try (Cursor cursor = context.getContentResolver().query(collection, projection,
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{fileName}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                return new MediaStoreFile(id, cursor.getString(1), android.content.ContentUris.withAppendedId(collection, id), cursor.getString(2));
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "findFileInDownloadFolderOverQOS " + e.getMessage());
        }
        return null;
    }

    public static void deleteFileInDownloadFolderOverQS(Context context, String fileName) {
        if (Build.VERSION.SDK_INT < 29) {
            // Before API 29, only the named file is deleted. From API 29 on, the resolver removes
            // every Downloads entry with that display name that it is allowed to delete.
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).delete();
            return;
        }
        try {
            context.getContentResolver().delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{fileName});
        } catch (Exception e) {
            LogHelper.e(TAG, "deleteFileInDownloadFolderOverQS " + e.getMessage());
        }
    }

    /** Copies file into the shared Downloads folder as fileName and returns its Uri, or null. */
    public static Uri saveDownloadFileOverQOS(Context context, File file, String fileName) {
        String mime = URLConnection.guessContentTypeFromName(fileName);
        try {
            // Before API 29, the file is copied directly into the public Downloads folder,
            // overwriting any file of the same name.
            if (Build.VERSION.SDK_INT < 29) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                File dest = new File(dir, fileName);
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                return Uri.fromFile(dest);
            }
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            // If the extension is unknown, the generic binary type is used.
            values.put(MediaStore.Downloads.MIME_TYPE, mime != null ? mime : "application/octet-stream");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING hides the new entry from other apps until the copy below is finished.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return null;
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            values.clear();
            // Clearing IS_PENDING publishes the finished file.
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        } catch (Exception e) {
            LogHelper.e(TAG, "saveDownloadFileOverQOS " + e.getMessage());
            return null;
        }
    }

    public static void requestFileDownloadByDownloadManager(Context context, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        // The system shows a progress notification, which stays after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id is recorded so completion events can be matched against checkDownloadId.
        downloadIds.add(dm.enqueue(request));
    }

    /** True once for a download this app enqueued. */
    public static boolean checkDownloadId(long id) {
        // remove() returns true only the first time for an id that is in the set, so each download
        // is matched once.
        return downloadIds.remove(id);
    }

    // ---------------------------------------------------------------- bitmaps

    /** Decodes the image at uri, subsampled so its longer side stays near maxSize. */
    public static Bitmap resizeScaleBitmapImageFn(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // The size from the first pass sets a power-of-two subsampling for the real decode.
            options.inSampleSize = sampleSize(options, maxSize);
            options.inJustDecodeBounds = false;
            // The first stream was consumed, so the uri is opened again for the full decode.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "resizeScaleBitmapImageFn " + e.getMessage());
            return null;
        }
    }

    public static Bitmap resizeScaleBitmapImageFn(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two passes as the Uri overload, but reading from a path; failures here are not
        // caught.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int maxSize) {
        int sample = 1;
        // Doubles the sample while the halved side still reaches maxSize. Example: 4000 with
        // maxSize 1280 gives 2000 at sample 2, then stops because 1000 < 1280. The decoded side
        // therefore stays between maxSize and twice maxSize, unless the image was smaller to begin
        // with.
        int longer = Math.max(options.outWidth, options.outHeight);
        while (longer / (sample * 2) >= maxSize) sample *= 2;
        return sample;
    }

    /** Scales down so the longer side is at most maxResolution; a smaller bitmap is returned as is. */
    public static Bitmap resizeBitmapImageFn(Bitmap source, int maxResolution) {
        if (source == null) return null;
        int longer = Math.max(source.getWidth(), source.getHeight());
        // A bitmap that already fits is returned as is, so callers may receive their own bitmap
        // back.
        if (longer <= maxResolution) return source;
        float rate = maxResolution / (float) longer;
        // Both sides use the same rate and are kept at least 1 px. Example: 4000x3000 at 1000
        // gives 1000x750.
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * rate)),
                Math.max(1, Math.round(source.getHeight() * rate)), true);
    }

    public static Bitmap resizeBitmapImageForUI(Bitmap source, int maxResolution) {
        return resizeBitmapImageFn(source, maxResolution);
    }

    /** Scales up or down so the longer side is exactly maxResolution. */
    public static Bitmap resizeBitmapImageForUI2(Bitmap source, int maxResolution) {
        if (source == null) return null;
        // Unlike resizeBitmapImageFn, smaller images are enlarged too. Example: 500x250 at 1000
        // gives 1000x500.
        float rate = maxResolution / (float) Math.max(source.getWidth(), source.getHeight());
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * rate)),
                Math.max(1, Math.round(source.getHeight() * rate)), true);
    }

    public static Bitmap getRotateBitmap(Context context, Bitmap bitmap, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A stream that opens as null is treated as normal orientation, and the bitmap comes
            // back unrotated.
            return rotate(bitmap, in == null ? ExifInterface.ORIENTATION_NORMAL
                    : new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            LogHelper.e(TAG, "getRotateBitmap " + e.getMessage());
            // If the EXIF data cannot be read, the bitmap is returned unchanged.
            return bitmap;
        }
    }

    public static Bitmap getRotateBitmap(Bitmap bitmap, String path) {
        try {
            return rotate(bitmap, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            LogHelper.e(TAG, "getRotateBitmap " + e.getMessage());
            return bitmap;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int orientation) {
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            // Normal, mirrored and unknown orientations return the same bitmap object without
            // copying it.
            default: return bitmap;
        }
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotation creates a new bitmap; the source is left as it is for the caller to manage.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getThumbVideo(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // Called with no time argument, so the retriever picks the frame itself.
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            LogHelper.e(TAG, "getThumbVideo " + e.getMessage());
            return null;
        } finally {
            // The retriever is released even after a failure; errors during release are ignored.
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    // ---------------------------------------------------------------- phone's own SMS and MMS

    public static void sendNativeSMS(Context context, String[] dest, String message) {
        // From API 31 the SmsManager comes from the system service; older versions use the default
        // instance.
        SmsManager smsManager = Build.VERSION.SDK_INT >= 31 ? context.getSystemService(SmsManager.class) : SmsManager.getDefault();
        for (String number : dest) {
            // Null or empty numbers are skipped, and the remaining numbers are still sent.
            if (TextUtils.isEmpty(number)) continue;
            // The text is split into parts for multipart sending. No sent or delivery intents are
            // passed, so results are not reported back.
            smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(message), null, null);
        }
    }

    public static void sendNativeMMS(Context context, String[] dest, String title, String message, Uri imageUri) {
        com.klinker.android.send_message.Settings settings = new com.klinker.android.send_message.Settings();
        settings.setUseSystemSending(true);
        // The image is subsampled with maxSize 1280, so its longer side ends up between 1280 and
        // 2559 px.
        Bitmap image = imageUri == null ? null : resizeScaleBitmapImageFn(context, imageUri, 1280);
        // If there is no uri or decoding fails, the message is sent without an image.
        Message mms = image == null ? new Message(message, dest, title) : new Message(message, dest, image, title);
        new Transaction(context, settings).sendNewMessage(mms, Transaction.NO_THREAD_ID);
    }
}
