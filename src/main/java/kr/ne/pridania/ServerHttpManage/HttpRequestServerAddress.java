/*
 * Maps an integer request code to the full HTTPS endpoint string used for that request. The public
 * int constants are the keys. The constructor switches on the code it is given, logs the matched
 * constant's name through LogHelper.d, and stores the endpoint in mServerAddress. For every case
 * except REQUEST_SEND_BUG_REPORT_MSG, the endpoint is ServerAddress.HTTPS_SERVER_ADDRESS followed
 * by a port and a path. The instance holds no other state and needs no call order: it gets one
 * endpoint, set in the constructor. A code with no matching case only logs and leaves
 * mServerAddress null.
 */
package kr.ne.pridania.ServerHttpManage;

import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

/**
 * Each instance resolves exactly one request code. The class declares no accessor, so the result
 * is reached through the protected mServerAddress field, either by subclasses or by classes in the
 * same package.
 */
public class HttpRequestServerAddress {

	/**
	 * Resolves to the simple class name, "HttpRequestServerAddress". It is the tag passed with
	 * every log call in the constructor, including the default branch.
	 */
	private static final String TAG = HttpRequestServerAddress.class.getSimpleName();
	
	/**
	 * Every REQUEST_ value is a compile-time constant that doubles as a case label in the
	 * constructor's switch. That makes distinct values a hard rule, because two constants sharing
	 * a number would stop the switch from compiling. Declaration order is not numeric order. A new
	 * constant with no matching case compiles, but it reaches the default branch and yields no
	 * address. REQUEST_CALL_CHECK is the only 1000-range code and resolves to port 9798.
	 */
	public static final int	REQUEST_CALL_CHECK					= 1000;
	/**
	 * The five codes 1100 to 1104 all resolve to paths on port 9811 with no common path prefix.
	 * The paths mix snake_case and camelCase and are sent exactly as written.
	 */
	public static final int REQUEST_INSERT_NAMECARD_HISTORY 	= 1100;
	public static final int REQUEST_UPDATE_CONFIRM_NAMECARD 	= 1101;
	public static final int REQUEST_CHECK_NAMECARD_ENABLE   	= 1102;
	public static final int REQUEST_GET_CHECK_MSG_INFO			= 1103;
	public static final int REQUEST_CHECK_LAST_MSG				= 1104;
	
	/**
	 * Codes 1200 to 1208 do not share a port. The token and version requests use 9850, the
	 * rooting-login and badge-reset requests use 9811, the service-info, IP and subscription
	 * checks use 9798, and the storage query uses 9850.
	 */
	public static final int REQUEST_GET_NEW_ACCESS_TOKEN 		= 1200;
	public static final int REQUEST_CHECK_NEW_VERSION    		= 1201;
	public static final int REQUEST_SAVE_ROOTING_LOGIN_HISTORY	= 1202;
	public static final int REQUEST_VMS_FAX_BADGE_RESET			= 1203; 
	public static final int REQUEST_GET_ATALK_SERVICE_INFO		= 1204; 
	public static final int REQUEST_CHECK_ESP_IP				= 1205; 
	public static final int REQUEST_CHECK_AUTO_PAYMENT			= 1206; 
	public static final int REQUEST_CHECK_ALREADY_AUTO_PAYMENT = 1207; 
	public static final int REQUEST_CHECK_STORAGE			   = 1208; 
	
	/**
	 * The values jump from 1208 to 1216. Numbers 1209 to 1215 are not assigned in this class, so
	 * passing one of them reaches the default branch and leaves mServerAddress null.
	 */
	public static final int REQUEST_GET_GDN_NAME			= 1216; 
	public static final int REQUEST_WITHDRAWAL_MEMBERSHIP	= 1217; 
	public static final int REQUEST_GET_CID_NUMBER			= 1218; 
	public static final int REQUEST_GET_CRM_CONTACT_LIST	= 1219; 
	
	/**
	 * Codes 1220 to 1222 go to port 9854, while 1223 to 1227 go to port 9811.
	 * REQUEST_DELETE_VMS_ITEM and REQUEST_DELETE_TTS_VMS_INFO share the path /vms/delete and
	 * differ only by port, so the port is what tells those two endpoints apart.
	 */
	public static final int REQUEST_GET_VMS_LIST			= 1220; 
	public static final int REQUEST_UPDATE_VMS_ITEM			= 1221; 
	public static final int REQUEST_DELETE_VMS_ITEM			= 1222; 
	public static final int REQUEST_DELETE_VMS_AUDIO		= 1223; 
	public static final int REQUEST_GET_TTS_VMS_INFO		= 1224; 
	public static final int REQUEST_DELETE_TTS_VMS_INFO		= 1225; 
	public static final int REQUEST_PREVIEW_TTS_VMS			= 1226; 
	public static final int REQUEST_SET_TTS_VMS				= 1227; 
	
	/**
	 * REQUEST_CONVERT_IP4_IP6 resolves to a .json path on port 9850. The seven codes from 1229 to
	 * 1235 all resolve under /rbt on port 9811, and the three schedule codes add a /schedule
	 * segment.
	 */
	public static final int REQUEST_CONVERT_IP4_IP6			= 1228; 
	public static final int REQUEST_PREVIEW_TTS_RBT			= 1229; 
	public static final int REQUEST_SAVE_TTS_RBT			= 1230; 
	public static final int REQUEST_GET_TTS_RBT_INFO		= 1231; 
	public static final int REQUEST_DELETE_TTS_RBT_INFO		= 1232; 
	public static final int REQUEST_SAVE_TTS_RBT_SCHEDULE	= 1233; 
	public static final int REQUEST_DELETE_TTS_RBT_SCHEDULE	= 1234;
	public static final int REQUEST_MODIFY_TTS_RBT_SCHEDULE	= 1235;
	
	/**
	 * Codes 1236 to 1242 span three ports. The service-item check uses 9808, the balance query
	 * uses 9798 under /get, and the CRM and CTI requests use 9850 under /post with .json paths.
	 */
	public static final int REQUEST_CHECK_SERVICE_ITEM		= 1236;
	public static final int REQUEST_GET_BALANCE_INFO		= 1237;
	public static final int REQUEST_MODIFY_CRM_USER			= 1238;
	public static final int REQUEST_SAVE_NEW_CRM_USER		= 1239;
	public static final int REQUEST_GET_CTI_CODE			= 1240;
	public static final int REQUEST_SAVE_COUNSEL			= 1241;
	public static final int REQUEST_GET_CRM_USER_NAME_FOR_MOBILE	= 1242;
	
	/**
	 * These six callback codes are declared in descending order, 1289 down to 1284. The switch
	 * does not depend on order, and all six resolve to .json files on port 9807 with no /get or
	 * /post segment.
	 */
	public static final int REQUEST_PROCESSING_CALLBACK 	= 1289;
	public static final int REQUEST_RESERVE_CALLBACK		= 1288;
	public static final int REQUEST_SET_DID_CALLBACK		= 1287;
	public static final int REQUEST_SET_CALLBACK			= 1286;
	public static final int REQUEST_GET_CALLBACK_LIST		= 1285;
	public static final int REQUEST_GET_CALLBACK_COUNT		= 1284;
	
	/**
	 * The value 2108 is declared among the 12xx codes but belongs to the 2100 SMS range. It sits
	 * between REQUEST_SEND_SMS_SINGLE_MSG at 2107 and REQUEST_BACKUP_PARSE_SMS at 2109, so a new
	 * SMS code must avoid 2108 as well.
	 */
	public static final int REQUEST_CREATE_SINGLE_SMS_CHAT_ROOM		= 2108;
	
	/**
	 * The biz SMS codes 1270 to 1279 all resolve to port 9808 under /biz. Get and set pairs differ
	 * only in the last path segment, for example get_config and set_config.
	 */
	public static final int REQUEST_GET_BIZ_SMS_SEND_CONFIG 		= 1270;
	public static final int REQUEST_SET_BIZ_SMS_SEND_CONFIG 		= 1271;
	public static final int REQUEST_GET_BIZ_SMS_MESSAGE_CONFIG		= 1272;
	public static final int REQUEST_SET_BIZ_SMS_MESSAGE_CONFIG		= 1273;
	public static final int REQUEST_CHECK_BIZ_SMS_ENABLE			= 1274;
	
	public static final int REQUEST_SEND_BIZ_SMS_MESSAGE			= 1275;
	public static final int REQUEST_SEND_BIZ_MMS_MESSAGE			= 1276;
	public static final int REQUEST_GET_BIZ_SENT_LIST             	= 1277;
	
	/**
	 * The two missed-call variants reuse the set_config and set_message names from 1271 and 1273.
	 * An extra /missed segment keeps their endpoints separate from those codes.
	 */
	public static final int REQUEST_SET_BIZ_SMS_MISSED_SEND_CONFIG = 1278;
	public static final int REQUEST_SET_BIZ_SMS_MISSED_MESSAGE_CONFIG	= 1279;
	
	
	
    
	/**
	 * The four codes 1290 to 1293 share the base path /constant/message on port 9811. The list
	 * request uses that path bare, and the other three append /delete, /create or /modify.
	 * REQUEST_GET_CONSTANT_MSG_ADD therefore maps to /create, not /add.
	 */
	public static final int REQUEST_GET_CONSTANT_MSG_LIST			= 1290;	//자주 사용하는 메시지 리스트 조회
	public static final int REQUEST_GET_CONSTANT_MSG_DELETE			= 1291;	//자주 사용하는 메시지 삭제
	public static final int REQUEST_GET_CONSTANT_MSG_ADD			= 1292;	//자주 사용하는 메시지 추가
	public static final int REQUEST_GET_CONSTANT_MSG_MODIFY			= 1293;	//자주 사용하는 메시지 수정
	
	/**
	 * Codes 1300 to 1302 resolve to port 9852. REQUEST_BACKUP_CHAT instead resolves to port 9811
	 * and produces the same full URL as REQUEST_BACKUP_PARSE_CHAT (2011), so the two codes are
	 * interchangeable for the address.
	 */
	public static final int REQUEST_DELETE_CHAT_MSG					= 1300;
	public static final int REQUEST_DELETE_CONFERENCE_MSG			= 1301;
	public static final int REQUEST_UPDATE_CHAT_TITLE				= 1302;
	public static final int REQUEST_BACKUP_CHAT						= 1303;
	
    /**
     * Codes 2000 to 2014 resolve under /parse_chat on port 9811. The exceptions are 2008, which
     * uses a fixed absolute URL, and 2011, which uses /backup/chat.
     */
    public static final int REQUEST_FIND_CHAT_MSG					= 2000;
	public static final int REQUEST_CREATE_SINGLE_CHAT_ROOM			= 2001;
	public static final int REQUEST_CREATE_MULTI_CHAT_ROOM			= 2002;
	public static final int REQUEST_CONFIRM_MSG						= 2003;
	public static final int REQUEST_INVITOR_MULTI_CHAT				= 2004;
	public static final int REQUEST_SEND_SINGLE_CHAT_MSG			= 2005;
	public static final int REQUEST_SEND_MULTIPLE_CHAT_MSG			= 2006;
	public static final int REQUEST_EXIT_CHAT_ROOM					= 2007;
	public static final int REQUEST_SEND_BUG_REPORT_MSG				= 2008;
	public static final int REQUEST_DELETE_PARSE_CHAT_MSG			= 2009;
	public static final int REQUEST_UPDATE_PARSE_CHAT_TITLE			= 2010;
	public static final int REQUEST_BACKUP_PARSE_CHAT				= 2011;
	public static final int REQUEST_CONFIRM_ALL_MSG					= 2012;
	public static final int REQUEST_SEND_SINGLE_CHAT_REPLY_MSG		= 2013;
	public static final int REQUEST_SEND_MULTIPLE_CHAT_REPLY_MSG	= 2014;
	
	/**
	 * The SMS codes 2100 to 2109 mostly resolve under /parse on port 9808. REQUEST_FIND_SMS_MSG
	 * instead uses a /get .json path on port 9850, and REQUEST_BACKUP_PARSE_SMS uses /backup/sms
	 * on port 9811.
	 */
	public static final int REQUEST_EXIT_SMS_ROOM					= 2100;
	public static final int REQUEST_CONFIRM_SMS_MSG					= 2101;
	public static final int REQUEST_CREATE_MULTI_SMS_ROOM			= 2102;
	public static final int REQUEST_SEND_SMS_MULTIPLE_MSG			= 2103;
	public static final int REQUEST_FIND_SMS_MSG					= 2104;
	public static final int REQUEST_SEND_MMS_MULTI_MSG				= 2105;
	public static final int REQUEST_SEND_MMS_SINGLE_MSG				= 2106;
	public static final int REQUEST_SEND_SMS_SINGLE_MSG				= 2107;
	
	public static final int REQUEST_BACKUP_PARSE_SMS				= 2109;
	
	/**
	 * The MO codes 2200 to 2212 resolve under /parse/mo on port 9808, mirroring the /parse SMS
	 * paths with an extra mo segment. The two content searches, 2210 and 2211, are the exceptions:
	 * they use .json paths on port 9811.
	 */
	public static final int REQUEST_EXIT_MO_SMS_ROOM				= 2200;
	public static final int REQUEST_GET_REP_NUMBER					= 2201;
	public static final int REQUEST_CREATE_MO_SMS_ROOM				= 2202;
	public static final int REQUEST_SEND_MO_SMS_MSG					= 2203;
	public static final int REQUEST_SEND_MO_MMS_MSG					= 2204;
	public static final int REQUEST_CONFIRM_MO_SMS_MSG				= 2205;
	public static final int REQUEST_DELETE_MO_SMS_MSG				= 2206;
	public static final int REQUEST_SEND_MULTIPLE_MO_SMS_MSG		= 2207;
	public static final int REQUEST_SEND_MUTIPLE_MO_MMS_MSG			= 2208;
	public static final int REQUEST_CREATE_MUTIPLE_MO_SMS_ROOM		= 2209;
	public static final int REQUEST_MO_CONTENT_SEARCH				= 2210;
	public static final int REQUEST_SMS_CONTENT_SEARCH				= 2211;
	public static final int REQUEST_CREATE_MUTIPLE_MO_SMS_ROOM_v2	= 2212;
	
	/**
	 * Both 1400 and 1401 resolve to /post .json paths on port 9850.
	 */
	public static final int REQUEST_FIND_CALL_NUMBER_USER			= 1400;
	public static final int REQUEST_GET_ADDRESS_LIST				= 1401;
	
	/**
	 * The call codes 2300 to 2307 all resolve under /api on port 9815 with camelCase names. The
	 * one exception is REQUEST_DIRECT_WEB_RTC_CALL_CHECK, whose snake_case get_pending_call path
	 * has no .json suffix.
	 */
	public static final int REQUEST_DIRECT_WEB_RTC_CREATE_CALL			= 2300;
	public static final int REQUEST_DIRECT_WEB_RTC_REJECT_CALL			= 2301;
	public static final int REQUEST_DIRECT_WEB_RTC_CALL_CHECK			= 2302;
	public static final int REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SMS	= 2303;
	public static final int REQUEST_DIRECT_WEB_RTC_CALL_LOG				= 2304;
	public static final int REQUEST_DIRECT_WEB_RTC_BUSY_CALL			= 2305;
	public static final int REQUEST_DIRECT_WEB_RTC_DELETE_CALL			= 2306;
	public static final int REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SHARE	= 2307;
	
	/**
	 * The codes 2357 to 2362 resolve under /dnd on port 9811. The add and delete codes put the
	 * verb before the dndTime segment.
	 */
	public static final int REQUEST_GET_DND_INFO			= 2357;
	public static final int REQUEST_SET_DND_INFO			= 2358;
	public static final int REQUEST_IS_DND_RUNNING			= 2359;
	public static final int REQUEST_SET_DND_ALWAYS			= 2360;
	public static final int REQUEST_ADD_DND_TIME			= 2361;
	public static final int REQUEST_DELETE_DND_TIME			= 2362;
	
	/**
	 * The three codes 2370 to 2372 resolve under /speed_dial on port 9811.
	 */
	public static final int REQUEST_GET_SPEED_DIAL_LIST		= 2370;
	public static final int REQUEST_SAVE_SPEED_DIAL			= 2371;
	public static final int REQUEST_DELETE_SPEED_DIAL		= 2372;
	
	/**
	 * The codes 2400 to 2417 mostly resolve under /consult_talk on port 9808. Two are exceptions:
	 * 2409 drops the consult_talk segment, and 2415 goes to /push on port 9811.
	 */
	public static final int REQUEST_GET_CONSULT_ROOM_LIST					= 2400;
	public static final int REQUEST_GET_CONSULT_SERVICE_ASSIGN				= 2401;
	public static final int REQUEST_GET_CONSULT_BLOCK_USER_LIST				= 2402;
	public static final int REQUEST_SET_CONSULT_BLOCK_USER					= 2403;
	public static final int REQUEST_UNSET_CONSULT_BLOCK_USER				= 2404;
	public static final int REQUEST_CONSULT_ROOM_BACKUP						= 2405;
	public static final int REQUEST_GET_CONSULT_TALK_MESSAGE				= 2406;
	public static final int REQUEST_CONSULT_TALK_CONFIRM_MESSAGE			= 2407;
	public static final int REQUEST_CHANGE_CONSULT_TALK_COUNSEL_STATUS		= 2408;
	
	public static final int REQUEST_CHECK_SMS_USABLE_CHARGE					= 2409;
	public static final int REQUEST_SEND_CONSULT_TALK_MESSAGE				= 2410;
	public static final int REQUEST_SEARCH_CONSULT_TALK_MESSAGE				= 2411;
	public static final int REQUEST_GET_CONSULT_TALK_MEMO_HISTORY			= 2412;
	public static final int REQUEST_SAVE_CONSULT_TALK_MEMO					= 2413;
	public static final int REQUEST_SET_CUSTOMER_NUMBER_BY_CUSTOMER_KEY		= 2414;
	public static final int REQUEST_SEND_WEB_PUSH_MSG						= 2415;
	public static final int REQUEST_SET_ALL_READ_ROOM						= 2416;
	public static final int REQUEST_SET_CONSULT_TALK_PUSH					= 2417;

	/**
	 * Holds the resolved endpoint. It is assigned only inside the constructor's switch, so it
	 * keeps Java's default of null when the request code matches no case.
	 */
	protected String mServerAddress;
	
	/**
	 * Resolves the endpoint once, at construction. The code is matched against the constants, the
	 * matching case joins the base address with a literal port and path, and that string is
	 * stored. For example, new HttpRequestServerAddress(2370) matches REQUEST_GET_SPEED_DIAL_LIST
	 * and yields the base plus ":9811/speed_dial/numbers". By contrast, 1209 matches nothing, so
	 * only the default message is logged.
	 */
	public HttpRequestServerAddress(int requestCode) {

		// Each case is a braced block that ends in break. Removing a break would let control fall
		// into the next case, which would overwrite mServerAddress with that case's URL. Case
		// order has no effect because the labels are distinct constants.
		switch (requestCode) {
		case REQUEST_CALL_CHECK: {
			LogHelper.d(TAG, "REQUEST_CALL_CHECK");
			// The port and path are appended with no separator. For the result to be a valid URL,
			// the base address must therefore end right after the host. This case gives the base
			// plus ":9798/get/get_pending_call.json".
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/get/get_pending_call.json";
			break;
		}
		case REQUEST_GET_CHECK_MSG_INFO: {
			LogHelper.d(TAG, "REQUEST_GET_CHECK_MSG_INFO");
			// Request 1103 resolves to the base plus ":9811/getNamecardCheckMsgInfo". This path is
			// camelCase, while the neighbouring namecard paths on the same port are snake_case.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/getNamecardCheckMsgInfo";
			break;
		}
		case REQUEST_CHECK_LAST_MSG: {
			LogHelper.d(TAG, "REQUEST_CHECK_LAST_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/checkLastNamecardExist";
			break;
		}
		case REQUEST_UPDATE_CONFIRM_NAMECARD: {
			LogHelper.d(TAG, "REQUEST_UPDATE_CONFIRM_NAMECARD");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/confirm_namecard";
			break;
		}
		case REQUEST_INSERT_NAMECARD_HISTORY: {
			LogHelper.d(TAG, "REQUEST_INSERT_NAMECARD_HISTORY");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/insert_namecard_info";
			break;
		}
		case REQUEST_CHECK_NAMECARD_ENABLE: {
			LogHelper.d(TAG, "REQUEST_CHECK_NAMECARD_ENABLE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/get_namecard_enable";
			break;
		}
		case REQUEST_FIND_CHAT_MSG: {
			LogHelper.d(TAG, "REQUEST_FIND_CHAT_MSG");
			// Every parse_chat case prefixes its path with "/parse_chat/" after the port. Changing
			// that prefix means editing each of these cases separately.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/search_chat";
			break;
		}
		case REQUEST_CREATE_SINGLE_CHAT_ROOM: {
			LogHelper.d(TAG, "REQUEST_CREATE_SINGLE_CHAT_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/create_single_room";
			break;
		}
		case REQUEST_CREATE_MULTI_CHAT_ROOM: {
			LogHelper.d(TAG, "REQUEST_CREATE_MULTI_CHAT_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/create_multiple_room";
			break;
		}
		case REQUEST_CONFIRM_MSG: {
			LogHelper.d(TAG, "REQUEST_CONFIRM_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/confirm_msg";
			break;
		}
		case REQUEST_CONFIRM_ALL_MSG: {
			LogHelper.d(TAG, "REQUEST_CONFIRM_ALL_MSG");
			// The extra "all" segment is all that separates this endpoint from
			// REQUEST_CONFIRM_MSG's "/parse_chat/confirm_msg".
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/all/confirm_msg";
			break;
		}
		case REQUEST_INVITOR_MULTI_CHAT: {
			LogHelper.d(TAG, "REQUEST_INVITOR_MULTI_CHAT");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/invite_room";
			break;
		}
		case REQUEST_SEND_SINGLE_CHAT_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_SINGLE_CHAT_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/send_single_chat";
			break;
		}
		case REQUEST_SEND_SINGLE_CHAT_REPLY_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_SINGLE_CHAT_REPLY_MSG");
			// The reply codes use a nested single/reply or multiple/reply path, whereas the plain
			// send codes use the flat send_single_chat and send_multiple_chat names.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/single/reply";
			break;
		}
		case REQUEST_SEND_MULTIPLE_CHAT_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_MULTIPLE_CHAT_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/send_multiple_chat";
			break;
		}
		case REQUEST_SEND_MULTIPLE_CHAT_REPLY_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_MULTIPLE_CHAT_REPLY_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/multiple/reply";
			break;
		}
		case REQUEST_EXIT_CHAT_ROOM: {
			LogHelper.d(TAG, "REQUEST_EXIT_MULTIPLE_CHAT_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/leave_room";
			break;
		}
		case REQUEST_SEND_BUG_REPORT_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_BUG_REPORT_MSG");
			// This is the only case that does not read ServerAddress.HTTPS_SERVER_ADDRESS.
			// Changing the base address therefore does not move this request; its host has to be
			// edited here.
			mServerAddress = "https://rtc.service.example:9811/bug_report";
			break;
		}
		case REQUEST_DELETE_PARSE_CHAT_MSG: {
			LogHelper.d(TAG, "REQUEST_DELETE_PARSE_CHAT_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/delete_chat";
			break;
		}
		case REQUEST_UPDATE_PARSE_CHAT_TITLE: {
			LogHelper.d(TAG, "REQUEST_UPDATE_PARSE_CHAT_TITLE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/parse_chat/update_title";
			break;
		}
		case REQUEST_BACKUP_PARSE_CHAT: {
			LogHelper.d(TAG, "REQUEST_BACKUP_PARSE_CHAT");
			// This resolves to the base plus ":9811/backup/chat", the same string that
			// REQUEST_BACKUP_CHAT produces further down.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/backup/chat";
			break;
		}
		case REQUEST_EXIT_SMS_ROOM: {
			LogHelper.d(TAG, "REQUEST_EXIT_SMS_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/leave_sms_room";
			break;
		}
		case REQUEST_CONFIRM_SMS_MSG: {
			LogHelper.d(TAG, "REQUEST_CONFIRM_SMS_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/confirm_sms_msg";
			break;
		}
		case REQUEST_CREATE_MULTI_SMS_ROOM: {
			LogHelper.d(TAG, "REQUEST_CREATE_MULTI_SMS_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/create_sms_room";
			break;
		}
		case REQUEST_SEND_SMS_MULTIPLE_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_SMS_MULTIPLE_MSG");
			// The multi-recipient SMS and MMS codes use the short paths /parse/sms and /parse/mms.
			// The single-recipient codes use single_sms and single_mms.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/sms";
			break;
		}
		case REQUEST_FIND_SMS_MSG: {
			LogHelper.d(TAG, "REQUEST_FIND_SMS_MSG");
			// This is the one SMS search path on port 9850 with a /get .json form.
			// REQUEST_SMS_CONTENT_SEARCH, by comparison, resolves to ":9811/sms/search.json".
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_sms_word.json";
			break;
		}
		case REQUEST_SEND_MMS_MULTI_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_MMS_MULTI_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mms";
			break;
		}
		case REQUEST_SEND_MMS_SINGLE_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_MMS_SINGLE_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/single_mms";
			break;
		}
		case REQUEST_SEND_SMS_SINGLE_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_SMS_SINGLE_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/single_sms";
			break;
		}
		case REQUEST_CREATE_SINGLE_SMS_CHAT_ROOM: {
			LogHelper.d(TAG, "REQUEST_CREATE_SINGLE_SMS_CHAT_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/create_single_sms_room";
			break;
		}
		case REQUEST_BACKUP_PARSE_SMS: {
			LogHelper.d(TAG, "REQUEST_BACKUP_PARSE_SMS");
			// This SMS backup endpoint is a sibling of /backup/chat on port 9811, not a /parse
			// path on 9808.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/backup/sms";
			break;
		}
		case REQUEST_GET_ATALK_SERVICE_INFO: {
			LogHelper.d(TAG, "REQUEST_GET_ATALK_SERVICE_INFO");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/get/get_product_detail2.json";
			break;
		}
		case REQUEST_CHECK_ESP_IP: {
			LogHelper.d(TAG, "REQUEST_CHECK_ESP_IP");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/get/check_allow.json";
			break;
		}
		case REQUEST_CHECK_AUTO_PAYMENT: {
			LogHelper.d(TAG, "REQUEST_CHECK_AUTO_PAYMENT");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/allow_subscription.json";
			break;
		}
		case REQUEST_CHECK_ALREADY_AUTO_PAYMENT: {
			LogHelper.d(TAG, "REQUEST_CHECK_ALREADY_AUTO_PAYMENT");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/is_subscription.json";
			break;
		}
		case REQUEST_CHECK_STORAGE: {
			LogHelper.d(TAG, "REQUEST_CHECK_STORAGE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/query_storage_status.json";
			break;
		}
		case REQUEST_FIND_CALL_NUMBER_USER: {
			LogHelper.d(TAG, "REQUEST_FIND_CALL_NUMBER_USER");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_mcid.json";
			break;
		}
		case REQUEST_GET_NEW_ACCESS_TOKEN: {
			LogHelper.d(TAG, "REQUEST_GET_NEW_ACCESS_TOKEN");
			// The token request resolves to the base plus ":9850/token", a bare path with no /get
			// or /post segment and no extension.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/token";
			break;
		}
		case REQUEST_CHECK_NEW_VERSION: {
			LogHelper.d(TAG, "REQUEST_CHECK_NEW_VERSION");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_version.json";
			break;
		}
		case REQUEST_SAVE_ROOTING_LOGIN_HISTORY: {
			LogHelper.d(TAG, "REQUEST_SAVE_ROOTING_LOGIN_HISTORY");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/login/rooting_login";
			break;
		}
		case REQUEST_VMS_FAX_BADGE_RESET: {
			LogHelper.d(TAG, "REQUEST_VMS_FAX_BADGE_RESET");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/csta/reset_fax_vms_badge";
			break;
		}
		case REQUEST_GET_CRM_CONTACT_LIST: {
			LogHelper.d(TAG, "REQUEST_GET_CRM_CONTACT_LIST");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCrmUserInfoForMoService.json";
			break;
		}
		case REQUEST_GET_CID_NUMBER: {
			LogHelper.d(TAG, "REQUEST_GET_CID_NUMBER");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/getcid.json";
			break;
		}
		case REQUEST_GET_GDN_NAME: {
			LogHelper.d(TAG, "REQUEST_GET_GDN_NAME");
			// This path sits directly after port 9807 with no /get segment, in the same form as
			// the callback .json paths.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9807/get_gdn_name.json";
			break;
		}
		case REQUEST_WITHDRAWAL_MEMBERSHIP: {
			LogHelper.d(TAG, "REQUEST_WITHDRAWAL_MEMBERSHIP");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/request_unsubscribe.json";
			break;
		}
		case REQUEST_GET_VMS_LIST: {
			LogHelper.d(TAG, "REQUEST_GET_VMS_LIST");
			// The list, update and delete VMS requests use port 9854. The audio-delete and TTS VMS
			// requests below use 9811.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9854/vms/get_messages";
			break;
		}
		case REQUEST_UPDATE_VMS_ITEM: {
			LogHelper.d(TAG, "REQUEST_UPDATE_VMS_ITEM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9854/vms/update";
			break;
		}
		case REQUEST_DELETE_VMS_ITEM: {
			LogHelper.d(TAG, "REQUEST_DELETE_VMS_ITEM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9854/vms/delete";
			break;
		}
		case REQUEST_DELETE_VMS_AUDIO: {
			LogHelper.d(TAG, "REQUEST_DELETE_VMS_AUDIO");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/vms/deleteVMS";
			break;
		}
		case REQUEST_GET_TTS_VMS_INFO: {
			LogHelper.d(TAG, "REQUEST_GET_TTS_VMS_INFO");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/vms/vmsInfo";
			break;
		}
		case REQUEST_DELETE_TTS_VMS_INFO: {
			LogHelper.d(TAG, "REQUEST_DELETE_TTS_VMS_INFO");
			// This path is identical to REQUEST_DELETE_VMS_ITEM's "/vms/delete" but goes to port
			// 9811 instead of 9854.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/vms/delete";
			break;
		}
		case REQUEST_PREVIEW_TTS_VMS: {
			LogHelper.d(TAG, "REQUEST_PREVIEW_TTS_VMS");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/vms/preview";
			break;
		}
		case REQUEST_SET_TTS_VMS: {
			LogHelper.d(TAG, "REQUEST_SET_TTS_VMS");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/vms/save";
			break;
		}
		case REQUEST_CONVERT_IP4_IP6: {
			LogHelper.d(TAG, "REQUEST_CONVERT_IP4_IP6");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_ipv4.json";
			break;
		}
		case REQUEST_PREVIEW_TTS_RBT: {
			LogHelper.d(TAG, "REQUEST_PREVIEW_TTS_RBT");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/rbt/preview";
			break;
		}
		case REQUEST_SAVE_TTS_RBT: {
			LogHelper.d(TAG, "REQUEST_SAVE_TTS_RBT");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/rbt/save";
			break;
		}
		case REQUEST_GET_TTS_RBT_INFO: {
			LogHelper.d(TAG, "REQUEST_GET_TTS_RBT_INFO");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/rbt/rbtInfo";
			break;
		}
		case REQUEST_DELETE_TTS_RBT_INFO: {
			LogHelper.d(TAG, "REQUEST_DELETE_TTS_RBT_INFO");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/rbt/delete";
			break;
		}
		case REQUEST_SAVE_TTS_RBT_SCHEDULE: {
			LogHelper.d(TAG, "REQUEST_SAVE_TTS_RBT_SCHEDULE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/rbt/schedule/save";
			break;
		}
		case REQUEST_DELETE_TTS_RBT_SCHEDULE: {
			LogHelper.d(TAG, "REQUEST_DELETE_TTS_RBT_SCHEDULE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/rbt/schedule/delete";
			break;
		}
		case REQUEST_MODIFY_TTS_RBT_SCHEDULE: {
			LogHelper.d(TAG, "REQUEST_MODIFY_TTS_RBT_SCHEDULE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/rbt/schedule/modify";
			break;
		}
		case REQUEST_CHECK_SERVICE_ITEM: {
			LogHelper.d(TAG, "REQUEST_CHECK_SERVICE_ITEM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/checkServiceItem";
			break;
		}
		case REQUEST_GET_BALANCE_INFO: {
			LogHelper.d(TAG, "REQUEST_GET_BALANCE_INFO");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/get/get_balance.json";
			break;
		}
		case REQUEST_MODIFY_CRM_USER: {
			LogHelper.d(TAG, "REQUEST_MODIFY_CRM_USER");
			// The path segment mdoifyCtiUser.json is sent exactly as spelled. Editing the spelling
			// changes the endpoint that is called.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/mdoifyCtiUser.json";
			break;
		}
		case REQUEST_SAVE_NEW_CRM_USER: {
			LogHelper.d(TAG, "REQUEST_SAVE_NEW_CRM_USER");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/setCtiUser.json";
			break;
		}
		case REQUEST_GET_CTI_CODE: {
			LogHelper.d(TAG, "REQUEST_GET_CTI_CODE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCtiCode.json";
			break;
		}
		case REQUEST_SAVE_COUNSEL: {
			LogHelper.d(TAG, "REQUEST_SAVE_COUNSEL");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/setCounselInsert.json";
			break;
		}
		case REQUEST_GET_CRM_USER_NAME_FOR_MOBILE: {
			LogHelper.d(TAG, "REQUEST_GET_CRM_USER_NAME_FOR_MOBILE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCrmUserInfoForMobileService.json";
			break;
		}
		case REQUEST_GET_BIZ_SMS_SEND_CONFIG: {
			LogHelper.d(TAG, "REQUEST_GET_BIZ_SMS_SEND_CONFIG");
			// All biz SMS cases share the ":9808/biz/" prefix. The two missed-call cases add one
			// more "missed/" segment.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/get_config";
			break;
		}
		case REQUEST_SET_BIZ_SMS_SEND_CONFIG: {
			LogHelper.d(TAG, "REQUEST_SET_BIZ_SMS_SEND_CONFIG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/set_config";
			break;
		}
		case REQUEST_GET_BIZ_SMS_MESSAGE_CONFIG: {
			LogHelper.d(TAG, "REQUEST_GET_BIZ_SMS_MESSAGE_CONFIG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/get_message";
			break;
		}
		case REQUEST_SET_BIZ_SMS_MESSAGE_CONFIG: {
			LogHelper.d(TAG, "REQUEST_SET_BIZ_SMS_MESSAGE_CONFIG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/set_message";
			break;
		}
		case REQUEST_CHECK_BIZ_SMS_ENABLE: {
			LogHelper.d(TAG, "REQUEST_CHECK_BIZ_SMS_ENABLE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/check_enable";
			break;
		}
		case REQUEST_SEND_BIZ_SMS_MESSAGE: {
			LogHelper.d(TAG, "REQUEST_SEND_BIZ_SMS_MESSAGE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/send_sms";
			break;
		}
		case REQUEST_SEND_BIZ_MMS_MESSAGE: {
			LogHelper.d(TAG, "REQUEST_SEND_BIZ_MMS_MESSAGE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/send_mms";
			break;
		}
		case REQUEST_GET_BIZ_SENT_LIST: {
			LogHelper.d(TAG, "REQUEST_GET_BIZ_SENT_LIST");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/send_list";
			break;
		}
		case REQUEST_SET_BIZ_SMS_MISSED_SEND_CONFIG: {
			LogHelper.d(TAG, "REQUEST_SET_BIZ_SMS_MISSED_SEND_CONFIG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/missed/set_config";
			break;
		}
		case REQUEST_SET_BIZ_SMS_MISSED_MESSAGE_CONFIG: {
			LogHelper.d(TAG, "REQUEST_SET_BIZ_SMS_MISSED_MESSAGE_CONFIG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/biz/missed/set_message";
			break;
		}
		case REQUEST_GET_CONSTANT_MSG_LIST: {
			LogHelper.d(TAG, "REQUEST_GET_CONSTANT_MSG_LIST");
			// The list request uses the bare /constant/message path. The delete, create and modify
			// cases extend that same path by one segment.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/constant/message";
			break;
		}
		case REQUEST_GET_CONSTANT_MSG_DELETE: {
			LogHelper.d(TAG, "REQUEST_GET_CONSTANT_MSG_DELETE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/constant/message/delete";
			break;
		}
		case REQUEST_GET_CONSTANT_MSG_ADD: {
			LogHelper.d(TAG, "REQUEST_GET_CONSTANT_MSG_ADD");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/constant/message/create";
			break;
		}
		case REQUEST_GET_CONSTANT_MSG_MODIFY: {
			LogHelper.d(TAG, "REQUEST_GET_CONSTANT_MSG_MODIFY");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/constant/message/modify";
			break;
		}
		case REQUEST_DELETE_CHAT_MSG: {
			LogHelper.d(TAG, "REQUEST_DELETE_CHAT_MSG");
			// The three chat-message cases on port 9852 use flat paths with no shared prefix.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/delete_chat_msg";
			break;
		}
		case REQUEST_DELETE_CONFERENCE_MSG: {
			LogHelper.d(TAG, "REQUEST_DELETE_CONFERENCE_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/delete_conference_msg";
			break;
		}
		case REQUEST_UPDATE_CHAT_TITLE: {
			LogHelper.d(TAG, "REQUEST_UPDATE_CHAT_TITLE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/update_chatroom_title";
			break;
		}
		case REQUEST_BACKUP_CHAT: {
			LogHelper.d(TAG, "REQUEST_BACKUP_CHAT");
			// This produces the same string as REQUEST_BACKUP_PARSE_CHAT, so either code yields
			// the base plus ":9811/backup/chat".
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/backup/chat";
			break;
		}
		case REQUEST_GET_ADDRESS_LIST: {
			LogHelper.d(TAG, "REQUEST_GET_ADDRESS_LIST");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_address_list.json";
			break;
		}
		case REQUEST_DIRECT_WEB_RTC_CREATE_CALL: {
			LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CREATE_CALL");
			// All eight call cases resolve to the base plus ":9815/api/" and a camelCase name.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/createCall";
			break;
		}
		case REQUEST_DIRECT_WEB_RTC_REJECT_CALL: {
			LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_REJECT_CALL");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/rejectCall";
			break;
		}
		case REQUEST_DIRECT_WEB_RTC_CALL_CHECK: {
			LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CALL_CHECK");
			// Compare REQUEST_CALL_CHECK: that case resolves to ":9798/get/get_pending_call.json",
			// while this one resolves to ":9815/api/get_pending_call" with no extension.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/get_pending_call";
			break;
		}
		case REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SMS: {
			LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SMS");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/createCallBySms";
			break;
		}
		case REQUEST_DIRECT_WEB_RTC_CALL_LOG: {
			LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CALL_LOG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/callLog";
			break;
		}
		case REQUEST_DIRECT_WEB_RTC_BUSY_CALL: {
			LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_BUSY_CALL");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/busyCall";
			break;
		}
		case REQUEST_DIRECT_WEB_RTC_DELETE_CALL: {
			LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_DELETE_CALL");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/deleteCallLog";
			break;
		}
		case REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SHARE: {
			LogHelper.d(TAG, "REQUEST_DIRECT_WEB_RTC_CREATE_CALL_BY_SHARE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9815/api/createCallByShare";
			break;
		}
		case REQUEST_PROCESSING_CALLBACK: {
			LogHelper.d(TAG, "REQUEST_PROCESSING_CALLBACK");
			// All six callback cases join port 9807 straight to a .json file name.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9807/processing_callback.json";
			break;
		}
		case REQUEST_RESERVE_CALLBACK: {
			LogHelper.d(TAG, "REQUEST_RESERVE_CALLBACK");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9807/reserve_callback.json";
			break;
		}
		case REQUEST_SET_DID_CALLBACK: {
			LogHelper.d(TAG, "REQUEST_SET_DID_CALLBACK");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9807/did_callback.json";
			break;
		}
		case REQUEST_SET_CALLBACK: {
			LogHelper.d(TAG, "REQUEST_SET_CALLBACK");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9807/set_callback.json";
			break;
		}
		case REQUEST_GET_CALLBACK_LIST: {
			LogHelper.d(TAG, "REQUEST_GET_CALLBACK_LIST");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9807/get_callback.json";
			break;
		}
		case REQUEST_GET_CALLBACK_COUNT: {
			LogHelper.d(TAG, "REQUEST_GET_CALLBACK_COUNT");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9807/get_callback_count.json";
			break;
		}
		case REQUEST_CREATE_MO_SMS_ROOM:{
			LogHelper.d(TAG, "REQUEST_CREATE_MO_SMS_ROOM");
			// The MO paths repeat the SMS path names, such as create_single_sms_room and
			// leave_sms_room, under an extra "mo" segment.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/create_single_sms_room";
			break;
		}
		case REQUEST_GET_REP_NUMBER:{
			LogHelper.d(TAG, "REQUEST_GET_REP_NUMBER");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/get_rep_number";
			break;
		}
		case REQUEST_SEND_MO_SMS_MSG:{
			LogHelper.d(TAG, "REQUEST_SEND_MO_SMS_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/single_sms";
			break;
		}
		case REQUEST_SEND_MO_MMS_MSG:{
			LogHelper.d(TAG, "REQUEST_SEND_MO_MMS_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/single_mms";
			break;
		}
		case REQUEST_EXIT_MO_SMS_ROOM:{
			LogHelper.d(TAG, "REQUEST_EXIT_MO_SMS_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/leave_sms_room";
			break;
		}
		case REQUEST_CONFIRM_MO_SMS_MSG:{
			LogHelper.d(TAG, "REQUEST_CONFIRM_MO_SMS_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/confirm_sms_msg";
			break;
		}
		case REQUEST_DELETE_MO_SMS_MSG:{
			LogHelper.d(TAG, "REQUEST_DELETE_MO_SMS_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/delete_sms_msg";
			break;
		}
		case REQUEST_SEND_MULTIPLE_MO_SMS_MSG:{
			LogHelper.d(TAG, "REQUEST_SEND_MULTIPLE_MO_SMS_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/sms";
			break;
		}
		case REQUEST_SEND_MUTIPLE_MO_MMS_MSG:{
			LogHelper.d(TAG, "REQUEST_SEND_MUTIPLE_MO_MMS_MSG");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/mms";
			break;
		}
		case  REQUEST_CREATE_MUTIPLE_MO_SMS_ROOM:{
			LogHelper.d(TAG, "REQUEST_CREATE_MUTIPLE_MO_SMS_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/create_multiple_sms_room";
			break;
		}
		case  REQUEST_MO_CONTENT_SEARCH:{
			LogHelper.d(TAG, "REQUEST_MO_CONTENT_SEARCH");
			// Both content searches resolve to port 9811 with .json paths, "/mo/search.json" and
			// "/sms/search.json", outside the /parse/mo tree.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/mo/search.json";
			break;
		}
		case  REQUEST_SMS_CONTENT_SEARCH:{
			LogHelper.d(TAG, "REQUEST_SMS_CONTENT_SEARCH");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/sms/search.json";
			break;
		}
		case  REQUEST_CREATE_MUTIPLE_MO_SMS_ROOM_v2:{
			LogHelper.d(TAG, "REQUEST_CREATE_MUTIPLE_MO_SMS_ROOM_v2");
			// The v2 code keeps the create_multiple_sms_room name with a "_v2" suffix, so 2209 and
			// 2212 reach different endpoints.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/parse/mo/create_multiple_sms_room_v2";
			break;
		}
		case  REQUEST_GET_DND_INFO:{
			LogHelper.d(TAG, "REQUEST_GET_DND_INFO");
			// The port and path are written as two literals here. Concatenation is left to right,
			// so the result is the same string as writing ":9811/dnd/getDND" as one literal.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811" + "/dnd/getDND";
			break;
		}
		case  REQUEST_SET_DND_INFO:{
			LogHelper.d(TAG, "REQUEST_SET_DND_INFO");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/dnd/setDND";
			break;
		}
		case  REQUEST_IS_DND_RUNNING:{
			LogHelper.d(TAG, "REQUEST_IS_DND_RUNNING");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/dnd/isDND";
			break;
		}
		case  REQUEST_SET_DND_ALWAYS:{
			LogHelper.d(TAG, "REQUEST_SET_DND_ALWAYS");
			// The segment setAlaways is sent exactly as spelled. Editing the spelling changes the
			// endpoint that is called.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/dnd/setAlaways";
			break;
		}
		case  REQUEST_ADD_DND_TIME:{
			LogHelper.d(TAG, "REQUEST_ADD_DND_TIME");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/dnd/add/dndTime";
			break;
		}
		case  REQUEST_DELETE_DND_TIME:{
			LogHelper.d(TAG, "REQUEST_DELETE_DND_TIME");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/dnd/delete/dndTime";
			break;
		}
		case  REQUEST_GET_SPEED_DIAL_LIST:{
			LogHelper.d(TAG, "REQUEST_GET_SPEED_DIAL_LIST");
			// The speed dial cases use the same two-literal form as the dnd cases. For example,
			// this one yields the base plus ":9811/speed_dial/numbers".
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/speed_dial/numbers";
			break;
		}
		case  REQUEST_SAVE_SPEED_DIAL:{
			LogHelper.d(TAG, "REQUEST_SAVE_SPEED_DIAL");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/speed_dial/save";
			break;
		}
		case  REQUEST_DELETE_SPEED_DIAL:{
			LogHelper.d(TAG, "REQUEST_DELETE_SPEED_DIAL");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/speed_dial/delete";
			break;
		}

		case REQUEST_GET_CONSULT_ROOM_LIST: {
			LogHelper.d(TAG, "REQUEST_GET_CONSULT_ROOM_LIST");
			// Most consult cases resolve to the base plus ":9808/consult_talk/" and a name. The
			// names mix camelCase and snake_case and are sent as written.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/roomList";
			break;
		}
		case REQUEST_GET_CONSULT_SERVICE_ASSIGN: {
			LogHelper.d(TAG, "REQUEST_GET_CONSULT_SERVICE_ASSIGN");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/getServiceAssign";
			break;
		}
		case REQUEST_GET_CONSULT_BLOCK_USER_LIST: {
			LogHelper.d(TAG, "REQUEST_GET_CONSULT_BLOCK_USER_LIST");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/getBlockUserList";
			break;
		}
		case REQUEST_SET_CONSULT_BLOCK_USER: {
			LogHelper.d(TAG, "REQUEST_SET_CONSULT_BLOCK_USER");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/setBlockUser";
			break;
		}
		case REQUEST_UNSET_CONSULT_BLOCK_USER: {
			LogHelper.d(TAG, "REQUEST_UNSET_CONSULT_BLOCK_USER");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/deleteBlockUser";
			break;
		}
		case REQUEST_CONSULT_ROOM_BACKUP: {
			LogHelper.d(TAG, "REQUEST_CONSULT_ROOM_BACKUP");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/backup";
			break;
		}
		case REQUEST_GET_CONSULT_TALK_MESSAGE: {
			LogHelper.d(TAG, "REQUEST_GET_CONSULT_TALK_MESSAGE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/getConsultTalkMsg";
			break;
		}
		case REQUEST_CONSULT_TALK_CONFIRM_MESSAGE: {
			LogHelper.d(TAG, "REQUEST_CONSULT_TALK_CONFIRM_MESSAGE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/confirm_msg";
			break;
		}
		case REQUEST_CHANGE_CONSULT_TALK_COUNSEL_STATUS: {
			LogHelper.d(TAG, "REQUEST_CHANGE_CONSULT_TALK_COUNSEL_STATUS");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/change_counseling_status";
			break;
		}
		case REQUEST_CHECK_SMS_USABLE_CHARGE: {
			LogHelper.d(TAG, "REQUEST_CHECK_SMS_USABLE_CHARGE");
			// Although it is declared among the consult codes, this path has no consult_talk
			// segment: it is ":9808/get_usable_charge".
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/get_usable_charge";
			break;
		}
		case REQUEST_SEND_CONSULT_TALK_MESSAGE: {
			LogHelper.d(TAG, "REQUEST_SEND_CONSULT_TALK_MESSAGE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/sendMsg";
			break;
		}
		case REQUEST_SEARCH_CONSULT_TALK_MESSAGE: {
			LogHelper.d(TAG, "REQUEST_SEARCH_CONSULT_TALK_MESSAGE");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/searchChatWord";
			break;
		}
		case REQUEST_GET_CONSULT_TALK_MEMO_HISTORY: {
			LogHelper.d(TAG, "REQUEST_GET_CONSULT_TALK_MEMO_HISTORY");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/getMemoHistory";
			break;
		}
		case REQUEST_SAVE_CONSULT_TALK_MEMO: {
			LogHelper.d(TAG, "REQUEST_SAVE_CONSULT_TALK_MEMO");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/save_memo";
			break;
		}
		case REQUEST_SET_CUSTOMER_NUMBER_BY_CUSTOMER_KEY: {
			LogHelper.d(TAG, "REQUEST_SET_CUSTOMER_NUMBER_BY_CUSTOMER_KEY");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/setCustomerNumberByCustomerKey";
			break;
		}
			
		case REQUEST_SEND_WEB_PUSH_MSG: {
			LogHelper.d(TAG, "REQUEST_SEND_WEB_PUSH_MSG");
			// This is the only case in the consult range that goes to port 9811, under /push
			// rather than /consult_talk.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9811" + "/push/send_web_push_msg_by_parse";
			break;
		}
		
		case REQUEST_SET_ALL_READ_ROOM: {
			LogHelper.d(TAG, "REQUEST_SET_ALL_READ_ROOM");
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/set_all_read_room";
			break;
		}

		case REQUEST_SET_CONSULT_TALK_PUSH: {
			LogHelper.d(TAG, "REQUEST_SET_CONSULT_TALK_PUSH");
			// The push setting path adds a "mobile" segment beneath consult_talk, which no other
			// consult case uses.
			mServerAddress = ServerAddress.HTTPS_SERVER_ADDRESS+ ":9808" + "/consult_talk/mobile/pushManage";
			break;
		}
		default: {
			// An unmatched code only logs here. mServerAddress stays null, and no exception is
			// thrown.
			LogHelper.d(TAG, "have no request server address");
			break;
		}
		}
	}
}
