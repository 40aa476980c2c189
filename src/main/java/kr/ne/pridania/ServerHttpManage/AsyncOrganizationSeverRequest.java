/*
 * Runs one HTTPS request to the organization server on a background thread and hands the reply to
 * a caller-supplied callback. A constructor fixes the request code and one body form, and
 * setGETMethod must be called before execute() to switch away from POST. onPreExecute maps the
 * code to an endpoint URL. doInBackground sends the body as JSON over POST or as a query string
 * over GET, and stores the raw reply text in responseBody. onPostExecute then routes that text to
 * the handler for the code, while the public static helpers turn user JSON into OrgUserInfo
 * objects.
 */
package kr.ne.pridania.ServerHttpManage;

import android.os.AsyncTask;

import androidx.collection.SimpleArrayMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No input or progress values are used; the Integer result is the HTTP status code, or a negative
 * code from doInBackground when the exchange fails.
 */
public class AsyncOrganizationSeverRequest extends AsyncTask<Void, Void, Integer> {

	private static final String TAG = AsyncOrganizationSeverRequest.class.getSimpleName();
	
	/**
	 * Request 분류 구분
	 * */
	public static final int REQUEST_GET_GROUP_LIST = 200;
	/**
	 * The request codes are compared with == in onPreExecute and onPostExecute, so each must stay
	 * distinct; a code with no matching branch in onPreExecute leaves url null.
	 */
	public static final int REQUEST_GET_ALL_ORG_USER = 201;
	public static final int REQUEST_USER_UPADTE = 202;
	public static final int REQUEST_GET_USER_INFO = 203;
	public static final int REQUEST_UPDATE_DESCRIPTION = 204;
	public static final int REQUEST_CHECK_NEW_VERSION = 205;



	
	/**
	 * 접속 / 읽기 Time out (60초)
	 * */
	private static final int HTTP_TIME_OUT = 60 * 1000;
			
	private int request = 0;
	/**
	 * Set in onPreExecute; the GET branch of doInBackground replaces it with a new URL carrying
	 * the query string.
	 */
	private URL url = null;
	/**
	 * Starts empty so the POST and GET loops can read its size without a null check; passing null
	 * to the map constructor keeps this empty map.
	 */
	private SimpleArrayMap<String, String> simpleArrayBody = new SimpleArrayMap<String, String>();
	private String strBody = null;
	private JSONObject inputJSON;
	
	
	/**
	 * Any value other than POST, compared case-insensitively, takes the GET branch in
	 * doInBackground.
	 */
	private String method = "POST";
	
	/** 수신 Data String 형태 **/
	private String responseBody;

	/**
	 * Each callback is optional; when one is left null, its result handler drops the reply.
	 */
	private GetOrgGroupListInterface getOrgGroupListInterface = null;
	private GetOrgAllUserListInterface getOrgAllUserListInterface = null;
	private UserInfoInterface userInfoInterface = null;
	private ChecNewVersionInterface checNewVersionInterface = null;
	private UpdateUserDescriptionInterface updateUserDescriptionInterface = null;
	
	/**
	 * 생성자 
	 * **/
	public AsyncOrganizationSeverRequest(int request, SimpleArrayMap<String, String> simpleArrayBody) {
		
		// Only the map is stored, so strBody and inputJSON stay null and a POST body is built from
		// the map's entries.
		this.request = request;
		if (simpleArrayBody != null) {
			this.simpleArrayBody = simpleArrayBody;
		}
		
	}
	
	/**
	 * With a string body the map stays empty, so a GET would send only a bare "?" query.
	 */
	public AsyncOrganizationSeverRequest(int request, String strBody) {
		
		this.request = request;
		if (strBody != null) {
			this.strBody = strBody;
		}
		
	}
	
	/**
	 * A non-null JSONObject is sent as its toString() text in a POST; the map stays empty.
	 */
	public AsyncOrganizationSeverRequest(int request, JSONObject jo) {
		
		this.request = request;
		if (jo != null) {
			this.inputJSON = jo;
		}
		
	}
	
	public void setCallBackForGetOrgGroupList(GetOrgGroupListInterface getOrgGroupListInterface) {
		this.getOrgGroupListInterface = getOrgGroupListInterface;
	}
	
	public void setCallBackForGetOrgGroupUserList(GetOrgAllUserListInterface getOrgAllUserListInterface) {
		this.getOrgAllUserListInterface = getOrgAllUserListInterface;
	}
	
	public void setUserInfoInterface(UserInfoInterface userInfoInterface) {
		this.userInfoInterface = userInfoInterface;
	}
	
	public void setChecNewVersionInterface(ChecNewVersionInterface checNewVersionInterface) {
		this.checNewVersionInterface = checNewVersionInterface;
	}
	
	public void setUpdateUserDescriptionInterface(UpdateUserDescriptionInterface updateUserDescriptionInterface) {
		this.updateUserDescriptionInterface = updateUserDescriptionInterface;
	}
	
	/**
	 * GET 방식 설정
	 * */
	public void setGETMethod() {
		
		// Must be called before execute(), since doInBackground reads method on the worker thread.
		this.method = "GET";
		
	}
	
	/**
	 * Joins map entries as key=value with & between them and none after the last; for example
	 * {a=1, b=2} gives "?a=1&b=2", and an empty map gives just "?". Keys and values are appended
	 * as given.
	 */
	private String getGETMethodParam() {
		
		String param = "?";
		for (int i = 0; i < simpleArrayBody.size(); i++) {
			
			param += simpleArrayBody.keyAt(i) + "=" + simpleArrayBody.valueAt(i);
			// 마지막 항목 뒤에는 & 를 붙이지 않음
			if (i != (simpleArrayBody.size() -1)) {
				param += "&";
			}
			
		}
		
		return param;
		
	}
	
	/**
	 * Reads the stream line by line and rejoins the lines with a newline after each; a null stream
	 * yields an empty string.
	 */
	private String getString(InputStream is) throws IOException { 
        if (is == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();

        String line;
        do {
            line = reader.readLine();
            if (line != null) sb.append(line).append('\n');
        } while (line != null);

        // Drops the newline added after the last line, so lines a and b come back as a, newline, b
        // with nothing trailing; an empty stream leaves the builder empty and untouched.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

	/**
	 * Runs on the UI thread before doInBackground and only resolves the endpoint URL; no network
	 * work happens here.
	 */
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		try {
			
			if (request == REQUEST_GET_GROUP_LIST) {
				
				LogHelper.d(TAG, "REQUEST_GET_GROUP_LIST" );
				
				String mUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_organs.json";

				url = new URL(mUrl);
				
			} else if (request == REQUEST_GET_ALL_ORG_USER) {
				
				LogHelper.d(TAG, "REQUEST_GET_ALL_ORG_USER");
				
				String mUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_organ_search_userlist.json";

				url = new URL(mUrl);
				
			}
			
			// This chain is separate from the first one, but because the codes differ, at most one
			// branch across both chains assigns url.
			if (request == REQUEST_USER_UPADTE) {
				
				LogHelper.d(TAG, "REQUEST_USER_UPADTE");

				String mUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/patch";

				url = new URL(mUrl);
				
			} else if (request == REQUEST_GET_USER_INFO) {
				
				LogHelper.d(TAG, " REQUEST_GET_USER_INFO");
				
				String mUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_user_info.json";

				url = new URL(mUrl);
				
			} else if (request == REQUEST_UPDATE_DESCRIPTION) {
				
				LogHelper.d(TAG, "REQUEST_UPDATE_DESCRIPTION");
				
				String mUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/update_description.json";

				url = new URL(mUrl);
				
			} else if (request == REQUEST_CHECK_NEW_VERSION) {
				
				LogHelper.d(TAG, "REQUEST_CHECK_NEW_VERSION");
				
				String mUrl = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_version.json";
				
				url = new URL(mUrl);
				
			}
			
		} catch (MalformedURLException e) {
			// The failure is only logged; url stays null, so doInBackground fails when it first
			// uses url and returns -4.
			LogHelper.e(TAG, "onPreExecute "+ e.getMessage());
		}
		
	}
	/**
	 * Returns the HTTP status code, or -1 for ConnectTimeoutException, -2 for
	 * SocketTimeoutException, -3 for other I/O errors, -4 for any other exception, -5 when the
	 * JSON body cannot be built, and -6 or -7 when closing the POST or GET reply stream fails.
	 * responseBody stays null when no reply is read.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
	
		int response = 0;
		
		// The timeout catches must come before IOException, which both extend, or they would be
		// unreachable and fail to compile.
		try {
			
			InputStream is = null;
			
			JSONObject bodyJSON = new JSONObject();
			
			// Body precedence is strBody, then inputJSON, then the map converted to a JSON object;
			// with none of them filled the body is "{}".
			if (method.equalsIgnoreCase("POST")) {
				
				String bodyString = null;
				
				if (strBody != null) {
					
					bodyString = strBody;

				} else {
					
					if (inputJSON != null) {
						
						bodyString = inputJSON.toString();
						
					} else {
					
						try {
							
							for (int i = 0; i < simpleArrayBody.size(); i++) {
								// putOpt skips an entry whose key or value is null instead of
								// failing.
								bodyJSON.putOpt(simpleArrayBody.keyAt(i), simpleArrayBody.valueAt(i));
							}
							
						} catch (JSONException e) {
							LogHelper.e(TAG, "Failed to build JSON body");
							return -5;
						}
						bodyString = bodyJSON.toString();
						
					}
					
				}
				
				// url must already be set by onPreExecute; setDoOutput(true) is needed before
				// getOutputStream can write the body.
				HttpsURLConnection	connection = (HttpsURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				connection.setConnectTimeout(HTTP_TIME_OUT);
				connection.setReadTimeout(HTTP_TIME_OUT);
				
				connection.setRequestProperty("Content-Type", "application/json");
				
				OutputStream os = connection.getOutputStream();
				// The body is encoded as UTF-8 regardless of the platform default charset.
				byte[] outputBytes = bodyString.getBytes("UTF-8");
				os.write(outputBytes);
				os.flush();
				os.close();
				
				// Only status 200 reads the normal stream; any other status reads the error
				// stream, which can be null, and getString then returns an empty body.
				response = connection.getResponseCode();
				
				try {
					
					if (response == 200) {
						
						is = connection.getInputStream();
						
					} else {
	
						is = connection.getErrorStream();
						
					}
					
					responseBody = getString(is);
					
				} finally {
					// The connection is disconnected here only when a stream was obtained.
					if (is != null) {
						try {
							is.close();
							connection.disconnect();
						} catch (IOException e) {
							return -6;
						}
					}
				}
				
			} else { //GET

				// Appends the query string built from the map; with an empty map the URL simply
				// ends in "?".
				url = new URL(url.toString() + getGETMethodParam());
				LogHelper.i(TAG, "doGet url = " + url);


				HttpsURLConnection	connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);

				connection.setConnectTimeout(HTTP_TIME_OUT);

				response = connection.getResponseCode();

				LogHelper.i(TAG, "GET doInBackground result " + response);

				try {

					if (response == 200) {
						is = connection.getInputStream();
					} else {
						is = connection.getErrorStream();
					}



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

			
				// Disconnect comes after the finally block, so it is skipped when closing the
				// stream returned -7 or an exception left the method.
				connection.disconnect();

				
			}

		} catch (ConnectTimeoutException e) {
			LogHelper.e(TAG, "Error ConnectTimeoutException "+ e.getMessage());
			return -1;
		} catch (SocketTimeoutException e) {
			LogHelper.e(TAG, "Error SocketTimeoutException "+ e.getMessage());
			return -2;
		} catch (IOException e) {
			LogHelper.e(TAG, "Error IOException AsyncGetPostJsonHttps " + e.getMessage());
			return -3;
		} catch (Exception e) {
			LogHelper.e(TAG, "Error Exception AsyncGetPostJsonHttps " + e.getMessage());
			return -4;
		}
		
		// Any status code lands here, including non-200 replies whose error text now sits in
		// responseBody.
		return response;
	}

	/**
	 * Runs on the UI thread after doInBackground, so each callback below is invoked on the UI
	 * thread with the text stored in responseBody.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		
		super.onPostExecute(result);
		
		/**
		 * Task 의 종류에 따라서 분기
		 * */
		if (request == REQUEST_GET_GROUP_LIST) {
			
			onPostExecute_getOrganListInfo(responseBody);
			
		} else if (request == REQUEST_GET_ALL_ORG_USER) {
			
			onPostExecute_getAllUserList(responseBody);
			
		} else if (request == REQUEST_GET_USER_INFO) {
			
			onPostExecute_getUserInfo(responseBody);
			
		} else if (request == REQUEST_CHECK_NEW_VERSION) {
			
			onPostExecute_getCheckNewVersion(responseBody);
			
		} else if (request == REQUEST_UPDATE_DESCRIPTION) {
			
			onPostExecute_updateUserDescription(responseBody);
			
		}
		

	}
	
	/**
	 * 상태 메시지 업데이트 결과를 전달함
	 * **/
	private void onPostExecute_updateUserDescription(String responseBody) {
		LogHelper.d(TAG, "onPostExecute_updateUserDescription");
		// Reports true only for a reply like {"code":200,"result":"success"}, with result compared
		// case-insensitively; a missing field, another code, or text that fails to parse gives
		// false.
		boolean result = true;
		try {
			
			 JSONObject jAry = new JSONObject(responseBody);
			 
			 	 int code = -1;
				 String resultStr = "";
			 
				 if (jAry.has("code")) {
					 code = jAry.getInt("code");
				 }
				 
				 if (jAry.has("result")) {
					 resultStr = jAry.getString("result");
				 }
				 
				 //code:200, result:success
				 if (code != 200 || !resultStr.equalsIgnoreCase("success")) {
					// For example, code 200 with result "fail" gives false, and so does result
					// "success" with code 500.
					result = false;
				 }
			
		} catch (Exception e) {
			LogHelper.e(TAG, "error onPostExecute_updateUserDescription "+ e.getMessage());
			result = false;
		}
		
		if (updateUserDescriptionInterface != null) updateUserDescriptionInterface.notifyUpdateDescription(result);
	
	}
	
	/**
	 * 최신 버젼을 체크하는 부분
	 * **/
	private void onPostExecute_getCheckNewVersion(String responseBody) {
		
		// The raw reply is passed unparsed; it is null when no reply was read.
		if (checNewVersionInterface != null) checNewVersionInterface.notifyNewVersion(responseBody);
		
	}
	
	/**
	 * user 정보를 받음 (첫번째 항목을 전달)
	 * **/
	private void onPostExecute_getUserInfo(String responseBody) {
		
		// Parses a JSON array of users and reports the first one that converts; an empty array, a
		// parse failure or a missing callback means no call at all.
		ArrayList<OrgUserInfo> userInfo = new ArrayList<OrgUserInfo>();
		
		try {
			
			JSONArray jAry = new JSONArray(responseBody);
			LogHelper.e(TAG, "onPostExecute_getUserInfo.length() = " + jAry.length());

			for(int i=0;i<jAry.length();i++){
				JSONObject jObj = jAry.getJSONObject(i);
				OrgUserInfo aUser = getUserInfoFromJSON(jObj);
				
				if (aUser != null) userInfo.add(aUser);
				
			}
			
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onPostExecute_getUserInfo "+ e.getMessage());
			// Nulling the list discards users parsed before the failure, unlike
			// parsingGetAllUserList, which keeps them.
			userInfo = null;
		}
		
		if (userInfoInterface!= null && userInfo != null && userInfo.size() > 0)  {
			
			userInfoInterface.notifyUserInfo(userInfo.get(0));
			
		}
		
	}
	
	/** org 정보를 받음 **/
	private void onPostExecute_getAllUserList(String responseBody) {
		
		// The raw reply text is passed unparsed, or null when no reply was read.
		if (getOrgAllUserListInterface != null) getOrgAllUserListInterface.notifyOrgAllUserList(responseBody);
		
	}
	
	/** org 정보를 받음 **/
	private void onPostExecute_getOrganListInfo(String responseBody) {
		
		if (getOrgGroupListInterface != null) getOrgGroupListInterface.notifyGetGroupList(responseBody);
		
	}
	
	public interface GetOrgGroupListInterface {
		public void notifyGetGroupList(String response);
	}
	
	public interface GetOrgAllUserListInterface {
		public void notifyOrgAllUserList(String response);
	}
	
	/**
	 * Receives true only when the server answered with code 200 and result success.
	 */
	public interface UpdateUserDescriptionInterface {
		public void notifyUpdateDescription(boolean result);
	}
	
	/**
	 * Copies each listed key present in jObj into a new OrgUserInfo, leaving absent fields at
	 * their defaults. Where the value is the text null, ext, mobile and voip (exact match) and
	 * grade, email and avatar_url (any case) become empty strings, while the other fields keep it.
	 * Returns null on a JSONException, and both list parsers skip a null result.
	 */
	public static OrgUserInfo getUserInfoFromJSON(JSONObject jObj) {
	
		OrgUserInfo userInfo = new OrgUserInfo();
		try {
			if (jObj.has("idx")) userInfo.idx = jObj.getString("idx");
			if (jObj.has("userid")) userInfo.userid = jObj.getString("userid");
			if (jObj.has("username")) userInfo.username = jObj.getString("username");
			if (jObj.has("groups")) userInfo.groups = jObj.getString("groups");
			if (jObj.has("company")) userInfo.company = jObj.getString("company");
			if (jObj.has("orders")) userInfo.orders = jObj.getString("orders");
			if (jObj.has("ext")) {
				userInfo.ext = jObj.getString("ext");
				// 문자열 null이 들어 올 경우 "" 으로 변환
				if (userInfo.ext.equals("null")) userInfo.ext = "";
			}
			if (jObj.has("mobile")) {
				userInfo.mobile = jObj.getString("mobile");
				// 문자열 null이 들어 올 경우 "" 으로 변환
				if (userInfo.mobile.equals("null")) userInfo.mobile = "";
			}
			if (jObj.has("voip")) {
				userInfo.voip = jObj.getString("voip");
				if (userInfo.voip.equals("null")) userInfo.voip = "";
			}
			
			if (jObj.has( "grade")) {
				userInfo.grade = jObj.getString( "grade");
				// 문자열 null이 들어 올 경우 "" 으로 변환
				if (userInfo.grade.equalsIgnoreCase("null")) userInfo.grade = "";
			}
			
			
			if (jObj.has( "email")) {
				userInfo.email = jObj.getString( "email");
				// 문자열 null이 들어 올 경우 "" 으로 변환
				if (userInfo.email.equalsIgnoreCase("null")) userInfo.email = "";
			}

			if (jObj.has( "description")) userInfo.description = jObj.getString( "description");
			
			if (jObj.has( "favorite_yn")) userInfo.favorite_yn = jObj.getString( "favorite_yn");
			
			if (jObj.has( "avatar_url")) {
				userInfo.avatar_url = jObj.getString( "avatar_url");
				// 문자열 null이 들어 올 경우 "" 으로 변환
				if (userInfo.avatar_url.equalsIgnoreCase("null")) userInfo.avatar_url = "";
			}

		
		}  catch (JSONException e) {
			LogHelper.e(TAG, "Error getUserInfoFromJSON "+ e.getMessage());
			
			return null;
			
		}
		
		return userInfo;
	}
	
	/**
	 * 전체 사용자 목록 JSON 을 OrgUserInfo 목록으로 변환
	 * */
	public static ArrayList<OrgUserInfo> parsingGetAllUserList(String jsonResponse) {

		// Never returns null: invalid or empty text gives an empty list. If element 2 of a
		// three-element array is not an object, getJSONObject throws there and the users from
		// elements 0 and 1 are still returned.
		ArrayList<OrgUserInfo> user_info_arr = new ArrayList<OrgUserInfo>();
		
		try {
			
			JSONArray jAry = new JSONArray(jsonResponse);
			LogHelper.e(TAG, "onPostExecute_getAllUserList = " + jAry.length());
			
			for(int i=0;i<jAry.length();i++){
				JSONObject jObj = jAry.getJSONObject(i);
				
				OrgUserInfo aUser = getUserInfoFromJSON(jObj);
				
				if (aUser != null) user_info_arr.add(aUser);
				
			}
			
		} catch (Exception e) {
			LogHelper.e(TAG, "Error OrgUserInfoOrgUserInfo "+ e.getMessage());
		}
		
		return user_info_arr;
		
	}

	
	/**
	*  사용자 정보 전달
	**/
	public interface UserInfoInterface {
		/**
		 * Receives the first user parsed from a user-info reply; not called when none was parsed.
		 */
		public void notifyUserInfo(OrgUserInfo oui);
	}
	
	/**
	 * 서버에서 얻어온 최신 버젼을 알려줌
	 * **/
	public interface ChecNewVersionInterface {
		/**
		 * Receives the raw version reply text, unparsed.
		 */
		public void notifyNewVersion(String response);
	}
	
}
