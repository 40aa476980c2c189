/*
 * Keeps an in-memory copy of the user's speed dials (slot number to phone number) and talks to the
 * server to fetch, save and delete them. One eagerly created instance holds both a list in server
 * order and a map keyed by slot text. Only the fetch call rebuilds them, so after a save or delete
 * a caller must fetch again to see the change. Each request reads the user id from the local
 * database and the current access token. It reports back through a jdeferred Promise that the
 * network callback settles.
 */
package kr.ne.pridania.MainMenuUI.Dial;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.Deferred;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedDialHelper {
    private static final String TAG = SpeedDialHelper.class.getSimpleName();

    /**
     * Created when the class loads, so every caller of getInstance shares the same list and map.
     */
    private static SpeedDialHelper instance = new SpeedDialHelper();

    /**
     * One server entry; both fields are kept as the text the server sent, and dial_idx also serves
     * as the key in speedDialMap.
     */
    public class SpeedDialItem {
        String  dial_idx;
        String  phone_number;
    }

    /**
     * Keeps server order and any repeated dial_idx, while speedDialMap keeps only the last phone
     * number seen for a repeated key.
     */
    private List<SpeedDialItem> speedDialItemList = new ArrayList<>();
    private Map<String, String> speedDialMap  = new HashMap<>();

    /**
     * Slot range scanned by getFirstEmptyIndex, so at most 99 slots can ever be reported as free.
     */
    public static final int  DIAL_IDX_MIN = 1;
    public static final int  DIAL_IDX_MAX = 99;

    private SpeedDialHelper() {
    }

    public static SpeedDialHelper getInstance() {
        return instance;
    }

    /**
     * 단축다이얼 목록 요청
     */
    public Promise<String,String,String> requestGetSpeedDialList(Context _context) {
        // The Deferred is settled from the network callback; callers only receive its Promise
        // view.
        final Deferred deferred = new DeferredObject<String,String,String>();
        Promise<String,String,String> promise = deferred.promise();

        UserInfo user = DBManager.getInstance(_context).selectUserInfo();
        Map<String, String> param = new HashMap<>();
        param.put("user_id",  user.user_id);
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        VolleyHttpRequest volleyRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_SPEED_DIAL_LIST, param);
        volleyRequest.setRequestTimeOut(10*1000);
        volleyRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    // The cache is emptied before parsing, so a response that fails part way
                    // leaves only the entries read before the error, and an empty "list" array
                    // leaves both collections empty.
                    speedDialItemList.clear();
                    speedDialMap.clear();

                    JSONObject responseBody    = new JSONObject(response);
                    JSONArray jarray = responseBody.getJSONArray("list");
                    for (int i = 0 ; i < jarray.length(); i++) {
                        SpeedDialItem item = new SpeedDialItem();
                        JSONObject obj = jarray.getJSONObject(i);
                        item.dial_idx   = obj.getString("dial_idx");
                        item.phone_number = obj.getString("phone_number");
                        speedDialItemList.add(item);
                        // List and map are filled in the same step so they hold the same pairs.
                        speedDialMap.put(item.dial_idx, item.phone_number);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "requestGetSpeedDialList err = " + e.getMessage());
                }
                // Resolves with an empty string whether parsing worked or not; callers read the
                // data through getSpeedDialList rather than from the promise value.
                deferred.resolve("");
            }

            @Override
            public void notifyErrorResult() {
                // A network failure also resolves and leaves the previous cache untouched, so done
                // callbacks run in every case and fail callbacks on this promise never fire.
                deferred.resolve("");
            }
        });

        return promise;
    }
    public Promise<String, String, String> requestSaveSpeedDialNumber(Context _context, String dial_idx, String phone_number) {
        final Deferred deferred = new DeferredObject<String,String,String>();
        Promise<String,String,String> promise = deferred.promise();

        UserInfo user = DBManager.getInstance(_context).selectUserInfo();
        // Sent as a JSON body, unlike the fetch, which passes a string map; if a put throws, the
        // body goes out with only the keys added before it.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", user.user_id);
            param.put("dial_idx", dial_idx);
            param.put("phone_number", phone_number);
            param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest volleyRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SAVE_SPEED_DIAL, param);
        volleyRequest.setRequestTimeOut(10*1000);
        volleyRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject responseBody    = new JSONObject(response);
                    int code = responseBody.getInt("code");
                    // Success is judged by the "code" field in the body, not only by the request
                    // completing; the reject texts here are shown to the user as-is by the
                    // settings screen.
                    if (code == 200) {
                        deferred.resolve("success");
                    } else {
                        deferred.reject("check result code");
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "requestSaveSpeedDialNumber err = " + e.getMessage());
                    // A body that is not JSON or lacks an integer "code" rejects with the parser's
                    // message.
                    deferred.reject(e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
                deferred.reject("network error");
            }
        });

        return promise;
    }
    public Promise<String, String, String> requestDeleteSpeedDialNumber(Context _context, String dial_idx) {
        final Deferred deferred = new DeferredObject<String,String,String>();
        Promise<String,String,String> promise = deferred.promise();

        UserInfo user = DBManager.getInstance(_context).selectUserInfo();
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", user.user_id);
            param.put("dial_idx", dial_idx);
            param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest volleyRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_DELETE_SPEED_DIAL, param);
        volleyRequest.setRequestTimeOut(10*1000);
        volleyRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject responseBody    = new JSONObject(response);
                    // Same result handling as the save request: code 200 resolves "success", and
                    // any other code, a parse failure or a network error rejects with a text
                    // message.
                    int code = responseBody.getInt("code");
                    if (code == 200) {
                        deferred.resolve("success");
                    } else {
                        deferred.reject("check result code");
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "requestDeleteSpeedDialNumber err = " + e.getMessage());
                    deferred.reject(e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
                deferred.reject("network error");
            }
        });

        return promise;
    }

    /**
     * 등록된 단축다이얼 리스트 반환
     */
    public List<SpeedDialItem> getSpeedDialList() {
        // Returns the live list rather than a copy, so a holder sees it emptied and refilled in
        // place by each later fetch.
        return speedDialItemList;
    }

    /**
     * 단축다이얼 -> 전화번호 검색
     *
     * @param idx  - 1 ~ 99
     * @return  단축다이얼에 매핑되는 전화번호(없는 경우  null 반환)
     */
    public String getSpeedDialNumberByIdx(String idx) {
        // The key is the slot as decimal text, e.g. "7"; returns null for a slot with no entry.
        return speedDialMap.get(idx);
    }

    /**
     * 비어있는 첫 인덱스 위치 반환
     */
    public int getFirstEmptyIndex() {
        // Scans slots 1 to 99 in order as unpadded text. Example: with "1", "2" and "4" stored,
        // "3" is the first lookup to give null, so 3 is returned; when all 99 are present the loop
        // ends and -1 is returned.
        for (int i = DIAL_IDX_MIN; i <= DIAL_IDX_MAX; i++) {
            String number = getSpeedDialNumberByIdx(""+i);
            if (number == null) {
                return i;
            }
        }
        return -1;
    }

}
