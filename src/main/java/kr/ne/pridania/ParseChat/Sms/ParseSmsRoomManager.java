/*
 * Keeps an in-memory map of the SMS rooms that belong to this user's sms_dn and keeps the UI
 * informed about them. The map is filled by a one-off Parse query on SMS_ROOMS and kept current by
 * a LiveQuery subscription; each change is reported through three callback interfaces, and the
 * unread badge is recomputed. The constructor sets the order: it loads the pinned ("top fixed")
 * room list, which in turn triggers the room load, and then it subscribes. UI getters build sorted
 * lists from the map, pinning up to three rooms whose keys persist in shared preferences. Sending
 * SMS/MMS, creating, confirming, searching and exiting rooms all go out as JSON HTTP requests
 * through VolleyHttpRequest. Send results and failures come back through ParseSmsManagerInterface,
 * tied to a generated client key.
 */
package kr.ne.pridania.ParseChat.Sms;

import android.content.Context;
import android.content.Intent;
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
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Sms.MMS.WorkingMessage;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkRoomManager;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseSmsRoomManager {
    private static final String TAG = ParseSmsRoomManager.class.getSimpleName();
    private final String COMPANY;
    private String smsDN;

    /**
     * Listener for the room list as a whole. This class passes fixed strings rather than room
     * keys: "new room" to notifyRoomAdded and "deleted room" to notifyRoomDeleted. A listener
     * therefore learns that something changed and has to re-read the list through getUIRoomList.
     */
    public interface RoomAddAndRemoveCallback {
        void notifyRoomAdded(String info);
        void notifyRoomDeleted(String info);
    }
    private RoomAddAndRemoveCallback smsRoomAddAndRemoveCallback;
    public void setSmsRoomAddAndRemoveCallback(RoomAddAndRemoveCallback callback) {
        smsRoomAddAndRemoveCallback = callback;
    }

    /**
     * Receives the key of a single room whose data was replaced by a LiveQuery UPDATE event, so a
     * list row can refresh its unread count or last message.
     */
    public interface RoomUpdatedCallback {
        void notifyRoomUpdated(String roomKey);
    }
    private RoomUpdatedCallback smsRoomUpdatedCallback;
    public void setSmsRoomUpdatedCallback(RoomUpdatedCallback callback) {
        smsRoomUpdatedCallback = callback;
    }

    /**
     * Screen-level listener. In this class it gets the optimistic preview of an outgoing message,
     * the result of a room creation, search results, send failures keyed by client key, and
     * removed room keys.
     */
    public interface ParseSmsManagerInterface {
        void notifyPreUIUpdate(ChatMessagesInfo _messagesInfo);
        void notifyCreatedNewRoom(boolean isSuccess, String _roomKey);
        void notifySearchChatMsg(ArrayList<ChatSearchInfo> _searchedlist);
        void notifySingleChatExitUser(String exitUser);
        void notifyMultiChatMemberExit(String exitUser, int _cnt);
        void notifyMessageSendFail(String clientKey, int cmdCode, int errorCode, String msg);
        void notifyRoomRemoved(String roomKey);
    }
    private ParseSmsManagerInterface smsManagerInterface;
    public void setSmsManagerInterface(ParseSmsManagerInterface parseManagerInterface) {
        smsManagerInterface = parseManagerInterface;
    }

    private Context context;
    /**
     * Rebuilt in place by both getUIRoomList overloads. The same list object is returned each
     * time, so a caller that holds it sees its contents change on the next call.
     */
    public ArrayList<RoomListInfo> roomListInfos = new ArrayList<>();
    /**
     * Main store of rooms, keyed by room_id. Parse callbacks write to it while UI getters iterate
     * it. Being a ConcurrentHashMap, it can be iterated during those writes without
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, RoomListInfo> savedRoomInfoMap = new ConcurrentHashMap<>();

    /**
     * The single LiveQuery query set by subscribe_sms_dn. unSubscribeAllRooms cancels only the
     * query held here.
     */
    private ParseQuery<ParseObject> roomSubscribeQuery = null;

    /**
     * searchRoomMap holds the keys of rooms matched by a search. getUISearchRoomList turns them
     * into this reusable sorted list, taking each value from savedRoomInfoMap rather than from
     * searchRoomMap.
     */
    private ArrayList<RoomListInfo> uiSearchRoomList = new ArrayList<>(50);
    private ConcurrentHashMap<String, RoomListInfo> searchRoomMap = new ConcurrentHashMap<>(50);

    /**
     * Room keys pinned to the top, newest pin first, with at most three entries as enforced by
     * setTopFixedRoom. It is persisted as a comma-joined string in shared preferences.
     */
    private ArrayList<String> savedChatTopFixedRoomList = new ArrayList<>();
    public ArrayList<RoomListInfo> fixedRoomListInfos = new ArrayList<>();

    /**
     * Reads the company and sms_dn from shared preferences before anything else, because every
     * query and request below filters on smsDN. If getTopFixedRoomList throws, the catch skips
     * subscribe_sms_dn, and the instance then gets no live updates.
     */
    public ParseSmsRoomManager(Context _context) {
        context = _context;
        COMPANY = SharedPreferenceManager.getMyCompany(context);
        smsDN = SharedPreferenceManager.getMySmsDN(context);

        try {
            getTopFixedRoomList();
            subscribe_sms_dn();
        } catch (Exception e) {
            LogHelper.e(TAG, "error ParseSmsRoomManager " + e.getMessage());
        }
    }


    /**
     * Restores the pinned list from preferences and starts the room load. With nothing saved it
     * calls checkUserRoomlist at once. Otherwise it first asks Parse which of the saved ids still
     * exist, and starts the room load inside that callback.
     */
    public void getTopFixedRoomList() {
        savedChatTopFixedRoomList.clear();

        String topFixedRoomList = SharedPreferenceManager.getTopFixedSmsRoomList(context);
        if(topFixedRoomList.isEmpty()) {
            try {
                checkUserRoomlist();
            } catch (Exception e) {
                LogHelper.e(TAG, "error getTopFixedRoomList checkUserRoomlist : " + e.getMessage());
            }
        } else {
            // A saved value of "r3,r1" splits into ["r3","r1"]. The empty string is handled above,
            // and unSetTopFixedRoom writes exactly that when the last pin is removed.
            String[] topFixedRoomArray = topFixedRoomList.split(",");
            if(topFixedRoomArray.length > 0) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("SMS_ROOMS");
                query.whereContainedIn("room_id", Arrays.asList(topFixedRoomArray));
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        try {
                            // Runs before the pinned list is filled and runs even when the query
                            // failed, so the room load is never held back by the pinned lookup.
                            // Because checkUserRoomlist is itself asynchronous, the top-fixed
                            // flags it sets may be based on an empty pinned list. getUIRoomList
                            // and getUITopFixedRoomList recompute those flags.
                            checkUserRoomlist();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        if(objects == null) {
                            LogHelper.d(TAG, "getTopFixedRoomList objects null");
                            return;
                        }

                        //제일 중요한것은 반드시 앞에 값을 가져 오게 해야 한다.
                        for(String id : topFixedRoomArray ) {
                            for(ParseObject object : objects) {
                               String roomKey = object.getString("room_id");
                               if(TextUtils.equals(id, roomKey)) {
                                   LogHelper.d(TAG, "getTopFixedRoomList = " + roomKey);
                                   savedChatTopFixedRoomList.add(roomKey);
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
     * Loads up to 1000 rooms for smsDN, newest last_update_time first. It adds rooms not yet in
     * the map and prunes local rooms the server no longer returns. Rooms already in the map are
     * not re-parsed here; their later changes arrive through the LiveQuery UPDATE handler.
     */
    public void checkUserRoomlist() throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("SMS_ROOMS");
        query.whereEqualTo("sms_dn", smsDN);
        query.addDescendingOrder("last_update_time");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On a failed query nothing is added and nothing is pruned, so a network error
                // cannot wipe the local room list.
                if(objects == null) {
                    LogHelper.d(TAG, "getUserRoomlist objects null");
                    return;
                }

                boolean isUpdated = false;
                boolean isRemoved = false;

                // The room-creation-time map from ParseUserManager works as a filter: a server
                // room whose key is absent from it is skipped here. parsingRoomInfo reads the
                // room's created time from this same map.
                HashMap<String, Long> hashMap = ParseUserManager.getInstance().getSmsRoomCreateHashMap();
                for(ParseObject object : objects) {
                   String roomKey = object.getString("room_id");

                   if(roomKey != null) {
                       // Both conditions are needed. The first restricts the load to rooms with a
                       // known creation time, and the second keeps an entry already updated by
                       // LiveQuery from being overwritten by this older query result.
                       if(hashMap.containsKey(roomKey) && !savedRoomInfoMap.containsKey(roomKey)) {
                           try {
                               RoomListInfo info = new RoomListInfo();
                               boolean istrue = parsingRoomInfo(object, info);
                               if(istrue) {
                                   isUpdated = true;

                                   savedRoomInfoMap.put(roomKey, info);
                               }
                           } catch (Exception e1) {
                               LogHelper.e(TAG, "error getUserRoomlist " + roomKey + " , " + e1.getMessage());
                           }
                        }
                   }
                }

                // Listeners hear about additions once per load, however many rooms were added.
                if(isUpdated) {
                    if (smsRoomAddAndRemoveCallback != null) smsRoomAddAndRemoveCallback.notifyRoomAdded("new room");
                    CommUtil.sendQuickMenuBadgeCntUpateBR(context, "sms");
                }

                //들어오면서 체크를 한다. RoomKey
                //local 리스트를 돌면서 내려온 roomKey value 와 일치하는것이 없는것은 쓰레기로 처리가 됩니다.
                //잔재가남아 있으니 삭제 해야 함..
                ArrayList<String> removeList = new ArrayList<>();
                // Every local key missing from this result set is queued for removal. That
                // includes entries added through addSearchRoom_in_savedRoomInfoMap if the sms_dn
                // query does not return them. Example: the map holds A and B and the server
                // returns B and C, with C in the creation-time map. C is added above, and here A
                // is queued and removed.
                for (String localRoomKey : savedRoomInfoMap.keySet()) {
                    try {
                        if (localRoomKey == null) continue;

                        boolean isFind = false;
                        for (ParseObject object : objects) {
                            String roomKey = object.getString("room_id");
                            if (roomKey != null && roomKey.equals(localRoomKey)) {
                                isFind = true;
                            }
                        }

                        if (isFind == false) {
                            //없는 키는 삭제 시킨다.
                            LogHelper.d(TAG, "remove roomKey = " + localRoomKey);
                            removeList.add(localRoomKey);
                        }
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "error checkUserRoomlist check room delete " + e.getMessage());
                    }
                }


                // Each removed room gets the same handling as a LiveQuery LEAVE/DELETE event: the
                // map entry goes, the screen listener is told, the room's folder is deleted and a
                // local broadcast is sent.
                for (String removedRoomKey : removeList) {
                    savedRoomInfoMap.remove(removedRoomKey);

                    if (smsManagerInterface != null) {
                        smsManagerInterface.notifyRoomRemoved(removedRoomKey);
                    }

                    //삭제 된 방 데이터를 삭제 시키자
                    Thread deleteThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File appRootPath = CommUtil.getAppRootPath(context);
                            ChatUtils.deleteRecursive(new File(appRootPath.getAbsolutePath() + "/" + removedRoomKey));
                        }
                    });
                    deleteThread.start();

                    //방정보를 삭제 시킨다.
                    Intent intent = new Intent("local_br_msg_room_delete");
                    intent.putExtra("PARAM1", removedRoomKey);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    isRemoved = true;
                }

                if(isRemoved) {
                    if (smsRoomAddAndRemoveCallback != null) smsRoomAddAndRemoveCallback.notifyRoomDeleted("deleted room");
                    CommUtil.sendQuickMenuBadgeCntUpateBR(context, "sms");
                }

                // Recomputed after every load, even one with no changes, so the badge matches the
                // map.
                showMyUnreadCntIconBadge();
            }
        });
    }

    /**
     * Fills info from a Parse room row and returns false only when reading room_id throws. Every
     * other field falls back to a default: active "N", empty last message, type "text", current
     * UTC time for a missing update time, "unknown" room type, empty rep number.
     */
    private boolean parsingRoomInfo(ParseObject object, RoomListInfo info) {
        boolean isSuccess = false;

        String roomKey = "";

          try {
              roomKey = object.getString("room_id");
              info.setRoom_key(roomKey);
              isSuccess = true;
          } catch (Exception e) {
              //Room_id 정보가 없는 경우에만 비정상 데이터로 간주 하도록 합니다.
              isSuccess = false;
          }

          if(isSuccess == false) return false;

          try {
              String active = object.getString("active");
              info.setRoomActive(active);
          } catch (Exception e) {
              info.setRoomActive("N");
          }

          try {
              String message = object.getString("last_update_msg");
              info.setLast_update_msg(message);
          } catch (Exception e) {
              info.setLast_update_msg("");
          }

          try {
              String message_type = object.getString("last_update_msg_type");
              info.setLastUpdateMsgtype(message_type);
          } catch (Exception e) {
              info.setLastUpdateMsgtype("text");
          }

          long lastUpdateTime;
          try {
              lastUpdateTime = object.getLong("last_update_time");
          } catch (Exception e) {
             //시간값이 없으면 현재 UTC 시간으로 대체한다.
             lastUpdateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
          }

          // Both forms are stored: the raw UTC milliseconds and a local-time display string
          // produced by CommUtil.convertUTCtoLocalTime.
          String lastUpdateDate =  CommUtil.convertUTCtoLocalTime(lastUpdateTime, 4);

          info.setLast_upate_time_long(lastUpdateTime);
          info.setLast_update_time(lastUpdateDate);

          try {
              // "members" maps each member id to that member's unread count. For example,
              // {"A":2,"B":5} with smsDN "B" yields two members and sets my unread count to 5. A
              // member whose value is not an int keeps a count of 0. If "members" cannot be read
              // at all, the error is logged and the room keeps no member entries.
              JSONObject membersObject = object.getJSONObject("members");

              info.clearMembers();

              //멤버 리스트를 돌면서 정보를 획득한다.
              Iterator<String> membersIdList = membersObject.keys();
              while (membersIdList.hasNext()) {
                  String memberId = membersIdList.next();

                  ChattingMemberInfo memberInfo = new ChattingMemberInfo();
                  memberInfo.userid = memberId;

                  int unreadCnt = 0;
                  try {
                      unreadCnt = membersObject.getInt(memberId);
                  } catch (Exception e) {
                      LogHelper.e(TAG, "error member getInt " + e.getMessage());
                  }

                  memberInfo.msg_cnt = unreadCnt;

                  //자신의 읽지 않은 메세지 건수는 따로 저장한다.
                  if (memberId.equals(smsDN)) {
                      info.setMyUnreadMsgCnt(unreadCnt);
                  }

                  String userName;
                  // Shows the contact name for the number when one is known, otherwise the raw id.
                  userName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(memberInfo.userid);
                  if(userName == null) userName = memberInfo.userid;

                  memberInfo.username = userName;
                  memberInfo.grade = "";

                  info.addMember(memberInfo);
              }
          } catch (Exception e) {
              LogHelper.e(TAG, "error parsingRoomInfo members = " + e.getMessage());
          }


          try  {
              String roomType = object.getString("room_type");
              info.setRoomType(roomType);
          } catch (Exception e) {
              info.setRoomType("unknown");
          }


          long roomCreatedTime;
          try {
              // For a key missing from the creation-time map, get returns null and unboxing it
              // into the long throws NullPointerException. The catch then uses the current UTC
              // time as the room's creation time.
              roomCreatedTime = ParseUserManager.getInstance().getSmsRoomCreateHashMap().get(object.getString("room_id"));
          } catch (Exception e) {
              LogHelper.e(TAG, "room createTime fail.. " + e.getMessage());
              roomCreatedTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
          }

          info.setCreatedRoomTime(roomCreatedTime);

          try {
              String rep_number = object.getString("rep_number");
              if (rep_number == null) {
                  rep_number = "";
              }

              info.setRepNumber(rep_number);
          } catch (Exception e) {
              info.setRepNumber("");
          }

          // Marks the room as pinned only if the pinned list already holds its key at parse time.
          // The UI getters reset this flag from the pinned list anyway.
          if(savedChatTopFixedRoomList.contains(info.getRoom_key())) {
              info.setTopFixedRoom(true);
          }

        return true;
    }

    /**
     * Same field mapping as the ParseObject version, for room data arriving as JSON. org.json
     * getString throws when room_id is absent, which is the only path to false. This variant does
     * not set the top-fixed flag.
     */
    public boolean parsingRoomInfo(JSONObject object, RoomListInfo info) {

          try {
              String roomKey = object.getString("room_id");
              info.setRoom_key(roomKey);
          } catch (Exception e) {
              //Room_id 정보가 없는 경우에만 비정상 데이터로 간주 하도록 합니다.
              return false;
          }

          try {
              String active = object.getString("active");
              info.setRoomActive(active);
          } catch (Exception e) {
              info.setRoomActive("N");
          }

          try {
              String message = object.getString("last_update_msg");
              info.setLast_update_msg(message);
          } catch (Exception e) {
              info.setLast_update_msg("");
          }

          try {
              String message_type = object.getString("last_update_msg_type");
              info.setLastUpdateMsgtype(message_type);
          } catch (Exception e) {
              info.setLastUpdateMsgtype("text");
          }

          long lastUpdateTime;
          try {
              lastUpdateTime = object.getLong("last_update_time");
          } catch (Exception e) {
              //시간값이 없으면 현재 UTC 시간으로 대체한다.
              lastUpdateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
          }

          String lastUpdateDate =  CommUtil.convertUTCtoLocalTime(lastUpdateTime, 4);

          info.setLast_upate_time_long(lastUpdateTime);
          info.setLast_update_time(lastUpdateDate);

          try {
              JSONObject membersObject = object.getJSONObject("members");

              info.clearMembers();

              //멤버 리스트를 돌면서 정보를 획득한다.
              Iterator<String> membersIdList = membersObject.keys();
              while (membersIdList.hasNext()) {
                  String memberId = membersIdList.next();

                  ChattingMemberInfo memberInfo = new ChattingMemberInfo();
                  memberInfo.userid = memberId;

                  int unreadCnt = 0;
                  try {
                      unreadCnt = membersObject.getInt(memberId);
                  } catch (Exception e) {
                      LogHelper.e(TAG, "error member getInt " + e.getMessage());
                  }

                  memberInfo.msg_cnt = unreadCnt;

                  //자신의 읽지 않은 메세지 건수는 따로 저장한다.
                  if (memberId.equals(smsDN)) {
                      info.setMyUnreadMsgCnt(unreadCnt);
                  }

                  String userName;
                  userName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(memberInfo.userid);
                  if(userName == null) userName = memberInfo.userid;

                  memberInfo.username = userName;
                  memberInfo.grade = "";

                  info.addMember(memberInfo);
              }
          } catch (Exception e) {
              LogHelper.e(TAG, "error parsingRoomInfo members = " + e.getMessage());
          }


          try  {
              String roomType = object.getString("room_type");
              info.setRoomType(roomType);
          } catch (Exception e) {
              info.setRoomType("unknown");
          }


          long roomCreatedTime;
          try {
              roomCreatedTime = ParseUserManager.getInstance().getSmsRoomCreateHashMap().get(object.getString("room_id"));
          } catch (Exception e) {
              LogHelper.e(TAG, "room createTime fail.. " + e.getMessage());
              // With no known creation time, the room is dated 10000 ms before its last update.
              // For example, a last update of 1,700,000,000,000 gives 1,699,999,990,000, so the
              // creation time stays below the update time.
              roomCreatedTime = lastUpdateTime - 10000;
          }

          info.setCreatedRoomTime(roomCreatedTime);

          try {
              String rep_number = object.getString("rep_number");
              if (rep_number == null) {
                  rep_number = "";
              }

              info.setRepNumber(rep_number);
          } catch (Exception e) {
              info.setRepNumber("");
          }

        return true;
    }

    /**
     * Does nothing until subscribe_sms_dn has stored a query. Errors from the LiveQuery client are
     * logged rather than thrown, so closeParse cannot fail.
     */
    private void unSubscribeAllRooms() {
        LogHelper.d(TAG, "unSubscribeAllRooms");
        try {
            if (roomSubscribeQuery != null) {
                ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(roomSubscribeQuery);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error unSubscribeAllRooms " + e.getMessage());
        }
    }

    /**
     * Subscribes to SMS_ROOMS rows whose sms_dn matches this user and applies each event to
     * savedRoomInfoMap. Calling it again replaces roomSubscribeQuery, so only the newest
     * subscription is cancelled by closeParse.
     */
    public void subscribe_sms_dn() {
        LogHelper.e(TAG, "subscribe_sms_dn " + smsDN);

        roomSubscribeQuery = ParseQuery.getQuery("SMS_ROOMS");
        roomSubscribeQuery.whereEqualTo("sms_dn", smsDN);

        SubscriptionHandling<ParseObject> subscriptionHandling = ParseUserManager.getInstance().getParseLiveQueryClient().subscribe(roomSubscribeQuery);
        subscriptionHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, ParseObject object) {
               String roomKey = object.getString("room_id");

               LogHelper.d(TAG, "onRoomEvent = " + event + " , roomKey = " + roomKey);

               // UPDATE rebuilds the room from scratch and replaces the map entry, so unread
               // counts and the last message follow the server. Rooms without a known creation
               // time are ignored here.
               if(event == SubscriptionHandling.Event.UPDATE) {
                    //생성 시간이 등록된 방만 업데이트 한다.
                       if(ParseUserManager.getInstance().getSmsRoomCreateHashMap().containsKey(roomKey)) {
                            RoomListInfo info = new RoomListInfo();
                            boolean istrue = parsingRoomInfo(object, info);
                            if(istrue) {
                                savedRoomInfoMap.put(roomKey, info);

                                    showMyUnreadCntIconBadge();
                                    //리스트뷰 읽은 메세지 건수를 업데이트 시킨다.
                                    if (smsRoomUpdatedCallback != null) {
                                        smsRoomUpdatedCallback.notifyRoomUpdated(roomKey);
                                    }

                                    CommUtil.sendQuickMenuBadgeCntUpateBR(context, "sms");
                            }
                       }
                  } else if(event == SubscriptionHandling.Event.ENTER
                          || event == SubscriptionHandling.Event.CREATE) {
                       RoomListInfo info = new RoomListInfo();
                       boolean istrue = parsingRoomInfo(object, info);
                       if(istrue) {
                           savedRoomInfoMap.put(roomKey, info);
                           showMyUnreadCntIconBadge();
                           //신규 방 상태를 UI 콜백을 통해서 알려줌.
                           if(smsRoomAddAndRemoveCallback != null) {
                               smsRoomAddAndRemoveCallback.notifyRoomAdded("new room");
                           }
                           CommUtil.sendQuickMenuBadgeCntUpateBR(context, "sms");
                       }

                  } else if(event == SubscriptionHandling.Event.LEAVE
                          || event == SubscriptionHandling.Event.DELETE) {
                      savedRoomInfoMap.remove(roomKey);

                      if(smsManagerInterface != null) {
                          smsManagerInterface.notifyRoomRemoved(roomKey);
                      }

                      if(smsRoomAddAndRemoveCallback != null) {
                          smsRoomAddAndRemoveCallback.notifyRoomDeleted("deleted room");
                      }

                      //삭제 된 방 데이터를 삭제 시키자
                      Thread deleteThread = new Thread(new Runnable() {
                          @Override
                          public void run() {
                              File appRootPath = CommUtil.getAppRootPath(context);
                              ChatUtils.deleteRecursive(new File(appRootPath.getAbsolutePath() + "/" + roomKey));
                          }
                      });
                      deleteThread.start();

                      //방정보를 삭제 시킨다.
                      Intent intent = new Intent("local_br_msg_room_delete");
                      intent.putExtra("PARAM1", roomKey);
                      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                      showMyUnreadCntIconBadge();
                  } else {
                    LogHelper.e(TAG, "un known event : " + event);
                  }
            }
        });
    }


    /**
     * Sums my unread count over every room in the map and pushes it to the app badge through
     * CommUtil. For example, rooms with 2, 0 and 3 give 5. When Parse SMS is not supported, it
     * returns 0 and leaves the badge alone.
     */
    public int showMyUnreadCntIconBadge() {
        boolean isSupport = MainMenu2.isSupportParseSms(context);
        if (!isSupport) {
            return 0;
        }

          int unReadTotalCnt = 0;
          for (Map.Entry<String, RoomListInfo> entry : savedRoomInfoMap.entrySet()) {
              unReadTotalCnt = unReadTotalCnt + entry.getValue().getMyUnreadMsgCnt();
          }

          CommUtil.addUnreadSmsCnt(context, unReadTotalCnt);

        return unReadTotalCnt;
    }


    //리스트 뷰에서 CRM User 정보를 일괄적으로 가져오기 위해서 사용되고 있습니다.
    public void getCRMUserNameForSmsRoom(final List<String> searchList) {
        if(searchList.size() == 0) return;

        final String members = CommUtil.joinStr(",", searchList);
        LogHelper.d(TAG, "getCRMUserNameForSmsRoom START searchList size = " + searchList.size());

        ConsultTalkRoomManager.requestGetCRMUserNameForMobile(context, members);
    }

    /**
     * With isTopFixedList true, pinned rooms are left out because getUITopFixedRoomList shows them
     * separately; with false, every room is listed. Pinned flags are reset on every call. Rooms
     * are sorted by RoomListInfo's own ordering.
     */
    public ArrayList<RoomListInfo> getUIRoomList(boolean isTopFixedList) {
        roomListInfos.clear();

        List<String> searchList = new ArrayList<>();
        for(Map.Entry<String, RoomListInfo> entry : savedRoomInfoMap.entrySet()) {
            RoomListInfo info = entry.getValue();

            if(savedChatTopFixedRoomList.contains(info.getRoom_key())) {
                info.setTopFixedRoom(true);
                if(isTopFixedList) continue;
            } else {
                info.setTopFixedRoom(false);
            }

            roomListInfos.add(info);

            //최대 100개 까지 멤버 정보를 가져와서 ui 를 update 해준다.
            if(searchList.size() < 100) {
                searchList.add(info.getMembersIDToStringExceptMe(smsDN));
            }
        }

        Collections.sort(roomListInfos);

        if(searchList.size() > 0) {
            getCRMUserNameForSmsRoom(searchList);
        }

        return roomListInfos;
    }

    /**
     * Returns pinned rooms in pin order, newest pin first. A pinned key with no loaded room is
     * skipped, so the result can be shorter than the pinned list.
     */
    public ArrayList<RoomListInfo> getUITopFixedRoomList() {
        fixedRoomListInfos.clear();

        for(String roomKey : savedChatTopFixedRoomList) {
            RoomListInfo info = savedRoomInfoMap.get(roomKey);
            if(info != null) {
                info.setTopFixedRoom(true);
                fixedRoomListInfos.add(info);
            }
        }

        return fixedRoomListInfos;
    }

    /**
     * Returns -1 if the room is already pinned and -2 if three rooms are pinned; both leave state
     * untouched. Otherwise it pins the room at the front and saves the list. It then returns 1, or
     * -3 when the room is not in the map; that room stays pinned and saved anyway.
     */
    public int setTopFixedRoom(final String roomKey) {
        int result = 0;
        if(savedChatTopFixedRoomList.contains(roomKey)) {
            LogHelper.d(TAG, "already top fixed room = " + roomKey);
            return -1;
        }

        if(savedChatTopFixedRoomList.size() >= 3) {
            return -2;
        }

        savedChatTopFixedRoomList.add(0, roomKey);
        String value = CommUtil.joinStr(",", savedChatTopFixedRoomList);
        SharedPreferenceManager.setTopFixedSmsRoomList(context, value);

        RoomListInfo info = savedRoomInfoMap.get(roomKey);
        if(info != null) {
            info.setTopFixedRoom(true);
            result = 1;
        } else {
            result = -3;
        }

        return result;
    }

    /**
     * Returns -1 when the key is not pinned. Otherwise it removes the key, saves the remaining
     * list or "" when none remain, and returns 1, or -3 if the room is not loaded.
     */
    public int unSetTopFixedRoom(final String roomKey) {
        int result = 0;
        if(savedChatTopFixedRoomList.contains(roomKey) == false) {
            return -1;
        }

        savedChatTopFixedRoomList.remove(roomKey);
        if(savedChatTopFixedRoomList.size() == 0) {
            SharedPreferenceManager.setTopFixedSmsRoomList(context, "");
        } else {
            String value = CommUtil.joinStr(",", savedChatTopFixedRoomList);
            SharedPreferenceManager.setTopFixedSmsRoomList(context, value);
        }

        RoomListInfo info = savedRoomInfoMap.get(roomKey);
        if(info != null) {
            info.setTopFixedRoom(false);
            result = 1;
        } else {
            result = -3;
        }

        return  result;
    }

    /**
     * Lists all rooms, pinned or not, without touching pinned flags and without the name lookup
     * that the boolean overload sends. It shares roomListInfos with that overload.
     */
    public ArrayList<RoomListInfo> getUIRoomList() {
        roomListInfos.clear();

        for(Map.Entry<String, RoomListInfo> entry : savedRoomInfoMap.entrySet()) {
            roomListInfos.add(entry.getValue());
        }

        Collections.sort(roomListInfos);

        return roomListInfos;
    }

    public int getRoomCount() {
        return savedRoomInfoMap.size();
    }

       public RoomListInfo getChatRoomInfo(String _roomKey) {
            return savedRoomInfoMap.get(_roomKey);
       }

       /**
        * For a room not in the map it returns the current time. If reading the stored room throws,
        * it returns 0. searchSmsWord sends this value as transaction_time.
        */
       public long getRoomCreateTime(String roomKey) {
          long roomCreateTime = 0;

          try {
               if(savedRoomInfoMap.containsKey(roomKey)) {
                    roomCreateTime = savedRoomInfoMap.get(roomKey).getCreatedRoomTime();
               } else {
                   LogHelper.e(TAG, "<<<<<< getRoomCreateTime is no room >>>>>> = " + roomKey);
                   roomCreateTime = System.currentTimeMillis();
               }
          } catch (Exception e) {
               LogHelper.e(TAG, "error getRoomCreateTime " + e.getMessage());
          }

          return roomCreateTime;
       }

       /**
        * Opens ParseSmsActivity for a loaded room. It refuses a room whose type is null or the
        * literal string "null", since the activity receives the type as an extra.
        * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity Context.
        */
       public void startExistedSMSActivity(String _roomKey) {
            RoomListInfo info = savedRoomInfoMap.get(_roomKey);
            if(info == null) {
                 LogHelper.e(TAG, "startExistedSMSActivity roomKey error " + _roomKey);
                 return;
            }

            if(info.getRoom_type() == null
                    || (info.getRoom_type() != null && info.getRoom_type().equalsIgnoreCase("null"))) {
                 LogHelper.e(TAG, "startExistedSMSActivity getRoom_type error " + _roomKey);
                 return;
            }

            LogHelper.d(TAG, "startExistedSMSActivity roomKey = " + _roomKey);
            Intent intent = new Intent(context, ParseSmsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("roomKey", _roomKey);
            intent.putExtra("roomType", info.getRoom_type());
            intent.putExtra("isRoomCreated", false);
            context.startActivity(intent);
       }

      /**
       * Despite the name, this only checks that the room key is present in the map.
       */
      public boolean checkAllExistedPropertiesRoom(String _chatRoomKey) {
            boolean isOK = true;

            try {
                RoomListInfo roomListInfo = savedRoomInfoMap.get(_chatRoomKey);
                if(roomListInfo == null) {
                    LogHelper.d(TAG, _chatRoomKey + " roomListInfo is null in checkAllExistedPropertiesRoom");
                    isOK = false;
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error checkAllExistedPropertiesRoom " + e.getMessage());
                isOK = false;
            }

            return isOK;
      }

      public boolean checkExistedSmsRoom(String roomKey) {
            return savedRoomInfoMap.containsKey(roomKey);
      }

    /**
     * Cancels the LiveQuery subscription only. The room map and the pinned list keep their
     * contents.
     */
    public void closeParse() {
        LogHelper.d(TAG, "closeParse");
        unSubscribeAllRooms();
    }

    /**
     * Routes a send failure to the screen listener. The callbacks in the send methods below pass
     * the message's client key, a command code per send type, and either the server's code or -2
     * for transport and parse failures.
     */
    public void errorHandler(String clientKey, int command, int errorCode, String subCommand) {
        if (smsManagerInterface != null) {
            smsManagerInterface.notifyMessageSendFail(clientKey, command, errorCode, subCommand);
        }
    }

       /**
        * 메세지 KEY 생성.
        */
       public String makeClientMsgKey() {
            // Builds a key as smsDN + "_a_" + the current UTC time; for example, dn "X" at time T
            // gives "X_a_T". The same key goes into the request and into the preview, which lets a
            // later send failure be matched to the previewed message.
            String userId = smsDN;

            String msgRandomID = userId + "_a_" + CommUtil.getCurrentUTCTime();

            return msgRandomID;
       }

      /**
       * If smsDN was empty, it is reloaded from the local database's user_sip_id and kept in the
       * field. Every later request then uses that value.
       */
      public String makeSmsSingleRoomKey(ChattingMemberInfo _chatterInfo) {
           if (smsDN.isEmpty()) {
                LogHelper.d(TAG, "makeSmsSingleRoomKey mySMSDN is empty");
                smsDN = DBManager.getInstance(context).selectUserInfo().user_sip_id;
           }

           final ChattingMemberInfo mine = new ChattingMemberInfo(smsDN, 0L, "", "");
           ArrayList<ChattingMemberInfo> joinMembers = new ArrayList<>();
           joinMembers.add(mine);
           joinMembers.add(_chatterInfo);

           // Sorting the two members puts their ids in a fixed order, so the key is "first_second"
           // whichever member is passed in.
           Collections.sort(joinMembers);

           String roomKey = joinMembers.get(0).userid + "_" + joinMembers.get(1).userid;
           LogHelper.e(TAG, "makeSingleRoomKey roomKey = " + roomKey);

           return roomKey;
      }

    //신규 메세지 UI 프리뷰 용으로 사용 합니다.
    private ChatMessagesInfo sms_makePreMMSUIMessage(final String _roomKey,
                                                                 final String _clientKey,
                                                                 final String _message,
                                                                 final String _msgType,
                                                                 final String _toMembers,
                                                                 ArrayList<WorkingMessage> messages) {
        ChatMessagesInfo preMessageInfo = new ChatMessagesInfo();

        try {
            preMessageInfo.setRoom_key(_roomKey);
            preMessageInfo.setMessage_key(_clientKey);
            preMessageInfo.setClient_key(_clientKey);
            preMessageInfo.setFrom_user(smsDN);
            preMessageInfo.setChat_sender_full_name(smsDN, "");
            preMessageInfo.setMessage(_message);
            preMessageInfo.setMessage_type(_msgType);
            preMessageInfo.setTransaction_time(CommUtil.getCurrentUTCTime());
            preMessageInfo.setIs_me(1);

            int receivers = 0;
            // Counts recipients as comma tokens. StringTokenizer skips empty tokens, so "a,b,c"
            // gives 3, "a,,b" gives 2 and "" gives 0.
            StringTokenizer st = new StringTokenizer(_toMembers, ",");
            while (st.hasMoreElements()) {
                String member = (String) st.nextElement();
                receivers++;
            }

            preMessageInfo.setMyUnreadMsgCnt(1);
            preMessageInfo.setOpperUserUnReadCnt(receivers);

            preMessageInfo.setFirebaseOK(false);

            ArrayList<ChatMessagesInfo.MMSAttachInfo> informationArrayList = new ArrayList<>();
            for (int i = 0; i < messages.size(); i++) {
                WorkingMessage messageObject = messages.get(i);

                ChatMessagesInfo.MMSAttachInfo attachInfo = new ChatMessagesInfo.MMSAttachInfo();
                attachInfo.origin_name = messageObject.mOriginFileName;
                attachInfo.upload_path = ServerAddress.MMS_UPLOAD_URL + messageObject.mNewDesFileName;

                String attachType = "unKnown";
                // Maps the attachment type code to the label the server uses: 1 image, 2 video, 3
                // audio. Any other code becomes "unKnown". The send methods use the same mapping
                // for their JSON.
                switch (messageObject.mAttachmentType) {
                    case 3:
                        attachType = "audio";
                        break;
                    case 2:
                        attachType = "video";
                        break;
                    case 1:
                        attachType = "image";
                        break;
                }

                attachInfo.type = attachType;
                informationArrayList.add(attachInfo);
            }

            preMessageInfo.setMmsAttachInfos(informationArrayList);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error makePreUIMessage = " + e.getMessage());
            preMessageInfo = null;
        }

        return preMessageInfo;
    }

    //신규 메세지 UI 프리뷰 용으로 사용 합니다.
    private ChatMessagesInfo sms_makePreUIMessage(final String _roomKey,
                                                              final String _clientKey,
                                                              final String _message,
                                                              final String _msgType,
                                                              final String _toMembers,
                                                              final String sendNumber) {
        ChatMessagesInfo preMessageInfo = new ChatMessagesInfo();

        try {
            preMessageInfo.setRoom_key(_roomKey);
            preMessageInfo.setMessage_key(_clientKey);
            preMessageInfo.setClient_key(_clientKey);
            preMessageInfo.setFrom_user(smsDN);
            preMessageInfo.setChat_sender_full_name(smsDN, "");
            preMessageInfo.setMessage(_message);
            preMessageInfo.setMessage_type(_msgType);
            preMessageInfo.setTransaction_time(CommUtil.getCurrentUTCTime());
            preMessageInfo.setIs_me(1);

            int receivers = 0;
            StringTokenizer st = new StringTokenizer(_toMembers, ",");
            while (st.hasMoreElements()) {
                String member = (String) st.nextElement();
                receivers++;
            }

            preMessageInfo.setMyUnreadMsgCnt(1);
            preMessageInfo.setOpperUserUnReadCnt(receivers);

            preMessageInfo.setFirebaseOK(false);

            preMessageInfo.setSmsChangedSendNumber(sendNumber);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error makePreUIMessage = " + e.getMessage());
            preMessageInfo = null;
        }

        return preMessageInfo;
    }



      /**
       * Zeroes my unread count in the local map before the request, without waiting for its
       * result. The request is sent with no result callback. The badge is not recomputed here;
       * that happens on the next UPDATE event for this room.
       */
      public void confirmMsg(String _roomKey) {
          JSONObject object = new JSONObject();
          try {
               object.put("from_user", smsDN);
               object.put("room_id", _roomKey);
               object.put("counter", 0);
               final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
               object.put("oauth_token", oauth_token);
          } catch (JSONException e) {
               e.printStackTrace();
               return;
          }

          if(savedRoomInfoMap.get(_roomKey) != null) {
              savedRoomInfoMap.get(_roomKey).setMyUnreadMsgCnt(0);
          }

          VolleyHttpRequest serverRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONFIRM_SMS_MSG, object);
          serverRequest.request(null);
     }


       /**
        * Sends every member id, including mine if present, as one comma list; for example, ids a,
        * b, c give "a,b,c". Only a code of 200 counts as success, and then the response's "key" is
        * the new room key. Any other code, a bad body or a transport error reports false with "".
        */
       public void execCreateMultiSmsRoom(ArrayList<ChattingMemberInfo> _members) {
            StringBuilder memberBuilder = new StringBuilder(_members.size());
            for (int i = 0; i < _members.size(); i++) {
                 memberBuilder.append(_members.get(i).userid).append(",");
            }

            int length = memberBuilder.length();
            // Removes the trailing comma left by the append loop. An empty member list leaves an
            // empty string.
            if (length != 0) {
                 memberBuilder.deleteCharAt(length - 1);
            }

            String members = memberBuilder.toString();
            LogHelper.d(TAG, "execCreateMultiSmsRoom = " + members);

            JSONObject object = new JSONObject();
            try {
                 object.put("from_user", smsDN);
                 object.put("members", members);
                 object.put("room_type", "multiple");
                 final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
                 object.put("oauth_token", oauth_token);
            } catch (Exception e) {
                 return;
            }

            VolleyHttpRequest json = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CREATE_MULTI_SMS_ROOM, object);
            json.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                 @Override
                 public void notifyResult(String result) {
                     try {
                         JSONObject resultObject = new JSONObject(result);
                         LogHelper.d(TAG, "execCreateMultiSmsRoom " + resultObject.toString(2));
                         boolean isSuccess = false;
                         String roomKey = "";

                         int code = resultObject.getInt("code");
                         if (code == 200) {
                             isSuccess = true;
                             //방 고유번호가 리턴됩니다.
                             roomKey = resultObject.getString("key");
                         }

                         if (smsManagerInterface != null) {
                             smsManagerInterface.notifyCreatedNewRoom(isSuccess, roomKey);
                         }
                     } catch (Exception e) {
                         LogHelper.d(TAG, "error execCreateMultiSmsRoom " + e.getMessage());
                         if (smsManagerInterface != null) {
                             smsManagerInterface.notifyCreatedNewRoom(false, "");
                         }
                     }
                 }

                 @Override
                 public void notifyErrorResult() {
                     if (smsManagerInterface != null) {
                         smsManagerInterface.notifyCreatedNewRoom(false, "");
                     }
                 }
            });
      }

      /**
       * Sends a text to every member except me; my own number is skipped with a case-insensitive
       * match. The preview is pushed right after the request is queued, not after it succeeds. A
       * later failure arrives through errorHandler with the same client key.
       */
      public void sendSmsMultipleMessage(final String _roomKey,
                                                      final String _message,
                                                      final String _msgType,
                                                      final ArrayList<ChattingMemberInfo> _members,
                                                      final String callbackNumber) {
        StringBuilder memberBuilder = new StringBuilder(_members.size());
        for (int i = 0; i < _members.size(); i++) {
            if (!_members.get(i).userid.equalsIgnoreCase(smsDN))
                memberBuilder.append(_members.get(i).userid).append(",");
        }

        int length = memberBuilder.length();
        if (length != 0) {
            memberBuilder.deleteCharAt(length - 1);
        }

        String members = memberBuilder.toString();
        LogHelper.d(TAG, "sendSmsMultipleMessage  = " + members);

        final String payment_type = DBManager.getInstance(context).selectUserInfo().payment_type;
        final String client_key = makeClientMsgKey();
        final String registeredNumber = SharedPreferenceManager.getSmsChangedSendNumber(context);

        String senderNumber;
        JSONObject object = new JSONObject();
        try {
            object.put("from_user", smsDN);
            object.put("from_name", smsDN);
            object.put("room_id", _roomKey);
            object.put("to_user", members);
            object.put("msg_type", _msgType);
            object.put("user_type", payment_type);
            object.put("msg", _message);
            object.put("client_key", client_key);

            final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
            object.put("oauth_token", oauth_token);

            final String device_type = "android";
            object.put("device_type", device_type);

            // Sender number priority: a non-empty callbackNumber wins; otherwise a registered
            // number other than "Default" or empty; otherwise smsDN. For example, a registered
            // "0200" with no callbackNumber sends from "0200".
            if (registeredNumber.equalsIgnoreCase("Default") || registeredNumber.isEmpty()) {
                senderNumber = smsDN;
            } else {
                senderNumber = registeredNumber;
            }

            if(callbackNumber != null && !callbackNumber.isEmpty()) {
                senderNumber = callbackNumber;
            }

            object.put("callback_no", senderNumber);
        } catch (Exception e) {
            return;
        }

        VolleyHttpRequest json = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_SMS_MULTIPLE_MSG, object);
        json.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObject = new JSONObject(result);

                    int code = resultObject.getInt("code");
                    // Only a code other than 200 counts as a failure. A 200 produces no callback,
                    // and the preview stays as shown.
                    if (code != 200) {
                        try {
                            LogHelper.e(TAG, "fail sendSmsMultipleMessage " + resultObject.toString(2));
                        } catch (Exception e1) {
                        }

                        errorHandler(client_key, 2103, code, null);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error sendSmsMultipleMessage " + e.getMessage());

                    errorHandler(client_key, 2103, -2, null);
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(client_key, 2103, -2, null);
            }
        });

        if (smsManagerInterface != null) {
            ChatMessagesInfo preMessageInfo = sms_makePreUIMessage(_roomKey,
                    client_key,
                    _message,
                    _msgType,
                    members,
                    senderNumber);

            smsManagerInterface.notifyPreUIUpdate(preMessageInfo);
        }
    }

    /**
     * MMS version of sendSmsMultipleMessage. Besides the text fields, it adds one JSON object per
     * attachment. Unlike the SMS senders, an exception while building the JSON is only logged, and
     * the request below still goes out with whatever fields had been added.
     */
    public void sendMmsMultipleMessage(final String _roomKey,
                                                     final String _message,
                                                     final String _msgType,
                                                     final ArrayList<ChattingMemberInfo> _members,
                                                     final ArrayList<WorkingMessage> _workingMessages,
                                                     final String callbackNumber) {
        final String client_key = makeClientMsgKey();
        final String payment_type = DBManager.getInstance(context).selectUserInfo().payment_type;

        StringBuilder memberBuilder = new StringBuilder(_members.size());
        for (int i = 0; i < _members.size(); i++) {
            if (!_members.get(i).userid.equalsIgnoreCase(smsDN))
                memberBuilder.append(_members.get(i).userid).append(",");
        }

        int length = memberBuilder.length();
        if (length != 0) {
            memberBuilder.deleteCharAt(length - 1);
        }

        String members = memberBuilder.toString();
        LogHelper.d(TAG, "sendSmsMultipleMessage  = " + members);

        JSONObject object = new JSONObject();
        try {
            object.put("from_user", smsDN);
            object.put("from_name", smsDN);
            object.put("room_id", _roomKey);
            object.put("to_user", members);
            object.put("msg_type", _msgType);
            object.put("user_type", payment_type);
            object.put("msg", _message);
            object.put("client_key", client_key);

            final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
            object.put("oauth_token", oauth_token);

            final String device_type = "android";
            object.put("device_type", device_type);

            final String registeredNumber = SharedPreferenceManager.getSmsChangedSendNumber(context);

            String senderNumber;
            if (registeredNumber.equalsIgnoreCase("Default") || registeredNumber.isEmpty()) {
                senderNumber = smsDN;
            } else {
                senderNumber = registeredNumber;
            }

            if(callbackNumber != null && !callbackNumber.isEmpty()) {
                senderNumber = callbackNumber;
            }

            object.put("callback_no", senderNumber);

            // Attachments are keyed one-based: the first becomes "attach1", the second "attach2",
            // and so on. Each carries the original name, the upload URL, the stored file name and
            // its type label.
            for (int i = 0; i < _workingMessages.size(); i++) {
                WorkingMessage messageObject = _workingMessages.get(i);

                //image : 이미지
                //audio : 보이스메세지
                //video : 동영상
                JSONObject file = new JSONObject();
                file.put("origin_name", messageObject.mOriginFileName);
                file.put("upload_path", ServerAddress.MMS_UPLOAD_URL + messageObject.mNewDesFileName);
                file.put("upload_file", messageObject.mNewDesFileName);

                String attachType = "unKnown";
                switch (messageObject.mAttachmentType) {
                    case 3:
                        attachType = "audio";
                        break;
                    case 2:
                        attachType = "video";
                        break;
                    case 1:
                        attachType = "image";
                        break;
                }

                file.put("type", attachType);
                object.put("attach" + (i + 1), file);
            }

            // The logged copy is rebuilt from the JSON text with oauth_token removed, so the token
            // is not written to the log. The object that is sent still includes it.
            JSONObject logObject = new JSONObject(object.toString());
            logObject.remove("oauth_token");
            LogHelper.e(TAG, "sendSmsMultipleMessage " + logObject.toString(2));
        } catch (Exception e) {
            LogHelper.e(TAG, "Error sendMmsMultipleMessage " + e.getMessage());
        }

        VolleyHttpRequest json = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MMS_MULTI_MSG, object);
        json.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObject = new JSONObject(result);
                    int code = resultObject.getInt("code");
                    if (code != 200) {
                        try {
                            LogHelper.e(TAG, "fail sendMmsMultipleMessage " + resultObject.toString(2));
                        } catch (Exception e1) {
                        }

                        errorHandler(client_key, 2105, code, null);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error sendMmsMultipleMessage " + e.getMessage());

                    errorHandler(client_key, 2105, -2, null);
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(client_key, 2105, -2, null);
            }
        });

        if (smsManagerInterface != null) {
            ChatMessagesInfo preMessageInfo = sms_makePreMMSUIMessage(_roomKey,
                    client_key,
                    _message,
                    _msgType,
                    members,
                    _workingMessages);

            smsManagerInterface.notifyPreUIUpdate(preMessageInfo);
        }
    }

    /**
     * Single-recipient MMS: _toMember goes into to_user as given, with no filtering of my own
     * number. Sender number choice, attachment keys and failure reporting match the multi version,
     * with command code 2106.
     */
    public void sendMmsSingleMessage(final String _roomKey,
                                                   final String _message,
                                                   final String _msgType,
                                                   final String _toMember,
                                                   final ArrayList<WorkingMessage> _workingMessages,
                                                   final String callbackNumber) {
        final String client_key = makeClientMsgKey();
        final String payment_type = DBManager.getInstance(context).selectUserInfo().payment_type;

        JSONObject object = new JSONObject();
        try {
            object.put("from_user", smsDN);
            object.put("from_name", smsDN);
            object.put("room_id", _roomKey);
            object.put("to_user", _toMember);
            object.put("msg_type", _msgType);
            object.put("msg", _message);
            object.put("user_type", payment_type);
            object.put("client_key", client_key);

            final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
            object.put("oauth_token", oauth_token);

            final String device_type = "android";
            object.put("device_type", device_type);

            final String registeredNumber = SharedPreferenceManager.getSmsChangedSendNumber(context);

            String senderNumber;
            if (registeredNumber.equalsIgnoreCase("Default") || registeredNumber.isEmpty()) {
                senderNumber = smsDN;
            } else {
                senderNumber = registeredNumber;
            }

            if(callbackNumber != null && !callbackNumber.isEmpty()) {
                senderNumber = callbackNumber;
            }

            object.put("callback_no", senderNumber);


            for (int i = 0; i < _workingMessages.size(); i++) {
                WorkingMessage messageObject = _workingMessages.get(i);

                //image : 이미지
                //audio : 보이스메세지
                //video : 동영상
                JSONObject file = new JSONObject();
                file.put("origin_name", messageObject.mOriginFileName);
                file.put("upload_path", ServerAddress.MMS_UPLOAD_URL + messageObject.mNewDesFileName);
                file.put("upload_file", messageObject.mNewDesFileName);

                String attachType = "unKnown";
                switch (messageObject.mAttachmentType) {
                    case 3:
                        attachType = "audio";
                        break;
                    case 2:
                        attachType = "video";
                        break;
                    case 1:
                        attachType = "image";
                        break;
                }

                file.put("type", attachType);
                object.put("attach" + (i + 1), file);
            }

            JSONObject logObject = new JSONObject(object.toString());
            logObject.remove("oauth_token");
            LogHelper.e(TAG, "sendMmsSingleMessage " + logObject.toString(2));
        } catch (Exception e) {
            LogHelper.e(TAG, "Error sendMmsSingleMessage " + e.getMessage());
        }

        VolleyHttpRequest json = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MMS_SINGLE_MSG, object);
        json.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject resultObject = new JSONObject(result);
                    int code = resultObject.getInt("code");
                    if (code != 200) {
                        try {
                            LogHelper.e(TAG, "fail sendMmsSingleMessage " + resultObject.toString(2));
                        } catch (Exception e1) {
                        }

                        errorHandler(client_key, 2106, code, null);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error sendMmsSingleMessage " + e.getMessage());

                    errorHandler(client_key, 2106, -2, null);
                }
            }

            @Override
            public void notifyErrorResult() {
                errorHandler(client_key, 2106, -2, null);
            }
        });

        if (smsManagerInterface != null) {
            ChatMessagesInfo preMessageInfo = sms_makePreMMSUIMessage(_roomKey,
                    client_key,
                    _message,
                    _msgType,
                    _toMember,
                    _workingMessages);

            smsManagerInterface.notifyPreUIUpdate(preMessageInfo);
        }
    }

      /**
       * Single-recipient SMS. A JSON build failure returns early without sending or previewing.
       * Otherwise the preview follows at once, and a later failure is reported under code 2107
       * with this client key.
       */
      public void sendSmsSingleMessage(final String _roomKey, final String _message, final String _msgType, final String _toMember, final String callbackNumber) {
           String payment_type = DBManager.getInstance(context).selectUserInfo().payment_type;
           final String client_key = makeClientMsgKey();
           final String registeredNumber = SharedPreferenceManager.getSmsChangedSendNumber(context);

           String senderNumber;
           JSONObject object = new JSONObject();
           try {
                object.put("from_user", smsDN);
                object.put("from_name", smsDN);
                object.put("room_id", _roomKey);
                object.put("to_user", _toMember);
                object.put("msg_type", _msgType);
                object.put("msg", _message);
                object.put("user_type", payment_type);
                object.put("client_key", client_key);

                final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
                object.put("oauth_token", oauth_token);

                final String device_type = "android";
                object.put("device_type", device_type);

                if (registeredNumber.equalsIgnoreCase("Default") || registeredNumber.isEmpty()) {
                    senderNumber = smsDN;
                } else {
                    senderNumber = registeredNumber;
                }

                if(callbackNumber != null && !callbackNumber.isEmpty()) {
                    senderNumber = callbackNumber;
                }

                object.put("callback_no", senderNumber);
           } catch (Exception e) {
                return;
           }

           VolleyHttpRequest json = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_SMS_SINGLE_MSG, object);
           json.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                @Override
                public void notifyResult(String result) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        int code = resultObject.getInt("code");
                        if (code != 200) {
                            try {
                                LogHelper.e(TAG, "fail sendSmsSingleMessage " + resultObject.toString(2));
                            } catch (Exception e1) {
                            }

                            errorHandler(client_key, 2107, code, null);
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error sendSmsSingleMessage " + e.getMessage());

                        errorHandler(client_key, 2107, -2, null);
                    }
                }

                @Override
                public void notifyErrorResult() {
                    errorHandler(client_key, 2107, -2, null);
                }
           });

           if (smsManagerInterface != null) {
               ChatMessagesInfo preMessageInfo = sms_makePreUIMessage(_roomKey,
                        client_key,
                        _message,
                        _msgType,
                        _toMember,
                        senderNumber);

                smsManagerInterface.notifyPreUIUpdate(preMessageInfo);
           }
      }

      /**
       * Asks the server to create a one-to-one room under a key the caller has already made,
       * typically with makeSmsSingleRoomKey. Success is reported with an empty key because the
       * caller already holds it.
       */
      public void execCreateSingleSmsRoom(String _roomKey, String _toMember) {
           JSONObject object = new JSONObject();
           try {
                object.put("from_user", smsDN);
                object.put("room_id", _roomKey);
                object.put("to_user", _toMember);
                final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
                object.put("oauth_token", oauth_token);
           } catch (Exception e) {
                return;
           }

           VolleyHttpRequest json = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CREATE_SINGLE_SMS_CHAT_ROOM, object);
           json.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                @Override
                public void notifyResult(String result) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        LogHelper.d(TAG, "execCreateSingleSmsRoom " + resultObject.toString(2));

                        boolean isSuccess = false;

                        int code = resultObject.getInt("code");
                        if (code == 200) {
                            isSuccess = true;
                        }

                        if (smsManagerInterface != null) {
                            smsManagerInterface.notifyCreatedNewRoom(isSuccess, "");
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error execCreateSingleSmsRoom " + e.getMessage());
                        if (smsManagerInterface != null) {
                            smsManagerInterface.notifyCreatedNewRoom(false, "");
                        }
                    }
                }

                @Override
                public void notifyErrorResult() {
                    if (smsManagerInterface != null) {
                        smsManagerInterface.notifyCreatedNewRoom(false, "");
                    }
                }
           });
      }


      /**
       * Searches one room's messages from the room's creation time onward. If the room is not
       * loaded, getRoomCreateTime gives the current time instead. A JSON build error is only
       * printed, and the request is still sent.
       */
      public void searchSmsWord(String _roomKey, String searchWord) {
           LogHelper.d(TAG, "searchSmsWord");

           long createTime = getRoomCreateTime(_roomKey);

           JSONObject object = new JSONObject();
           try {
                object.put("room_id", _roomKey);
                object.put("transaction_time", String.valueOf(createTime));
                object.put("message", searchWord);
                final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
                object.put("oauth_token", oauth_token);
           } catch (JSONException e) {
                e.printStackTrace();
           }

           VolleyHttpRequest json = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_FIND_SMS_MSG, object);
           json.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                @Override
                public void notifyResult(String result) {
                    try {
                        // The response is a JSON array. Any field missing from an item becomes ""
                        // or 0, and names are looked up from contacts. A body that cannot be
                        // parsed reports null to notifySearchChatMsg, while a transport error
                        // produces no callback.
                        JSONArray resultArray = new JSONArray(result);
                        LogHelper.d(TAG, "searchSmsWord = " + resultArray.length());

                        ArrayList<ChatSearchInfo> searchSmsList = new ArrayList<>(resultArray.length());

                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject searchInfo = resultArray.getJSONObject(i);

                            ChatSearchInfo info = new ChatSearchInfo();
                            info.idx = searchInfo.has("idx") == true ? searchInfo.getString("idx") : "";
                            info.roomid = searchInfo.has("roomid") == true ? searchInfo.getString("roomid") : "";
                            info.message_id = searchInfo.has("message_id") == true ? searchInfo.getString("message_id") : "";
                            info.userid = searchInfo.has("userid") == true ? searchInfo.getString("userid") : "";
                            info.message = searchInfo.has("message") == true ? searchInfo.getString("message") : "";
                            info.transaction_time = searchInfo.has("transaction_time") == true ? searchInfo.getLong("transaction_time") : 0;
                            info.userName = ManageAllContactInfo.getInstance(context).getUserNameByID(info.userid);

                            searchSmsList.add(info);
                        }

                        if (smsManagerInterface != null) {
                            smsManagerInterface.notifySearchChatMsg(searchSmsList);
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error searchSmsWord " + e.getMessage());

                        if (smsManagerInterface != null) {
                            smsManagerInterface.notifySearchChatMsg(null);
                        }
                    }
                }

                @Override
                public void notifyErrorResult() {

                }
           });
      }

      /**
       * Sends all room keys in one request as a JSON array under room_id. The result is only
       * logged. This method does not touch savedRoomInfoMap; entries leave it only through the
       * LEAVE/DELETE handler or the pruning in checkUserRoomlist.
       */
      public void execExitSmsRoom(JSONArray _roomKeyArray) {
           LogHelper.e(TAG, "execExitSmsRoom : " + _roomKeyArray.toString());

           JSONObject object = new JSONObject();
           try {
                object.put("from_user", smsDN);
                object.put("room_id", _roomKeyArray);
                final String oauth_token = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
                object.put("oauth_token", oauth_token);
           } catch (Exception e) {
                return;
           }

           VolleyHttpRequest json = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_EXIT_SMS_ROOM, object);
           json.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                @Override
                public void notifyResult(String result) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        LogHelper.d(TAG, "execExitSmsRoom " + resultObject.toString(2));

                    } catch (Exception e) {

                    }
                }

                @Override
                public void notifyErrorResult() {

                }
           });
      }


      /**
       * Adds a room only when its key is absent, so an entry kept current by LiveQuery is never
       * replaced by search data. checkUserRoomlist later prunes such an entry if the sms_dn query
       * does not return it.
       */
      public void addSearchRoom_in_savedRoomInfoMap(String key, RoomListInfo info) {
          if(savedRoomInfoMap.containsKey(key) == false) {
              savedRoomInfoMap.put(key, info);
          }
      }

      /**
       * Lists the searched rooms, taking each RoomListInfo from savedRoomInfoMap. A key with no
       * entry there is skipped, so a search room must also be added with
       * addSearchRoom_in_savedRoomInfoMap to appear. The result is sorted the same way as the main
       * list.
       */
      public ArrayList<RoomListInfo> getUISearchRoomList() {
          uiSearchRoomList.clear();

          for(String key : searchRoomMap.keySet()) {
              RoomListInfo info = savedRoomInfoMap.get(key);
              if(info != null) {
                  uiSearchRoomList.add(info);
              }
          }

          Collections.sort(uiSearchRoomList);

          return uiSearchRoomList;
      }

      /**
       * Clears only the search key map; uiSearchRoomList is rebuilt on the next
       * getUISearchRoomList call.
       */
      public void clearSearchRoomMap() {
          searchRoomMap.clear();
      }

      public void addSearchRoomMap(RoomListInfo info) {
          searchRoomMap.put(info.getRoom_key(), info);
      }

}
