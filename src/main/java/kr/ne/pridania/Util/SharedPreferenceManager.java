/*
 * Stores and reads the app's persisted settings, login data, server-driven feature flags and
 * unread badge counters as key/value pairs in Android SharedPreferences. Each setter opens an
 * editor from CommUtil.getAppPreferences and ends with apply(). apply() updates the in-memory map
 * at once and writes to disk in the background, so a getter called right after a setter already
 * sees the new value. Each getter supplies its own default for a key that was never stored, and
 * several getters read PreferenceManager's default preferences instead of
 * CommUtil.getAppPreferences. setMainMenuAndSubFunc writes many feature flags from a CompanyMeta
 * in one batch, and getMainAndFuncMenuDisplay and getSmsMaxSendCnt read them back by key name.
 */
package kr.ne.pridania.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeInfo;
import kr.ne.pridania.ServerHttpManage.CompanyMeta;
import kr.ne.pridania.aar.LogHelper;

/**
 * Every member is static and the only fields are constant strings, so callers never create an
 * instance. Each method needs a live Context only to reach the preference store.
 */
public class SharedPreferenceManager
{
    /**
     * Log tag passed to LogHelper by the notification-sound, ringtone and call-channel getters.
     */
    private static final String TAG = SharedPreferenceManager.class.getSimpleName();

    /**
     * The string values of these constants are the keys actually saved on the device. Renaming a
     * value leaves data saved under the old key unreachable, so existing installs would silently
     * fall back to the getter's default.
     */
    public static final String SETTINGS_PUSH_FOREGROUND = "fore_ground_service";

    /**
     * Read back by getAccessTokenPreferences, which returns an empty string rather than null when
     * no token has been saved.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String LOGIN_STATUS = "login_status";
    public static final String GCM_TOKEN = "gcm_token";
    /**
     * Badge counter keys. initBadgeCntPreference resets ten of them to 0 but leaves
     * BADGE_CNT_CONSULT_TALK as it was.
     */
    public static final String BADGE_CNT_MISSED_CALL = "badge_cnt_missed_call";
    public static final String BADGE_CNT_MISSED_VIDEO_CALL = "badge_cnt_missed_video_call";
    public static final String BADGE_CNT_CHAT = "badge_cnt_chat";
    public static final String BADGE_CNT_SMS = "badge_cnt_sms";
    public static final String BADGE_CNT_MO_SMS = "badge_cnt_mo_sms";
    public static final String BADGE_CNT_FAX = "badge_cnt_fax";
    public static final String BADGE_CNT_VMS = "badge_cnt_vms";
    public static final String BADGE_CNT_CALLBACK = "badge_cnt_callback";
    public static final String BADGE_CNT_CONFERENCE_CHAT = "badge_cnt_conference_chat";
    public static final String BADGE_CNT_CRM_ASSIGN = "badge_cnt_crm_assign";
    public static final String BADGE_CNT_CONSULT_TALK = "badge_cnt_consult_talk";

    /**
     * setCallConnectionTypePreference writes this key, but getCallConnectionTypePreference returns
     * a fixed value regardless of what is stored here.
     */
    public static final String SETTINGS_CALL_CONNECTION_TYPE = "setttings_call_connection_type";
    public static final String SETTINGS_PUSH_CONNECTION_TYPE = "settings_push_connection_type";
    public static final String SETTINGS_NOTIFY_SOUND_CALL = "settings_notify_sound_call";
    public static final String SETTINGS_NOTIFY_VIBRATOR_CALL = "settings_notify_vibrator_call";
    public static final String SETTINGS_NOTIFY_SOUND_MESSAGE = "settings_notify_sound_message";
    public static final String SETTINGS_NOTIFY_VIBRATOR_MESSAGE = "settings_notify_vibrator_message";
    public static final String SETTINGS_NOTIFY_POPUP_MESSAGE = "settings_notify_popup_message";
    public static final String SETTINGS_NOTIFY_POPUP_SCREEN_ON = "settings_notify_popup_screen_on";
    /**
     * Not the same entry as the "sendSMSBackground" flag that setMainMenuAndSubFunc copies from
     * meta.HPS. The two booleans are stored and read independently.
     */
    public static final String SETTINGS_SEND_SMS_BACKKGROUND = "sendSmsOnBackground";
    public static final String SETTINGS_CMR_INFO = "crm_info";
    public static final String SETTINGS_CALL_SERVICE_UI = "call_service_ui";
    public static final String SETTINGS_UNREGISTER_CRM_POPUP = "no_crm_user_popup";
    public static final String SETTINGS_CRM_MSG_SEND = "crm_msg_send";
    public static final String SETTINGS_CRM_CALL_SEND = "crm_call_send";
    /**
     * Same text as the literal key used by setNativeCallAutoRejectPreference and its getter, so
     * the constant and those methods address one entry.
     */
    public static final String SETTINGS_NATIVE_CALL_REJECT = "native_call_reject";
    /**
     * Same text as the literal key used by setSmsChangedSendNumber and getSmsChangedSendNumber, so
     * the constant and those methods share one stored number.
     */
    public static final String SETTINGS_CALLBACK_NUMBER = "sms_callback_number";
    public static final String SETTINGS_AEC = "settings_aec";
    public static final String CONSULT_TALK_CONSULT_STATUS = "searchCousultStatus"; // 컨설톡 상담 상태 목록 검색필터용.
    public static final String CONSULT_TALK_SERVICE_TYPE = "searchServiceType"; // 컨설톡 메세지 검색필터용.
    public static final String CONSULT_TALK_MAIN_TYPE = "searchMainType"; // 컨설톡 검색필터용 메인타입
    /**
     * The three bridge keys are written together by setOverSeaBridgeInfoPreference.
     * BRIDGE_PHONENUM is also written alone by setBridgeNum, so whichever call runs last wins.
     */
    public static final String BRIDGE_MODE = "bridge_mode";
    public static final String BRIDGE_PHONECODE = "bridge_phonecode";
    public static final String BRIDGE_PHONENUM = "bridge_phonenum";
    /**
     * Both disturb times are stored as plain strings. Their getters default to "02:00" and "03:00"
     * when nothing was saved.
     */
    public static final String DISTURB_START_TIME = "disturb_s_time";
    public static final String DISTURB_END_TIME = "disturb_e_time";
    public static final String DISTURB_TIME_SWITCH = "disturb_time_switch";
    public static final String DISTURB_ALWAYS_SWITCH = "disturb_always_switch";
    public static final String SETTINGS_PROX = "settings_proximity";
    public static final String NAME_CARD_ENABLE = "name_card_enable";
    /**
     * Unlike most keys here, the default for this one is chosen at read time from the current
     * network. See getLocalPushPreference.
     */
    public static final String LOCAL_PUSH = "local_push";
    public static final String FIREBASE_PUSH = "firebase_push";
    public static final String DEV_PARSE = "dev_parse";
    public static final String EXTRA_SERVICE = "extra_service";
    public static final String PR_MSG_SEND_CNT = "pr_msg_send_cnt";
    /**
     * The constant name and the stored key text differ. Only the stored text matters for existing
     * data, and its getter defaults to true.
     */
    public static final String USE_STUN = "useICE";

    public static final String CHAT_THEME = "chat_theme";
    public static final String GUIDE_PAGE_SHOW = "guide_page_show";
    /**
     * The getters fall back to "message_id_2" and "call_noti_id_1" respectively when these keys
     * were never saved.
     */
    public static final String NOTI_MESSAGE_CHANNEL_ID = "noti_msg_channel_id_2";
    public static final String NOTI_CALL_CHANNEL_ID = "noti_call_channel_id";
    /**
     * Each fixed list is kept as one string whose format is decided by the caller. An unset list
     * reads back as an empty string.
     */
    public static final String TOP_FIXED_CHAT_ROOM_LIST = "fixed_room_list";  //채팅 고정리스트
    public static final String TOP_FIXED_SMS_ROOM_LIST = "fixed_sms_list";  //SMS 고정리스트
    public static final String TOP_FIXED_CONSULT_ROOM_LIST = "fixed_consult_list";  //컨설톡 고정리스트
    /**
     * Both entries hold a Uri in string form. An empty or missing value makes the matching getter
     * fall back to the system default sound from RingtoneManager.
     */
    public static final String SETTINGS_NOTI_SOUND_PATH = "notiSoundPath";
    public static final String SETTINGS_NOTIFY_RINGTONE_PATH = "ringTonePath";

    /**
     * getHomeMenuItemPageCnt returns 12 when this key was never written.
     */
    public static final String HOME_ITEM_PAGE_CNT = "home_item_page_cnt";

    public static void setLoginStatus(Context context, boolean status)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(LOGIN_STATUS, status).apply();
    }

    public static boolean getLoginStatus(Context context)
    {
        // Defaults to false, so a fresh install or cleared app data reads as logged out until
        // setLoginStatus(context, true) is called.
        boolean loginStatus = CommUtil.getAppPreferences(context).getBoolean(LOGIN_STATUS,false);
        return loginStatus;
    }

    public static void setGCMTokenPreferences(Context context, String token)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(GCM_TOKEN, token).apply();
    }

    public static String getGCMTokenPreferences(Context context)
    {
        // When no token was saved, this returns the literal "empty_token", not null or "". A
        // presence check must therefore compare against that string.
        String token = CommUtil.getAppPreferences(context).getString(GCM_TOKEN, "empty_token");
        return token;
    }

    public static void setAccessTokenPreferences(Context context, String token)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(ACCESS_TOKEN, token).apply();
    }

    public static String getAccessTokenPreferences(Context context)
    {
        // An empty string means no access token is stored. No null is returned unless null was
        // explicitly saved.
        String xToken = CommUtil.getAppPreferences(context).getString(ACCESS_TOKEN, "");
        return xToken;
    }

    public static String getFirebaseRoot(Context context)
    {
        // The "firebaseRoot" key is only written by setMainMenuAndSubFunc, and only when the
        // company meta carries a non-empty root. Otherwise the FirebaseAddressUtil default is
        // returned.
        String firebase = CommUtil.getAppPreferences(context).getString("firebaseRoot", FirebaseAddressUtil.URI_DEFAULT_FIREBASE_ROOT);
        return firebase;
    }

    public static void setMyCompany(Context context, String company)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("company", company).apply();
    }

    public static String getMyCompany(Context context)
    {
        // Reads from PreferenceManager's default preferences, while setMyCompany writes through
        // CommUtil.getAppPreferences. The string "error" is returned when nothing is found.
        String company = PreferenceManager.getDefaultSharedPreferences(context).getString("company", "error");
        return company;
    }

    public static void setMySmsDN(Context context, String mysmsdn)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("sms_dn", mysmsdn).apply();
    }

    public static String getMySmsDN(Context context)
    {
        // Same reading path as getMyCompany, with an empty string as the value when no SMS DN is
        // stored.
        String mysmsdn = PreferenceManager.getDefaultSharedPreferences(context).getString("sms_dn", "");
        return mysmsdn;
    }

    public static void setDisplayBatteryOptimizations(Context context, boolean displayed)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean("BatteryOpti", displayed).apply();
    }

    public static boolean getDisplayBatteryOptimizations(Context context)
    {
        // False until setDisplayBatteryOptimizations(context, true) runs. A caller can use it to
        // show a battery prompt only once.
        boolean displayed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BatteryOpti", false);
        return displayed;
    }

    public static void setAgreeNamecardTerm(Context context, boolean checked)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean("namecard_term", checked).apply();
    }

    public static boolean getAgreeNamecardTerm(Context context)
    {
        boolean checked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("namecard_term", false);
        return checked;
    }

    public static void setShowSubPermission(Context context, boolean show)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean("sub_permission", show).apply();
    }

    public static boolean getShowSubPermission(Context context)
    {
        // Defaults to true, so the sub-permission screen counts as pending until a caller stores
        // false.
        boolean bShow = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sub_permission", true);
        return bShow;
    }

    // 회사 메타정보에 따라 메인메뉴와 기능의 사용여부를 저장한다.
    public static void setMainMenuAndSubFunc(Context context, CompanyMeta meta)
    {
        // The settings menu entry is stored as enabled no matter what the company meta says.
        boolean bSettings = true; // 사용자에 상관없이 사용 가능.

        // All flags go through one editor and are committed by the single apply() at the end, so
        // the in-memory map switches to the whole new set in one step.
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean("MAIN_MMENU_KEYPAD", meta.VOIP);
        // FAVORITE and CONTACT both take meta.ADDRESS, so the two menus are always enabled or
        // disabled together.
        editor.putBoolean("MAIN_MMENU_FAVORITE", meta.ADDRESS);
        editor.putBoolean("MAIN_MMENU_CONTACT", meta.ADDRESS);
        editor.putBoolean("MAIN_MMENU_CALLHISTORY", meta.CALL_HISTORY);
        editor.putBoolean("MAIN_MMENU_ORGANIZATION", meta.GROUPS);
        editor.putBoolean("MAIN_MMENU_CHAT", meta.CHAT);
        editor.putBoolean("MAIN_MMENU_NOTICE", meta.NOTICE);
        editor.putBoolean("MAIN_MMENU_SMS", meta.SMS);
        // Key prefixes are mixed: some entries use "MAIN_MMENU_" and others "MAIN_MENU_". Readers
        // must pass exactly the key written here.
        editor.putBoolean("MAIN_MMENU_SETTINGS", bSettings);
        editor.putBoolean("MAIN_MENU_CONFERENCE_CHAT", meta.CONFERENCE);
        editor.putBoolean("MAIN_MENU_PARSE_CHAT", meta.PARSE_CHAT);
        editor.putBoolean("MAIN_MENU_PARSE_SMS", meta.PARSE_SMS);
        editor.putBoolean("MAIN_MENU_PARSE_CONFERENCE_CHAT", meta.PARSE_CONFERENCE);
        editor.putBoolean("MAIN_MENU_FAX", meta.FAX);
        editor.putBoolean("MAIN_MENU_CRM", meta.MOBILE_CRM);
        editor.putBoolean("MAIN_MENU_MO_SMS", meta.MO_SMS);
        editor.putBoolean("MAIN_MENU_VMS_LIST", meta.VMS_EXTENSION);
        editor.putBoolean("MAIN_MENU_WEBRTC_VIDEO_CALL", meta.WEBRTC_VIDEO_CALL);
        editor.putBoolean("MAIN_MENU_BOARD_LIST", meta.BOARD_LIST);
        editor.putBoolean("MAIN_MENU_CONSULT_TALK", meta.CONSULT_TALK);

        // Sub-function flags. They are read back through getMainAndFuncMenuDisplay, which treats
        // any missing key as false.
        editor.putBoolean("func_goodTelecom_Payment", meta.PAYMENT);
        editor.putBoolean("func_call_ford", meta.CALL_FORWARDING);
        editor.putBoolean("passwrodUpdate", meta.PASSWORD_UPDATE);
        editor.putBoolean("sendSMSBackground", meta.HPS);
        editor.putBoolean("voucher", meta.VOUCHER);
        editor.putBoolean("CALLER_ID", meta.CALLER_ID);

        editor.putBoolean("VIDEO_CALL", meta.VIDEO_CALL);
        editor.putBoolean("MMS", meta.MMS);
        editor.putBoolean("NAME_CARD", meta.MMS_NAMECARD);
        editor.putBoolean("CALL_RECORD", meta.CALL_RECORD);
        editor.putBoolean("OVERSEA_BRIDGE", meta.OVERSEA_BRIDGE);
        editor.putBoolean("PARSE", meta.PARSE);
        // This is the only int written in this batch. Read it with getSmsMaxSendCnt(context,
        // "SMS_MAX_SEND_CNT"), which gives 1 if the batch never ran.
        editor.putInt("SMS_MAX_SEND_CNT", meta.SMS_MAX_SEND_CNT);
        editor.putBoolean("DTMF", meta.DTMF);
        editor.putBoolean("VMS", meta.VMS);
        editor.putBoolean("ESP", meta.ESP);
        editor.putBoolean("BIZSMS", meta.BIZSMS);
        editor.putBoolean("BIZSMS_USE_MMS", meta.BIZSMS_USE_MMS);
        editor.putBoolean("MO_SMS_BACKUP", meta.MO_SMS_BACKUP);
        editor.putBoolean("DISPLAY_GDN_NAME", meta.DISPLAY_GDN_NAME);
        editor.putBoolean("CHAT_SEND_FILE_DISABLE", meta.CHAT_SEND_FILE_DISABLE);
        editor.putBoolean("TTS_RBT", meta.TTS_RBT);

        // meta.FIRE_ROOT must not be null, since isEmpty() is called on it. An empty root leaves
        // any earlier stored root untouched instead of clearing it.
        if(!meta.FIRE_ROOT.isEmpty())
        {
            editor.putString("firebaseRoot", meta.FIRE_ROOT);
        }

        // Written on every call with no empty check. Passing null to putString removes the key,
        // after which getBoardListServer returns "".
        editor.putString("BOARD_LIST_SERVER", meta.BOARD_LIST_SERVER);

        // Nothing above reaches the store until this apply(). Skipping it would discard every
        // flag.
        editor.apply();
    }

    public static boolean getMainAndFuncMenuDisplay(Context context, String name)
    {
        // name must match a key written by setMainMenuAndSubFunc exactly. Any unknown or
        // not-yet-synced name returns false. For example, "MAIN_MENU_CHAT" reads false even when
        // chat is enabled, because that flag is saved as "MAIN_MMENU_CHAT".
        boolean show = CommUtil.getAppPreferences(context).getBoolean(name,false);
        return show;
    }

    public static int getSmsMaxSendCnt(Context context, String name)
    {
        // Falls back to 1 when the key was never written, for example before the first company
        // meta sync.
        int cnt = CommUtil.getAppPreferences(context).getInt(name,1);
        return cnt;
    }

    public static void setMissedCallCntPreference(Context context, int cnt)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // Missed-call and missed-video-call counts are stored without any feature check, unlike
        // most other badge setters here.
        editor.putInt(BADGE_CNT_MISSED_CALL, cnt).apply();
    }

    public static int getMissedCallCntPreference(Context context)
    {
        int missedCallCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_MISSED_CALL, 0);
        return missedCallCnt;
    }

    public static void setMissedVideoCallCntPreference(Context context, int cnt)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // No feature check, same as the missed-call setter. The stored value is whatever the
        // caller passes, including negative numbers.
        editor.putInt(BADGE_CNT_MISSED_VIDEO_CALL, cnt).apply();
    }

    public static int getMissedVideoCallCntPreference(Context context)
    {
        int missedVideoCALLCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_MISSED_VIDEO_CALL, 0);
        return missedVideoCALLCnt;
    }

    public static void setUnreadChatCntPreference(Context context, int cnt)
    {
        // The count is stored only when chat or parse chat is supported. Otherwise the call does
        // nothing and the previously stored count, for example the 0 left by
        // initBadgeCntPreference, stays in place.
        if( MainMenu2.isSupportChat(context) || MainMenu2.isSupportParseChat(context))
        {
            SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
            editor.putInt(BADGE_CNT_CHAT, cnt).apply();
        }
    }

    public static int getUnreadChatCntPreference(Context context)
    {
        // Returns 0 when no chat count has ever been stored or the setter was always skipped by
        // its feature check.
        int unreadChatCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_CHAT, 0);
        return unreadChatCnt;
    }

    public static void setUnreadCallbackCntPreference(Context context, int cnt)
    {
        // The count is written only when the callback feature check passes. Otherwise the call is
        // silently ignored.
        if(MainMenu2.isSupportCallback(context))
        {
            SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
            editor.putInt(BADGE_CNT_CALLBACK, cnt).apply();
        }
    }

    public static int getUnreadCallbackCntPreference(Context context)
    {
        // Returns 0 when nothing was stored for the callback badge.
        int unreadCallbackCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_CALLBACK, 0);
        return unreadCallbackCnt;
    }

    public static void setUnreadCRMAssignCntPreference(Context context, int cnt)
    {
        // The count is written only when the CRM menu check passes. Otherwise the stored value is
        // left as it was.
        if(MainMenu2.isSupportCRMMenu(context))
        {
            SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
            editor.putInt(BADGE_CNT_CRM_ASSIGN, cnt).apply();
        }
    }

    public static int getUnreadCRMAssignCntPreference(Context context)
    {
        // Returns 0 when nothing was stored for the CRM assignment badge.
        int unreadCRMAssignCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_CRM_ASSIGN, 0);
        return unreadCRMAssignCnt;
    }

    public static void setUnreadVMSCntPreference(Context context, int cnt)
    {
        // This gate uses FunctionMenu rather than MainMenu2. The VMS count is saved only when that
        // check passes.
        if(FunctionMenu.isSupportVMS(context))
        {
            SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
            editor.putInt(BADGE_CNT_VMS, cnt).apply();
        }
    }

    public static int getUnreadVMSCntPreference(Context context)
    {
        // Returns 0 when nothing was stored for the VMS badge.
        int unreadVMSCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_VMS, 0);
        return unreadVMSCnt;
    }

    public static void setUnreadFAXCntPreference(Context context, int cnt)
    {
        // The FAX count is saved only when the FAX feature check passes.
        if(MainMenu2.isSupportFAX(context))
        {
            SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
            editor.putInt(BADGE_CNT_FAX, cnt).apply();
        }
    }

    public static int getUnreadFAXCntPreference(Context context)
    {
        // Returns 0 when nothing was stored for the FAX badge.
        int unreadFAXCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_FAX, 0);
        return unreadFAXCnt;
    }

    public static void setUnreadSmsCntPreference(Context context, int cnt)
    {
        // The SMS count is saved when either plain SMS or parse SMS is supported.
        if( MainMenu2.isSupportSms(context) || MainMenu2.isSupportParseSms(context))
        {
            SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
            editor.putInt(BADGE_CNT_SMS, cnt).apply();
        }
    }

    public static int getUnreadSmsCntPreference(Context context)
    {
        // Returns 0 when nothing was stored for the SMS badge.
        int smsCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_SMS, 0);
        return smsCnt;
    }

    public static void setUnreadMoSmsCntPreference(Context context, int cnt)
    {
        // The MO SMS count depends only on the parse MO SMS check. There is no plain MO SMS
        // alternative here.
        if( MainMenu2.isSupportParseMoSms(context) )
        {
            SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
            editor.putInt(BADGE_CNT_MO_SMS, cnt).apply();
        }
    }

    public static int getUnreadMoSmsCntPreference(Context context)
    {
        // Returns 0 when nothing was stored for the MO SMS badge.
        int moSmsCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_MO_SMS, 0);
        return moSmsCnt;
    }


    public static void setUnreadConsultTALKCntPreference(Context context, int cnt)
    {
        // The consult-talk count is stored with no feature check, and initBadgeCntPreference does
        // not reset it.
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putInt(BADGE_CNT_CONSULT_TALK, cnt).apply();
    }

    public static int getUnreadConsultTalkCntPreference(Context context)
    {
        // Returns 0 when nothing was stored for the consult-talk badge.
        int unreadConsultTalkCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_CONSULT_TALK, 0);
        return unreadConsultTalkCnt;
    }

    public static void setUnreadConferenceChatCntPreference(Context context, int cnt)
    {
        // The conference count is saved when either the conference or the parse conference check
        // passes.
        if( MainMenu2.isSupportConference(context) || MainMenu2.isSupportParseConference(context) )
        {
            SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
            editor.putInt(BADGE_CNT_CONFERENCE_CHAT, cnt).apply();
        }
    }

    public static int getUnreadConferenceChatCntPreference(Context context)
    {
        // Returns 0 when nothing was stored for the conference chat badge.
        int unreadConferenceChatCnt = CommUtil.getAppPreferences(context).getInt(BADGE_CNT_CONFERENCE_CHAT, 0);
        return unreadConferenceChatCnt;
    }

    public static void initBadgeCntPreference(Context context)
    {
        // All ten resets share one editor and one apply(), so they become visible together.
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putInt(BADGE_CNT_MISSED_CALL, 0);
        editor.putInt(BADGE_CNT_MISSED_VIDEO_CALL, 0);
        editor.putInt(BADGE_CNT_CHAT, 0);
        editor.putInt(BADGE_CNT_SMS, 0);
        editor.putInt(BADGE_CNT_MO_SMS, 0);
        editor.putInt(BADGE_CNT_CONFERENCE_CHAT, 0);
        editor.putInt(BADGE_CNT_VMS, 0);
        editor.putInt(BADGE_CNT_FAX, 0);
        editor.putInt(BADGE_CNT_CALLBACK, 0);
        editor.putInt(BADGE_CNT_CRM_ASSIGN, 0);
        editor.apply();

        // Runs after apply(), whose in-memory update is immediate, so any badge count read during
        // this call already returns 0.
        CommUtil.showIconBadgeCnt(context, "initBadgeCntPreference");
    }

    //발신 전화 접속 설정
    public static void setCallConnectionTypePreference(Context context, int type)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // The value is stored, but the matching getter does not return it.
        editor.putInt(SETTINGS_CALL_CONNECTION_TYPE, type).apply();
    }

    public static int getCallConnectionTypePreference(Context context)
    {
        CommUtil.getAppPreferences(context).getInt(SETTINGS_CALL_CONNECTION_TYPE, 2);
        int type = 2; // 저장된 값과 관계없이 항상 2 를 사용
        return type;
    }

    //PUSH 접속설정
    public static void setPushConnectionTypePreference(Context context, int type)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putInt(SETTINGS_PUSH_CONNECTION_TYPE, type).apply();
    }

    public static int getPushConnectionTypePreference(Context context)
    {
        // Returns 0 when no push connection type was ever chosen.
        int type = CommUtil.getAppPreferences(context).getInt(SETTINGS_PUSH_CONNECTION_TYPE, 0);
        return type;
    }

    // 수신 전화 알림 설정 사운드
    public static void setNotifySoundCallPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_NOTIFY_SOUND_CALL, value).apply();
    }

    public static boolean getNotifySoundCallPreference(Context context)
    {
        // Call sound defaults to on. The call vibration, message sound, vibration, popup and
        // screen-on getters below also default to true, so each alert is enabled until the user
        // turns it off.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_NOTIFY_SOUND_CALL, true);
        return value;
    }

    // 수신 전화 알림 설정 진동
    public static void setNotifyVibratorCallPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_NOTIFY_VIBRATOR_CALL, value).apply();
    }

    public static boolean getNotifyVibratorCallPreference(Context context)
    {
        // Defaults to true, like the other alert getters in this group.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_NOTIFY_VIBRATOR_CALL, true);
        return value;
    }

    // 수신 메세지 알림 설정 사운드
    public static void setNotifySoundMsgPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_NOTIFY_SOUND_MESSAGE, value).apply();
    }

    public static boolean getNotifySoundMsgPreference(Context context)
    {
        // Defaults to true, like the other alert getters in this group.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_NOTIFY_SOUND_MESSAGE, true);
        return value;
    }

    // 수신 메세지 알림 설정 진동
    public static void setNotifyVibratorMsgPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_NOTIFY_VIBRATOR_MESSAGE, value).apply();
    }

    public static boolean getNotifyVibratorMsgPreference(Context context)
    {
        // Defaults to true, like the other alert getters in this group.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_NOTIFY_VIBRATOR_MESSAGE, true);
        return value;
    }

    // 수신 메세지 알림 설정 팝업창
    public static void setNotifyPopupMsgPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_NOTIFY_POPUP_MESSAGE, value).apply();
    }

    public static boolean getNotifyPopupMsgPreference(Context context)
    {
        // Defaults to true, like the other alert getters in this group.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_NOTIFY_POPUP_MESSAGE, true);
        return value;
    }

    // 수신 메세지 알림 설정 화면 ON
    public static void setNotifyPopupMsgScreenOnPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_NOTIFY_POPUP_SCREEN_ON, value).apply();
    }

    public static boolean getNotifyPopupMsgScreenOnPreference(Context context)
    {
        // Defaults to true, like the other alert getters in this group.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_NOTIFY_POPUP_SCREEN_ON, true);
        return value;
    }

     /*
        * 백그라운드에서 문자 발송 모드
     */
    public static void setSendSmsOnBackgroundPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_SEND_SMS_BACKKGROUND, value).apply();
    }

    public static boolean getSendSmsOnBackgroundPreference(Context context)
    {
        // Background SMS sending is off until setSendSmsOnBackgroundPreference stores true.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_SEND_SMS_BACKKGROUND, false);
        return value;
    }

    public static void setCRMInfoPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_CMR_INFO,value).apply();
    }

    public static boolean getCRMInfoPreference(Context context)
    {
        // The CRM info flag defaults to false.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_CMR_INFO,false);
        return value;
    }

    public static void setCallServiceUIPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_CALL_SERVICE_UI,value).apply();
    }

    public static boolean getCallServiceUIPreference(Context context)
    {
        // The call-service UI flag defaults to false.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_CALL_SERVICE_UI,false);
        return value;
    }

    // 미가입자 팝업 보여줄지 설정.
    public static void setShowCRMPopupForUnRegisterCustomerPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_UNREGISTER_CRM_POPUP, value).apply();
    }

    public static boolean getShowCRMPopupForUnRegisterCustomerPreference(Context context)
    {
        // The popup for unregistered customers defaults to off.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_UNREGISTER_CRM_POPUP, false);
        return value;
    }

    // 고객 정보 등록시 자동으로 고객정보 등록 동작 체크
    public static void setCRMSendMessagePreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_CRM_MSG_SEND, value).apply();
    }

    public static boolean getCRMSendMessagePreference(Context context)
    {
        // CRM auto-registration on message send defaults to off. The call counterpart below does
        // the same.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_CRM_MSG_SEND, false);
        return value;
    }

    public static void setCRMSendCallPreference(Context context, boolean value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_CRM_CALL_SEND, value).apply();
    }

    public static boolean getCRMSendCallPreference(Context context)
    {
        // CRM auto-registration on call defaults to off.
        boolean value = CommUtil.getAppPreferences(context).getBoolean(SETTINGS_CRM_CALL_SEND, false);
        return value;
    }

    public static void setNotiSoundUriPreference(Context context, Uri uri)
    {
        // uri must be non-null, because toString() is called on it directly. The string form is
        // turned back into a Uri by Uri.parse in the getter.
        String path = uri.toString();
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(SETTINGS_NOTI_SOUND_PATH, path).apply();
    }

    public static Uri getNotiSoundUriPreference(Context context) {
        try {
            // An empty string here means the user never picked a sound, which triggers the
            // system-default branch.
            String path = CommUtil.getAppPreferences(context).getString(SETTINGS_NOTI_SOUND_PATH, "");
            Uri uri;
            if (path.isEmpty()) {
                LogHelper.d(TAG, "getNotiSoundUriPreference RTC noit sound path not set.. use default ring tone");
                // The system default notification sound can itself be null, for example when none
                // is configured. That case drops to the error log below and returns null.
                uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            } else {
                // Uri.parse does not check that the target still exists. A saved sound that was
                // later removed is still returned.
                uri = Uri.parse(path);
            }

            if (uri != null)
                LogHelper.d(TAG, "getNotiSoundUriPreference " + uri.toString());
            else {
                LogHelper.e(TAG, "getNotiSoundUriPreference ringtone failed.. can't play");
            }
            // The result may be null. Callers must check it before playing.
            return uri;
        } catch (Exception e) {
            // Any exception from the lookup is logged and swallowed, and the method then returns
            // null instead of throwing.
            LogHelper.e(TAG, "Error getNotiSoundUriPreference " + e.getMessage());
        }
        return null;
    }

    public static void setRingToneUriPreference(Context context, Uri uri)
    {
        // Same contract as setNotiSoundUriPreference: uri must be non-null, and its string form is
        // what gets stored.
        String path = uri.toString();
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(SETTINGS_NOTIFY_RINGTONE_PATH, path).apply();
    }

    public static Uri getRingToneUriPreference(Context context)
    {
        try {
            String path = CommUtil.getAppPreferences(context).getString(SETTINGS_NOTIFY_RINGTONE_PATH, "");

            // Resolution order is: saved path first, then the system default ringtone, then any
            // valid ringtone. Null is returned only when all three give nothing.
            Uri uri = null;
            if( path.isEmpty() ) {
                LogHelper.d(TAG, "getRingToneUriPreference RTC rintone path not set.. use default ring tone");
                uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);

                // 기본벨소리가 없으면 사용 가능한 벨소리로 대체한다.
                if(uri == null)
                {
                    LogHelper.d(TAG,"getRingToneUriPreference getActualDefaultRingtoneUri is null");
                    // The last fallback. When the device has no default ringtone, this still picks
                    // a usable one if any exists.
                    uri = RingtoneManager.getValidRingtoneUri(context);
                    if (uri != null)
                    {
                        LogHelper.d(TAG, "getRingToneUriPreference  getValidRingtoneUri = " + uri.toString());
                    }
                }

            } else {
                // A saved path skips both fallbacks entirely, even if the parsed Uri no longer
                // points to a playable file.
                uri = Uri.parse(path);
            }

            if(uri != null)
                LogHelper.d(TAG, "getRingToneUriPreference " + uri.toString());
            else {
                LogHelper.e(TAG, "getRingToneUriPreference ringtone failed.. can't play");
            }
            // May be null after every fallback fails. Callers must handle null.
            return uri;
         } catch (Exception e) {
            // Exceptions are logged and converted into a null return.
            LogHelper.e(TAG, "Error getRingToneUriPreference "+ e.getMessage());
        }
        return null;
    }

    public static void setBridgeUser(Context context, boolean bridgeUser)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean("bridge_user", bridgeUser).apply();
    }

    public static boolean getBridgeUser(Context context)
    {
        // Bridge-user status is false until set.
        return CommUtil.getAppPreferences(context).getBoolean("bridge_user", false);
    }

    public static void setBridgeNum(Context context, String bridgeUser)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // Shares the BRIDGE_PHONENUM key with setOverSeaBridgeInfoPreference. Either call
        // overwrites the number saved by the other.
        editor.putString(BRIDGE_PHONENUM, bridgeUser).apply();
    }

    public static String getBridgeNum(Context context)
    {
        // The literal key equals BRIDGE_PHONENUM, so this returns the number from either
        // setBridgeNum or setOverSeaBridgeInfoPreference.
        return CommUtil.getAppPreferences(context).getString("bridge_phonenum", "");
    }

    public static void setSmsChangedSendNumber(Context context, String smsCallbackNumber)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("sms_callback_number", smsCallbackNumber).apply();
    }

    public static String getSmsChangedSendNumber(Context context)
    {
        // Returns the literal "Default" when no number was chosen. Callers must compare against
        // that text, not test for empty.
        return CommUtil.getAppPreferences(context).getString("sms_callback_number", "Default");
    }

    public static void setNativeCallAutoRejectPreference(Context context, boolean reject)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean("native_call_reject", reject).apply();
    }

    public static boolean getNativeCallAutoRejectPreference(Context context)
    {
        // Auto-reject defaults to true, so native calls count as rejected until the user stores
        // false.
        return CommUtil.getAppPreferences(context).getBoolean("native_call_reject", true);
    }

    //방해금지설정값 시작시간
    public static void setDisturbStartTimePreference(Context context, String s_time)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(DISTURB_START_TIME, s_time).apply();
    }

    public static String getDisturbStartTimePreference(Context context)
    {
        // Stored as free text with no format check. With the defaults, the window runs from
        // "02:00" to "03:00", and parsing is left to callers.
        return CommUtil.getAppPreferences(context).getString(DISTURB_START_TIME, "02:00");
    }

    //방해금지설정값 종료시간값
    public static void setDisturbEndTimePreference(Context context, String e_time)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(DISTURB_END_TIME, e_time).apply();
    }

    public static String getDisturbEndTimePreference(Context context)
    {
        // The end-time counterpart of the start time, stored as text with the same lack of
        // validation.
        return CommUtil.getAppPreferences(context).getString(DISTURB_END_TIME, "03:00");
    }

    //방해금지시간설정 ON/OFF 스위치상태.
    public static void setDisturbTimeSwitchPreference(Context context, boolean switch_time)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(DISTURB_TIME_SWITCH,switch_time).apply();
    }

    public static boolean getDisturbTimeSwitchPreference(Context context)
    {
        // The scheduled-window switch defaults to off.
        return CommUtil.getAppPreferences(context).getBoolean(DISTURB_TIME_SWITCH, false);
    }

    //항상방해금지모드 ON/OFF 스위치 상태.
    public static void setDisturbAlwaysSwitchPreference(Context context, boolean switch_always)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(DISTURB_ALWAYS_SWITCH,switch_always).apply();
    }

    public static boolean getDisturbAlwaysSwitchPreference(Context context)
    {
        // The always-on switch is kept apart from the time-window switch. Both default to off.
        return CommUtil.getAppPreferences(context).getBoolean(DISTURB_ALWAYS_SWITCH, false);
    }

    public static void setOverSeaBridgeInfoPreference(Context context, OverSeaBridgeInfo info)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // info must be non-null. All three fields go out in one apply(), so readers see either the
        // old or the new set.
        editor.putInt(BRIDGE_MODE, info.bridge_mode);
        editor.putString(BRIDGE_PHONECODE, info.bridge_phonecode);
        editor.putString(BRIDGE_PHONENUM, info.bridge_phonenum);
        editor.apply();
    }

    public static OverSeaBridgeInfo getOverSeaBridgeInfoPreference(Context context)
    {
        OverSeaBridgeInfo info = new OverSeaBridgeInfo();
        // A bridge_mode of -1 means no bridge info was ever saved, unless -1 itself was stored.
        // The two strings default to empty.
        info.bridge_mode = CommUtil.getAppPreferences(context).getInt(BRIDGE_MODE, -1);
        info.bridge_phonecode = CommUtil.getAppPreferences(context).getString(BRIDGE_PHONECODE, "");
        info.bridge_phonenum = CommUtil.getAppPreferences(context).getString(BRIDGE_PHONENUM, "");
        return info;
    }

    public static void setAecPreference(Context context, boolean enable)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_AEC, enable).apply();
    }

    public static boolean getAecPreference(Context context)
    {
        // Echo cancellation defaults to off.
        return CommUtil.getAppPreferences(context).getBoolean(SETTINGS_AEC, false);
    }

    public static void setProximityPreference(Context context, boolean enable)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(SETTINGS_PROX, enable).apply();
    }

    public static boolean getProximityPreference(Context context)
    {
        // Proximity handling defaults to on.
        return CommUtil.getAppPreferences(context).getBoolean(SETTINGS_PROX, true);
    }

    public static void setNameCardSendEnablePreference(Context context, boolean enable)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(NAME_CARD_ENABLE, enable).apply();
    }

    public static boolean getNameCardSendEnablePreference(Context context)
    {
        // Name-card sending defaults to on.
        return CommUtil.getAppPreferences(context).getBoolean(NAME_CARD_ENABLE, true);
    }

    public static void setLocalPushPreference(Context context, boolean enable)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(LOCAL_PUSH, enable).apply();
    }

    public static boolean getLocalPushPreference(Context context)
    {
        // The default is the opposite of isKoreaNetwork. On a Korean network an unset value reads
        // false, and elsewhere it reads true. Any stored value overrides this regardless of
        // network.
        boolean bKorea = CommUtil.isKoreaNetwork(context);
        return CommUtil.getAppPreferences(context).getBoolean(LOCAL_PUSH, !bKorea);
    }

    public static void setFirebasePushPreference(Context context, boolean enable)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(FIREBASE_PUSH, enable).apply();
    }

    public static boolean getFirebasePushPreference(Context context)
    {
        // Firebase push defaults to off.
        return CommUtil.getAppPreferences(context).getBoolean(FIREBASE_PUSH, false);
    }

    public static void setDevParsePreference(Context context, boolean enable)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(DEV_PARSE, enable).apply();
    }

    public static boolean getDevParsePreference(Context context)
    {
        // Dev parse defaults to true.
        return CommUtil.getAppPreferences(context).getBoolean(DEV_PARSE, true);
    }

    public static void setExtraServicePreference(Context context, boolean enable)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(EXTRA_SERVICE, enable).apply();
    }

    public static boolean getExtraServicePreference(Context context)
    {
        // Extra service defaults to off.
        return CommUtil.getAppPreferences(context).getBoolean(EXTRA_SERVICE, false);
    }

    //메세지 전송횟수값 설정
    public static void setSendPRMessageCntPreference(Context context, int cnt)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putInt(PR_MSG_SEND_CNT, cnt).apply();
    }

    //메세지 전송횟수값 가져오기
    public static int getSendPRMessageCntPreference(Context context)
    {
        // The PR message send count starts at 0 when never saved.
        return CommUtil.getAppPreferences(context).getInt(PR_MSG_SEND_CNT, 0);
    }

    public static void setStunPreference(Context context, boolean enable)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean(USE_STUN, enable).apply();
    }

    public static boolean getStunPreference(Context context)
    {
        // STUN use defaults to true, stored under the "useICE" key.
        return CommUtil.getAppPreferences(context).getBoolean(USE_STUN, true);
    }

    public static void setDTMFTypePreference(Context context, int type)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putInt("dtmf_type", type).apply();
    }

    public static int getDTMFTypePreference(Context context)
    {
        // The DTMF type defaults to 1 when never saved.
        return CommUtil.getAppPreferences(context).getInt("dtmf_type", 1);
    }

    public static void setAgentTypePreference(Context context, String type)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("agent_type", type).apply();
    }

    public static String getAgentTypePreference(Context context)
    {
        // Returns null, not an empty string, when no agent type was stored. Callers must
        // null-check.
        return CommUtil.getAppPreferences(context).getString("agent_type", null);
    }

    public static void setAdminYNPreference(Context context, String type)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("admin_yn", type).apply();
    }

    public static String getAdminYNPreference(Context context)
    {
        // Also null when unset, so a plain equals call on the result can throw.
        return CommUtil.getAppPreferences(context).getString("admin_yn", null);
    }

    public static void setFaxServer(Context context, String use)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("FAX_SERVER", use).apply();
    }

    public static String getFaxServer(Context context)
    {
        // Reads PreferenceManager's default preferences, while setFaxServer writes through
        // CommUtil.getAppPreferences. An empty string is returned when nothing is found.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("FAX_SERVER", "");
    }

    public static String getBoardListServer(Context context)
    {
        // This class has no dedicated setter for this value. It is written by
        // setMainMenuAndSubFunc from meta.BOARD_LIST_SERVER.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("BOARD_LIST_SERVER", "");
    }

    public static void setReceiveCallPopupPreference(Context context, int value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putInt("call_receive_popup_type", value).apply();
    }

    public static int getReceiveCallPopupPreference(Context context)
    {
        // The default depends on the OS level. For example, API 28 gives 0 and API 29 or higher
        // gives 1. A stored value always takes precedence.
        int defvalue = Build.VERSION.SDK_INT < 29 ? 0 : 1;
        return CommUtil.getAppPreferences(context).getInt("call_receive_popup_type", defvalue);
    }

    public static void setDisplayReceiveCallPoupup(Context context, boolean display)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putBoolean("call_receive_popup", display).apply();
    }

    public static boolean getDisplayReceiveCallPoupup(Context context)
    {
        // The receive-call popup display flag defaults to false.
        boolean display = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("call_receive_popup", false);
        return display;
    }

    public static void setBizSmsUseFlag(Context context, int value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putInt("bizSmsUseFlag", value).apply();
    }

    public static int getBizSmsUseFlag(Context context)
    {
        // The biz SMS use flag is stored as an int and reads 0 when unset.
        int bizSmsUseFlag = PreferenceManager.getDefaultSharedPreferences(context).getInt("bizSmsUseFlag", 0);
        return bizSmsUseFlag;
    }

    public static void setBizSmsInterval(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsInterval", value).apply();
    }

    public static String getBizSmsInterval(Context context)
    {
        // The interval is kept as a string, "30" by default. Converting it to a number is left to
        // callers.
        String bizSmsInterval = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsInterval", "30");
        return bizSmsInterval;
    }

    public static void setBizSmsIOFlag(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsIOFlag", value).apply();
    }

    public static String getBizSmsIOFlag(Context context)
    {
        // The IO flag is a string and defaults to "1".
        String bizSmsIOFlag = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsIOFlag", "1");
        return bizSmsIOFlag;
    }

    public static void setBizSmsMissedUseFlag(Context context, int value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putInt("bizSmsMissedUseFlag", value).apply();
    }

    public static int getBizSmsMissedUseFlag(Context context)
    {
        // The missed-call biz SMS flag reads 0 when unset.
        int bizSmsMissedUseFlag = PreferenceManager.getDefaultSharedPreferences(context).getInt("bizSmsMissedUseFlag", 0);
        return bizSmsMissedUseFlag;
    }

    public static void setBizSmsMissedInterval(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsMissedInterval", value).apply();
    }

    public static String getBizSmsMissedInterval(Context context)
    {
        // Also a string interval, "30" by default.
        String bizSmsMissedInterval = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsMissedInterval", "30");
        return bizSmsMissedInterval;
    }

    public static void setBizSmsMessageTitle(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsTitle", value).apply();
    }

    public static String getBizSmsMessageTitle(Context context)
    {
        // Falls back to a fixed Korean placeholder title when none is stored.
        String bizSmsMessageTitle = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsTitle", "제목없음");
        return bizSmsMessageTitle;
    }

    public static void setBizSmsMessageBody(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsBody", value).apply();
    }

    public static String getBizSmsMessageBody(Context context)
    {
        // The body defaults to null, so callers must handle a missing message.
        String bizSmsMessageBody = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsBody", null);
        return bizSmsMessageBody;
    }

    public static void setBizSmsMessageImage(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsImage", value).apply();
    }

    public static String getBizSmsMessageImage(Context context)
    {
        // The image reference defaults to null.
        String bizSmsMessageImage = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsImage", null);
        return bizSmsMessageImage;
    }

    public static void setBizSmsMissedMessageTitle(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsMissedTitle", value).apply();
    }

    public static String getBizSmsMissedMessageTitle(Context context)
    {
        // Uses the same placeholder title default as the regular biz SMS title.
        String bizSmsMessageTitle = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsMissedTitle", "제목없음");
        return bizSmsMessageTitle;
    }

    public static void setBizSmsMissedMessageBody(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsMissedBody", value).apply();
    }

    public static String getBizSmsMissedMessageBody(Context context)
    {
        // The missed-call body defaults to null.
        String bizSmsMessageBody = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsMissedBody", null);
        return bizSmsMessageBody;
    }

    public static void setBizSmsMissedMessageImage(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString("bizSmsMissedImage", value).apply();
    }

    public static String getBizSmsMissedMessageImage(Context context)
    {
        // The missed-call image defaults to null.
        String bizSmsMessageImage = PreferenceManager.getDefaultSharedPreferences(context).getString("bizSmsMissedImage", null);
        return bizSmsMessageImage;
    }

    public static void setCallChannelId(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // The channel id is stored under the NOTI_CALL_CHANNEL_ID key, so changing the id value
        // here does not require a new key.
        editor.putString(SharedPreferenceManager.NOTI_CALL_CHANNEL_ID, value).apply();
    }

    public static String getCallChannelId(Context context)
    {
        // Falls back to "call_noti_id_1", and every read is logged.
        String channelId = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.NOTI_CALL_CHANNEL_ID, "call_noti_id_1");
        LogHelper.d(TAG,"getCallChannelId = " + channelId);
        return channelId;
    }

    public static void setMessageChannelId(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(SharedPreferenceManager.NOTI_MESSAGE_CHANNEL_ID, value).apply();
    }

    public static String getMessageChannelId(Context context)
    {
        // Falls back to "message_id_2" when no message channel id was saved.
        String channelId = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.NOTI_MESSAGE_CHANNEL_ID, "message_id_2");
        return channelId;
    }

    /*
     * int homePageCnt 는 홈메뉴에 사용되는 아이템의 페이지 갯수임.
     */
    public static void setHomeMenuItemPageCnt(Context context, int homePageCnt)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // The page count is stored as given, with no range check.
        editor.putInt(HOME_ITEM_PAGE_CNT, homePageCnt).apply();
    }

    public static int getHomeMenuItemPageCnt(Context context)
    {
        // Reads 12 when setHomeMenuItemPageCnt never ran.
        int homeItemPage = PreferenceManager.getDefaultSharedPreferences(context).getInt(HOME_ITEM_PAGE_CNT, 12);
        return homeItemPage;
    }

    public static void setTopFixedChatRoomList(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(SharedPreferenceManager.TOP_FIXED_CHAT_ROOM_LIST, value).apply();
    }

    public static String getTopFixedChatRoomList(Context context)
    {
        // An empty string means no chat rooms are pinned.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.TOP_FIXED_CHAT_ROOM_LIST,"");
        return value;
    }

    public static void setTopFixedSmsRoomList(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(SharedPreferenceManager.TOP_FIXED_SMS_ROOM_LIST, value).apply();
    }

    public static String getTopFixedSmsRoomList(Context context)
    {
        // An empty string means no SMS rooms are pinned.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.TOP_FIXED_SMS_ROOM_LIST,"");
        return value;
    }

    public static void setTopFixedConsultTalkRoomList(Context context, String value)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(SharedPreferenceManager.TOP_FIXED_CONSULT_ROOM_LIST, value).apply();
    }

    public static String getTopFixedConsultTalkRoomList(Context context)
    {
        // An empty string means no consult-talk rooms are pinned.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.TOP_FIXED_CONSULT_ROOM_LIST,"");
        return value;
    }

    public static void setChatTheme(Context context, String theme)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        editor.putString(SharedPreferenceManager.CHAT_THEME, theme).apply();
    }

    public static String getChatTheme(Context context)
    {
        // Chat rooms use "THEME_1" until another theme is saved.
        String theme = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.CHAT_THEME, "THEME_1");
        return theme;
    }

    public static void setShowGuidePage(Context context, boolean first)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // The flag is stored exactly as passed. isShownGuidePage returns it unchanged.
        editor.putBoolean(SharedPreferenceManager.GUIDE_PAGE_SHOW, first).apply();
    }

    public static boolean isShownGuidePage(Context context)
    {
        // False until setShowGuidePage stores true, so the guide counts as not yet shown on a
        // fresh install.
        boolean first = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SharedPreferenceManager.GUIDE_PAGE_SHOW, false);
        return first;
    }

    public static void setConsultTalkSearchServiceType(Context context, String serviceType)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // The chosen service-type filter persists across restarts.
        editor.putString(SharedPreferenceManager.CONSULT_TALK_SERVICE_TYPE, serviceType).apply();
    }

    public static String getConsultTalkSearchServiceType(Context context)
    {
        String serviceType = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.CONSULT_TALK_SERVICE_TYPE, "all"); //default: ALL
        return serviceType;
    }

    public static void setConsultTalkSearchMainType(Context context, String serviceType)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // Stored under CONSULT_TALK_MAIN_TYPE, even though the parameter is named serviceType.
        editor.putString(SharedPreferenceManager.CONSULT_TALK_MAIN_TYPE, serviceType).apply();
    }

    public static String getConsultTalkSearchMainType(Context context)
    {
        String serviceType = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.CONSULT_TALK_MAIN_TYPE, "status_type"); //default: status_type
        return serviceType;
    }

    public static void setConsultTalkSearchConsultStatus(Context context, String statusType)
    {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        // Stored under the CONSULT_TALK_CONSULT_STATUS key, whose saved text is
        // "searchCousultStatus".
        editor.putString(SharedPreferenceManager.CONSULT_TALK_CONSULT_STATUS, statusType).apply();
    }

    public static String getConsultTalkSearchConsultStatus(Context context)
    {
        String statusType = PreferenceManager.getDefaultSharedPreferences(context).getString(SharedPreferenceManager.CONSULT_TALK_CONSULT_STATUS, "0"); //default: "0"
        return statusType;
    }

}
