/*
 * Keeps the signed-in user's chat room list in sync with Parse and sends chat actions to an HTTP
 * backend. Construction loads the user record and company, then fetches the user's "room_list"
 * relation. Each new room is parsed into a RoomListInfo, stored in savedRoomInfoMap under its
 * room_id, and subscribed through LiveQuery so that UPDATE events re-parse it in place; rooms
 * missing from a later fetch are unsubscribed, dropped, have their local folder deleted, and are
 * announced by local broadcast. Room creation, invites, exits, message sends and searches post
 * JSON carrying an access token through VolleyHttpRequest, and report back through three listener
 * setters. Because the constructor starts the first fetch, listeners set later can miss the first
 * notifyRoomAdded calls if that fetch finishes first.
 */
package kr.ne.pridania.ParseChat.Conference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.livequery.SubscriptionHandling;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.ParseChat.Chat.ParseChattingActivity;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseConferenceRoomManager {
    private static final String TAG = ParseConferenceRoomManager.class.getSimpleName();

    /**
     * Rebuilt and sorted by getUIRoomList, which returns this same list each time, so a caller
     * holding an earlier result sees it cleared and refilled on the next call.
     */
    public ArrayList<RoomListInfo> roomListInfos = new ArrayList<>();
    /**
     * The room set, keyed by room_id. The badge total, the UI list, the send methods and the
     * activity launchers all read from here. LiveQuery updates change the stored RoomListInfo
     * objects in place rather than replacing them.
     */
    private HashMap<String,RoomListInfo> savedRoomInfoMap = new HashMap<>();

    private Context context;
    /**
     * Main listener for send failures, placeholders, search results, room creation and member
     * exits; every call to it is guarded by a null check.
     */
    private ParseChatManagerInterface chatManagerInterface;
    /**
     * Receives add and remove notifications from checkUserRoomlist.
     */
    private RoomAddAndRemoveCallback chatRoomAddAndRemoveCallback;
    /**
     * Receives a call after each LiveQuery UPDATE has been applied to a saved room.
     */
    private RoomUpdatedCallback chatRoomUpdatedCallback;

    /**
     * Read once in the constructor; its user_id is the sender in every request and picks out the
     * user's own unread count in parsingRoomInfo.
     */
    private UserInfo userInfo;
    /**
     * Sent as "group_root" in the create, send, invite and exit requests.
     */
    private final String COMPANY;

    /**
     * Action of the local broadcast sent once for each removed room, with the room key in the
     * "PARAM1" extra.
     */
    public static final String LOCAL_BR_MSG_ROOM_DELETE = "local_br_msg_room_delete";

    /**
     * userInfo must be loaded before checkUserRoomlist runs, because parsingRoomInfo compares
     * member ids with userInfo.user_id when the fetch returns.
     */
    public ParseConferenceRoomManager(Context context) {
        this.context = context;
        userInfo = DBManager.getInstance(context).selectUserInfo();
        COMPANY = SharedPreferenceManager.getMyCompany(context);

        // Starts an asynchronous fetch, so the map is still empty when the constructor returns.
        checkUserRoomlist();
    }

    /**
     * Resyncs savedRoomInfoMap with the current user's "room_list" relation in two passes: first
     * adding unknown rooms, then removing saved rooms the fetch no longer returns. Example: saved
     * {A,B}, fetched {B,C}: C is parsed, stored and subscribed; A is unsubscribed and removed; B
     * is left as it is, since this method does not re-parse rooms it already knows. Calling
     * ParseUser.getCurrentUser() needs a logged-in Parse user.
     */
    public void checkUserRoomlist() {

        ParseQuery<ParseObject> query = ParseUser.getCurrentUser().getRelation("room_list").getQuery();

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // A failed query gives no list; returning here, before the removal pass, keeps a
                // failed fetch from clearing every saved room.
                if (objects == null) {
                    LogHelper.d(TAG, "getUserRoomlist objects null");
                    return;
                }

                for (ParseObject object: objects){

                    final String roomKey = object.getString("room_id");
                    // Rows without a room_id cannot be keyed and are skipped in both passes.
                    if (roomKey == null) continue;
                    // Skipping known keys means calling this again does not subscribe the same
                    // room a second time.
                    if (!savedRoomInfoMap.containsKey(roomKey)) {
                        try {
                            RoomListInfo roomListInfo = new RoomListInfo();
                            // A room is stored, counted, subscribed and announced only if parsing
                            // succeeds.
                            if (parsingRoomInfo(object, roomListInfo)){
                                savedRoomInfoMap.put(roomKey, roomListInfo);
                                // Recomputed after each added room, so the badge includes the new
                                // room's unread count right away.
                                showMyUnreadCntIconBadge();

                                // Also stores the LiveQuery query on the RoomListInfo, which
                                // unSubscribeRoom needs later.
                                subscribeRoom(object, roomListInfo);

                                if (chatRoomAddAndRemoveCallback != null){
                                    chatRoomAddAndRemoveCallback.notifyRoomAdded(roomKey);
                                }
                            }
                        }catch (Exception ee) {
                            LogHelper.e(TAG, "error getUserRoomlist " + roomKey + " , " + ee.getMessage());
                        }
                    }

                }

                // Keys are gathered first and removed afterwards, because removing from the
                // HashMap while iterating its key set would throw ConcurrentModificationException.
                ArrayList<String> tempRemove = new ArrayList<>();

                Set set = savedRoomInfoMap.keySet();
                Iterator itera = set.iterator();

                // Each saved key is compared against every fetched row; a key with no matching
                // room_id is queued for removal.
                while(itera.hasNext()) {
                    try {
                        String itemKey = (String) itera.next();
                        if (itemKey == null) continue;
                        boolean isExistedInParse = false;

                        for (ParseObject object: objects){
                            String itemParse = object.getString("room_id");
                            if (itemParse == null) continue;
                            if (itemParse.equals(itemKey)) {
                                isExistedInParse = true;
                            }
                        }

                        if (!isExistedInParse) {
                            LogHelper.d(TAG, "remove roomKey = " + itemKey);
                            tempRemove.add(itemKey);
                        }
                    }catch (Exception ee){
                        LogHelper.e(TAG, "error checkUserRoomlist check room delete " + e.getMessage());
                    }
                }

                for (String itemKey : tempRemove){
                    // Unsubscribing first, while the entry is still in the map, because
                    // unSubscribeRoom reads the query stored on the RoomListInfo.
                    unSubscribeRoom(savedRoomInfoMap.get(itemKey));  // unsubscribe

                    savedRoomInfoMap.remove(itemKey);

                    if (chatRoomAddAndRemoveCallback != null){
                        chatRoomAddAndRemoveCallback.notifyRoomDeleted(itemKey);
                    }

                    if (chatManagerInterface != null){
                        chatManagerInterface.notifyRoomRemoved(itemKey);
                    }

                    // Recomputed so the removed room's unread count is no longer in the badge
                    // total.
                    showMyUnreadCntIconBadge();

                    // local del
                    File path = CommUtil.getAppRootPath(context);

                    // Each room's local files live in a folder named by its room key under the app
                    // root path.
                    final File saveDirectory = new File(path.getAbsolutePath() + "/" + itemKey);

                    // Deletes the folder tree on a separate thread so the recursive file work does
                    // not block this callback.
                    Thread dbThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ChatUtils.deleteRecursive(saveDirectory);
                        }
                    });
                    dbThread.start();

                    // Sent after the map is updated, so receivers that query this manager no
                    // longer find the room.
                    Intent local_intent = new Intent(LOCAL_BR_MSG_ROOM_DELETE);
                    local_intent.putExtra("PARAM1", itemKey);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(local_intent);
                }
            }
        });
    }

    /**
     * Fills roomListInfo from a Parse room row. It is used both for new rooms and, in place, for
     * LiveQuery updates. Each field read has its own try block, so one failure falls back to a
     * default ("N", "", "text", the current time, "unknown", "") instead of stopping the parse. It
     * returns false only when setting the room key throws, and true otherwise.
     */
    private boolean parsingRoomInfo(ParseObject object, RoomListInfo roomListInfo){
        try {
            roomListInfo.setRoom_key(object.getString("room_id"));
        }catch (Exception ex){  // 방 key가 없으면 적용하지 않음
            return false;
        }

        try {
            roomListInfo.setRoomActive(object.getString("active"));
        }catch (Exception ek){
            roomListInfo.setRoomActive("N");
        }

        try {
            roomListInfo.setLast_update_msg(object.getString("last_update_msg"));
        }catch (Exception ex){
            roomListInfo.setLast_update_msg("");
        }

        try {
            roomListInfo.setLastUpdateMsgtype(object.getString("last_update_msg_type"));
        }catch (Exception ex){
            roomListInfo.setLastUpdateMsgtype("text");  // text, video, image,
        }

        long s_last_update_time;
        String ltime;
        try {
            // Epoch milliseconds. If the read throws, the current time is used, so such a room
            // appears as updated just now.
            s_last_update_time = object.getLong("last_update_time");
        } catch (Exception e) {
            s_last_update_time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        }

        // Both the raw milliseconds and the converted display string are kept, so the room holds
        // its own copy of each.
        ltime = CommUtil.convertUTCtoLocalTime(s_last_update_time, 4);
        roomListInfo.setLast_upate_time_long(s_last_update_time);
        roomListInfo.setLast_update_time(ltime);

        try {
            // "members" maps each member's user id to that member's unread count, e.g.
            // {"u1":0,"u2":3}.
            JSONObject members = object.getJSONObject("members");

            // Clearing before refilling makes an update replace the member list rather than append
            // to it; the member-count comparison in the LiveQuery handler relies on this. If
            // reading "members" throws, this line is not reached and the previous list stays.
            roomListInfo.clearMembers();
            Iterator<String> keys = members.keys();
            while( keys.hasNext() ){
                String memid = keys.next();

                ChattingMemberInfo item = new ChattingMemberInfo();
                item.userid = memid;

                int msg_cnt = 0;
                try {
                    // A value that is not an int leaves the count at 0 for that member.
                    msg_cnt = members.getInt(memid);
                }catch (Exception ex){
                    LogHelper.e(TAG, "error member getInt " + ex.getMessage());
                }
                item.msg_cnt = msg_cnt;

                // Only the current user's entry sets the room's unread count, which the badge
                // sums. If the user is not among the members, the count set earlier is kept.
                if (memid.equals(userInfo.user_id)){  // 나의 안읽은 메시지 수
                    roomListInfo.setMyUnreadMsgCnt(msg_cnt);
                }
                // Members not found in the organization contacts are still added, using their id
                // as the name and an empty grade.
                OrgUserInfo orgUserInfo = ManageAllContactInfo.getInstance(context).getOrgUserInfoById(item.userid);
                if (orgUserInfo != null) {  // 조직도 정보가 있으면 이름과 직급을 가져오고, 없으면 id를 이름으로 사용
                    item.username = orgUserInfo.username;
                    item.grade = orgUserInfo.grade;

                    roomListInfo.addMember(item);
                }
                else {
                    item.username = item.userid;
                    item.grade = "";

                    roomListInfo.addMember(item);
                }
            }

        }catch (Exception ex){
            // A failure partway through the loop leaves only the members added before it.
            LogHelper.e(TAG, "error parsingRoomInfo members = " + ex.getMessage());
        }

        try {
            roomListInfo.setRoomType(object.getString("room_type"));
        }catch (Exception ex){
            roomListInfo.setRoomType("unknown");
        }

        try {
            roomListInfo.setChatRoomTitle(object.getString("title"));
        }catch (Exception ex){
            roomListInfo.setChatRoomTitle("");
        }

        long create_time;
        try {
            // The creation time comes from the room-creation JSON held by ParseUserManager, keyed
            // by room id. If it is missing or unreadable, the current time is used.
            JSONObject roomCreateList = ParseUserManager.getInstance().getConferenceRoomCreateJsonObject();

            String roomKey = object.getString("room_id");
            create_time = roomCreateList.getLong(roomKey);
        }catch (Exception ex){
            LogHelper.e(TAG, "room createTime fail.. " + ex.getMessage());
            create_time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        }
        roomListInfo.setCreatedRoomTime(create_time);

        return true;
    }

    /**
     * Opens a LiveQuery subscription on the single "ROOMS" row with this object's id. Without a
     * LiveQuery client it returns before setParseQueries, so the room stays in the map but never
     * receives live updates.
     */
    private void subscribeRoom(ParseObject object, RoomListInfo roomListInfo){
        if (ParseUserManager.getInstance().getParseLiveQueryClient() == null) {
            LogHelper.d(TAG, "can not subscribeRoom, because getParseLiveQueryClient is null");
            return;
        }

        ParseQuery<ParseObject> queryRooms = ParseQuery.getQuery("ROOMS");
        queryRooms.whereEqualTo("objectId", object.getObjectId());
        LogHelper.d(TAG, "subscribeRoom = " + object.getObjectId());

        SubscriptionHandling<ParseObject> subscriptionHandling = ParseUserManager.getInstance().getParseLiveQueryClient().subscribe(queryRooms);
        subscriptionHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, ParseObject object) {
                // This object is the updated row from the event and shadows the method's own
                // parameter.
                final String roomKey = object.getString("room_id");

                LogHelper.d(TAG, "onRoomEvent = " + event + " , roomKey = " + roomKey);

                // Only UPDATE events for rooms still in the map are applied; every other event, or
                // an unknown key, is only logged.
                if (event == SubscriptionHandling.Event.UPDATE && savedRoomInfoMap.containsKey(roomKey)) {
                    RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);

                    // Both values are read before re-parsing, because parsingRoomInfo overwrites
                    // this same instance.
                    final int beforeMemberCnt = roomListInfo.getMemberCnt();
                    final String beforeRoomActive = roomListInfo.getRoomActive();

                    // The return value is not checked here; the key is already known, so the
                    // update is applied field by field.
                    parsingRoomInfo(object, roomListInfo);
                    showMyUnreadCntIconBadge();

                    if (chatRoomUpdatedCallback != null){
                        chatRoomUpdatedCallback.notifyRoomUpdated(roomKey);
                    }

                    // 1:1 이면서 내가 아닌 임의의 한 사람이 나갔을 경우 아웃메시지 처리
                    if (roomListInfo.getRoom_type().equalsIgnoreCase("single") &&
                            beforeRoomActive.equalsIgnoreCase("Y") &&
                                    roomListInfo.getRoomActive().equalsIgnoreCase("N")){
                        // Reached only when a single room goes from active "Y" to "N" in one
                        // update. A later update that is still "N" does not fire again, because
                        // its before value is then "N".
                        if (chatManagerInterface != null) {
                            LogHelper.e(TAG, "getRoomActive = " + roomListInfo.getRoomActive());
                            chatManagerInterface.notifySingleChatExitUser(roomKey);
                        }
                    }

                    // 멀티채팅방일 경우 누가 나갓을 경우 확인
                    final int currMemberCnt = roomListInfo.getMemberCnt();
                    // Fires on any change in member count in a multiple room, increases included.
                    // The value passed is the new count, e.g. 5 before and 4 after passes 4.
                    if (roomListInfo.getRoom_type().equalsIgnoreCase("multiple")){
                        if (beforeMemberCnt != currMemberCnt){
                            if (chatManagerInterface != null) {
                                chatManagerInterface.notifyMultiChatMemberExit(roomKey, currMemberCnt);
                            }
                        }
                    }
                }
                else {
                    LogHelper.e(TAG, "no existed in savedRoomInfoMap roomKey = " + roomKey);
                }
            }
        });

        // Kept on the RoomListInfo so this exact query can be handed back to unsubscribe.
        roomListInfo.setParseQueries(queryRooms);
    }

    /**
     * Any exception, e.g. from a missing LiveQuery client or a room that was never subscribed, is
     * caught and logged.
     */
    private void unSubscribeRoom(RoomListInfo roomListInfo){
        LogHelper.d(TAG, "unSubscribeRoom = " + roomListInfo.getRoom_key());
        try {
            ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(roomListInfo.getParseQueries());
        }catch (Exception ex){
            LogHelper.e(TAG, "error unSubscribeRoom " +  ex.getMessage());
        }
    }

    /**
     * Unsubscribes every saved room but leaves savedRoomInfoMap as it is, so entries stay readable
     * but stop updating.
     */
    private void unSubscribeAllRooms(){
        LogHelper.d(TAG, "unSubscribeAllRooms");
        Collection values = savedRoomInfoMap.values();
        Iterator itor = values.iterator();

        while (itor.hasNext()) {
            RoomListInfo item = (RoomListInfo) itor.next();
            try {
                ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(item.getParseQueries());
            }catch (Exception ex){
                LogHelper.e(TAG, "error unSubscribeAllRooms " +  ex.getMessage());
            }
        }
    }

    /**
     * Sums the user's unread count over all saved rooms, passes the total to
     * CommUtil.addUnreadVideoCnt and returns it. Example: rooms with 2, 0 and 5 give 7; an empty
     * map gives 0.
     */
    public int showMyUnreadCntIconBadge(){
        int totalCnt = 0;
        for (HashMap.Entry<String, RoomListInfo> item : savedRoomInfoMap.entrySet()){
            totalCnt += item.getValue().getMyUnreadMsgCnt();
        }
        CommUtil.addUnreadVideoCnt(context, totalCnt);

        return totalCnt;
    }

    /**
     * Copies the map values into roomListInfos and sorts them by RoomListInfo's own compareTo.
     */
    public ArrayList<RoomListInfo> getUIRoomList(){
        roomListInfos.clear();
        for (HashMap.Entry<String, RoomListInfo> item : savedRoomInfoMap.entrySet()){
            roomListInfos.add(item.getValue());
        }

        Collections.sort(roomListInfos);

        return roomListInfos;
    }

    /**
     * Counts stored rooms only; a room whose parse failed is not included.
     */
    public int getRoomCount(){
        return savedRoomInfoMap.size();
    }

    public void setChatRoomAddAndRemoveCallback(RoomAddAndRemoveCallback chatRoomAddAndRemoveCallback) {
        this.chatRoomAddAndRemoveCallback = chatRoomAddAndRemoveCallback;
    }

    public void setChatRoomUpdatedCallback(RoomUpdatedCallback chatRoomUpdatedCallback) {
        this.chatRoomUpdatedCallback = chatRoomUpdatedCallback;
    }

    public void setChatManagerInterface(ParseChatManagerInterface chatManagerInterface) {
        this.chatManagerInterface = chatManagerInterface;
    }

    /**
     * Returns null for a key that is not in savedRoomInfoMap.
     */
    public RoomListInfo getChatRoomInfo(String room_key){
        return savedRoomInfoMap.get(room_key);
    }

    /**
     * For an unknown room this falls back to System.currentTimeMillis() instead of failing;
     * searchChatWord sends the result as "transaction_time".
     */
    public long getRoomCreateTime(String room_key){
        if (savedRoomInfoMap.containsKey(room_key)){
            return savedRoomInfoMap.get(room_key).getCreatedRoomTime();
        }

        LogHelper.e(TAG, "<<<<<< getRoomCreateTime is no room >>>>>> = " + room_key);
        return System.currentTimeMillis();
    }

    /**
     * Appends the current user's id to the caller's own list before building members, so the list
     * changes for the caller and reusing it adds the id again. Each member gets a 0 count and a
     * name and grade looked up by id. No room key is sent because the room does not exist yet.
     * NEW_TASK is needed because the context may not be an Activity.
     */
    public void startCreateMultiChatActivity(ArrayList<String> addedMembers, final String title){
        // To members
        ArrayList<ChattingMemberInfo> member_list = new ArrayList<>();
        addedMembers.add(userInfo.user_id);

        for (String userid : addedMembers){
            LogHelper.e(TAG, "multi >> id " + userid);
            ChattingMemberInfo chatMember = new ChattingMemberInfo(userid
                    ,0L
                    ,ManageAllContactInfo.getInstance(context).getUserNameByID(userid)
                    ,ManageAllContactInfo.getInstance(context).getUserGradeByID(userid));
            member_list.add(chatMember);
        }

        Intent intent = new Intent(context, ParseChattingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("title", title);
        intent.putExtra("roomType", "multiple");
        intent.putExtra("isRoomCreated", true);
        intent.putParcelableArrayListExtra("chatmembers", member_list);
        context.startActivity(intent);
    }

    /**
     * Opens a room that already exists. It needs a saved entry with a non-null room type and
     * otherwise only logs, so nothing opens for rooms the fetch has not delivered yet.
     */
    public void startExistedChatActivity(String roomKey){
        RoomListInfo room = savedRoomInfoMap.get(roomKey);

        if (room == null) {
            LogHelper.e(TAG, "startExistedChatActivity roomKey error " + roomKey);
            return;
        }

        if (room.getRoom_type() == null) {
            LogHelper.e(TAG, "startExistedChatActivity getRoom_type error " + roomKey);
            return;
        }

        LogHelper.d(TAG, "startExistedChatActivity roomKey = " + roomKey);

        Intent intent = new Intent(context, ParseChattingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("roomType", room.getRoom_type());
        intent.putExtra("isRoomCreated", false);
        intent.putExtra("title", room.getChatRoomTitle());

        context.startActivity(intent);
    }

    /**
     * Plain delegate; it modifies addedMembers the same way.
     */
    public void goMultipleChatRoom(ArrayList<String> addedMembers, final String title){
        startCreateMultiChatActivity(addedMembers, title);
    }

    /**
     * Same room-key derivation as goSingleChatRoom, with the share bundle added to both intents.
     * The own id is read again from the DB rather than from the cached userInfo.
     */
    public void goSingleChatRoomForShareAction(ChattingMemberInfo targetMemberInfo, Bundle sharedData, String title){
        String my_userid = DBManager.getInstance(context).selectUserInfo().user_id;

        ChattingMemberInfo myChatMemberInfo = new ChattingMemberInfo(my_userid
                ,0L
                ,ManageAllContactInfo.getInstance(context).getUserNameByID(my_userid)
                ,ManageAllContactInfo.getInstance(context).getUserGradeByID(my_userid));

        ArrayList<ChattingMemberInfo> mem = new ArrayList<>();
        mem.add(myChatMemberInfo);
        mem.add(targetMemberInfo);
        // Sorting the pair before joining makes the key independent of which side opens the chat,
        // provided the comparator orders the same pair the same way each time. Example: ids "kim"
        // and "lee", sorted kim first, give "kim_lee".
        Collections.sort(mem);

        // 방 key 생성
        final String room_key = mem.get(0).userid + "_" + mem.get(1).userid;

        LogHelper.e(TAG, "goSingleChatRoomForShareAction roomKey = " + room_key);

        RoomListInfo chatRoomInfo = getChatRoomInfo(room_key);
        if (chatRoomInfo != null) {
            LogHelper.d(TAG, "go existed room for share action");
            // Builds the same intent as startExistedChatActivityForShareAction for a room already
            // in the map.
            RoomListInfo room = savedRoomInfoMap.get(room_key);

            String roomKey = room_key;

            if (room == null) {
                LogHelper.e(TAG, "goSingleChatRoomForShareAction roomKey error " + roomKey);
                return;
            }

            if (room.getRoom_type() == null) {
                LogHelper.e(TAG, "goSingleChatRoomForShareAction getRoom_type error " + roomKey);
                return;
            }

            LogHelper.d(TAG, "startExistedChatActivity roomKey = " + roomKey);

            Intent intent = new Intent(context, ParseChattingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("roomKey", roomKey);
            intent.putExtra("roomType", room.getRoom_type());
            intent.putExtra("isRoomCreated", false);
            intent.putExtra("title", room.getChatRoomTitle());
            intent.putExtra("share_bundle", sharedData);

            context.startActivity(intent);
        }
        else {
            // No saved room: ChattingActivity is told to create one, with the key, the sorted pair
            // and the shared data.
            LogHelper.d(TAG, "go new room for share action");
            Intent intent = new Intent(context, ParseChattingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("roomKey", room_key);  // 방 key
            intent.putExtra("roomType", "single");
            intent.putExtra("isRoomCreated", true);
            intent.putExtra("title", title);

            intent.putParcelableArrayListExtra("chatmembers", mem);
            intent.putExtra("share_bundle", sharedData);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the one-to-one room with targetMemberInfo. It builds the sorted "id_id" key, opens the
     * saved room if there is one, and otherwise starts creation with that key and both members.
     */
    public void goSingleChatRoom(ChattingMemberInfo targetMemberInfo, String title){
        String my_userid = DBManager.getInstance(context).selectUserInfo().user_id;

        ChattingMemberInfo myChatMemberInfo = new ChattingMemberInfo(my_userid
                ,0L
                ,ManageAllContactInfo.getInstance(context).getUserNameByID(my_userid)
                ,ManageAllContactInfo.getInstance(context).getUserGradeByID(my_userid));

        ArrayList<ChattingMemberInfo> mem = new ArrayList<>();
        mem.add(myChatMemberInfo);
        mem.add(targetMemberInfo);
        Collections.sort(mem);

        // 방 key 생성
        String room_key = mem.get(0).userid + "_" + mem.get(1).userid;

        LogHelper.e(TAG, "goSingleChatRoom roomKey = " + room_key);

        RoomListInfo chatRoomInfo = getChatRoomInfo(room_key);
        if (chatRoomInfo != null){
            LogHelper.d(TAG, "go existed SingleChatRoom");
            startExistedChatActivity(room_key);
        }
        else {
            LogHelper.d(TAG, "go new SingleChatRoom");
            startCreateChatActivity(room_key, "single", mem, title);
        }
    }

    /**
     * Unlike the other launchers this sets only NEW_TASK, without CLEAR_TOP.
     */
    public void startCreateChatActivity(String roomKey, String roomType, ArrayList<ChattingMemberInfo> chatMembers, String title){
        Intent intent = new Intent(context, ParseChattingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("roomKey", roomKey);  // 방 key
        intent.putExtra("roomType", roomType);
        intent.putExtra("isRoomCreated", true);
        intent.putExtra("title", title);

        intent.putParcelableArrayListExtra("chatmembers", chatMembers);
        context.startActivity(intent);
    }

    /**
     * Share variant of startCreateMultiChatActivity. It also appends the user's id to the caller's
     * list and adds the "share_bundle" extra.
     */
    public void startCreateMultiChatActivityForShareAction(ArrayList<String> addedMembers, Bundle sharedData, final String title){
        // To members
        ArrayList<ChattingMemberInfo> member_list = new ArrayList<>();
        addedMembers.add(userInfo.user_id);

        for (String userid : addedMembers){
            LogHelper.e(TAG, "multi >> id " + userid);
            ChattingMemberInfo chatMember = new ChattingMemberInfo(userid
                    ,0L
                    ,ManageAllContactInfo.getInstance(context).getUserNameByID(userid)
                    ,ManageAllContactInfo.getInstance(context).getUserGradeByID(userid));
            member_list.add(chatMember);
        }

        Intent intent = new Intent(context, ParseChattingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("title", title);
        intent.putExtra("roomType", "multiple");
        intent.putExtra("isRoomCreated", true);
        intent.putParcelableArrayListExtra("chatmembers", member_list);
        intent.putExtra("share_bundle", sharedData);

        context.startActivity(intent);
    }

    /**
     * Share variant of startExistedChatActivity, with the same checks, plus the "share_bundle"
     * extra.
     */
    public void startExistedChatActivityForShareAction(String roomKey, Bundle sharedData){
        RoomListInfo room = savedRoomInfoMap.get(roomKey);

        if (room == null) {
            LogHelper.e(TAG, "startExistedChatActivity roomKey error " + roomKey);
            return;
        }

        if (room.getRoom_type() == null) {
            LogHelper.e(TAG, "startExistedChatActivity getRoom_type error " + roomKey);
            return;
        }

        LogHelper.d(TAG, "startExistedChatActivity roomKey = " + roomKey);

        Intent intent = new Intent(context, ParseChattingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("roomType", room.getRoom_type());
        intent.putExtra("isRoomCreated", false);
        intent.putExtra("title", room.getChatRoomTitle());
        intent.putExtra("share_bundle", sharedData);

        context.startActivity(intent);
    }

    /**
     * Returns true if savedRoomInfoMap has an entry for roomKey and false otherwise; no room
     * properties are checked.
     */
    public boolean checkAllExistedPropertiesRoom(final String roomKey) {

        boolean ret = false;
        try {
            RoomListInfo item = savedRoomInfoMap.get(roomKey);
            if (item == null) {
                LogHelper.d(TAG, roomKey + " roomListInfo is null in checkAllExistedPropertiesRoom");
                ret = false;
            }else {
                ret = true;
            }
        }catch (Exception e) {
            LogHelper.e(TAG, "error checkAllExistedPropertiesRoom " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Only ends LiveQuery subscriptions; saved rooms and listeners stay in place.
     */
    public void closeParse() {
        LogHelper.d(TAG, "closeParse");

        // ParseLiveQuery 해제
        unSubscribeAllRooms();
    }

    /**
     * Every send failure comes through here with the message's client key; the single-chat
     * requests pass 2005 and the multiple-chat requests pass 2006.
     */
    public void errorHandler(String clientKey, int requesetID){
        if (chatManagerInterface != null) {
            chatManagerInterface.notifyMessageSendFail(clientKey, requesetID);
        }
    }

    /**
     * The key joins the user id, "_a_" and CommUtil.getCurrentUTCTime(). It is both the request's
     * "client_key" and the placeholder's message key, so a later failure can be matched to its
     * placeholder.
     */
    public String makeClientMsgKey(){
        String clientKey = userInfo.user_id + "_a_" + CommUtil.getCurrentUTCTime();  // client 키
        return clientKey;
    }

    /**
     * Posts a placeholder for a video that is still uploading: progress not finished, with the
     * thumbnail bytes. If makePreUIMessage returns null, the next call throws and is logged, and
     * no placeholder is sent.
     */
    public void makePreUIVideo(String roomKey, String clientKey, String message, String members, byte[] thumb_image_bytes){
        try {
            if (chatManagerInterface != null) {
                ChatMessagesInfo chatMsg = makePreUIMessage(roomKey, clientKey, message, "video", members);
                chatMsg.setProgressFinish(false);  // 프로그레스바 보이게하기 위한 세팅.
                chatMsg.imageBytes = thumb_image_bytes;
                chatManagerInterface.notifyPreUIUpdate(chatMsg);
            }
        }catch (Exception ex){
            LogHelper.e(TAG, "error makePreUIVideo " + ex.getMessage());
        }
    }

    /**
     * File placeholder: unfinished progress plus the size and original name for display.
     */
    public void makePreUIFile(String roomKey, String clientKey, String message, String members, long content_size, String file_name){
        try {
            if (chatManagerInterface != null) {
                ChatMessagesInfo chatMsg = makePreUIMessage(roomKey, clientKey, message, "file", members);
                chatMsg.setProgressFinish(false);  // 프로그레스바 보이게하기 위한 세팅.
                chatMsg.setContentSize(content_size);
                chatMsg.setOriginFileName(file_name);
                chatManagerInterface.notifyPreUIUpdate(chatMsg);
            }
        }catch (Exception ex){
            LogHelper.e(TAG, "error makePreUIFile " + ex.getMessage());
        }
    }

    /**
     * Image variant of the placeholder, carrying the thumbnail bytes.
     */
    public void makePreUIImage(String roomKey, String clientKey, String message, String members, byte[] thumb_image_bytes){
        try {
            if (chatManagerInterface != null) {
                ChatMessagesInfo chatMsg = makePreUIMessage(roomKey, clientKey, message, "image", members);
                chatMsg.setProgressFinish(false);  // 프로그레스바 보이게하기 위한 세팅.
                chatMsg.imageBytes = thumb_image_bytes;
                chatManagerInterface.notifyPreUIUpdate(chatMsg);
            }
        }catch (Exception ex){
            LogHelper.e(TAG, "error makePreUIImage " + ex.getMessage());
        }
    }

    /**
     * Builds a local message the UI can show before the server confirms it: the client key serves
     * as the message key, it is marked as from me, and the "not yet in the DB tree" flag is set.
     * Returns null if any setter throws.
     */
    private ChatMessagesInfo makePreUIMessage(String roomKey, String clientKey, String message, String msgType, String members){
        ChatMessagesInfo chatMsg = new ChatMessagesInfo();

        try {
            chatMsg.setRoom_key(roomKey);
            chatMsg.setMessage_key(clientKey);     // 임으로 세팅하는 메시지 키(전송 때는 client key와 같음)
            chatMsg.setClient_key(clientKey);
            chatMsg.setFrom_user(userInfo.user_id);
            chatMsg.setChat_sender_full_name(ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id), "");
            chatMsg.setMessage(message);
            chatMsg.setMessage_type(msgType);
            chatMsg.setTransaction_time(CommUtil.getCurrentUTCTime());
            chatMsg.setIs_me(1);

            // The other-side unread count is the number of comma-separated ids; StringTokenizer
            // skips empty tokens. Example: "u2,u3,u4" gives 3, a single id gives 1, "" gives 0.
            StringTokenizer st = new StringTokenizer(members, ",");
            int cnt = 0;
            while(st.hasMoreElements()) {
                String mem = (String) st.nextElement();
                cnt++;
            }

            chatMsg.setMyUnreadMsgCnt(1);
            chatMsg.setOpperUserUnReadCnt(cnt);
            chatMsg.setFirebaseOK(false);   // DB Tree에 생성이 아직 안 된 상태

            return chatMsg;
        }catch (Exception e) {
            LogHelper.e(TAG, "Error makePreUIMessage = " + e.getMessage());
            return null;
        }
    }

    /**
     * Confirms one message by client key and sets the local unread count for the room to 0 before
     * the request goes out. The badge is not recomputed here, and the request's result is ignored.
     */
    public void confirmMsg(String roomKey, String clientKey){
        JSONObject params = new JSONObject();
        try {
            params.put("from_user", userInfo.user_id);
            params.put("room_id", roomKey);
            params.put("counter", 0);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            JSONArray keysArray = new JSONArray();
            keysArray.put(clientKey);
            params.put("msg_keys", keysArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (savedRoomInfoMap.get(roomKey) != null){
            savedRoomInfoMap.get(roomKey).setMyUnreadMsgCnt(0);
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONFIRM_MSG, params).request(null);
    }

    /**
     * Asks the server to create a one-to-one room with the given key. Success needs both code 200
     * and result "success", and is reported with an empty room key. A transport error calls
     * notifyErrorResult, which makes no listener call.
     */
    public void execCreateChatSingleRoom(String roomKey, String toUser, String chatTitle){
        if (chatTitle == null) chatTitle = "";

        LogHelper.e(TAG, "execCreateChatSingleRoom = " + toUser + " , chatTitle = " + chatTitle);

        JSONObject params = new JSONObject();
        try {
            params.put("from_user", userInfo.user_id);
            params.put("room_id", roomKey);
            params.put("to_user", toUser);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("group_root", COMPANY);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CREATE_SINGLE_CHAT_ROOM, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    LogHelper.d(TAG, "execCreateChatSingleRoom " + response.toString(2));
                    int code = response.getInt("code");
                    String strResult = response.getString("result");

                    boolean isSuccess = false;

                    if (code == 200) {
                        if (strResult.equals("success")){
                            isSuccess = true;
                        }
                    }

                    if (chatManagerInterface != null){
                        chatManagerInterface.notifyCreatedNewRoom(isSuccess, "");
                    }
                }catch (Exception e){
                    LogHelper.e(TAG, "error execCreateChatSingleRoom " + e.getMessage());
                    if (chatManagerInterface != null){
                        chatManagerInterface.notifyCreatedNewRoom(false, "");
                    }
                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * Sends a file-type message to one user, using a client key supplied by the caller, normally
     * the same one given to a makePreUI method. A non-success reply, an unreadable reply or a
     * transport error each report 2005 through errorHandler. If building the JSON throws, the
     * method returns without sending or reporting.
     */
    public void execSendChatSingleExtraFile(final String clientKey, String message, String toUser, String msgType, String contentSize, String messageOrigin){
        LogHelper.e(TAG, "execSendChatSingleExtraFile = " + toUser + " , " + message);

        JSONObject params = new JSONObject();
        try {
            params.put("url", FirebaseAddressUtil.URI_FIREBASE_ROOMS);
            params.put("from_user", userInfo.user_id);   // 나의 id
            params.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            params.put("to_user", toUser);
            params.put("msg_type", msgType);
            params.put("msg", message);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("group_root", COMPANY);
            params.put("client_key", clientKey);
            params.put("content_size", contentSize);
            params.put("message_origin", messageOrigin);
        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_SINGLE_CHAT_MSG, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    int resultCode = response.getInt("code");
                    String resultStr = response.getString("result");

                    if (resultCode != 200 || !resultStr.equals("success")) {
                        // 실패
                        try {
                            LogHelper.d(TAG, "fail execSendChatSingleExtraFile " + response.toString(2));
                        } catch (Exception ignored) {
                        }
                        errorHandler(clientKey, 2005);
                    }

                }catch (Exception e){
                    LogHelper.d(TAG, "error execSendChatSingleExtraFile " + e.getMessage());
                    errorHandler(clientKey, 2005);
                }
            }

            @Override
            public void notifyErrorResult() {  // 네트워크 문제로 오류난 경우
                errorHandler(clientKey, 2005);
            }
        });
    }

    /**
     * Sends a single-chat message under a new client key. The placeholder is posted after the
     * request is issued, with toUser as its member list, so the other-side unread count is 1 for
     * one id.
     */
    public void sendChatSingleMessage(String room_key_name, String message, String msgType, String toUser){
        LogHelper.e(TAG, "sendChatSingleMessage = " + toUser + " , " + message);

        String clientKey = makeClientMsgKey();

        JSONObject params = new JSONObject();
        try {
            params.put("from_user", userInfo.user_id);   // 나의 id
            params.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            params.put("to_user", toUser);
            params.put("msg_type", msgType);
            params.put("msg", message);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            // Plain messages send "0" as the size and an empty origin, while the file variant
            // sends the caller's values.
            params.put("content_size", "0");  // 일반메시지는 0으로
            params.put("group_root", COMPANY);
            params.put("client_key", clientKey);
            params.put("message_origin", "");
        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_SINGLE_CHAT_MSG, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);

                    int resultCode = response.getInt("code");
                    String resultStr = response.getString("result");

                    if (resultCode != 200 || !resultStr.equals("success")){
                        try {
                            LogHelper.e(TAG, "fail sendChatSingleMessage " + response.toString(2));
                        } catch (Exception ignored) {
                        }
                        errorHandler(clientKey, 2005);  // request ID
                    }

                }catch (Exception e){
                    LogHelper.d(TAG, "error sendChatSingleMessage " + e.getMessage());
                    errorHandler(clientKey, 2005);   // request ID
                }
            }

            @Override
            public void notifyErrorResult() {  // 네트워크 문제로 오류난 경우
                errorHandler(clientKey, 2005);   // request ID
            }
        });

        if (chatManagerInterface != null) {
            ChatMessagesInfo chatMsg = makePreUIMessage(room_key_name, clientKey, message, msgType, toUser);
            chatManagerInterface.notifyPreUIUpdate(chatMsg);
        }
    }

    /**
     * Builds "members" from every id, the current user included, and "members_name" from every
     * name except the current user's. Example: u1 (me), u2 "Kim", u3 "Lee" give "u1,u2,u3" and
     * "Kim,Lee". The capacity argument is only an initial size.
     */
    public void execCreateMultipleChatRoom(ArrayList<ChattingMemberInfo> members, String title){

        StringBuilder modMem = new StringBuilder(members.size()*2);  // ,까지 포함해서 총 2배수 > 나중에 삭제
        StringBuilder modMemName = new StringBuilder(members.size()*2);  // ',까지 포함해서 총 2배수 > 나중에 삭제

        for (int i=0; i<members.size(); i++) {
            modMem.append(members.get(i).userid).append(",");
            if (!members.get(i).userid.equalsIgnoreCase(userInfo.user_id)){
                modMemName.append(members.get(i).username).append(",");
            }
        }

        // Drops the trailing comma; with an empty list both strings stay "".
        int iPos = modMem.length();
        if (iPos != 0) {
            iPos = iPos - 1;
            modMem.deleteCharAt(iPos);
        }

        String members_all = modMem.toString();

        iPos = modMemName.length();
        if (iPos != 0) {
            iPos = iPos - 1;
            modMemName.deleteCharAt(iPos);
        }

        String members_allName = modMemName.toString();
        if (title == null) title = "";

        LogHelper.e(TAG, "execCreateMultipleChatRoom title = " + title);

        JSONObject params = new JSONObject();
        try {
            params.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            params.put("members", members_all);
            params.put("members_name", members_allName);
            params.put("room_type", "multiple");
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("group_root", COMPANY);
            params.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CREATE_MULTI_CHAT_ROOM, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    LogHelper.d(TAG, "execCreateMultipleChatRoom " + response.toString(2));

                    int code = response.getInt("code");
                    String strResult = response.getString("result");
                    boolean isSuccess = false;
                    String new_room_key = "";

                    if (code == 200) {
                        if (strResult.equals("success")) {
                            isSuccess = true;
                            // The new room's key is read only on success; otherwise the listener
                            // receives "".
                            new_room_key = response.getString("key");
                        }
                    }

                    if (chatManagerInterface != null){
                        chatManagerInterface.notifyCreatedNewRoom(isSuccess, new_room_key);
                    }
                }catch (Exception e){
                    LogHelper.d(TAG, "error execCreateMultipleChatRoom " + e.getMessage());
                    if (chatManagerInterface != null){
                        chatManagerInterface.notifyCreatedNewRoom(false, "");
                    }
                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * Multiple-room file send. The room must be in savedRoomInfoMap, because recipients and room
     * type come from its stored members; an unknown room is only logged. Failures report 2006.
     */
    public void execSendChatMultipleExtraFile(String roomKey, String message, String msgType, final String clientKey, String contentSize, String messageOrigin){

        RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
        if (roomListInfo == null){
            LogHelper.e(TAG, "ERR execSendChatMultipleExtraFile no roomKey " + roomKey);
            return;
        }

        String to_members = roomListInfo.getMembersIDToStringExceptMe(userInfo.user_id);
        LogHelper.e(TAG, "execSendChatMultipleExtraFile = " + to_members);

        JSONObject params = new JSONObject();
        try {
            params.put("from_user", userInfo.user_id);   // 나의 id
            params.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            params.put("to_user", to_members);
            params.put("room_id", roomKey);  // 그룹은 room_id 필수
            params.put("room_type", roomListInfo.getRoom_type());
            params.put("msg_type", msgType);
            params.put("msg", message);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("group_root", COMPANY);
            params.put("client_key", clientKey);  // 메시지 고유키(String 타입)
            params.put("content_size", contentSize);  // 컨텐트 크기
            params.put("message_origin", messageOrigin);
        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MULTIPLE_CHAT_MSG, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);

                    int resultCode = response.getInt("code");
                    String resultStr = response.getString("result");

                    if (resultCode != 200 || !resultStr.equals("success")){
                        try {
                            LogHelper.e(TAG, "fail execSendChatMultipleExtraFile " + response.toString(2));
                        } catch (Exception ignored) {
                        }
                        errorHandler(clientKey, 2006);
                    }
                }catch (Exception e){
                    LogHelper.d(TAG, "error execSendChatMultipleExtraFile " + e.getMessage());
                    errorHandler(clientKey, 2006);
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(clientKey, 2006);
            }
        });
    }

    /**
     * Multiple-room text send under a new client key. The placeholder gets the recipient string,
     * so its other-side unread count is the number of comma-separated ids in it.
     */
    public void sendChatMultipleMessage(String roomKey, String message){
        RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
        if (roomListInfo == null){
            LogHelper.e(TAG, "ERR sendChatMultipleMessage no roomKey " + roomKey);
            return;
        }

        String to_members = roomListInfo.getMembersIDToStringExceptMe(userInfo.user_id);
        LogHelper.e(TAG, "sendChatMultipleMessage = " + to_members);

        String clientKey = makeClientMsgKey();

        JSONObject params = new JSONObject();
        try {
            params.put("from_user", userInfo.user_id);   // 나의 id
            params.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            params.put("to_user", to_members);
            params.put("room_id", roomKey);  // 그룹은 room_id 필수
            params.put("room_type", roomListInfo.getRoom_type());
            params.put("msg_type", "text");
            params.put("msg", message);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("group_root", COMPANY);
            params.put("client_key", clientKey);  // 메시지 고유키(String 타입)

            params.put("content_size", "0");  // 일반메시지는 0으로
            params.put("message_origin", "");
        } catch (Exception e) {
            return;
        }


        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MULTIPLE_CHAT_MSG, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);

                    int resultCode = response.getInt("code");
                    String resultStr = response.getString("result");

                    if (resultCode != 200 || !resultStr.equals("success")){
                        try {
                            LogHelper.e(TAG, "fail sendChatMultipleMessage " + response.toString(2));
                        } catch (Exception ignored) {
                        }
                        errorHandler(clientKey, 2006);   // request ID
                    }
                }catch (Exception e){
                    LogHelper.e(TAG, "error sendChatMultipleMessage " + e.getMessage());

                    errorHandler(clientKey, 2006);   // request ID
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(clientKey, 2006);   // request ID
            }
        });

        if (chatManagerInterface != null) {
            ChatMessagesInfo chatMsg = makePreUIMessage(roomKey, clientKey, message, "text", to_members);
            chatManagerInterface.notifyPreUIUpdate(chatMsg);
        }
    }

    /**
     * Invites members into a room. "tenant" holds the existing members and "members" and
     * "members_name" hold the invitees; the current user is left out of all three. Example: tenant
     * [me,u2] and members [u3,u4] give tenant "u2", members "u3,u4", and their looked-up names.
     * The reply is only logged.
     */
    public void execInviteAnother(String roomKey, ArrayList<String> tenantMembers, ArrayList<String> members){
        LogHelper.e(TAG, "execInviteAnother");

        StringBuilder modTenant = new StringBuilder(tenantMembers.size()*2);  // ',까지 포함해서 총 2배수 > 나중에 삭제
        for (int i=0; i < tenantMembers.size(); i++) {
            if (tenantMembers.get(i).equalsIgnoreCase(userInfo.user_id)) continue;  // 나 자신(초대한 사람) id는 제외하고 보냄
            modTenant.append(tenantMembers.get(i)).append(",");
        }

        int iPos = modTenant.length();
        if (iPos != 0) {
            iPos = iPos - 1;
            modTenant.deleteCharAt(iPos);
        }

        String tenant = modTenant.toString();

        StringBuilder modMem = new StringBuilder(tenantMembers.size()*2);  // ',까지 포함해서 총 2배수 > 나중에 삭제
        StringBuilder modMemName = new StringBuilder(tenantMembers.size()*2);  // ',까지 포함해서 총 2배수 > 나중에 삭제

        for (int i=0; i < members.size(); i++) {
            if (members.get(i).equalsIgnoreCase(userInfo.user_id)) continue;  // 나 자신(초대한 사람) id는 제외하고 보냄

            modMem.append(members.get(i)).append(",");
            modMemName.append(ManageAllContactInfo.getInstance(context).getUserNameByID(members.get(i))).append(",");
        }

        iPos = modMem.length();
        if (iPos != 0) {
            iPos = iPos - 1;
            modMem.deleteCharAt(iPos);
        }

        String mem = modMem.toString();

        iPos = modMemName.length();
        if (iPos != 0) {
            iPos = iPos - 1;
            modMemName.deleteCharAt(iPos);
        }

        String memName = modMemName.toString();

        JSONObject params = new JSONObject();
        try {
            params.put("invitor", userInfo.user_id);
            params.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));

            params.put("tenant", tenant);
            params.put("members", mem);  // members id 값
            params.put("members_name", memName);  // members name 값
            params.put("room_id", roomKey);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("group_root", COMPANY);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_INVITOR_MULTI_CHAT, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    LogHelper.d(TAG, "execInviteAnother " + response.toString(2));
                }catch (Exception e){
                    // error
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Searches a room's messages for a keyword, sending the room's creation time as
     * "transaction_time". Each result row fills missing fields with "" or 0 and adds a name looked
     * up from the contacts.
     */
    public void searchChatWord(String roomKey, String strKeyword){
        LogHelper.d(TAG, "searchChatWord");

        long create_time = getRoomCreateTime(roomKey);

        JSONObject params = new JSONObject();
        try {
            params.put("room_id", roomKey);
            params.put("transaction_time", String.valueOf(create_time));  // 채팅방 생성 된 시간(메시지가 생성 된 시간)
            params.put("message", strKeyword);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_FIND_CHAT_MSG, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(final String result) {
                try {
                    JSONArray response = new JSONArray(result);
                    LogHelper.d(TAG, "searchChatWord = " + response.length());

                    ArrayList<ChatSearchInfo> chatSearchInfoList = new ArrayList<>(response.length());

                    for (int i=0; i<response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);

                        ChatSearchInfo info = new ChatSearchInfo();

                        info.idx = obj.has("idx") ? obj.getString("idx") : "";
                        info.roomid = obj.has("roomid") ? obj.getString("roomid") : "";
                        info.message_id = obj.has("message_id") ? obj.getString("message_id") : "";
                        info.userid = obj.has("userid") ? obj.getString("userid") : "";
                        info.message = obj.has("message") ? obj.getString("message") : "";
                        info.transaction_time = obj.has("transaction_time") ? obj.getLong("transaction_time") : 0L;
                        info.userName = ManageAllContactInfo.getInstance(context).getUserNameByID(info.userid);

                        chatSearchInfoList.add(info);
                    }

                    if (chatManagerInterface != null){
                        chatManagerInterface.notifySearchChatMsg(chatSearchInfoList);
                    }
                } catch (Exception e){
                    LogHelper.e(TAG, "Error searchChatWord " + e.getMessage());

                    // error
                    if (chatManagerInterface != null){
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
     * Asks the server to remove the user from every room in room_ids. Nothing is removed from
     * savedRoomInfoMap here; entries leave it only through checkUserRoomlist, when a fetch no
     * longer returns them.
     */
    public void execExitChatRoom(JSONArray room_ids){
        LogHelper.e(TAG, "execExitChatRoom");

        JSONObject params = new JSONObject();
        try {
            params.put("from_user", userInfo.user_id);
            params.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(userInfo.user_id));
            params.put("room_id", room_ids);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("group_root", COMPANY);

        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_EXIT_CHAT_ROOM, params).request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    LogHelper.d(TAG, "execExitChatRoom " + response.toString(2));
                }catch (Exception e){
                    // error
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /***********************************************
     * CallBack
     ***********************************************/

    public interface RoomUpdatedCallback {
        /**
         * Called after a LiveQuery UPDATE has been parsed into the saved RoomListInfo, so
         * getChatRoomInfo returns the new values.
         */
        void notifyRoomUpdated(String roomId);
    }

    /**
     * notifyRoomAdded comes after the room is stored and subscribed; notifyRoomDeleted comes after
     * it is unsubscribed and removed, before the folder is deleted and the broadcast is sent.
     */
    public interface RoomAddAndRemoveCallback {
        void notifyRoomAdded(String roomId);
        void notifyRoomDeleted(String roomId);
    }

    public interface ParseChatManagerInterface {
        /**
         * errorCode is 2005 from single-chat sends and 2006 from multiple-chat sends.
         */
        void notifyMessageSendFail(String msgKey, int errorCode);
        /**
         * The text-send paths pass whatever makePreUIMessage returned, which can be null.
         */
        void notifyPreUIUpdate(final ChatMessagesInfo msgInfo);

        /**
         * Receives null when the reply cannot be parsed.
         */
        void notifySearchChatMsg(ArrayList<ChatSearchInfo> chatSearchInfoList);
        /**
         * roomKey is "" for single rooms and for failures; only a successful multiple-room
         * creation carries the server's key.
         */
        void notifyCreatedNewRoom(boolean isCreated, String roomKey);
        /**
         * Despite the parameter name, this receives the room's current member count.
         */
        void notifyMultiChatMemberExit(String roomKey, int exitedMemberCnt);
        void notifyCheckChangedMyUnreadMsgCnt();
        /**
         * Fired on an active "Y" to "N" change in a single room.
         */
        void notifySingleChatExitUser(String roomKey);
        /**
         * Fired when a fetch no longer returns a saved room, after it has left the map.
         */
        void notifyRoomRemoved(String roomKey);
    }
}
