/*
 * Keeps the signed-in user's consult-chat rooms and messages in memory and in sync with the
 * server. Room lists arrive from HTTP requests in pages of 100 and are stored in maps keyed by
 * room id. One Parse LiveQuery subscription per assigned service then keeps those maps current as
 * rooms change. A room screen registers ConsultTalkRoomCallback and always receives freshly sorted
 * lists; a chat screen registers ConsultTalkChatCallback, loads the newest 100 messages, pages
 * older ones through mUpperKey and gets live inserts and updates from a per-room message
 * subscription. Sends show a local placeholder at once, which the server copy with the same client
 * key later replaces, while the static helpers check MO balance and upload MMS attachments through
 * jdeferred promises.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.livequery.SubscriptionHandling;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Sms.MMS.WorkingMessage;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.Deferred;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DefaultDeferredManager;
import org.jdeferred2.impl.DeferredObject;
import org.jdeferred2.multiple.MultipleResults;
import org.jdeferred2.multiple.OneReject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construction starts network work at once (room list, service list, block list), and the room
 * subscriptions this creates are released only through closeParse. The chat-screen state further
 * down is separate and is reset with initConsultTalkMessageValue. Every callback field is
 * null-checked before use, so events still update the maps when no screen is attached.
 */
public class ConsultTalkRoomManager {

    private static final String TAG = "ConsultTalkRoomManager";

    /**
     * service_type values seen in room and service data. The first four are matched to room
     * subscriptions by "ch_id". Every other type, including CONSULT_TALK_MO, is matched by
     * "rep_number". MO rooms are also looked up in CRM by customer_number instead of customer_key.
     */
    public static final String CONSULT_TALK_KAKAO = "kakao";
    public static final String CONSULT_TALK_NAVER = "naver";
    public static final String CONSULT_TALK_FACEBOOK = "facebook";
    public static final String CONSULT_TALK_INSTAGRAM = "instagram";
    public static final String CONSULT_TALK_MO = "mo";

    /**
     * Used for toasts, string resources, shared preferences and the DB and contact singletons. It
     * also serves as the context for the static helpers when this instance calls them.
     */
    private Context context;

    private UserInfo userInfo;
    /**
     * Read once in the constructor and sent as "company" in most instance requests. The static
     * requestGetCRMUserNameForMobile and requestGetCRMUser read userInfo.company from the DB
     * instead.
     */
    private final String COMPANY;
    /**
     * The current user's number. It selects this user's unread count from a room's members object,
     * decides is_me on messages, starts every client key, and is sent as from_user or sms_dn in
     * send and read requests.
     */
    private String smsDN;

    /**
     * Set by the room-list screen. When it is null, list loads and live updates still change the
     * maps and the unread badge, but nothing is notified.
     */
    ConsultTalkRoomCallback consultTalkRoomCallback = null;

    // 1. 상담톡방 서버 실시간 이벤트 Listener
    // consultSubScribeQueryMap 을 사용해서 Parse Event 를 받는 listener 를 해제하는 데 필요함
    // consultSubScribeQueryMap 엔 ConsultTalkService 별 query 와 key=service_id 값이 저장된다.
    Map<String, ParseQuery<ParseObject>> consultSubScribeQueryMap = new HashMap<>();

    // 2. 서버로부터 조회가능한 상담톡 Service(Number) 리스트 - key=service_id
    public Map<String, ConsultTalkServiceInfo> serviceAssignInfoMap = new HashMap<>();

    // 3-1. 상담톡 방 리스트(기본 100개 요청) - key=room_id
    public Map<String, RoomListInfo> savedConsultRoomInfoMap = new ConcurrentHashMap<>();
    // 3-2. 검색창 조회 처리를 위한 room 리스트(기본 100개 요청) - key=room_id
    Map<String, RoomListInfo> savedConsultSearchRoomInfoMap = new ConcurrentHashMap<>();
    // 4. 상담톡 고정 방 리스트(고정 순서대로 저장됨)
    List<RoomListInfo> savedConsultTopFixedRoomList = new ArrayList<>();

    // [중요] 상담톡 방 검색창에서 실행 중인지 여부 저장
    // true = 현재 검색창에서 방 조회를 한 상태,  false = 검색창에서 방 조회 전 상태
    public boolean nowConsultRoomSearchScreen = false;

    /* 상담톡 리스트 가져오는 중인지 여부 */
    public boolean isGetRoomListProcess = false;
    // true 이면 마지막 조회에서 방 100개를 받아 더 있을 수 있음을 의미
    // false 이면 100개 미만 방 있음
    public boolean isMoreRoom = false;

    /**
     * Set before the backup request and cleared in both the result and the error path, so a second
     * backup request is ignored while one is in flight.
     */
    public boolean isNowBackup = false;

    /**
     * Room key currently open in the chat screen. enterConsultTalkRoom turns null into "", so the
     * value is never null.
     */
    String currentConsultTalkEnterRoomKey = "";

    /**
     * Set by the chat screen and cleared by initConsultTalkMessageValue. Like the room callback,
     * it is null-checked before each notify.
     */
    ConsultTalkChatCallback consultTalkChatCallback = null;
    // 채팅방에서 사용할 관련 전역 변수들
    // - 상단 방향 message pagination 및 순서 관리용
    String mUpperKey = null;
    String mDownKey = null;
    /**
     * Starts true, so getMoreConsultTalkMsg refuses to page until getFirstConsultTalkMsg has
     * received a full page of 100.
     */
    boolean mNoMoreUpperMsg = true;
    // - subscribe parse query
    private ParseQuery<ParseObject> messageSubscription = null;
    // - 채팅 메시지 리스트(시간선 포함됨)
    public List<ChatMessagesInfo> chatListInfoList = new ArrayList<>();
    // -  검색창 조회를 위한 upper/down 메시지 조회 저장용 리스트
    List<ChatMessagesInfo> searchUpDownList = new ArrayList<>();
    // - 이미 수신한 메시지인지 판별하는 용도의 Set 객체
    public Set<String> chatMessageKeySet = new HashSet<>();
    // - 이미 msg/up/down 조회 요청을한 메시지인지 판별하는 용도의 Set 객체
    public Set<String> checkRequestMessageAction = new HashSet<>();

    // 5. 차단 사용자 리스트 - Map 의 Key = 고객 Key
    public Map<String, ConsultTalkBlockUserInfo> blockUserMap = new HashMap<>();

    /**
     * userInfo must exist in the DB, because user_id is read from it in almost every request body.
     */
    public ConsultTalkRoomManager(Context context) {
        this.context = context;
        userInfo = DBManager.getInstance(context).selectUserInfo();
        COMPANY =  SharedPreferenceManager.getMyCompany(context);
        smsDN =  SharedPreferenceManager.getMySmsDN(context);

        startParseConsultTalkManager();
    }

    private void startParseConsultTalkManager() {
        LogHelper.d(TAG, "startParseConsultTalkManager");
        // All three calls are asynchronous, so their responses can arrive in any order. The
        // service-assignment response is what creates the room subscriptions.
        get_100_ConsultTalkRoomList(false);
        requestGetConsultTalkServiceAssign(null);
        requestConsultTalkBlockUserList();
    }

    /**
     * Only the in-flight flag is reset. Stored rooms, pins and search results are kept.
     */
    public void initConsultTalkRoomValue() {
        this.isGetRoomListProcess = false;
    }

    public void setConsultTalkRoomCallback(ConsultTalkRoomCallback consultTalkRoomCallback) {
        this.consultTalkRoomCallback = consultTalkRoomCallback;
    }

    /**
     * Loads the first page of rooms (more_btn false) or the next page after the last loaded one
     * (more_btn true). It fills savedConsultRoomInfoMap and the pinned list, updates the unread
     * badge, notifies the screen, and then asks CRM for customer names.
     */
    public void get_100_ConsultTalkRoomList(final boolean more_btn) {
        // A call made while any list request is in flight, whether normal or search, is dropped
        // with only a log line, and the caller gets no callback.
        if(isGetRoomListProcess) {
            LogHelper.d(TAG, "get_100_ConsultTalkRoomList, now isGetRoomListProcess is true, so wait a moment");
            return;
        }
        LogHelper.d(TAG, "get_100_ConsultTalkRoomList more_btn : " + more_btn);

        // The default anchor is today at 23:59:59 local time. The milliseconds are not reset, so a
        // call at 14:05:12.345 gives today 23:59:59.345.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        long baseTime = cal.getTimeInMillis();

        // 더보기 버튼을 클릭한 경우 마지막 방 시간 설정
        if(more_btn) {
            // The next page is anchored at the update time of the last non-pinned room in the sort
            // order. If no regular room is stored, nothing is requested.
            RoomListInfo lastRoomInfo = getLastConsultRoom();
            if(lastRoomInfo == null) {
                LogHelper.d(TAG, "get_100_ConsultTalkRoomList, no existed lastRoomInfo");
                return;
            }
            baseTime = lastRoomInfo.last_upate_time_long;
        }

        // The search window is six calendar months back to today, as day strings. Calendar.add
        // clamps the day, so on the 31st, going back into a 30-day month gives the 30th.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calFrom = Calendar.getInstance();
        calFrom.add(Calendar.MONTH, -6);
        String searchStartDay = dayFormat.format(new Date(calFrom.getTimeInMillis()));

        // The end day comes from the same calendar as the default anchor, so it stays today even
        // when more_btn replaced baseTime.
        String searchEndDay = dayFormat.format(new Date(cal.getTimeInMillis()));
        isGetRoomListProcess = true;
        // A normal load passes the fixed filter values "status_type", "all" and "0" and an empty
        // search text, with the six-month window.
        requestGetConsultTalkRoomList(baseTime, "status_type", "all",
                "0", searchStartDay, searchEndDay, "", new GetConsultTalkRoomListCallback() {
            @Override
            public void consultTalkRoomList(String error, List<RoomListInfo> roomInfoList,
                                            List<RoomListInfo> top_fixed_roomInfoList) {
                // The flag is cleared before the error check, so a failed load does not block
                // later requests.
                isGetRoomListProcess = false;

                // On error both lists are null, so the maps, the pins and the screen are left as
                // they were.
                if(!TextUtils.isEmpty(error)) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                } else {
                    // 더보기 버튼 클릭 아닌 경우(새로운 100개 요청)는 이전 리스트 제거
                    if(!more_btn) {
                        savedConsultRoomInfoMap.clear();
                    }

                    // Any successful normal load leaves search mode and drops old search results,
                    // even a "more" page. The pinned list is rebuilt from this response.
                    nowConsultRoomSearchScreen = false;
                    savedConsultSearchRoomInfoMap.clear();
                    savedConsultTopFixedRoomList.clear();
                    List<String> searchList = new ArrayList<>();
                    // Rooms are keyed by room_key, so a room that appears again in a later page
                    // replaces its earlier entry instead of being duplicated.
                    for (RoomListInfo roomInfo : roomInfoList) {
                        savedConsultRoomInfoMap.put(roomInfo.room_key, roomInfo);
                        if(roomInfo.service_type.equals(CONSULT_TALK_MO)) {
                            searchList.add(roomInfo.customer_number);
                        } else {
                            searchList.add(roomInfo.customer_key);
                        }
                    }
                    // Pinned rooms keep the server's order in the list and also go into the main
                    // map. That is why the UI builders have to filter them out by flag.
                    for (RoomListInfo roomInfo : top_fixed_roomInfoList) {
                        savedConsultTopFixedRoomList.add(roomInfo);
                        savedConsultRoomInfoMap.put(roomInfo.room_key, roomInfo);
                    }

                    // 알림 표시(미확인한 상담톡 수)
                    showTotalMyConsultTalkUnReadMsgCnt();
                    if(consultTalkRoomCallback != null) {
                        // The screen gets a freshly built and sorted snapshot of non-pinned rooms,
                        // not the map itself.
                        List<RoomListInfo> ui_roomInfoList = getUIConsultRooms();
                        if(more_btn) {
                            consultTalkRoomCallback.notifyMore100Room(ui_roomInfoList);
                        } else {
                            consultTalkRoomCallback.notifyFirst100Room(ui_roomInfoList);
                        }
                    }

                    // The name lookup runs after the screen has been notified. Its results go into
                    // the contact cache and the DB, and no new room notification follows them.
                    getCRMUserNameForCounsulTalkRoom(searchList);
                }
            }
        });
    }

    /**
     * The search counterpart of get_100_ConsultTalkRoomList. The caller supplies the filters and
     * the day window, results go into savedConsultSearchRoomInfoMap, and the screen gets
     * notifySearch100Room with the more_btn flag.
     */
    public void getSearch_100_ConsultTalkRoomList(String service_type, String consult_type,
                                                  String search_status, String searchStartDay,
                                                  String searchEndDay, String search_txt, final boolean more_btn) {
        if(isGetRoomListProcess) {
            LogHelper.d(TAG, "getSearch_100_ConsultTalkRoomList, now isGetRoomListProcess is true, so wait a moment");
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        long baseTime = cal.getTimeInMillis();

        // 더보기 버튼을 클릭한 경우 마지막 방 시간 설정
        if(more_btn) {
            // A "more" search page is anchored at the last room of the current search results. If
            // there are no results yet, nothing is requested.
            RoomListInfo lastRoomInfo = getLastSearchConsultRoom();
            if(lastRoomInfo == null) {
                LogHelper.d(TAG, "getSearch_100_ConsultTalkRoomList, no existed lastRoomInfo");
                return;
            }
            baseTime = lastRoomInfo.last_upate_time_long;
        }

        LogHelper.d(TAG, "getSearch_100_ConsultTalkRoomList more_btn = " + more_btn);
        isGetRoomListProcess = true;
        requestGetConsultTalkRoomList(baseTime, consult_type, service_type, search_status,
                searchStartDay, searchEndDay, search_txt, new GetConsultTalkRoomListCallback() {
                    @Override
                    public void consultTalkRoomList(String error, List<RoomListInfo> roomInfoList, List<RoomListInfo> top_fixed_RoomInfoList) {
                        isGetRoomListProcess = false;
                        if(!TextUtils.isEmpty(error)) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        } else {
                            // 더보기 버튼 클릭 아닌 경우(새로운 100개 요청)는 이전 리스트 제거
                            if(!more_btn) {
                                savedConsultSearchRoomInfoMap.clear();
                            }
                            // Search mode is entered only when a response succeeds. A failed
                            // search leaves the previous mode in place.
                            nowConsultRoomSearchScreen = true;
                            savedConsultTopFixedRoomList.clear();
                            List<String> searchList = new ArrayList<>();
                            for (RoomListInfo roomInfo : roomInfoList) {
                                savedConsultSearchRoomInfoMap.put(roomInfo.room_key, roomInfo);
                                if(roomInfo.service_type.equals(CONSULT_TALK_MO)) {
                                    searchList.add(roomInfo.customer_number);
                                } else {
                                    searchList.add(roomInfo.customer_key);
                                }
                            }
                            // The pinned list is replaced, but pinned rooms are not added to the
                            // search map or the main map here. Whether a search row shows as
                            // pinned depends only on the topFixedRoom value set during parsing.
                            for (RoomListInfo roomInfo : top_fixed_RoomInfoList) {
                                savedConsultTopFixedRoomList.add(roomInfo);
                            }

                            if(consultTalkRoomCallback != null) {
                                List<RoomListInfo> search_roomInfoList = getSearchResultUIConsultRooms();
                                consultTalkRoomCallback.notifySearch100Room(search_roomInfoList, more_btn);
                            }

                            getCRMUserNameForCounsulTalkSearchRoom(searchList);
                        }
                    }
                }
        );
    }

    // CRM 에 등록된 사용자번호 목록 저장(server http request)
    public void getCRMUserNameForCounsulTalkRoom(List<String> searchList) {
        // An empty list sends nothing. Keys are comma-joined, so ["k1","k2"] is sent as "k1,k2".
        if(searchList.size() == 0) return;
        String searchKeys = CommUtil.joinStr(",", searchList);
        LogHelper.d(TAG, "requestGetCRMUserNameForMobile START searchList size = " + searchList.size());
        requestGetCRMUserNameForMobile(context, searchKeys);
    }

    // CRM 에 등록된 사용자번호 목록 저장(server http request)
    public void getCRMUserNameForCounsulTalkSearchRoom(List<String> searchList) {
        if(searchList.size() == 0) return;
        String searchKeys = CommUtil.joinStr(",", searchList);
        LogHelper.d(TAG, "getCRMUserNameForCounsulTalkSearchRoom START searchList size = " + searchList.size());
        requestGetCRMUserNameForMobile(context, searchKeys);
    }

    // Server Http Request : CRM 에 등록된 사용자번호 목록 저장
    public static void requestGetCRMUserNameForMobile(Context context, String searchKeys) {
        LogHelper.d(TAG, "requestGetCRMUserNameForMobile START");
        // Being static, this method reads the user from the DB and does not use the instance
        // fields.
        final UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        if(!userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType()) &&
                !userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType())) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userInfo.user_id);
            jsonObject.put("company", userInfo.company);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("srch_keys", searchKeys);
        } catch (Exception e) {

        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CRM_USER_NAME_FOR_MOBILE, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                LogHelper.d(TAG, "requestGetCRMUserNameForMobile END");
                // Parsing runs on a new thread, because each entry can cause up to five cache
                // writes and five DB writes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each entry has its own try, so one malformed entry is skipped
                                // and the rest are still stored.
                                try {
                                    JSONObject jobj = jsonArray.getJSONObject(i);
                                    String addr_member_name = jobj.optString("addr_member_name", "");
                                    String addr_mobile = jobj.optString("addr_mobile", "");
                                    String addr_tel = jobj.optString("addr_tel", "");
                                    String addr_tel1 = jobj.optString("addr_tel1", "");
                                    String addr_tel2 = jobj.optString("addr_tel2", "");
                                    String customer_key = jobj.optString("customer_key", "");
                                    String addr_member_company = jobj.optString("addr_member_company", "");

                                    // An entry without addr_member_name is ignored. Otherwise the
                                    // same name and company are stored under every non-empty
                                    // number field and under customer_key, each written to the
                                    // in-memory CRM map and to the DB with the source "crm".
                                    if(!TextUtils.isEmpty(addr_member_name)) {
                                        if(!TextUtils.isEmpty(addr_tel2)) {
                                            ManageAllContactInfo.getInstance(context).setNumberToCRMNameHashMap(addr_tel2, addr_member_name, addr_member_company);
                                            DBManager.getInstance(context).insertOrUpdateUserName(addr_tel2, addr_member_name, addr_member_company, "crm");
                                        }
                                        if(!TextUtils.isEmpty(addr_tel1)) {
                                            ManageAllContactInfo.getInstance(context).setNumberToCRMNameHashMap(addr_tel1, addr_member_name, addr_member_company);
                                            DBManager.getInstance(context).insertOrUpdateUserName(addr_tel1, addr_member_name, addr_member_company, "crm");
                                        }
                                        if(!TextUtils.isEmpty(addr_tel)) {
                                            ManageAllContactInfo.getInstance(context).setNumberToCRMNameHashMap(addr_tel, addr_member_name, addr_member_company);
                                            DBManager.getInstance(context).insertOrUpdateUserName(addr_tel, addr_member_name, addr_member_company, "crm");
                                        }
                                        if(!TextUtils.isEmpty(addr_mobile)) {
                                            ManageAllContactInfo.getInstance(context).setNumberToCRMNameHashMap(addr_mobile, addr_member_name, addr_member_company);
                                            DBManager.getInstance(context).insertOrUpdateUserName(addr_mobile, addr_member_name, addr_member_company, "crm");
                                        }
                                        if(!TextUtils.isEmpty(customer_key)) {
                                            ManageAllContactInfo.getInstance(context).setNumberToCRMNameHashMap(customer_key, addr_member_name, addr_member_company);
                                            DBManager.getInstance(context).insertOrUpdateUserName(customer_key, addr_member_name, addr_member_company, "crm");
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }

                            jsonArray.length();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.d(TAG, "requestGetCRMUserNameForMobile notifyErrorResult");
            }
        });
    }

    /**
     * Posts one page request and turns the response into two RoomListInfo lists. The callback is
     * made once per response: with the server message on a non-200 code, with the generic error
     * string on an exception or transport error, and with (null, rooms, pinned) otherwise.
     * room_cnt is fixed at 100, which matches the isMoreRoom test below.
     */
    private void requestGetConsultTalkRoomList(final long baseLastUpdateTime, String consultSearchType, String serviceType,
                                               String statusType, String startDay, String endDay, String searchTxt,
                                               final GetConsultTalkRoomListCallback callback) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("company", COMPANY);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("base_last_update_time", baseLastUpdateTime);
            jsonObject.put("search_service_type", serviceType);
            jsonObject.put("search_main_type", consultSearchType);
            jsonObject.put("search_consult_status", statusType);
            jsonObject.put("search_startDay", startDay);
            jsonObject.put("search_endDay", endDay);
            jsonObject.put("search_txt", searchTxt);
            jsonObject.put("room_cnt", 100);
            // Sends the comma-joined pinned room ids stored by saveTopFixedRoomInShare, so the
            // server can return those rooms in top_fixed_room_list.
            jsonObject.put("top_fixed_rooms", SharedPreferenceManager.getTopFixedConsultTalkRoomList(context));
        } catch (Exception e) {
        }

        isMoreRoom = false;
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CONSULT_ROOM_LIST, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    List<RoomListInfo> roomList = new ArrayList<>();
                    List<RoomListInfo> topFixedRoomList = new ArrayList<>();
                    JSONObject resultObj = new JSONObject(result);
                    if(resultObj.getInt("code") == 200) {
                        JSONArray roomListArray = resultObj.getJSONArray("room_list");
                        for (int i = 0; i < roomListArray.length(); i++) {
                            // Entries that throw or parse to null are skipped, so roomList can be
                            // shorter than the array.
                            try {
                                JSONObject roomObj = roomListArray.getJSONObject(i);
                                RoomListInfo newRoomInfo = parsingConsultRoomInfo(roomObj);
                                if(newRoomInfo != null) {
                                    roomList.add(newRoomInfo);
                                }
                            } catch (Exception e) {
                                LogHelper.d(TAG, "requestGetConsultTalkRoomList err = " + e.getMessage());
                            }
                        }
                        // This counts the raw array, not the parsed rooms. Exactly 100 entries
                        // marks that more may exist even if some of them failed to parse; 99
                        // leaves isMoreRoom false.
                        if(roomListArray.length() == 100) {
                            isMoreRoom = true;
                        }

                        // getJSONArray throws when top_fixed_room_list is missing. The exception
                        // jumps to the outer catch, so the whole response is reported as the
                        // generic error even though room_list parsed.
                        JSONArray toppedRoomListArray = resultObj.getJSONArray("top_fixed_room_list");
                        for (int i = 0; i < toppedRoomListArray.length(); i++) {
                            try {
                                JSONObject roomObj = toppedRoomListArray.getJSONObject(i);
                                RoomListInfo newRoomInfo = parsingConsultRoomInfo(roomObj);
                                if(newRoomInfo != null) {
                                    // Pinned rooms are flagged explicitly, whatever
                                    // isFixedTopConsultTalkRoom returned during parsing.
                                    newRoomInfo.setTopFixedRoom(true);
                                    topFixedRoomList.add(newRoomInfo);
                                }
                            } catch (Exception e) {
                                LogHelper.d(TAG, "requestGetConsultTalkRoomList err = " + e.getMessage());
                            }
                        }
                    } else {
                        LogHelper.d(TAG, "requestGetConsultTalkRoomList code not 200");
                        // getString throws when "message" is missing, which also ends in the
                        // generic error below.
                        String errMsg = resultObj.getString("message");
                        callback.consultTalkRoomList(errMsg, null, null);
                        return;
                    }
                    callback.consultTalkRoomList(null, roomList, topFixedRoomList);
                    return;
                } catch (Exception e) {
                    LogHelper.d(TAG, "requestGetConsultTalkRoomList 오류발생");
                }

                // Reached only after an exception, because both other paths return early.
                callback.consultTalkRoomList(context.getString(R.string.common_error_happend), null, null);
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.d(TAG, "requestGetConsultTalkRoomList notifyErrorResult");
                callback.consultTalkRoomList(context.getString(R.string.common_error_happend), null, null);
            }
        });
    }

    /**
     * Returns the last regular room in RoomListInfo's natural order (its compareTo), or null when
     * only pinned rooms or none are stored. Its update time anchors the next normal page.
     */
    private RoomListInfo getLastConsultRoom() {
        List<RoomListInfo> sortRoomList = new ArrayList<>();

        for(String room_key : savedConsultRoomInfoMap.keySet()) {
            RoomListInfo roomInfo = savedConsultRoomInfoMap.get(room_key);
            if(!roomInfo.topFixedRoom) {
                sortRoomList.add(roomInfo);
            }
        }

        if(sortRoomList.size() == 0) {
            LogHelper.d(TAG, "getLastConsultRoom - now room empty");
            return null;
        }

        sortRoomList = sortConsultRoom(sortRoomList);
        return sortRoomList.get(sortRoomList.size() - 1);
    }

    /**
     * The first regular room in that order. subscribe_update_room compares its update time to
     * decide whether an unknown room joins the list.
     */
    private RoomListInfo getFirstConsultRoom() {
        List<RoomListInfo> sortRoomList = new ArrayList<>();

        for(String room_key : savedConsultRoomInfoMap.keySet()) {
            RoomListInfo roomInfo = savedConsultRoomInfoMap.get(room_key);
            if(!roomInfo.topFixedRoom) {
                sortRoomList.add(roomInfo);
            }
        }

        if(sortRoomList.size() == 0) {
            LogHelper.d(TAG, "getFirstConsultRoom - now room empty");
            return null;
        }

        sortRoomList = sortConsultRoom(sortRoomList);
        return sortRoomList.get(0);
    }

    /**
     * Builds a new list on each call, so the screen can hold it without seeing later map changes.
     * Pinned rooms are left out, and an empty result is returned as an empty list.
     */
    private List<RoomListInfo> getUIConsultRooms() {
        List<RoomListInfo> sortRoomList = new ArrayList<>();

        for(String room_key : savedConsultRoomInfoMap.keySet()) {
            RoomListInfo roomInfo = savedConsultRoomInfoMap.get(room_key);
            if(!roomInfo.topFixedRoom) {
                sortRoomList.add(roomInfo);
            }
        }

        if(sortRoomList.size() == 0) {
            LogHelper.d(TAG, "getUIConsultRooms - now room empty");
        } else {
            sortRoomList = sortConsultRoom(sortRoomList);
        }

        return sortRoomList;
    }

    /**
     * Unlike getUIConsultRooms, this keeps every entry of the search map, whatever its pinned
     * flag.
     */
    private List<RoomListInfo> getSearchResultUIConsultRooms() {
        List<RoomListInfo> sortRoomList = new ArrayList<>();

        for(String room_key : savedConsultSearchRoomInfoMap.keySet()) {
            RoomListInfo roomInfo = savedConsultSearchRoomInfoMap.get(room_key);
            sortRoomList.add(roomInfo);
        }

        if(sortRoomList.size() == 0) {
            LogHelper.d(TAG, "getSearchResultUIConsultRooms - now room empty");
        } else {
            sortRoomList = sortConsultRoom(sortRoomList);
        }

        return sortRoomList;
    }

    /**
     * Last search room in natural order, used as the anchor for the next search page. It returns
     * null when there are no search results.
     */
    private RoomListInfo getLastSearchConsultRoom() {
        List<RoomListInfo> sortRoomList = new ArrayList<>();

        for(String room_key : savedConsultSearchRoomInfoMap.keySet()) {
            RoomListInfo roomInfo = savedConsultSearchRoomInfoMap.get(room_key);
            sortRoomList.add(roomInfo);
        }

        if(sortRoomList.size() == 0) {
            LogHelper.d(TAG, "getLastConsultRoom - now room empty");
            return null;
        }

        sortRoomList = sortConsultRoom(sortRoomList);
        return sortRoomList.get(sortRoomList.size() - 1);
    }

    // 저장된 상담톡방 리스트에 존재하는 방인지 체크
    public boolean checkAllExistedPropertiesRoom(String room_key) {
        return savedConsultRoomInfoMap.containsKey(room_key);
    }

    /**
     * The main map is checked first, so a room stored in both maps returns its main-map object.
     */
    public RoomListInfo getConsultRoomInfo(String room_key) {
        if(savedConsultRoomInfoMap.containsKey(room_key)) {
            return savedConsultRoomInfoMap.get(room_key);
        }

        if(savedConsultSearchRoomInfoMap.containsKey(room_key)) {
            return savedConsultSearchRoomInfoMap.get(room_key);
        }

        return null;
    }

    /**
     * Sorts the given list in place with RoomListInfo.compareTo and returns the same list object.
     */
    private List<RoomListInfo> sortConsultRoom(List<RoomListInfo> sortList) {
        Collections.sort(sortList);
        return sortList;
    }

    /**
     * Builds a RoomListInfo from a live room object. It returns null when room_id or service_type
     * cannot be read; every other field falls back to a default, for example "unknown" room type,
     * "text" message type, empty strings, status 0 and expired_session false.
     */
    private RoomListInfo parsingConsultRoomInfo(ParseObject obj) {
        // 방 정보 Parsing
        RoomListInfo roomInfo = new RoomListInfo();

        try {
            roomInfo.setRoom_key(obj.getString("room_id"));
        } catch (Exception e) {
            return null;
        }
        try {
            roomInfo.setRoomType(obj.getString("room_type"));
        } catch (Exception e) {
            roomInfo.setRoomType("unknown");
        }

        try {
            String repNumber = obj.getString("rep_number");
            if(repNumber == null) repNumber = "";
            roomInfo.setRepNumber(repNumber);
        } catch (Exception e) {
            roomInfo.setRepNumber("");
        }

        try {
            String customerNumber = obj.getString("customer_number");
            if(customerNumber == null) customerNumber = "";
            roomInfo.set_customer_number(customerNumber);
        } catch (Exception e) {
            roomInfo.set_customer_number("");
        }

        try {
            roomInfo.setLast_update_msg(obj.getString("last_update_msg"));
        } catch (Exception e) {
            roomInfo.setLast_update_msg("");
        }
        try {
            roomInfo.setLastUpdateMsgtype(obj.getString("last_update_msg_type"));
        } catch (Exception e) {
            roomInfo.setLastUpdateMsgtype("text");
        }
        // A missing or unreadable update time becomes the current time. Epoch milliseconds do not
        // depend on the calendar's zone, so the UTC calendar here gives the same value as any
        // other.
        long lastMsgTime = 0;
        try {
            lastMsgTime = obj.getLong("last_update_time");
        } catch (Exception e) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lastMsgTime = cal.getTimeInMillis();
        }
        String last_msg_time = CommUtil.convertUTCtoLocalTime(lastMsgTime, 4);
        roomInfo.setLast_upate_time_long(lastMsgTime);
        roomInfo.setLast_update_time(last_msg_time);

        // 접속멤버 셋팅
        try {
            // members maps each member id to that member's unread count. The entry whose id equals
            // smsDN becomes the room's own unread count, which showTotalMyConsultTalkUnReadMsgCnt
            // adds up.
            JSONObject members = obj.getJSONObject("members");        // 접속 멤버 정보

            roomInfo.clearMembers();

            Iterator<String> keys = members.keys();
            while(keys.hasNext()) {
                String userid = keys.next();
                ChattingMemberInfo chatMemberInfo = new ChattingMemberInfo();
                chatMemberInfo.userid = userid;

                // A count that is not an integer is logged and counted as 0 for that member only.
                int msgCnt = 0;
                try {
                    msgCnt = members.getInt(userid);
                }catch(Exception ex) {
                    LogHelper.e(TAG, "error member getInt " + ex.getMessage());
                }

                chatMemberInfo.msg_cnt = msgCnt;
                // 알림표시용 상담톡 미확인 카운트 셋팅
                if(userid.equals(smsDN)) roomInfo.setMyUnreadMsgCnt(msgCnt);

                // 주소록 정보에서 User ID 와 매칭되는 사용자의 이름이 없는 경우 User ID 를 이름으로 사용
                String username = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(chatMemberInfo.userid);
                if(username == null) username = chatMemberInfo.userid;
                chatMemberInfo.username = username;
                chatMemberInfo.grade = "";
                roomInfo.addMember(chatMemberInfo);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingRoomInfo members = " + e.getMessage());
        }

        // The creation time comes from ParseUserManager's map. When the room id is missing there,
        // unboxing the null Long throws, and the time falls back to 10 seconds before the last
        // update, so 1,700,000,010,000 gives 1,700,000,000,000.
        long roomCreateTime = 0;
        try {
            roomCreateTime = (Long) ParseUserManager.getInstance().getConsultTalkRoomCreateHashMap().get(obj.getString("room_id"));
        } catch (Exception e) {
            roomCreateTime = lastMsgTime - 10000;
        }

        roomInfo.setCreatedRoomTime(roomCreateTime);

        // service_type is required because the list loaders compare it to pick the CRM lookup key.
        // The room is dropped even though the other fields were already parsed.
        try {
            roomInfo.service_type = obj.getString("service_type");
        } catch (Exception e) {
            return null;
        }

        try {
            roomInfo.ch_id = obj.getString("ch_id");
        } catch (Exception e) {
            roomInfo.ch_id = "";
        }

        try {
            roomInfo.customer_key = obj.getString("customer_key");
        } catch (Exception e) {
            roomInfo.customer_key = "";
        }

        try {
            roomInfo.counseling_status = obj.getInt("counseling_status");
        } catch (Exception e) {
            roomInfo.counseling_status = 0;
        }

        try {
            roomInfo.consultant = obj.getString("consultant");
        } catch (Exception e) {
            roomInfo.consultant = "";
        }

        try {
            roomInfo.memo = obj.getString("memo");
        } catch (Exception e) {
            roomInfo.memo = "";
        }

        // The pinned flag comes from the in-memory pinned list at parse time, not from the object.
        // For list responses that is the list as it stood before the response rebuilds it.
        roomInfo.setTopFixedRoom(isFixedTopConsultTalkRoom(roomInfo.room_key));
        try {
            roomInfo.expired_session = obj.getBoolean("expired_session");
        } catch (Exception e) {
            roomInfo.expired_session = false;
        }
        return roomInfo;
    }

    /**
     * The JSON counterpart used for HTTP room lists and MO room creation. org.json's getString and
     * getLong throw on absent keys, so each catch supplies the same defaults, and a missing
     * room_id or service_type gives null.
     */
    private RoomListInfo parsingConsultRoomInfo(JSONObject obj) {
        // 방 정보 Parsing
        RoomListInfo roomInfo = new RoomListInfo();

        try {
            roomInfo.setRoom_key(obj.getString("room_id"));
        } catch (Exception e) {
            return null;
        }
        try {
            roomInfo.setRoomType(obj.getString("room_type"));
        } catch (Exception e) {
            roomInfo.setRoomType("unknown");
        }

        try {
            String repNumber = obj.getString("rep_number");
            if(repNumber == null) repNumber = "";
            roomInfo.setRepNumber(repNumber);
        } catch (Exception e) {
            roomInfo.setRepNumber("");
        }

        try {
            String customerNumber = obj.getString("customer_number");
            if(customerNumber == null) customerNumber = "";
            roomInfo.set_customer_number(customerNumber);
        } catch (Exception e) {
            roomInfo.set_customer_number("");
        }

        try {
            roomInfo.setLast_update_msg(obj.getString("last_update_msg"));
        } catch (Exception e) {
            roomInfo.setLast_update_msg("");
        }
        try {
            roomInfo.setLastUpdateMsgtype(obj.getString("last_update_msg_type"));
        } catch (Exception e) {
            roomInfo.setLastUpdateMsgtype("text");
        }
        long lastMsgTime = 0;
        try {
            lastMsgTime = obj.getLong("last_update_time");
        } catch (Exception e) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lastMsgTime = cal.getTimeInMillis();
        }
        String last_msg_time = CommUtil.convertUTCtoLocalTime(lastMsgTime, 4);
        roomInfo.setLast_upate_time_long(lastMsgTime);
        roomInfo.setLast_update_time(last_msg_time);

        // 접속멤버 셋팅
        try {
            JSONObject members = obj.getJSONObject("members");        // 접속 멤버 정보

            roomInfo.clearMembers();

            Iterator<String> keys = members.keys();
            while(keys.hasNext()) {
                String userid = keys.next();
                ChattingMemberInfo chatMemberInfo = new ChattingMemberInfo();
                chatMemberInfo.userid = userid;

                int msgCnt = 0;
                try {
                    msgCnt = members.getInt(userid);
                }catch(Exception ex) {
                    LogHelper.e(TAG, "error member getInt " + ex.getMessage());
                }

                chatMemberInfo.msg_cnt = msgCnt;
                // 알림표시용 상담톡 미확인 카운트 셋팅
                if(userid.equals(smsDN)) roomInfo.setMyUnreadMsgCnt(msgCnt);

                // Unlike the live-object parser, this one has no fallback to the member id:
                // username is whatever getNameFromNumberToNameHashMap2 returns.
                String username = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap2(chatMemberInfo.userid);
                chatMemberInfo.username = username;
                chatMemberInfo.grade = "";
                roomInfo.addMember(chatMemberInfo);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingRoomInfo members = " + e.getMessage());
        }

        long roomCreateTime = 0;
        try {
            roomCreateTime = (Long) ParseUserManager.getInstance().getConsultTalkRoomCreateHashMap().get(obj.getString("room_id"));
        } catch (Exception e) {
            roomCreateTime = lastMsgTime - 10000;
        }

        roomInfo.setCreatedRoomTime(roomCreateTime);

        try {
            roomInfo.service_type = obj.getString("service_type");
        } catch (Exception e) {
            return null;
        }

        try {
            roomInfo.ch_id = obj.getString("ch_id");
        } catch (Exception e) {
            roomInfo.ch_id = "";
        }

        try {
            roomInfo.customer_key = obj.getString("customer_key");
        } catch (Exception e) {
            roomInfo.customer_key = "";
        }

        try {
            roomInfo.counseling_status = obj.getInt("counseling_status");
        } catch (Exception e) {
            roomInfo.counseling_status = 0;
        }

        try {
            roomInfo.consultant = obj.getString("consultant");
        } catch (Exception e) {
            roomInfo.consultant = "";
        }

        try {
            roomInfo.memo = obj.getString("memo");
        } catch (Exception e) {
            roomInfo.memo = "";
        }

        roomInfo.setTopFixedRoom(isFixedTopConsultTalkRoom(roomInfo.room_key));
        try {
            roomInfo.expired_session = obj.getBoolean("expired_session");
        } catch (Exception e) {
            roomInfo.expired_session = false;
        }
        return roomInfo;
    }

    /**
     * Adds up this user's unread count over the main map, pinned rooms included, and search-only
     * rooms excluded. Rooms with 2, 0 and 5 give 7, which is pushed to
     * CommUtil.addUnreadConsultTalkCnt and also returned.
     */
    public int showTotalMyConsultTalkUnReadMsgCnt() {
        int myConsultTalkUnReadMsgCnt = 0;
        for(String room_key : savedConsultRoomInfoMap.keySet()) {
            RoomListInfo room = savedConsultRoomInfoMap.get(room_key);
            myConsultTalkUnReadMsgCnt += room.getMyUnreadMsgCnt();
        }

        CommUtil.addUnreadConsultTalkCnt(context, myConsultTalkUnReadMsgCnt);
        return myConsultTalkUnReadMsgCnt;
    }

    /**
     * Stores each assigned service by service_id and makes sure each one has a room subscription.
     * The optional callback fires once on success, on any non-200 or parse failure, and on a
     * transport error, so it marks only that the request finished.
     */
    public void requestGetConsultTalkServiceAssign(final GetConsultTalkServiceAssign callback) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("company", COMPANY);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CONSULT_SERVICE_ASSIGN, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    if(resultObj.getInt("code") == 200) {
                        JSONArray serviceListJson = resultObj.getJSONArray("service_list");

                        for (int i = 0; i < serviceListJson.length(); i++) {
                            // A service missing any of the four fields is skipped, so it is
                            // neither stored nor subscribed, and the rest of the list is still
                            // processed.
                            try {
                                JSONObject obj = serviceListJson.getJSONObject(i);
                                ConsultTalkServiceInfo newServiceInfo = new ConsultTalkServiceInfo();
                                newServiceInfo.service_id = obj.getString("service_id");
                                newServiceInfo.service_name = obj.getString("service_name");
                                newServiceInfo.service_type = obj.getString("service_type");
                                newServiceInfo.recv_mobile_push = obj.getString("recv_mobile_push");

                                serviceAssignInfoMap.put(newServiceInfo.service_id, newServiceInfo);

                                checkConsultTalkRoomSubscribe(newServiceInfo.service_type, newServiceInfo.service_id);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "requestGetConsultTalkServiceAssign 오류발생");
                }
                if(callback != null) callback.consultTalkServiceAssign();
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.d(TAG, "requestGetConsultTalkServiceAssign notifyErrorResult");
                if(callback != null) callback.consultTalkServiceAssign();
            }
        });
    }

    /**
     * Callers tell the outcome apart by code and errMsg: 200 with a null message on success,
     * otherwise the server code or -1 with a message.
     */
    public void requestUpdateConsultTalkRecvPush(String recv_push, String service_id, final CommonResultNotifyCallback commonResultNotifyCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("recv_push", recv_push);
            jsonObject.put("service_id", service_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_CONSULT_TALK_PUSH, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if(code == 200) {
                        commonResultNotifyCallback.notifyResult(true, null, code);
                    } else {
                        String errMsg = resultObj.optString("message", context.getString(R.string.common_error_happend));
                        commonResultNotifyCallback.notifyResult(true, errMsg, code);
                    }
                } catch (Exception e) {
                    commonResultNotifyCallback.notifyResult(true, context.getString(R.string.common_error_happend), -1);
                }
            }

            @Override
            public void notifyErrorResult() {
                commonResultNotifyCallback.notifyResult(true, context.getString(R.string.common_error_happend), -1);
            }
        });
    }

    /**
     * Ensures one room subscription per service id. Repeating a service id, for example when the
     * service list is requested again, has no effect.
     */
    private void checkConsultTalkRoomSubscribe(String service_type, String service_id) {
        if(consultSubScribeQueryMap.containsKey(service_id)) {
            return;
        }

        subscribeConsultTalkRoom(service_id,
                (service_type.equals(CONSULT_TALK_KAKAO) || service_type.equals(CONSULT_TALK_NAVER) || service_type.equals(CONSULT_TALK_FACEBOOK) || service_type.equals(CONSULT_TALK_INSTAGRAM)) ? "ch_id" : "rep_number");
    }

    /**
     * Subscribes to MOA_ROOMS rows whose colName equals service_id and routes each event to a
     * handler. The query is stored afterwards so that unSubscribeConsultTalkAllRooms can release
     * it.
     */
    private void subscribeConsultTalkRoom(String service_id, String colName) {
        LogHelper.d(TAG, "subscribeConsultTalkRoom col_name = " + colName + "  ,service_id = " + service_id);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MOA_ROOMS");
        query.whereEqualTo(colName, service_id);

        ParseUserManager.getInstance().getParseLiveQueryClient().subscribe(query).handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, ParseObject object) {
                // Only UPDATE changes state. The other event handlers just log the room id.
                if(event == SubscriptionHandling.Event.UPDATE) {
                    subscribe_update_room(object);
                } else if(event == SubscriptionHandling.Event.ENTER) {
                    subscribe_enter_room(object);
                } else if(event == SubscriptionHandling.Event.CREATE) {
                    subscribe_create_room(object);
                } else if(event == SubscriptionHandling.Event.LEAVE) {
                    subscribe_delete_room(object);
                } else if(event == SubscriptionHandling.Event.DELETE) {
                    subscribe_leave_room(object);
                } else {
                    LogHelper.e(TAG, "un known event : " + event);
                }
            }
        });

        consultSubScribeQueryMap.put(service_id, query);
    }

    /**
     * Applies a changed room to the stored lists. The object is parsed again, the search copy is
     * replaced if search mode is on and the room is there, and then the main map is checked. A
     * known room is replaced in place. An unknown room is inserted when it is at least as recent
     * as the first regular room, or when there are no regular rooms.
     */
    private void subscribe_update_room(final ParseObject obj) {
        String roomKey = obj.getString("room_id");
        LogHelper.d(TAG, "[subscribe_update_room] roomKey = " + roomKey);

        RoomListInfo update_roomInfo = parsingConsultRoomInfo(obj);

        if(update_roomInfo == null) {
            LogHelper.e(TAG, "parsingConsultRoomInfo error");
            return;
        }

        // 검색창이 열려있는 상태인 경우 검색 리스트에서 방 정보 수정
        if(nowConsultRoomSearchScreen) {
            RoomListInfo s_roomInfo = savedConsultSearchRoomInfoMap.get(roomKey);

            // 검색 리스트에 기존 있는 방인 경우
            if (s_roomInfo != null) {
                //  저장된 방 정보 갱신
                savedConsultSearchRoomInfoMap.put(roomKey, update_roomInfo);
                if (consultTalkRoomCallback != null) {
                    List<RoomListInfo> ui_roomInfoList = getSearchResultUIConsultRooms();
                    consultTalkRoomCallback.notifyUpdateRoom(update_roomInfo, ui_roomInfoList);
                }
            }
        }

        // The main map is updated even during a search, so the normal list is current when the
        // user leaves search. The screen is only notified outside search mode.
        RoomListInfo originRoomInfo = savedConsultRoomInfoMap.get(roomKey);

        // 변경된 방이 저장된 방 리스트에 있는 경우,
        if(originRoomInfo != null) {
            //  저장된 방 정보 갱신
            savedConsultRoomInfoMap.put(roomKey, update_roomInfo);
            if(consultTalkRoomCallback != null && !nowConsultRoomSearchScreen) {
                // The pinned-list copy is replaced by room key only in this branch, which needs a
                // room callback and normal mode. Its position in the list does not change.
                if(update_roomInfo.topFixedRoom) {
                    updateTopFixedRoomInfo(update_roomInfo);
                }

                List<RoomListInfo> ui_roomInfoList = getUIConsultRooms();
                consultTalkRoomCallback.notifyUpdateRoom(update_roomInfo, ui_roomInfoList);
            }
            // 알림 표시(미확인한 상담톡 수)
            showTotalMyConsultTalkUnReadMsgCnt();
            return;
        }

        // 정렬된 방 리스트의 첫번째 방 시간보다 같거나 최신인 경우 기존 리스트에 삽입
        // 상단고정된 방 정보는 비교 대상에 포함 안시킴.
        RoomListInfo lastRoomInfo = getFirstConsultRoom();

        // 방 조회한 결과 없으면 첫번째 방으로 등록
        if(lastRoomInfo == null) {
            savedConsultRoomInfoMap.put(roomKey, update_roomInfo);
            if(consultTalkRoomCallback != null && !nowConsultRoomSearchScreen) {
                List<RoomListInfo> ui_roomInfoList = getUIConsultRooms();
                consultTalkRoomCallback.notifyNewRoom(ui_roomInfoList);
            }
            // 알림 표시(미확인한 상담톡 수)
            showTotalMyConsultTalkUnReadMsgCnt();
            return;
        }

        // Example: with the first regular room updated at 1,000 ms, an unknown room updated at
        // 1,200 or at 1,000 is inserted and the screen gets notifyNewRoom, while one updated at
        // 900 is only logged.
        if(lastRoomInfo.last_upate_time_long <= update_roomInfo.last_upate_time_long) {
            LogHelper.d(TAG, "fistRoomInfo.last_upate_time <= update_roomInfo.last_upate_time, so insert new room");
            savedConsultRoomInfoMap.put(roomKey, update_roomInfo);
            if(consultTalkRoomCallback != null && !nowConsultRoomSearchScreen) {
                List<RoomListInfo> ui_roomInfoList = getUIConsultRooms();
                consultTalkRoomCallback.notifyNewRoom(ui_roomInfoList);
            }
            // 알림 표시(미확인한 상담톡 수)
            showTotalMyConsultTalkUnReadMsgCnt();
        } else {
            LogHelper.d(TAG, "old room updated, but no insert to room map");
        }
    }

    /* ROOM Event Enter - 로그만 남김 */
    private void subscribe_enter_room(ParseObject obj) {
        String roomKey = obj.getString("room_id");
        LogHelper.d(TAG, "subscribe_enter_room roomKey = " + roomKey);
    }

    /* ROOM Event Create - 로그만 남김 */
    private void subscribe_create_room(ParseObject obj) {
        String roomKey = obj.getString("room_id");
        LogHelper.d(TAG, "subscribe_create_room roomKey = " + roomKey);
    }

    private void subscribe_delete_room(ParseObject obj) {
        String roomKey = obj.getString("room_id");
        LogHelper.d(TAG, "subscribe_delete_room roomKey = " + roomKey);
    }

    /* ROOM Event Leave - 로그만 남김 */
    private void subscribe_leave_room(ParseObject obj) {
        String roomKey = obj.getString("room_id");
        LogHelper.d(TAG, "subscribe_leave_room roomKey = " + roomKey);
    }

    /**
     * Releases only the room subscriptions. The chat message subscription is released by
     * unsubscribeConsultTalkMessage.
     */
    public void closeParse() {
        LogHelper.d(TAG, "closeParse");
        unSubscribeConsultTalkAllRooms();
    }

    /* 상담톡 ROOM Subscribe 해제 */
    private void unSubscribeConsultTalkAllRooms() {
        LogHelper.d(TAG, "unSubscribeAllRooms");

        // Each unsubscribe has its own try, so one failure does not stop the rest. The map entries
        // stay in place.
        for(String key : consultSubScribeQueryMap.keySet()) {
            try {
                ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(consultSubScribeQueryMap.get(key));
            } catch (Exception e) {
                LogHelper.e(TAG, "error unSubscribeConsultTalkAllRooms " + e.getMessage());
            }
        }
    }

    /**
     * Linear scan of the pinned list by room_key, so the cost grows with the number of pins.
     */
    public boolean isFixedTopConsultTalkRoom(String room_id) {
        for (int i=0; i<savedConsultTopFixedRoomList.size(); i++) {
            RoomListInfo fixedRoomInfo = savedConsultTopFixedRoomList.get(i);
            if(fixedRoomInfo.room_key.equals(room_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every pinned entry with this id while keeping the order of the others, then saves
     * the remaining ids. The same room objects in both maps lose their flag, so the next list
     * built from the maps shows them as regular rooms.
     */
    public void removeFixedTopConsultTalkRoom(String room_id) {
        List<RoomListInfo> keep_fixedRoomInfoList = new ArrayList<>();
        for (int i=0; i<savedConsultTopFixedRoomList.size(); i++) {
            RoomListInfo fixedRoomInfo = savedConsultTopFixedRoomList.get(i);
            if(!fixedRoomInfo.getRoom_key().equals(room_id)) {
                keep_fixedRoomInfoList.add(savedConsultTopFixedRoomList.get(i));
            }
        }

        savedConsultTopFixedRoomList.clear();
        savedConsultTopFixedRoomList.addAll(keep_fixedRoomInfoList);

        saveTopFixedRoomInShare();

        // view 갱신을 위해 메모리 Map 의 고정 표시 해제
        RoomListInfo originRoom = null;
        originRoom = savedConsultRoomInfoMap.get(room_id);
        if(originRoom != null) originRoom.topFixedRoom = false;

        originRoom = savedConsultSearchRoomInfoMap.get(room_id);
        if(originRoom != null) originRoom.topFixedRoom = false;
    }

    /**
     * A room that is already pinned is ignored, so pins cannot repeat. A new pin goes to the front
     * and is saved at once.
     */
    public void addFixedTopConsultTalkRoom(RoomListInfo fixedRoom) {
        if (!isFixedTopConsultTalkRoom(fixedRoom.room_key)) {
            fixedRoom.topFixedRoom = true;
            savedConsultTopFixedRoomList.add(0, fixedRoom);

            saveTopFixedRoomInShare();

            // view 갱신을 위해 메모리 Map 의 고정 표시 설정
            RoomListInfo originRoom = null;
            // The passed object and the objects in the maps may be different instances, so each of
            // them gets the flag separately.
            originRoom = savedConsultRoomInfoMap.get(fixedRoom.room_key);
            if(originRoom != null) originRoom.topFixedRoom = true;

            originRoom = savedConsultSearchRoomInfoMap.get(fixedRoom.room_key);
            if(originRoom != null) originRoom.topFixedRoom = true;
        }
    }

    /**
     * Rebuilds the pinned list with update_roomInfo in place of every entry that has the same key,
     * so positions keep their order.
     */
    private void updateTopFixedRoomInfo(RoomListInfo update_roomInfo) {
        List<RoomListInfo> keep_fixedRoomInfoList = new ArrayList<>();
        for (int i=0; i<savedConsultTopFixedRoomList.size(); i++) {
            RoomListInfo fixedRoomInfo = savedConsultTopFixedRoomList.get(i);
            if(fixedRoomInfo.getRoom_key().equals(update_roomInfo.room_key)) {
                keep_fixedRoomInfoList.add(update_roomInfo);
            } else {
                keep_fixedRoomInfoList.add(fixedRoomInfo);
            }
        }

        savedConsultTopFixedRoomList.clear();
        savedConsultTopFixedRoomList.addAll(keep_fixedRoomInfoList);
    }

    /**
     * The pinned order is kept. Pins ["r2","r1"] are stored as "r2,r1".
     */
    private void saveTopFixedRoomInShare() {
        List<String> keepFixedRoomList = new ArrayList<>();
        for (RoomListInfo fixedRoomInfo : savedConsultTopFixedRoomList) {
            keepFixedRoomList.add(fixedRoomInfo.room_key);
        }

        String joinStr = CommUtil.joinStr(",", keepFixedRoomList);
        SharedPreferenceManager.setTopFixedConsultTalkRoomList(context, joinStr);
    }

    /**
     * Sends the search results in search mode and the regular sorted rooms otherwise, without any
     * network request.
     */
    public void refreshConsultTalkRoomUI() {
        if(consultTalkRoomCallback != null) {
            if(nowConsultRoomSearchScreen) {
                List<RoomListInfo> ui_roomInfoList = getSearchResultUIConsultRooms();
                consultTalkRoomCallback.notifyRefreshRoom(ui_roomInfoList);
            } else {
                List<RoomListInfo> ui_roomInfoList = getUIConsultRooms();
                consultTalkRoomCallback.notifyRefreshRoom(ui_roomInfoList);
            }
        }
    }

    /**
     * Downloads the block list and rebuilds blockUserMap from it. Any response other than 200
     * keeps the old map. A malformed entry stops the loop through the outer catch, so entries
     * after it are missing.
     */
    public void requestConsultTalkBlockUserList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("company", COMPANY);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CONSULT_BLOCK_USER_LIST, jsonObject);
        httpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.optInt("code", -1);
                    if(code == 200) {
                        // 일단 기존 Map 모두 삭제함.
                        blockUserMap.clear();

                        JSONArray arr = json.getJSONArray("block_list");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            ConsultTalkBlockUserInfo newBlockUser = new ConsultTalkBlockUserInfo();
                            newBlockUser.idx = obj.getInt("idx");
                            newBlockUser.customer_key = obj.getString("customer_key");
                            newBlockUser.reg_date = obj.getString("reg_date");
                            newBlockUser.reg_user_id = obj.getString("reg_user_id");

                            blockUserMap.put(newBlockUser.customer_key, newBlockUser);
                        }
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "requestConsultTalkBlockUserList err = " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.d(TAG, "requestConsultTalkBlockUserList notifyErrorResult");
            }
        });
    }

    /**
     * The server answers a block request with the full updated block_list, and the local map is
     * rebuilt from it. The callback gets the response code, which is -1 when the body cannot be
     * parsed or the transport fails.
     */
    public void requestConsultTalkSetBlockUser(String customer_key, final SetBlockUserResultCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("company", COMPANY);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("customer_key", customer_key);
        } catch (Exception e) {
        }

        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_CONSULT_BLOCK_USER, jsonObject);
        httpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                int code = -1;
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", -1);
                    if(code == 200) {
                        // 일단 기존 Map 모두 삭제함.
                        blockUserMap.clear();

                        JSONArray arr = json.getJSONArray("block_list");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            ConsultTalkBlockUserInfo newBlockUser = new ConsultTalkBlockUserInfo();
                            newBlockUser.idx = obj.getInt("idx");
                            newBlockUser.customer_key = obj.getString("customer_key");
                            newBlockUser.reg_date = obj.getString("reg_date");
                            newBlockUser.reg_user_id = obj.getString("reg_user_id");

                            blockUserMap.put(newBlockUser.customer_key, newBlockUser);
                        }
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "requestConsultTalkBlockUserList err = " + e.getMessage());
                }

                // code keeps its value even if reading block_list throws after a 200, so the
                // callback can get 200 while the map holds only the entries read before the error.
                callback.notifyResult(code);
            }

            @Override
            public void notifyErrorResult() {
                callback.notifyResult(-1);
            }
        });
    }

    /**
     * Unblocks several customer keys in one request and rebuilds the map from the block_list
     * returned, in the same way as requestConsultTalkSetBlockUser.
     */
    public void requestConsultTalkDeleteBlockUser(String[] customer_keys, final SetBlockUserResultCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("company", COMPANY);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            JSONArray customerKeyArray = new JSONArray();
            for (String key : customer_keys) {
                customerKeyArray.put(key);
            }

            jsonObject.put("customer_key_array", customerKeyArray);
        } catch (Exception e) {
        }

        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_UNSET_CONSULT_BLOCK_USER, jsonObject);
        httpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                int code = -1;
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", -1);
                    if(code == 200) {
                        // 일단 기존 Map 모두 삭제함.
                        blockUserMap.clear();

                        JSONArray arr = json.getJSONArray("block_list");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            ConsultTalkBlockUserInfo newBlockUser = new ConsultTalkBlockUserInfo();
                            newBlockUser.idx = obj.getInt("idx");
                            newBlockUser.customer_key = obj.getString("customer_key");
                            newBlockUser.reg_date = obj.getString("reg_date");
                            newBlockUser.reg_user_id = obj.getString("reg_user_id");

                            blockUserMap.put(newBlockUser.customer_key, newBlockUser);
                        }
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "requestConsultTalkDeleteBlockUser err = " + e.getMessage());
                }

                callback.notifyResult(code);
            }

            @Override
            public void notifyErrorResult() {
                callback.notifyResult(-1);
            }
        });
    }

    /**
     * Asks the server for a backup of all rooms or of the given ones. The callback gets (true,
     * fileName) when the code is 200 and fileName is present, and (false, null) otherwise. A call
     * made while a backup is in flight returns without any callback.
     */
    public void requestConsultTalkBackupRoom(boolean isAllBackup, String[] room_keys, final BackupResultCallback callback) {
        if(isNowBackup) {
            LogHelper.d(TAG, "already requestConsultTalkBackupRoom");
            return;
        }

        isNowBackup = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("backupAll", isAllBackup);

            // room_ids is sent even when isAllBackup is true.
            JSONArray roomIds = new JSONArray();
            for (String room_id : room_keys) {
                roomIds.put(room_id);
            }
            jsonObject.put("room_ids", roomIds);
        } catch (Exception e) {
        }

        VolleyHttpRequest httpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONSULT_ROOM_BACKUP, jsonObject);
        httpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                isNowBackup = false;
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if(code == 200) {
                        String fileName = resultObj.getString("fileName");
                        callback.notifyResult(true, fileName);
                    } else {
                        callback.notifyResult(false, null);
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "requestConsultTalkBackupRoom err = " + e.getMessage());
                    callback.notifyResult(false, null);
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.d(TAG, "requestConsultTalkBackupRoom - notifyErrorResult");
                isNowBackup = false;
                callback.notifyResult(false, null);
            }
        });
    }

    /* 상담톡 방 모두 읽음 처리 API */
    public void requestSetAllReadConsultTalkRoom(final CommonResultNotifyCallback callback) {
        JSONObject httpRequestBody = new JSONObject();
        try {
            httpRequestBody.put("sms_dn", smsDN);
            httpRequestBody.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest iFallRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_ALL_READ_ROOM, httpRequestBody);
        iFallRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if(code == 200) {
                        for(String room_key : savedConsultRoomInfoMap.keySet()) {
                            savedConsultRoomInfoMap.get(room_key).setMyUnreadMsgCnt(0);
                        }
                        for(String room_key : savedConsultSearchRoomInfoMap.keySet()) {
                            savedConsultSearchRoomInfoMap.get(room_key).setMyUnreadMsgCnt(0);
                        }

                        // 알림 표시(미확인한 상담톡 수)
                        showTotalMyConsultTalkUnReadMsgCnt();
                        callback.notifyResult(true, null, code);
                    } else {
                        String errMsg = context.getString(R.string.common_error_happend);
                        callback.notifyResult(false, errMsg, code);
                    }
                } catch (Exception e) {
                    callback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
                }
            }

            @Override
            public void notifyErrorResult() {
                callback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
            }
        });
    }

    /**
     * Uses only the map from the last block-list response. It makes no request.
     */
    public boolean isConsultTalkBlockUser(String customer_key) {
        return blockUserMap.containsKey(customer_key);
    }

    /***************************************
     채팅방에서 사용할 관련 메서드들 시작
     ***************************************/
    public void initConsultTalkMessageValue() {
        this.mNoMoreUpperMsg = true;
        this.consultTalkChatCallback = null;
        this.mUpperKey = null;
        this.mDownKey = null;
        this.chatListInfoList.clear();
        this.searchUpDownList.clear();
        unsubscribeConsultTalkMessage();
    }

    /**
     * The field is cleared only after a successful unsubscribe, so a failed attempt keeps the
     * reference for the next call.
     */
    public void unsubscribeConsultTalkMessage() {
        if(messageSubscription != null) {
            try {
                ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(messageSubscription);
                messageSubscription = null;
            } catch (Exception e) {
                LogHelper.e(TAG, "error unsubscribeConsultTalkMessage " + e.getMessage());
            }
        }
    }

    public void setConsultTalkChatCallback(ConsultTalkChatCallback consultTalkChatCallback) {
        this.consultTalkChatCallback = consultTalkChatCallback;
    }

    /**
     * Records the open room and passes it to MessageNoticeService using the context given here,
     * not the stored one.
     */
    public void enterConsultTalkRoom(Context context, String roomKey) {
        if(roomKey == null) {
            roomKey = "";
        }

        currentConsultTalkEnterRoomKey = roomKey;
        MessageNoticeService.enterConsutlTalkRoom(context, roomKey);
    }

    public String getEnterConsultTalkRoom() {
        return currentConsultTalkEnterRoomKey;
    }

    /**
     * A null consultType returns every assigned service. Order follows HashMap iteration, so it is
     * not fixed.
     */
    public List<ConsultTalkServiceInfo> getConsultTalkAssignList(String consultType) {
        List<ConsultTalkServiceInfo> consultTalkList = new ArrayList<>();

        for (ConsultTalkServiceInfo consultTalkInfo : serviceAssignInfoMap.values()) {
            if(consultType == null) {
                consultTalkList.add(consultTalkInfo);
            } else if(consultTalkInfo.service_type.equals(consultType)){
                consultTalkList.add(consultTalkInfo);
            }
        }
        return consultTalkList;
    }

    /**
     * Both the type and the id must match. The first match in map order wins, and null is returned
     * when nothing matches.
     */
    public ConsultTalkServiceInfo getConsultTalkAssignInfo(String consultType, String service_id) {
        for (ConsultTalkServiceInfo consultTalkInfo : serviceAssignInfoMap.values()) {
            if(consultTalkInfo.service_type.equals(consultType) && consultTalkInfo.service_id.equals(service_id)){
                return consultTalkInfo;
            }
        }
        return null;
    }

    /************** 메시지 상하 페이징 처리 관련 메서드 시작 *****************/
    public void getFirstConsultTalkMsg(String roomKey) {
        LogHelper.d(TAG, "getFirstConsultTalkMsg = " + roomKey);

        if(roomKey == null) {
            LogHelper.e(TAG, "getFirstConsultTalkMsg roomKey is null");
            return;
        }

        this.chatListInfoList.clear();
        this.checkRequestMessageAction.clear();
        this.chatMessageKeySet.clear();
        this.mUpperKey = null;
        requestGetConsultTalkMessage(roomKey, 100, null, new GetCounsultTalkMsgCallback() {
            @Override
            public void notifyResult(String error, List<ChatMessagesInfo> msgList) {
                if (error != null) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    LogHelper.e(TAG, "requestGetConsultTalkMessage result error = " + error);
                    return;
                } else if (msgList.size() > 0) {
                    List<ChatMessagesInfo> updateReversList = new ArrayList<>(msgList.size());
                    // 수신한 메시지 순서가 최신 -> 과거 시간 순서이므로 reverse loop 돌려야함.
                    // mUpperKey 셋팅 위해 updateReversList 에서는 역순으로 저장됨.
                    for (int i = msgList.size() - 1; i >= 0; i--) {
                        ChatMessagesInfo info = msgList.get(i);
                        updateReversList.add(info);
                        chatMessageKeySet.add(info.getMessage_key());
                    }

                    // The count is taken after unparsable messages were dropped: 37 messages means
                    // there are no older pages, while exactly 100 allows one more request.
                    if (msgList.size() != 100) {
                        mNoMoreUpperMsg = true;
                    } else {
                        mNoMoreUpperMsg = false;
                    }

                    if(updateReversList.size() > 0) {
                        // Index 0 of the reversed list is the oldest message, so its createdAt
                        // becomes the anchor for the next older page.
                        mUpperKey = updateReversList.get(0).getCreatedAt();
                    }

                    // 메시지 시간선 포함한 리스트 삽입
                    List<ChatMessagesInfo> listInfoList = convertTimeCheckMessageList(updateReversList);
                    chatListInfoList.addAll(listInfoList);
                }

                if (consultTalkChatCallback != null) {
                    consultTalkChatCallback.notifyGetFirstConsultTalkMsg(chatListInfoList);
                }
            }
        });
    }

    /**
     * Requests the next 100 older messages. It returns false without a request when the room key
     * is null, no anchor exists, the last page was short, or this anchor was already requested,
     * and true once the request is sent.
     */
    public boolean getMoreConsultTalkMsg(String roomKey) {
        if(roomKey == null) {
            LogHelper.e(TAG, "getMoreConsultTalkMsg roomKey is null");
            return false;
        }

        if(mUpperKey == null) {
            LogHelper.e(TAG, "getMoreConsultTalkMsg mUpperKey is null");
            return false;
        }

        if(mNoMoreUpperMsg) {
            LogHelper.e(TAG, "getMoreConsultTalkMsg NO MORE UPPER MESSAGES");
            return false;
        }

        if(checkRequestMessageAction.contains(mUpperKey)) {
            LogHelper.e(TAG, "Already request upper message = " + mUpperKey);
            return false;
        }

        // The anchor is marked before the response arrives, so rapid scrolling cannot send the
        // same page twice.
        checkRequestMessageAction.add(mUpperKey);
        LogHelper.e(TAG, "getMoreConsultTalkMsg baseDownKey " + mUpperKey);
        requestGetConsultTalkMessage(roomKey, 100, mUpperKey, new GetCounsultTalkMsgCallback() {
            @Override
            public void notifyResult(String error, List<ChatMessagesInfo> msgList) {
                if (error != null) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    LogHelper.e(TAG, "getMoreConsultTalkMsg result error = " + error);
                } else if (msgList.size() > 0) {
                    List<ChatMessagesInfo> updateReversList = new ArrayList<>(msgList.size());
                    mUpperKey = null;
                    // 수신한 메시지 순서가 최신 -> 과거 시간 순서이므로 reverse loop 돌려야함.
                    // mUpperKey 셋팅 위해 updateReversList 에서는 역순으로 저장됨.
                    for (int i = msgList.size() - 1; i >= 0; i--) {
                        ChatMessagesInfo info = msgList.get(i);
                        updateReversList.add(info);
                        chatMessageKeySet.add(info.getMessage_key());
                    }

                    if (updateReversList.size() != 100) {
                        mNoMoreUpperMsg = true;
                    } else {
                        mNoMoreUpperMsg = false;
                    }

                    mUpperKey = updateReversList.get(0).getCreatedAt();

                    // 메시지 시간선 포함한 리스트 삽입
                    List<ChatMessagesInfo> listInfoList = convertTimeCheckMessageList(updateReversList);

                    // The older page with its time lines goes in front of the existing list. The
                    // existing list keeps its own leading time-line entry.
                    listInfoList.addAll(chatListInfoList);
                    chatListInfoList.clear();
                    chatListInfoList.addAll(listInfoList);

                    if (consultTalkChatCallback != null) {
                        consultTalkChatCallback.notifyMoreMsg(updateReversList.size());
                    }
                } else {
                    // An empty page leaves mUpperKey unchanged, and that key is already in
                    // checkRequestMessageAction, so later calls with it return false.
                    LogHelper.d(TAG, "getMoreConsultTalkMsg length is 0");
                    if (consultTalkChatCallback != null) {
                        consultTalkChatCallback.notifyMoreMsg(0);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Sets display flags on the given oldest-first messages and returns a new list with time
     * lines. In the first pass, consecutive messages from one sender in the same minute show the
     * sender only on the first and the time only on the last. The second pass adds a time line
     * before the first message and at each change of day. The input message objects are changed in
     * place.
     */
    public List<ChatMessagesInfo> convertTimeCheckMessageList(List<ChatMessagesInfo> msgList) {
        if (msgList == null || msgList.size() == 0) {
            LogHelper.d(TAG, "convertTimeCheckMessageList list size is 0");
            return new ArrayList<>();
        }
        // 시간 확인 및 사용자 이름 및 시간 표시함.
        for (int i = 0; i < msgList.size(); i++) {
            try {
                ChatMessagesInfo curInfo = msgList.get(i);
                if(i == 0) {
                    curInfo.setShowUserId(true);
                    curInfo.setShowChatTime(true);
                } else {
                    // Example: A 10:01, A 10:01, A 10:02, B 10:02. The first shows the name with
                    // its time hidden, the second hides the name and shows the time, and the third
                    // and fourth show both, because the minute or the sender changed.
                    ChatMessagesInfo preInfo = msgList.get(i - 1);
                    // 이전 메시지와 현재 메시지가 같은 사용자가 보낸 메시지이고,
                    if(preInfo.getFrom_user().equals(curInfo.getFrom_user())) {
                        // 이전 메시지와 현재 시간과 같은 시간(분) 인가?
                        if (checkConsultTalkMessageSameMINUTE(
                                preInfo.getTransaction_time(), curInfo.getTransaction_time())) {
                            // 같은 시간(분) 에 보낸 메시지 임을 의미
                            preInfo.setShowChatTime(false);
                            curInfo.setShowUserId(false);
                            curInfo.setShowChatTime(true);
                        } else {
                            // 같은 사용자가 보냈지만 다른 시간(분) 에 보낸 메시지 표시
                            curInfo.setShowUserId(true);
                            curInfo.setShowChatTime(true);
                        }
                    } else {
                        // 다른 사용자가 보냈다면 사용자 표시하고 시간도 표시(normal case)
                        curInfo.setShowUserId(true);
                        curInfo.setShowChatTime(true);
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "Error convertTimeCheckMessageList = " + e.getMessage());
            }
        }

        // 메시지 시간선 포함한 리스트 반환
        List<ChatMessagesInfo> listInfoList = new ArrayList<>();
        for (int i = 0; i < msgList.size(); i++) {
            ChatMessagesInfo info = msgList.get(i);
            if (i == 0) {
                listInfoList.add(createConsultTalkTimeLine(info.getTransaction_time()));
                listInfoList.add(info);
                continue;
            }

            // Example: messages at 23:59 on one day and 00:01 on the next get a time line between
            // them.
            if(!checkConsultTalkMessageSameDAY(msgList.get(i - 1).getTransaction_time(), info.getTransaction_time())) {
                listInfoList.add(createConsultTalkTimeLine(info.getTransaction_time()));
            }
            listInfoList.add(info);
        }

        return listInfoList;
    }

    /**
     * A time line holds only its flag and a time. Its missing message key is how updateMessage
     * tells it apart from a message.
     */
    private ChatMessagesInfo createConsultTalkTimeLine(long millisecTime) {
        ChatMessagesInfo info = new ChatMessagesInfo();
        info.setIs_TimeLine(true);
        info.setTransaction_time(millisecTime);
        return info;
    }

    /**
     * Compares year, month and day in the device's default time zone, so two instants can fall on
     * the same day or on different days depending on the device zone.
     */
    public boolean checkConsultTalkMessageSameDAY(long t1, long t2) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t1);
        int day1 = cal.get(Calendar.DAY_OF_MONTH);
        int month1 = cal.get(Calendar.MONTH);
        int year1 = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(t2);
        int day2 = cal.get(Calendar.DAY_OF_MONTH);
        int month2 = cal.get(Calendar.MONTH);
        int year2 = cal.get(Calendar.YEAR);

        if (day1 == day2 && month1 == month2 && year1 == year2) {
            return true;
        }
        return false;
    }
    /************** 메시지 상하 페이징 처리 관련 메서드 끝 *****************/
    private boolean checkConsultTalkMessageSameMINUTE(long t1, long t2) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t1);
        int minute1 = cal.get(Calendar.MINUTE);
        int hour1 = cal.get(Calendar.HOUR_OF_DAY);
        int day1 = cal.get(Calendar.DAY_OF_MONTH);
        int month1 = cal.get(Calendar.MONTH);
        int year1 = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(t2);
        int minute2 = cal.get(Calendar.MINUTE);
        int hour2 = cal.get(Calendar.HOUR_OF_DAY);
        int day2 = cal.get(Calendar.DAY_OF_MONTH);
        int month2 = cal.get(Calendar.MONTH);
        int year2 = cal.get(Calendar.YEAR);

        if (minute1 == minute2 && hour1 == hour2 && day1 == day2 && month1 == month2 && year1 == year2) {
            return true;
        }
        return false;
    }

    /**
     * Fetches msgCount messages of a room, anchored at baseTime when one is given. Messages that
     * fail parsing are dropped. The callback gets (null, list) on 200 and (message, null)
     * otherwise, so callers read msgList only when error is null.
     */
    private void requestGetConsultTalkMessage(final String roomKey, int msgCount, String baseTime, final GetCounsultTalkMsgCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            jsonObject.put("room_id", roomKey);
            jsonObject.put("msg_cnt", msgCount);
            // 첫 메시지 가져오기 위해 baseTime 을 넣지 않는다.
            if(!TextUtils.isEmpty(baseTime)) {
                jsonObject.put("base_time", baseTime);
            }
            LogHelper.d(TAG, "requestGetConsultTalkMessage room_id = " + roomKey + ", msg_cnt = " + msgCount + ", base_time = " + baseTime);
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CONSULT_TALK_MESSAGE, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    List<ChatMessagesInfo> msgList = new ArrayList<>();
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if(code == 200) {
                        JSONArray chatListJson = resultObj.getJSONArray("message_list");
                        for (int i = 0; i < chatListJson.length(); i++) {
                            JSONObject obj = chatListJson.getJSONObject(i);
                            ChatMessagesInfo newInfo = parsingConsultTalkMessageData(obj);
                            if(newInfo != null) msgList.add(newInfo);
                        }

                        callback.notifyResult(null, msgList);
                    } else {
                        String errMsg = resultObj.optString("message", context.getString(R.string.common_error_happend));
                        callback.notifyResult(errMsg, null);
                    }
                } catch (Exception e) {
                    callback.notifyResult(context.getString(R.string.common_error_happend), null);
                }
            }

            @Override
            public void notifyErrorResult() {
                callback.notifyResult(context.getString(R.string.common_error_happend), null);
            }
        });
    }

    /**
     * Converts a live message object. createdAt is rebuilt with Joda from the object's creation
     * time in UTC, so it has the string form that mUpperKey stores. Any exception outside the
     * attachment loop gives null, and the caller skips that message.
     */
    private ChatMessagesInfo parsingConsultTalkMessageData(ParseObject obj) {
        try {
            ChatMessagesInfo info = new ChatMessagesInfo();
            info.setMessage_key(obj.getObjectId());
            info.setRoom_key(obj.getString("room_id"));
            info.setServiceType(obj.getString("service_type"));
            String fromUser = obj.getString("from_user");
            info.setFrom_user(fromUser);
            info.setIs_me((fromUser.equals(smsDN) ? 1 : 0));
            if(fromUser.equals("admin")) info.setAdminMsg(true);

            if(obj.has("message")) info.setMessage(obj.getString("message"));
            if(obj.has("message_type")) {
                info.setMessage_type(obj.getString("message_type"));
            } else {
                info.setMessage_type("text");
            }

            long msgCreateTime = obj.getCreatedAt().getTime();
            info.setTransaction_time(msgCreateTime);

            DateTime dateTime = new DateTime(msgCreateTime, DateTimeZone.UTC);
            info.setCreatedAt(dateTime.toString());

            if(obj.has("from_customer")) info.setFromCustomer(obj.getBoolean("from_customer"));
            else info.setFromCustomer(false);

            if(obj.has("client_key")) info.setClient_key(obj.getString("client_key"));
            else info.setClient_key("");

            ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfos = new ArrayList<>();
            // MMS 첨부파일 정보
            for (int i = 1; i <= 10; i++) {
                String COL_NAME = "message_attach" + i;
                try {
                    JSONObject file_obj = obj.getJSONObject(COL_NAME);
                    if (file_obj != null) {
                        ChatMessagesInfo.MMSAttachInfo attachFileInfo = new ChatMessagesInfo.MMSAttachInfo();
                        attachFileInfo.origin_name = file_obj.getString("origin_name");
                        attachFileInfo.upload_path = file_obj.getString("upload_path");
                        attachFileInfo.upload_file = file_obj.getString("upload_file");
                        attachFileInfo.type = file_obj.getString("type");
                        if(file_obj.has("file_size")) attachFileInfo.file_size = file_obj.getInt("file_size");
                        mmsAttachInfos.add(attachFileInfo);
                    }
                } catch (Exception e) {
                }
            }
            info.setMmsAttachInfos(mmsAttachInfos);

            String sent_number = obj.has("callback_no") ? obj.getString("callback_no") : "";
            info.setSmsChangedSendNumber(sent_number);

            if(!info.from_customer) {
                // 내부 사용자 전송인 경우 성공/실패 정보 확인해야함.
                if(obj.has("to_user_cnt")) info.setTo_user_cnt(obj.getInt("to_user_cnt"));
                if(obj.has("send_success_cnt")) info.setSend_success_cnt(obj.getInt("send_success_cnt"));
                // -1 means send_fail_cnt was absent. A finished send is marked failed only when
                // the count is above 0, so absent or 0 leaves the failure flag unset.
                int failCnt = -1;
                if(obj.has("send_fail_cnt")) {
                    failCnt = obj.getInt("send_fail_cnt");
                    info.setSend_fail_cnt(failCnt);
                }
                if(obj.has("to_user_confirm")) {
                    JSONArray toUserConfirmList = obj.getJSONArray("to_user_confirm");
                    for (int j = 0; j < toUserConfirmList.length(); j++) {
                        info.addTo_user_confirm(toUserConfirmList.getString(j));
                    }
                }

                // 전송중인지 아닌지 구분
                boolean isSendFinish = false;
                if(obj.has("send_finish")) isSendFinish = obj.getBoolean("send_finish");
                if(isSendFinish) {
                    if(failCnt > 0) {
                        info.setSendFail(true);
                    }
                    info.setSendFinish(true);
                } else {
                    info.setSendFinish(false);
                }
            } else {
                info.setSendFinish(true);
            }
            return info;
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingConsultTalkMessageData = " + e.getMessage());
            return null;
        }
    }

    /**
     * The HTTP counterpart. The key comes from "_id" and the time from the "_created_at" string,
     * which Joda parses into epoch milliseconds. The same string is kept as createdAt and can
     * become mUpperKey. A missing required field gives null.
     */
    private ChatMessagesInfo parsingConsultTalkMessageData(JSONObject obj) {
        try {
            ChatMessagesInfo info = new ChatMessagesInfo();
            info.setMessage_key(obj.getString("_id"));
            info.setRoom_key(obj.getString("room_id"));
            info.setServiceType(obj.getString("service_type"));
            String fromUser = obj.getString("from_user");
            info.setFrom_user(fromUser);
            info.setIs_me((fromUser.equals(smsDN) ? 1 : 0));
            if(fromUser.equals("admin")) info.setAdminMsg(true);

            if(obj.has("message")) info.setMessage(obj.getString("message"));
            if(obj.has("message_type")) {
                info.setMessage_type(obj.getString("message_type"));
            } else {
                info.setMessage_type("text");
            }

            String createAtString = obj.getString("_created_at");
            info.setCreatedAt(createAtString);

            DateTime dateTime = new DateTime(createAtString);
            long createTime = dateTime.getMillis();
            info.setTransaction_time(createTime);

            if(obj.has("from_customer")) info.setFromCustomer(obj.getBoolean("from_customer"));
            else info.setFromCustomer(false);

            if(obj.has("client_key")) info.setClient_key(obj.getString("client_key"));
            else info.setClient_key("");

            ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfos = new ArrayList<>();
            // MMS 첨부파일 정보
            for (int i = 1; i <= 10; i++) {
                String COL_NAME = "message_attach" + i;
                try {
                    JSONObject file_obj = obj.getJSONObject(COL_NAME);
                    if (file_obj != null) {
                        ChatMessagesInfo.MMSAttachInfo attachFileInfo = new ChatMessagesInfo.MMSAttachInfo();
                        attachFileInfo.origin_name = file_obj.getString("origin_name");
                        attachFileInfo.upload_path = file_obj.getString("upload_path");
                        attachFileInfo.upload_file = file_obj.getString("upload_file");
                        attachFileInfo.type = file_obj.getString("type");
                        if(file_obj.has("file_size")) attachFileInfo.file_size = file_obj.getInt("file_size");
                        mmsAttachInfos.add(attachFileInfo);
                    }
                } catch (Exception e) {
                }
            }
            info.setMmsAttachInfos(mmsAttachInfos);

            String sent_number = obj.has("callback_no") ? obj.getString("callback_no") : "";
            info.setSmsChangedSendNumber(sent_number);

            if(!info.from_customer) {
                // 내부 사용자 전송인 경우 성공/실패 정보 확인해야함.
                if(obj.has("to_user_cnt")) info.setTo_user_cnt(obj.getInt("to_user_cnt"));
                if(obj.has("send_success_cnt")) info.setSend_success_cnt(obj.getInt("send_success_cnt"));
                int failCnt = -1;
                if(obj.has("send_fail_cnt")) {
                    failCnt = obj.getInt("send_fail_cnt");
                    info.setSend_fail_cnt(failCnt);
                }
                if(obj.has("to_user_confirm")) {
                    JSONArray toUserConfirmList = obj.getJSONArray("to_user_confirm");
                    for (int j = 0; j < toUserConfirmList.length(); j++) {
                        info.addTo_user_confirm(toUserConfirmList.getString(j));
                    }
                }

                // 전송중인지 아닌지 구분
                boolean isSendFinish = false;
                if(obj.has("send_finish")) isSendFinish = obj.getBoolean("send_finish");
                if(isSendFinish) {
                    if(failCnt > 0) {
                        info.setSendFail(true);
                    }
                    info.setSendFinish(true);
                } else {
                    info.setSendFinish(false);
                }
            } else {
                info.setSendFinish(true);
            }
            return info;
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingConsultTalkMessageData = " + e.getMessage());
            return null;
        }
    }

    // 상담톡 status 변경 API
    public void requestChangeConsultTalkCounselStatus(String room_id, String status_type, String rep_or_ch_id, final CommonResultNotifyCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("status", status_type);
            jsonObject.put("rep_or_ch_id", rep_or_ch_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CHANGE_CONSULT_TALK_COUNSEL_STATUS, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if(code == 200) {
                        callback.notifyResult(true, null, code);
                    } else {
                        String errMsg = resultObj.optString("message", context.getString(R.string.common_error_happend));
                        callback.notifyResult(false, errMsg, code);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "err requestChangeConsultTalkCounselStatus = " + e.getMessage());
                    callback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "notifyErrorResult requestChangeConsultTalkCounselStatus");
                callback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
            }
        });
    }

    /**
     * Reports messages as read by this user's number. msg_keys is left out when the list is null
     * or empty. The response and any error are ignored.
     */
    public void requestConfirmMyConsultTalkMsg(final String room_id, List<String> msgKeyList) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("user_number", smsDN);
            jsonObject.put("room_id", room_id);
            if(msgKeyList != null && !msgKeyList.isEmpty()) {
                JSONArray msgKeyArray = new JSONArray();
                for (String msgKey : msgKeyList) {
                    msgKeyArray.put(msgKey);
                }
                jsonObject.put("msg_keys", msgKeyArray);
            }
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONSULT_TALK_CONFIRM_MESSAGE, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Replaces any earlier message subscription with one on MOA_Messages for this room, so only
     * the open room sends live events. CREATE appends through insertNewConsultTalkMessage, UPDATE
     * replaces only messages whose key was already seen, and LEAVE is only logged.
     */
    public void consultTalkSetMessagesListen(String roomKey) {
        LogHelper.d(TAG, "consultTalkSetMessagesListen roomKey = " + roomKey);
        unsubscribeConsultTalkMessage();

        messageSubscription = ParseQuery.getQuery("MOA_Messages");
        messageSubscription.whereEqualTo("room_id", roomKey);
        ParseUserManager.getInstance().getParseLiveQueryClient().subscribe(messageSubscription).handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, ParseObject object) {
                if (event == SubscriptionHandling.Event.CREATE) {
                    LogHelper.d(TAG, "[message] onEvents CREATE = " + object.getObjectId());
                    insertNewConsultTalkMessage(object);
                } else if (event == SubscriptionHandling.Event.UPDATE) {
                    LogHelper.d(TAG, "[message] onEvents UPDATE = " + object.getObjectId());
                    if(chatMessageKeySet.contains(object.getObjectId())) {
                        ChatMessagesInfo newInfo = parsingConsultTalkMessageData(object);
                        updateMessage(newInfo);
                    } else {
                        LogHelper.e(TAG, "old message updated.., so just return");
                    }
                } else if (event == SubscriptionHandling.Event.LEAVE) {
                    LogHelper.d(TAG, "[message] onEvents LEAVE = " + object.getObjectId());
                }
            }
        });
    }

    /**
     * Records the key before appending, so later UPDATE events for this message are applied.
     */
    private void insertNewConsultTalkMessage(final ParseObject obj) {
        try {
            LogHelper.d(TAG, "insertNewConsultTalkMessage new message");
            ChatMessagesInfo newInfo = parsingConsultTalkMessageData(obj);
            if(newInfo == null) {
                LogHelper.e(TAG, "Error insertNewConsultTalkMessage is null");
                return;
            }
            chatMessageKeySet.add(newInfo.getMessage_key());
            addNewConsultTalkMsg(newInfo, true);
        } catch (Exception e) {
            LogHelper.e(TAG, "error insertNewConsultTalkMessage " + e.getMessage());
        }
    }

    /**
     * Appends one message and keeps the display rules of convertTimeCheckMessageList. The list
     * always ends with a real message, because every path that adds a time line then adds a
     * message, so lastInfo is never a time line. fromParseMsg is false for local placeholders and
     * true for server copies.
     */
    private void addNewConsultTalkMsg(ChatMessagesInfo addOne, boolean fromParseMsg) {
        LogHelper.d(TAG, "addNewConsultTalkMsg fromParseMsg[" + fromParseMsg + "],  addOne[" +  addOne.getMessage_key() + "]");
        // 상담톡 채팅방 메시지 리스트가 비어있는 경우
        if(chatListInfoList.size() == 0) {
            LogHelper.d(TAG, "Chat message list empty. so insert first msg");
            ChatMessagesInfo timeLineInfo = createConsultTalkTimeLine(addOne.getTransaction_time());
            chatListInfoList.add(timeLineInfo);
            addOne.setShowUserId(true);
            addOne.setShowChatTime(true);
            chatListInfoList.add(addOne);

            if (consultTalkChatCallback != null) consultTalkChatCallback.notifyAddNewMsg(addOne);
        } else {
            // 내가 보낸 메시지가 parse 에서 들어온 경우
            // clientKey 를 비교해서 전송 전 표시된 메시지를 update 처리함.
            if(fromParseMsg && addOne.getIs_me() == 1) {
                // The server copy of the user's own message replaces the placeholder that has the
                // same client key, searching from the newest entry. It keeps the placeholder's
                // display flags and does not append, so the message is not shown twice.
                for(int i=chatListInfoList.size()-1; i>=0; i--) {
                    if(TextUtils.equals(chatListInfoList.get(i).getClient_key(), addOne.getClient_key())) {
                        LogHelper.d(TAG, "update pre send message...");
                        addOne.setShowUserId(chatListInfoList.get(i).getShowUserId());
                        addOne.setShowChatTime(chatListInfoList.get(i).getShowChatTime());
                        chatListInfoList.set(i, addOne);

                        if (consultTalkChatCallback != null) consultTalkChatCallback.notifyUpdateMyPreSendMsg(addOne);
                        return;
                    }
                }
            }

            // 일반적인 Insert 진행
            ChatMessagesInfo lastInfo = chatListInfoList.get(chatListInfoList.size() - 1);
            if(!checkConsultTalkMessageSameDAY(lastInfo.getTransaction_time() , addOne.getTransaction_time())) {
                ChatMessagesInfo timeLineInfo = createConsultTalkTimeLine(addOne.getTransaction_time());
                chatListInfoList.add(timeLineInfo);
            }

            // 이전 메시지와 현재 메시지가 같은 사용자가 보낸 메시지이고,
            if(lastInfo.getFrom_user().equals(addOne.getFrom_user())) {
                // 이전 메시지와 현재 시간과 같은 시간(분) 인가?
                if (checkConsultTalkMessageSameMINUTE(
                        lastInfo.getTransaction_time(), addOne.getTransaction_time())) {
                    // 같은 시간(분) 에 보낸 메시지 임을 의미
                    lastInfo.setShowChatTime(false);
                    if (consultTalkChatCallback != null) consultTalkChatCallback.notifyUpdateMsg(lastInfo);

                    addOne.setShowUserId(false);
                    addOne.setShowChatTime(true);
                } else {
                    // 같은 사용자가 보냈지만 다른 시간(분) 에 보낸 메시지 표시
                    addOne.setShowUserId(true);
                    addOne.setShowChatTime(true);
                }
            } else {
                // 다른 사용자가 보냈다면 사용자 표시하고 시간도 표시(normal case)
                addOne.setShowUserId(true);
                addOne.setShowChatTime(true);
            }

            chatListInfoList.add(addOne);
            if (consultTalkChatCallback != null) consultTalkChatCallback.notifyAddNewMsg(addOne);
        }
    }

    /**
     * Replaces the newest entry with the same message key and keeps its sender and time display
     * flags, so grouping does not change. Entries without a key, such as time lines, are skipped,
     * and an unknown key changes nothing.
     */
    private void updateMessage(ChatMessagesInfo newInfo) {
        String objectKey = newInfo.getMessage_key();
        for (int i=chatListInfoList.size()-1; i>=0; i--) {
            if(chatListInfoList.get(i).getMessage_key() == null) {
                continue;
            }
            if(chatListInfoList.get(i).getMessage_key().equals(objectKey)) {
                ChatMessagesInfo originMsg = chatListInfoList.get(i);
                // user id, 시간 표출 유무는 유지
                newInfo.setShowUserId(originMsg.getShowUserId());
                newInfo.setShowChatTime(originMsg.getShowChatTime());
                chatListInfoList.set(i, newInfo);

                if (consultTalkChatCallback != null) {
                    consultTalkChatCallback.notifyUpdateMsg(newInfo);
                }
                break;
            }
        }
    }

    // MO SMS 방 생성 API
    // MO 문자 잔액 확인 후 방 생성 요청
    public void requestCreateMOSMSRoom(final String room_id, final boolean isMultiple, final String rep_number,
                                        final String customer_number, final RequestCreateMOSMSRoomCallback callback) {
        try {
            //  MO 문자 잔액 확인
            requestCheckMoSmsCount(context, smsDN, "SMS").done(new DoneCallback<Integer>() {
                @Override
                public void onDone(Integer result) {
                    if(result == 0){
                        callback.notifyResult(402, null);
                    } else if(result > 0) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("from_user", smsDN);
                            jsonObject.put("to_user", customer_number);
                            jsonObject.put("rep_number", rep_number);
                            jsonObject.put("company", COMPANY);
                            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

                            // 이미 생성된 방이면 방 아이디 전달
                            if(!TextUtils.isEmpty(room_id)) {
                                jsonObject.put("room_id", room_id);
                            }
                        } catch (Exception e) {
                        }

                        // isMultiple selects which request id is used. Both build the same body.
                        int requestApi = isMultiple ? 2212 : 2202;

                        VolleyHttpRequest request = new VolleyHttpRequest(requestApi, jsonObject);
                        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                            @Override
                            public void notifyResult(String result) {
                                try {
                                    JSONObject resultObj = new JSONObject(result);
                                    int code = resultObj.optInt("code", -1);
                                    if(code == 200) {
                                        JSONObject roomInfoJson = resultObj.getJSONObject("roomInfo");
                                        // The room may parse to null, and the callback then gets
                                        // (null, null).
                                        RoomListInfo newRoom = parsingConsultRoomInfo(roomInfoJson);

                                        callback.notifyResult(null, newRoom);
                                    } else {
                                        callback.notifyResult(code, null);
                                    }
                                } catch (Exception e) {
                                    LogHelper.d(TAG, "err requestCreateMOSMSRoom = " + e.getMessage());
                                    callback.notifyResult(-1, null);
                                }
                            }

                            @Override
                            public void notifyErrorResult() {
                                LogHelper.d(TAG, "notifyErrorResult requestCreateMOSMSRoom");
                                callback.notifyResult(-1, null);
                            }
                        });
                    }
                }
            }).fail(new FailCallback<Integer>() {
                @Override
                public void onFail(Integer result) {
                    callback.notifyResult(result, null);
                }
            });
        } catch (Exception e) {
            callback.notifyResult(-1, null);
        }
    }

    // MO 문자 잔액(사용 가능량) 조회 - deferred 를 이용한 처리
    // 선불 사용자가 아니면 바로 9999 로 resolve 함.
    public static Promise<Integer, Integer, String> requestCheckMoSmsCount(Context context, String from_user, String type) {
        final Deferred deferred = new DeferredObject();
        Promise promise = deferred.promise();
        if(!SmsUtil.isPrepaidUser(context)) {
            // deferred resolve
            deferred.resolve(9999);
            return promise;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from_user", from_user);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("type", type);
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(2409, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    resultObj.optString("result", context.getString(R.string.common_error_happend));
                    if(code == 200) {
                        int usableDuration = resultObj.optInt("usable_duration", 0);
                        deferred.resolve(usableDuration);
                    } else {
                        deferred.reject(code);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error requestCheckMoSmsCount " + e.getMessage());
                    deferred.reject(-1);
                }
            }

            @Override
            public void notifyErrorResult() {
                deferred.reject(-1);
            }
        });

        return promise;
    }

    // MMS 전송시 첨부파일 전송을 위한 메서드 - deferred 를 이용한 처리
    public static void uploadAttachFileForMMS(final Context context,
                                              final ArrayList<WorkingMessage> attachFileInfos,
                                              final AttachFileUploadCallback attachFileUploadCallback) {
        LogHelper.d(TAG, "uploadAttachFileForMMS");
        List<Promise<ChatMessagesInfo.MMSAttachInfo, String, String>> chainPromise = new ArrayList<>();
        for (int i = 0; i < attachFileInfos.size(); i++) {
            WorkingMessage workingMessage = attachFileInfos.get(i);
            String newFileName = ChatUtils.makeDestFileName(context, workingMessage.mOriginFileName, i);
            // 첨부 타입 1 = 이미지
            if (workingMessage.mAttachmentType == 1) {
                chainPromise.add(uploadAttachImageAtOnce(workingMessage, newFileName, "mms/"));
            } else {
                chainPromise.add(uploadAttachFiles(workingMessage, newFileName, "mms/"));
            }
        }
        new DefaultDeferredManager().when(chainPromise).done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                List<ChatMessagesInfo.MMSAttachInfo> uploadFileList = new ArrayList<>();
                for (int i = 0; i < multipleResults.size(); i++) {
                    // MultipleResults follows the order in which the promises were added, so
                    // uploadFileList matches the order of attachFileInfos.
                    ChatMessagesInfo.MMSAttachInfo newInfo = (ChatMessagesInfo.MMSAttachInfo) multipleResults.get(i).getValue();
                    uploadFileList.add(newInfo);
                    LogHelper.d(TAG, "uploadAttachFileForMMS success uploadInfo = " + newInfo.upload_path);
                }
                attachFileUploadCallback.notifyResult(null, uploadFileList);
            }
        }).fail(new FailCallback<OneReject<?>>() {
            @Override
            public void onFail(OneReject<?> oneReject) {
                // Every upload promise rejects with a String, which makes this cast hold. An empty
                // message is replaced with "unknown error".
                String errorMsg = (String) oneReject.getValue();
                if(TextUtils.isEmpty(errorMsg)) errorMsg = "unknown error";
                LogHelper.d(TAG, "uploadAttachFileForMMS onFail = " + errorMsg);
                attachFileUploadCallback.notifyResult(errorMsg, null);
            }
        });
    }


    /**
     * Uploads the file at the attachment's URI path as multipart data under newDesFileName, with a
     * 60 * 1000 timeout argument. A response without "file_name" is rejected. Otherwise
     * upload_path is MMS_UPLOAD_URL followed by the returned name, and the type is "file".
     */
    private static Promise<ChatMessagesInfo.MMSAttachInfo, String, String> uploadAttachFiles(final WorkingMessage workingMessage, final String newDesFileName, final String uploadFolder) {
        final Deferred deferred = new DeferredObject();
        Promise promise = deferred.promise();
        try {
            File file = new File(workingMessage.mUri.getPath());
            RequestParams params = new RequestParams();
            params.put("uploadFile", newDesFileName, file);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("uploadFolder", uploadFolder);

            HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    LogHelper.e(TAG, "uploadAttachFiles onSuccess response " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.has("file_name")) {
                            String fileName = (String) jsonObject.get("file_name");
                            String savedLocalFileName = ServerAddress.MMS_UPLOAD_URL + fileName;
                            ChatMessagesInfo.MMSAttachInfo newattachFileInfo = new ChatMessagesInfo.MMSAttachInfo();
                            newattachFileInfo.origin_name = workingMessage.mOriginFileName;
                            newattachFileInfo.upload_path = savedLocalFileName;
                            newattachFileInfo.upload_file = newDesFileName;
                            newattachFileInfo.type = "file";
                            newattachFileInfo.file_size = workingMessage.fileSize;
                            deferred.resolve(newattachFileInfo);
                        } else {
                            deferred.reject("no code 200");
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error uploadAttachFiles = " + e.getMessage());
                        deferred.reject(e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    LogHelper.e(TAG, "uploadAttachFiles onFailure = " + statusCode);
                    deferred.reject("upload fail");
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                }
            }, 60 * 1000);
        } catch (Exception e) {
            deferred.reject(e.getMessage());
        }
        return promise;
    }

    /**
     * Starts the original and thumbnail uploads together. Only the original's path, result index
     * 0, goes into the attachment, but a failed thumbnail upload still fails the whole image.
     */
    private static Promise<ChatMessagesInfo.MMSAttachInfo, String, String> uploadAttachImageAtOnce(final WorkingMessage workingMessage, final String newDesFileName, final String uploadFolder) {
        final Deferred deferred = new DeferredObject();
        Promise promise = deferred.promise();
        final List<Promise<String, String, String>> chainPromise = new ArrayList<>();
        chainPromise.add(uploadAttachImage(workingMessage, newDesFileName, uploadFolder));
        chainPromise.add(uploadAttachThumbImage(workingMessage, newDesFileName, uploadFolder));
        new DefaultDeferredManager().when(chainPromise).done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                // 첫번째 결과가 원본 이미지 업로드 경로
                String imagePath = (String) multipleResults.get(0).getValue();
                ChatMessagesInfo.MMSAttachInfo newAttachInfo = new ChatMessagesInfo.MMSAttachInfo();
                newAttachInfo.origin_name = workingMessage.mOriginFileName;
                newAttachInfo.upload_path = imagePath;
                newAttachInfo.upload_file = newDesFileName;
                newAttachInfo.type = "image";
                newAttachInfo.file_size = workingMessage.fileSize;
                deferred.resolve(newAttachInfo);
            }
        }).fail(new FailCallback<OneReject<?>>() {
            @Override
            public void onFail(OneReject<?> oneReject) {
                String errorMsg = (String) oneReject.getValue();
                if(TextUtils.isEmpty(errorMsg)) errorMsg = "unknown error";
                LogHelper.d(TAG, "uploadAttachImageAtOnce onFail = " + errorMsg);
                deferred.reject(errorMsg);
            }
        });
        return promise;
    }

    /**
     * Uploads the in-memory image bytes. It also stores the destination name back on the
     * WorkingMessage.
     */
    private static Promise<String, String, String> uploadAttachImage(final WorkingMessage workingMessage, final String newDesFileName, final String uploadFolder) {
        final Deferred deferred = new DeferredObject();
        Promise promise = deferred.promise();
        ByteArrayInputStream ins = new ByteArrayInputStream(workingMessage.imageBytes);
        workingMessage.mNewDesFileName = newDesFileName;
        RequestParams params = new RequestParams();
        // Upload a File
        params.put("uploadFile", ins, newDesFileName);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        params.put("uploadFolder", uploadFolder);
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                LogHelper.e(TAG, "uploadAttachImage onSuccess response " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.has("file_name")) {
                        String fileName = (String) jsonObject.get("file_name");
                        String savedLocalFileName = ServerAddress.MMS_UPLOAD_URL + fileName;
                        deferred.resolve(savedLocalFileName);
                    } else {
                        deferred.reject("no code 200");
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error uploadAttachImage = " + e.getMessage());
                    deferred.reject(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                LogHelper.e(TAG, "onFailure uploadAttachImage");
                deferred.reject("오류 발생");
            }
        });
        return promise;
    }

    /**
     * Decodes the image bytes, resizes them with CommUtil.resizeBitmapImageFn (argument 210),
     * compresses to JPEG at quality 100 and uploads under a "thumb_" prefix, so "a.jpg" becomes
     * "thumb_a.jpg". Decoding and compressing run on the caller's thread before the upload starts.
     */
    private static Promise<String, String, String> uploadAttachThumbImage(final WorkingMessage workingMessage, String newImageName, final String uploadFolder) {
        final Deferred deferred = new DeferredObject();
        Promise promise = deferred.promise();
        Bitmap.CompressFormat compressFmt = Bitmap.CompressFormat.JPEG;

        RequestParams params = new RequestParams();
        // Upload a File
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        newImageName = "thumb_" + newImageName;
        // resize bitmap to thumb size.
        Bitmap resizedBitmap = CommUtil.resizeBitmapImageFn(BitmapFactory.decodeByteArray(workingMessage.imageBytes, 0, workingMessage.imageBytes.length), 210);
        resizedBitmap.compress(compressFmt, 100, os);
        ByteArrayInputStream fis = new ByteArrayInputStream(os.toByteArray());
        params.put("uploadFile", fis, newImageName);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        params.put("uploadFolder", uploadFolder);

        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                LogHelper.e(TAG, "uploadAttachThumbImage onSuccess response " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.has("file_name")) {
                        String fileName = (String) jsonObject.get("file_name");
                        String savedLocalFileName = ServerAddress.MMS_UPLOAD_URL + fileName;
                        deferred.resolve(savedLocalFileName);
                    } else {
                        deferred.reject("no code 200");
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error uploadAttachThumbImage = " + e.getMessage());
                    deferred.reject(e.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                LogHelper.e(TAG, "onFailure uploadAttachThumbImage");
                deferred.reject("오류 발생");
            }
        });
        return promise;
    }

    // MO SMS/MMS 전송 API
    // 첨부파일이 없으면 SMS, 있으면 MMS 요청으로 전송함.
    public void sendConsultTalkMOSMSMessage(String sendType, String room_id, String toUsers, String msgType,
                                    String msg, String callbackNumber, List<ChatMessagesInfo.MMSAttachInfo> attachFileInfoList,
                                    CommonResultNotifyCallback callback) {
        // The client key ties the placeholder to the server copy that comes back later through the
        // message subscription.
        String clientKey = makeClientMsgKey();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            jsonObject.put("from_user", smsDN);
            jsonObject.put("room_id", room_id);
            jsonObject.put("to_user", toUsers);
            jsonObject.put("msg_type", msgType);
            jsonObject.put("msg", msg);
            jsonObject.put("user_type", userInfo.payment_type);
            jsonObject.put("company", COMPANY);
            jsonObject.put("client_key", clientKey);
            jsonObject.put("callback_no", callbackNumber);
            jsonObject.put("rep_number", callbackNumber);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("badge_update", "N");
        } catch (Exception e) {
        }

        int requestApi = 0;
        if(attachFileInfoList != null && attachFileInfoList.size() > 0) {
            // Attachments switch to the MMS request ids. sendType "single" selects one of each
            // pair, and any other value selects the other.
            requestApi = TextUtils.equals(sendType, "single") ? 2204 : 2208;
            for (int i = 0; i < attachFileInfoList.size(); i++) {
                ChatMessagesInfo.MMSAttachInfo attachInfo = attachFileInfoList.get(i);
                try {
                    JSONObject attachJsonObject = new JSONObject();
                    attachJsonObject.put("origin_name", attachInfo.origin_name);
                    attachJsonObject.put("upload_path", attachInfo.upload_path);
                    attachJsonObject.put("upload_file", attachInfo.upload_file);
                    attachJsonObject.put("type", attachInfo.type);
                    // Attachments are numbered from 1, so the third one is sent as "attach3". A
                    // JSON error skips only that attachment.
                    jsonObject.put("attach" + (i+1), attachJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            requestApi = TextUtils.equals(sendType, "single") ? 2203 : 2207;
        }

        requestSendMOSMSMessage(requestApi, jsonObject, callback);

        try {
            // The placeholder uses the client key as its message key until addNewConsultTalkMsg
            // swaps it for the server copy.
            ChatMessagesInfo newInfo = makeConsultTalkPreUIMessage(room_id, clientKey, msg, msgType, toUsers, callbackNumber, attachFileInfoList);
            if(newInfo != null) addNewConsultTalkMsg(newInfo, false);
        } catch (Exception e) {
        }
    }

    /* 상담톡 회신 메시지 전송 API */
    public void sendConsultTalkMessage(String service_type, String room_id, String chId, String userKey,
                                       String msg, final List<ChatMessagesInfo.MMSAttachInfo> attachFileInfoList,
                                       final CommonResultNotifyCallback callback) {
        String clientKey = makeClientMsgKey();
        String msgType = "text";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("service_type", service_type);
            jsonObject.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            jsonObject.put("from_user", smsDN);
            jsonObject.put("room_id", room_id);
            jsonObject.put("ch_id", chId);
            jsonObject.put("user_key", userKey);
            jsonObject.put("msg", msg);
            jsonObject.put("client_key", clientKey);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            if(attachFileInfoList != null && attachFileInfoList.size() > 0) {
                for (int i = 0; i < attachFileInfoList.size(); i++) {
                    ChatMessagesInfo.MMSAttachInfo attachInfo = attachFileInfoList.get(i);
                    try {
                        JSONObject attachJsonObject = new JSONObject();
                        attachJsonObject.put("origin_name", attachInfo.origin_name);
                        attachJsonObject.put("upload_path", attachInfo.upload_path);
                        attachJsonObject.put("upload_file", attachInfo.upload_file);
                        attachJsonObject.put("type", attachInfo.type);
                        jsonObject.put("attach" + (i+1), attachJsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                msgType = "mms";
            }
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_CONSULT_TALK_MESSAGE, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if(code == 200) {
                        callback.notifyResult(true, null, code);
                    } else {
                        String errMsg = resultObj.optString("message", context.getString(R.string.common_error_happend));
                        try {
                            // The server message is tried as JSON with a nested "error" object. If
                            // it is plain text, the parse throws, the throw is ignored, and the
                            // raw text is passed on.
                            JSONObject errorJSON = new JSONObject(errMsg).getJSONObject("error");
                            if(errorJSON != null) {
                                int errorCode = errorJSON.optInt("code", -1);
                                int errorSubCode = errorJSON.optInt("error_subcode", -1);

                                // 페이스북 오류(code 10, error_subcode 2018278) 인 경우 전용 메시지 전달
                                if(errorCode == 10 && errorSubCode == 2018278) {
                                    errMsg = context.getString(R.string.facebook_error_10_2018278);

                                    callback.notifyResult(false, errMsg, -7);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                        }
                        callback.notifyResult(false, errMsg, -7);
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "err sendConsultTalkMessage = " + e.getMessage());
                    callback.notifyResult(false, "exception error", -1);
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.d(TAG, "notifyErrorResult sendConsultTalkMessage");
                callback.notifyResult(false, "request error", -1);
            }
        });

        try {
            // userKey is passed as the recipient list, so this placeholder counts one recipient
            // unless the key contains commas.
            ChatMessagesInfo newInfo = makeConsultTalkPreUIMessage(room_id, clientKey, msg, msgType, userKey, null, attachFileInfoList);
            if(newInfo != null) addNewConsultTalkMsg(newInfo, false);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the local placeholder for an outgoing message. Recipients come from splitting toUsers
     * on commas: "a,b,c" gives 3, which sets the recipient count and the other side's unread count
     * and adds each to to_user_confirm. Success and failure counts start at 0. If anything throws,
     * for example a null toUsers, it returns null and callers skip the placeholder.
     */
    private ChatMessagesInfo makeConsultTalkPreUIMessage(String room_id, String clientKey, String msg, String msgType, String toUsers,
                                                                   String callbackNumber, List<ChatMessagesInfo.MMSAttachInfo> attachFileInfoList) {
        try {
            ChatMessagesInfo info = new ChatMessagesInfo();
            info.setRoom_key(room_id);
            info.setMessage_key(clientKey);
            info.setClient_key(clientKey);
            info.setFrom_user(smsDN);
            info.setMessage(msg);
            info.setMessage_type(msgType);

            long transaction_time = new Date().getTime();
            info.setTransaction_time(transaction_time);
            info.setIs_me(1);
            String[] toUserArray = toUsers.split(",");
            int send_to_cnt = toUserArray.length;

            info.setMyUnreadMsgCnt(0);
            info.setOpperUserUnReadCnt(send_to_cnt);
            info.setFirebaseOK(false);

            info.setSmsChangedSendNumber(callbackNumber);

            // 복수 사용자가 가능한 MMS 메시지에 사용되는 추가 정보들
            info.setTo_user_cnt(send_to_cnt);
            info.setSend_success_cnt(0);
            info.setSend_fail_cnt(0);

            for (String to_user : toUserArray) {
                info.addTo_user_confirm(to_user);
            }

            info.setFromCustomer(false);

            // The attachment list is copied, so later changes to the caller's list do not reach
            // the shown message.
            ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfos = new ArrayList<>();
            if(attachFileInfoList != null) {
                for (ChatMessagesInfo.MMSAttachInfo attachinfo : attachFileInfoList) {
                    mmsAttachInfos.add(attachinfo);
                }
            }
            info.setMmsAttachInfos(mmsAttachInfos);
            return info;
        } catch (Exception e) {
            LogHelper.e(TAG, "Error mo_sms_makePreUIMessage = " + e.getMessage());
        }
        return null;
    }

    /**
     * Gates the send on the MO balance. A balance of 0 reports 402 without sending. A positive
     * balance posts the body, and the callback gets (true, null, 200) or false with the code, or
     * -1 on errors. A rejected balance check passes the rejection code through.
     */
    private void requestSendMOSMSMessage(final int requestApi, JSONObject jsonObject, final CommonResultNotifyCallback callback) {
        try {
            // MO 문자 잔액 확인
            requestCheckMoSmsCount(context, smsDN, "SMS").done(new DoneCallback<Integer>() {
                @Override
                public void onDone(Integer result) {
                    if(result == 0){
                        callback.notifyResult(false, "충전요망", 402);
                    } else if(result > 0) {
                        VolleyHttpRequest request = new VolleyHttpRequest(requestApi, jsonObject);
                        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                            @Override
                            public void notifyResult(String result) {
                                try {
                                    JSONObject resultObj = new JSONObject(result);
                                    int code = resultObj.optInt("code", -1);
                                    if(code == 200) {
                                        callback.notifyResult(true, null, code);
                                    } else {
                                        callback.notifyResult(false, "response code error", code);
                                    }
                                } catch (Exception e) {
                                    LogHelper.d(TAG, "err requestSendMOSMSMessage = " + e.getMessage());
                                    callback.notifyResult(false, "exception error", -1);
                                }
                            }

                            @Override
                            public void notifyErrorResult() {
                                LogHelper.d(TAG, "notifyErrorResult requestSendMOSMSMessage");
                                callback.notifyResult(false, "request error", -1);
                            }
                        });
                    }
                }
            }).fail(new FailCallback<Integer>() {
                @Override
                public void onFail(Integer result) {
                    callback.notifyResult(false, "request error", result);
                }
            });
        } catch (Exception e) {
            callback.notifyResult(false, "exception error", -1);
        }
    }

    /**
     * smsDN, "_web_" and the current milliseconds, for example "<dn>_web_1700000000000". Two sends
     * in the same millisecond would get the same key.
     */
    private String makeClientMsgKey() {
        return smsDN + "_web_" + System.currentTimeMillis();
    }

    /* 상담톡 메시지 검색 API */
    public void requestSearchConsultTalkWord(String room_id, String search_txt, final ConsultTalkMessageSearchCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
            jsonObject.put("search_txt", search_txt);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEARCH_CONSULT_TALK_MESSAGE, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if(code == 200) {
                        List<ConsultTalkSearchResult> resultList = new ArrayList<>();
                        JSONArray listObj = resultObj.getJSONArray("search_list");
                        for (int i = 0; i < listObj.length(); i++) {
                            JSONObject resultInfo = listObj.getJSONObject(i);
                            ConsultTalkSearchResult searchResult = new ConsultTalkSearchResult();
                            searchResult.from_customer = resultInfo.getBoolean("from_customer");
                            searchResult.from_user = resultInfo.getString("from_user");
                            searchResult.message = resultInfo.getString("message");
                            searchResult.message_type = resultInfo.getString("message_type");
                            searchResult._created_at = resultInfo.getString("_created_at");
                            searchResult._id = resultInfo.getString("_id");
                            searchResult.service_type = resultInfo.getString("service_type");

                            resultList.add(searchResult);
                        }

                        callback.notifyResult(null, resultList);
                    } else {
                        String errMsg = context.getString(R.string.common_error_happend);
                        callback.notifyResult(errMsg, null);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "err requestSearchConsultTalkWord = " + e.getMessage());
                    callback.notifyResult(context.getString(R.string.common_error_happend), null);
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "err notifyErrorResult");
                callback.notifyResult(context.getString(R.string.common_error_happend), null);
            }
        });
    }

    /* CRM 고객 정보 조회 API */
    public static void requestGetCRMUser(Context context, boolean isNumberSearch, String searchValue, AsyncSettingsServerHttp.GetCRMUserInfoInterface crmUserInfoInterface) {
        final UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        String adminYN = SharedPreferenceManager.getAdminYNPreference(context);
        String agentType = SharedPreferenceManager.getAgentTypePreference(context);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonObject.put("search_type", "");
            jsonObject.put("search_word", "");
            jsonObject.put("customer_key", "");
            jsonObject.put("addr_gubun", "");
            jsonObject.put("search_group", "");
            jsonObject.put("search_grade", "");
            jsonObject.put("search_agent", "");
            jsonObject.put("search_gubun", "");
            jsonObject.put("search_status", "");
            jsonObject.put("search_addr_select1", "");
            jsonObject.put("search_addr_select2", "");
            jsonObject.put("search_addr_select3", "");
            jsonObject.put("search_addr_select4", "");
            jsonObject.put("search_addr_select5", "");
            jsonObject.put("search_addr_select6", "");
            jsonObject.put("search_addr_select7", "");
            jsonObject.put("search_addr_select8", "");
            jsonObject.put("search_addr_select9", "");
            jsonObject.put("search_manager", "");
            jsonObject.put("search_addr_category1", "");
            jsonObject.put("search_addr_category2", "");
            jsonObject.put("userid", userInfo.user_id);
            jsonObject.put("company", userInfo.company);
            jsonObject.put("admin_yn", adminYN);
            jsonObject.put("agent_type", agentType);
            jsonObject.put("sLimit", 0);
            jsonObject.put("eLimit", 100);

            // put overwrites the empty defaults above, so only the chosen search key carries a
            // value.
            if(isNumberSearch){
                jsonObject.put("search_type", "number");
                jsonObject.put("search_word", searchValue);
            } else {
                jsonObject.put("customer_key", searchValue);
            }
        } catch (Exception e) {
        }

        AsyncSettingsServerHttp http = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_CRM_USER, jsonObject);
        http.setCRMUserInfoInterface(crmUserInfoInterface);
        http.execute();
    }

    /**
     * Fetches memo history for a customer. Every memo field is required, so one incomplete entry
     * turns the whole result into the generic error.
     */
    public void requestGetMemoHistory(String service_type, String customer_number, String customer_key, final ConsultTalkMemoListCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("company", COMPANY);
            jsonObject.put("service_type", service_type);
            jsonObject.put("customer_number", customer_number);
            jsonObject.put("customer_key", customer_key);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CONSULT_TALK_MEMO_HISTORY, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if(code == 200) {
                        List<ConsultTalkMemoInfo> memoList = new ArrayList<>();
                        JSONArray memoArray = resultObj.getJSONArray("memo_list");
                        for (int i = 0; i < memoArray.length(); i++) {
                            ConsultTalkMemoInfo memoInfo = new ConsultTalkMemoInfo();
                            JSONObject memoObj = memoArray.getJSONObject(i);
                            memoInfo.ch_id = memoObj.getString("ch_id");
                            memoInfo.customer_key = memoObj.getString("customer_key");
                            memoInfo.customer_number = memoObj.getString("customer_number");
                            memoInfo.memo = memoObj.getString("memo");
                            memoInfo.reg_date = memoObj.getString("reg_date");
                            memoInfo.rep_number = memoObj.getString("rep_number");
                            memoInfo.room_id = memoObj.getString("room_id");
                            memoInfo.service_type = memoObj.getString("service_type");
                            memoInfo.user_id = memoObj.getString("user_id");

                            memoList.add(memoInfo);
                        }
                        callback.notifyResult(null, memoList);
                    } else {
                        String errMsg = resultObj.optString("message", context.getString(R.string.common_error_happend));
                        callback.notifyResult(errMsg, null);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "err requestGetMemoHistory = " + e.getMessage());
                    callback.notifyResult(context.getString(R.string.common_error_happend), null);
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "notifyErrorResult requestGetMemoHistory");
                callback.notifyResult(context.getString(R.string.common_error_happend), null);
            }
        });
    }
    /**
     * Saves a memo for a room and customer. A non-200 response uses the server "message" or a
     * fixed Korean error text.
     */
    public void requestSaveConsultTalkMemo(String room_id, String customer_number, String customer_key, String memo,  final CommonResultNotifyCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
            jsonObject.put("customer_number", customer_number);
            jsonObject.put("customer_key", customer_key);
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("company", COMPANY);
            jsonObject.put("memo", memo);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SAVE_CONSULT_TALK_MEMO, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if (code == 200) {
                        callback.notifyResult(true, null, code);
                    } else {
                        String errMsg = resultObj.optString("message", "오류발생");
                        callback.notifyResult(false, errMsg, code);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "err requestSaveConsultTalkMemo = " + e.getMessage());
                    callback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "notifyErrorResult requestSaveConsultTalkMemo");
                callback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
            }
        });
    }

    /**
     * The response is a bare JSON array of contacts, with no code field. Entries rejected by
     * getContactUserInfo are skipped, and on a parse error the callback still gets the contacts
     * collected so far, so it always receives a list and never an error.
     */
    public void requestSearchUserAddress(String searchText, final ContactListCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("userid", userInfo.user_id);
            params.put("company", COMPANY);
            params.put("srch_type", "all");
            params.put("srch_word", searchText);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_ADDRESS_LIST, params);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                List<ContactsInfo> groupList = new ArrayList<>();
                try {
                    JSONArray groupArray = new JSONArray(result);
                    for (int i = 0; i < groupArray.length(); i++) {
                        JSONObject memberJson = groupArray.getJSONObject(i);
                        ContactsInfo groupInfo = new ContactsInfo();

                        if(AsyncContactServerHttp.getContactUserInfo(groupInfo, memberJson)) {
                            groupList.add(groupInfo);
                        }
                    }

                    callback.notifyResult(groupList);
                } catch (Exception e) {
                    LogHelper.e(TAG, "err requestSearchUserAddress = " + e.getMessage());
                    callback.notifyResult(groupList);
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "notifyErrorResult requestSearchUserAddress");
                callback.notifyResult(new ArrayList<>());
            }
        });
    }

    /* CRM 고객 정보 수정 API */
    public void requestModifyCRMUserInfo(JSONObject jsonObject, CommonResultNotifyCallback commonResultNotifyCallback) {
        LogHelper.d(TAG, "requestModifyCRMUserInfo");
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_MODIFY_CRM_USER, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                LogHelper.d(TAG, "requestModifyCRMUserInfo response = " + result);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if (code == 200) {
                        commonResultNotifyCallback.notifyResult(true, null, code);
                    } else {
                        String errMsg = resultObj.optString("result", context.getString(R.string.common_error_happend));
                        commonResultNotifyCallback.notifyResult(false, errMsg, code);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "err requestSaveConsultTalkMemo = " + e.getMessage());
                    commonResultNotifyCallback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
                }
            }

            @Override
            public void notifyErrorResult() {
                commonResultNotifyCallback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
            }
        });
    }

    /**
     * Code 402 gets a fixed Korean message about the storage space being full. Other failures use
     * "result" or the generic text.
     */
    public void requestAddCRMUserInfo(JSONObject jsonObject, CommonResultNotifyCallback commonResultNotifyCallback) {
        LogHelper.d(TAG, "requestAddCRMUserInfo");
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SAVE_NEW_CRM_USER, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                LogHelper.d(TAG, "requestAddCRMUserInfo response = " + result);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if (code == 200) {
                        commonResultNotifyCallback.notifyResult(true, null, code);
                    } else if (code == 402) {
                        String errMsg = "저장공간이 가득 찼습니다. 저장공간을 늘려주십시오.";
                        commonResultNotifyCallback.notifyResult(false, errMsg, code);
                    } else {
                        String errMsg = resultObj.optString("result", context.getString(R.string.common_error_happend));
                        commonResultNotifyCallback.notifyResult(false, errMsg, code);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "err requestSaveConsultTalkMemo = " + e.getMessage());
                    commonResultNotifyCallback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
                }
            }

            @Override
            public void notifyErrorResult() {
                commonResultNotifyCallback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
            }
        });
    }

    // customer_key 에 해당하는 고객 번호 설정 요청(결과는 처리하지 않음)
    public void requestSetCustomerNumberByCustomerKey(String customer_key, String customer_number) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customer_number", customer_number);
            jsonObject.put("customer_key", customer_key);
            jsonObject.put("user_id", userInfo.user_id);
            jsonObject.put("company", COMPANY);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_CUSTOMER_NUMBER_BY_CUSTOMER_KEY, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Asks the server to push a "crm_add_user" notice, naming the added CRM user and numbers, to
     * the users in toUserArray. The response is ignored.
     */
    public void requestSendWebPushForCRM(JSONArray toUserArray, String crm_user_name, String numbers) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("to_array", toUserArray);
            jsonObject.put("query_type", 1);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            JSONObject msg_obj = new JSONObject();
            msg_obj.put("type", "crm_add_user");
            msg_obj.put("crm_user_name", crm_user_name);
            msg_obj.put("numbers", numbers);

            jsonObject.put("msg_obj", msg_obj);
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_WEB_PUSH_MSG, jsonObject);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Fetches CTI codes for a group. Every field is read as a string and required. Any failure,
     * including one bad entry, gives an empty list, so callers cannot tell an error from an empty
     * result.
     */
    public void getCTICode(String codes, final CTICodeResultCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("userid", userInfo.user_id);
            params.put("company", COMPANY);
            params.put("codes", codes);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CTI_CODE, params);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    List<CtiCodeInfo> ctiCodeList = new ArrayList<>();
                    JSONArray groupArray = new JSONArray(result);
                    for (int i = 0; i < groupArray.length(); i++) {
                        JSONObject codeJson = groupArray.getJSONObject(i);
                        CtiCodeInfo ctiCodeInfo = new CtiCodeInfo();
                        ctiCodeInfo.idx = codeJson.getString("idx");
                        ctiCodeInfo.codes = codeJson.getString("codes");
                        ctiCodeInfo.user_code = codeJson.getString("user_code");
                        ctiCodeInfo.user_code_name = codeJson.getString("user_code_name");
                        ctiCodeInfo.orders = codeJson.getString("orders");
                        ctiCodeInfo.cycle = codeJson.getString("cycle");
                        ctiCodeInfo.company = codeJson.getString("company");
                        ctiCodeInfo.code_gb = codeJson.getString("code_gb");
                        ctiCodeInfo.userid = codeJson.getString("userid");

                        ctiCodeList.add(ctiCodeInfo);
                    }

                    callback.notifyResult(ctiCodeList);
                } catch (Exception e) {
                    LogHelper.e(TAG, "err getCTICode = " + e.getMessage());
                    callback.notifyResult(new ArrayList<>());
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "notifyErrorResult getCTICode");
                callback.notifyResult(new ArrayList<>());
            }
        });
    }

    /**
     * The caller builds the body. Error text comes from "result", with a fixed Korean fallback.
     */
    public void requestSaveConsultTalkCounsel(JSONObject params, final CommonResultNotifyCallback callback) {
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SAVE_COUNSEL, params);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code", -1);
                    if (code == 200) {
                        callback.notifyResult(true, null, code);
                    } else {
                        String errMsg = resultObj.optString("result", "오류발생");
                        callback.notifyResult(false, errMsg, code);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "err requestSaveConsultTalkCounsel = " + e.getMessage());
                    callback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "notifyErrorResult requestSaveConsultTalkCounsel");
                callback.notifyResult(false, context.getString(R.string.common_error_happend), -1);
            }
        });
    }

    public interface GetConsultTalkServiceAssign {
        void consultTalkServiceAssign();
    }

    /********************* Callback ***************************/
    public interface GetConsultTalkRoomListCallback {
        void consultTalkRoomList(String error, List<RoomListInfo> roomInfoList, List<RoomListInfo> top_fixed_RoomInfoList);
    }
    public interface GetCounsultTalkMsgCallback {
        void notifyResult(String error, List<ChatMessagesInfo> msgList);
    }
    public interface SetBlockUserResultCallback {
        void notifyResult(int resultCode);
    }

    public interface BackupResultCallback {
        void notifyResult(boolean isSuccess, String fileName);
    }
    /**
     * code is null only on success with roomInfo set. Otherwise it holds 402 (no balance), a
     * server or rejection code, or -1.
     */
    public interface RequestCreateMOSMSRoomCallback {
        void notifyResult(Integer code, RoomListInfo roomInfo);
    }
    /**
     * isSuccess, errMsg and code are set independently by each request, so callers should check
     * code as well.
     */
    public interface CommonResultNotifyCallback {
        void notifyResult(boolean isSuccess, String errMsg, int code);
    }
    public interface AttachFileUploadCallback {
        void notifyResult(String error, List<ChatMessagesInfo.MMSAttachInfo> fileInfos);
    }
    public interface ConsultTalkMessageSearchCallback {
        void notifyResult(String error, List<ConsultTalkSearchResult> roomInfoList);
    }
    public interface ConsultTalkMemoListCallback {
        void notifyResult(String errorMsg, List<ConsultTalkMemoInfo> memoList);
    }

    public interface ContactListCallback {
        void notifyResult(List<ContactsInfo> contactList);
    }
    public interface CTICodeResultCallback {
        void notifyResult(List<CtiCodeInfo> ctiCodeList);
    }

    /**
     * Room-list screen hooks. List arguments are fresh sorted snapshots built from the maps.
     */
    public interface ConsultTalkRoomCallback {
        void notifyNewRoom(List<RoomListInfo> roomInfoList);
        void notifyDeleteRoom();
        void notifyFirst100Room(List<RoomListInfo> roomInfoList);
        void notifyMore100Room(List<RoomListInfo> roomInfoList);
        void notifyUpdateRoom(RoomListInfo roomInfo, List<RoomListInfo> roomInfoList);
        void notifySearch100Room(List<RoomListInfo> roomInfoList, boolean more_btn);
        void notifyRefreshRoom(List<RoomListInfo> roomInfoList);
    }

    /**
     * notifyMoreMsg gets the number of older messages loaded, not counting time lines, and 0 when
     * the page was empty.
     */
    public interface ConsultTalkChatCallback {
        void notifyAddNewMsg(ChatMessagesInfo chatMessagesInfo);
        void notifyUpdateMsg(ChatMessagesInfo chatMessagesInfo);
        void notifyUpdateMyPreSendMsg(ChatMessagesInfo chatMessagesInfo); // 전송 전 표시된 메시지가 전송 완료되어 들어온 경우
        void notifyGetFirstConsultTalkMsg(List<ChatMessagesInfo> listInfoList);
        void notifyMoreMsg(int moreCnt);
    }
}
