/*
 * Keeps an in-memory cache of organization users, address-book contacts, chat rooms and
 * number-to-name maps. The cache is filled from the local database and from organization and
 * contact server requests. getInstance creates the single instance, and its first call runs
 * startAction, which starts every load: org users (own record only for normal login users,
 * otherwise the group-then-user sync chain), contacts (stored JSON, or the server when none is
 * stored), chat/SMS/conference rooms, and CRM names on a background thread. Callers register one
 * pending callback per list kind, and each check* method answers it once the matching load state
 * allows, then clears it. Number lookups try the CRM map first, then the org map, then the contact
 * map. ManageAllObject is the lock for callback registration, contact parsing and delivery.
 */
package kr.ne.pridania.Util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.CallHistory.CallHistoryInfo;
import kr.ne.pridania.MainMenuUI.CallHistory.CallRecordLog;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.Dial.McidInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListHelper;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.ServerHttpManage.AsyncOrganizationSeverRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;
import kr.ne.pridania.db.bean.UserNumberName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide cache reached only through getInstance; the constructor is private, so the static
 * field holds the one instance.
 */
public class ManageAllContactInfo {
    private static final String TAG = ManageAllContactInfo.class.getSimpleName();
    /**
     * Created lazily by getInstance and never reset in this class, so the loads in startAction run
     * once per process.
     */
    private static ManageAllContactInfo manageAllContactInfo = null;
    /**
     * NONE until a contact load finishes, and again after a failed parse. LOADING while a server
     * fetch is in flight. FINISH after parsing, after a failed fetch, or after a failed database
     * read. Contact callbacks are answered only in FINISH, and getPRIContactList treats NONE as a
     * reason to fetch again.
     */
    private CONTACT_LOADING_STATUS isContactInfoLoadStatus = CONTACT_LOADING_STATUS.NONE;
    /**
     * Becomes true when org data arrives by either path (getMyInfoFromServer or
     * getNewOrgUserListForSync). Org callbacks and the org part of getMcidList/getMcidList2 wait
     * on it.
     */
    private boolean isOrgUserInfoLoadFinish = false;

    /**
     * Contacts whose types is "PRI", rebuilt from scratch by every procressContactParsing. This
     * same list object is passed to PRI callbacks, so receivers see it cleared and refilled by the
     * next parse.
     */
    private ArrayList<ContactsInfo> priContactList = new ArrayList<>(500);
    /**
     * Contacts whose types is "PUB"; filled and shared with callers in the same way as
     * priContactList.
     */
    private ArrayList<ContactsInfo> pubContactList = new ArrayList<>(100);
    /**
     * Org users keyed by userid, kept in insertion order by LinkedHashMap. parsingOrgUserData
     * replaces its whole contents; addOrgUserToHashMap adds single entries, which is how a normal
     * login user's own record gets in.
     */
    private LinkedHashMap<String, OrgUserInfo> backupAllUserList = new LinkedHashMap<>();

    /**
     * Org users keyed by each non-empty ext, mobile and voip value. When two users share a number,
     * the one indexed later wins.
     */
    private HashMap<String, OrgUserInfo> numberToNameHashMapOrg = new HashMap<>();
    /**
     * Contacts keyed by every phone number and by customer_key. Cleared at the start of each
     * parse; a number shared by two contacts maps to the later one.
     */
    private HashMap<String, ContactsInfo> numberToNameHashMap = new HashMap<>(1000);
    /**
     * Avatar URL per contact number, holding only usable values. procressContactParsing does not
     * clear it, so entries from earlier loads remain after a reload.
     */
    private HashMap<String, String> numberToAvatarHashMap = new HashMap<>();
    /**
     * CRM entries keyed by number, loaded at startup from database rows whose which_from is "crm"
     * and added through setNumberToCRMNameHashMap. Name and company lookups check this map before
     * any other.
     */
    private HashMap<String, UserNumberName> numberToCRMNameHashMap = new HashMap<>();

    public interface CallHistoryRequestInterface {
        void notifyCallList(HashMap<String, CallRecordLog> callRecordLogs, ArrayList<CallHistoryInfo> callHistoryList);
    }

    /**
     * Takes no arguments; the listener reads the results afterwards through getOrgAllUserList or
     * the lookup methods.
     */
    public interface ORGUserListRequestInterface {
        void notifyORGUserList();
    }

    /**
     * Receives either a live shared list (PRI/PUB) or a fresh combined list (all), depending on
     * which request registered it.
     */
    public interface ContactListRequestInterface {
        void notifyContactList(ArrayList<ContactsInfo> contactList);
    }


    /**
     * Each of these four fields holds at most one pending one-shot callback. Registering a new
     * request of the same kind replaces an earlier one that has not been answered yet, so that
     * earlier caller is never notified.
     */
    private ORGUserListRequestInterface orgUserListRequestInterface = null;
    private ContactListRequestInterface contactAllListRequestInterface = null;
    private ContactListRequestInterface contactPRIListRequestInterface = null;
    private ContactListRequestInterface contactPUBListRequestInterface = null;

    /**
     * Monitor used to serialize callback registration, contact parsing and callback delivery.
     * Delivery happens while holding it, so a callback that calls back into these methods
     * re-enters the same monitor on the same thread.
     */
    private Object ManageAllObject = new Object();


    private ManageAllContactInfo() {
        LogHelper.d(TAG, "ManageAllContactInfo");
        isContactInfoLoadStatus = CONTACT_LOADING_STATUS.NONE;
        isOrgUserInfoLoadFinish = false;
    }

    /**
     * Only the first call uses its context to start loading; later calls return the existing
     * instance and ignore their context.
     */
    public static ManageAllContactInfo getInstance(Context context) {
        if (manageAllContactInfo == null) {
            LogHelper.d(TAG, "ManageAllContactInfo getInstance()");
            manageAllContactInfo = new ManageAllContactInfo();
            manageAllContactInfo.startAction(context);
        }
        return manageAllContactInfo;
    }

    /**
     * The org load is asynchronous, so rooms read here are parsed before org users have arrived.
     * Room members whose userid is not yet in backupAllUserList get their userid as their name and
     * an empty grade. The block list request and the CRM thread also run in parallel with the
     * other loads.
     */
    private void startAction(final Context context) {
        LogHelper.d(TAG, "ManageAllContactInfo startAction");
        getFirstAllOrgUserListFromDB(context);
        getAllContactFromDB(context);
        getRoomListFromDB(context);
        BlockListHelper.getInstance().requestGetBlockList(context, null);
        // Runs on its own thread, so name lookups made right after startup may not see CRM names
        // yet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<UserNumberName> user_list = DBManager.getInstance(context).getUserNumberNameList();
                for (int i = 0; i < user_list.size(); i++) {
                    UserNumberName uninfo = user_list.get(i);
                    // Only rows marked "crm" are indexed; other rows of the user number/name table
                    // are skipped.
                    if (TextUtils.equals(uninfo.which_from, "crm")) {
                        numberToCRMNameHashMap.put(uninfo.number, uninfo);
                    }
                }
            }
        }).start();
    }

    /**
     * Loads the three room kinds one after another on the calling thread.
     */
    private void getRoomListFromDB(Context context) {
        getChatRoomListFromDB(context, ChatUtils.ChatRoomType.CHAT);
        getChatRoomListFromDB(context, ChatUtils.ChatRoomType.SMS);
        getChatRoomListFromDB(context, ChatUtils.ChatRoomType.CONFERENCE);

    }

    /**
     * Chooses the database query by room type; any other type leaves roomList null, and the method
     * does nothing.
     */
    private void getChatRoomListFromDB(Context context, ChatUtils.ChatRoomType roomType) {
        HashMap<String, JsonDBInputData> roomList = null;
        if (roomType == ChatUtils.ChatRoomType.CHAT) {
            roomList = DBManager.getInstance(context).getAllChatRoomList();
        } else if (roomType == ChatUtils.ChatRoomType.SMS) {
            roomList = DBManager.getInstance(context).getAllSmsRoomList();
        } else if (roomType == ChatUtils.ChatRoomType.CONFERENCE) {
            roomList = DBManager.getInstance(context).getAllConferenceRoomList();
        }
        // An empty or missing result skips the re-sort calls as well.
        if (roomList != null && roomList.size() > 0) {
            for (JsonDBInputData json_room_info : roomList.values()) {

                RoomListInfo data = parsingChatRoomJsonData(json_room_info);
                // A room whose JSON could not be parsed comes back null and is left out, without
                // affecting the other rooms.
                if (data != null) {
                    if (roomType == ChatUtils.ChatRoomType.CHAT) {
                        FirebaseChatManager.getInstance(context).insertChatRoomInfoFromDB(json_room_info.key, data);
                    } else if (roomType == ChatUtils.ChatRoomType.SMS) {
                        FirebaseChatManager.getInstance(context).insertSmsRoomInfoFromDB(json_room_info.key, data);
                    } else if (roomType == ChatUtils.ChatRoomType.CONFERENCE) {
                        FirebaseChatManager.getInstance(context).insertConferenceRoomInfoFromDB(json_room_info.key, data);
                    }
                }
            }

            // Every call re-sorts all three room lists, so after getRoomListFromDB each list may
            // have been sorted up to three times.
            FirebaseChatManager.getInstance(context).reSortRoomList();
            FirebaseChatManager.getInstance(context).sms_reSortRoomList();
            FirebaseChatManager.getInstance(context).video_reSortRoomList();
        }
    }

    /**
     * Builds a RoomListInfo from one stored row. Missing string fields become "unknown", a missing
     * last_update_time becomes "-1" (long -1), and a missing member_limit becomes -1. Any
     * exception, such as malformed JSON, a non-numeric time or a non-integer member count,
     * discards the whole room and returns null.
     */
    private RoomListInfo parsingChatRoomJsonData(JsonDBInputData json_room_info) {
        RoomListInfo data = new RoomListInfo();
        try {

            data.setCreatedRoomTime(json_room_info.createTime);
            data.setRoom_key(json_room_info.key);

            JSONObject jsonObject = new JSONObject(json_room_info.json_string);
            data.setRoomActive(jsonObject.has("active") ? jsonObject.getString("active") : "unknown");
            data.setLast_update_msg(jsonObject.has("last_update_msg") ? jsonObject.getString("last_update_msg") : "unknown");
            data.setLastUpdateMsgtype(jsonObject.has("last_update_msg_type") ? jsonObject.getString("last_update_msg_type") : "unknown");
            String last_update_time = "-1";
            if (jsonObject.has("last_update_time")) {
                last_update_time = jsonObject.getString("last_update_time");
            }
            data.setLast_update_time(last_update_time);
            // Long.valueOf throws NumberFormatException for non-numeric text; the catch below then
            // turns the room into null.
            data.setLast_upate_time_long(Long.valueOf(last_update_time));
            data.setRoomType(jsonObject.has("room_type") ? jsonObject.getString("room_type") : "unknown");
            data.setChatRoomTitle(jsonObject.has("title") ? jsonObject.getString("title") : "unknown");


            // The members value is itself a JSON object mapping userid to a message count. For
            // example, {"u1":3,"u2":0} yields two members with msg_cnt 3 and 0.
            if (jsonObject.has("members")) {
                String room_member_str = jsonObject.getString("members");

                JSONObject member_list = new JSONObject(room_member_str);
                Iterator<String> member_keys = member_list.keys();
                while (member_keys.hasNext()) {
                    ChattingMemberInfo user_info = new ChattingMemberInfo();
                    user_info.userid = member_keys.next();
                    user_info.msg_cnt = member_list.getInt(user_info.userid);
                    // Each member is added in both branches. Org data supplies name and grade when
                    // the user is cached; otherwise the userid stands in as the name.
                    OrgUserInfo orguser = getOrgUserInfoById(user_info.userid);
                    if (orguser != null) {
                        user_info.username = orguser.username;
                        user_info.grade = orguser.grade;
                        data.addMember(user_info);
                    } else {
                        user_info.username = user_info.userid;
                        user_info.grade = "";
                        data.addMember(user_info);
                    }
                }
            }
            data.setVideoChatMediaType(jsonObject.has("media_type") ? jsonObject.getString("media_type") : "unknown");
            data.setVideoChatMemberLimit(jsonObject.has("member_limit") ? jsonObject.getInt("member_limit") : -1);

        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingChatRoomJsonData " + e.getMessage());
            data = null;
        }
        return data;
    }

    /**
     * Registers the org callback. If org data is not loaded yet, a new load starts, and the
     * callback fires when that request completes; every such call before completion starts another
     * request. If data is already loaded, the callback is answered immediately.
     */
    public void getAllOrgUserList(final Context context, ORGUserListRequestInterface callback) {
        synchronized (ManageAllObject) {
            LogHelper.d(TAG, "getAllOrgUserList");
            this.orgUserListRequestInterface = callback;
            if (isOrgUserInfoLoadFinish == false) {
                getFirstAllOrgUserListFromDB(context);
            } else {
                checkGetORGUserList();
            }
        }
    }

    /**
     * Local broadcast sent at the end of both org load paths so in-app receivers know user info is
     * ready. It is not sent when the group list request fails.
     */
    private void setLocalBroadcastMessage_finishUserInfo(final Context context){
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("kr.ne.pridania.action.ACTION_GET_USER_INFO_LIST"));
    }

    /**
     * Path for normal login users: fetches only the user's own org record. On response it stores
     * the record under myid in backupAllUserList, marks org loading finished, answers the pending
     * org callback, calls the given callback, then broadcasts. numberToNameHashMapOrg is not
     * updated on this path.
     */
    public void getMyInfoFromServer(final Context context, final ManageAllContactInfo.GetOrgGroupListInterface callback) {
        final String myid = DBManager.getInstance(context).selectUserInfo().user_id;
        final String company = SharedPreferenceManager.getMyCompany(context);
        LogHelper.d(TAG, "getMyInfoFromServer " + myid + ", " + company);
        SimpleArrayMap<String, String> item = new SimpleArrayMap<String, String>();
        item.put("company", company);
        item.put("myid", myid);
        item.put("userid", myid);
        item.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncOrganizationSeverRequest task = new AsyncOrganizationSeverRequest(AsyncOrganizationSeverRequest.REQUEST_GET_USER_INFO, item);
        task.setUserInfoInterface(new AsyncOrganizationSeverRequest.UserInfoInterface() {
            @Override
            public void notifyUserInfo(OrgUserInfo orgUserInfo) {
                LogHelper.d(TAG, "getMyInfoFromServer notifyUserInfo");
                addOrgUserToHashMap(myid, orgUserInfo);
                isOrgUserInfoLoadFinish = true;
                checkGetORGUserList();
                if (callback != null) {
                    callback.notifyGetOrgGroupList();
                }
                setLocalBroadcastMessage_finishUserInfo(context);
            }
        });
        // execute() uses AsyncTask's serial executor, whereas the org user and contact requests
        // use THREAD_POOL_EXECUTOR and can run alongside other tasks.
        task.execute();
    }

    /**
     * Chooses the org load path by login kind: normal users fetch only their own record; other
     * users run the group-list sync, which chains into the full user list.
     */
    public void getFirstAllOrgUserListFromDB(Context context) {
        if (CommUtil.isNormalLoginUser(context)) {
            LogHelper.d(TAG, "getFirstAllOrgUserListFromDB Normal User");
            getMyInfoFromServer(context, null);
        } else {
            LogHelper.d(TAG, "getFirstAllOrgUserListFromDB Org User");
            getNewOrgGroupListForSync(context, null);
        }
    }

    /**
     * Replaces both org maps with the server response. Clearing first means users missing from the
     * response disappear from the cache. A null parse result leaves both maps empty but still
     * marks loading finished.
     */
    private void parsingOrgUserData(String response) {
        ArrayList<OrgUserInfo> orgAllUserList = AsyncOrganizationSeverRequest.parsingGetAllUserList(response);
        numberToNameHashMapOrg.clear();
        backupAllUserList.clear();
        if (orgAllUserList != null) {
            LogHelper.d(TAG, "parsingOrgUserData size = " + orgAllUserList.size());
            for (OrgUserInfo item : orgAllUserList) {
                backupAllUserList.put(item.userid, item);
                setNumberToNameHashMap(item);
            }
        } else {
            LogHelper.d(TAG, "parsingOrgUserData size null");
        }
        isOrgUserInfoLoadFinish = true;
    }

    /**
     * One-shot delivery: the callback is cleared after it runs, so each registration is answered
     * at most once.
     */
    private void checkGetORGUserList() {
        synchronized (ManageAllObject) {
            if (orgUserListRequestInterface != null && isOrgUserInfoLoadFinish) {
                LogHelper.d(TAG, "checkGetORGUserList");
                orgUserListRequestInterface.notifyORGUserList();
                orgUserListRequestInterface = null;
            }
        }
    }

    public boolean isOrgUserInfoLoadFinish() {
        return isOrgUserInfoLoadFinish;
    }


    /**
     * First step of the org sync. On success the group list is stored in the database and the
     * user-list request follows. On failure a toast is shown and the callback is still called.
     * isOrgUserInfoLoadFinish stays unchanged and no broadcast is sent, so a pending org callback
     * keeps waiting.
     */
    public void getNewOrgGroupListForSync(final Context context, final GetOrgGroupListInterface callback) {
        LogHelper.d(TAG, "getNewOrgGroupListForSync");
        final String company = SharedPreferenceManager.getMyCompany(context);
        SimpleArrayMap<String, String> item = new SimpleArrayMap<String, String>();
        item.put("company", company);
        item.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncOrganizationSeverRequest task = new AsyncOrganizationSeverRequest(AsyncOrganizationSeverRequest.REQUEST_GET_GROUP_LIST, item);
        task.setCallBackForGetOrgGroupList(new AsyncOrganizationSeverRequest.GetOrgGroupListInterface() {
            @Override
            public void notifyGetGroupList(String response) {
                LogHelper.d(TAG, "getNewOrgGroupListForSync notifyGetGroupList");
                if (response != null) {
                    DBManager.getInstance(context).insertNewOrgGroupList(response);
                    getNewOrgUserListForSync(context, callback);
                } else {
                    LogHelper.d(TAG, "getNewOrgGroupListForSync notifyGetGroupList Failed");
                    Toast.makeText(context, R.string.common_cannot_sync, Toast.LENGTH_LONG).show();
                    if (callback != null) {
                        callback.notifyGetOrgGroupList();
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * Second step of the org sync; normal login users are diverted to the own-record request.
     * Everyone else requests the company's full user list with an empty username, using the stored
     * user's id and the current access token.
     */
    public void getNewOrgUserListForSync(final Context context, final GetOrgGroupListInterface callback) {
        if (CommUtil.isNormalLoginUser(context)) {
            LogHelper.d(TAG, "getNewOrgUserListForSync Normal User");
            getMyInfoFromServer(context, callback);
            return;
        }
        LogHelper.d(TAG, "getNewOrgUserListForSync Org User");
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        final String company = SharedPreferenceManager.getMyCompany(context);
        SimpleArrayMap<String, String> item = new SimpleArrayMap<String, String>();
        item.put("company", company);
        item.put("username", "");
        item.put("userid", userInfo.user_id);
        item.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncOrganizationSeverRequest task = new AsyncOrganizationSeverRequest(AsyncOrganizationSeverRequest.REQUEST_GET_ALL_ORG_USER, item);
        task.setCallBackForGetOrgGroupUserList(new AsyncOrganizationSeverRequest.GetOrgAllUserListInterface() {
            @Override
            public void notifyOrgAllUserList(String response) {
                LogHelper.d(TAG, "getNewOrgUserListForSync notifyOrgAllUserList");

                // Order matters here: the response is stored, then parsed (which sets
                // isOrgUserInfoLoadFinish), and only then is the pending callback checked. That
                // way the callback sees the new maps, and the given callback and the broadcast
                // come after.
                DBManager.getInstance(context).insertNewOrgUserList(response);
                parsingOrgUserData(response);
                checkGetORGUserList();
                if (callback != null) {
                    callback.notifyGetOrgGroupList();
                }
                setLocalBroadcastMessage_finishUserInfo(context);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Linear scan over all cached org users. A user matches on username through
     * ContactSearcher.matchString, or on keyword as a substring of voip, mobile or ext; for
     * example, keyword "1234" matches mobile "01012345678". The else-if chain adds each user at
     * most once. An exception on one entry is logged and only that entry is skipped.
     */
    public ArrayList<OrgUserInfo> requestSearchUserList(String keyword) {
        ArrayList<OrgUserInfo> res = new ArrayList<>();
        Iterator it = backupAllUserList.entrySet().iterator();
        while (it.hasNext()) {
            try {
                java.util.Map.Entry pair = (java.util.Map.Entry) it.next();
                OrgUserInfo search_target = (OrgUserInfo) pair.getValue();
                if (ContactSearcher.matchString(search_target.username, keyword) ) {
                    res.add(search_target);
                } else if (search_target.voip != null && search_target.voip.contains(keyword)) {
                    res.add(search_target);
                } else if (search_target.mobile != null && search_target.mobile.contains(keyword)) {
                    res.add(search_target);
                } else if (search_target.ext != null && search_target.ext.contains(keyword)) {
                    res.add(search_target);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error requestSearchUserList " + e.getMessage());
            }
        }
        return res;
    }

    /**
     * Registers the all-contacts callback. With isForceReload a server fetch starts, and the
     * callback is answered when it finishes. Otherwise the callback is answered now if contacts
     * are in FINISH, or else waits for a load already under way. Unlike getPRIContactList, status
     * NONE does not trigger a fetch here.
     */
    public void getAllContactList(final Context context, boolean isForceReload, ContactListRequestInterface callback, String called_from) {
        synchronized (ManageAllObject) {
            LogHelper.d(TAG, "getAllContactList foreceReload = " + isForceReload + " from = " + called_from);
            this.contactAllListRequestInterface = callback;
            if (isForceReload) {
                getAllContactFromServer(context);
            } else {
                checkGetAllContactList();
            }
        }

    }

    public void getPRIContactList(final Context context, boolean isForceReload, ContactListRequestInterface callback) {
        synchronized (ManageAllObject) {
            LogHelper.d(TAG, "getPRIContactList foreceReload = " + isForceReload);
            this.contactPRIListRequestInterface = callback;
            // NONE means no contact load has finished, or the last parse failed, so the request is
            // turned into a forced reload rather than waiting.
            if (isContactInfoLoadStatus == CONTACT_LOADING_STATUS.NONE) {
                LogHelper.d(TAG, "getPRIContactList isContactInfoLoadStatus == NONE, so foreceReload contact");
                isForceReload = true;
            }

            if (isForceReload) {
                getAllContactFromServer(context);
            } else {
                checkGetPRIContactList();
            }
        }
    }

    /**
     * Same pattern as getAllContactList, for the PUB list only.
     */
    public void getPUBContactList(final Context context, boolean isForceReload, ContactListRequestInterface callback) {
        synchronized (ManageAllObject) {
            LogHelper.d(TAG, "getPUBContactList foreceReload = " + isForceReload);
            this.contactPUBListRequestInterface = callback;
            if (isForceReload) {
                getAllContactFromServer(context);
            } else {
                checkGetPUBContactList();
            }
        }
    }

    public boolean isContactInfoLoadFinish() {
        return isContactInfoLoadStatus == CONTACT_LOADING_STATUS.FINISH;
    }

    /**
     * Startup contact load. Stored JSON is parsed on a background thread. An empty stored string,
     * which is also what a failed parse writes back, triggers a server fetch instead. If reading
     * throws, status is set to FINISH without answering callbacks, so later requests get whatever
     * lists are in memory.
     */
    private void getAllContactFromDB(Context context) {
        LogHelper.d(TAG, "getAllContactFromDB");
        try {
            JsonDBInputData db_data = DBManager.getInstance(context).getContactInfoFromDB();
            if (db_data != null && TextUtils.isEmpty(db_data.json_string)) {
                LogHelper.d(TAG, "getAllContactFromDB json_string.isEmpty.. so request data from server");
                getAllContactFromServer(context);
                return;
            }
            getAllContactUserInfo(context, db_data.json_string, "getAllContactFromDB");
        } catch (Exception e) {
            LogHelper.e(TAG, "ERR getAllContactFromDB " + e.getMessage());
            isContactInfoLoadStatus = CONTACT_LOADING_STATUS.FINISH;
        }

    }

    /**
     * Marks LOADING before the request so isContactInfoLoadFinish reports false meanwhile. On
     * success the JSON is saved to the database before parsing, so the next startup can load it
     * locally. On failure a toast is shown, status becomes FINISH, and all three pending callbacks
     * receive the lists already in memory.
     */
    private void getAllContactFromServer(final Context context) {
        LogHelper.d(TAG, "getAllContactFromServer START");
        isContactInfoLoadStatus = CONTACT_LOADING_STATUS.LOADING;
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        final String company = SharedPreferenceManager.getMyCompany(context);
        SimpleArrayMap<String, String> item = new SimpleArrayMap<String, String>();
        item.put("userid", userInfo.user_id);
        item.put("company", company);
        item.put("srch_type", "all");
        item.put("srch_word", "");
        item.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp task = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_ALL_JSON, item);
        task.setContactListRequestInterface2(new AsyncContactServerHttp.ContactListRequestInterface2() {
            @Override
            public void notifyContactList(String jsonString) {
                if (jsonString != null) {
                    LogHelper.d(TAG, "getAllContactFromServer notifyContactList END");
                    DBManager.getInstance(context).insertNewContact(jsonString);
                    getAllContactUserInfo(context, jsonString, "getAllContactFromServer");
                } else {
                    LogHelper.d(TAG, "getAllContactFromServer notifyContactList Failed");
                    Toast.makeText(context, R.string.common_cannot_sync, Toast.LENGTH_LONG).show();
                    isContactInfoLoadStatus = CONTACT_LOADING_STATUS.FINISH;
                    checkGetAllContactList();
                    checkGetPRIContactList();
                    checkGetPUBContactList();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parsing runs on a new thread, so contact callbacks are delivered from that thread, not the
     * caller's.
     */
    private void getAllContactUserInfo(final Context context, final String jsonString, final String from) {
        LogHelper.d(TAG, "getAllContactUserInfo from " + from);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (jsonString != null) {
                    procressContactParsing(context, jsonString, from);
                } else {
                    LogHelper.d(TAG, "getAllContactUserInfo jsonString is null " + from);
                }
            }
        }).start();
    }

    /**
     * Holds both this instance's monitor and ManageAllObject while rebuilding the PRI and PUB
     * lists and the number map. Entries that AsyncContactServerHttp.getContactUserInfo accepts are
     * sorted by types. On an exception, pending callbacks still receive the partly built lists.
     * Then status returns to NONE and the stored JSON is blanked, so the next getAllContactFromDB
     * or getPRIContactList fetches from the server.
     */
    private synchronized void procressContactParsing(Context context, String response, String from) {

        synchronized (ManageAllObject) {
            LogHelper.d(TAG, "procressContactParsing start >>>>>>>>>>>>>> " + from);
            // Cleared before parsing so a reload reflects only the new response. Callers holding
            // these list objects see them emptied.
            priContactList.clear();
            pubContactList.clear();
            numberToNameHashMap.clear();
            boolean isException = false;

            try {
                JSONArray jsonResponse = new JSONArray(response);
                if (jsonResponse.length() > 0) {
                    LogHelper.d(TAG, "procressContactParsing jsonResponse.length = " + jsonResponse.length());
                    for (int i = 0; i < jsonResponse.length(); i++) {
                        JSONObject item = jsonResponse.getJSONObject(i);
                        ContactsInfo contact = new ContactsInfo();

                        boolean isAdded = AsyncContactServerHttp.getContactUserInfo(contact, item);
                        if (isAdded) {
                            // A contact with any types other than "PRI" or "PUB" goes into neither
                            // list but is still indexed by number below.
                            if (contact.types.equals("PRI")) {
                                priContactList.add(contact);
                            } else if (contact.types.equals("PUB")) {
                                pubContactList.add(contact);
                            }
                            setNumberToNameHashMap(contact);
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error procressContactParsing " + e.getMessage());
                isException = true;
            }
            // FINISH is set before the checks because each check answers only in FINISH; setting
            // it afterwards would leave all three callbacks waiting.
            isContactInfoLoadStatus = CONTACT_LOADING_STATUS.FINISH;
            checkGetAllContactList();
            checkGetPRIContactList();
            checkGetPUBContactList();
            // The reset comes after delivery, so waiting callers are answered once even when
            // parsing failed.
            if (isException) {
                isContactInfoLoadStatus = CONTACT_LOADING_STATUS.NONE;
                DBManager.getInstance(context).insertNewContact("");
            }

            LogHelper.d(TAG, "procressContactParsing end >>>>>>>>>>>>>> ");


        }
    }


    /**
     * Clears isSelected on each contact before delivery, so every receiver starts with nothing
     * selected. These are the shared contact objects, so this also resets them in lists given out
     * earlier.
     */
    private void clearContactSomeData(ArrayList<ContactsInfo> items) {
        synchronized (ManageAllObject) {
            for (ContactsInfo item : items) {
                item.isSelected = false;
            }
        }
    }

    private void checkGetAllContactList() {
        synchronized (ManageAllObject) {
            if (contactAllListRequestInterface != null && isContactInfoLoadStatus == CONTACT_LOADING_STATUS.FINISH) {
                // clone() is shallow: a new list holding the same ContactsInfo objects, PRI first
                // and then PUB. For example, 3 PRI and 2 PUB contacts give 5 items in that order.
                // Adding to this list leaves priContactList unchanged.
                ArrayList<ContactsInfo> allContactList = (ArrayList<ContactsInfo>) priContactList.clone();
                if (pubContactList.size() > 0) {
                    for (ContactsInfo item : pubContactList) {
                        allContactList.add(item);
                    }
                }
                clearContactSomeData(allContactList);
                contactAllListRequestInterface.notifyContactList(allContactList);
                contactAllListRequestInterface = null;
            }
        }
    }

    private void checkGetPRIContactList() {
        synchronized (ManageAllObject) {
            if (contactPRIListRequestInterface != null && isContactInfoLoadStatus == CONTACT_LOADING_STATUS.FINISH) {
                clearContactSomeData(priContactList);
                // Passes the live priContactList itself, not a copy.
                contactPRIListRequestInterface.notifyContactList(priContactList);
                contactPRIListRequestInterface = null;
            }
        }
    }

    private void checkGetPUBContactList() {
        synchronized (ManageAllObject) {
            if (contactPUBListRequestInterface != null && isContactInfoLoadStatus == CONTACT_LOADING_STATUS.FINISH) {
                clearContactSomeData(pubContactList);
                contactPUBListRequestInterface.notifyContactList(pubContactList);
                contactPUBListRequestInterface = null;
            }
        }
    }

    /**
     * Returns at most one entry per org user and per contact whose number contains the given text.
     * For an org user the first field that matches, in order voip, ext, mobile, becomes the
     * primary number. For example, number "1234" with voip "7001234" and mobile "0101234" gives
     * one entry with voip as a WORK number. Org entries come first, added only when organization
     * support is on and org data is loaded; then PRI and PUB contacts, added only once contacts
     * are in FINISH.
     */
    public ArrayList<McidInfo> getMcidList(Context context, String number) {
        ArrayList<McidInfo> res = new ArrayList<>();
        boolean isSupportOrganization = MainMenu2.isSupportOrganization(context);

        String primary_number;
        String primary_number_type;
        McidInfo mcidInfo;
        Iterator it = backupAllUserList.entrySet().iterator();
        if (isSupportOrganization && isOrgUserInfoLoadFinish) {
            while (it.hasNext()) {
                java.util.Map.Entry pair = (java.util.Map.Entry) it.next();
                OrgUserInfo item = (OrgUserInfo) pair.getValue();
                primary_number = "";
                primary_number_type = "";
                boolean isComplete = false;

                if (item.voip.contains(number)) {
                    isComplete = true;
                    primary_number = item.voip;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                } else if (item.ext.contains(number)) {
                    isComplete = true;
                    primary_number = item.ext;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                } else if (item.mobile.contains(number)) {
                    isComplete = true;
                    primary_number = item.mobile;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                }
                // An empty primary number (a matching field that is itself empty) adds no entry.
                if (primary_number.isEmpty() == false && isComplete) {
                    mcidInfo = new McidInfo();
                    mcidInfo.userid = item.userid;
                    // Values that arrive as the text "null" are shown as empty strings.
                    if (mcidInfo.userid.equalsIgnoreCase("null")) {
                        mcidInfo.userid = "";
                    }
                    mcidInfo.username = item.username;
                    if (mcidInfo.username.equalsIgnoreCase("null")) {
                        mcidInfo.username = "";
                    }
                    mcidInfo.company = item.company;
                    if (mcidInfo.company.equalsIgnoreCase("null")) {
                        mcidInfo.company = "";
                    }
                    // mobile goes to number_mobile; ext and voip both go to number_work, ext
                    // first.
                    if (item.mobile != null && !item.mobile.equalsIgnoreCase("null")) {
                        mcidInfo.number_mobile.add(item.mobile);
                    }
                    if (item.ext != null && !item.ext.equalsIgnoreCase("null")) {
                        mcidInfo.number_work.add(item.ext);
                    }
                    if (item.voip != null && !item.voip.equalsIgnoreCase("null")) {
                        mcidInfo.number_work.add(item.voip);
                    }

                    mcidInfo.primary_number = primary_number;
                    mcidInfo.primary_number_type = primary_number_type;
                    mcidInfo.grade = item.grade;
                    if (mcidInfo.grade.equalsIgnoreCase("null")) {
                        mcidInfo.grade = "";
                    }
                    mcidInfo.types = "ORGAN";
                    mcidInfo.avatar_url = item.avatar_url;
                    if (mcidInfo.avatar_url == null || mcidInfo.avatar_url.equalsIgnoreCase("null")) {
                        mcidInfo.avatar_url = "";
                    }

                    res.add(mcidInfo);
                }
            }
        }
        if (isContactInfoLoadStatus == CONTACT_LOADING_STATUS.FINISH) {
            findNumberInContact(res, priContactList, number);
            findNumberInContact(res, pubContactList, number);
        }
        return res;
    }

    /**
     * Broader variant of getMcidList: an org user gets a separate entry for each of voip, ext and
     * mobile that contains the text, plus one more when the text matches the username. For
     * example, number "1234" found in both voip and mobile yields two entries for the same user,
     * WORK then MOBILE.
     */
    public ArrayList<McidInfo> getMcidList2(Context context, String number) {
        ArrayList<McidInfo> res = new ArrayList<>();
        boolean isSupportOrganization = MainMenu2.isSupportOrganization(context);

        String primary_number;
        String primary_number_type;
        McidInfo mcidInfo;
        Iterator it = backupAllUserList.entrySet().iterator();
        if (isSupportOrganization && isOrgUserInfoLoadFinish) {
            while (it.hasNext()) {
                java.util.Map.Entry pair = (java.util.Map.Entry) it.next();
                OrgUserInfo item = (OrgUserInfo) pair.getValue();
                primary_number = "";
                primary_number_type = "";

                if (item.voip.contains(number)) {
                    primary_number = item.voip;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                    res.add(createMcidInfoByOrgUserInfo(item, primary_number, primary_number_type));
                }
                if (item.ext.contains(number)) {
                    primary_number = item.ext;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                    res.add(createMcidInfoByOrgUserInfo(item, primary_number, primary_number_type));
                }
                if (item.mobile.contains(number)) {
                    primary_number = item.mobile;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                    res.add(createMcidInfoByOrgUserInfo(item, primary_number, primary_number_type));
                }

                // The number argument is also used as name search text. The primary number for a
                // name match is the first usable value among mobile, ext and voip; when none is
                // set the entry is added only if primary_number already holds a value.
                if (ContactSearcher.matchString(item.username, number)) {
                    if (!TextUtils.isEmpty(item.mobile) && !item.mobile.equalsIgnoreCase("null")) {
                        primary_number = item.mobile;
                        primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                    } else if (!TextUtils.isEmpty(item.ext) && !item.ext.equalsIgnoreCase("null")) {
                        primary_number = item.ext;
                        primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                    } else if (!TextUtils.isEmpty(item.voip) && !item.voip.equalsIgnoreCase("null")) {
                        primary_number = item.voip;
                        primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                    }
                    if (!primary_number.isEmpty()) {
                        res.add(createMcidInfoByOrgUserInfo(item, primary_number, primary_number_type));
                    }
                }


            }
        }
        if (isContactInfoLoadStatus == CONTACT_LOADING_STATUS.FINISH) {
            findNumberInContact2(res, priContactList, number);
            findNumberInContact2(res, pubContactList, number);
        }
        return res;
    }

    /**
     * Shared builder for getMcidList2: copies identity fields with "null" text turned into "",
     * lists mobile under number_mobile and ext then voip under number_work, and tags the entry
     * "ORGAN".
     */
    private McidInfo createMcidInfoByOrgUserInfo(OrgUserInfo item, String primary_number, String primary_number_type) {
        McidInfo mcidInfo = new McidInfo();
        mcidInfo.userid = item.userid;
        if (mcidInfo.userid.equalsIgnoreCase("null")) {
            mcidInfo.userid = "";
        }
        mcidInfo.username = item.username;
        if (mcidInfo.username.equalsIgnoreCase("null")) {
            mcidInfo.username = "";
        }
        mcidInfo.company = item.company;
        if (mcidInfo.company.equalsIgnoreCase("null")) {
            mcidInfo.company = "";
        }
        if (item.mobile != null && !item.mobile.equalsIgnoreCase("null")) {
            mcidInfo.number_mobile.add(item.mobile);
        }
        if (item.ext != null && !item.ext.equalsIgnoreCase("null")) {
            mcidInfo.number_work.add(item.ext);
        }
        if (item.voip != null && !item.voip.equalsIgnoreCase("null")) {
            mcidInfo.number_work.add(item.voip);
        }

        mcidInfo.primary_number = primary_number;
        mcidInfo.primary_number_type = primary_number_type;
        mcidInfo.grade = item.grade;
        if (mcidInfo.grade.equalsIgnoreCase("null")) {
            mcidInfo.grade = "";
        }
        mcidInfo.types = "ORGAN";
        mcidInfo.avatar_url = item.avatar_url;
        if (mcidInfo.avatar_url == null || mcidInfo.avatar_url.equalsIgnoreCase("null")) {
            mcidInfo.avatar_url = "";
        }
        return mcidInfo;
    }

    /**
     * Adds at most one entry per contact. The first list that contains the number, checked in
     * order mobile, work, home, fax, other, gives the primary number and its type. Entries are
     * tagged "ADDRESS" and carry all five number lists and company_name.
     */
    private void findNumberInContact(ArrayList<McidInfo> res, ArrayList<ContactsInfo> datalist, String number) {

        String primary_number;
        String primary_number_type;
        McidInfo mcidInfo;
        for (ContactsInfo item : datalist) {
            primary_number = "";
            primary_number_type = "";
            boolean isComplete = true;
            // An empty result means no number in that list contains the text, so the next list is
            // tried.
            primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_mobile, number);
            if (primary_number.isEmpty()) {
                primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_work, number);
                if (primary_number.isEmpty()) {
                    primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_home, number);
                    if (primary_number.isEmpty()) {
                        primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_fax, number);
                        if (primary_number.isEmpty()) {
                            primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_other, number);
                            if (primary_number.isEmpty()) {
                                primary_number_type = "";
                                primary_number = "";
                                isComplete = false;
                            } else {
                                primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType();
                            }
                        } else {
                            primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType();
                        }
                    } else {
                        primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType();
                    }
                } else {
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                }
            } else {
                primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
            }


            if (primary_number.isEmpty() == false && isComplete) {
                mcidInfo = new McidInfo();
                mcidInfo.userid = item.userid;
                if (mcidInfo.userid.equalsIgnoreCase("null")) {
                    mcidInfo.userid = "";
                }
                mcidInfo.username = item.username;
                if (mcidInfo.username.equalsIgnoreCase("null")) {
                    mcidInfo.username = "";
                }
                mcidInfo.company = item.company;
                if (mcidInfo.company.equalsIgnoreCase("null")) {
                    mcidInfo.company = "";
                }
                for (ContactsNumInfo numInfo : item.number_mobile) {
                    String nums = numInfo.nums;
                    mcidInfo.number_mobile.add(nums);
                }
                for (ContactsNumInfo numInfo : item.number_work) {
                    String nums = numInfo.nums;
                    mcidInfo.number_work.add(nums);
                }
                for (ContactsNumInfo numInfo : item.number_home) {
                    String nums = numInfo.nums;
                    mcidInfo.number_home.add(nums);
                }
                for (ContactsNumInfo numInfo : item.number_fax) {
                    String nums = numInfo.nums;
                    mcidInfo.number_fax.add(nums);
                }
                for (ContactsNumInfo numInfo : item.number_other) {
                    String nums = numInfo.nums;
                    mcidInfo.number_other.add(nums);
                }

                mcidInfo.primary_number = primary_number;
                mcidInfo.primary_number_type = primary_number_type;
                mcidInfo.grade = item.grade;
                if (mcidInfo.grade.equalsIgnoreCase("null")) {
                    mcidInfo.grade = "";
                }
                mcidInfo.types = "ADDRESS";
                mcidInfo.avatar_url = item.avatar_url;
                if (mcidInfo.avatar_url == null || mcidInfo.avatar_url.equalsIgnoreCase("null")) {
                    mcidInfo.avatar_url = "";
                }
                mcidInfo.company_name = item.company_name;

                res.add(mcidInfo);
            }
        }
    }

    /**
     * Builder used by findNumberInContact2; copies all five number lists and tags the entry
     * "ADDRESS", with "null" text turned into "".
     */
    private McidInfo createMcidInfoByContactsInfo(ContactsInfo item, String primary_number, String primary_number_type) {
        McidInfo mcidInfo = new McidInfo();
        mcidInfo.userid = item.userid;
        if (mcidInfo.userid.equalsIgnoreCase("null")) {
            mcidInfo.userid = "";
        }
        mcidInfo.username = item.username;
        if (mcidInfo.username.equalsIgnoreCase("null")) {
            mcidInfo.username = "";
        }
        mcidInfo.company = item.company;
        if (mcidInfo.company.equalsIgnoreCase("null")) {
            mcidInfo.company = "";
        }
        for (ContactsNumInfo numInfo : item.number_mobile) {
            String nums = numInfo.nums;
            mcidInfo.number_mobile.add(nums);
        }
        for (ContactsNumInfo numInfo : item.number_work) {
            String nums = numInfo.nums;
            mcidInfo.number_work.add(nums);
        }
        for (ContactsNumInfo numInfo : item.number_home) {
            String nums = numInfo.nums;
            mcidInfo.number_home.add(nums);
        }
        for (ContactsNumInfo numInfo : item.number_fax) {
            String nums = numInfo.nums;
            mcidInfo.number_fax.add(nums);
        }
        for (ContactsNumInfo numInfo : item.number_other) {
            String nums = numInfo.nums;
            mcidInfo.number_other.add(nums);
        }

        mcidInfo.primary_number = primary_number;
        mcidInfo.primary_number_type = primary_number_type;
        mcidInfo.grade = item.grade;
        if (mcidInfo.grade.equalsIgnoreCase("null")) {
            mcidInfo.grade = "";
        }
        mcidInfo.types = "ADDRESS";
        mcidInfo.avatar_url = item.avatar_url;
        if (mcidInfo.avatar_url == null || mcidInfo.avatar_url.equalsIgnoreCase("null")) {
            mcidInfo.avatar_url = "";
        }
        return mcidInfo;
    }

    /**
     * Adds a separate entry for each number list that contains the text, so one contact can appear
     * several times. For example, both a mobile and a work number containing "1234" give two
     * entries, MOBILE then WORK. A username match adds one more entry whose primary number is the
     * first number in mobile, then work, then home, then fax.
     */
    private void findNumberInContact2(ArrayList<McidInfo> res, ArrayList<ContactsInfo> datalist, String number) {
        String primary_number;
        String primary_number_type;
        for (ContactsInfo item : datalist) {
            primary_number = "";
            primary_number_type = "";
            primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_mobile, number);
            if (!primary_number.isEmpty()) {
                primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                res.add(createMcidInfoByContactsInfo(item, primary_number, primary_number_type));
            }
            primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_work, number);
            if (!primary_number.isEmpty()) {
                primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                res.add(createMcidInfoByContactsInfo(item, primary_number, primary_number_type));
            }
            primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_home, number);
            if (!primary_number.isEmpty()) {
                primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType();
                res.add(createMcidInfoByContactsInfo(item, primary_number, primary_number_type));
            }
            primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_fax, number);
            if (!primary_number.isEmpty()) {
                primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType();
                res.add(createMcidInfoByContactsInfo(item, primary_number, primary_number_type));
            }
            primary_number = ContactUtil.getHasContainNumberInStringArray(item.number_other, number);
            if (!primary_number.isEmpty()) {
                primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType();
                res.add(createMcidInfoByContactsInfo(item, primary_number, primary_number_type));
            }
            if (ContactSearcher.matchString(item.username, number)) {
                if (item.number_mobile.size() > 0) {
                    primary_number = item.number_mobile.get(0).nums;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
                } else if (item.number_work.size() > 0) {
                    primary_number = item.number_work.get(0).nums;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType();
                } else if (item.number_home.size() > 0) {
                    primary_number = item.number_home.get(0).nums;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType();
                } else if (item.number_fax.size() > 0) {
                    primary_number = item.number_fax.get(0).nums;
                    primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType();
                }
                if (!primary_number.isEmpty()) {
                    res.add(createMcidInfoByContactsInfo(item, primary_number, primary_number_type));
                }
            }
        }
    }

    /**
     * Indexes an org user under each non-empty number. A number shared with an earlier user is
     * overwritten, so lookups return the user indexed last.
     */
    private void setNumberToNameHashMap(OrgUserInfo orgUserInfo) {
        if (orgUserInfo != null) {
            if (orgUserInfo.ext != null && !orgUserInfo.ext.isEmpty()) {
                numberToNameHashMapOrg.put(orgUserInfo.ext, orgUserInfo);
            }
            if (orgUserInfo.mobile != null && !orgUserInfo.mobile.isEmpty()) {
                numberToNameHashMapOrg.put(orgUserInfo.mobile, orgUserInfo);
            }
            if (orgUserInfo.voip != null && !orgUserInfo.voip.isEmpty()) {
                numberToNameHashMapOrg.put(orgUserInfo.voip, orgUserInfo);
            }
        }
    }

    /**
     * Indexes a contact under all its numbers and, when present, its customer_key, so CRM-style
     * keys resolve through the same map. Usable avatar URLs are also recorded per number. Public
     * so contacts can be added without a full reparse; a full parse clears these entries again.
     */
    public void setNumberToNameHashMap(ContactsInfo info) {
        if (info != null) {
            String username = info.username;
            String avatar_temp = info.avatar_url;
            for (ContactsNumInfo numInfo : info.number_work) {
                String nums = numInfo.nums;
                numberToNameHashMap.put(nums, info);
                setNumberToAvatarHashMap(nums, avatar_temp);
            }
            for (ContactsNumInfo numInfo : info.number_home) {
                String nums = numInfo.nums;
                numberToNameHashMap.put(nums, info);
                setNumberToAvatarHashMap(nums, avatar_temp);
            }
            for (ContactsNumInfo numInfo : info.number_fax) {
                String nums = numInfo.nums;
                numberToNameHashMap.put(nums, info);
                setNumberToAvatarHashMap(nums, avatar_temp);
            }
            for (ContactsNumInfo numInfo : info.number_other) {
                String nums = numInfo.nums;
                numberToNameHashMap.put(nums, info);
                setNumberToAvatarHashMap(nums, avatar_temp);
            }
            for (ContactsNumInfo numInfo : info.number_mobile) {
                String nums = numInfo.nums;
                numberToNameHashMap.put(nums, info);
                setNumberToAvatarHashMap(nums, avatar_temp);
            }

            if (!TextUtils.isEmpty(info.customer_key)) {
                numberToNameHashMap.put(info.customer_key, info);
            }
        }

    }

    /**
     * Single-entry form; an empty number is ignored, while a null info is stored as given.
     */
    public void setNumberToNameHashMap(String number, ContactsInfo info) {
        if (!TextUtils.isEmpty(number)) {
            numberToNameHashMap.put(number, info);
        }
    }

    /**
     * Returns null for numbers not indexed, and also while a parse has the map cleared.
     */
    public ContactsInfo getNumberToNameHashMap(String number) {
        return numberToNameHashMap.get(number);
    }

    /**
     * Ignores entries without a number or name; a missing company name is stored as "". A later
     * call for the same number replaces the earlier entry.
     */
    public void setNumberToCRMNameHashMap(String number, String name, String company_name) {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(name)) return;
        UserNumberName info = new UserNumberName();
        info.number = number;
        info.name = name;
        if (TextUtils.isEmpty(company_name)) {
            info.company_name = "";
        } else {
            info.company_name = company_name;
        }
        numberToCRMNameHashMap.put(number, info);
    }

    public UserNumberName getNumberToCRMNameHashMap(String key) {
        return numberToCRMNameHashMap.get(key);
    }

    /**
     * Precedence is CRM, then org, then contacts, so a number known to several maps reports the
     * CRM company. Returns null when the number is unknown.
     */
    public String getCompanyNameFromNumberToNameHashMap(String number) {
        if (numberToCRMNameHashMap.containsKey(number)) {
            return numberToCRMNameHashMap.get(number).company_name;
        } else if (numberToNameHashMapOrg.containsKey(number)) {
            return numberToNameHashMapOrg.get(number).company;
        } else if (numberToNameHashMap.containsKey(number)) {
            return numberToNameHashMap.get(number).company_name;
        } else {
            return null;
        }
    }

    /**
     * For org users the result is username followed directly by grade, with no separator. For
     * example, username "Alex" with grade "Lead" gives "AlexLead". CRM and contact names are
     * returned as they are.
     */
    public String getNameFromNumberToNameHashMap(String number) {
        if (numberToCRMNameHashMap.containsKey(number)) {
            return numberToCRMNameHashMap.get(number).name;
        } else if (numberToNameHashMapOrg.containsKey(number)) {
            return numberToNameHashMapOrg.get(number).username + numberToNameHashMapOrg.get(number).grade;
        } else if (numberToNameHashMap.containsKey(number)) {
            return numberToNameHashMap.get(number).username;
        } else {
            return null;
        }
    }

    /**
     * Same precedence as getNameFromNumberToNameHashMap, but org users are shown without their
     * grade.
     */
    public String getNameFromNumberToNameHashMap2(String number) {
        if (numberToCRMNameHashMap.containsKey(number)) {
            return numberToCRMNameHashMap.get(number).name;
        } else if (numberToNameHashMapOrg.containsKey(number)) {
            return numberToNameHashMapOrg.get(number).username;
        } else if (numberToNameHashMap.containsKey(number)) {
            return numberToNameHashMap.get(number).username;
        } else {
            return null;
        }
    }

    /**
     * The CRM map is not consulted here. An org match returns its avatar_url as stored, which may
     * be null or "null", before the contact avatar map is tried.
     */
    public String getAvatarFromNumberToAvatarHashMap(String number) {
        if (numberToNameHashMapOrg.containsKey(number)) {
            return numberToNameHashMapOrg.get(number).avatar_url;
        } else if (numberToAvatarHashMap.containsKey(number)) {
            return numberToAvatarHashMap.get(number);
        } else {
            return null;
        }
    }

    /**
     * Stores only usable URLs, skipping null, empty and the text "null", so
     * getAvatarFromNumberToAvatarHashMap returns null rather than a placeholder for those.
     */
    private void setNumberToAvatarHashMap(String number, String data) {
        if (data == null || data.isEmpty() || data.equalsIgnoreCase("null")) {
            return;
        }
        numberToAvatarHashMap.put(number, data);
    }

    /**
     * One database row: its JSON text, its row key (the room key for room rows) and its creation
     * time, which stays -1 if not set.
     */
    public static class JsonDBInputData {
        public String json_string = "";
        public String key = "";
        public long createTime = -1L;
    }

    /**
     * Returns the live map, so changes made by the caller alter the cache, and a later org parse
     * replaces what the caller sees.
     */
    public LinkedHashMap<String, OrgUserInfo> getOrgAllUserList() {
        return backupAllUserList;
    }

    /**
     * Adds or replaces by userid in backupAllUserList only; numberToNameHashMapOrg is left
     * unchanged.
     */
    public void addOrgUserToHashMap(String userid, OrgUserInfo value) {
        backupAllUserList.put(userid, value);
    }

    public OrgUserInfo getOrgUserInfoById(String userid) {
        return backupAllUserList.containsKey(userid) ? backupAllUserList.get(userid) : null;
    }

    /**
     * Linear scan in insertion order that matches only voip exactly; ext and mobile are not
     * checked. The first match wins.
     */
    public OrgUserInfo getOrgUserInfoByNumber(String number) {
        if (number == null) return null;

        OrgUserInfo getData = null;
        Set<String> value_set = backupAllUserList.keySet();
        for (String id : value_set) {
            OrgUserInfo orgUser = backupAllUserList.get(id);
            if (orgUser != null && number.equals(orgUser.voip)) {
                getData = orgUser;
                break;
            }
        }

        return getData;
    }

    /**
     * Plain membership test on the cached org users by userid.
     */
    public boolean existedUserInCompany(String userid) {
        boolean is_existed = false;
        if (backupAllUserList == null) {
            return is_existed;
        }
        if (backupAllUserList.containsKey(userid)) {
            is_existed = true;
        }
        return is_existed;
    }

    /**
     * Falls back to the userid itself when the user or their name is not cached, so callers always
     * get a displayable string.
     */
    public String getUserNameByID(String userid) {
        if (backupAllUserList != null) {
            if (backupAllUserList.get(userid) != null && backupAllUserList.get(userid).username != null) {
                return backupAllUserList.get(userid).username;
            } else {
                return userid;
            }
        }

        return userid;
    }

    /**
     * Returns an empty string and logs an error when the user or their grade is not cached.
     */
    public String getUserGradeByID(String userid) {
        if (backupAllUserList != null) {
            if (backupAllUserList.get(userid) != null && backupAllUserList.get(userid).grade != null) {
                return backupAllUserList.get(userid).grade;
            } else {
                LogHelper.e(TAG, "Error getUserGradeByID = " + userid);
                return "";
            }
        }

        LogHelper.e(TAG, "Error getUserGradeByID = " + userid);
        return "";
    }

    /**
     * Updates only the cached record of the logged-in user; nothing changes if that user is not
     * cached.
     */
    public void changeMyAvatarImageUrl(Context context, String new_avatar_url) {
        String myid = DBManager.getInstance(context).selectUserInfo().user_id;
        if (backupAllUserList.containsKey(myid)) {
            backupAllUserList.get(myid).avatar_url = new_avatar_url;
        }
    }

    /**
     * Returns null when the user or their avatar URL is not cached.
     */
    public String getAvatarImageUrl(String userid) {
        if (backupAllUserList != null) {
            if (backupAllUserList.get(userid) != null && backupAllUserList.get(userid).avatar_url != null) {
                return backupAllUserList.get(userid).avatar_url;
            }
        }
        return null;
    }

    /**
     * Searches PRI then PUB by idx and returns the first match. TextUtils.equals treats two nulls
     * as equal, so a null idx matches a contact whose idx is null.
     */
    public ContactsInfo getContactInfoByIdx(String idx) {
        for (int i = 0; i < priContactList.size(); i++) {
            ContactsInfo contact = priContactList.get(i);
            if (TextUtils.equals(contact.idx, idx)) {
                return contact;
            }
        }
        for (int i = 0; i < pubContactList.size(); i++) {
            ContactsInfo contact = pubContactList.get(i);
            if (TextUtils.equals(contact.idx, idx)) {
                return contact;
            }
        }

        return null;
    }

    /**
     * Values of isContactInfoLoadStatus; only FINISH lets contact callbacks be answered.
     */
    public enum CONTACT_LOADING_STATUS {
        NONE, LOADING, FINISH
    }

    /**
     * Called with no arguments after an org sync ends, whether or not the group list request
     * succeeded.
     */
    public interface GetOrgGroupListInterface {
        void notifyGetOrgGroupList();
    }
}
