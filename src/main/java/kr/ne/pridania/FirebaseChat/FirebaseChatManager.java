/*
 * Follows the user's chat, SMS and conference rooms in Firebase and turns every change into
 * callbacks, DB rows and room-list updates. Each kind is a RoomSet: one listener on the user's
 * list of room keys adds or drops per-room listeners, and each room snapshot is parsed into a
 * RoomListInfo, saved, compared with the previous copy to choose callbacks, and pushed to the list
 * screen. Writes never go to Firebase directly: createRoom, leaveRoom and the unread setters build
 * one multi-path JSON object for patch, and messages go through sendMessage.
 * startFirebaseChatListen must run after login and after myId is known, since every path is built
 * from it.
 */
package kr.ne.pridania.FirebaseChat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.collection.SimpleArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.Sms.MMS.WorkingMessage;
import kr.ne.pridania.MainMenuUI.Sms.SmsActivity;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * The Firebase side of chat, server SMS and conference chat rooms. It reads the user's room
 * lists (USERS/<company>/<id>/rooms and video_rooms, SMS_USERS/<company>/<id>: room key to create
 * time) and each room node (ROOMS/<key> or SMS_ROOMS/<key>: room_type, title, members
 * {id: unread}, last_update_*, admin, media_type, ...), keeps them for the room lists and saves
 * them to the DB. The app writes nothing to Firebase itself: messages go to the company API's
 * :9852/chat and room changes to its :9852/patch (a Firebase update at "url").
 */
public class FirebaseChatManager {
    private static final String TAG = "FirebaseChatManager";

    /**
     * Implemented by the open room screen of one RoomSet. Each set holds at most one, and the
     * newest setter replaces the previous one.
     */
    public interface ChatManagerInterface {
        void notifyCreatedNewRoom(boolean isSuccess, String roomKey);

        void notifyCheckChangedMyUnreadMsgCnt();

        void notifySingleChatExitUser();

        void notifyMultiChatMemberExit(int leftMember);

        void notifyRoomRemoved(String roomKey);

        void notifyPreUIUpdate(ChatMessagesInfo preMsg);

        void notifyMessageSendFail(String clientKey, int code, String msg);

        void notifySearchChatMsg(ArrayList<ChatSearchInfo> list);

        void noitifyChangedTitle(String newTitle);
    }

    /**
     * Receives the set's shared, already sorted uiList after every change, or the Firebase error
     * text when the user's room list is cancelled.
     */
    public interface ChatRoomListManagerInterface {
        void updateRoomList(ArrayList<RoomListInfo> roomList);

        void notifyErrorMsg(String msg);
    }

    /**
     * Called at most once for each room made by execCreateVideoRoom, when that room's node first
     * arrives.
     */
    public interface VideoRoomCreateInterface {
        void notifyCreateRoom(String roomKey);
    }

    /** One kind of room (chat, SMS or conference): its rooms, listeners and UI list. */
    private class RoomSet {
        final ChatUtils.ChatRoomType type;
        /**
         * Concurrent because DB loading and the Firebase callbacks both fill it. It also keeps
         * DB-loaded rooms that have no listener yet.
         */
        final ConcurrentHashMap<String, RoomListInfo> rooms = new ConcurrentHashMap<>();
        /**
         * A key here means the room is being followed; listenUserRooms checks it so a room gets
         * only one listener.
         */
        final Map<String, ValueEventListener> roomListeners = new HashMap<>();
        /**
         * One list object per set, reused: callers of sort hold the same list that the next sort
         * clears and refills.
         */
        final ArrayList<RoomListInfo> uiList = new ArrayList<>();
        ChatRoomListManagerInterface listListener;
        ChatManagerInterface chatListener;
        Firebase userRoomsRef;
        ValueEventListener userRoomsListener;

        RoomSet(ChatUtils.ChatRoomType type) {
            this.type = type;
        }

        String roomsUrl() {
            // Conference rooms live under ROOMS too; only SMS has its own node.
            return type == ChatUtils.ChatRoomType.SMS ? FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS : FirebaseAddressUtil.URI_FIREBASE_ROOMS;
        }

        String userRoomsPath() {
            String company = SharedPreferenceManager.getMyCompany(context);
            if (type == ChatUtils.ChatRoomType.SMS) return FirebaseAddressUtil.URI_FIREBASE_SMS_USERS + company + "/" + myId;
            // Example: a chat set gives URI_FIREBASE_USERS + company + "/" + myId + "/rooms", and
            // a conference set the same path ending in "/video_rooms".
            return FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/" + myId + (type == ChatUtils.ChatRoomType.CHAT ? "/rooms" : "/video_rooms");
        }

        /**
         * Synchronized so two callers cannot interleave clear and addAll on the shared list. The
         * order is RoomListInfo's own compareTo.
         */
        synchronized ArrayList<RoomListInfo> sort() {
            uiList.clear();
            uiList.addAll(rooms.values());
            Collections.sort(uiList);
            return uiList;
        }

        void notifyList() {
            ArrayList<RoomListInfo> list = sort();
            if (listListener != null) listListener.updateRoomList(list);
        }
    }

    /**
     * Built on the application context so the singleton never holds on to an activity.
     */
    private static FirebaseChatManager instance;

    private final Context context;
    private String myId;
    private final RoomSet chat = new RoomSet(ChatUtils.ChatRoomType.CHAT);
    private final RoomSet sms = new RoomSet(ChatUtils.ChatRoomType.SMS);
    private final RoomSet video = new RoomSet(ChatUtils.ChatRoomType.CONFERENCE);
    private VideoRoomCreateInterface videoRoomCreateCallback;
    /**
     * The key of the conference room still waiting for its first snapshot. Only one is kept, so a
     * second create replaces the first.
     */
    private String pendingVideoRoomKey;

    public static synchronized FirebaseChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseChatManager(context.getApplicationContext());
        }
        return instance;
    }

    private FirebaseChatManager(Context context) {
        this.context = context;
        updateMyId();
    }

    public void updateMyId() {
        // Rereads the logged-in user; paths built after a user change need this to run first.
        myId = DBManager.getInstance(context).selectUserInfo().user_id;
    }

    // ---------------------------------------------------------------- listening

    /** Called once the Firebase login succeeded: follows the user's three room lists. */
    public void startFirebaseChatListen() {
        updateMyId();
        for (RoomSet set : new RoomSet[]{chat, sms, video}) listenUserRooms(set);
    }

    private void listenUserRooms(final RoomSet set) {
        // Detaches the previous list listener so a repeated start does not leave two attached.
        if (set.userRoomsRef != null) set.userRoomsRef.removeEventListener(set.userRoomsListener);
        set.userRoomsRef = new Firebase(set.userRoomsPath());
        set.userRoomsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<String> keys = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    keys.add(child.getKey());
                    if (!set.roomListeners.containsKey(child.getKey())) {
                        // Each list entry maps room key to create time; a value that is not a
                        // number counts as 0, so search then finds every message.
                        Object time = child.getValue();
                        listenRoom(set, child.getKey(), time instanceof Number ? ((Number) time).longValue() : 0L);
                    }
                }
                // Iterates over a copy, because removeRoom removes from the roomListeners HashMap,
                // which would break a live iteration.
                for (String key : new ArrayList<>(set.roomListeners.keySet())) {
                    if (!keys.contains(key)) removeRoom(set, key);
                }
                // Drops rooms loaded from the DB that the server no longer lists. They have no
                // listener, so the loop above did not reach them.
                for (String key : set.rooms.keySet()) {
                    if (!keys.contains(key) && !set.roomListeners.containsKey(key)) set.rooms.remove(key);
                }
                set.notifyList();
            }

            @Override
            public void onCancelled(FirebaseError error) {
                LogHelper.e(TAG, "user rooms cancelled " + error.getMessage());
                if (set.listListener != null) set.listListener.notifyErrorMsg(error.getMessage());
            }
        };
        set.userRoomsRef.addValueEventListener(set.userRoomsListener);
    }

    private void listenRoom(final RoomSet set, final String roomKey, final long createTime) {
        // Stays attached until removeRoom, so every change of the room node is parsed anew.
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A deleted or not-yet-written room node is ignored and the last known info stays.
                if (!snapshot.exists()) return;
                // Read before put so notifyRoomChange can compare old and new; null marks the
                // first snapshot.
                RoomListInfo old = set.rooms.get(roomKey);
                RoomListInfo info = parseRoom(snapshot, roomKey, createTime);
                set.rooms.put(roomKey, info);
                saveRoomToDB(set, info, snapshot);
                notifyRoomChange(set, old, info);
                set.notifyList();
                // The first snapshot of the room made by execCreateVideoRoom releases the pending
                // key and fires the callback once.
                if (set == video && roomKey.equals(pendingVideoRoomKey) && videoRoomCreateCallback != null) {
                    pendingVideoRoomKey = null;
                    videoRoomCreateCallback.notifyCreateRoom(roomKey);
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
                LogHelper.e(TAG, "room cancelled " + roomKey + " " + error.getMessage());
            }
        };
        // Registered before the listener is attached, so the next user-list snapshot sees the room
        // as followed.
        set.roomListeners.put(roomKey, listener);
        new Firebase(set.roomsUrl() + roomKey).addValueEventListener(listener);
    }

    private void removeRoom(RoomSet set, String roomKey) {
        ValueEventListener listener = set.roomListeners.remove(roomKey);
        // A new reference to the same path is enough, since the listener object is what gets
        // detached.
        if (listener != null) new Firebase(set.roomsUrl() + roomKey).removeEventListener(listener);
        set.rooms.remove(roomKey);
        if (set.type == ChatUtils.ChatRoomType.CHAT) DBManager.getInstance(context).deleteChatRoomList(roomKey);
        else if (set.type == ChatUtils.ChatRoomType.SMS) DBManager.getInstance(context).deleteSmsRoomList(roomKey);
        else DBManager.getInstance(context).deleteConferenceRoomList(roomKey);
        if (set.chatListener != null) set.chatListener.notifyRoomRemoved(roomKey);
        // Open screens of the room also learn of its removal through this local broadcast, with
        // the key in "PARAM1".
        Intent intent = new Intent("local_br_msg_room_delete");
        intent.putExtra("PARAM1", roomKey);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private RoomListInfo parseRoom(DataSnapshot room, String roomKey, long createTime) {
        RoomListInfo info = new RoomListInfo();
        info.setRoom_key(roomKey);
        info.setCreatedRoomTime(createTime);
        info.setRoomActive(string(room, "active"));
        info.setRoomType(string(room, "room_type"));
        info.setChatRoomTitle(string(room, "title"));
        info.setLast_update_msg(string(room, "last_update_msg"));
        info.setLastUpdateMsgtype(string(room, "last_update_msg_type"));
        // A missing time becomes "-1", and a value that does not parse also becomes -1 as a long,
        // so such rooms get -1 as their time.
        String lastTime = room.hasChild("last_update_time") ? String.valueOf(room.child("last_update_time").getValue()) : "-1";
        info.setLast_update_time(lastTime);
        try {
            info.setLast_upate_time_long(Long.parseLong(lastTime));
        } catch (NumberFormatException e) {
            info.setLast_upate_time_long(-1);
        }
        info.setAdmin(room.hasChild("admin") ? string(room, "admin") : "");
        info.setVideoChatMediaType(string(room, "media_type"));
        // Missing resolution and bandwidth become "0"; in
        // chechAndStartExistedConferenceChatActivity "0" maps to 640×480 and, as the bitrate, to
        // no cap.
        info.setResolution(room.hasChild("resolution") ? string(room, "resolution") : "0");
        info.setBandwidth(room.hasChild("bandwidth") ? string(room, "bandwidth") : "0");
        if (room.hasChild("member_limit")) info.setVideoChatMemberLimit(((Number) room.child("member_limit").getValue()).intValue());
        info.setPushNotify(kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences.getPushNotify(context, roomKey));
        ManageAllContactInfo contacts = ManageAllContactInfo.getInstance(context);
        for (DataSnapshot member : room.child("members").getChildren()) {
            Object value = member.getValue();
            // A member's value is their unread count; a value that is not a number counts as 0.
            long unread = value instanceof Number ? ((Number) value).longValue() : 0;
            String id = member.getKey();
            String name = contacts.getUserNameByID(id);
            // Falls back to the id when the contact list has no name, for example an SMS phone
            // number.
            info.addMember(new ChattingMemberInfo(id, unread, name == null || name.isEmpty() ? id : name, contacts.getUserGradeByID(id)));
            // The user's own entry gives the room's unread badge.
            if (id.equals(myId)) info.setMyUnreadMsgCnt((int) unread);
        }
        return info;
    }

    private static String string(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        // Missing children become "unknown", not null; checkAllExistedPropertiesRoom relies on
        // this.
        return value == null ? "unknown" : String.valueOf(value);
    }

    /** The DB keeps the room as ManageAllContactInfo reads it back (members as a JSON string). */
    private void saveRoomToDB(RoomSet set, RoomListInfo info, DataSnapshot room) {
        JSONObject json = new JSONObject();
        try {
            // Only these fields are copied, and only when present.
            for (String key : new String[]{"active", "room_type", "title", "last_update_msg", "last_update_msg_type",
                    "last_update_time", "media_type", "member_limit"}) {
                if (room.hasChild(key)) json.put(key, room.child(key).getValue());
            }
            JSONObject members = new JSONObject();
            // Members are stored as id to unread count from the parsed info, not the raw node.
            for (ChattingMemberInfo m : info.getMembers()) members.put(m.userid, m.msg_cnt);
            json.put("members", members.toString());
        } catch (JSONException e) {
            // If the JSON cannot be built, nothing is saved.
            return;
        }
        DBManager db = DBManager.getInstance(context);
        if (set.type == ChatUtils.ChatRoomType.CHAT) db.insertOrUpdateChatRoomList(info.getRoom_key(), info.getCreatedRoomTime(), json.toString());
        else if (set.type == ChatUtils.ChatRoomType.SMS) db.insertOrUpdateSmsRoomList(info.getRoom_key(), info.getCreatedRoomTime(), json.toString());
        else db.insertOrUpdateConferenceRoomList(info.getRoom_key(), info.getCreatedRoomTime(), json.toString());
    }

    private void notifyRoomChange(RoomSet set, RoomListInfo old, RoomListInfo info) {
        // Without an open screen for this set nothing is compared; the list screen is updated
        // separately.
        ChatManagerInterface cb = set.chatListener;
        if (cb == null) return;
        // The first snapshot of a room counts as a new room, with no further comparison.
        if (old == null) {
            cb.notifyCreatedNewRoom(true, info.getRoom_key());
            return;
        }
        if (old.getMyUnreadMsgCnt() != info.getMyUnreadMsgCnt()) cb.notifyCheckChangedMyUnreadMsgCnt();
        if (!old.getChatRoomTitle().equals(info.getChatRoomTitle())) cb.noitifyChangedTitle(info.getChatRoomTitle());
        boolean stillIn = false; // a room the user left himself is no member exit for the open chat
        for (ChattingMemberInfo m : info.getMembers()) stillIn |= m.userid.equals(myId);
        // A group room reloads its members on any change (an invite too); a 1:1 room only loses its partner.
        if (stillIn && info.getMemberCnt() != old.getMemberCnt()) {
            // Example: a group going from 4 to 3 members gives notifyMultiChatMemberExit(3); a
            // single room going from 2 to 1 gives notifySingleChatExitUser.
            if (!"single".equalsIgnoreCase(info.getRoom_type())) cb.notifyMultiChatMemberExit(info.getMemberCnt());
            else if (info.getMemberCnt() < old.getMemberCnt()) cb.notifySingleChatExitUser();
        }
    }

    // ---------------------------------------------------------------- room lists

    public void setChatManagerInterface(ChatManagerInterface cb) {
        // One listener per set; setting null stops callbacks to the room screen.
        chat.chatListener = cb;
    }

    public void sms_setChatManagerInterface(ChatManagerInterface cb) {
        sms.chatListener = cb;
    }

    /** The conference chat of ConferenceChatManager. */
    public void video_setChatManagerInterface(ChatManagerInterface cb) {
        video.chatListener = cb;
    }

    public void setChatRoomListManagerInterface(ChatRoomListManagerInterface cb) {
        chat.listListener = cb;
    }

    public void sms_setChatRoomListManagerInterface(ChatRoomListManagerInterface cb) {
        sms.listListener = cb;
    }

    public void video_setChatRoomListManagerInterface(ChatRoomListManagerInterface cb) {
        video.listListener = cb;
    }

    public void setVideoRoomCreateCallback(VideoRoomCreateInterface cb) {
        videoRoomCreateCallback = cb;
    }

    public ArrayList<RoomListInfo> getUIRoomList() {
        // Re-sorts on every call and returns the shared uiList.
        return chat.sort();
    }

    public ArrayList<RoomListInfo> sms_getUIRoomList() {
        return sms.sort();
    }

    public ArrayList<RoomListInfo> video_getUIRoomList() {
        return video.sort();
    }

    public void reSortRoomList() {
        // Re-sorts and pushes the list, for example after local changes to a RoomListInfo.
        chat.notifyList();
    }

    public void sms_reSortRoomList() {
        sms.notifyList();
    }

    public void video_reSortRoomList() {
        video.notifyList();
    }

    public RoomListInfo getChatRoomInfo(String roomKey) {
        // ConcurrentHashMap.get throws on null, hence the guard.
        return roomKey == null ? null : chat.rooms.get(roomKey);
    }

    public RoomListInfo sms_getChatRoomInfo(String roomKey) {
        return roomKey == null ? null : sms.rooms.get(roomKey);
    }

    public RoomListInfo video_getChatRoomInfo(String roomKey) {
        return roomKey == null ? null : video.rooms.get(roomKey);
    }

    private static long createTime(RoomSet set, String roomKey) {
        RoomListInfo info = roomKey == null ? null : set.rooms.get(roomKey);
        // An unknown room gets the current time, so a search from it matches no older message.
        return info != null ? info.getCreatedRoomTime() : System.currentTimeMillis();
    }

    public long getRoomCreateTime(String roomKey) {
        return createTime(chat, roomKey);
    }

    public long sms_getRoomCreateTime(String roomKey) {
        return createTime(sms, roomKey);
    }

    public long video_getRoomCreateTime(String roomKey) {
        return createTime(video, roomKey);
    }

    public void insertChatRoomInfoFromDB(String roomKey, RoomListInfo info) {
        // putIfAbsent: a cached DB row never replaces info already parsed from Firebase.
        chat.rooms.putIfAbsent(roomKey, info);
    }

    public void insertSmsRoomInfoFromDB(String roomKey, RoomListInfo info) {
        sms.rooms.putIfAbsent(roomKey, info);
    }

    public void insertConferenceRoomInfoFromDB(String roomKey, RoomListInfo info) {
        video.rooms.putIfAbsent(roomKey, info);
    }

    public boolean checkAllExistedPropertiesRoom(ChatUtils.ChatRoomType type, String roomKey) {
        // Any type other than SMS or CONFERENCE reads the chat set.
        RoomSet set = type == ChatUtils.ChatRoomType.SMS ? sms : type == ChatUtils.ChatRoomType.CONFERENCE ? video : chat;
        RoomListInfo info = roomKey == null ? null : set.rooms.get(roomKey);
        // Ready only once room_type has arrived (not "unknown") and at least one member is known.
        return info != null && !"unknown".equals(info.getRoom_type()) && info.getMemberCnt() > 0;
    }

    public boolean checkExistedSmsRoom(String roomKey) {
        // Only rooms in memory count, including those loaded from the DB.
        return sms.rooms.containsKey(roomKey);
    }

    // ---------------------------------------------------------------- opening rooms

    private void startChatActivity(String roomKey, String roomType, boolean create, String title,
                                   ArrayList<ChattingMemberInfo> members, Bundle share) {
        Intent intent = new Intent(context, ChattingActivity.class);
        // NEW_TASK because the context is the application's; CLEAR_TOP brings back a
        // ChattingActivity already on the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("roomType", roomType);
        intent.putExtra("isRoomCreated", create);
        intent.putExtra("title", title);
        if (members != null) intent.putParcelableArrayListExtra("chatmembers", members);
        if (share != null) intent.putExtra("share_bundle", share);
        context.startActivity(intent);
    }

    public boolean startExistedChatActivity(String roomKey) {
        return startExistedChatActivityForShareAction(roomKey, null);
    }

    public boolean startExistedChatActivityForShareAction(String roomKey, Bundle share) {
        RoomListInfo info = getChatRoomInfo(roomKey);
        // Returns false for an unknown room so the caller can start a new one instead.
        if (info == null) return false;
        startChatActivity(roomKey, info.getRoom_type(), false, info.getChatRoomTitle(), info.getMembers(), share);
        return true;
    }

    public boolean startExistedSMSActivity(String roomKey) {
        RoomListInfo info = sms_getChatRoomInfo(roomKey);
        if (info == null) return false;
        Intent intent = new Intent(context, SmsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("roomType", info.getRoom_type());
        // Only rooms already known are opened here, so it is always false.
        intent.putExtra("isRoomCreated", false);
        intent.putParcelableArrayListExtra("chatmembers", info.getMembers());
        context.startActivity(intent);
        return true;
    }

    public boolean chechAndStartExistedConferenceChatActivity(String roomKey) {
        RoomListInfo info = video_getChatRoomInfo(roomKey);
        if (info == null) return false;
        Intent intent = new Intent(context, ConferenceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("roomKey", roomKey);
        // Any media type other than "audio" opens a video conference.
        intent.putExtra("ONLY_VOICE_CALL", "audio".equalsIgnoreCase(info.getVideoChatMediaType()));
        // With no stored limit the extra is left out.
        if (info.getVideoChatMemberLimit() > 0) intent.putExtra("maxChatCnt", info.getVideoChatMemberLimit());
        // The room's capture size (its resolution, as ConferenceActivity maps it) and bandwidth cap ("0": none).
        String res = info.getResolution();
        intent.putExtra("VIDEO_WIDTH", "HD".equals(res) ? 1280 : "MEDIUM".equals(res) ? 320 : "LOW".equals(res) ? 176 : 640);
        intent.putExtra("VIDEO_HEIGHT", "HD".equals(res) ? 720 : "MEDIUM".equals(res) ? 240 : "LOW".equals(res) ? 144 : 480);
        intent.putExtra("VIDEO_BITRATE", info.getBandwidth());
        context.startActivity(intent);
        return true;
    }

    private ChattingMemberInfo member(String id) {
        ManageAllContactInfo contacts = ManageAllContactInfo.getInstance(context);
        // New members start with 0 unread; the name may be null for an unknown id.
        return new ChattingMemberInfo(id, 0L, contacts.getUserNameByID(id), contacts.getUserGradeByID(id));
    }

    private ArrayList<ChattingMemberInfo> singleMembers(ChattingMemberInfo other) {
        ArrayList<ChattingMemberInfo> members = new ArrayList<>();
        members.add(member(myId));
        // Talking to oneself gives a single member.
        if (!other.userid.equals(myId)) members.add(other);
        // Sorting makes both users build the pair in the same order, so both reach the same room
        // key.
        Collections.sort(members);
        return members;
    }

    /** A 1:1 room's key is the two sorted ids joined by "_" (id_id for the user alone). */
    private String singleRoomKey(ArrayList<ChattingMemberInfo> members) {
        // Example: ids "a" and "b" give "a_b"; the user alone with id "a" gives "a_a".
        return members.size() == 1 ? myId + "_" + myId : members.get(0).userid + "_" + members.get(1).userid;
    }

    public void goSingleChatRoom(ChattingMemberInfo other, String title) {
        goSingleChatRoomForShareAction(other, null, title);
    }

    public void goSingleChatRoomForShareAction(ChattingMemberInfo other, Bundle share, String title) {
        ArrayList<ChattingMemberInfo> members = singleMembers(other);
        String roomKey = singleRoomKey(members);
        // An existing room is opened as is; otherwise the screen starts with isRoomCreated true,
        // and no Firebase write happens here.
        if (!startExistedChatActivityForShareAction(roomKey, share)) {
            startChatActivity(roomKey, "single", true, title, members, share);
        }
    }

    public void goMultipleChatRoom(ArrayList<String> ids, String title) {
        startCreateMultiChatActivityForShareAction(ids, null, title);
    }

    public void startCreateMultiChatActivityForShareAction(ArrayList<String> ids, Bundle share, String title) {
        ArrayList<ChattingMemberInfo> members = new ArrayList<>();
        // The user is added once, at the front, unless already picked.
        if (!ids.contains(myId)) members.add(member(myId));
        for (String id : ids) members.add(member(id));
        // No key is passed; execCreateMultipleChatRoom makes one with push().
        startChatActivity(null, "multiple", true, title, members, share);
    }

    // ---------------------------------------------------------------- writes through the API

    /** :9852/patch: "json" is applied at "url" like a Firebase update (keys may be paths). */
    private void patch(String url, JSONObject json) {
        JSONObject request = new JSONObject();
        try {
            request.put("url", url);
            request.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            request.put("json", json);
        } catch (JSONException e) {
            // Failing to build the request drops the write silently; execute only starts the
            // request and its result is not handled here.
            return;
        }
        new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_USER_UPADTE, request).execute();
    }

    private String rootUrl() {
        String rooms = FirebaseAddressUtil.URI_FIREBASE_ROOMS;
        // Strips the trailing "ROOMS/" to get the database root, so patch keys can reach every
        // top-level node; URI_FIREBASE_ROOMS must end with it.
        return rooms.substring(0, rooms.length() - "ROOMS/".length());
    }

    /**
     * The relative twin of RoomSet.userRoomsPath, used as a key inside patch.
     */
    private String userPath(RoomSet set, String userId) {
        String company = SharedPreferenceManager.getMyCompany(context);
        if (set == sms) return "SMS_USERS/" + company + "/" + userId;
        return "USERS/" + company + "/" + userId + (set == chat ? "/rooms" : "/video_rooms");
    }

    private String roomPath(RoomSet set, String roomKey) {
        // Conference rooms share the ROOMS/ node with chat.
        return (set == sms ? "SMS_ROOMS/" : "ROOMS/") + roomKey;
    }

    /** Makes a room: its node and its key in every member's room list. */
    private void createRoom(RoomSet set, String roomKey, String roomType, String title, ArrayList<String> ids, JSONObject extra) {
        // One time stamp is used both as last_update_time and as each member's list value, which
        // listenUserRooms reads as the room's create time.
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        try {
            String room = roomPath(set, roomKey);
            json.put(room + "/room_type", roomType);
            // An empty or null title is stored as "no title".
            json.put(room + "/title", title == null || title.isEmpty() ? "no title" : title);
            json.put(room + "/active", "Y");
            json.put(room + "/last_update_time", now);
            // A conference's session names its admin (ConferenceActivity follows SESSIONS/<room>/admin): its creator.
            if (set == video) json.put("SESSIONS/" + roomKey + "/admin", myId);
            for (String id : ids) {
                // Every member starts with 0 unread. Example: three ids give three member entries
                // and three user-list entries in the same request.
                json.put(room + "/members/" + id, 0);
                // and each member's admin controls, all off (the board needs its member's entry).
                if (set == video) json.put("SESSIONS/" + roomKey + "/admin_control/" + id + "/board_write", "0");
                json.put(userPath(set, id) + "/" + roomKey, now);
            }
            if (extra != null) {
                for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Extra keys go under the room node, such as admin and member_limit for a
                    // conference.
                    json.put(room + "/" + key, extra.get(key));
                }
            }
        } catch (JSONException e) {
            return;
        }
        // Everything goes in one patch, so the room node and the member lists are written
        // together.
        patch(rootUrl(), json);
    }

    private void leaveRoom(RoomSet set, String roomKey) {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.NULL deletes the child, as null does in a Firebase update.
            json.put(roomPath(set, roomKey) + "/members/" + myId, JSONObject.NULL);
            // Removing the user's own list entry makes listenUserRooms call removeRoom for this
            // room on the next snapshot.
            json.put(userPath(set, myId) + "/" + roomKey, JSONObject.NULL);
        } catch (JSONException e) {
            return;
        }
        patch(rootUrl(), json);
    }

    public void execCreateChatSingleRoom(String roomKey, String oppUserId, String title) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(myId);
        // A chat with oneself has one member.
        if (!oppUserId.equals(myId)) ids.add(oppUserId);
        createRoom(chat, roomKey, "single", title, ids, null);
    }

    public void execCreateMultipleChatRoom(ArrayList<ChattingMemberInfo> members, String title) {
        ArrayList<String> ids = new ArrayList<>();
        for (ChattingMemberInfo m : members) ids.add(m.userid);
        if (!ids.contains(myId)) ids.add(myId);
        // push().getKey() only makes a new unique key locally; nothing is written through that
        // reference.
        createRoom(chat, new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS).push().getKey(), "multiple", title, ids, null);
    }

    /** ChattingActivity passes the room's members and then the ids picked to invite. */
    public void execInviteAnother(String roomKey, ArrayList<String> members, ArrayList<String> ids) {
        JSONObject json = new JSONObject();
        ArrayList<String> names = new ArrayList<>();
        try {
            for (String id : ids) {
                names.add(ManageAllContactInfo.getInstance(context).getUserNameByID(id));
                // Invited users start with 0 unread and get the room in their own list.
                json.put("ROOMS/" + roomKey + "/members/" + id, 0);
                json.put(userPath(chat, id) + "/" + roomKey, System.currentTimeMillis());
            }
        } catch (JSONException e) {
            return;
        }
        patch(rootUrl(), json);
        // Announces the invite as a "system" message, for example "Kim, Lee invited" with names
        // from the contact list.
        execSendChatMultipleMsg(roomKey, android.text.TextUtils.join(", ", names) + " invited", "system");
    }

    public void exitSingleChatRoom(String roomKey) {
        // Single and group exits do the same: the user's member entry and list entry are deleted.
        leaveRoom(chat, roomKey);
    }

    public void exitMultipleChatRoom(String roomKey) {
        leaveRoom(chat, roomKey);
    }

    public void execExitSingleSmsRoom(String roomKey) {
        leaveRoom(sms, roomKey);
    }

    public void execExitMultipleSmsRoom(String roomKey) {
        leaveRoom(sms, roomKey);
    }

    public void execLeaveVideoRoom(String roomKey) {
        // Only the user's own entries are deleted; the session nodes are not touched.
        leaveRoom(video, roomKey);
    }

    /** Resets the user's unread count of a room (chat, SMS or conference by the adapter mode). */
    public void execSet_unReadCnt(ChatAdapter.AdapterChatMode mode, String roomKey, String msgKey, int count) {
        JSONObject json = new JSONObject();
        try {
            // The member's value is their unread count, so count 0 clears the badge. Any mode
            // other than SMS_CHAT writes under ROOMS/.
            json.put((mode == ChatAdapter.AdapterChatMode.SMS_CHAT ? "SMS_ROOMS/" : "ROOMS/") + roomKey + "/members/" + myId, count);
        } catch (JSONException e) {
            return;
        }
        patch(rootUrl(), json);
    }

    public void initConfirmSmsMsgCnt(String roomKey) {
        // Clears the user's unread count in an SMS room.
        execSet_unReadCnt(ChatAdapter.AdapterChatMode.SMS_CHAT, roomKey, null, 0);
    }

    /** Marks one message as read by the user (to_user/<id> = 0). */
    public void execInitEachMessageCnt(ChatAdapter.AdapterChatMode mode, String roomKey, String msgKey) {
        JSONObject json = new JSONObject();
        try {
            json.put((mode == ChatAdapter.AdapterChatMode.SMS_CHAT ? "SMS_ROOMS/" : "ROOMS/") + roomKey + "/messages/" + msgKey + "/to_user/" + myId, 0);
        } catch (JSONException e) {
            return;
        }
        patch(rootUrl(), json);
    }

    public String makeClientMsgKey() {
        // Example: "<id>_<millis>_<0..9999>"; the random part separates keys made in the same
        // millisecond.
        return myId + "_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
    }

    public String makeSmsSingleRoomKey(ChattingMemberInfo other) {
        // The user's own SMS number, not their user id, goes first.
        return SharedPreferenceManager.getMySmsDN(context) + "_" + other.userid;
    }

    // ---------------------------------------------------------------- messages

    /** :9852/chat appends a message to url/room_id/messages and updates the room. */
    private void sendMessage(RoomSet set, String roomKey, String roomType, String toUser, String msg, String msgType,
                             String clientKey, String contentSize, String origin) {
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("url", set.roomsUrl());
        params.put("from_user", myId);
        params.put("from_name", ManageAllContactInfo.getInstance(context).getUserNameByID(myId));
        // Group messages send an empty to_user.
        params.put("to_user", toUser == null ? "" : toUser);
        params.put("room_id", roomKey);
        params.put("room_type", roomType);
        params.put("msg_type", msgType);
        params.put("msg", msg);
        // File senders pass the placeholder's key so the server message can match it; other
        // senders get a fresh key.
        params.put("client_key", clientKey == null ? makeClientMsgKey() : clientKey);
        params.put("group_root", SharedPreferenceManager.getMyCompany(context));
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        if (contentSize != null) params.put("content_size", contentSize);
        if (origin != null) params.put("message_origin", origin);
        // SMS sends also carry the user's own number.
        if (set == sms) params.put("callback_no", SharedPreferenceManager.getMySmsDN(context));
        new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_SEND_BUG_REPORT, params).execute();
    }

    public void execSendChatSingleMessage(String roomKey, String message, String messageType, String oppUserId) {
        // Plain single chat: no client key, size or origin name.
        sendMessage(chat, roomKey, "single", oppUserId, message, messageType, null, null, null);
    }

    public void execSendChatMultipleMsg(String roomKey, String message) {
        execSendChatMultipleMsg(roomKey, message, "text");
    }

    private void execSendChatMultipleMsg(String roomKey, String message, String type) {
        // Lets invites send "system" messages; the public overload always sends "text".
        sendMessage(chat, roomKey, "multiple", null, message, type, null, null, null);
    }

    public void execSendChatSingleExtraFile(String clientKey, String url, String oppUserId, String type, String size, String originName) {
        RoomListInfo info = null;
        for (RoomListInfo r : chat.rooms.values()) {
            // Looks for a single room that has the partner; if several match, the last one
            // iterated wins.
            if ("single".equalsIgnoreCase(r.getRoom_type()) && r.getMembersIDToArrayList().contains(oppUserId)) info = r;
        }
        ArrayList<ChattingMemberInfo> members = singleMembers(member(oppUserId));
        // Without such a room the key is built as in goSingleChatRoom.
        String roomKey = info != null ? info.getRoom_key() : singleRoomKey(members);
        sendMessage(chat, roomKey, "single", oppUserId, url, type, clientKey, size, originName);
    }

    public void execSendChatMultipleExtraFile(String roomKey, String url, String type, String clientKey, String size, String originName) {
        sendMessage(chat, roomKey, "multiple", null, url, type, clientKey, size, originName);
    }

    public void execSendVideoChatMsg(String roomKey, String message) {
        sendMessage(video, roomKey, "video", null, message, "text", null, null, null);
    }

    public void execInviteVideoChat(String roomKey, ArrayList<String> ids) {
        JSONObject json = new JSONObject();
        try {
            for (String id : ids) {
                json.put("ROOMS/" + roomKey + "/members/" + id, 0);
                // The same member setup as a new conference in createRoom, without touching the
                // room's own fields.
                json.put("SESSIONS/" + roomKey + "/admin_control/" + id + "/board_write", "0");
                json.put(userPath(video, id) + "/" + roomKey, System.currentTimeMillis());
            }
        } catch (JSONException e) {
            return;
        }
        patch(rootUrl(), json);
    }

    /** members and names are comma-joined; the room is announced through VideoRoomCreateInterface. */
    public void execCreateVideoRoom(String title, String members, String names, String mediaType, String resolution, String bandwidth) {
        String roomKey = new Firebase(FirebaseAddressUtil.URI_FIREBASE_ROOMS).push().getKey();
        ArrayList<String> ids = new ArrayList<>();
        // Split on ",", so the list must hold no spaces; the user is added only if listed.
        Collections.addAll(ids, members.split(","));
        JSONObject extra = new JSONObject();
        try {
            extra.put("admin", myId);
            extra.put("media_type", mediaType);
            extra.put("resolution", resolution);
            extra.put("bandwidth", bandwidth);
            // 16 members for audio rooms, 8 otherwise.
            extra.put("member_limit", "audio".equalsIgnoreCase(mediaType) ? 16 : 8);
        } catch (JSONException e) {
            return;
        }
        // Set before the write so the first room snapshot finds it.
        pendingVideoRoomKey = roomKey;
        createRoom(video, roomKey, "video", title, ids, extra);
    }

    public void execCreateSingleSmsRoom(String roomKey, String oppNumber) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(myId);
        ids.add(oppNumber);
        // The other side is identified by phone number; with a null title the room gets "no
        // title".
        createRoom(sms, roomKey, "single", null, ids, null);
    }

    public void execCreateMultiSmsRoom(ArrayList<ChattingMemberInfo> members) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(myId);
        // Duplicates and the user are skipped.
        for (ChattingMemberInfo m : members) if (!ids.contains(m.userid)) ids.add(m.userid);
        createRoom(sms, new Firebase(FirebaseAddressUtil.URI_FIREBASE_SMS_ROOMS).push().getKey(), "multiple", null, ids, null);
    }

    public void sendSmsSingleMessage(String roomKey, String msg, String type, String oppNumber) {
        sendMessage(sms, roomKey, "single", oppNumber, msg, type, null, null, null);
    }

    public void sendSmsMultipleMessage(String roomKey, String msg, String type, ArrayList<ChattingMemberInfo> members) {
        ArrayList<String> numbers = new ArrayList<>();
        // to_user is the comma-joined numbers of everyone but the user.
        for (ChattingMemberInfo m : members) if (!m.userid.equals(myId)) numbers.add(m.userid);
        sendMessage(sms, roomKey, "multiple", android.text.TextUtils.join(",", numbers), msg, type, null, null, null);
    }

    /** The attachments were uploaded to ServerAddress.MMS_UPLOAD_URL under mNewDesFileName. */
    private String attachList(ArrayList<WorkingMessage> attachments) {
        ArrayList<String> urls = new ArrayList<>();
        // Attachments without an uploaded name are left out. Example: names "a.jpg" and "b.jpg"
        // give MMS_UPLOAD_URL + "a.jpg," + MMS_UPLOAD_URL + "b.jpg".
        for (WorkingMessage w : attachments) if (w.mNewDesFileName != null) urls.add(ServerAddress.MMS_UPLOAD_URL + w.mNewDesFileName);
        return android.text.TextUtils.join(",", urls);
    }

    public void sendMmsSingleMessage(String roomKey, String msg, String type, String oppNumber, ArrayList<WorkingMessage> attachments) {
        sendMessage(sms, roomKey, "single", oppNumber, msg, type, null, null, attachList(attachments));
    }

    public void sendMmsMultipleMessage(String roomKey, String msg, String type, ArrayList<ChattingMemberInfo> members, ArrayList<WorkingMessage> attachments) {
        ArrayList<String> numbers = new ArrayList<>();
        for (ChattingMemberInfo m : members) if (!m.userid.equals(myId)) numbers.add(m.userid);
        sendMessage(sms, roomKey, "multiple", android.text.TextUtils.join(",", numbers), msg, type, null, null, attachList(attachments));
    }

    /** An upload failed: the chat screen marks the placeholder message as failed. */
    public void errorHandler(int code, String clientKey, int subCode, String msg) {
        LogHelper.e(TAG, "errorHandler " + code + " " + subCode + " " + clientKey);
        // Only the chat set's screen is told; SMS and conference screens get no failure callback.
        if (chat.chatListener != null) chat.chatListener.notifyMessageSendFail(clientKey, code, msg);
    }

    // ---------------------------------------------------------------- upload placeholders

    private void makePreUI(String roomKey, String message, String clientKey, String type, long size, String origin) {
        // Builds a local message shown before the upload finishes. firebaseOK false marks it as
        // not yet stored, and clientKey is what errorHandler reports on failure.
        ChatMessagesInfo info = new ChatMessagesInfo();
        info.setRoom_key(roomKey);
        info.setClient_key(clientKey);
        info.setFrom_user(myId);
        // The chat screen uses 1 to draw the bubble as the user's own.
        info.setIs_me(1);
        info.setMessage(message);
        info.setMessage_type(type);
        info.setTransaction_time(System.currentTimeMillis());
        info.setContentSize(size);
        info.setOriginFileName(origin);
        info.setFirebaseOK(false);
        if (chat.chatListener != null) chat.chatListener.notifyPreUIUpdate(info);
    }

    public void makePreUIFile(String roomKey, String fileName, String clientKey, String oppUserId, long size, String originName) {
        makePreUI(roomKey, fileName, clientKey, "file", size, originName);
    }

    public void makePreUIImage(String roomKey, String fileName, String clientKey, String oppUserId, byte[] thumb) {
        // For images and videos the size given is the thumbnail's byte length, 0 without one.
        makePreUI(roomKey, fileName, clientKey, "image", thumb == null ? 0 : thumb.length, fileName);
    }

    public void makePreUIVideo(String roomKey, String clientKey, String fileName, String oppUserId, byte[] thumb) {
        makePreUI(roomKey, fileName, clientKey, "video", thumb == null ? 0 : thumb.length, fileName);
    }

    // ---------------------------------------------------------------- search

    private void searchWord(final RoomSet set, final String roomKey, final long createTime, final String word) {
        // Reads every message of the room once; the listener does not stay attached.
        new Firebase(set.roomsUrl() + roomKey + "/messages").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<ChatSearchInfo> list = new ArrayList<>();
                for (DataSnapshot msg : snapshot.getChildren()) {
                    Object text = msg.child("message").getValue();
                    Object time = msg.child("transaction_time").getValue();
                    long t = time instanceof Number ? ((Number) time).longValue() : 0;
                    // Skips messages without text or older than the room's create time; the match
                    // is case-sensitive. Example: with createTime 1,000, a message at 900 is
                    // skipped even if it contains the word.
                    if (text == null || t < createTime || !String.valueOf(text).contains(word)) continue;
                    ChatSearchInfo info = new ChatSearchInfo();
                    info.idx = msg.getKey();
                    info.roomid = roomKey;
                    info.message_id = msg.getKey();
                    info.userid = String.valueOf(msg.child("from_user").getValue());
                    info.userName = ManageAllContactInfo.getInstance(context).getUserNameByID(info.userid);
                    info.message = String.valueOf(text);
                    info.transaction_time = t;
                    list.add(info);
                }
                if (set.chatListener != null) set.chatListener.notifySearchChatMsg(list);
            }

            @Override
            public void onCancelled(FirebaseError error) {
                // On failure the screen still gets an answer, an empty list.
                if (set.chatListener != null) set.chatListener.notifySearchChatMsg(new ArrayList<ChatSearchInfo>());
            }
        });
    }

    public void execGetChatWord(String roomKey, long createTime, String word) {
        // createTime usually comes from getRoomCreateTime, which limits results to messages since
        // the user joined.
        searchWord(chat, roomKey, createTime, word);
    }

    public void execGetSmsChatWord(String roomKey, long createTime, String word) {
        searchWord(sms, roomKey, createTime, word);
    }

    public void execGetConferenceChatWord(String roomKey, long createTime, String word) {
        searchWord(video, roomKey, createTime, word);
    }
}
