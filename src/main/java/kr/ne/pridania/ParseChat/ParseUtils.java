/*
 * Holds the Parse class names and column keys shared by the chat code, grouped by class as
 * constants in nested interfaces. It also has one helper that turns an ISO 8601 timestamp string
 * into a Date. The interfaces only hold constants, so their fields are implicitly public, static
 * and final even where the code does not say so.
 */
package kr.ne.pridania.ParseChat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ParseUtils {
    private static final String TAG = ParseUtils.class.getSimpleName();


    /**
     * "_User" is Parse's built-in user class name; the other class names are app-defined pairs of
     * room and message classes for each chat kind.
     */
    public static final String CLASS_USER  = "_User";
    public static final String CLASS_ROOMS = "ROOMS";
    public static final String CLASS_MESSAGES = "Messages";
    public static final String CLASS_MOA_ROOMS = "MOA_ROOMS";
    public static final String CLASS_MOA_MESSAGES = "MOA_Messages";
    public static final String CLASS_SMS_ROOMS = "SMS_ROOMS";
    public static final String CLASS_SMS_MESSAGES = "SMS_Messages";

    /**
     * Column keys of the room classes.
     */
    public interface ROOMSClass {
        public static final String COL_objectId = "objectId";

        public static final String COL_room_id = "room_id";
        public static final String COL_room_type = "room_type";
        public static final String COL_service_type = "service_type";
        public static final String COL_title = "title"; //그룹채팅인 경우 메시지에 표시될 내용
        public static final String COL_active = "active";
        public static final String COL_last_update_msg = "last_update_msg";
        public static final String COL_last_update_msg_type = "last_update_msg_type"; //메시지 내용, 파일, 이미지, not read 등..
        public static final String COL_last_update_time = "last_update_time"; //ms
        public static final String COL_memo = "memo";

        public static final String COL_members = "members"; //room memebers
        /**
         * Both member column keys are declared, so code can read either column.
         */
        public static final String COL_members_v2 = "members_v2";

        public static final String COL_member_list = "member_list";

        public static final String COL_customer_key = "customer_key";

        public static final String COL_counseling_status = "counseling_status"; //모아 채팅내의 상태 값..
        public static final String COL_consultant = "consultant"; //모아 채팅 만든 상담사 정보 (고객 id)

        public static final String COL_ch_id = "ch_id"; //카카오톡과 채팅 할 카카오톡 채널 id

        public static final String COL_customer_number  = "customer_number";

        public static final String COL_rep_number = "rep_number";
    }

    /**
     * Column keys on the Parse user object, mostly per-channel lists of rooms and their times.
     */
    public interface UserClass {
        public static final String COL_username = "username";

        public static final String COL_chat_room_list = "chat_room_list";
        public static final String COL_facebook_room_list = "facebook_room_list";
        public static final String COL_naver_room_list= "naver_room_list";
        public static final String COL_kakao_room_list= "kakao_room_list";
        public static final String COL_instagram_room_list = "instagram_room_list";
        public static final String COL_mo_room_list = "mo_room_list";

        public static final String COL_room_time_lists = "room_time_lists";

        public static final String COL_room_list= "room_list";
        public static final String COL_sms_list = "sms_list";

        public static final String COL_sms_dn = "sms_dn";
        public static final String COL_sms_time_list = "sms_time_list";
    }

    /**
     * Column keys of the message classes, plus keys prefixed OBJ_ that are declared alongside
     * them.
     */
    public interface Messages {
        public static final String COL_created_at = "_created_at";
        public static final String COL_room_id = "room_id";
        public static final String COL_from_user = "from_user";
        public static final String COL_from_customer = "from_customer";
        public static final String COL_to_user = "to_user";
        public static final String COL_from_name = "from_name";

        public static final String COL_message_origin = "message_origin";
        public static final String COL_message = "message";
        public static final String COL_message_type = "message_type";
        public static final String COL_sub_type = "sub_type";

        public static final String COL_expired_session = "expired_session";
        public static final String COL_to_user_cnt = "to_user_cnt"; //COL_to_usser_cnt 와 값이 같다..
        public static final String COL_to_usser_cnt = "to_user_cnt";
        public static final String COL_to_user_confirm = "to_user_confirm"; //string 배열..

        public static final String COL_send_success_cnt = "send_success_cnt";
        public static final String COL_send_fail_cnt = "send_fail_cnt";
        public static final String COL_send_finish = "send_finish";
        public static final String COL_service_type = "service_type";

        public static final String COL_client_key = "client_key";
        public static final String COL_message_attach = "message_attach";

        public static final String OBJ_type = "type";
        public static final String OBJ_origin_name = "origin_name";
        public static final String OBJ_upload_path = "upload_path";
        public static final String OBJ_upload_file = "upload_file";
        public static final String COL_content_size = "content_size";
    }

    /**
     * Expects a timestamp with milliseconds that ends either in "Z" or in a six-character "+hh:mm"
     * or "-hh:mm" offset; null input, or input shorter than six characters, throws before any
     * parsing starts.
     */
    public static Date ISO8601DateParser( String iso8601string ) throws ParseException {
        //"Z" 또는 "+hh:mm" 형식의 타임존을 SimpleDateFormat 이 읽을 수 있는 GMT 형식으로 바꾼다..
        String to_parsing = iso8601string.endsWith("Z") ?
                (iso8601string.substring(0, iso8601string.length() - 1) + "GMT-00:00") :
                (iso8601string.substring(0, iso8601string.length() - 6) + "GMT" + iso8601string.substring(iso8601string.length() - 6, iso8601string.length()));

        // The "z" letter accepts the "GMT+hh:mm" form built above, and "SSS" requires exactly the
        // millisecond field; a new formatter is made on each call, so no formatter state is shared
        // between callers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
        // Throws ParseException when the start of the rebuilt string does not match the pattern;
        // the zone read from the string, not the device default, sets the instant.
        return format.parse(to_parsing);
    }
}
