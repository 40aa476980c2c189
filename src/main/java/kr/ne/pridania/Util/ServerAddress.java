/*
 * Central table of server endpoints. The static fields are first built from the default HTTPS
 * address and domain. initServerAddress then points them at one fixed company's address and domain
 * and rebuilds every derived URL, so code that reads the fields before that call sees the
 * defaults. HTTPS-based URLs come from the full address, while socket, STUN and TURN URLs use the
 * bare domain.
 */
package kr.ne.pridania.Util;

import kr.ne.pridania.aar.LogHelper;

public class ServerAddress {

    /**
     * Full addresses with a scheme and no trailing slash, so paths and ports are appended
     * directly.
     */
    public static final String COMPANY_ADDRESS_PRIDANIA = "https://rtc.main-vendor.example";
    public static final String COMPANY_ADDRESS_GOODTELECOM = "https://rtc.partner-one.example";
    public static final String COMPANY_ADDRESS_GOODTELECOM_BIZ = "https://erp.partner-two.example";
    public static final String COMPANY_ADDRESS_LAOS = "https://rtc.main-vendor.example";
    public static final String COMPANY_ADDRESS_EDRA = "https://webrtc2.partner-three.example";
    public static final String COMPANY_ADDRESS_LETS070 = "https://rtc.partner-four.example";

    public static final String PRIDANIA = "PRIDANIA";
    public static final String GOODTELECOM = "GOODTELECOM";
    public static final String GOODTELECOM_BIZ = "GOODTELECOM_BIZ";
    public static final String LAOS = "LAOS";
    public static final String EDRA = "EDRA";
    public static final String LETS070 = "LETS070";

    /**
     * Bare host names without a scheme, used where a non-HTTPS scheme such as wss, stun or turn is
     * put in front.
     */
    private static final String DOMAIN_PRIDANIA = "rtc.main-vendor.example";
    private static final String DOMAIN_GOODTELECOM = "rtc.partner-one.example";
    private static final String DOMAIN_GOODTELECOM_BIZ = "erp.partner-two.example";
    private static final String DOMAIN_BIZ_PARSE = "parse.partner-two.example";
    private static final String DOMAIN_LAOS = "rtc.main-vendor.example";
    private static final String DOMAIN_EDRA = "webrtc2.partner-three.example";
    private static final String DOMAIN_LETS070 = "rtc.partner-four.example";

    private static final String TAG = "ServerAddress";

    public static String HTTPS_SERVER_ADDRESS = COMPANY_ADDRESS_PRIDANIA; //enterprise 업체별로 변경되는 주소
    public static String DOMAIN_COMPANY = DOMAIN_PRIDANIA;

    /**
     * Static initializers run in textual order, so these use the default address: UPLOAD_URL
     * starts as the default address plus "/upload/".
     */
    public static String UPLOAD_URL = HTTPS_SERVER_ADDRESS + "/upload/";
    public static String BIZ_MMS_UPLOAD_URL = HTTPS_SERVER_ADDRESS + "/biz_mms/";
    public static String NOTICE_FILE_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/notice/";
    public static String VERSION_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/versions/";
    public static String AVATAR_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/avatar/";
    public static String MMS_UPLOAD_URL = HTTPS_SERVER_ADDRESS + "/mms/";
    public static String BUG_REPORT_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/rtc_log/";
    public static String CALL_RECORD_SERVER_URL = HTTPS_SERVER_ADDRESS + "/record/";
    public static String EMOTICON_URL = HTTPS_SERVER_ADDRESS + "/emoticon/";
    /**
     * With a domain "host" this gives "stun:host:3478"; the wss URLs below follow the same pattern
     * with ports 1337 and 6003.
     */
    public static String STUN_SERVER_URL = "stun:" + DOMAIN_COMPANY + ":3478";
    public static String TURN_SERVER_URL = "turn:" + DOMAIN_COMPANY + ":3478";
    public static String WEB_VERSION_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/download.html";
    public static String LIVE_PARSE_SERVER = "wss://" + DOMAIN_COMPANY + ":1337";
    public static String PARSER_SERVER_URL = HTTPS_SERVER_ADDRESS + ":1337/parse/";
    public static String WEB_SOCKET_URI_FOR_PUSH = "wss://" + DOMAIN_COMPANY + ":6003";

    public static String GOOD_TEL_TERMS_USING_SITE = "https://rtc.main-vendor.example/terms.html";
    public static String GOOD_TEL_TERMS_PRIVACY_SITE = "https://rtc.main-vendor.example/privacy.html";
    public static String GOOD_TEL_TERMS_PRIVACY_SITE2 = "https://rtc.main-vendor.example/privacy.html";
    public static String GOOD_TEL_TERM_NAME_CARD_SITE = "https://rtc.main-vendor.example/namecard_term.html";

    /**
     * Folder names carry a trailing slash so a file name can be appended directly.
     */
    public static final String UPLOAD_FOLDER_MMS = "mms/";
    public static final String UPLOAD_FOLDER_BIZ_MMS = "biz_mms/";

    public static final String PORT_9798 = ":9798";
    public static final String PORT_9799 = ":9799";
    public static final String PORT_9807 = ":9807";
    public static final String PORT_9808 = ":9808";
    public static final String PORT_9811 = ":9811";
    public static final String PORT_9813 = ":9813";
    public static final String PORT_9814 = ":9814";
    public static final String PORT_9815 = ":9815";
    public static final String PORT_9816 = ":9816";
    public static final String PORT_9850 = ":9850";
    public static final String PORT_9854 = ":9854";

    /**
     * SIP address and port are stored separately, and the port has no leading colon, unlike the
     * PORT_ constants.
     */
    public static final String GOODTELECOM_SIP_IP = "203.0.113.20";
    public static final String GOODTELECOM_SIP_PORT = "9804";
    public static final String GOODTELECOM_BIZ_SIP_IP = "203.0.113.10";
    public static final String GOODTELECOM_BIZ_SIP_PORT = "9804";
    public static final String GOOD_TEL_DETAIL_NAMECARD_VIEW_SITE = "http://www.partner-two.example/app/pr.html";

    public static String GOOD_TEL_SIGNUP_UPLOAD_URL = "https://rtc.main-vendor.example:9810/upload/";

    /**
     * These two certification URLs are not reassigned by initServerAddress and keep their initial
     * values.
     */
    public static String GOOD_TEL_MOBILE_CERTIFICATION = "https://rtc.partner-one.example:8443/rtcAuth/idenmbkcb/AuthOnlyReq.jsp?DEVICE_TYPE=A";
    public static String GOOD_TEL_IPIN_CERTIFICATION = "https://rtc.partner-one.example:8443/rtcAuth/ipin/ipin_main.jsp?DEVICE_TYPE=A";

    public static final String PMS_APP_DOWNLOAD_URL = "https://pms.main-vendor.example/front/app/download.do";

    public static void initServerAddress() {
        // The company is fixed here rather than read from settings; the name is used only in the
        // log line.
        String companyName = GOODTELECOM;
        LogHelper.e(TAG, "initServerAddress companyName = " + companyName);

        // The address and domain must be set before the derived URLs below, since each one reads
        // them when it is assigned; reordering would rebuild them from the old values.
        HTTPS_SERVER_ADDRESS = COMPANY_ADDRESS_GOODTELECOM;
        DOMAIN_COMPANY = DOMAIN_GOODTELECOM;

        // Each derived URL, EMOTICON_URL included, is rebuilt here from the selected company.
        UPLOAD_URL = HTTPS_SERVER_ADDRESS + "/upload/";
        EMOTICON_URL = HTTPS_SERVER_ADDRESS + "/emoticon/";
        NOTICE_FILE_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/notice/";
        VERSION_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/versions/";
        AVATAR_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/avatar/";
        MMS_UPLOAD_URL = HTTPS_SERVER_ADDRESS + "/mms/";
        BIZ_MMS_UPLOAD_URL = HTTPS_SERVER_ADDRESS + "/biz_mms/";
        BUG_REPORT_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/rtc_log/";
        CALL_RECORD_SERVER_URL = HTTPS_SERVER_ADDRESS + "/record/";

        WEB_VERSION_DOWNLOAD_URL = HTTPS_SERVER_ADDRESS + "/download.html";

        PARSER_SERVER_URL = HTTPS_SERVER_ADDRESS + ":1337/parse/";

        LIVE_PARSE_SERVER = "wss://" + DOMAIN_COMPANY + ":1337";

        WEB_SOCKET_URI_FOR_PUSH = "wss://" + DOMAIN_COMPANY + ":6003";

        STUN_SERVER_URL = "stun:" + DOMAIN_COMPANY + ":3478";
        TURN_SERVER_URL = "turn:" + DOMAIN_COMPANY + ":3478";


        // The terms and privacy pages are replaced with fixed addresses; only the name card terms
        // page is derived from the new server address.
        GOOD_TEL_TERMS_USING_SITE = "http://biz.partner-two.example/doc/policy";
        GOOD_TEL_TERMS_PRIVACY_SITE = "http://partner-two.example/app/app-private.html";
        GOOD_TEL_TERMS_PRIVACY_SITE2 = "http://biz.partner-two.example/doc/private";
        GOOD_TEL_TERM_NAME_CARD_SITE = HTTPS_SERVER_ADDRESS + "/namecard_term.html";

        // The signup upload URL moves to port 9810 on the selected server address.
        GOOD_TEL_SIGNUP_UPLOAD_URL = HTTPS_SERVER_ADDRESS + ":9810/upload/";
    }
}
