/*
 * Keeps the signed-in user's organization status in step with the Firebase users tree under
 * COMPANY/userid. The single instance reads the company from shared preferences when it is built.
 * It then asks the server for the user's own record and registers a write of mobile_status that
 * Firebase applies when the connection drops. When the record arrives, it is cached in
 * ManageAllContactInfo and a value listener copies later status changes into that cached copy.
 * authSuccess and userLogout push mobile_status "1" or "0" through request code 202. COMPANY is
 * read once, so a company change is not picked up after the instance exists.
 */
package kr.ne.pridania.FirebaseOrganization;

import android.content.Context;

import androidx.collection.SimpleArrayMap;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.OnDisconnect;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.FirebaseAuth.FirebaseAuthManager;
import kr.ne.pridania.ServerHttpManage.AsyncOrganizationSeverRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseOrganizationManager {
    private static final String TAG = FirebaseOrganizationManager.class.getSimpleName();

    /**
     * Set on the first getInstance call and never cleared, so every later caller shares the first
     * Context and COMPANY.
     */
    private static FirebaseOrganizationManager firebaseOrganizationManager = null;
    private Context context = null;
    private Firebase myRef = null;
    private String COMPANY;

    private FirebaseOrganizationManager(Context context) {
        LogHelper.d(TAG, ">>>>>>>> FirebaseOrganizationManager <<<<<<<<<");

        this.context = context;
        COMPANY = SharedPreferenceManager.getMyCompany(context);

        // Both calls read the stored user record from DBManager, so that record must exist before
        // the first getInstance call.
        execGetMyInfo();
        setOnDisconnectAction();
    }

    public static FirebaseOrganizationManager getInstance(Context context) {
        if (firebaseOrganizationManager == null) {
            LogHelper.e(TAG,"FirebaseOrganizationManager getInstance()");

            firebaseOrganizationManager = new FirebaseOrganizationManager(context);

            // Runs only when the instance is first created, after the constructor has already sent
            // the info request and set up the disconnect write.
            FirebaseAuthManager.getInstance(context, TAG);
        }
        return firebaseOrganizationManager;
    }

    public void authSuccess(){
        LogHelper.d(TAG,"FirebaseOrganizationManager authSuccess");
        userLogin();
    }

    private void getMyInformation(final OrgUserInfo userInfo) {
        if (userInfo != null) {
            LogHelper.d(TAG,"getMyInformation");

            final String userid = userInfo.userid;
            ManageAllContactInfo.getInstance(context).addOrgUserToHashMap(userid,userInfo);
            setMyFirebaseListen(userid);
        }
    }

    private void setMyFirebaseListen(final String userid){
        LogHelper.e(TAG,"setMyFirebaseListen");

        // A non-null myRef means a listener is already attached, so a repeated info response does
        // not add a second listener.
        if(myRef != null){
            return;
        }
        String url = FirebaseAddressUtil.URI_FIREBASE_USERS + COMPANY + "/" + userid;
        myRef = new Firebase(url);
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                OrgUserInfo updatedUserInfo = getSnapShotUserData(dataSnapshot);
                if(updatedUserInfo == null){
                    return;
                }
                // Only description, presence and mobile_status are copied onto the cached object,
                // which lets views holding that object see them. If nothing is cached under
                // userid, the update is dropped.
                OrgUserInfo saveInfo = ManageAllContactInfo.getInstance(context).getOrgUserInfoById(userid);
                if(saveInfo != null){
                    saveInfo.description = updatedUserInfo.description;
                    saveInfo.presence = updatedUserInfo.presence;
                    saveInfo.mobile_status = updatedUserInfo.mobile_status;
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        myRef.addValueEventListener(valueEventListener);
    }

    public void setOnDisconnectAction(){
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        if (COMPANY == null || COMPANY.isEmpty()) {
            LogHelper.e(TAG,"setOnDisconnectAction company is null");
            return;
        }

        if (userInfo.user_id == null || userInfo.user_id.isEmpty()) {
            LogHelper.e(TAG,"setOnDisconnectAction myID is null");
            return;
        }


        Firebase myConnectionsRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_USERS + COMPANY + "/" + userInfo.user_id);
        LogHelper.d(TAG,"Set my onDisconnect myID " + userInfo.user_id);

        OnDisconnect onDisconnect = myConnectionsRef.onDisconnect();
        Map<String,Object> map = new HashMap();
        // With auto_login "Y", the disconnect write sets mobile_status to "1", so the user still
        // shows as mobile-online after the app loses its connection. Otherwise it sets "0".
        if("Y".equals(userInfo.auto_login)) {
            map.put("mobile_status", "1");
            LogHelper.d(TAG,"setOnDisconnectAction 1");
        }else {
            map.put("mobile_status", "0");
            LogHelper.d(TAG,"setOnDisconnectAction 0");
        }
        // updateChildren merges only mobile_status into the node and leaves its other children
        // alone. The null listener means no result is reported.
        onDisconnect.updateChildren(map, null);
    }



    public static OrgUserInfo getSnapShotUserData(DataSnapshot dataSnapshot) {
        if (dataSnapshot == null) {
            LogHelper.e(TAG,"dataSnapshot is null");
            return null;
        }
        OrgUserInfo userInfo = new OrgUserInfo();
        try {
            // String concatenation turns a missing value into the text "null", which is then
            // cleared to "" for description only.
            userInfo.description = "" + dataSnapshot.child("description").getValue();
            if (userInfo.description.equalsIgnoreCase("null")) {
                userInfo.description = "";
            }

            userInfo.userid = dataSnapshot.getKey();

            // The check only catches "", so a missing mobile_status stays "null", as does a
            // missing presence. setStatus treats both as "0".
            userInfo.mobile_status = "" + dataSnapshot.child("mobile_status").getValue();
            if (userInfo.mobile_status.equalsIgnoreCase("")) {
                userInfo.mobile_status = "0";
            }

            userInfo.presence = "" + dataSnapshot.child("presence").getValue();
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getSnapShotUserData "+userInfo.userid+e.getMessage());
            return null;
        }
        return userInfo;
    }

    public void userLogin(){
        execSetUserUpdate(202,"mobile_status","1");
    }

    public void userLogout(){
        execSetUserUpdate(202,"mobile_status","0");
    }

    public void execGetMyInfo(){
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        String user_id = userInfo.user_id;

        LogHelper.d(TAG,"execGetMyInfo");

        SimpleArrayMap<String, String> my_info_param = new SimpleArrayMap<>();
        my_info_param.put("company", COMPANY);
        my_info_param.put("myid", user_id);
        // myid and userid both carry the own user_id, so this fetches the caller's own record.
        my_info_param.put("userid",user_id);
        my_info_param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncOrganizationSeverRequest request_get_my_info = new AsyncOrganizationSeverRequest(AsyncOrganizationSeverRequest.REQUEST_GET_USER_INFO,my_info_param);
        request_get_my_info.setUserInfoInterface(new AsyncOrganizationSeverRequest.UserInfoInterface() {
            @Override
            public void notifyUserInfo(OrgUserInfo userInfo) {
                LogHelper.d(TAG,"execGetMyInfo notifyUserInfo");
                getMyInformation(userInfo);
            }
        });

        request_get_my_info.execute();
    }


    private void execSetUserUpdate(int requestCode, String key, String value) {
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        String user_id = userInfo.user_id;

        if(user_id == null || user_id.isEmpty()){
            LogHelper.e(TAG,"execSetUserUpdate userid is null");
            return;
        }
        execSetUserUpdate(requestCode, user_id, key, value);
    }

    private void execSetUserUpdate(int requestCode, String user_id, String key, String value) {
        if (COMPANY == null || COMPANY.isEmpty()) {
            LogHelper.e(TAG,"Error execSetUserUpdate company is empty");
            return;
        }
        JSONObject root = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            // For userLogin the request body is {"url": USERS + COMPANY + "/" + id, "oauth_token":
            // token, "json": {"mobile_status": "1"}}. The requestCode, 202 here, goes to
            // AsyncOrganizationSeverRequest unchanged.
            root.put("url", FirebaseAddressUtil.URI_FIREBASE_USERS + COMPANY + "/" + user_id);
            root.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            json.put(key, value);
            root.put("json", json);

        } catch (JSONException e) {
            LogHelper.e(TAG,"Error execSetUserUpdate = " + e.getMessage());
            return;
        }
        AsyncOrganizationSeverRequest orgRequest = new AsyncOrganizationSeverRequest(requestCode, root);
        orgRequest.execute();
    }
}
