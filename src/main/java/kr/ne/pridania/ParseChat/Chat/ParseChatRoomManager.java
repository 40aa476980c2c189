/*
 * Keeps an in-memory cache of the current user's chat rooms, keyed by Parse "ROOMS" object id,
 * together with a persisted, ordered list of pinned ("top fixed") room keys. Construction loads
 * the pinned list and then calls checkUserRoomlist. That method compares the rooms returned by the
 * server with the cache: it parses and subscribes new rooms, and it unsubscribes and cleans up
 * rooms that are gone. Live-query UPDATE events re-parse cached rooms in place and fan out change
 * notifications through three callback interfaces. Sending, creating, inviting, exiting and
 * searching go to HTTP endpoints through VolleyHttpRequest, with results and failures reported to
 * the registered ParseChatManagerInterface. Text sends also push a provisional message keyed by a
 * client key, so a later failure can be matched back to it.
 */
package kr.ne.pridania.ParseChat.Chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.livequery.SubscriptionHandling;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseChatRoomManager {
    private final static String TAG = "ParseChatRoomManager";

    private Context context;
    private UserInfo userInfo;

    private final String COMPANY;

    /**
     * Room cache keyed by ParseObject id. Entries are added only by checkUserRoomlist and removed
     * there when the server stops returning them. Live-query UPDATE events mutate the stored
     * RoomListInfo in place rather than replacing it. It is read by UI-facing methods and written
     * from query and live-query callbacks.
     */
    private ConcurrentHashMap<String, RoomListInfo> savedRoomInfoMap = new ConcurrentHashMap<String, RoomListInfo>();
    /**
     * Pinned room keys, newest pin first, because setTopFixedRoom inserts at index 0.
     * setTopFixedRoom caps the list at three entries. It is persisted as a comma-joined string
     * through SharedPreferenceManager and rebuilt from that string by getTopFixedRoomList.
     */
    private ArrayList<String> savedChatTopFixedRoomList = new ArrayList<String>();

    private ParseChatManagerInterface chatManagerInterface;
    private RoomAddAndRemoveCallback chatRoomAddAndRemoveCallback;
    private RoomUpdatedCallback chatRoomUpdatedCallback;

    /**
     * Reused result list for getUIRoomList. Each call clears and refills this same instance, so a
     * caller holding an earlier returned reference sees its contents change on the next call.
     */
    public ArrayList<RoomListInfo> roomListInfos = new ArrayList<RoomListInfo>();
    /**
     * Reused result list for getUITopFixedRoomList, with the same clear-and-refill behaviour as
     * roomListInfos.
     */
    public ArrayList<RoomListInfo> fixedRoomListInfos = new ArrayList<RoomListInfo>();

    /**
     * Reads the user record and company from local storage, then starts the asynchronous load
     * chain. The room cache stays empty until the Parse callbacks run, so getRoomCount returns 0
     * right after construction.
     */
    public ParseChatRoomManager(Context context) {
        this.context = context;
        userInfo = DBManager.getInstance(context).selectUserInfo();
        COMPANY = SharedPreferenceManager.getMyCompany(context);

        getTopFixedRoomList();
    }

    /**
     * Rebuilds savedChatTopFixedRoomList from preferences, keeping only keys the server still
     * returns, and then triggers checkUserRoomlist. Both paths end in checkUserRoomlist, so
     * calling this method also refreshes the whole room cache.
     */
    public void getTopFixedRoomList() {
        savedChatTopFixedRoomList.clear();

        String str = SharedPreferenceManager.getTopFixedChatRoomList(context);
        // An empty stored string means nothing is pinned, so the ROOMS lookup is skipped and the
        // room list is loaded directly.
        if (str.isEmpty()) {
            checkUserRoomlist();
        } else {
            // The stored string is split on commas, for example "r1,r2" gives ["r1","r2"]. A
            // string made only of commas, such as ",,", splits to a zero-length array, which the
            // length check then skips. In that case neither the lookup nor checkUserRoomlist runs.
            final String[] topFixedRoomArray = str.split(",");
            if (topFixedRoomArray.length > 0) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("ROOMS");
                query.whereContainedIn("objectId", Arrays.asList(topFixedRoomArray));
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        // The room list load starts before the pinned list is refilled below, and
                        // even when this query failed. parsingRoomInfo marks a room as pinned only
                        // if its key is already in the list at parse time. getUIRoomList and
                        // getUITopFixedRoomList re-derive the flag from the list on every call.
                        checkUserRoomlist();
                        if (objects == null) {
                            LogHelper.d(TAG, "getTopFixedRoomList objects null");
                            return;
                        }

                        // The outer loop walks the stored order, so the saved pin order is kept,
                        // and keys the server no longer returns are dropped. Example: stored
                        // "r1,r2,r3" with the server returning r3 and r1 gives [r1, r3]. The break
                        // stops at the first match for each key.
                        for (String roomKey1 : topFixedRoomArray) {
                            for (ParseObject po : objects) {
                                String roomKey2 = po.getObjectId();
                                if (TextUtils.equals(roomKey1, roomKey2)) {
                                    LogHelper.d(TAG, "getTopFixedRoomList = " + roomKey1);
                                    savedChatTopFixedRoomList.add(roomKey1);
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Queries ROOMS for every key in ParseUserManager's room-creation map (room key to creation
     * time), newest last_update_time first, and compares the result with the cache. New rooms are
     * parsed, cached and subscribed. Cached rooms missing from the result are removed along with
     * their local data. The unread badge is then refreshed and a finish broadcast is sent.
     */
    public void checkUserRoomlist() {
        HashMap<String, Long> map = ParseUserManager.getInstance().getChatRoomCreateHashMap();

        List<String> roomKeyList = new ArrayList<String>();
        // The map's keys are copied into a List because whereContainedIn takes a collection of
        // ids.
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String roomKey = iter.next();
            roomKeyList.add(roomKey);
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("ROOMS");
        query.whereContainedIn("objectId", roomKeyList);
        query.addDescendingOrder("last_update_time");
        // At most 1000 rooms come back, ordered by last_update_time descending. Any cached room
        // outside that result is treated as removed by the pass below.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                // A null result, such as a query error, returns before the removal pass. The cache
                // is then left untouched, and neither the badge refresh nor the finish broadcast
                // happens.
                if (objects == null) {
                    LogHelper.d(TAG, "getUserRoomlist objects null");
                    return;
                }

                boolean isChanged = false;
                for (ParseObject po : objects) {
                    String roomKey = po.getObjectId();
                    if (roomKey == null) {
                        continue;
                    }

                    // Rooms already cached are not re-parsed here. Their fields are kept current
                    // only by live-query UPDATE events.
                    if (savedRoomInfoMap.containsKey(roomKey)) {
                        // 기존재하는 챗방이다.
                        continue;
                    }

                    try {
                        RoomListInfo roomListInfo = new RoomListInfo();
                        // parsingRoomInfo returns false only when reading the object id throws, so
                        // almost every returned room is cached. The entry is put in the map before
                        // subscribing, so the first UPDATE event finds it.
                        if (parsingRoomInfo(po, roomListInfo)) {
                            savedRoomInfoMap.put(roomKey, roomListInfo);
                            isChanged = true;
                            subscribeRoom(po, roomListInfo);
                        }
                    } catch (Exception e1) {
                        LogHelper.e(TAG, "error getUserRoomlist " + roomKey + " , " + e1.getMessage());
                    }
                }

                // notifyRoomAdded fires once per pass with a fixed message, however many rooms
                // were added.
                if (isChanged) {
                    if (chatRoomAddAndRemoveCallback != null) {
                        chatRoomAddAndRemoveCallback.notifyRoomAdded("new Room");
                    }
                }

                // 제거된 방은 제거해 준다.
                isChanged = false;
                // Keys to delete are collected during the scan and applied afterwards, so the map
                // is not changed while its key set is being walked.
                ArrayList<String> deleteKeyList = new ArrayList<String>();
                Iterator<String> iter2 = savedRoomInfoMap.keySet().iterator();
                while (iter2.hasNext()) {
                    try {
                        String roomKey1 = iter2.next();
                        if (roomKey1 == null) {
                            continue;
                        }
                        boolean isOK = false;
                        // Each cached key is checked against the whole result list, so the pass
                        // costs cached count times returned count comparisons.
                        for (ParseObject po : objects) {
                            String roomKey2 = po.getObjectId();

                            if (roomKey2 == null)
                                continue;

                            if ( roomKey2 != null && roomKey2.equals(roomKey1))
                                isOK = true;
                        }
                        if (!isOK) {
                            LogHelper.d(TAG, "remove roomKey = " + roomKey1);
                            deleteKeyList.add(roomKey1);
                        }
                    } catch (Exception e1) {
                        LogHelper.e(TAG, "error checkUserRoomlist check room delete " + e.getMessage());
                    }
                }

                // For each removed room, the live-query subscription is dropped before the map
                // entry is removed, because unSubscribeRoom reads the stored query from that
                // entry. Then the listener is told, local files, temp messages and the push
                // setting are cleared, and a local broadcast is sent.
                for (String deleteKey : deleteKeyList) {
                    unSubscribeRoom(savedRoomInfoMap.get(deleteKey));
                    savedRoomInfoMap.remove(deleteKey);

                    if (chatManagerInterface != null) {
                        chatManagerInterface.notifyRoomRemoved(deleteKey);
                    }

                    // 삭제된 방의 저장 폴더를 지운다.
                    File saveFolder = CommUtil.getAppRootPath(context);

                    // The room's storage folder is the app root path plus "/" plus the room key,
                    // for example root/abc123.
                    final File saveDirectory = new File(saveFolder.getAbsolutePath() + "/" + deleteKey);
                    // Recursive deletion runs on a new thread, so this callback does not wait on
                    // file I/O. Nothing waits for it to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ChatUtils.deleteRecursive(saveDirectory);
                        }
                    }).start();

                    DBManager.getInstance(context).deleteChatTempMessage(deleteKey);
                    ChatRoomPushNotifySharedPreferences.clearPushNotify(context, deleteKey);

                    // Local broadcast "local_br_msg_room_delete" carries the removed room key in
                    // the PARAM1 extra.
                    Intent intent = new Intent("local_br_msg_room_delete");
                    intent.putExtra("PARAM1", deleteKey);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    isChanged = true;
                }

                // notifyRoomDeleted fires once per pass, only if at least one room was removed.
                if (isChanged) {
                    if (chatRoomAddAndRemoveCallback != null) {
                        chatRoomAddAndRemoveCallback.notifyRoomDeleted("deleted Room");
                    }
                }

                // The badge count is recomputed after every successful query, whether or not
                // anything changed.
                showMyUnreadCntIconBadge();
                CommUtil.sendQuickMenuBadgeCntUpateBR(context, "chat");

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("kr.ne.pridania.parseChatRoomList.finish"));
            }
        });
    }

    /**
     * Fills roomListInfo from a ROOMS object field by field. Each field has its own try block, so
     * one bad or missing field falls back to a default instead of dropping the room. It is used
     * both for new rooms and for re-parsing a cached room in place on UPDATE. It returns false
     * only when the object id cannot be read.
     */
    private boolean parsingRoomInfo(ParseObject po, RoomListInfo roomListInfo) {

        String roomKey;
        try {
            roomKey = po.getObjectId();
            roomListInfo.setRoom_key(roomKey);
        } catch(Exception rk_ex) {
            return false;
        }

        try {
            final String active = po.getString("active");
            // A null or unreadable "active" value becomes "N". The UPDATE handler compares this
            // value against "Y" and "N".
            roomListInfo.setRoomActive(active != null ? active : "N");
        } catch (Exception ex) {
            roomListInfo.setRoomActive("N");
        }

        try {
            // Only an exception yields the "" fallback here; a null value is stored as is.
            final String last_update_msg = po.getString("last_update_msg");
            roomListInfo.setLast_update_msg(last_update_msg);
        } catch (Exception ex) {
            roomListInfo.setLast_update_msg("");
        }

        try {
            final String last_update_msg_type = po.getString("last_update_msg_type");
            roomListInfo.setLastUpdateMsgtype(last_update_msg_type);
        } catch (Exception ex) {
            roomListInfo.setLastUpdateMsgtype("text");
        }

        long last_update_time;
        try {
            // Only an exception falls back to the current UTC time in milliseconds. The raw millis
            // and a string formatted by CommUtil.convertUTCtoLocalTime with mode 4 are both
            // stored.
            last_update_time = po.getLong("last_update_time");
        } catch (Exception ex) {
            last_update_time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        }
        final String time = CommUtil.convertUTCtoLocalTime(last_update_time, 4);
        roomListInfo.setLast_upate_time_long(last_update_time);
        roomListInfo.setLast_update_time(time);

        try {
            // member_list is a JSON object mapping user id to a count. Members are cleared before
            // being re-added, so an in-place re-parse does not duplicate them. Example:
            // {"u1":3,"u2":0} with current user u1 gives two members and a room unread count of 3.
            final JSONObject members = po.getJSONObject("member_list");
            roomListInfo.clearMembers();
            Iterator<String> iter = members.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                ChattingMemberInfo memberInfo = new ChattingMemberInfo();
                memberInfo.userid = key;

                int msgCnt = 0;
                try {
                    // A count that is not an integer becomes 0 for that member, and the member is
                    // still added.
                    msgCnt = members.getInt(key);
                } catch (Exception e2) {
                    LogHelper.e(TAG, "error member getInt " + e2.getMessage());
                    msgCnt = 0;
                }

                memberInfo.msg_cnt = msgCnt;

                // If the current user's id is not among the keys, setMyUnreadMsgCnt is not called,
                // so the room keeps its previous unread count.
                if (key.equals(userInfo.user_id)) {
                    roomListInfo.setMyUnreadMsgCnt(msgCnt);
                }

                // Members missing from the contact directory are shown by their user id with an
                // empty grade.
                OrgUserInfo orgUserInfo = ManageAllContactInfo.getInstance(context).getOrgUserInfoById(memberInfo.userid);
                if (orgUserInfo != null) {
                    memberInfo.username = orgUserInfo.username;
                    memberInfo.grade = orgUserInfo.grade;
                    roomListInfo.addMember(memberInfo);
                } else {
                    memberInfo.username = memberInfo.userid;
                    memberInfo.grade = "";
                    roomListInfo.addMember(memberInfo);
                }
            }
        } catch (Exception e1) {
            // A failure anywhere in the member block is only logged. Members added before the
            // failure stay on the room.
            LogHelper.e(TAG, "error parsingRoomInfo members = " + e1.getMessage());
        }

        try {
            final String type = po.getString("room_type");
            // A null type becomes "unknown", so the "single" and "multiple" checks in the UPDATE
            // handler simply do not match such rooms.
            roomListInfo.setRoomType(type != null ? type : "unknown");
        } catch (Exception e1) {
            roomListInfo.setRoomType("unknown");
        }

        try {
            final String last_update_title = po.getString("title");
            roomListInfo.setChatRoomTitle(last_update_title);
        } catch (Exception e1) {
            roomListInfo.setChatRoomTitle("");
        }

        long createTime;
        try {
            // The creation time comes from ParseUserManager's map. If the key is missing, map.get
            // returns null and unboxing it to long throws NullPointerException. That exception is
            // caught here and the current UTC time is used instead.
            HashMap<String, Long> map = ParseUserManager.getInstance().getChatRoomCreateHashMap();
            createTime = map.get(po.getObjectId());
        } catch (Exception e) {
            LogHelper.e(TAG, "room createTime fail.. " + e.getMessage());
            createTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        }
        roomListInfo.setCreatedRoomTime(createTime);

        //push 수신 여부
        boolean pushNotify = ChatRoomPushNotifySharedPreferences.getPushNotify(context, roomListInfo.getRoom_key());
        roomListInfo.setPushNotify(pushNotify);

        // This only ever sets the pinned flag to true. Clearing it is left to getUIRoomList and
        // unSetTopFixedRoom.
        if (savedChatTopFixedRoomList.contains(roomListInfo.getRoom_key())) {
            roomListInfo.setTopFixedRoom(true);
        }

        return true;
    }

    /**
     * Opens one live-query subscription per room, filtered by its object id, and stores the query
     * on the RoomListInfo so unSubscribeRoom can pass the same instance back. Without a live-query
     * client the room stays cached but gets no updates and has no stored query.
     */
    private void subscribeRoom(ParseObject po, RoomListInfo roomListInfo) {
        if (ParseUserManager.getInstance().getParseLiveQueryClient() == null) {
            LogHelper.d(TAG, "can not subscribeRoom, because getParseLiveQueryClient is null");
            return;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("ROOMS");
        query.whereEqualTo("objectId", po.getObjectId());

        ParseUserManager.getInstance().getParseLiveQueryClient().subscribe(query)
                .handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, ParseObject object) {
                String roomKey = object.getObjectId();
                LogHelper.d(TAG, "onRoomEvent = " + event + " , roomKey = " + roomKey);

                switch (event) {
                    case UPDATE:
                        // update시 roomKey가 없으면 무시한다.
                        if (savedRoomInfoMap.containsKey(roomKey)) {

                            RoomListInfo savedroomListInfo = savedRoomInfoMap.get(roomKey);
                            // Member count, active flag and title are captured before re-parsing,
                            // so the changes can be detected afterwards.
                            int beforeMemberCnt = savedroomListInfo.getMemberCnt();
                            String beforeRoomActive = savedroomListInfo.getRoomActive();
                            String beforeTitle = savedroomListInfo.getChatRoomTitle();

                            // The return value is ignored. Because the cached instance is mutated
                            // in place, any list already holding it, including the UI lists, sees
                            // the new values.
                            parsingRoomInfo(object, savedroomListInfo);

                            showMyUnreadCntIconBadge();

                            if (chatRoomUpdatedCallback != null) {
                                chatRoomUpdatedCallback.notifyRoomUpdated(roomKey);
                            }

                            //1:1 채팅방인 경우에만 이벤트 줌.
                            if (savedroomListInfo.getRoom_type().equalsIgnoreCase("single")) {
                                if (beforeRoomActive.equalsIgnoreCase("Y") && savedroomListInfo.getRoomActive().equalsIgnoreCase("N")) {
                                    if (chatManagerInterface != null) {
                                        LogHelper.e(TAG, "getRoomActive = " + savedroomListInfo.getRoomActive());
                                        chatManagerInterface.notifySingleChatExitUser(roomKey);
                                    }
                                }
                            }

                            int afterMemberCnt = savedroomListInfo.getMemberCnt();
                            // For group rooms, any change in member count, up or down, calls
                            // notifyMultiChatMemberExit with the new count. For example, 5 to 4
                            // passes 4, and 4 to 5 passes 5 as well.
                            if (savedroomListInfo.getRoom_type().equalsIgnoreCase("multiple")) {
                                if (beforeMemberCnt != afterMemberCnt) {
                                    if (chatManagerInterface != null) {
                                        chatManagerInterface.notifyMultiChatMemberExit(roomKey, afterMemberCnt);
                                    }
                                }
                            }

                            // TextUtils.equals treats two nulls as equal. The listener receives
                            // only the new title, not the room key.
                            if (!TextUtils.equals(beforeTitle, savedroomListInfo.getChatRoomTitle())) {
                                if (chatManagerInterface != null) {
                                    // 채팅 title이 변경 되었다면 알린다.
                                    chatManagerInterface.noitifyChangedTitle(savedroomListInfo.getChatRoomTitle());
                                }
                            }

                            CommUtil.sendQuickMenuBadgeCntUpateBR(context, "chat");

                        } else {
                            LogHelper.e(TAG, "no existed in savedRoomInfoMap roomKey = " + roomKey);
                        }

                        break;

                    // CREATE, DELETE, ENTER and LEAVE events are only logged. Room removal is
                    // handled solely by the comparison in checkUserRoomlist.
                    default:
                        LogHelper.e(TAG, "no existed in savedRoomInfoMap roomKey = " + roomKey);
                        break;
                }
            }
        });

        roomListInfo.setParseQueries(query);
    }

    /**
     * Any exception from the unsubscribe call is logged and swallowed, for example a null
     * live-query client or a room whose query was never stored.
     */
    private void unSubscribeRoom(RoomListInfo roomListInfo) {
        LogHelper.d(TAG, "unSubscribeRoom = " + roomListInfo.getRoom_key());
        try {
            ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(roomListInfo.getParseQueries());
        } catch (Exception e) {
            LogHelper.e(TAG, "error unSubscribeRoom " + e.getMessage());
        }
    }

    /**
     * Unsubscribes every cached room, each in its own try block so one failure does not stop the
     * rest. The cache itself is not cleared.
     */
    private void unSubscribeAllRooms() {
        LogHelper.d(TAG, "unSubscribeAllRooms");

        for (RoomListInfo value : savedRoomInfoMap.values()) {
            try {
                ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(value.getParseQueries());
            } catch (Exception e) {
                LogHelper.e(TAG, "error unSubscribeAllRooms " + e.getMessage());
            }
        }
    }

    /**
     * Sums the current user's unread count over all cached rooms and hands the total to
     * CommUtil.addUnreadChatCnt. For example, rooms with 2, 0 and 5 unread give 7. When parse chat
     * is not supported it returns 0 without touching the badge.
     */
    public int showMyUnreadCntIconBadge() {

        if (!MainMenu2.isSupportParseChat(context)) {
            return 0;
        }

        int unreadChatCnt = 0;

        Iterator<Map.Entry<String, RoomListInfo>> it = savedRoomInfoMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RoomListInfo> pair = it.next();
            RoomListInfo value = pair.getValue();
            unreadChatCnt += value.getMyUnreadMsgCnt();
        }

        CommUtil.addUnreadChatCnt(context, unreadChatCnt);

        return unreadChatCnt;
    }

    /**
     * Rebuilds roomListInfos from the cache and re-derives each room's pinned flag from
     * savedChatTopFixedRoomList. With listFor true, pinned rooms are left out because they are
     * shown in their own area; with false, they are included.
     */
    public ArrayList<RoomListInfo> getUIRoomList(boolean listFor) {
        roomListInfos.clear();

        Iterator<Map.Entry<String, RoomListInfo>> cacheiter = savedRoomInfoMap.entrySet().iterator();
        while (cacheiter.hasNext()) {
            Map.Entry<String, RoomListInfo> entry = cacheiter.next();
            RoomListInfo iteminfo = entry.getValue();
            if (savedChatTopFixedRoomList.contains(iteminfo.getRoom_key())) {
                iteminfo.setTopFixedRoom(true);

                /**
                 * listFor가 true이면 상단 고정된 방은 영역을 별도로 처리하기 때문에
                 * 방 리스트에 add 되지 않게 한다.
                 */
                if (listFor) {
                    continue;
                }
            } else {
                iteminfo.setTopFixedRoom(false);
            }

            roomListInfos.add(iteminfo);
        }

        // Order comes from RoomListInfo's own Comparable implementation, not from the query's
        // last_update_time ordering.
        Collections.sort(roomListInfos);

        return roomListInfos;
    }

    /**
     * Returns the pinned rooms in pin order, newest first. Keys not yet in the cache are skipped,
     * so the result can be shorter than the pinned list.
     */
    public ArrayList<RoomListInfo> getUITopFixedRoomList() {
        fixedRoomListInfos.clear();

        for (String fixedRoomKey : savedChatTopFixedRoomList) {
            RoomListInfo roomListInfo = savedRoomInfoMap.get(fixedRoomKey);
            if (roomListInfo != null) {
                roomListInfo.setTopFixedRoom(true);
                fixedRoomListInfos.add(roomListInfo);
            }
        }

        return fixedRoomListInfos;
    }

    /**
     * 1 화면에 방 top고정 후 성공
     * -1 이미 설정된 방
     * -2 방 최대 갯수 초과
     * -3 성공하지만 파스에 방리스트가 없을때 (savedRoomInfoMap 가 갱신 되기까지 기다려야 함)
     *
     * @param roomkey
     */
    public int setTopFixedRoom(String roomkey) {

        // The duplicate check runs before the size cap, so pinning an already pinned room when
        // three are pinned returns -1, not -2.
        if (savedChatTopFixedRoomList.contains(roomkey)) {
            LogHelper.d(TAG, "already top fixed room = " + roomkey);
            return -1;
        }

        //최대 3개까지 fix 된다.
        if (savedChatTopFixedRoomList.size() >= 3) {
            return -2;
        }

        // The new key goes to the front, and the whole list is persisted comma-joined at once. For
        // example, [a,b] plus c becomes [c,a,b].
        savedChatTopFixedRoomList.add(0, roomkey);

        String fixedStr = CommUtil.joinStr(",", savedChatTopFixedRoomList);

        SharedPreferenceManager.setTopFixedChatRoomList(context, fixedStr);

        RoomListInfo roomListInfo = savedRoomInfoMap.get(roomkey);
        if (roomListInfo != null) {
            roomListInfo.setTopFixedRoom(true);
            return 1;
        }

        // The key stays pinned and persisted even though the room is not cached yet. It shows up
        // as pinned once checkUserRoomlist caches it.
        return -3;
    }

    /**
     * 1 고정 되어 있었는데 화면에서 제거 성공
     * -1 고정된 방이 아님
     * -3 성공하지만 파스에 방리스트가 없을때 (savedRoomInfoMap 가 갱신 되기까지 기다려야 함)
     * @param roomkey
     */
    public int unSetTopFixedRoom(String roomkey) {

        if (!savedChatTopFixedRoomList.contains(roomkey)) {
            return -1;
        }

        // remove(Object) takes out the first occurrence of the key.
        savedChatTopFixedRoomList.remove(roomkey);

        if (savedChatTopFixedRoomList.size() == 0) {
            // An empty list is stored as "", which getTopFixedRoomList reads as no pinned rooms.
            SharedPreferenceManager.setTopFixedChatRoomList(context, "");
        } else {
            String fixedStr = CommUtil.joinStr(",", savedChatTopFixedRoomList);
            SharedPreferenceManager.setTopFixedChatRoomList(context, fixedStr);
        }

        RoomListInfo roomListInfo = savedRoomInfoMap.get(roomkey);
        if (roomListInfo != null) {
            roomListInfo.setTopFixedRoom(false);

            return 1;
        }

        return -3;
    }

    public int getRoomCount() {
        return savedRoomInfoMap.size();
    }

    public void setChatRoomAddAndRemoveCallback(RoomAddAndRemoveCallback callback) {
        chatRoomAddAndRemoveCallback = callback;
    }

    public void setChatRoomUpdatedCallback(RoomUpdatedCallback callback) {
        chatRoomUpdatedCallback = callback;
    }

    public void setChatManagerInterface(ParseChatManagerInterface interf) {
        LogHelper.d(TAG, "setChatManagerInterface " + interf);
        chatManagerInterface = interf;
    }

    public RoomListInfo getChatRoomInfo(String roomkey) {
        return savedRoomInfoMap.get(roomkey);
    }

    /**
     * Returns the cached room's creation time. For an unknown room it returns the current
     * wall-clock millis, so searchChatWord then sends "now" as its time value.
     */
    public long getRoomCreateTime(String roomKey) {
        if (savedRoomInfoMap.containsKey(roomKey)) {
            long createTime = savedRoomInfoMap.get(roomKey).getCreatedRoomTime();
            return createTime;
        } else {
            LogHelper.e(TAG, "<<<<<< getRoomCreateTime is no room >>>>>> = " + roomKey);
            return System.currentTimeMillis();
        }
    }

    /**
     * Appends the current user's id to the caller's invitedMembers list, so the caller's list is
     * changed. An id already in that list is added again. Each member starts with a 0L value and
     * names and grades from the contact directory. No roomKey extra is sent, unlike the
     * single-room launches.
     */
    public void startCreateMultiChatActivity(ArrayList<String> invitedMembers, String title) {

        ArrayList<ChattingMemberInfo> alchatmembers = new ArrayList<ChattingMemberInfo>();
        ChattingMemberInfo chattingmember;
        invitedMembers.add(userInfo.user_id);

        for (String id : invitedMembers) {
            LogHelper.e(TAG, "multi >> id " + id);
            chattingmember = new ChattingMemberInfo(id, 0L,
                    ManageAllContactInfo.getInstance(context).getUserNameByID(id),
                    ManageAllContactInfo.getInstance(context).getUserGradeByID(id));
            alchatmembers.add(chattingmember);
        }

        Intent intent = new Intent(context, ParseChattingActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context. CLEAR_TOP
        // reuses an existing chat activity in the task and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("title", title);
        intent.putExtra("roomType", "multiple");
        intent.putExtra("isRoomCreated", true);
        intent.putParcelableArrayListExtra("chatmembers", alchatmembers);

        context.startActivity(intent);
    }

    /**
     * Launches the chat screen for a cached room with its stored type and title and isRoomCreated
     * false. It returns false without launching if the room is not cached or has no type.
     */
    public boolean startExistedChatActivity(String roomKey) {

        RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
        if (roomListInfo == null) {
            LogHelper.e(TAG, "startExistedChatActivity roomKey error " + roomKey);
            return false;
        }

        if (roomListInfo.getRoom_type() == null) {
            LogHelper.e(TAG, "startExistedChatActivity getRoom_type error " + roomKey);
            return false;
        }

        LogHelper.d(TAG, "startExistedChatActivity roomKey = " + roomKey);

        Intent intent = new Intent(context, ParseChattingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("roomType", roomListInfo.getRoom_type());
        intent.putExtra("isRoomCreated", false);
        intent.putExtra("title", roomListInfo.getChatRoomTitle());

        context.startActivity(intent);
        return true;
    }

    /**
     * Same as startCreateMultiChatActivity, including the change to the caller's invitedMembers
     * list.
     */
    public void goMultipleChatRoom(ArrayList<String> invitedMembers, String title) {
        startCreateMultiChatActivity(invitedMembers, title);
    }

    /**
     * Builds the one-to-one room key from the current user and otherMember: both are sorted by
     * ChattingMemberInfo's natural order and their ids joined with "_". For example, sorted [a, b]
     * gives "a_b". A cached key opens the existing room; otherwise the create path runs. Both
     * paths attach shareMsgBundle.
     */
    public void goSingleChatRoomForShareAction(ChattingMemberInfo otherMember, Bundle shareMsgBundle, String title) {
        // This local userInfo shadows the field and is re-read from the database.
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        ChattingMemberInfo chattingMemberInfoMe = new ChattingMemberInfo(userInfo.user_id, 0L,
                ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id),
                ManageAllContactInfo.getInstance(context).getUserGradeByID(userInfo.user_id));

        ArrayList<ChattingMemberInfo> alchatmembers = new ArrayList<ChattingMemberInfo>();
        alchatmembers.add(chattingMemberInfoMe);
        alchatmembers.add(otherMember);

        Collections.sort(alchatmembers);

        String roomKey = alchatmembers.get(0).userid + "_" + alchatmembers.get(1).userid;
        LogHelper.e(TAG, "goSingleChatRoomForShareAction roomKey = " + roomKey);

        if (getChatRoomInfo(roomKey) != null) {
            LogHelper.d(TAG, "go existed room for share action");

            RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
            if (roomListInfo == null) {
                LogHelper.e(TAG, "goSingleChatRoomForShareAction roomKey error " + roomKey);
                return;
            }

            if (roomListInfo.getRoom_type() == null) {
                LogHelper.e(TAG, "goSingleChatRoomForShareAction getRoom_type error " + roomKey);
                return;
            }

            LogHelper.d(TAG, "startExistedChatActivity roomKey = " + roomKey);

            Intent intent = new Intent(context, ParseChattingActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("roomKey", roomKey);
            intent.putExtra("roomType", roomListInfo.getRoom_type());
            intent.putExtra("isRoomCreated", false);
            intent.putExtra("title", roomListInfo.getChatRoomTitle());
            intent.putExtra("share_bundle", shareMsgBundle);
            context.startActivity(intent);

        } else {
            // New room path: type "single", isRoomCreated true, the caller's title, and both
            // members passed as chatmembers.
            LogHelper.d(TAG, "go new room for share action");

            Intent intent = new Intent(context, ParseChattingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("roomKey", roomKey);
            intent.putExtra("roomType", "single");
            intent.putExtra("isRoomCreated", true);
            intent.putExtra("title", title);
            intent.putParcelableArrayListExtra("chatmembers", alchatmembers);
            intent.putExtra("share_bundle", shareMsgBundle);
            context.startActivity(intent);
        }

    }

    /**
     * Same room-key rule as goSingleChatRoomForShareAction, without a share bundle. The
     * existing-room path ignores startExistedChatActivity's boolean result.
     */
    public void goSingleChatRoom(ChattingMemberInfo otherMember, String title) {

        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();

        ChattingMemberInfo chattingMemberInfoMe = new ChattingMemberInfo(userInfo.user_id, 0L,
                ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id),
                ManageAllContactInfo.getInstance(context).getUserGradeByID(userInfo.user_id));

        ArrayList<ChattingMemberInfo> alchatmembers = new ArrayList<ChattingMemberInfo>();
        alchatmembers.add(chattingMemberInfoMe);
        alchatmembers.add(otherMember);

        Collections.sort(alchatmembers);

        String roomKey = alchatmembers.get(0).userid + "_" + alchatmembers.get(1).userid;
        LogHelper.e(TAG, "goSingleChatRoom roomKey = " + roomKey);

        if (getChatRoomInfo(roomKey) != null) {
            LogHelper.d(TAG, "go existed SingleChatRoom");
            startExistedChatActivity(roomKey);
        } else {
            LogHelper.d(TAG, "go new SingleChatRoom");
            startCreateChatActivity(roomKey, "single", alchatmembers, title);
        }

    }

    /**
     * Unlike the other launches, this one sets only FLAG_ACTIVITY_NEW_TASK, without CLEAR_TOP.
     */
    private void startCreateChatActivity(String roomKey, String roomType, ArrayList<ChattingMemberInfo> chatmembers, String title) {

        Intent intent = new Intent(context, ParseChattingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("roomType", roomType);
        intent.putExtra("isRoomCreated", true);
        intent.putExtra("title", title);
        intent.putParcelableArrayListExtra("chatmembers", chatmembers);
        context.startActivity(intent);
    }

    /**
     * Share variant of startCreateMultiChatActivity. It also appends the current user's id to the
     * caller's invitedMembers list.
     */
    public void startCreateMultiChatActivityForShareAction(ArrayList<String> invitedMembers, Bundle shareMsgBundle, String title) {

        ArrayList<ChattingMemberInfo> alchatmembers = new ArrayList<ChattingMemberInfo>();
        ChattingMemberInfo chattingmember;
        invitedMembers.add(userInfo.user_id);

        for (String id : invitedMembers) {
            LogHelper.e(TAG, "multi >> id " + id);
            chattingmember = new ChattingMemberInfo(id, 0L,
                    ManageAllContactInfo.getInstance(context).getUserNameByID(id),
                    ManageAllContactInfo.getInstance(context).getUserGradeByID(id));
            alchatmembers.add(chattingmember);
        }

        Intent intent = new Intent(context, ParseChattingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("title", title);
        intent.putExtra("roomType", "multiple");
        intent.putExtra("isRoomCreated", true);
        intent.putParcelableArrayListExtra("chatmembers", alchatmembers);
        intent.putExtra("share_bundle", shareMsgBundle);

        context.startActivity(intent);
    }

    /**
     * Share variant of startExistedChatActivity. Failures only log and return, with no result
     * reported to the caller.
     */
    public void startExistedChatActivityForShareAction(String roomKey, Bundle shareMsgBundle) {

        RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
        if (roomListInfo == null) {
            LogHelper.e(TAG, "startExistedChatActivity roomKey error " + roomKey);
            return;
        }

        if (roomListInfo.getRoom_type() == null) {
            LogHelper.e(TAG, "startExistedChatActivity getRoom_type error " + roomKey);
            return;
        }

        LogHelper.d(TAG, "startExistedChatActivity roomKey = " + roomKey);

        Intent intent = new Intent(context, ParseChattingActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("roomType", roomListInfo.getRoom_type());
        intent.putExtra("isRoomCreated", false);
        intent.putExtra("title", roomListInfo.getChatRoomTitle());
        intent.putExtra("share_bundle", shareMsgBundle);
        context.startActivity(intent);
    }

    //특정 roomkey를 가진 방의 정보가 존재하는지 체크 한다.
    public boolean checkAllExistedPropertiesRoom(String roomKey) {
        // Only presence in the cache is checked; no room fields are inspected. A null roomKey
        // makes ConcurrentHashMap.get throw NullPointerException, which is caught here and gives
        // false.
        try {
            RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
            if (roomListInfo == null)  {
                LogHelper.d(TAG, roomKey + " roomListInfo is null in checkAllExistedPropertiesRoom");
                return false;
            }
        } catch (Exception e1) {
            LogHelper.e(TAG, "error checkAllExistedPropertiesRoom " + e1.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Drops all live-query subscriptions. The room cache and the pinned list are left as they are.
     */
    public void closeParse() {
        LogHelper.d(TAG, "closeParse");

        unSubscribeAllRooms();
    }

    // 임시메시지 처리에서 메시지 전송 실패시 호출되는 메소드
    public void errorHandler(String clientkey, int errcode, String errResult) {
        if (chatManagerInterface != null) {
            chatManagerInterface.notifyMessageSendFail(clientkey, errcode, errResult);
        }
    }

    /**
     * Client message key: current user id, then "_a_", then CommUtil.getCurrentUTCTime(). This key
     * ties a provisional UI message to its later failure callback.
     */
    public String makeClientMsgKey() {
        return userInfo.user_id + "_a_" + CommUtil.getCurrentUTCTime();
    }

    /**
     * Builds a provisional video message carrying thumbnail bytes and marked as still in progress,
     * then pushes it to the listener. If makePreUIMessage returns null, the setter call throws,
     * which is caught and logged, so nothing is pushed.
     */
    public void makePreUIVideo(String roomkey, String clientKey, String msg, String memberIDhasMe, byte[] byteImg) {
        try {
            if (chatManagerInterface != null) {
                ChatMessagesInfo preUIInfo = makePreUIMessage(roomkey, clientKey, msg, "video", memberIDhasMe);
                preUIInfo.setProgressFinish(false);
                preUIInfo.imageBytes = byteImg;
                chatManagerInterface.notifyPreUIUpdate(preUIInfo);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error makePreUIVideo " + e.getMessage());
        }
    }

    /**
     * File variant: the provisional message carries the content size and original file name, with
     * the same null and exception handling as makePreUIVideo.
     */
    public void makePreUIFile(String roomkey, String clientKey, String msg, String memberIDhasMe, long contentSize, String originFileName) {
        try {
            if (chatManagerInterface != null) {
                ChatMessagesInfo preUIInfo = makePreUIMessage(roomkey, clientKey, msg, "file", memberIDhasMe);
                preUIInfo.setProgressFinish(false);
                preUIInfo.setContentSize(contentSize);
                preUIInfo.setOriginFileName(originFileName);
                chatManagerInterface.notifyPreUIUpdate(preUIInfo);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error makePreUIFile " + e.getMessage());
        }
    }

    /**
     * Image variant, with the same flow as makePreUIVideo.
     */
    public void makePreUIImage(String roomkey, String clientKey, String msg, String memberIDhasMe, byte[] byteImg) {
        try {
            if (chatManagerInterface != null) {
                ChatMessagesInfo preUIInfo = makePreUIMessage(roomkey, clientKey, msg, "image", memberIDhasMe);
                preUIInfo.setProgressFinish(false);
                preUIInfo.imageBytes = byteImg;
                chatManagerInterface.notifyPreUIUpdate(preUIInfo);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error makePreUIImage " + e.getMessage());
        }
    }

    /**
     * Builds a locally shown message that uses the client key as both message key and client key,
     * marked as sent by the current user and not yet confirmed by the server. Any exception
     * returns null.
     */
    private ChatMessagesInfo makePreUIMessage(String roomkey, String clientKey, String msg, String msgType, String memberIDhasMe) {
        try {
            ChatMessagesInfo provlseMessage = new ChatMessagesInfo();
            provlseMessage.setRoom_key(roomkey);
            provlseMessage.setMessage_key(clientKey);
            provlseMessage.setClient_key(clientKey);
            provlseMessage.setFrom_user(userInfo.user_id);

            provlseMessage.setChat_sender_full_name(
                    ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id), "");

            provlseMessage.setMessage(msg);
            provlseMessage.setMessage_type(msgType);
            provlseMessage.setTransaction_time(CommUtil.getCurrentUTCTime());
            provlseMessage.setIs_me(1);

            int unreadCnt = 0;
            // The count of other users who have not read it is the number of comma-separated ids
            // in memberIDhasMe. For example, "u2,u3,u4" gives 3 and "" gives 0. A null argument
            // makes the StringTokenizer constructor throw, and the method then returns null.
            StringTokenizer st = new StringTokenizer(memberIDhasMe, ",");
            while (st.hasMoreElements()) {
                String memberID = (String) st.nextElement();
                ++unreadCnt;
            }

            provlseMessage.setMyUnreadMsgCnt(1);
            provlseMessage.setOpperUserUnReadCnt(unreadCnt);
            provlseMessage.setFirebaseOK(false);

            return provlseMessage;
        } catch (Exception e1) {
            LogHelper.e(TAG, "Error makePreUIMessage = " + e1.getMessage());
            return null;
        }
    }

    /**
     * Sends a read confirmation for one message key and, before any response, zeroes the cached
     * room's unread count. No callback is passed and the badge is not recomputed here. A JSON
     * build failure returns before both steps.
     */
    public void confirmMsg(String roomKey, String msgKey) {
        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("from_user", userInfo.user_id);
            jsonSend.put("room_id", roomKey);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            JSONArray jarray = new JSONArray();
            jarray.put(msgKey);

            jsonSend.put("msg_keys", jarray);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (savedRoomInfoMap.get(roomKey) != null) {
            savedRoomInfoMap.get(roomKey).setMyUnreadMsgCnt(0);
        }
        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONFIRM_MSG, jsonSend).request(null);
    }

    /**
     * Requests creation of a one-to-one room. Success needs code 200 and result "success". The
     * listener always gets an empty room key, and a malformed response or transport error reports
     * false.
     */
    public void execCreateChatSingleRoom(String roomKey, String senderUserId, String chatTitle) {

        if (chatTitle == null)
            chatTitle = "";

        LogHelper.e(TAG, "execCreateChatSingleRoom = " + senderUserId + " , chatTitle = " + chatTitle);

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("from_user", userInfo.user_id);
            jsonSend.put("room_id", roomKey);
            jsonSend.put("to_user", senderUserId);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CREATE_SINGLE_CHAT_ROOM, jsonSend).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    LogHelper.d(TAG, "execCreateChatSingleRoom " + root.toString(2));
                    int code = root.getInt("code");
                    String result = root.getString("result");

                    boolean success = false;
                    if (code == 200 && result.equals("success")) {
                        success = true;
                    }

                    if (chatManagerInterface != null) {
                        chatManagerInterface.notifyCreatedNewRoom(success, "");
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "error execCreateChatSingleRoom " + e.getMessage());

                    if (chatManagerInterface != null) {
                        chatManagerInterface.notifyCreatedNewRoom(false, "");
                    }

                }
            }

            @Override
            public void notifyErrorResult() {
                if (chatManagerInterface != null) {
                    chatManagerInterface.notifyCreatedNewRoom(false, "");
                }
            }
        });
    }

    /**
     * Convenience overload that sends an empty sub_type.
     */
    public void execSendChatSingleExtraFile(String clientkey, String msg, String senderUserId,
                 String msgType, String contentSize, String messageOrigin) {
        execSendChatSingleExtraFile(clientkey, msg, senderUserId, msgType, "", contentSize, messageOrigin);
    }

    /**
     * Sends an attachment message to one user under a caller-supplied client key. No provisional
     * message is pushed here; the makePreUI methods build those separately. A JSON build failure
     * returns silently without calling errorHandler.
     */
    public void execSendChatSingleExtraFile(final String clientKey, String msg, String senderUserId, String msgType,
                                            String subType, String contentSize, String messageOrigin) {
        LogHelper.e(TAG, "execSendChatSingleExtraFile = " + senderUserId + " , " + msg);

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("from_user", userInfo.user_id);
            jsonSend.put("from_name",
                    ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));

            jsonSend.put("to_user", senderUserId);
            jsonSend.put("msg_type", msgType);
            jsonSend.put("sub_type", subType);
            jsonSend.put("msg", msg);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonSend.put("client_key", clientKey);
            jsonSend.put("content_size", contentSize);
            jsonSend.put("message_origin", messageOrigin);

        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_SINGLE_CHAT_MSG, jsonSend).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject root = new JSONObject(response);

                    int code = root.getInt("code");
                    String result = root.getString("result");

                    // Success needs both code 200 and result "success". Anything else, an
                    // unparseable body or a transport error, reports code 2005 for this client
                    // key.
                    if (code == 200 && result.equals("success")) {

                    } else {
                        //메시지 전송 실패인 경우
                        try {
                            LogHelper.d(TAG, "fail execSendChatSingleExtraFile " + root.toString(2));
                        } catch (Exception e) {

                        }
                        errorHandler(clientKey, 2005, "");
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "error execSendChatSingleExtraFile " + e.getMessage());
                    //메시지 전송 실패인 경우
                    errorHandler(clientKey, 2005, "");
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(clientKey, 2005, "");
            }
        });
    }

    /**
     * Generates a client key, posts the text to one user and pushes a provisional message keyed by
     * that client key. roomKey is not sent to the server; it is used only for the provisional
     * message. Failures report code 2005.
     */
    public void sendChatSingleMessage(String roomKey, String msg, String msgTye, String senderUserId) {
        LogHelper.e(TAG, "sendChatSingleMessage = " + senderUserId + " , " + msg);
        final String clientKey = makeClientMsgKey();

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("from_user", userInfo.user_id);
            jsonSend.put("from_name",
                    ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));

            jsonSend.put("to_user", senderUserId);
            jsonSend.put("msg_type", msgTye);
            jsonSend.put("msg", msg);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonSend.put("content_size", "0");
            jsonSend.put("client_key", clientKey);
            jsonSend.put("message_origin", "");

        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_SINGLE_CHAT_MSG, jsonSend).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject root = new JSONObject(response);

                    int code = root.getInt("code");
                    String result = root.getString("result");

                    if (code == 200 && result.equals("success")) {
                    } else {
                        try {
                            LogHelper.e(TAG, "fail sendChatSingleMessage " + root.toString(2));
                        } catch (Exception e) {

                        }

                        //메시지 전송 실패인 경우
                        errorHandler(clientKey, 2005, "");
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "error sendChatSingleMessage " + e.getMessage());

                    //메시지 전송 실패인 경우
                    errorHandler(clientKey, 2005, "");
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(clientKey, 2005, "");
            }
        });

        if (chatManagerInterface != null) {
            // Only senderUserId is passed as the member string, so the provisional count of users
            // who have not read the message is 1. A null preUIInfo from makePreUIMessage is passed
            // through as is.
            ChatMessagesInfo preUIInfo = makePreUIMessage(roomKey, clientKey, msg, msgTye, senderUserId);
            chatManagerInterface.notifyPreUIUpdate(preUIInfo);
        }
    }

    /**
     * members includes every checked id, the current user too if checked. members_name leaves out
     * the current user, compared case-insensitively. For example, checked [me, a, b] sends members
     * [me, a, b] and names [nameA, nameB]. On success the new room key is read from "key" and
     * passed to notifyCreatedNewRoom.
     */
    public void execCreateMultipleChatRoom(ArrayList<ChattingMemberInfo> checkedMembers, String title) {

        JSONArray jarrayMember = new JSONArray();
        JSONArray jarrayMemberName = new JSONArray();
        for (int i = 0; i < checkedMembers.size(); i++) {
            jarrayMember.put(checkedMembers.get(i).userid);

            if (!checkedMembers.get(i).userid.equalsIgnoreCase(userInfo.user_id)) {
                jarrayMemberName.put(checkedMembers.get(i).username);
            }
        }

        if (title == null)
            title = "";

        LogHelper.e(TAG, "execCreateMultipleChatRoom title = " + title);

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));

            jsonSend.put("members", jarrayMember);
            jsonSend.put("members_name", jarrayMemberName);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonSend.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CREATE_MULTI_CHAT_ROOM, jsonSend).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    LogHelper.d(TAG, "execCreateMultipleChatRoom " + root.toString(2));
                    int code = root.getInt("code");
                    String result = root.getString("result");

                    String roomkey = "";
                    boolean success = false;
                    if (code == 200 && result.equals("success")) {
                        success = true;
                        roomkey = root.getString("key");

                    }

                    if (chatManagerInterface != null) {
                        chatManagerInterface.notifyCreatedNewRoom(success, roomkey);
                    }

                } catch (Exception e) {
                    LogHelper.d(TAG, "error execCreateMultipleChatRoom " + e.getMessage());

                    if (chatManagerInterface != null) {
                        chatManagerInterface.notifyCreatedNewRoom(false, "");
                    }

                }
            }

            @Override
            public void notifyErrorResult() {
                if (chatManagerInterface != null) {
                    chatManagerInterface.notifyCreatedNewRoom(false, "");
                }
            }
        });

    }

    /**
     * Convenience overload that sends an empty sub_type.
     */
    public void execSendChatMultipleExtraFile(String roomKey, String msg, String msgType, String clientKey, String contentSize, String messageOrigin) {
        execSendChatMultipleExtraFile(roomKey, msg, msgType, "", clientKey, contentSize, messageOrigin);
    }

    /**
     * Needs the room to be cached. Recipients are the cached member ids except the current user,
     * by exact match. Failures report code 2006 for the caller's client key, and an uncached room
     * returns without any callback.
     */
    public void execSendChatMultipleExtraFile(String roomKey, String msg, String msgType, String subType,
            final String clientKey, String contentSize, String messageOrigin) {

        RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
        if (roomListInfo == null) {
            LogHelper.e(TAG, "ERR execSendChatMultipleExtraFile no roomKey " + roomKey);
            return;
        }

        ArrayList<String> allMember = roomListInfo.getMembersIDToArrayList();
        JSONArray jarrayMember = new JSONArray();
        for (int i = 0; i < allMember.size(); i++) {
            String key = allMember.get(i);
            if (!key.equals(userInfo.user_id)) {
                jarrayMember.put(key);
            }
        }

        LogHelper.e(TAG, "execSendChatMultipleExtraFile = " + jarrayMember.toString());

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("from_user", userInfo.user_id);
            jsonSend.put("from_name",
                    ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));

            jsonSend.put("to_user", jarrayMember);
            jsonSend.put("room_id", roomKey);
            jsonSend.put("msg_type", msgType);
            jsonSend.put("sub_type", subType);
            jsonSend.put("msg", msg);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonSend.put("client_key", clientKey);
            jsonSend.put("content_size", contentSize);
            jsonSend.put("message_origin", messageOrigin);

        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MULTIPLE_CHAT_MSG, jsonSend).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject root = new JSONObject(response);

                    int code = root.getInt("code");
                    String result = root.getString("result");

                    if (code == 200 && result.equals("success")) {
                    } else {
                        //메시지 전송 실패인 경우
                        try {
                            LogHelper.e(TAG, "fail execSendChatMultipleExtraFile " + root.toString(2));
                        } catch (Exception e) {

                        }
                        errorHandler(clientKey, 2006, "");
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "error execSendChatMultipleExtraFile " + e.getMessage());

                    //메시지 전송 실패인 경우
                    errorHandler(clientKey, 2006, "");
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(clientKey, 2006, "");
            }
        });

    }

    /**
     * Posts a text message to the cached members of a group room other than the current user. It
     * pushes a provisional message whose count of users who have not read it equals the number of
     * ids in sendedMember. An uncached room returns without a callback or a provisional message.
     */
    public void sendChatMultipleMessage(String roomKey, String msg) {
        RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
        if (roomListInfo == null) {
            LogHelper.e(TAG, "ERR sendChatMultipleMessage no roomKey " + roomKey);
            return;
        }

        String sendedMember = roomListInfo.getMembersIDToStringExceptMe(userInfo.user_id);

        ArrayList<String> allMember = roomListInfo.getMembersIDToArrayList();
        JSONArray jarrayMember = new JSONArray();
        for (int i = 0; i < allMember.size(); i++) {
            String key = allMember.get(i);
            if (!key.equals(userInfo.user_id)) {
                jarrayMember.put(key);
            }
        }

        LogHelper.e(TAG, "sendChatMultipleMessage = " + jarrayMember.toString());
        final String clientKey = makeClientMsgKey();

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("from_user", userInfo.user_id);
            jsonSend.put("from_name",
                    ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));

            jsonSend.put("to_user", jarrayMember);
            jsonSend.put("room_id", roomKey);
            String msgType = "text";
            jsonSend.put("msg_type", msgType);
            jsonSend.put("msg", msg);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            jsonSend.put("client_key", clientKey);
            jsonSend.put("content_size", "0");
            jsonSend.put("message_origin", "");

        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MULTIPLE_CHAT_MSG, jsonSend).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject root = new JSONObject(response);

                    int code = root.getInt("code");
                    String result = root.getString("result");

                    if (code == 200 && result.equals("success")) {
                    } else {
                        //메시지 전송 실패인 경우
                        try {
                            LogHelper.e(TAG, "fail sendChatMultipleMessage " + root.toString(2));
                        } catch (Exception e) {
                        }
                        errorHandler(clientKey, 2006, "");
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error sendChatMultipleMessage " + e.getMessage());

                    //메시지 전송 실패인 경우
                    errorHandler(clientKey, 2006, "");
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(clientKey, 2006, "");
            }
        });

        if (chatManagerInterface != null) {
            ChatMessagesInfo preUIInfo = makePreUIMessage(roomKey, clientKey, msg, "text", sendedMember);
            chatManagerInterface.notifyPreUIUpdate(preUIInfo);
        }
    }

    /**
     * Sends every id in allMembers except the current user, compared case-insensitively, with
     * display names looked up from contacts. The response is only logged and no listener is
     * notified.
     */
    public void execInviteAnother(String roomKey, ArrayList<String> checkedMembers, ArrayList<String> allMembers) {
        LogHelper.e(TAG, "execInviteAnother");

        JSONArray jarrayMember = new JSONArray();
        JSONArray jarrayMemberName = new JSONArray();
        for (int i = 0; i < allMembers.size(); i++) {
            if (!allMembers.get(i).equalsIgnoreCase(userInfo.user_id)) {
                jarrayMember.put(allMembers.get(i));
                jarrayMemberName.put(ManageAllContactInfo.getInstance(context).getUserNameByID(allMembers.get(i)));
            }
        }

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("invitor", userInfo.user_id);
            jsonSend.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));

            jsonSend.put("members", jarrayMember);
            jsonSend.put("members_name", jarrayMemberName);
            jsonSend.put("room_id", roomKey);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_INVITOR_MULTI_CHAT, jsonSend).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    LogHelper.d(TAG, "execInviteAnother " + root.toString(2));
                } catch (Exception e) {

                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    public void searchChatWord(String roomKey, final String keyword) {
        LogHelper.d(TAG, "searchChatWord");

        // The room's creation time is sent as transaction_time in string form. An uncached room
        // yields the current time.
        long createTime = getRoomCreateTime(roomKey);

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("room_id", roomKey);
            jsonSend.put("transaction_time", String.valueOf(createTime));
            jsonSend.put("message", keyword);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            // A JSON build failure here does not return, so the request is still sent with
            // whatever fields were set.
            e.printStackTrace();
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_FIND_CHAT_MSG, jsonSend).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                ArrayList<ChatSearchInfo> data;
                int i;
                try {
                    // The response must be a JSON array. Missing fields default to "" or 0L, and
                    // each sender's name comes from the contact directory. Any parse failure
                    // reports null to notifySearchChatMsg, while a transport error reports
                    // nothing.
                    JSONArray root = new JSONArray(response);

                    LogHelper.d(TAG, "searchChatWord = " + root.length());

                    data = new ArrayList<ChatSearchInfo>(root.length());

                    for (i = 0; i < root.length(); i++) {
                        JSONObject catObject = root.getJSONObject(i);
                        ChatSearchInfo info = new ChatSearchInfo();

                        info.idx = catObject.has("idx") ? catObject.getString("idx") : "";
                        info.roomid = catObject.has("roomid") ? catObject.getString("roomid") : "";
                        info.message_id = catObject.has("message_id") ? catObject.getString("message_id") : "";
                        info.userid = catObject.has("userid") ? catObject.getString("userid") : "";
                        info.message = catObject.has("message") ? catObject.getString("message") : "";

                        info.transaction_time = catObject.has("transaction_time") ? catObject.getLong("transaction_time") : 0L;

                        info.userName = ManageAllContactInfo.getInstance(context).getUserNameByID(info.userid);

                        data.add(info);
                    }

                    if (chatManagerInterface != null) {
                        chatManagerInterface.notifySearchChatMsg(data);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error searchChatWord " + e.getMessage());

                    if (chatManagerInterface != null) {
                        chatManagerInterface.notifySearchChatMsg(null);
                    }
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Unpins each room locally first, then sends the whole key array in one request. Cache entries
     * are not removed here; a later checkUserRoomlist pass removes rooms the query no longer
     * returns. The response is only logged.
     */
    public void execExitChatRoom(JSONArray roomKeys) {
        for (int i = 0; i < roomKeys.length(); i++) {
            try {
                String roomKey = roomKeys.getString(i);
                LogHelper.e(TAG, "execExitChatRoom : " + roomKey);

                //먼저 상단 고정되어 있으면 고정을 해지한다.
                unSetTopFixedRoom(roomKey);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("from_user", userInfo.user_id);
            jsonSend.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            jsonSend.put("room_id", roomKeys);
            jsonSend.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_EXIT_CHAT_ROOM, jsonSend).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    LogHelper.d(TAG, "execExitChatRoom " + root.toString(2));
                    if (root.getInt("code") == 200) {
                        root.getString("result").equals("success");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Listener for send failures, provisional messages, room creation, removal, membership and
     * title changes, and search results. Every call from this class is guarded by a null check, so
     * an unset listener simply drops events.
     */
    public interface ParseChatManagerInterface {
        /**
         * nErrCode is 2005 for single-room sends and 2006 for group sends; errResult is always ""
         * here.
         */
        void notifyMessageSendFail(String clientKey, int nErrCode, String errResult);

        /**
         * From sendChatSingleMessage and sendChatMultipleMessage the argument is null when
         * makePreUIMessage failed.
         */
        void notifyPreUIUpdate(ChatMessagesInfo preMessage);

        /**
         * roomKey is "" for one-to-one creation and for every failure; it is the server's "key"
         * only on a successful group creation.
         */
        void notifyCreatedNewRoom(boolean isSuccess, String roomKey);

        void notifyRoomRemoved(String roomkey);
        void notifySingleChatExitUser(String roomkey);

        void notifyMultiChatMemberExit(String roomkey, int afterMemberCnt);
        /**
         * Receives only the new title, without the room key.
         */
        void noitifyChangedTitle(String title);

        /**
         * searchResult is null when the response could not be parsed.
         */
        void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchResult);
    }

    /**
     * Called at most once per checkUserRoomlist pass for additions and once for removals, each
     * time with a fixed message string.
     */
    public interface RoomAddAndRemoveCallback {
        void notifyRoomAdded(String message);
        void notifyRoomDeleted(String message);
    }

    /**
     * Called with the room key after each live-query UPDATE of a cached room, once it has been
     * re-parsed.
     */
    public interface RoomUpdatedCallback {
        void notifyRoomUpdated(String roomkey);
    }
}
