/*
 * Sends one settings-related HTTPS request per task instance and hands the parsed reply to a
 * registered listener on the main thread. A caller builds the task with a request code and one
 * body source, sets the listener that fits that code, optionally switches to GET, then executes
 * it. onPreExecute maps the code to an endpoint URL, doInBackground sends the body and stores the
 * reply text in responseBody, and onPostExecute routes that text by the same code to a private
 * parser that builds the listener's arguments. The integer status from doInBackground is not used
 * when routing, so error bodies are parsed the same way as success bodies.
 */
package kr.ne.pridania.ServerHttpManage;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCounselInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.Util.ConvertNumberUtil;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask with no input, no progress values, and an Integer result that is either the HTTP
 * status or a negative local error code. Each instance carries one request, and AsyncTask allows a
 * single execute per instance.
 */
public class AsyncSettingsServerHttp extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = "AsyncSettingsServerHttp";
	/**
	 * Request codes pick both the endpoint in onPreExecute and the result parser in onPostExecute.
	 * REQUEST_SEND_NATIVE_CALL_RECEIVE and REQUEST_NATIVE_CALL_MISSED have an endpoint but no
	 * branch in onPostExecute, so they notify no listener.
	 */
	public static final int REQUEST_CHANGE_PASSWORD = 100;
	public static final int REQUEST_CHECK_SMS_COUNT = 101;
	public static final int REQUEST_CHECK_SIGNUP_DUP_ID = 102;
	public static final int REQUEST_SIGNUP = 103;
	public static final int REQUEST_CALL_FORWARD = 104;
	public static final int REQUEST_SET_AVATAR = 105;
	public static final int REQUEST_CHANGE_USER_ACCOUNT_INFO = 106;
	public static final int REQUEST_GET_BLOCK_LIST = 107;
	public static final int REQUEST_SET_BLOCK_NUMBER = 108;
	public static final int REQUEST_DELETE_BLOCK_LIST = 109;
	public static final int REQUEST_GET_CRM_USER = 110;
	public static final int REQUEST_GET_SMS_CALLBACK_LIST = 111;
	public static final int REQUEST_UPDATE_SMS_CID = 112;
	public static final int REQUEST_CHECK_CUSTOMER = 113;
	public static final int REQUEST_UPDATE_EMAIL = 114;
	public static final int REQUEST_SET_CALL_FORWARD2 = 115;
	public static final int REQUEST_GET_COUNSEL_LIST = 116;
	public static final int REQUEST_CHECK_CALL_RECORD = 117;
	public static final int REQUEST_SET_CALL_RECORD = 118;
	public static final int REQUEST_GET_OVERSEA_BRIDGE_CONFIG = 119;
	public static final int REQUEST_GET_COUNTRY_INFO = 120;
	public static final int REQUEST_SET_OVERSEA_BRIDGE_CONFIG = 121;
	public static final int REQUEST_OVERSEA_BRIDGE_DIAL = 122;
	public static final int REQUEST_GET_CRM_CTI_CODE = 123;
	public static final int REQUEST_INSERT_COUNCEL = 124;
	public static final int REQUEST_INSERT_NEW_CRM_USER = 125;
	public static final int REQUEST_UPDATE_COUNSEL = 126;
	public static final int REQUEST_CHECK_VMS = 127;
	public static final int REQUEST_SET_VMS = 128;
	public static final int REQUEST_SEND_NATIVE_CALL_RECEIVE = 129;
	public static final int REQUEST_NATIVE_CALL_MISSED = 130;
	public static final int REQUEST_GET_MY_CRM_COUNSEL_COUNT = 131;
	public static final int REQUEST_GET_MY_CRM_COUNSEL_LIST = 132;
	public static final int REQUEST_UPDATE_MY_CRM_COUNSEL_INFO = 133;
	public static final int REQUEST_SET_DTMF_TYPE = 134;
	public static final int REQUEST_CHECK_UNDER_19_AGE = 135;
	public static final int REQUEST_GET_CRM_COUNSEL_MANAGE_CODE_LIST = 136;
	public static final int REQUEST_GET_CRM_COUNSEL_MANAGE_SUB_CODE_LIST = 137;
	public static final int REQUEST_GET_CRM_USER_INFO = 138;

	/**
	 * Sixty seconds, used for connect and read timeouts.
	 */
	private static final int HTTP_TIME_OUT = 60 * 1000;
	/**
	 * The request code from the constructor, compared against the constants in both onPreExecute
	 * and onPostExecute.
	 */
	private int request = 0;
	/**
	 * Built in onPreExecute. It stays null when the code matches no branch or the URL is
	 * malformed, and then openConnection throws and doInBackground returns -4.
	 */
	private URL url = null;
	/**
	 * Key/value pairs used as the query string for GET-style endpoints or, when no other body
	 * source is set, as a flat JSON object for POST. It starts as an empty map, so loops over it
	 * never see null.
	 */
	private SimpleArrayMap<String, String> simpleArrayBody = new SimpleArrayMap<>();
	/**
	 * Raw POST body; when non-null it takes priority over inputJSON and simpleArrayBody.
	 */
	private String strBody = null;
	/**
	 * JSON POST body, sent through toString() when strBody is null.
	 */
	private JSONObject inputJSON = null;
	/**
	 * HTTP method. Only setGETMethod changes it, and doInBackground treats anything other than
	 * "POST" (ignoring case) as GET.
	 */
	private String method = "POST";

	/**
	 * One optional listener per result shape. Each is null until its setter is called, and every
	 * parser checks for null before notifying, so a task without a listener runs and discards the
	 * reply.
	 */
	private ChangePasswordRequestInterface changePasswordRequestInterface = null;
	private GetPrepaidSmsCount getPrepaidSmsCount = null;
	private CheckSignUpDupIdInterface checkSignUpDupIdInterface = null;
	private SignupInterface signupInterface = null;
	private CallForwardInterface callForwardInterface = null;
	private UploadAvatarImageInterface uploadAvatarImageInterface = null;
	private ChangeAccountInfoInterface changeAccountInfoInterface = null;
	private GetBlockListInterface getBlockListInterface = null;
	private SetBlockListInterface setBlockListInterface = null;
	private DeleteBlockListInterface deleteBlockListInterface = null;
	private GetCRMUserInfoInterface getCRMUserInfoInterface = null;
	private GetSmsCallBackListInterface getSmsCallBackListInterface = null;
	private ChangeSmsCidInterface changeSmsCidInterface = null;
	private CustomerCheckInterface customerCheckInterface = null;
	private UpdateEmailInterface updateEmailInterface = null;
	private CRMCounselListInterface crmCounselListInterface = null;
	private CallRecordStatusInterface callRecordStatusInterface = null;
	private OverSeaBridgeConfigInterface overSeaBridgeConfigInterface = null;
	private OverSeaBridgeCountryInfoInterface overSeaBridgeCountryInfoInterface = null;
	private OverSeaBridgeResultInterface overSeaBridgeResultInterface = null;
	private OverSeaBridgeDialResultInterface overSeaBridgeDialResultInterface = null;
	private CrmCtiCodeInterface crmCtiCodeInterface = null;
	private InsertCRMInterface insertCRMInterface = null;
	private VMSValueInterface vmsValueInterface = null;
	/**
	 * Gets the raw response text, unparsed, for six request codes: the counsel manage code and sub
	 * code lists, the age check, the DTMF flag update, and the personal counsel count and update.
	 */
	private AsyncSettingRequestResultInterface asyncSettingRequestResultInterface = null;

	/**
	 * Uses key/value pairs as the body or query. A null map keeps the empty default, which sends
	 * "{}" for POST and a bare "?" query for the GET-style endpoints.
	 */
	public AsyncSettingsServerHttp(int request, SimpleArrayMap<String, String> simpleArrayBody) {
		this.request = request;
		if (simpleArrayBody != null)
			this.simpleArrayBody = simpleArrayBody;
	}

	/**
	 * Uses a preformatted string as the POST body. A null argument leaves strBody null, so the
	 * body falls back to the empty map and becomes "{}".
	 */
	public AsyncSettingsServerHttp(int request, String strBody) {
		this.request = request;
		if (strBody != null)
			this.strBody = strBody;
	}

	/**
	 * Uses a JSON object as the POST body. A null argument leaves inputJSON null, and the body
	 * becomes "{}".
	 */
	public AsyncSettingsServerHttp(int request, JSONObject inputJSON) {
		this.request = request;
		if (inputJSON != null)
			this.inputJSON = inputJSON;
	}

	public interface ChangePasswordRequestInterface {
		void notifyChangePassword(boolean bSuccess);
	}

	/**
	 * Gets the count read from "usable_duration", or a negative code from
	 * onPostExecute_getSMSCount: -1 parse failure, -2 missing "code" or "result", -3 missing
	 * "usable_duration", -4 code not 200 or result not "success".
	 */
	public interface GetPrepaidSmsCount {
		void notifySmsCount(int count);
	}

	public interface CheckSignUpDupIdInterface {
		void notifyCheckDupId(boolean bSuccess);
	}

	/**
	 * rCode and rMessage come straight from the reply. On a parse failure they are "-1" and
	 * "Exception".
	 */
	public interface SignupInterface {
		void notifySignup(boolean bSuccess, String rCode, String rMessage);
	}

	/**
	 * The Bundle holds only the keys found in the reply. See onPostExecute_requestCallForward for
	 * the key names and their types.
	 */
	public interface CallForwardInterface {
		void notifyCallForward(Bundle b);
	}

	public interface UploadAvatarImageInterface {
		void notifyResult(boolean bSuccess);
	}
	public interface ChangeAccountInfoInterface {
		void notifyResult(boolean bSuccess);
	}
	public interface GetBlockListInterface {
		void notifyGetBlockList(ArrayList<BlockListInfo> aList);
	}
	/**
	 * Passes the reply's raw "code" and "result". The defaults 0 and "" mean the field was missing
	 * or the body did not parse.
	 */
	public interface SetBlockListInterface {
		void notifySetResult(int code, String result);
	}
	public interface DeleteBlockListInterface {
		void notifyResult(boolean bSuccess);
	}
	public interface GetCRMUserInfoInterface {
		void notifyCRMUserInfo(ArrayList<CRMUserInfo> list);
	}
	public interface GetSmsCallBackListInterface {
		void notifySmsCallBackList(String rCode, String rMessage, ArrayList<String> list);
	}
	public interface ChangeSmsCidInterface {
		void notifySmsCidChanged(boolean bSuccess);
	}
	public interface CustomerCheckInterface {
		void notifyCustomerCheck(boolean bSuccess, String rCode, String rMessage);
	}
	public interface UpdateEmailInterface {
		void notifyUpdateEmail(boolean bSuccess);
	}
	public interface CRMCounselListInterface {
		void notifyCRMCounselList(ArrayList<CRMCounselInfo> aList);
	}
	public interface CallRecordStatusInterface {
		void notifyCallRecordStatus(int nCode, String rMessage);
	}
	/**
	 * On failure, result is false, bridgeMode is 0 and both strings are null rather than empty, so
	 * implementations must null-check them.
	 */
	public interface OverSeaBridgeConfigInterface {
		void notifyOverSeaBridgeConfig(boolean result, int bridgeMode, String bridgePhoneCode, String bridgePhoneNum);
	}
	public interface OverSeaBridgeCountryInfoInterface {
		void notifyOverSeaBridgeCountryInfo(String info);
	}
	public interface OverSeaBridgeResultInterface {
		void notifySetResult(boolean result);
	}
	public interface OverSeaBridgeDialResultInterface {
		void notifySetResult(boolean result, int responseCode, String rMessage);
	}
	public interface CrmCtiCodeInterface {
		void notifyResult(String result);
	}
	/**
	 * Shared by three request codes (new counsel, new CRM user, counsel description update). An
	 * instance can tell them apart only by which request it was registered on.
	 */
	public interface InsertCRMInterface {
		void notifyResult(boolean result);
	}
	/**
	 * Shared by the VMS check and set requests. nCode is -1 when "result_code" is absent or the
	 * body did not parse.
	 */
	public interface VMSValueInterface {
		void getVMSValue(int nCode, String value);
	}
	/**
	 * The string may be null when doInBackground failed before reading a body. It may be "" when a
	 * non-200 reply had no error stream.
	 */
	public interface AsyncSettingRequestResultInterface {
		void notifyResult(String result);
	}
	/**
	 * Setters only store the listener. Call them before execute so the listener is in place when
	 * onPostExecute reads the field on the main thread.
	 */
	public void setRequestChangePasswordCallback(ChangePasswordRequestInterface r) {
		changePasswordRequestInterface = r;
	}
	public void setRequestGetPrepaidSmsCount(GetPrepaidSmsCount r) {
		getPrepaidSmsCount = r;
	}

	public void setRequestCheckSignupDupId(CheckSignUpDupIdInterface r) {
		checkSignUpDupIdInterface = r;
	}

	public void setRequestSignup(SignupInterface r) {
		signupInterface = r;
	}

	public void setRequestCallForwardCallback(CallForwardInterface r) {
		callForwardInterface = r;
	}

	public void setUploadAvatarImageCallback(UploadAvatarImageInterface r) {
		uploadAvatarImageInterface = r;
	}

	public void setChangeAccountInfoCallback(ChangeAccountInfoInterface r) {
		changeAccountInfoInterface = r;
	}

	public void setRequestBlockListCallback(GetBlockListInterface r) {
		getBlockListInterface = r;
	}

	public void setBlockNumberCallback(SetBlockListInterface r) {
		setBlockListInterface = r;
	}

	public void setDeleteBlockListCallback(DeleteBlockListInterface r) {
		deleteBlockListInterface = r;
	}

	public void setCRMUserInfoInterface(GetCRMUserInfoInterface r) {
		getCRMUserInfoInterface = r;
	}

	public void setSmsCallBackListInterface(GetSmsCallBackListInterface r) {
		getSmsCallBackListInterface = r;
	}

	public void setChangeSmsCidCallback(ChangeSmsCidInterface r) {
		changeSmsCidInterface = r;
	}

	public void setCustomerCheckInterface(CustomerCheckInterface r) {
		customerCheckInterface = r;
	}

	public void setUpdateEmailInterface(UpdateEmailInterface r) {
		updateEmailInterface = r;
	}

	public void setCRMCounselListInterface(CRMCounselListInterface r) {
		crmCounselListInterface = r;
	}

	public void setCallRecordStatusInterface(CallRecordStatusInterface r) {
		callRecordStatusInterface = r;
	}

	public void setOverSeaBridgeConfigInterface(OverSeaBridgeConfigInterface r) {
		overSeaBridgeConfigInterface = r;
	}

	public void setOverSeaBridgeCountryInfoInterface(OverSeaBridgeCountryInfoInterface r) {
		overSeaBridgeCountryInfoInterface = r;
	}

	public void setOverSeaBridgeResultInterface(OverSeaBridgeResultInterface r) {
		overSeaBridgeResultInterface = r;
	}

	public void setOverSeaBridgeDialResultInterface(OverSeaBridgeDialResultInterface r) {
		overSeaBridgeDialResultInterface = r;
	}

	public void setCrmCtiCodeInterface(CrmCtiCodeInterface r) {
		crmCtiCodeInterface = r;
	}

	public void setInsertCRMInterface(InsertCRMInterface r) {
		insertCRMInterface = r;
	}

	public void setVMSValueInterface(VMSValueInterface r) {
		vmsValueInterface = r;
	}

	public void setAsyncSettingRequestResultInterface(AsyncSettingRequestResultInterface r) {
		asyncSettingRequestResultInterface = r;
	}

	/**
	 * Call it before execute, because doInBackground reads method. onPreExecute appends a query
	 * string only for REQUEST_GET_OVERSEA_BRIDGE_CONFIG, REQUEST_GET_COUNTRY_INFO and
	 * REQUEST_CHECK_UNDER_19_AGE, so a GET for any other code carries no parameters.
	 */
	public void setGETMethod() {method = "GET";}

	/**
	 * Builds "?k1=v1&k2=v2" from simpleArrayBody in map index order, joining pairs with "&" and
	 * adding none after the last pair. Keys and values are joined as stored, with no encoding step
	 * here. An empty map yields just "?".
	 */
	private String getGETMethodParam() {
		String paramStr = "?";
		for (int i = 0 ; i < simpleArrayBody.size() ; i ++) {
			paramStr += simpleArrayBody.keyAt(i) + "=" + simpleArrayBody.valueAt(i);
			if (i != simpleArrayBody.size() -1)
				paramStr += "&";
		}
		return paramStr;
	}

	/**
	 * Reads the whole stream as text, line by line, with InputStreamReader's default charset.
	 */
	private String getString(InputStream is) throws IOException {
		// getErrorStream can return null when the server sent no error body, so a null stream
		// becomes an empty response rather than an exception.
		if (is == null) {
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		StringBuilder sb = new StringBuilder();
		String line;
		// readLine drops line terminators, so each line gets '\n' added back; a "\r\n" in the
		// reply therefore becomes "\n".
		do {
			line = reader.readLine();
			if (line != null) {
				sb.append(line);
				sb.append('\n');
			}
		} while (line != null);

		// Removes the newline added after the last line. Example: lines "a" and "b" build
		// "a\nb\n", which is trimmed to "a\nb"; a reply with no lines stays "".
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the main thread;
	 * AsyncTask orders the two. It stays null if doInBackground failed before reading any stream,
	 * and the parsers then take their failure paths.
	 */
	private String responseBody;

	/**
	 * Runs on the main thread before doInBackground and picks the endpoint from request. Three
	 * codes build a query string from simpleArrayBody here, so the map must be filled before
	 * execute. REQUEST_GET_CRM_CTI_CODE and REQUEST_GET_CRM_COUNSEL_MANAGE_CODE_LIST share one
	 * endpoint but reach different listeners.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (request == REQUEST_CHANGE_PASSWORD) {
				LogHelper.d(TAG, "REQUEST_CHANGE_PASSWORD");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/change_password.json");
			} else if (request == REQUEST_CHECK_SMS_COUNT) {
				LogHelper.d(TAG, "REQUEST_CHECK_SMS_COUNT");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/get_usable_charge");
			} else if (request == REQUEST_CHECK_SIGNUP_DUP_ID) {
				LogHelper.d(TAG, "REQUEST_CHECK_SIGNUP_DUP_ID");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/check_dup_id.json");
			} else if (request == REQUEST_SIGNUP) {
				LogHelper.d(TAG, "REQUEST_SIGNUP");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/request_signup.json");
			} else if (request == REQUEST_CALL_FORWARD) {
				LogHelper.d(TAG, "REQUEST_CALL_FORWARD");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/call_forward.json");
			} else if (request == REQUEST_SET_AVATAR) {
				LogHelper.d(TAG, "REQUEST_SET_AVATAR");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/set_avatar.json");
			} else if (request == REQUEST_CHANGE_USER_ACCOUNT_INFO) {
				LogHelper.d(TAG, "REQUEST_CHANGE_USER_ACCOUNT_INFO");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/set_my_info.json");
			} else if (request == REQUEST_GET_BLOCK_LIST) {
				LogHelper.d(TAG, "REQUEST_GET_BLOCK_LIST");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_deny_list.json");
			} else if (request == REQUEST_SET_BLOCK_NUMBER) {
				LogHelper.d(TAG, "REQUEST_SET_BLOCK_NUMBER");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/set_deny.json");
			} else if (request == REQUEST_DELETE_BLOCK_LIST) {
				LogHelper.d(TAG, "REQUEST_DELETE_BLOCK_LIST");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/delete_deny.json");
			} else if (request == REQUEST_GET_CRM_USER) {
				LogHelper.d(TAG, "REQUEST_GET_CRM_USER");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCrmUser.json");
			} else if (request == REQUEST_GET_CRM_USER_INFO) {
				LogHelper.d(TAG, "REQUEST_GET_CRM_USER_INFO");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCrmUserInfo.json");
			} else if (request == REQUEST_GET_SMS_CALLBACK_LIST) {
				LogHelper.d(TAG, "REQUEST_GET_SMS_CALLBACK_LIST");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/get_sms_callback_list");
			} else if (request == REQUEST_UPDATE_SMS_CID) {
				LogHelper.d(TAG, "REQUEST_UPDATE_SMS_CID");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9808/update_sms_cid");
			} else if (request == REQUEST_CHECK_CUSTOMER) {
				LogHelper.d(TAG, "REQUEST_CHECK_CUSTOMER");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/customer_check.json");
			} else if (request == REQUEST_UPDATE_EMAIL) {
				LogHelper.d(TAG, "REQUEST_UPDATE_EMAIL");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/update_email.json");
			} else if (request == REQUEST_SET_CALL_FORWARD2) {
				LogHelper.d(TAG, "REQUEST_SET_CALL_FORWARD2");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/call_forwardv2.json");
			} else if (request == REQUEST_GET_COUNSEL_LIST) {
				LogHelper.d(TAG, "REQUEST_GET_COUNSEL_LIST");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCrmCounselList.json");
			} else if (request == REQUEST_CHECK_CALL_RECORD) {
				LogHelper.d(TAG, "REQUEST_CHECK_CALL_RECORD");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/get_record_flag.json");
			} else if (request == REQUEST_SET_CALL_RECORD) {
				LogHelper.d(TAG, "REQUEST_SET_CALL_RECORD");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/set_record_flag.json");
			} else if (request == REQUEST_GET_OVERSEA_BRIDGE_CONFIG) {
				LogHelper.d(TAG, "REQUEST_BRIDGE_CALL_CHECK");
				// The query is fixed into the URL here. Whether the same pairs also go out as a
				// JSON body depends on method, which setGETMethod switches to GET.
				String reqUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/get/get_oversea_bridge_config.json";
				reqUrl = reqUrl + getGETMethodParam();
				url = new URL(reqUrl);
			} else if (request == REQUEST_GET_COUNTRY_INFO) {
				LogHelper.d(TAG, "REQUEST_GET_COUNTRY_INFO");
				String reqUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/get/get_countries.json";
				reqUrl = reqUrl + getGETMethodParam();
				url = new URL(reqUrl);
			} else if (request == REQUEST_SET_OVERSEA_BRIDGE_CONFIG) {
				LogHelper.d(TAG, "REQUEST_SET_OVERSEA_BRIDGE_CONFIG");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/set_oversea_bridge_config.json");
			} else if (request == REQUEST_OVERSEA_BRIDGE_DIAL) {
				LogHelper.d(TAG, "REQUEST_OVERSEA_BRIDGE_DIAL");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/request_bridge_dial.json");
			} else if (request == REQUEST_GET_CRM_CTI_CODE) {
				LogHelper.d(TAG, "REQUEST_GET_CRM_CTI_CODE");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCtiCode.json");
			} else if (request == REQUEST_INSERT_COUNCEL) {
				LogHelper.d(TAG, "REQUEST_INSERT_COUNCEL");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/setCounselInsert.json");
			} else if (request == REQUEST_INSERT_NEW_CRM_USER) {
				LogHelper.d(TAG, "REQUEST_INSERT_NEW_CRM_USER");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/setCtiUser.json");
			} else if (request == REQUEST_UPDATE_COUNSEL) {
				LogHelper.d(TAG, "REQUEST_UPDATE_COUNSEL");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/setCounselUpdate_counsel_desc.json");
			} else if (request == REQUEST_CHECK_VMS) {
				LogHelper.d(TAG, "REQUEST_CHECK_VMS");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/get_vms_flag.json");
			} else if (request == REQUEST_SET_VMS) {
				LogHelper.d(TAG, "REQUEST_SET_VMS");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/set_vms_flag.json");
			} else if (request == REQUEST_SEND_NATIVE_CALL_RECEIVE) {
				LogHelper.d(TAG, "REQUEST_SEND_NATIVE_CALL_RECEIVE");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/control/receive_native_call");
			} else if (request == REQUEST_NATIVE_CALL_MISSED) {
				LogHelper.d(TAG, "REQUEST_NATIVE_CALL_MISSED");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/control/missed_native_call");
			} else if (request == REQUEST_GET_MY_CRM_COUNSEL_COUNT) {
				LogHelper.d(TAG, "REQUEST_GET_MY_CRM_COUNSEL_COUNT");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCrmCounselProcCount.json");
			} else if (request == REQUEST_GET_MY_CRM_COUNSEL_LIST) {
				LogHelper.d(TAG, "REQUEST_GET_MY_CRM_COUNSEL_LIST");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCrmCounselProcList.json");
			} else if (request == REQUEST_UPDATE_MY_CRM_COUNSEL_INFO) {
				LogHelper.d(TAG, "REQUEST_UPDATE_MY_CRM_COUNSEL_INFO");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/setCounselProcUpdate.json");
			} else if (request == REQUEST_SET_DTMF_TYPE) {
				LogHelper.d(TAG, "REQUEST_SET_DTMF_TYPE");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798/post/update_dtmf_flag.json");
			} else if (request == REQUEST_CHECK_UNDER_19_AGE) {
				LogHelper.d(TAG, "REQUEST_CHECK_UNDER_19_AGE");
				String reqUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_age.json";
				reqUrl = reqUrl + getGETMethodParam();
				url = new URL(reqUrl);
			} else if (request == REQUEST_GET_CRM_COUNSEL_MANAGE_CODE_LIST) {
				LogHelper.d(TAG, "REQUEST_GET_CRM_COUNSEL_MANAGE_CODE_LIST");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCtiCode.json");
			} else if (request == REQUEST_GET_CRM_COUNSEL_MANAGE_SUB_CODE_LIST) {
				LogHelper.d(TAG, "REQUEST_GET_CRM_COUNSEL_MANAGE_SUB_CODE_LIST");
				url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/getCtiSubCode.json");
			}
		} catch (MalformedURLException e) {
			// url stays null after this, so doInBackground fails at openConnection and returns -4.
			LogHelper.e(TAG, "onPreExecute " + e.getMessage());
		}
	}

	/**
	 * Runs on a worker thread and returns the HTTP status from getResponseCode, or a negative
	 * local code. The codes are: -1 ConnectTimeoutException, -2 SocketTimeoutException, -3 other
	 * IOException, -4 any other exception, -5 JSON body build failure, -6 or -7 failure closing
	 * the POST or GET stream. The reply text goes to responseBody, not to the return value.
	 */
	@Override
	protected Integer doInBackground(Void... voids) {

		try {
			JSONObject jsonObject = new JSONObject();
			// The body comes from strBody first, then inputJSON, then the key/value map. Example:
			// with both other fields null, a map holding only id=abc is sent as {"id":"abc"}.
			if (method.equalsIgnoreCase("POST")) {
				String body;
				if (strBody != null) {
					body = strBody;
				} else if (inputJSON != null) {
					body = inputJSON.toString();
				} else {
					// putOpt skips an entry whose key or value is null, so such pairs are left out
					// of the body without an error.
					try {
						for (int i = 0 ; i < simpleArrayBody.size() ; i ++) {
							jsonObject.putOpt(simpleArrayBody.keyAt(i), simpleArrayBody.valueAt(i));
						}
					} catch (JSONException e) {
						LogHelper.e(TAG, "Failed to build JSON body");
						return -5;
					}
					body = jsonObject.toString();
				}
				// The cast needs an https URL. Any other connection type throws
				// ClassCastException, which the catch below turns into -4.
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				// Must be set before getOutputStream; without it HttpURLConnection throws instead
				// of opening an output stream.
				urlConnection.setDoOutput(true); // For POST method

				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(HTTP_TIME_OUT);
				urlConnection.setReadTimeout(HTTP_TIME_OUT);

				urlConnection.setRequestProperty("Content-Type", "application/json");

				// Opening the output stream connects. The body is written as UTF-8 and the stream
				// closed before the status is read.
				OutputStream outStream = urlConnection.getOutputStream();
				outStream.write(body.getBytes("UTF-8")); // Convert String to byte[] and write it
				outStream.flush();
				outStream.close();

				// Blocks until the status line arrives, within the read timeout.
				int result = urlConnection.getResponseCode();
				LogHelper.i(TAG, "POST doInBackground result " + result);
				InputStream is = null;
				// Only 200 reads the normal stream. Every other status, including other 2xx codes,
				// reads the error stream, which can be null and then gives "". getInputStream
				// throws for 4xx and 5xx codes, so the error stream is what carries those bodies.
				try {
					is = result == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
					responseBody = getString(is);
				} finally {
					if (is != null) {
						try {
							is.close();
							urlConnection.disconnect();
						} catch (IOException e) {
							// A return inside finally replaces the pending return of the status,
							// so a close failure reports -6 even though responseBody was already
							// filled.
							return -6;
						}
					}
				}
				return result;
			} else {
				// GET sends no body. Any parameters were placed in url by onPreExecute.
				LogHelper.i(TAG, "doGet url = " + url);
				// GET
				HttpURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
				httpsURLConnection.setRequestMethod("GET");
				// Caching is turned off so each GET reaches the server instead of a stored
				// response.
				httpsURLConnection.setUseCaches(false);
				httpsURLConnection.setConnectTimeout(HTTP_TIME_OUT);
				httpsURLConnection.setReadTimeout(HTTP_TIME_OUT);

				int result = httpsURLConnection.getResponseCode();
				LogHelper.i(TAG, "GET doInBackground result " + result);
				InputStream is = null;
				try {
					is = result == HttpURLConnection.HTTP_OK ? httpsURLConnection.getInputStream() : httpsURLConnection.getErrorStream();
					responseBody = getString(is);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							return -7;
						}
					}
				}
				// The connection is dropped after the stream is closed. When closing fails, the
				// method returns -7 before it gets here.
				httpsURLConnection.disconnect();
				return result;

			}
		} catch (ConnectTimeoutException e) {
			// ConnectTimeoutException and SocketTimeoutException are both IOException subclasses.
			// Java rejects a subclass catch placed after its superclass, so these two must stay
			// above the IOException clause to keep their codes -1 and -2.
			LogHelper.e(TAG, "Error ConnectTimeoutException " + e.getMessage());
			return -1;
		} catch (SocketTimeoutException e) {
			LogHelper.e(TAG, "Error SocketTimeoutException " + e.getMessage());
			return -2;
		} catch (IOException e) {
			LogHelper.e(TAG, "Error IOException AsyncGetPostJsonHttps " + e.getMessage());
			return -3;
		} catch (Exception e) {
			LogHelper.e(TAG, "Error Exception AsyncGetPostJsonHttps " + e.getMessage());
			// Catches runtime failures such as a null url or a failed HttpsURLConnection cast.
			return -4;
		}
	}

	/**
	 * Runs on the main thread. It dispatches on request only and ignores the Integer status, so
	 * each parser decides success from the body text alone. Several codes share a parser: both
	 * call-forward codes, both CRM user codes, both call-record codes, and both counsel-list
	 * codes.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (request == REQUEST_CHANGE_PASSWORD) {
			onPostExecute_changePassword(responseBody);
		} else if (request == REQUEST_CHECK_SMS_COUNT) {
			onPostExecute_getSMSCount(responseBody);
		} else if (request == REQUEST_CHECK_SIGNUP_DUP_ID) {
			onPostExecute_checkSignupDupId(responseBody);
		} else if (request == REQUEST_SIGNUP) {
			onPostExecute_requestSignup(responseBody);
		} else if (request == REQUEST_CALL_FORWARD || request == REQUEST_SET_CALL_FORWARD2) {
			onPostExecute_requestCallForward(responseBody);
		} else if (request == REQUEST_SET_AVATAR) {
			onPostExecute_requestSetAvatarImage(responseBody);
		} else if (request == REQUEST_CHANGE_USER_ACCOUNT_INFO) {
			onPostExecute_requestChangeUserAccountInfo(responseBody);
		} else if (request == REQUEST_GET_BLOCK_LIST) {
			onPostExecute_requestGetBlockList(responseBody);
		} else if (request == REQUEST_SET_BLOCK_NUMBER) {
			onPostExecute_requestSetBlockNumber(responseBody);
		} else if (request == REQUEST_DELETE_BLOCK_LIST) {
			onPostExecute_requestDeleteBlockList(responseBody);
		} else if (request == REQUEST_GET_CRM_USER) {
			onPostExecute_getCRMUserInfo(responseBody);
		} else if (request == REQUEST_GET_CRM_USER_INFO) {
			onPostExecute_getCRMUserInfo(responseBody);
		} else if (request == REQUEST_GET_SMS_CALLBACK_LIST) {
			onPostExecute_getSmsCallbackList(responseBody);
		} else if (request == REQUEST_UPDATE_SMS_CID) {
			onPostExecute_updateSmsCid(responseBody);
		} else if (request == REQUEST_CHECK_CUSTOMER) {
			onPostExecute_customerCheck(responseBody);
		} else if (request == REQUEST_UPDATE_EMAIL) {
			onPostExecute_updateEmail(responseBody);
		} else if (request == REQUEST_GET_COUNSEL_LIST) {
			onPostExecute_getCRMCounselList(responseBody);
		} else if (request == REQUEST_CHECK_CALL_RECORD) {
			onPostExecute_getCallRecordStatus(responseBody);
		} else if (request == REQUEST_SET_CALL_RECORD) {
			onPostExecute_getCallRecordStatus(responseBody);
		} else if (request == REQUEST_GET_OVERSEA_BRIDGE_CONFIG) {
			onPostExecute_getOverSeaBridgeConfig(responseBody);
		} else if (request == REQUEST_GET_COUNTRY_INFO) {
			onPostExecute_getCountryInfo(responseBody);
		} else if (request == REQUEST_SET_OVERSEA_BRIDGE_CONFIG) {
			onPostExecute_setOverSeaBridgeConfigResult(responseBody);
		} else if (request == REQUEST_OVERSEA_BRIDGE_DIAL) {
			onPostExecute_requestOverSeaBridgeDial(responseBody);
		} else if (request == REQUEST_GET_CRM_CTI_CODE) {
			onPostExecute_getCtiCode(responseBody);
		} else if (request == REQUEST_INSERT_COUNCEL) {
			onPostExecute_resultCRMInsert(responseBody);
		} else if (request == REQUEST_INSERT_NEW_CRM_USER) {
			onPostExecute_resultNewCRMUser(responseBody);
		} else if (request == REQUEST_UPDATE_COUNSEL) {
			onPostExecute_resultUpdateCounsel(responseBody);
		} else if (request == REQUEST_CHECK_VMS) {
			onPostExecute_resultCheckVMS(responseBody);
		} else if (request == REQUEST_SET_VMS) {
			onPostExecute_resultSetVMS(responseBody);
		} else if (request == REQUEST_GET_MY_CRM_COUNSEL_COUNT) {
			onPostExecute_resultGetMyCrmCounselCount(responseBody);
		} else if (request == REQUEST_GET_MY_CRM_COUNSEL_LIST) {
			onPostExecute_getCRMCounselList(responseBody);
		} else if (request == REQUEST_UPDATE_MY_CRM_COUNSEL_INFO) {
			onPostExecute_resultUpdateMyCounselInfo(responseBody);
		} else if (request == REQUEST_SET_DTMF_TYPE) {
			onPostExecute_resultSetDTMFType(responseBody);
		} else if (request == REQUEST_CHECK_UNDER_19_AGE) {
			onPostExecute_resultSetUnder19Age(responseBody);
		} else if (request == REQUEST_GET_CRM_COUNSEL_MANAGE_CODE_LIST) {
			onPostExecute_resultCounselManageCodeList(responseBody);
		} else if (request == REQUEST_GET_CRM_COUNSEL_MANAGE_SUB_CODE_LIST) {
			onPostExecute_resultCounselManageSubCodeList(responseBody);
		}


	}

	/**
	 * This method and the five after it, down to onPostExecute_resultGetMyCrmCounselCount, hand
	 * the raw text to asyncSettingRequestResultInterface without parsing. The text may be null or
	 * "" when no body was read.
	 */
	private void onPostExecute_resultCounselManageSubCodeList(String result) {
		if (asyncSettingRequestResultInterface != null)
			asyncSettingRequestResultInterface.notifyResult(result);
	}

	private void onPostExecute_resultCounselManageCodeList(String result) {
		if (asyncSettingRequestResultInterface != null)
			asyncSettingRequestResultInterface.notifyResult(result);
	}

	private void onPostExecute_resultSetUnder19Age(String result) {
		if (asyncSettingRequestResultInterface != null)
			asyncSettingRequestResultInterface.notifyResult(result);
	}

	private void onPostExecute_resultSetDTMFType(String result) {
		if (asyncSettingRequestResultInterface != null)
			asyncSettingRequestResultInterface.notifyResult(result);
	}

	private void onPostExecute_resultUpdateMyCounselInfo(String result) {
		if (asyncSettingRequestResultInterface != null)
			asyncSettingRequestResultInterface.notifyResult(result);
	}

	private void onPostExecute_resultGetMyCrmCounselCount(String result) {
		if (asyncSettingRequestResultInterface != null)
			asyncSettingRequestResultInterface.notifyResult(result);
	}

	/**
	 * Reads the integer "result_code" and, only when that is present, "result_message". The
	 * defaults -1 and "" reach the listener when the code is missing, is not numeric, or the body
	 * fails to parse.
	 */
	private void onPostExecute_resultCheckVMS(String result) {
		int resultCode = -1;
		String resultMessage = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_resultCheckVMS " + jsonObject.toString(2));
			if (jsonObject.has("result_code")) {
				resultCode = jsonObject.getInt("result_code");
				if (jsonObject.has("result_message")) {
					resultMessage = jsonObject.getString("result_message");
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_resultCheckVMS " + e.getMessage());
		}
		if (vmsValueInterface != null)
			vmsValueInterface.getVMSValue(resultCode, resultMessage);
	}

	/**
	 * Same parsing as onPostExecute_resultCheckVMS, delivered to the same vmsValueInterface.
	 */
	private void onPostExecute_resultSetVMS(String result) {
		int resultCode = -1;
		String resultMessage = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_resultCheckVMS " + jsonObject.toString(2));
			if (jsonObject.has("result_code")) {
				resultCode = jsonObject.getInt("result_code");
				if (jsonObject.has("result_message")) {
					resultMessage = jsonObject.getString("result_message");
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_resultCheckVMS " + e.getMessage());
		}
		if (vmsValueInterface != null)
			vmsValueInterface.getVMSValue(resultCode, resultMessage);
	}

	/**
	 * Success needs the integer "code" 200 and "result" equal to "success" ignoring case. Example:
	 * {"code":200,"result":"SUCCESS"} reports true; {"code":500,"result":"success"} reports false.
	 */
	private void onPostExecute_resultUpdateCounsel(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_resultUpdateCounsel " + jsonObject.toString(2));
			int code = -1;
			String rt = "";
			if (jsonObject.has("code")) code = jsonObject.getInt("code");
			if (jsonObject.has("result")) rt = jsonObject.getString("result");
			if (code == 200 && rt.equalsIgnoreCase("success")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_resultUpdateCounsel " + e.getMessage());
		}
		if (insertCRMInterface != null)
			insertCRMInterface.notifyResult(bSuccess);
	}

	/**
	 * Same success rule as onPostExecute_resultUpdateCounsel, reported to the same shared
	 * insertCRMInterface.
	 */
	private void onPostExecute_resultNewCRMUser(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_resultNewCRMUser " + jsonObject.toString(2));
			int code = -1;
			String rt = "";
			if (jsonObject.has("code")) code = jsonObject.getInt("code");
			if (jsonObject.has("result")) rt = jsonObject.getString("result");
			if (code == 200 && rt.equalsIgnoreCase("success")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_resultNewCRMUser " + e.getMessage());
		}
		if (insertCRMInterface != null)
			insertCRMInterface.notifyResult(bSuccess);
	}

	/**
	 * Same success rule and listener as the other two CRM write results, here for inserting a
	 * counsel entry.
	 */
	private void onPostExecute_resultCRMInsert(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_resultCRMInsert " + jsonObject.toString(2));
			int code = -1;
			String rt = "";
			if (jsonObject.has("code")) code = jsonObject.getInt("code");
			if (jsonObject.has("result")) rt = jsonObject.getString("result");
			if (code == 200 && rt.equalsIgnoreCase("success")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_resultCRMInsert " + e.getMessage());
		}
		if (insertCRMInterface != null)
			insertCRMInterface.notifyResult(bSuccess);
	}

	/**
	 * Passes the raw body through unparsed. It shares an endpoint with
	 * REQUEST_GET_CRM_COUNSEL_MANAGE_CODE_LIST but reports to crmCtiCodeInterface instead.
	 */
	private void onPostExecute_getCtiCode(String result) {
		if (crmCtiCodeInterface != null)
			crmCtiCodeInterface.notifyResult(result);
	}

	/**
	 * Success needs "code" 200 and "response" equal to "ok" ignoring case. rCode and rMessage are
	 * passed on in every case, so on failure the listener sees the server's own code and text, or
	 * -1 and "" when the fields are absent or parsing fails.
	 */
	private void onPostExecute_requestOverSeaBridgeDial(String result) {
		boolean bSuccess = false;
		String rMessage = "";
		int rCode = -1;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_requestOverSeaBridgeDial " + jsonObject.toString(2));
			if (jsonObject.has("code")) rCode = jsonObject.getInt("code");
			if (jsonObject.has("response")) rMessage = jsonObject.getString("response");
			if (rCode == 200 && rMessage.equalsIgnoreCase("ok")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_requestOverSeaBridgeDial " + e.getMessage());
		}
		if (overSeaBridgeDialResultInterface != null)
			overSeaBridgeDialResultInterface.notifySetResult(bSuccess, rCode, rMessage);
	}

	/**
	 * Unlike the dial result, "ok" is compared case-sensitively here. For example,
	 * {"code":200,"response":"OK"} reports false.
	 */
	private void onPostExecute_setOverSeaBridgeConfigResult(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_setOverSeaBridgeConfigResult " + jsonObject.toString(2));
			int rCode = -1;
			String rMessage = "";
			if (jsonObject.has("code")) rCode = jsonObject.getInt("code");
			if (jsonObject.has("response")) rMessage = jsonObject.getString("response");
			if (rCode == 200 && rMessage.equals("ok")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_setOverSeaBridgeConfigResult " + e.getMessage());
		}
		if (overSeaBridgeResultInterface != null)
			overSeaBridgeResultInterface.notifySetResult(bSuccess);
	}

	/**
	 * Passes the raw body through. The try only guards against exceptions thrown by the listener
	 * itself.
	 */
	private void onPostExecute_getCountryInfo(String result) {
		try {
			if (overSeaBridgeCountryInfoInterface != null)
				overSeaBridgeCountryInfoInterface.notifyOverSeaBridgeCountryInfo(result);
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_getCountryInfo " + e.getMessage());
		}
	}

	/**
	 * bridgeMode, bridgePhoneCode and bridgePhoneNum are read only after success; on any failure
	 * they stay 0, null and null.
	 */
	private void onPostExecute_getOverSeaBridgeConfig(String result) {
		boolean bSuccess = false;
		int bridgeMode = 0;
		String bridgePhoneCode = null;
		String bridgePhoneNum = null;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_getOverSeaBridgeConfig " + jsonObject.toString(2));
			// Defaults code 0 and "fail" keep bSuccess false when either field is missing; "success" is
			// matched case-sensitively.
			int code = 0;
			String rt = "fail";
			if (jsonObject.has("code")) code = jsonObject.getInt("code");
			if (jsonObject.has("result")) rt = jsonObject.getString("result");
			if (code == 200 && rt.equals("success")) {
				bSuccess = true;
				// Without "bridge_mode" the mode stays 0 even on success.
				if (jsonObject.has("bridge_mode")) {
					bridgeMode = jsonObject.getInt("bridge_mode");
				}
				bridgePhoneCode = jsonObject.has("bridge_phonecode") ? jsonObject.getString("bridge_phonecode") : "";
				// A phone code equal to the text "null" is treated as unset and becomes "".
				if (bridgePhoneCode.equals("null")) bridgePhoneCode = "";
				bridgePhoneNum = jsonObject.has("bridge_phonenum") ? jsonObject.getString("bridge_phonenum") : "";
				// A phone number of "x" is also treated as unset and becomes "".
				if (bridgePhoneNum.equals("x")) bridgePhoneNum = "";
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_getOverSeaBridgeConfig " + e.getMessage());
		}
		if (overSeaBridgeConfigInterface != null)
			overSeaBridgeConfigInterface.notifyOverSeaBridgeConfig(bSuccess, bridgeMode, bridgePhoneCode, bridgePhoneNum);
	}

	/**
	 * Shared by the check and set call-record codes. It reads "result_code" and "result_message"
	 * separately, so either can be present without the other; the defaults are -1 and "".
	 */
	private void onPostExecute_getCallRecordStatus(String result) {
		int resultCode = -1;
		String resultMessage = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_getCallRecordStatus " + jsonObject.toString(2));
			if (jsonObject.has("result_code"))
				resultCode = jsonObject.getInt("result_code");
			if (jsonObject.has("result_message"))
				resultMessage = jsonObject.getString("result_message");
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_getCallRecordStatus " + e.getMessage());
		}
		if (callRecordStatusInterface != null)
			callRecordStatusInterface.notifyCallRecordStatus(resultCode, resultMessage);
	}

	/**
	 * Shared by REQUEST_GET_COUNSEL_LIST and REQUEST_GET_MY_CRM_COUNSEL_LIST. It expects a
	 * top-level JSON array of objects and turns each into a CRMCounselInfo, with every string
	 * field defaulting to "". The listener always gets a list, which is empty when the body is not
	 * an array.
	 */
	private void onPostExecute_getCRMCounselList(String result) {
		ArrayList<CRMCounselInfo> aList = new ArrayList<>();
		try {
			LogHelper.d(TAG, "onPostExecute_getCRMCounselList " + result);
			// A null or non-array body throws here, and the listener gets an empty list.
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0 ; i < jsonArray.length() ; i ++) {
				// Each element is turned into its string form and parsed again. A non-object
				// element throws and stops the loop, leaving in aList only the entries parsed
				// before it.
				JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                CRMCounselInfo info = new CRMCounselInfo();
				// For each string field, a missing key gives "", and a value equal to the text
				// "null" is also turned into "".
				info.addr_member_company = jsonObject.has("addr_member_company") ? jsonObject.getString("addr_member_company") : "";
				if (info.addr_member_company.equals("null")) info.addr_member_company = "";
				info.addr_member_name = jsonObject.has("addr_member_name") ? jsonObject.getString("addr_member_name") : "";
				if (info.addr_member_name.equals("null")) info.addr_member_name = "";
				info.addr_member_no = jsonObject.has("addr_member_no") ? jsonObject.getString("addr_member_no") : "";
				if (info.addr_member_no.equals("null")) info.addr_member_no = "";
				info.addr_mobile = jsonObject.has("addr_mobile") ? jsonObject.getString("addr_mobile") : "";
				if (info.addr_mobile.equals("null")) info.addr_mobile = "";
				info.addr_tel = jsonObject.has("addr_tel") ? jsonObject.getString("addr_tel") : "";
				if (info.addr_tel.equals("null")) info.addr_tel = "";
				info.counsel_code = jsonObject.has("counsel_code") ? jsonObject.getString("counsel_code") : "";
				if (info.counsel_code.equals("null")) info.counsel_code = "";
				info.counsel_desc = jsonObject.has("counsel_desc") ? jsonObject.getString("counsel_desc") : "";
				if (info.counsel_desc.equals("null")) info.counsel_desc = "";
				info.counsel_gdn_name = jsonObject.has("counsel_gdn_name") ? jsonObject.getString("counsel_gdn_name") : "";
				if (info.counsel_gdn_name.equals("null")) info.counsel_gdn_name = "";
				info.counsel_gdn_number = jsonObject.has("counsel_gdn_number") ? jsonObject.getString("counsel_gdn_number") : "";
				if (info.counsel_gdn_number.equals("null")) info.counsel_gdn_number = "";
				info.proc_username = jsonObject.has("proc_username") ? jsonObject.getString("proc_username") : "";
				if (info.proc_username.equals("null")) info.proc_username = "";
				info.proc_code = jsonObject.has("proc_code") ? jsonObject.getString("proc_code") : "";
				if (info.proc_code.equals("null")) info.proc_code = "";
				// pre_proc_code is copied from proc_code after its "null" cleanup, so both start
				// with the same value.
				info.pre_proc_code = info.proc_code;
				info.proc_desc = jsonObject.has("proc_desc") ? jsonObject.getString("proc_desc") : "";
				if (info.proc_desc.equals("null")) info.proc_desc = "";
				info.counsel_name = jsonObject.has("counsel_name") ? jsonObject.getString("counsel_name") : "";
				if (info.counsel_name.equals("null")) info.counsel_name = "";
				info.proc_name = jsonObject.has("proc_name") ? jsonObject.getString("proc_name") : "";
				if (info.proc_name.equals("null")) info.proc_name = "";
				// A missing, empty or "null" timestamp becomes the text "0L", which goes through
				// ConvertNumberUtil.toLong. If that conversion throws, the field is set to 0L
				// directly. Each timestamp has its own try, so one bad value does not drop the
				// whole entry.
				try {
					String tmp = jsonObject.has("counsel_start_time") ? jsonObject.getString("counsel_start_time") : "0L";
					if (tmp.equals("null") || tmp.isEmpty()) tmp = "0L";
					info.counsel_start_time = ConvertNumberUtil.toLong(tmp);
				} catch (Exception e) {
					LogHelper.e(TAG, "counsel_start_time fail");
					info.counsel_start_time = 0L;
				}
				try {
					String tmp = jsonObject.has("proc_time") ? jsonObject.getString("proc_time") : "0L";
					if (tmp.equals("null") || tmp.isEmpty()) tmp = "0L";
					info.proc_time = ConvertNumberUtil.toLong(tmp);
				} catch (Exception e) {
					info.proc_time = 0L;
				}
				info.counsel_userid = jsonObject.has("counsel_userid") ? jsonObject.getString("counsel_userid") : "";
				if (info.counsel_userid.equals("null")) info.counsel_userid = "";
				info.counsel_username = jsonObject.has("counsel_username") ? jsonObject.getString("counsel_username") : "";
				if (info.counsel_username.equals("null")) info.counsel_username = "";
				info.idx = jsonObject.has("idx") ? jsonObject.getString("idx") : "";
				if (info.idx.equals("null")) info.idx = "";
				try {
					String tmp = jsonObject.has("return_time") ? jsonObject.getString("return_time") : "0L";
					if (tmp.equals("null") || tmp.isEmpty()) tmp = "0L";
					info.return_time = ConvertNumberUtil.toLong(tmp);
				} catch (Exception e) {
					info.return_time = 0L;
				}
				info.return_username = jsonObject.has("return_username") ? jsonObject.getString("return_username") : "";
				if (info.return_username.equals("null")) info.return_username = "";
				info.return_yn = jsonObject.has("return_yn") ? jsonObject.getString("return_yn") : "";
				if (info.return_yn.equals("null")) info.return_yn = "";
				info.types = jsonObject.has("types") ? jsonObject.getString("types") : "";
				if (info.types.equals("null")) info.types = "";

				// The nine select fields and six custom fields are all read first and cleaned of
				// "null" afterwards, which gives the same result as the per-field pattern above.
				info.counsel_select1 = jsonObject.has("counsel_select1") ? jsonObject.getString("counsel_select1") : "";
				info.counsel_select2 = jsonObject.has("counsel_select2") ? jsonObject.getString("counsel_select2") : "";
				info.counsel_select3 = jsonObject.has("counsel_select3") ? jsonObject.getString("counsel_select3") : "";
				info.counsel_select4 = jsonObject.has("counsel_select4") ? jsonObject.getString("counsel_select4") : "";
				info.counsel_select5 = jsonObject.has("counsel_select5") ? jsonObject.getString("counsel_select5") : "";
				info.counsel_select6 = jsonObject.has("counsel_select6") ? jsonObject.getString("counsel_select6") : "";
				info.counsel_select7 = jsonObject.has("counsel_select7") ? jsonObject.getString("counsel_select7") : "";
				info.counsel_select8 = jsonObject.has("counsel_select8") ? jsonObject.getString("counsel_select8") : "";
				info.counsel_select9 = jsonObject.has("counsel_select9") ? jsonObject.getString("counsel_select9") : "";

				if (info.counsel_select1.equals("null")) info.counsel_select1 = "";
				if (info.counsel_select2.equals("null")) info.counsel_select2 = "";
				if (info.counsel_select3.equals("null")) info.counsel_select3 = "";
				if (info.counsel_select4.equals("null")) info.counsel_select4 = "";
				if (info.counsel_select5.equals("null")) info.counsel_select5 = "";
				if (info.counsel_select6.equals("null")) info.counsel_select6 = "";
				if (info.counsel_select7.equals("null")) info.counsel_select7 = "";
				if (info.counsel_select8.equals("null")) info.counsel_select8 = "";
				if (info.counsel_select9.equals("null")) info.counsel_select9 = "";

				info.counsel_custom1 = jsonObject.has("counsel_custom1") ? jsonObject.getString("counsel_custom1") : "";
				info.counsel_custom2 = jsonObject.has("counsel_custom2") ? jsonObject.getString("counsel_custom2") : "";
				info.counsel_custom3 = jsonObject.has("counsel_custom3") ? jsonObject.getString("counsel_custom3") : "";
				info.counsel_custom4 = jsonObject.has("counsel_custom4") ? jsonObject.getString("counsel_custom4") : "";
				info.counsel_custom5 = jsonObject.has("counsel_custom5") ? jsonObject.getString("counsel_custom5") : "";
				info.counsel_custom6 = jsonObject.has("counsel_custom6") ? jsonObject.getString("counsel_custom6") : "";

				if (info.counsel_custom1.equals("null")) info.counsel_custom1 = "";
				if (info.counsel_custom2.equals("null")) info.counsel_custom2 = "";
				if (info.counsel_custom3.equals("null")) info.counsel_custom3 = "";
				if (info.counsel_custom4.equals("null")) info.counsel_custom4 = "";
				if (info.counsel_custom5.equals("null")) info.counsel_custom5 = "";
				if (info.counsel_custom6.equals("null")) info.counsel_custom6 = "";

				// Entries are appended in array order.
				aList.add(info);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_getCRMCounselList " + e.getMessage());
		}
		if (crmCounselListInterface != null)
			crmCounselListInterface.notifyCRMCounselList(aList);
	}

	/**
	 * Reports only a boolean, so the server's code and message do not reach updateEmailInterface.
	 */
	private void onPostExecute_updateEmail(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_updateEmail " + jsonObject.toString(2));
			String rCode = "", rMessage = "";
			if (jsonObject.has("result_code"))
				rCode = jsonObject.getString("result_code");
			if (jsonObject.has("result_message"))
				rMessage = jsonObject.getString("result_message");
			// Success needs "result_code" equal to "0" and "result_message" equal to "success",
			// both ignoring case. Example: {"result_code":"0","result_message":"Success"}
			// succeeds; {"result_code":"0","result_message":"fail"} does not.
			if (rCode.equalsIgnoreCase("0") && rMessage.equalsIgnoreCase("success")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_updateEmail " + e.getMessage());
		}
		if (updateEmailInterface != null)
			updateEmailInterface.notifyUpdateEmail(bSuccess);
	}

	/**
	 * Same success rule as onPostExecute_updateEmail, but the raw code and message are also passed
	 * on. Fields read before a parse failure are kept, and unread ones stay "".
	 */
	private void onPostExecute_customerCheck(String result) {
		boolean bSuccess = false;
		String rCode = "", rMessage = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_customerCheck " + jsonObject.toString(2));
			if (jsonObject.has("result_code"))
				rCode = jsonObject.getString("result_code");
			if (jsonObject.has("result_message"))
				rMessage = jsonObject.getString("result_message");
			if (rCode.equalsIgnoreCase("0") && rMessage.equalsIgnoreCase("success")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_customerCheck " + e.getMessage());
		}
		if (customerCheckInterface != null)
			customerCheckInterface.notifyCustomerCheck(bSuccess, rCode, rMessage);
	}

	/**
	 * Reports only a boolean to changeSmsCidInterface. A body that fails to parse leaves it false.
	 */
	private void onPostExecute_updateSmsCid(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_updateSmsCid " + jsonObject.toString(2));
			int code = 0;
			String rt = "fail";
			if (jsonObject.has("code"))
				code = jsonObject.getInt("code");
			if (jsonObject.has("result"))
				rt = jsonObject.getString("result");
			// Defaults code 0 and "fail" keep bSuccess false when fields are missing; "success" is
			// matched case-sensitively.
			if (code == 200 && rt.equals("success")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.d(TAG, "Error onPostExecute_updateSmsCid " + e.getMessage());
		}
		if (changeSmsCidInterface != null)
			changeSmsCidInterface.notifySmsCidChanged(bSuccess);
	}

	/**
	 * Collects the numbers "call_back1" to "call_back3" in that order, skipping absent keys, so
	 * the list holds zero to three entries. Example: a reply with only call_back1 and call_back3
	 * yields a two-element list. Missing code and message fields give "no item" and "unKnown". A
	 * body that fails to parse leaves both as "" and the list empty.
	 */
	private void onPostExecute_getSmsCallbackList(String result) {
		String rCode = "", rMessage = "";
		ArrayList<String> aList = new ArrayList<>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_getSmsCallbackList " + jsonObject.toString(2));
			rCode = jsonObject.has("result_code") ? jsonObject.getString("result_code") : "no item";
			rMessage = jsonObject.has("result_message") ? jsonObject.getString("result_message") : "unKnown";
			if (jsonObject.has("call_back1"))
				aList.add(jsonObject.getString("call_back1"));
			if (jsonObject.has("call_back2"))
				aList.add(jsonObject.getString("call_back2"));
			if (jsonObject.has("call_back3"))
				aList.add(jsonObject.getString("call_back3"));
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_getSmsCallbackList " + e.getMessage());
		}
		if (getSmsCallBackListInterface != null)
			getSmsCallBackListInterface.notifySmsCallBackList(rCode, rMessage, aList);
	}

	/**
	 * Public and static, so it can parse a single CRM user object without a task instance.
	 * optString supplies "" for any missing key. Only customer_key gets the extra check below that
	 * turns the text "null" into "".
	 */
	public static CRMUserInfo parsingCRMUserInfo(JSONObject jsonObject) {
		CRMUserInfo info = new CRMUserInfo();
		info.addr_address1 = jsonObject.optString("addr_address1", "");
		info.addr_address2 = jsonObject.optString("addr_address2", "");
		info.addr_birth = jsonObject.optString("addr_birth", "");
		info.addr_birthday = jsonObject.optString("addr_birthday", "");
		info.addr_category1 = jsonObject.optString("addr_category1", "");
		info.addr_category2 = jsonObject.optString("addr_category2", "");
		info.addr_company_no = jsonObject.optString("addr_company_no", "");
		info.addr_corporate_no = jsonObject.optString("addr_corporate_no", "");
		info.addr_create_date = jsonObject.optString("addr_create_date", "");
		info.addr_custom1 = jsonObject.optString("addr_custom1", "");
		info.addr_custom2 = jsonObject.optString("addr_custom2", "");
		info.addr_custom3 = jsonObject.optString("addr_custom3", "");
		info.addr_custom4 = jsonObject.optString("addr_custom4", "");
		info.addr_custom5 = jsonObject.optString("addr_custom5", "");
		info.addr_custom6 = jsonObject.optString("addr_custom6", "");
		info.addr_custom7 = jsonObject.optString("addr_custom7", "");
		info.addr_custom8 = jsonObject.optString("addr_custom8", "");
		info.addr_custom9 = jsonObject.optString("addr_custom9", "");
		info.addr_custom10 = jsonObject.optString("addr_custom10", "");
		info.addr_custom11 = jsonObject.optString("addr_custom11", "");
		info.addr_custom12 = jsonObject.optString("addr_custom12", "");
		info.addr_custom13 = jsonObject.optString("addr_custom13", "");
		info.addr_custom14 = jsonObject.optString("addr_custom14", "");
		info.addr_custom15 = jsonObject.optString("addr_custom15", "");
		info.addr_email = jsonObject.optString("addr_email", "");
		info.addr_email_yn = jsonObject.optString("addr_email_yn", "");
		info.addr_fax = jsonObject.optString("addr_fax", "");
		info.addr_gubun = jsonObject.optString("addr_gubun", "");
		info.addr_manager = jsonObject.optString("addr_manager", "");
		info.addr_manager_name = jsonObject.optString("addr_manager_name", "");
		info.addr_marketing_yn = jsonObject.optString("addr_marketing_yn", "");
		info.addr_marry = jsonObject.optString("addr_marry", "");
		info.addr_member_agent = jsonObject.optString("addr_member_agent", "");
		info.addr_member_agent_name = jsonObject.optString("addr_member_agent_name", "");
		info.addr_member_company = jsonObject.optString("addr_member_company", "");
		info.addr_member_grade = jsonObject.optString("addr_member_grade", "");
		info.addr_member_grade_name = jsonObject.optString("addr_member_grade_name", "");
		info.addr_member_group = jsonObject.optString("addr_member_group", "");
		info.addr_member_group_name = jsonObject.optString("addr_member_group_name", "");
		info.addr_member_gubun = jsonObject.optString("addr_member_gubun", "");
		info.addr_member_name = jsonObject.optString("addr_member_name", "");
		info.addr_member_no = jsonObject.optString("addr_member_no", "");
		info.addr_member_status = jsonObject.optString("addr_member_status", "");
		info.addr_member_status_name = jsonObject.optString("addr_member_status_name", "");
		info.addr_memo = jsonObject.optString("addr_memo", "");
		info.addr_mobile = jsonObject.optString("addr_mobile", "");
		info.addr_modify_date = jsonObject.optString("addr_modify_date", "");
		info.addr_modify_username = jsonObject.optString("addr_modify_username", "");
		info.addr_select1 = jsonObject.optString("addr_select1", "");
		info.addr_select2 = jsonObject.optString("addr_select2", "");
		info.addr_select3 = jsonObject.optString("addr_select3", "");
		info.addr_select4 = jsonObject.optString("addr_select4", "");
		info.addr_select5 = jsonObject.optString("addr_select5", "");
		info.addr_select6 = jsonObject.optString("addr_select6", "");
		info.addr_select7 = jsonObject.optString("addr_select7", "");
		info.addr_select8 = jsonObject.optString("addr_select8", "");
		info.addr_select9 = jsonObject.optString("addr_select9", "");
		info.addr_sex = jsonObject.optString("addr_sex", "");
		info.addr_sms_yn = jsonObject.optString("addr_sms_yn", "");
		info.addr_tel = jsonObject.optString("addr_tel", "");
		info.addr_tel1 = jsonObject.optString("addr_tel1", "");
		info.addr_tel2 = jsonObject.optString("addr_tel2", "");
		info.addr_username = jsonObject.optString("addr_username", "");
		info.company = jsonObject.optString("company", "");
		info.customer_key = jsonObject.optString("customer_key", "");
		info.idx = jsonObject.optString("idx", "");
		info.modify_userid = jsonObject.optString("modify_userid", "");
		info.radio_birthday = jsonObject.optString("radio_birthday", "");
		info.radio_marry = jsonObject.optString("radio_marry", "");
		info.userid = jsonObject.optString("userid", "");
		info.zip_code = jsonObject.optString("zip_code", "");

		if (TextUtils.equals(info.customer_key, "null"))
			info.customer_key = "";
		return info;
	}

	/**
	 * Shared by REQUEST_GET_CRM_USER and REQUEST_GET_CRM_USER_INFO. A body of exactly "[]" skips
	 * parsing and notifies an empty list; otherwise each array element goes through
	 * parsingCRMUserInfo. A null body makes equals throw, which is caught and still ends in an
	 * empty list.
	 */
	private void onPostExecute_getCRMUserInfo(String result) {
		ArrayList<CRMUserInfo> aList = new ArrayList<>();
		try {
			// Checks the text directly, so a body such as "[ ]" with spaces takes the parsing path
			// instead and also yields an empty list.
			if (result.equals("[]")) {
				LogHelper.d(TAG, "onPostExecute_getCRMUserInfo info is null");
			} else {
				JSONArray jsonArray = new JSONArray(result);
				LogHelper.d(TAG, "onPostExecute_getCRMUserInfo size = " + jsonArray.length());
				for (int i = 0 ; i < jsonArray.length() ; i ++) {
                    CRMUserInfo info = parsingCRMUserInfo(jsonArray.getJSONObject(i));
					aList.add(info);
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_getCRMUserInfo " + e.getMessage());
		} finally {
			// The finally block always sends one notification, carrying however many users were
			// parsed before any failure. It also keeps exceptions thrown by the listener from
			// leaving onPostExecute.
			try {
				if (getCRMUserInfoInterface != null)
					getCRMUserInfoInterface.notifyCRMUserInfo(aList);
			} catch (Exception e) {
				LogHelper.e(TAG, "Error onPostExecute_getCRMUserInfo 2" + e.getMessage());
			}
		}
	}

	/**
	 * Success needs the integer "code" 200 and "result" equal to "success" ignoring case.
	 */
	private void onPostExecute_requestDeleteBlockList(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_requestDeleteBlockList " + jsonObject.toString(2));
			int code = 0;
			String rt = "";
			if (jsonObject.has("code"))
				code = jsonObject.getInt("code");
			if (jsonObject.has("result"))
				rt = jsonObject.getString("result");
			if (code == 200 && rt.equalsIgnoreCase("success")) {
				bSuccess = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_requestDeleteBlockList " + e.getMessage());
		}
		if (deleteBlockListInterface != null)
			deleteBlockListInterface.notifyResult(bSuccess);
	}

	/**
	 * No success decision is made here. The listener gets the raw "code" and "result" and must
	 * judge them itself.
	 */
	private void onPostExecute_requestSetBlockNumber(String result) {

		int code = 0;
		String rt = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_requestSetBlockNumber " + jsonObject.toString(2));
			if (jsonObject.has("code"))
				code = jsonObject.getInt("code");
			if (jsonObject.has("result"))
				rt = jsonObject.getString("result");
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_requestSetBlockNumber " + e.getMessage());
		}
		if (setBlockListInterface != null)
			setBlockListInterface.notifySetResult(code, rt);
	}

	/**
	 * Expects a top-level JSON array of block entries. Keys missing from an entry leave
	 * BlockListInfo's own defaults in place. A parse failure part-way keeps the entries already
	 * added.
	 */
	private void onPostExecute_requestGetBlockList(String result) {
		ArrayList<BlockListInfo> aList = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(result);
			LogHelper.d(TAG, "onPostExecute_requestGetBlockList " + jsonArray.toString(2));
			for (int i = 0 ; i < jsonArray.length() ; i ++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				BlockListInfo info = new BlockListInfo();
				if (jsonObject.has("idx"))
					info.idx = jsonObject.getString("idx");
				if (jsonObject.has("phone_num"))
					info.phone_num = jsonObject.getString("phone_num");
				if (jsonObject.has("reg_time"))
					info.reg_time = jsonObject.getString("reg_time");
				if (jsonObject.has("userid"))
					info.userid = jsonObject.getString("userid");
				if (jsonObject.has("to_phone_num"))
					info.to_phone_num = jsonObject.getString("to_phone_num");
				aList.add(info);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_requestGetBlockList " + e.getMessage());
		}
		if (getBlockListInterface != null)
			getBlockListInterface.notifyGetBlockList(aList);
	}

	/**
	 * Same success rule as the delete: "code" 200 and "result" equal to "success" ignoring case.
	 * The finally block notifies once whether or not parsing threw.
	 */
	private void onPostExecute_requestChangeUserAccountInfo(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			int code = -1;
			if (jsonObject.has("code"))
				code = jsonObject.getInt("code");
			String rt = "";
			if (jsonObject.has("result"))
				rt = jsonObject.getString("result");
			if (code == 200 && rt.equalsIgnoreCase("success"))
				bSuccess = true;
			LogHelper.d(TAG, "onPostExecute_requestChangeUserAccountInfo " + jsonObject.toString(2));
		} catch (Exception e) {
			LogHelper.e(TAG, "onPostExecute_requestChangeUserAccountInfo " + e.getMessage());
			bSuccess = false;
		} finally {
			if (changeAccountInfoInterface != null)
				changeAccountInfoInterface.notifyResult(bSuccess);
		}
	}

	/**
	 * Same rule and single notification as onPostExecute_requestChangeUserAccountInfo, reported to
	 * uploadAvatarImageInterface.
	 */
	private void onPostExecute_requestSetAvatarImage(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			int code = -1;
			if (jsonObject.has("code"))
				code = jsonObject.getInt("code");
			String rt = "";
			if (jsonObject.has("result"))
				rt = jsonObject.getString("result");
			if (code == 200 && rt.equalsIgnoreCase("success"))
				bSuccess = true;
			LogHelper.d(TAG, "onPostExecute_requestSetAvatarImage " + jsonObject.toString(2));
		} catch (Exception e) {
			LogHelper.e(TAG, "onPostExecute_requestSetAvatarImage " + e.getMessage());
			bSuccess = false;
		} finally {
			if (uploadAvatarImageInterface != null)
				uploadAvatarImageInterface.notifyResult(bSuccess);
		}
	}

	/**
	 * Shared by REQUEST_CALL_FORWARD and REQUEST_SET_CALL_FORWARD2. It copies the top-level string
	 * fields into the Bundle under the same key names, then the forwarding flags from the nested
	 * "current_cfw_item" object. Keys stored before a parse failure stay in the Bundle, so the
	 * listener should check with containsKey or use defaults.
	 */
	private void onPostExecute_requestCallForward(String s) {

		Bundle bundle = new Bundle();

		try {
			JSONObject jsonObject = new JSONObject(s);
			LogHelper.d(TAG, "onPostExecute_requestCallForward " + jsonObject.toString(2));

			if (jsonObject.has("result_code"))
				bundle.putString("result_code", jsonObject.getString("result_code"));
			if (jsonObject.has("result_message"))
				bundle.putString("result_message", jsonObject.getString("result_message"));
			if (jsonObject.has("current_cfw_type"))
				bundle.putString("current_cfw_type", jsonObject.getString("current_cfw_type"));
			if (jsonObject.has("current_cfw_no"))
				bundle.putString("current_cfw_no", jsonObject.getString("current_cfw_no"));

			// The four FORWARD_ flags are stored as ints and FORWARD_NO as a string. A flag that
			// is not numeric throws and stops the copying at that point.
			if (jsonObject.has("current_cfw_item")) {
				JSONObject cObject = jsonObject.getJSONObject("current_cfw_item");
				if (cObject.has("FORWARD_ALL"))
					bundle.putInt("FORWARD_ALL", cObject.getInt("FORWARD_ALL"));
				if (cObject.has("FORWARD_BUSY"))
					bundle.putInt("FORWARD_BUSY", cObject.getInt("FORWARD_BUSY"));
				if (cObject.has("FORWARD_TIMEOUT"))
					bundle.putInt("FORWARD_TIMEOUT", cObject.getInt("FORWARD_TIMEOUT"));
				if (cObject.has("FORWARD_UNREGISTER"))
					bundle.putInt("FORWARD_UNREGISTER", cObject.getInt("FORWARD_UNREGISTER"));
				if (cObject.has("FORWARD_NO"))
					bundle.putString("FORWARD_NO", cObject.getString("FORWARD_NO"));
			}

		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_requestCallForward " + e.getMessage());
		}
		if (callForwardInterface != null)
			callForwardInterface.notifyCallForward(bundle);
	}

	/**
	 * Success depends only on "result_code" equal to "0" ignoring case; the message plays no part.
	 * Example: {"result_code":"0","result_message":"anything"} reports true.
	 */
	private void onPostExecute_requestSignup(String result) {
	    String rCode = "", rMessage = "";
	    boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_requestSignup " + jsonObject.toString(2));
			if (jsonObject.has("result_code"))
				rCode = jsonObject.getString("result_code");
			if (jsonObject.has("result_message"))
				rMessage = jsonObject.getString("result_message");
			bSuccess = "0".equalsIgnoreCase(rCode);
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_requestSignup " + e.getMessage());
			// Replaces any partly read values, so a parse failure always reports "-1" and
			// "Exception".
			rCode = "-1";
			rMessage = "Exception";
			bSuccess = false;
		}
		try {
			if (signupInterface != null)
				signupInterface.notifySignup(bSuccess, rCode, rMessage);
		} catch (Exception e) {
			LogHelper.e(TAG, "Error signupInterface.notifySignup " + e.getMessage());
		}
	}

	/**
	 * Success means "result_code" equal to "0" ignoring case, and only the boolean is reported.
	 * Listener exceptions are caught and logged so they do not leave onPostExecute.
	 */
	private void onPostExecute_checkSignupDupId(String result) {
		boolean bSuccess = false;
        try {
            JSONObject jsonObject = new JSONObject(result);
            LogHelper.d(TAG, "onPostExecute_checkSignupDupId " + jsonObject.toString(2));
            String rCode = "";
            if (jsonObject.has("result_code"))
                rCode = jsonObject.getString("result_code");
            if (jsonObject.has("result_message"))
                jsonObject.getString("result_message");
            bSuccess = "0".equalsIgnoreCase(rCode);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_checkSignupDupId " + e.getMessage());
        }
        try {
            if (checkSignUpDupIdInterface != null)
                checkSignUpDupIdInterface.notifyCheckDupId(bSuccess);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error checkSignUpDupIdInterface.notifyCheckDupId " + e.getMessage());
        }
	}

	/**
	 * Each path notifies once, with either the count or a negative code, so a registered listener
	 * always hears back. Example: {"code":"200","result":"success","usable_duration":35} delivers
	 * 35, and the same reply without usable_duration delivers -3.
	 */
	private void onPostExecute_getSMSCount(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			LogHelper.d(TAG, "onPostExecute_getSMSCount " + jsonObject.toString(2));
			if (jsonObject.has("code") && jsonObject.has("result")) {
				// "code" and "result" are compared as strings, ignoring case.
				if ("200".equalsIgnoreCase(jsonObject.getString("code")) &&
						"success".equalsIgnoreCase(jsonObject.getString("result"))) {
					if (jsonObject.has("usable_duration")) {
						int smsCount = jsonObject.getInt("usable_duration");
						if (getPrepaidSmsCount != null)
							getPrepaidSmsCount.notifySmsCount(smsCount);
					} else {
						if (getPrepaidSmsCount != null)
							getPrepaidSmsCount.notifySmsCount(-3);
					}
				} else {
					if (getPrepaidSmsCount != null)
						getPrepaidSmsCount.notifySmsCount(-4);
				}
			} else {
				if (getPrepaidSmsCount != null)
					getPrepaidSmsCount.notifySmsCount(-2);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_getSMSCount " + e.getMessage());
			if (getPrepaidSmsCount != null)
				getPrepaidSmsCount.notifySmsCount(-1);
		}
	}

	/**
	 * Success needs "code" equal to "200" and "result" equal to "ok", compared as strings ignoring
	 * case.
	 */
	private void onPostExecute_changePassword(String result) {
		boolean bSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.has("code") && jsonObject.has("result")) {
				if ("200".equalsIgnoreCase(jsonObject.getString("code")) &&
						"ok".equalsIgnoreCase(jsonObject.getString("result"))) {
					LogHelper.d(TAG, "onPostExecute_changePassword");
					bSuccess = true;
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_changePassword " + e.getMessage());
		}
		// A null or unparsable body reports failure, so the caller always gets an answer.
		if (changePasswordRequestInterface != null)
			changePasswordRequestInterface.notifyChangePassword(bSuccess);
	}
}
