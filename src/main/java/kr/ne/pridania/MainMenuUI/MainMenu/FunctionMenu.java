/*
 * Exposes per-feature on/off switches for the main and function menus, each read from stored
 * preferences through SharedPreferenceManager by a fixed string key. Every isSupport method is a
 * stateless lookup, so its result follows whatever was last saved under that key. isSupportParse
 * combines three parse checks from MainMenu2, and getMaxSmsSendCnt reads a number rather than a
 * flag.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.content.Context;

import kr.ne.pridania.Util.SharedPreferenceManager;

public class FunctionMenu {

    /**
     * The string values, not the constant names, are the stored keys, and several values differ
     * from their names; changing a value makes the lookup read a different preference entry.
     */
    public static final String MMS = "MMS";
    public static final String VIDEO_CALL = "VIDEO_CALL";
    public static final String CALLER_ID = "CALLER_ID";
    public static final String HPS = "sendSMSBackground";
    public static final String VOUCHER = "voucher";
    public static final String MMS_NAMECARD = "NAME_CARD";
    public static final String CALL_RECORD = "CALL_RECORD";
    public static final String SMS_MAX_SEND_CNT = "SMS_MAX_SEND_CNT";
    public static final String FUNC_CALL_FORD = "func_call_ford";
    public static final String FUNC_GOODTELECOM_PAYMENT = "func_goodTelecom_Payment";
    public static final String FUNC_PASSWORD_UPDATE = "passwrodUpdate";

    /**
     * Like the other checks, the result depends entirely on the stored value and any default
     * handled inside SharedPreferenceManager.
     */
    public static boolean isSupportCallFord(Context context){
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, FUNC_CALL_FORD);
    }

    public static boolean isSupportGoodtelecomPayment(Context context){
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, FUNC_GOODTELECOM_PAYMENT);
    }

    public static boolean isSupportPasswordUpdate(Context context){
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, FUNC_PASSWORD_UPDATE);
    }


    public static boolean isSupportHPS(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, HPS);
    }

    public static boolean isSupportVoucher(Context context){
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, VOUCHER);
    }

    public static boolean isSupportCallerId(Context context){
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, CALLER_ID);
    }

    //영상통화 여부 확인
    public static boolean isSupportVideoCall(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, VIDEO_CALL);
    }

    //MMS 사용 여부 확인
    public static boolean isSupportMMS(Context context){
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context,MMS);
    }

    //명함교환 가능 여부 확인
    public static boolean isSupportMMSNameCard(Context context){
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context,MMS_NAMECARD);
    }

    //녹음 저장 가능 여부 확인
    public static boolean isSupportCallRecord(Context context){
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context,CALL_RECORD);
    }

    //해외 브릿지 사용 여부 확인
    public static boolean isSupportOverseaBridge(Context context) {return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "OVERSEA_BRIDGE");}

    /**
     * True when any one of the SMS, chat or MO SMS parse checks in MainMenu2 is true; evaluation
     * stops at the first check that returns true.
     */
    public static boolean isSupportParse(Context context){
        return MainMenu2.isSupportParseSms(context) || MainMenu2.isSupportParseChat(context ) || MainMenu2.isSupportParseMoSms(context);
    }

    /**
     * Returns an int count rather than a flag, read through a separate getter that follows the
     * same key convention.
     */
    public static int getMaxSmsSendCnt(Context context){return SharedPreferenceManager.getSmsMaxSendCnt(context, SMS_MAX_SEND_CNT);}

    // DTMF 사용 여부 확인
    public static boolean isSupportDTMF(Context context) {
        // From here on the keys are written inline instead of as constants above, so a search for
        // a constant will not find these lookups; the strings must match the stored keys exactly.
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "DTMF");
    }

    // VMS 사용 여부 확인
    public static boolean isSupportVMS(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "VMS");
    }

    // ESP 사용 여부 확인
    public static boolean isSupportESP(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "ESP");
    }

    public static boolean isSupportBizSms(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "BIZSMS");
    }

    // BIZSMS 사용 시 MMS 사용 여부 확인
    public static boolean isSupportBizSmsUseMMS(Context context) {
        // Read independently of isSupportBizSms and isSupportMMS; the code does not combine them,
        // so a caller that needs both conditions must check each one.
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "BIZSMS_USE_MMS");
    }

    public static boolean isSupportMOSMSBackup(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "MO_SMS_BACKUP");
    }

    // GDN 이름 출력 여부 확인
    public static boolean isSupportGDNNameDisplay(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "DISPLAY_GDN_NAME");
    }

    // 채팅 파일 전송 중지 여부 확인
    public static boolean isDisableSendFileInChat (Context context) {
        // Has the opposite sense to the other methods: true means file sending in chat is turned
        // off.
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "CHAT_SEND_FILE_DISABLE");
    }

    // TTS-RBT 사용 여부 확인
    public static boolean isSupportTtsRBT (Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, "TTS_RBT");
    }
}
