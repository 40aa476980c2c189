/*
 * Brings up Parse messaging in a fixed order. initParseManager builds the single instance and
 * connects LiveQuery, and the room managers of the enabled menus are created. The background login
 * then reads the room lists from the user object, creates the conference manager, asks the other
 * managers to reload and subscribes to the user object, and each later UPDATE event repeats the
 * read and reload. The room-list fields are replaced as a whole under the instance lock and read
 * back through synchronized getters. closeParse and ParseUserLogOut stop the managers, the
 * subscription and the connection.
 */
package kr.ne.pridania.ParseChat;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.ParseLiveQueryClientCallbacks;
import com.parse.livequery.SubscriptionHandling;

import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.ParseChat.Chat.ParseChatRoomManager;
import kr.ne.pridania.ParseChat.Conference.ParseConferenceRoomManager;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkRoomManager;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsRoomManager;
import kr.ne.pridania.ParseChat.Sms.ParseSmsRoomManager;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Starts and holds the Parse side of messaging: the Parse login with the app's own account, the
 * LiveQuery client, the room managers of the enabled menus (chat, SMS, MO SMS, consult talk,
 * conference chat) and the user's room lists read from the _User object:
 * chat_room_list {room key: create time}, sms_time_list {room_id: create time},
 * mo_room_list {rep number: {room_id: create time}}, kakao/naver/facebook/instagram_room_list
 * {room_id: create time} and room_time_lists {conference room_id: create time}. A LiveQuery
 * subscription on the user object reloads those lists and the rooms when the server changes them.
 */
public class ParseUserManager {
    private static final String TAG = "ParseUserManager";
    public static final String ACTION_LIVE_QUERY_CONNECT = "parse.live.query.connect";

    /**
     * Null until initParseManager runs and again after ParseUserLogOut, so callers of getInstance
     * must expect null.
     */
    private static ParseUserManager instance;

    private final Context context;
    private final ParseLiveQueryClient parseLiveQueryClient;
    private ParseQuery<ParseObject> userQuery;
    /**
     * Marked volatile so a value written by the login callback or by logout is seen by readers on
     * any thread.
     */
    private volatile boolean parseLoginSuccess;

    private ParseChatRoomManager parseChatRoomManager;
    private ParseSmsRoomManager parseSmsRoomManager;
    private ParseMoSmsRoomManager parseMoSmsRoomManager;
    private ConsultTalkRoomManager consultTalkRoomManager;
    private ParseConferenceRoomManager parseConferenceRoomManager;

    private HashMap<String, Long> chatRoomCreateHashMap = new HashMap<>();
    private HashMap<String, Long> smsRoomCreateHashMap = new HashMap<>();
    private HashMap<String, Long> moSmsRoomCreateHashMap = new HashMap<>();
    /**
     * Typed with Object values, unlike the other maps, though readRoomLists fills it only with
     * Long create times.
     */
    private HashMap<String, Object> consultTalkRoomCreateHashMap = new HashMap<>();
    /**
     * Holds the keys of mo_room_list. It is kept apart because the MO room map loses the rep
     * number each room was listed under.
     */
    private Set<String> moRoomListRepNumberSet = new HashSet<>();
    private JSONObject conferenceRoomCreateJsonObject = new JSONObject();

    public static ParseUserManager getInstance() {
        return instance;
    }

    public static void initParseManager(Context context) {
        // Uses the application context so the long-lived instance holds no activity. Each call
        // builds and starts a fresh instance.
        instance = new ParseUserManager(context.getApplicationContext());
        instance.startParseManager();
    }

    private ParseUserManager(Context context) {
        this.context = context;
        parseLiveQueryClient = new ParseLiveQueryClient(URI.create(ServerAddress.LIVE_PARSE_SERVER));
        parseLiveQueryClient.registerListener(new ParseLiveQueryClientCallbacks() {
            @Override
            public void onLiveQueryClientConnected(ParseLiveQueryClient client) {
                LogHelper.d(TAG, "live query connected");
                // This is a local broadcast only, so listeners must register with
                // LocalBroadcastManager in this process.
                LocalBroadcastManager.getInstance(ParseUserManager.this.context).sendBroadcast(new Intent(ACTION_LIVE_QUERY_CONNECT));
            }

            @Override
            public void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated) {
                LogHelper.d(TAG, "live query disconnected, by user = " + userInitiated);
            }
        });
    }

    /**
     * The managers are made at once so the room screens find them; their lists fill when the
     * login has read the user's rooms. The conference manager reads the current user's relation
     * and so waits for the login.
     */
    private void startParseManager() {
        // Connects at once, before any login has happened.
        parseLiveQueryClient.reconnect();
        if (MainMenu2.isSupportParseChat(context)) parseChatRoomManager = new ParseChatRoomManager(context);
        if (MainMenu2.isSupportParseSms(context)) parseSmsRoomManager = new ParseSmsRoomManager(context);
        if (MainMenu2.isSupportParseMoSms(context)) parseMoSmsRoomManager = new ParseMoSmsRoomManager(context);
        if (MainMenu2.isSupportConsultTalk(context)) consultTalkRoomManager = new ConsultTalkRoomManager(context);

        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        ParseUser.logInInBackground(userInfo.user_id, userInfo.user_pswd, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e != null || user == null) {
                    LogHelper.e(TAG, "Parse login fail " + (e != null ? e.getMessage() : ""));
                    return;
                }
                LogHelper.d(TAG, "Parse login success");
                parseLoginSuccess = true;
                // The session token goes with the next connect.
                parseLiveQueryClient.reconnect();
                // The lists are filled before the conference manager exists and before the other
                // managers are asked to reload.
                readRoomLists(user);
                if (MainMenu2.isSupportParseConference(context)) {
                    parseConferenceRoomManager = new ParseConferenceRoomManager(context);
                }
                // Passing false skips the conference manager here; its list is rechecked only on
                // later user UPDATE events.
                reloadRooms(false);
                // Subscribing comes last, so an update cannot arrive before the first read has
                // filled the lists.
                subscribeUser(user.getObjectId());
            }
        });
    }

    private void subscribeUser(String objectId) {
        userQuery = ParseQuery.getQuery(ParseUtils.CLASS_USER);
        userQuery.whereEqualTo(ParseUtils.ROOMSClass.COL_objectId, objectId);
        parseLiveQueryClient.subscribe(userQuery).handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, ParseObject object) {
                // Only UPDATE is handled, and other events on the user object are ignored. Each
                // update rereads every list and reloads all managers, conference included.
                if (event == SubscriptionHandling.Event.UPDATE) {
                    readRoomLists(object);
                    reloadRooms(true);
                }
            }
        });
    }

    /**
     * Builds every map afresh and then swaps the field, never changing a map already handed out. A
     * caller holding an earlier map therefore keeps its old contents and must call the getter
     * again. Missing columns become empty maps, and a missing room_time_lists becomes an empty
     * JSONObject.
     */
    private synchronized void readRoomLists(ParseObject user) {
        chatRoomCreateHashMap = readTimes(user.getJSONObject(ParseUtils.UserClass.COL_chat_room_list), new HashMap<String, Long>());
        smsRoomCreateHashMap = readTimes(user.getJSONObject(ParseUtils.UserClass.COL_sms_time_list), new HashMap<String, Long>());

        HashMap<String, Long> moRooms = new HashMap<>();
        Set<String> repNumbers = new HashSet<>();
        JSONObject moRoomList = user.getJSONObject(ParseUtils.UserClass.COL_mo_room_list);
        if (moRoomList != null) {
            for (Iterator<String> it = moRoomList.keys(); it.hasNext(); ) {
                String repNumber = it.next();
                repNumbers.add(repNumber);
                // All rep numbers feed one map, so a room id listed under two rep numbers keeps
                // the time from whichever rep number is iterated last.
                readTimes(moRoomList.optJSONObject(repNumber), moRooms);
            }
        }
        moSmsRoomCreateHashMap = moRooms;
        moRoomListRepNumberSet = repNumbers;

        // Consult rooms start as a copy of the MO rooms and then take the four channel lists in
        // order. On a duplicate room id, the later column's time wins.
        HashMap<String, Object> consultRooms = new HashMap<String, Object>(moRooms);
        for (String col : new String[]{ParseUtils.UserClass.COL_kakao_room_list, ParseUtils.UserClass.COL_naver_room_list,
                ParseUtils.UserClass.COL_facebook_room_list, ParseUtils.UserClass.COL_instagram_room_list}) {
            consultRooms.putAll(readTimes(user.getJSONObject(col), new HashMap<String, Long>()));
        }
        consultTalkRoomCreateHashMap = consultRooms;

        JSONObject conferenceRooms = user.getJSONObject(ParseUtils.UserClass.COL_room_time_lists);
        conferenceRoomCreateJsonObject = conferenceRooms != null ? conferenceRooms : new JSONObject();
    }

    private static HashMap<String, Long> readTimes(JSONObject json, HashMap<String, Long> into) {
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                // optLong turns a missing or non-numeric value into 0 and parses numeric strings,
                // so a bad entry still appears, with a time of 0.
                into.put(key, json.optLong(key));
            }
        }
        return into;
    }

    private void reloadRooms(boolean withConference) {
        // One try block wraps all the calls, so an exception from one manager skips the managers
        // after it and is only logged.
        try {
            if (parseChatRoomManager != null) parseChatRoomManager.checkUserRoomlist();
            if (parseSmsRoomManager != null) parseSmsRoomManager.checkUserRoomlist();
            if (parseMoSmsRoomManager != null) parseMoSmsRoomManager.getFirstRepNumberRoomList();
            if (withConference && parseConferenceRoomManager != null) parseConferenceRoomManager.checkUserRoomlist();
        } catch (Exception e) {
            LogHelper.e(TAG, "reloadRooms " + e.getMessage());
        }
    }

    public boolean isParseLoginSuccess() {
        return parseLoginSuccess;
    }

    public ParseLiveQueryClient getParseLiveQueryClient() {
        return parseLiveQueryClient;
    }

    public ParseChatRoomManager getParseChatRoomManager() {
        return parseChatRoomManager;
    }

    public ParseSmsRoomManager getParseSmsRoomManager() {
        return parseSmsRoomManager;
    }

    public ParseMoSmsRoomManager getParseMoSmsRoomManager() {
        return parseMoSmsRoomManager;
    }

    public ConsultTalkRoomManager getConsultTalkRoomManager() {
        return consultTalkRoomManager;
    }

    public ParseConferenceRoomManager getParseConferenceRoomManager() {
        return parseConferenceRoomManager;
    }

    /**
     * These getters return the current map itself, not a copy; readRoomLists swaps in a new map
     * rather than changing this one.
     */
    public synchronized HashMap<String, Long> getChatRoomCreateHashMap() {
        return chatRoomCreateHashMap;
    }

    public synchronized HashMap<String, Long> getSmsRoomCreateHashMap() {
        return smsRoomCreateHashMap;
    }

    public synchronized HashMap<String, Long> getMoSmsRoomCreateHashMap() {
        return moSmsRoomCreateHashMap;
    }

    public synchronized HashMap<String, Object> getConsultTalkRoomCreateHashMap() {
        return consultTalkRoomCreateHashMap;
    }

    public synchronized Set<String> getMoRoomListRepNumberSet() {
        return moRoomListRepNumberSet;
    }

    public synchronized JSONObject getConferenceRoomCreateJsonObject() {
        return conferenceRoomCreateJsonObject;
    }

    /** Stops every subscription and the LiveQuery connection. */
    public void closeParse() {
        LogHelper.d(TAG, "closeParse");
        if (parseChatRoomManager != null) parseChatRoomManager.closeParse();
        if (parseSmsRoomManager != null) parseSmsRoomManager.closeParse();
        if (parseMoSmsRoomManager != null) parseMoSmsRoomManager.closeParse();
        if (consultTalkRoomManager != null) consultTalkRoomManager.closeParse();
        if (parseConferenceRoomManager != null) parseConferenceRoomManager.closeParse();
        // userQuery is null when the login never succeeded, because subscribeUser sets it only
        // after a successful login.
        if (userQuery != null) parseLiveQueryClient.unsubscribe(userQuery);
        parseLiveQueryClient.disconnect();
    }

    public void ParseUserLogOut() {
        closeParse();
        parseLoginSuccess = false;
        ParseUser.logOutInBackground();
        // Clearing instance means getInstance returns null until initParseManager runs again.
        instance = null;
    }
}
