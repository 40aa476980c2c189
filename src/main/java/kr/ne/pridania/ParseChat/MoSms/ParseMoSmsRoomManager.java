/*
 * Keeps an in-memory cache of MO SMS chat rooms for the current user, keyed by room id, and drives
 * the server calls that create, exit and search rooms and send messages in them. The constructor
 * starts two asynchronous loads: a one-off Parse query over the user's rep numbers that fills the
 * cache, and an HTTP request for the current rep number set, which decides which Parse LiveQuery
 * subscriptions stay open. Query rows and live events both pass through parsingRoomInfo into
 * savedRoomInfoMap, and each change is pushed to the registered callbacks, the unread badge and
 * local broadcasts. Send methods post to the server and then hand the UI an optimistic message
 * carrying the same client key that a later failure report uses. The initial load and live update
 * events only admit rooms whose id is in ParseUserManager's MO SMS create map.
 */
package kr.ne.pridania.ParseChat.MoSms;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.livequery.SubscriptionHandling;
import com.parse.livequery.SubscriptionHandling.Event;
import com.parse.livequery.SubscriptionHandling.HandleEventsCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo.MMSAttachInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Sms.MMS.WorkingMessage;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest.IntergratedRequestInterface;
import kr.ne.pridania.UserInfo.UserInfo;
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

/**
 * Holds mutable state that Parse callbacks, Volley callbacks and UI callers all touch; the two
 * room maps are ConcurrentHashMaps, the other collections are plain.
 */
public class ParseMoSmsRoomManager {
	private static final String TAG = ParseMoSmsRoomManager.class.getSimpleName();
	/**
	 * Used for preferences, contact name lookup, local broadcasts, file paths and starting the
	 * room activity.
	 */
	private Context context;
    /**
     * Reused output buffer for getUIRoomList: each call clears and refills this same list, so a
     * reference handed out earlier changes on the next call.
     */
    public ArrayList<RoomListInfo> roomListInfos = new ArrayList<RoomListInfo>(1000);
	/**
	 * Main room cache, room id to parsed room. As a ConcurrentHashMap it lets the removal pass in
	 * getFirstRepNumberRoomList delete entries while iterating its own key set without a
	 * ConcurrentModificationException.
	 */
	private ConcurrentHashMap<String, RoomListInfo> savedRoomInfoMap = new ConcurrentHashMap<String, RoomListInfo>(1000);
    /**
     * Rep number to the exact query object passed to subscribe; that same object is what
     * unsubscribe needs later, and key presence is what checkRepNumberSubscribe treats as already
     * subscribed.
     */
    private Map<String, ParseQuery<ParseObject>> subScribeQueryMap = new HashMap<String, ParseQuery<ParseObject>>();

	/**
	 * Reused output buffer for getUISearchRoomList, cleared and refilled on each call.
	 */
	private ArrayList<RoomListInfo> uiSearchRoomList = new ArrayList<RoomListInfo>(50);
    /**
     * Room ids of the current search result. Only the keys are read in this class;
     * getUISearchRoomList resolves them against savedRoomInfoMap.
     */
    private ConcurrentHashMap<String, RoomListInfo> searchRoomMap = new ConcurrentHashMap<String, RoomListInfo>(50);

    /**
     * Filled asynchronously by getRepNumberList, empty until that response arrives, and only ever
     * added to here.
     */
    private Map<String, String> repNumberNameSet = new HashMap<>();//반장번호와 이름 저장
	
    /**
     * All three listeners may be null; every use in this class checks before calling.
     */
    private RoomAddAndRemoveCallback moSmsRoomAddAndRemoveCallback;
	private RoomUpdatedCallback moSmsRoomUpdatedCallback;
	
	private ParseMoSmsManagerInterface moSmsManagerInterface;

	/**
	 * Read once in the constructor and sent as "company" in the send and room creation requests.
	 */
	private final String COMPANY;
	/**
	 * Loaded from the local database; supplies user_id, company and payment_type for request
	 * bodies.
	 */
	private UserInfo userInfo;
	
	/**
	 * This user's SMS number: sent as from_user, used as the prefix of client message keys, and
	 * matched against member keys so that member's count becomes the room's unread count.
	 */
	private String smsDN;
	
	/**
	 * Identity values are read before the loads start because parsingRoomInfo compares members
	 * against smsDN. Both loads are asynchronous, so the cache and rep names are still empty when
	 * the constructor returns; if the first call throws, the second is skipped and the error is
	 * only logged.
	 */
	public ParseMoSmsRoomManager(Context context) {
		this.context = context;
		userInfo = DBManager.getInstance(context).selectUserInfo();
		COMPANY = SharedPreferenceManager.getMyCompany(context);
		smsDN = SharedPreferenceManager.getMySmsDN(context);
        try {

            getFirstRepNumberRoomList();
            getRepNumberList();
        } catch (Exception e) {
            LogHelper.e(TAG, "error ParseSmsRoomManager " + e.getMessage());
        }


	}

    /**
     * Refreshes the cache from one query over all rep numbers known to ParseUserManager: rooms in
     * the create map that are not yet cached are parsed and added, rooms already cached are left
     * untouched, and cached rooms that neither the query nor the search map vouches for are
     * removed. Existing entries are not re-parsed here; live UPDATE events refresh them.
     */
    public void getFirstRepNumberRoomList() {
        Set<String> moMUserListRepNumberSet = ParseUserManager.getInstance().getMoRoomListRepNumberSet();

        List<String> repNumList = new ArrayList<>();
        for (String repNum : moMUserListRepNumberSet) {
            LogHelper.e(TAG, "getFirstRepNumberRoomList repNum " + repNum);
            repNumList.add(repNum);
        }

        // At most 1000 rows, newest last_update_time first; a cached room not among the returned
        // rows counts as gone in the removal pass below unless the search map keeps it.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MOA_ROOMS");
        query.whereContainedIn("rep_number", repNumList);
        query.addDescendingOrder("last_update_time");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // A null list means the query failed; the method returns before the removal pass,
                // so the cache is left exactly as it was.
                if (list == null) {
                    LogHelper.d(TAG, "getUserRoomlist objects null");
                    return;
                }

                boolean isNeedNotify = false;
                boolean isDeletedRoom = false;

                // Room id to create time for the rooms this user asked to create; it is the filter
                // for which rows may enter the cache.
                HashMap<String, Long> moSmsRoomCreateInfoMap = ParseUserManager.getInstance().getMoSmsRoomCreateHashMap();

                // Room ids that must survive this refresh; the value 1 is only a placeholder, only
                // key presence is tested.
                ConcurrentHashMap<String, Integer> allUserExistedRooms = new ConcurrentHashMap<>(list.size());

                // Search-result rooms that are in the create map are protected first, so they are
                // kept even when the query does not return them.
                for (String roomToken : searchRoomMap.keySet()) {
                    if (moSmsRoomCreateInfoMap.containsKey(roomToken)) {
                        allUserExistedRooms.put(roomToken, 1);
                    }
                }

                for (ParseObject object : list) {
                    String roomKey = object.getString("room_id");

                    //MO SMS 채팅방생성 요청한 방만 표시한다.
                    if (roomKey == null || !moSmsRoomCreateInfoMap.containsKey(roomKey)) {
                        continue;
                    }

                    // Marked as existing before the already-cached check, so a cached room
                    // returned by the query is protected from removal even though it is skipped
                    // for parsing.
                    allUserExistedRooms.put(roomKey, 1);
                    if (savedRoomInfoMap.containsKey(roomKey)) {
                        continue;
                    }

                    try {
                        RoomListInfo roomListInfo = new RoomListInfo();
                        // Only a successful parse enters the cache; an exception on one row is
                        // logged and the loop continues with the next.
                        if (parsingRoomInfo(object, roomListInfo)) {
                            savedRoomInfoMap.put(roomKey, roomListInfo);
                            isNeedNotify = true;
                        }
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "error getUserRoomlist " + roomKey + " , " + ex.getMessage());
                    }
                }

                // One add notification and one badge broadcast for the whole batch, however many
                // rooms were added.
                if (isNeedNotify) {
                    if(moSmsRoomAddAndRemoveCallback != null) {
                        moSmsRoomAddAndRemoveCallback.notifyRoomAdded("new room");
                    }
                    CommUtil.sendQuickMenuBadgeCntUpateBR(context, "mo_sms");
                }

                // Collects the removed ids so listeners get a single notifyRoomDeleted call with
                // all of them.
                ArrayList<String> arrayList = new ArrayList<>();
                // Removing inside this loop is allowed because the ConcurrentHashMap key-set
                // iterator tolerates concurrent removal. Example: cache {A, B}, query returns only
                // A, search map empty: B is removed from both maps, its folder is deleted, a
                // delete broadcast is sent and arrayList ends as [B].
                for (String roomKey : savedRoomInfoMap.keySet()) {
                    try {
                        if (roomKey != null && !allUserExistedRooms.containsKey(roomKey)) {
                            LogHelper.d(TAG, "remove roomKey = " + roomKey);
                            arrayList.add(roomKey);
                            savedRoomInfoMap.remove(roomKey);
                            isDeletedRoom = true;
                            searchRoomMap.remove(roomKey);

                            if (moSmsManagerInterface != null) {
                                moSmsManagerInterface.notifyRoomRemoved(roomKey);
                            }

                            // Folder deletion runs on its own thread so file IO stays off the
                            // callback thread; isInsideFolder refuses any room id that resolves
                            // outside the app root or to the root itself.
                            new Thread(new Runnable() {
                                public void run() {
                                    File baseFilePath = CommUtil.getAppRootPath(context);
                                    File fullDeletePath = new File(baseFilePath.getAbsolutePath() + "/" + roomKey);

                                    if (isInsideFolder(baseFilePath, fullDeletePath)) {
                                        ChatUtils.deleteRecursive(fullDeletePath);
                                    }
                                }
                            }).start();

                            // Sends the room id as PARAM1 under the same action used by the live
                            // DELETE path, so receivers handle both removal routes alike.
                            Intent deleteRoomIntent = new Intent("local_br_msg_room_delete");
                            deleteRoomIntent.putExtra("PARAM1", roomKey);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(deleteRoomIntent);

                            isDeletedRoom = true;
                        }
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "error checkUserRoomlist check room delete " + ex.getMessage());
                    }
                }

                if (isDeletedRoom) {
                    if (moSmsRoomAddAndRemoveCallback != null) {
                        moSmsRoomAddAndRemoveCallback.notifyRoomDeleted(arrayList);
                    }
                    CommUtil.sendQuickMenuBadgeCntUpateBR(context, "mo_sms");
                }

                // The badge total is recomputed at the end on every successful query, whether or
                // not any room was added or removed.
                showMyUnreadCntIconBadge();
            }
        });
    }

    /**
     * Asks the server for this user's rep numbers, reconciles the live query subscriptions against
     * that set, then records rep number names. If the request body cannot be built, it returns
     * without sending anything.
     */
    public void getRepNumberList() {
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", userInfo.user_id);
			json.put("company", userInfo.company);
			json.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
		} catch (Exception e) {
			return;
		}
		
		new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_REP_NUMBER, json).request(new IntergratedRequestInterface() {
			
			@Override
			public void notifyResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					LogHelper.d(TAG, "requestGetMyRepNumberList " + json.toString(2));
					
					int resultCode = json.getInt("code");
					// Any code other than 200 leaves subscriptions and names as they were.
					if(resultCode != 200) {
						return;
					}


                    JSONArray jsonArray = json.getJSONArray("rep_number");
                    Set<String> repNumberSet = new HashSet<>();
                    // Duplicates in the array collapse in the set, so each rep number is
                    // subscribed at most once.
                    for(int i=0; i < jsonArray.length(); i++) {
                        repNumberSet.add(jsonArray.getString(i));
                    }

                    // Subscriptions are reconciled before names are read, so a missing or
                    // malformed rep_infos array cannot stop them.
                    checkRepNumberSubscribe(repNumberSet);

                    // Names are merged into the map without clearing it, so a name for a rep
                    // number the server no longer lists stays; a failure partway keeps the pairs
                    // read before it.
                    try{
                        JSONArray repInfoJsonArray = json.getJSONArray("rep_infos");
                        for(int i=0; i < repInfoJsonArray.length(); i++){
                            JSONObject jsonObject = repInfoJsonArray.getJSONObject(i);
                            String repNum = jsonObject.getString("rep_num");
                            String repName = jsonObject.getString("rep_name");
                            repNumberNameSet.put(repNum, repName);
                        }
                    }catch (Exception ex){

                    }


				} catch (Exception e) {
					LogHelper.d(TAG, "error execCreateMultiSmsRoom " + e.getMessage());
				}

            }

			// A request error changes nothing; existing subscriptions stay open.
			@Override
			public void notifyErrorResult() {

			}
		});
		
	}

	/**
	 * Returns the live map itself, which getRepNumberList may still be filling.
	 */
	public Map<String, String> getrepNumberNameSet(){
        return repNumberNameSet;
    }


    /**
     * Makes the subscriptions match allRepNumberSet. Example: subscribed {A, B}, server set {B,
     * C}: C is subscribed, A is unsubscribed, B is left as it is.
     */
    private void checkRepNumberSubscribe(Set<String> allRepNumberSet) {
        for(String repNum : allRepNumberSet) {
            if (!subScribeQueryMap.containsKey(repNum)) {
                subscribeRepNumber(repNum);
            }
        }

        // Iterates a copy of the keys because unSubscribeRepNumber removes from subScribeQueryMap,
        // a plain HashMap whose own iterator would fail after that removal.
        for(String repNum : new ArrayList<>(subScribeQueryMap.keySet())) {
            if (!allRepNumberSet.contains(repNum)) {
                unSubscribeRepNumber(repNum);
            }
        }
	}
	
	/**
	 * The map entry is removed only after unsubscribe returns; if unsubscribe throws, the entry
	 * stays and the number still counts as subscribed.
	 */
	public void unSubscribeRepNumber(String repNumber) {
        LogHelper.d(TAG, "unSubscribeRepNumber = " + repNumber);
		try {
            ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(subScribeQueryMap.get(repNumber));
	        subScribeQueryMap.remove(repNumber);
		} catch (Exception e) {
			LogHelper.e(TAG, "error unSubscribeRepNumber " + e.getMessage());
		}
	}
	
	/**
	 * Opens a live query on MOA_ROOMS for one rep number and routes its events into the cache. The
	 * query is recorded only after subscribe returns, so if subscribe throws nothing is recorded
	 * and the exception reaches the caller.
	 */
	public void subscribeRepNumber(String repNumber) {
        LogHelper.e(TAG, "subscribeRepNumber repNum " + repNumber);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MOA_ROOMS");
        query.whereEqualTo("rep_number", repNumber);

        SubscriptionHandling<ParseObject> subscriptionHandling = ParseUserManager.getInstance().getParseLiveQueryClient().subscribe(query);
		subscriptionHandling.handleEvents(new HandleEventsCallback<ParseObject>() {
			
			@Override
			public void onEvents(ParseQuery<ParseObject> query, Event event, final ParseObject object) {
				// Final so the folder deletion thread below can capture it.
				final String roomKey = object.getString("room_id");
				LogHelper.d(TAG, "onRoomEvent = " + event + " , roomKey = " + roomKey);
				
				// An update replaces the cached entry with a freshly parsed object, but only for
				// rooms in the create map; updates to other rooms of the same rep number are
				// ignored.
				if(event == Event.UPDATE) {

                    //MO SMS 채팅방생성 요청한 방만 표시한다.
                    if (ParseUserManager.getInstance().getMoSmsRoomCreateHashMap().containsKey(roomKey)) {
                        RoomListInfo listInfo = new RoomListInfo();
                        // After the entry is replaced the badge total is recomputed from the whole
                        // cache, then listeners and the quick menu badge are told.
                        if (parsingRoomInfo(object, listInfo)) {
                            savedRoomInfoMap.put(roomKey, listInfo);

                            showMyUnreadCntIconBadge();
                            if (moSmsRoomUpdatedCallback != null) {
                                moSmsRoomUpdatedCallback.notifyRoomUpdated(roomKey);
                            }

                            CommUtil.sendQuickMenuBadgeCntUpateBR(context, "subscribeRepNumber - UPDATE");
                        }
                    }
				} else if(event == Event.ENTER || event == Event.CREATE) {
					// Rooms entering the query result or newly created are cached without the
					// create-map check that updates get, then reported to listeners as an add.
					RoomListInfo info = new RoomListInfo();

					if (parsingRoomInfo(object, info)) {
						savedRoomInfoMap.put(roomKey, info);
						showMyUnreadCntIconBadge();

						if (moSmsRoomAddAndRemoveCallback != null) {
							moSmsRoomAddAndRemoveCallback.notifyRoomAdded("new room");
						}

						CommUtil.sendQuickMenuBadgeCntUpateBR(context, "subscribeRepNumber - ENTER, CREATE");
					}

				} else if(event == Event.LEAVE || event == Event.DELETE) {
					// Leaving the query result or deletion drops the room from the cache and the
					// search map, tells both listeners, deletes the room folder and broadcasts the
					// removal, the same steps as the removal pass in getFirstRepNumberRoomList.
					savedRoomInfoMap.remove(roomKey);
                    searchRoomMap.remove(roomKey);

                    if(moSmsManagerInterface != null) {
                        moSmsManagerInterface.notifyRoomRemoved(roomKey);
                    }

                    if(moSmsRoomAddAndRemoveCallback != null) {
                        ArrayList<String> deleteRoomList = new ArrayList<>();
                        deleteRoomList.add(roomKey);
                        moSmsRoomAddAndRemoveCallback.notifyRoomDeleted(deleteRoomList);
                    }

		    		new Thread(new Runnable() {
						
						@Override
						public void run() {
						    File baseFilePath = CommUtil.getAppRootPath(context);
						    File fullDeletePath = new File(baseFilePath.getAbsolutePath() + "/" + roomKey);
						    
						    if (isInsideFolder(baseFilePath, fullDeletePath)) {
						        ChatUtils.deleteRecursive(fullDeletePath);
						    }
						}
					}).start();
					
				    Intent followIntent = new Intent("local_br_msg_room_delete");
				    followIntent.putExtra("PARAM1", roomKey);
				    LocalBroadcastManager.getInstance(context).sendBroadcast(followIntent);
                    // Recomputed after removal so the removed room's unread count drops out of the
                    // total.
                    showMyUnreadCntIconBadge();
				} else {
					// Any other event type is only logged and leaves the cache unchanged.
					LogHelper.e(TAG, "un known event : " + event);
				}
			}
		});

        subScribeQueryMap.put(repNumber, query);
	}


	/**
	 * True only when target's canonical path lies strictly below baseDir. Canonical paths resolve
	 * ".." and links, so base/x/../y becomes base/y and is accepted, while a path resolving to
	 * base itself or to a sibling such as baseOther is rejected; the appended separator is what
	 * rules out the sibling case. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return !targetPath.equals(basePath) && targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			LogHelper.e(TAG, "error isInsideFolder " + e.getMessage());
			return false;
		}
	}

	/**
	 * Fills listInfo from a MOA_ROOMS row. It returns false only when reading room_id throws;
	 * every other field falls back to a default, so a partly filled row still returns true and
	 * enters the cache.
	 */
	private boolean parsingRoomInfo(ParseObject object, RoomListInfo listInfo) {
        try {
            listInfo.setRoom_key(object.getString("room_id"));
        } catch (Exception e) {
            return false;
        }

        try {
            listInfo.setRoomType(object.getString("room_type"));
        } catch (Exception e) {
            listInfo.setRoomType("unknown");
        }

        // A missing rep number becomes empty text, which checkExistedMultipleSmsRoom relies on
        // when it calls equals on it.
        try {
            String repNumber = object.getString("rep_number");
            if (repNumber == null) {
                repNumber = "";
            }
            listInfo.setRepNumber(repNumber);
        } catch (Exception e) {
            listInfo.setRepNumber("");
        }

        // The customer key is the comma list sorted and printed in List form, so the same
        // recipients in any order give the same key: "222,111" becomes "[111, 222]".
        // checkExistedMultipleSmsRoom builds its lookup key the same way, so both must stay in
        // step.
        try {
            String customer_number = object.getString("customer_number");
            listInfo.set_customer_number(customer_number != null ? customer_number : "");

            if (customer_number != null) {
                // Arrays.asList gives a fixed-size view backed by the split array, so the sort is
                // done on a separate ArrayList.
                List<String> customerNumberList = Arrays.asList(customer_number.split(","));
                List<String> dupCusNumberList = new ArrayList<>(customerNumberList);//복사

                Collections.sort(dupCusNumberList);
                listInfo.setCusomer_key(dupCusNumberList.toString());

            }
        } catch (Exception e) {
            listInfo.set_customer_number("");
        }

        try {
            listInfo.setLast_update_msg(object.getString("last_update_msg"));
        } catch (Exception e) {
            listInfo.setLast_update_msg("");
        }

        try {
            listInfo.setLastUpdateMsgtype(object.getString("last_update_msg_type"));
        } catch (Exception e) {
            listInfo.setLastUpdateMsgtype("text");
        }

        // A missing or unreadable time falls back to the current UTC millis; both the raw value
        // and its local-time text are stored.
        long update_time;
        try {
            update_time = object.getLong("last_update_time");
        } catch (Exception e) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            update_time = calendar.getTimeInMillis();
        }

        String chatDate = CommUtil.convertUTCtoLocalTime(update_time, 4);
        listInfo.setLast_upate_time_long(update_time);
        listInfo.setLast_update_time(chatDate);

        // members maps each member number to a count; the count under the smsDN key becomes this
        // user's unread count for the room.
        try {
            JSONObject jsonObject = object.getJSONObject("members");

            // Cleared first so parsing into an object that already has members does not add them
            // twice.
            listInfo.clearMembers();

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String memberKey = iterator.next();
                ChattingMemberInfo memberInfo = new ChattingMemberInfo();
                memberInfo.userid = memberKey;

                // A count that is not an integer is logged and treated as 0.
                int cnt = 0;
                try {
                    cnt = jsonObject.getInt(memberKey);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error member getInt " + e.getMessage());
                }

                memberInfo.msg_cnt = cnt;

                if (memberKey.equals(smsDN)) {
                    listInfo.setMyUnreadMsgCnt(cnt);
                }

                // Display name comes from the contact map, falling back to the number itself when
                // there is none.
                String name = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(memberInfo.userid);
                if (name == null) {
                    name = memberInfo.userid;
                }

                memberInfo.username = name;
                memberInfo.grade = "";
                listInfo.addMember(memberInfo);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingRoomInfo members = " + e.getMessage());
        }

        // Create time comes from the create map. A missing entry makes unboxing the null Long
        // throw, and the fallback is 10 seconds before the update time: update_time 50,000 gives
        // 40,000.
        long roomCreateTime;
        try {
            roomCreateTime = ParseUserManager.getInstance().getMoSmsRoomCreateHashMap().get(object.getString("room_id"));
        } catch (Exception e) {
            LogHelper.e(TAG, "room createTime fail.. " + e.getMessage());
            roomCreateTime = update_time - 10000;
        }

        listInfo.setCreatedRoomTime(roomCreateTime);
        return true;
    }

	/**
	 * Same field rules and defaults as the ParseObject overload, for rooms given as JSON; this one
	 * is public, unlike the ParseObject version.
	 */
	public boolean parsingRoomInfo(JSONObject object, RoomListInfo listInfo) {
        try {
            listInfo.setRoom_key(object.getString("room_id"));
        } catch (Exception e) {
            return false;
        }

        try {
            listInfo.setRoomType(object.getString("room_type"));
        } catch (Exception e) {
            listInfo.setRoomType("unknown");
        }

        try {
            String repNumber = object.getString("rep_number");
            if (repNumber == null) {
                repNumber = "";
            }
            listInfo.setRepNumber(repNumber);
        } catch (Exception e) {
            listInfo.setRepNumber("");
        }

        try {
            String customer_number = object.getString("customer_number");
            listInfo.set_customer_number(customer_number != null ? customer_number : "");

            if (customer_number != null) {
                List<String> customerNumberList = Arrays.asList(customer_number.split(","));
                List<String> dupCusNumberList = new ArrayList<>(customerNumberList);//복사

                Collections.sort(dupCusNumberList);
                listInfo.setCusomer_key(dupCusNumberList.toString());

            }
        } catch (Exception e) {
            listInfo.set_customer_number("");
        }

        try {
            listInfo.setLast_update_msg(object.getString("last_update_msg"));
        } catch (Exception e) {
            listInfo.setLast_update_msg("");
        }

        try {
            listInfo.setLastUpdateMsgtype(object.getString("last_update_msg_type"));
        } catch (Exception e) {
            listInfo.setLastUpdateMsgtype("text");
        }

        long update_time;
        try {
            update_time = object.getLong("last_update_time");
        } catch (Exception e) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            update_time = calendar.getTimeInMillis();
        }

        String chatDate = CommUtil.convertUTCtoLocalTime(update_time, 4);
        listInfo.setLast_upate_time_long(update_time);
        listInfo.setLast_update_time(chatDate);

        try {
            JSONObject jsonObject = object.getJSONObject("members");

            listInfo.clearMembers();

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String memberKey = iterator.next();
                ChattingMemberInfo memberInfo = new ChattingMemberInfo();
                memberInfo.userid = memberKey;

                int cnt = 0;
                try {
                    cnt = jsonObject.getInt(memberKey);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error member getInt " + e.getMessage());
                }

                memberInfo.msg_cnt = cnt;

                if (memberKey.equals(smsDN)) {
                    listInfo.setMyUnreadMsgCnt(cnt);
                }

                // Uses the second name lookup and, unlike the ParseObject overload, stores its
                // result without falling back to the number.
                String name = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap2(memberInfo.userid);

                memberInfo.username = name;
                memberInfo.grade = "";
                listInfo.addMember(memberInfo);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingRoomInfo members = " + e.getMessage());
        }

        long roomCreateTime;
        try {
            roomCreateTime = ParseUserManager.getInstance().getMoSmsRoomCreateHashMap().get(object.getString("room_id"));
        } catch (Exception e) {
            LogHelper.e(TAG, "room createTime fail.. " + e.getMessage());
            roomCreateTime = update_time - 10000;
        }

        listInfo.setCreatedRoomTime(roomCreateTime);
        return true;
    }
	
	/**
	 * Unsubscribes every recorded query; a failure on one is logged and the loop goes on with the
	 * rest. The map entries themselves are left in place.
	 */
	private void unSubscribeAllRooms() {
		LogHelper.d(TAG, "unSubscribeAllRooms");
		for (String repNum : subScribeQueryMap.keySet()) {
			try {
	            ParseUserManager.getInstance().getParseLiveQueryClient().unsubscribe(subScribeQueryMap.get(repNum));
			} catch (Exception e) {
				LogHelper.e(TAG, "error unSubscribeAllRooms " + e.getMessage());
			}
		}
	}
	
	/**
	 * Sums this user's unread counts over every cached room, passes the total to CommUtil and
	 * returns it. Rooms with 2, 0 and 5 unread give 7; an empty cache gives 0.
	 */
	public int showMyUnreadCntIconBadge() {
		int totalCnt = 0;
		
		for(Entry<String, RoomListInfo> entry : savedRoomInfoMap.entrySet()) {
			RoomListInfo roomListInfo = entry.getValue();
			totalCnt += roomListInfo.getMyUnreadMsgCnt();
		}
		
		CommUtil.addUnreadMoSmsCnt(context, totalCnt);
		
		return totalCnt;
	}
	
	/**
	 * Copies the cache values into the shared buffer and sorts them by RoomListInfo's own
	 * compareTo ordering.
	 */
	public ArrayList<RoomListInfo> getUIRoomList() {
		roomListInfos.clear();

        for (Entry<String, RoomListInfo> entry : savedRoomInfoMap.entrySet()) {
            roomListInfos.add(entry.getValue());
        }

        Collections.sort(roomListInfos);
        return roomListInfos;
    }
	
	/**
	 * Counts every cached room, including ones added from search results.
	 */
	public int getRoomCount() {
		return savedRoomInfoMap.size();
	}
	
	/**
	 * Passing null to any of these setters stops that kind of notification, since every call site
	 * checks for null.
	 */
	public void setMoSmsRoomAddAndRemoveCallback(RoomAddAndRemoveCallback callback) {
		this.moSmsRoomAddAndRemoveCallback = callback;
	}
	
	public void setMoSmsRoomUpdatedCallback(RoomUpdatedCallback callback) {
		this.moSmsRoomUpdatedCallback = callback;
	}
	
	public void setMoSmsManagerInterface(ParseMoSmsManagerInterface managerInterface) {
		this.moSmsManagerInterface = managerInterface;
	}
	
	/**
	 * Returns null when the room is not cached.
	 */
	public RoomListInfo getChatRoomInfo(String roomKey) {
		return savedRoomInfoMap.get(roomKey);
	}
	
	/**
	 * Returns the cached create time; a room that is not cached yields the current time, and an
	 * exception yields 0. searchSmsWord sends this value as transaction_time.
	 */
	public long getRoomCreateTime(String roomKey) {
		try {
			if(savedRoomInfoMap.containsKey(roomKey)) {
				return savedRoomInfoMap.get(roomKey).getCreatedRoomTime();
			}
			
			LogHelper.e(TAG, "<<<<<< getRoomCreateTime is no room >>>>>> = " + roomKey);
			return System.currentTimeMillis();
		} catch (Exception e) {
			LogHelper.e(TAG, "error getRoomCreateTime " + e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Opens the room screen for a cached room, returning without action for an uncached id or a
	 * room type that is null or the text "null".
	 */
	public void startExistedMoSMSActivity(String roomKey) {
		RoomListInfo listInfo = savedRoomInfoMap.get(roomKey);
		if(listInfo == null) {
			LogHelper.e(TAG, "startExistedMoSMSActivity roomKey error " + roomKey);
			return;
		}
		
		if(listInfo.getRoom_type() == null || listInfo.getRoom_type().equalsIgnoreCase("null")) {
			LogHelper.e(TAG,"startExistedMoSMSActivity getRoom_type error " + roomKey);
			return;
		}

		LogHelper.d(TAG, "startExistedMoSMSActivity roomKey = " + roomKey);

		Intent intent = new Intent(context, ParseMoSmsActivity.class);
		// NEW_TASK lets startActivity work when context is not an Activity; CLEAR_TOP brings back
		// an existing instance of the screen by clearing the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("roomKey", roomKey);
		intent.putExtra("roomType", listInfo.getRoom_type());
		// False marks that the room already existed rather than having just been created.
		intent.putExtra("isRoomCreated", false);

		context.startActivity(intent);
	}
	
	/**
	 * Returns true exactly when the room is cached; no property of the room is examined beyond its
	 * presence.
	 */
	public boolean checkAllExistedPropertiesRoom(String roomKey) {
		try {
			RoomListInfo roomListInfo = this.savedRoomInfoMap.get(roomKey);
			
			if(roomListInfo == null) {
				LogHelper.d(TAG, roomKey + " roomListInfo is null in checkAllExistedPropertiesRoom");
				return false;
			}

		} catch (Exception e) {
			LogHelper.e(TAG, "error checkAllExistedPropertiesRoom " +  e.getMessage());
			return false;
		}

		return true;
	}
	
	public boolean checkExistedSmsRoom(String roomKey) {
		return savedRoomInfoMap.containsKey(roomKey);
	}

    /**
     * Finds a cached room for rep number userKey with the same recipient set in any order and
     * returns its id, or null. Example: customerNumbers "222,111" matches a room parsed from
     * "111,222". A null customerNumbers throws inside the try and yields null.
     */
    public String checkExistedMultipleSmsRoom(String userKey, String customerNumbers) {

        try {
            List<String> customerNumberList = Arrays.asList(customerNumbers.split(","));
            List<String> dupCusNumberList = new ArrayList<>(customerNumberList);//복사

            Collections.sort(dupCusNumberList);
            String cusomerKey = dupCusNumberList.toString();

            for(RoomListInfo roomListInfo : savedRoomInfoMap.values()) {
                if(roomListInfo.getRepNumber().equals(userKey)) {
                    if(roomListInfo.getCusomer_key().equals(cusomerKey)) {
                        return roomListInfo.getRoom_key();
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }
	
	/**
	 * Only unsubscribes the live queries; the room cache is kept.
	 */
	public void closeParse() {
        LogHelper.d(TAG, "closeParse");
		unSubscribeAllRooms();
	}

    /**
     * Forwards a send failure, keyed by the client key that also tagged the optimistic message.
     */
    public void errorHandler(String mClientKey, int requestCode, int resultCode, String text) {
        if(moSmsManagerInterface != null) {
            moSmsManagerInterface.notifyMessageSendFail(mClientKey, requestCode, resultCode, text);
        }
    }
	
	/**
	 * Built from smsDN, "_a_" and the current UTC time: smsDN "100" at time 5000 gives
	 * "100_a_5000". The same key becomes the message key and client key of the optimistic message.
	 */
	public String makeClientMsgKey() {
		long current_time_id = CommUtil.getCurrentUTCTime();
		return smsDN + "_a_" + current_time_id;
	}
	
	/**
	 * Builds the optimistic outgoing MMS shown before the server replies: marked as sent by this
	 * user, with the Firebase-confirmed flag off, and with message key and client key both set to
	 * the client key.
	 */
	private ChatMessagesInfo sms_makePreMMSUIMessage(String roomKey, String message_key, String message, String message_type, String to_user, ArrayList<WorkingMessage> arrayList) {
		ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
	    
	    try {
	    	chatMessagesInfo.setRoom_key(roomKey);
	    	chatMessagesInfo.setMessage_key(message_key);
	    	chatMessagesInfo.setClient_key(message_key);
	    	
	    	chatMessagesInfo.setFrom_user(smsDN);
	    	chatMessagesInfo.setChat_sender_full_name(smsDN, "");
	    	chatMessagesInfo.setMessage(message);
	    	chatMessagesInfo.setMessage_type(message_type);
	    	chatMessagesInfo.setTransaction_time(CommUtil.getCurrentUTCTime());
	    	
	    	chatMessagesInfo.setIs_me(1);
	    	
	    	// The recipient count comes from comma tokens; StringTokenizer skips empty tokens, so
	    	// "1,,2" counts 2. Tokens are read only to be counted.
	    	StringTokenizer multiTo = new StringTokenizer(to_user, ",");
	    	int createdRoomMemberCnt = 0;
	    	while(multiTo.hasMoreElements()) {
	    		String number = (String) multiTo.nextElement();
	    		createdRoomMemberCnt += 1;
	    	}
	    	
	    	// One unread for this user and one per recipient for the other side.
	    	chatMessagesInfo.setMyUnreadMsgCnt(1);
	    	chatMessagesInfo.setOpperUserUnReadCnt(createdRoomMemberCnt);
	    	
	    	chatMessagesInfo.setFirebaseOK(false);
	    	
	    	ArrayList<MMSAttachInfo> arrayList2 = new ArrayList<MMSAttachInfo>();

			// Attachment type codes 1, 2 and 3 become image, video and audio; any other code stays
			// "unKnown". The request bodies in the MMS senders use the same mapping.
			for (int i = 0; i < arrayList.size(); i++) {
				WorkingMessage wm = arrayList.get(i);

				MMSAttachInfo mmsAttachInfo = new MMSAttachInfo();
				mmsAttachInfo.origin_name = wm.mOriginFileName;
				mmsAttachInfo.upload_path = ServerAddress.MMS_UPLOAD_URL + wm.mNewDesFileName;
				String msgType = "unKnown";
				int mAttachmentType = wm.mAttachmentType;
				switch (mAttachmentType) {
					case 1:
					    msgType = "image";
					    break;
					    
					case 2:
					    msgType = "video";
					    break;
	
					case 3:
					    msgType = "audio";
					    break;
				 
					default:
					    break;
				}
	
				mmsAttachInfo.type = msgType;
				arrayList2.add(mmsAttachInfo);
			}

	    	chatMessagesInfo.setMmsAttachInfos(arrayList2);
	        return chatMessagesInfo;
	    } catch (Exception e) {
	        // Any exception makes the builder return null, and that null is what the senders pass
	        // to notifyPreUIUpdate.
	        LogHelper.e(TAG, "Error makePreUIMessage = " + e.getMessage());
	        return null;
	    }
	}
	
	/**
	 * SMS variant of the optimistic message: no attachments, and it records the send number that
	 * was chosen for callback_no.
	 */
	private ChatMessagesInfo sms_makePreUIMessage(String roomKey, String message_key, String message, String message_type, String to_user, String changeSendNumber) {
		ChatMessagesInfo chatMessagesInfo = new ChatMessagesInfo();
	    
	    try {
	    	chatMessagesInfo.setRoom_key(roomKey);
	    	chatMessagesInfo.setMessage_key(message_key);
	    	chatMessagesInfo.setClient_key(message_key);
	    	
	    	chatMessagesInfo.setFrom_user(smsDN);
	    	chatMessagesInfo.setChat_sender_full_name(smsDN, "");
	    	chatMessagesInfo.setMessage(message);
	    	chatMessagesInfo.setMessage_type(message_type);
	    	chatMessagesInfo.setTransaction_time(CommUtil.getCurrentUTCTime());
	    	
	    	chatMessagesInfo.setIs_me(1);
	    	
	    	StringTokenizer multiTo = new StringTokenizer(to_user, ",");
	    	int createdRoomMemberCnt = 0;
	    	while(multiTo.hasMoreElements()) {
	    		String number = (String) multiTo.nextElement();
	    		createdRoomMemberCnt += 1;
	    	}
	    	
	    	chatMessagesInfo.setMyUnreadMsgCnt(1);
	    	chatMessagesInfo.setOpperUserUnReadCnt(createdRoomMemberCnt);
	    	
	    	chatMessagesInfo.setFirebaseOK(false);
	    	
	    	chatMessagesInfo.setSmsChangedSendNumber(changeSendNumber);

	        return chatMessagesInfo;
	    } catch (Exception e) {
	        LogHelper.e(TAG, "Error makePreUIMessage = " + e.getMessage());
	        return null;
	    }
	}
	
	//message confrim 메시지를 알린다.
	public void confirmMsg(String roomKey, String message_key) {
		// Zeroes the cached unread count for the room before the request is sent, and the request
		// has no result callback, so the server's answer is never read. The single message key is
		// sent as a one-element msg_keys array.
		JSONObject rootJson = new JSONObject();	    
	    try {
	    	rootJson.put("user_id", userInfo.user_id);
	    	rootJson.put("user_number", smsDN);
	    	rootJson.put("room_id", roomKey);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            JSONArray keyArray = new JSONArray();
	    	keyArray.put(message_key);
            rootJson.put("msg_keys", keyArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
		}

        if(savedRoomInfoMap.get(roomKey) != null)
            savedRoomInfoMap.get(roomKey).setMyUnreadMsgCnt(0);
		
		new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CONFIRM_MO_SMS_MSG, rootJson).request(null);	
	}

	
	/**
	 * Posts an MMS with its attachments, then hands the UI an optimistic message. A failure while
	 * building the body is only logged, and the request is still sent with whatever fields were
	 * set. Failures come back through errorHandler with request code 2204 and either the server
	 * code or -2 for an unreadable response or a request error.
	 */
	public void sendMmsSingleMessage(String roomKey, String message, String type, String to_user, ArrayList<WorkingMessage> arrayList, final String changeSendNumber) {
		String client_key = makeClientMsgKey();
		String user_type = userInfo.payment_type;
		JSONObject rootJson = new JSONObject();
		
		try {
			// from_name is the organisation user name for smsDN when one exists, otherwise the
			// number itself.
			OrgUserInfo from_user = ManageAllContactInfo.getInstance(context).getOrgUserInfoByNumber(smsDN);
			if(from_user != null && from_user.username != null) {
				rootJson.put("from_name", from_user.username);
			} else {
				rootJson.put("from_name", smsDN);
			}
			
			rootJson.put("from_user", smsDN);

			rootJson.put("room_id", roomKey);
			rootJson.put("to_user", to_user);//like mutiple phoneNumber 010-phone,010-phone2,010-phone3,...
			rootJson.put("msg_type", type);
			rootJson.put("msg", message);
			rootJson.put("user_type", user_type);
			rootJson.put("client_key", client_key);
			rootJson.put("company", COMPANY);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            rootJson.put("device_type", "android");


            // Callback number choice: the stored preference, replaced by smsDN when it is empty or
            // "Default" in any case, then replaced by changeSendNumber when that is non-empty.
            // Preference "Default" with an empty changeSendNumber gives smsDN; preference "X" with
            // changeSendNumber "Y" gives "Y".
            String default_mysubdn = SharedPreferenceManager.getSmsChangedSendNumber(context);
			if(default_mysubdn.equalsIgnoreCase("Default") || default_mysubdn.isEmpty()) {
				default_mysubdn = smsDN;
			}

			if(changeSendNumber != null && !changeSendNumber.isEmpty()) {
				default_mysubdn = changeSendNumber;
			}

			rootJson.put("callback_no", default_mysubdn);
			// rep_number carries changeSendNumber exactly as given, independent of the callback
			// number choice above.
			rootJson.put("rep_number", changeSendNumber);

			// Attachments are keyed from 1: two files become attach1 and attach2.
			for (int i = 0; i < arrayList.size(); i++) {
				WorkingMessage wm = arrayList.get(i);

				JSONObject attachJson = new JSONObject();
				attachJson.put("origin_name", wm.mOriginFileName);
				attachJson.put("upload_path", ServerAddress.MMS_UPLOAD_URL + wm.mNewDesFileName);
				attachJson.put("upload_file", wm.mNewDesFileName);
				String msgType = "unKnown";
				int mAttachmentType = wm.mAttachmentType;
				switch (mAttachmentType) {
					case 1:
					    msgType = "image";
					    break;
	
					case 2:
					    msgType = "video";
					    break;
	
					case 3:
					    msgType = "audio";
					    break;
	
					default:
					    break;
				}

				attachJson.put("type", msgType);

				int j = i + 1;
				rootJson.put("attach" + j, attachJson);
			}
			
			// the access token is kept out of the log
			JSONObject logJson = new JSONObject(rootJson.toString());
			logJson.remove("oauth_token");
			LogHelper.e(TAG, "sendMmsSingleMessage " + logJson.toString(2));
		} catch (Exception e) {
            LogHelper.e(TAG, "Error sendMmsSingleMessage " + e.getMessage());
		}

        // The request is queued before the optimistic message is built; both use client_key, which
        // is how a later failure is matched to that message.
        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MO_MMS_MSG, rootJson).request(new IntergratedRequestInterface() {
			
			@Override
			public void notifyResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int resultCode = json.getInt("code");					
					// Code 200 needs no action; the optimistic message stays as shown.
					if(resultCode == 200) {
					} else {
						try {
							LogHelper.e(TAG, "fail sendMmsSingleMessage " + json.toString(2));
						} catch (Exception e) {
						}

                        errorHandler(client_key, 2204, resultCode, null);
					}
				} catch (Exception e) {
                    LogHelper.e(TAG, "error sendMmsSingleMessage " + e.getMessage());
                    errorHandler(client_key, 2204, -2, null);
                }
			}
			
			@Override
			public void notifyErrorResult() {
				errorHandler(client_key, 2204, -2, null);
			}
		});

        // The optimistic message may be null if building it threw.
        if(moSmsManagerInterface != null) {
            moSmsManagerInterface.notifyPreUIUpdate(
                    sms_makePreMMSUIMessage(roomKey, client_key, message, type, to_user, arrayList)
            );
        }

	}
	
	/**
	 * Same body, callback number rule and attachment numbering as sendMmsSingleMessage, but posted
	 * to the multiple-recipient endpoint; failures are reported with request code 2208.
	 */
	public void sendMmsMutipleMessage(String roomKey, String message, String type, String to_user, ArrayList<WorkingMessage> arrayList, final String changeSendNumber) {
		String client_key = makeClientMsgKey();
		String user_type = userInfo.payment_type;
		JSONObject rootJson = new JSONObject();
		
		try {
			OrgUserInfo from_user = ManageAllContactInfo.getInstance(context).getOrgUserInfoByNumber(smsDN);
			if(from_user != null && from_user.username != null) {
				rootJson.put("from_name", from_user.username);
			} else {
				rootJson.put("from_name", smsDN);
			}
			
			rootJson.put("from_user", smsDN);

			rootJson.put("room_id", roomKey);
			rootJson.put("to_user", to_user);//like mutiple phoneNumber 010-phone,010-phone2,010-phone3,...
			rootJson.put("msg_type", type);
			rootJson.put("msg", message);
			rootJson.put("user_type", user_type);
			rootJson.put("client_key", client_key);
			rootJson.put("company", COMPANY);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            rootJson.put("device_type", "android");
			
			
			String default_mysubdn = SharedPreferenceManager.getSmsChangedSendNumber(context);
			if(default_mysubdn.equalsIgnoreCase("Default") || default_mysubdn.isEmpty()) {
				default_mysubdn = smsDN;
			}

			if(changeSendNumber != null && !changeSendNumber.isEmpty()) {
				default_mysubdn = changeSendNumber;
			}

			rootJson.put("callback_no", default_mysubdn);
			rootJson.put("rep_number", changeSendNumber);

			for (int i = 0; i < arrayList.size(); i++) {
				WorkingMessage wm = arrayList.get(i);

				JSONObject attachJson = new JSONObject();
				attachJson.put("origin_name", wm.mOriginFileName);
				attachJson.put("upload_path", ServerAddress.MMS_UPLOAD_URL + wm.mNewDesFileName);
				attachJson.put("upload_file", wm.mNewDesFileName);
				String msgType = "unKnown";
				int mAttachmentType = wm.mAttachmentType;
				switch (mAttachmentType) {
					case 1:
					    msgType = "image";
					    break;
	
					case 2:
					    msgType = "video";
					    break;
	
					case 3:
					    msgType = "audio";
					    break;
	
					default:
					    break;
				}

				attachJson.put("type", msgType);

				int j = i + 1;
				rootJson.put("attach" + j, attachJson);
			}
			
			// the access token is kept out of the log
			JSONObject logJson = new JSONObject(rootJson.toString());
			logJson.remove("oauth_token");
			LogHelper.e(TAG, "sendMmsMutipleMessage " + logJson.toString(2));
		} catch (Exception e) {
            LogHelper.e(TAG, "Error sendMmsMutipleMessage " + e.getMessage());
		}

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MUTIPLE_MO_MMS_MSG, rootJson).request(new IntergratedRequestInterface() {
			
			@Override
			public void notifyResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int resultCode = json.getInt("code");					
					if(resultCode == 200) {
					} else {
						try {
							LogHelper.e(TAG, "fail sendMmsMutipleMessage " + json.toString(2));
						} catch (Exception e) {
						}

                        errorHandler(client_key, 2208, resultCode, null);
					}
				} catch (Exception e) {
                    LogHelper.e(TAG, "error sendMmsMutipleMessage " + e.getMessage());
                    errorHandler(client_key, 2208, -2, null);
                }
			}
			
			@Override
			public void notifyErrorResult() {
				errorHandler(client_key, 2208, -2, null);
			}
		});

        if(moSmsManagerInterface != null) {
            moSmsManagerInterface.notifyPreUIUpdate(
                    sms_makePreMMSUIMessage(roomKey, client_key, message, type, to_user, arrayList)
            );
        }

	}
	
	/**
	 * Unlike the MMS senders, it returns without sending or updating the UI when the body cannot
	 * be built. Failures are reported with request code 2203, and the chosen callback number is
	 * also passed into the optimistic message.
	 */
	public void sendSmsSingleMessage(String roomKey, String message, String type, String to_user, String changeSendNumber) {
		String user_type = userInfo.payment_type;
		String client_key = makeClientMsgKey();
		
		String default_mysubdn = SharedPreferenceManager.getSmsChangedSendNumber(context);
		
		JSONObject rootJson = new JSONObject();
		
		try {
			OrgUserInfo from_user = ManageAllContactInfo.getInstance(context).getOrgUserInfoByNumber(smsDN);
			if(from_user != null && from_user.username != null) {
				rootJson.put("from_name", from_user.username);
			} else {
				rootJson.put("from_name", smsDN);
			}
			
			rootJson.put("from_user", smsDN);
			rootJson.put("room_id", roomKey);
			rootJson.put("to_user", to_user);//like mutiple phoneNumber 010-phone,010-phone2,010-phone3,...
			rootJson.put("msg_type", type);
			rootJson.put("msg", message);
			rootJson.put("user_type", user_type);
			rootJson.put("company", COMPANY);
			rootJson.put("client_key", client_key);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            rootJson.put("device_type", "android");
			
			if(default_mysubdn.equalsIgnoreCase("Default") || default_mysubdn.isEmpty()) {
				default_mysubdn = smsDN;
			}

			if(changeSendNumber != null && !changeSendNumber.isEmpty()) {
				default_mysubdn = changeSendNumber;
			}

			rootJson.put("callback_no", default_mysubdn);
			rootJson.put("rep_number", changeSendNumber);

		} catch (Exception e) {
			return;
		}
				
		new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MO_SMS_MSG, rootJson).request(new IntergratedRequestInterface() {
			
			@Override
			public void notifyResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int resultCode = json.getInt("code");					
					if(resultCode == 200) {
					} else {
						try {
							LogHelper.e(TAG, "fail sendSmsSingleMessage " + json.toString(2));
						} catch (Exception e) {
						}

                        errorHandler(client_key, 2203, resultCode, null);
					}
				} catch (Exception e) {
                    LogHelper.e(TAG, "error sendSmsSingleMessage " + e.getMessage());
                    errorHandler(client_key, 2203, -2, null);
                }
			}
			
			@Override
			public void notifyErrorResult() {
				errorHandler(client_key, 2203, -2, null);
			}
		});

        if(moSmsManagerInterface != null) {
            moSmsManagerInterface.notifyPreUIUpdate(
                    sms_makePreUIMessage(roomKey, client_key, message, type, to_user, default_mysubdn)
            );
        }
	}
	
	/**
	 * Same flow as sendSmsSingleMessage against the multiple-recipient endpoint; failures are
	 * reported with request code 2207.
	 */
	public void sendSmsMultipleMessage(String roomKey, String message, String type, String to_user, String changeSendNumber) {
		String user_type = userInfo.payment_type;
		String client_key = makeClientMsgKey();
		String default_mysubdn = SharedPreferenceManager.getSmsChangedSendNumber(context);
		
		JSONObject rootJson = new JSONObject();
		
		try {
			OrgUserInfo from_user = ManageAllContactInfo.getInstance(context).getOrgUserInfoByNumber(smsDN);
			if(from_user != null && from_user.username != null) {
				rootJson.put("from_name", from_user.username);
			} else {
				rootJson.put("from_name", smsDN);
			}
			
			rootJson.put("from_user", smsDN);
			rootJson.put("room_id", roomKey);
			rootJson.put("to_user", to_user);//like mutiple phoneNumber 010-phone,010-phone2,010-phone3,...
			rootJson.put("msg_type", type);
			rootJson.put("msg", message);
			rootJson.put("user_type", user_type);
			rootJson.put("company", COMPANY);
			rootJson.put("client_key", client_key);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            rootJson.put("device_type", "android");
			
			
			if(default_mysubdn.equalsIgnoreCase("Default") || default_mysubdn.isEmpty()) {
				default_mysubdn = smsDN;
			}

			if(changeSendNumber != null && !changeSendNumber.isEmpty()) {
				default_mysubdn = changeSendNumber;
			}

			rootJson.put("callback_no", default_mysubdn);
			rootJson.put("rep_number", changeSendNumber);

		} catch (Exception e) {
			return;
		}
				
		new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SEND_MULTIPLE_MO_SMS_MSG, rootJson).request(new IntergratedRequestInterface() {
			
			@Override
			public void notifyResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int resultCode = json.getInt("code");					
					if(resultCode == 200) {
					} else {
						try {
							LogHelper.e(TAG, "fail sendSmsMultipleMessage " + json.toString(2));
						} catch (Exception e) {
						}

                        errorHandler(client_key, 2207, resultCode, null);
					}
				} catch (Exception e) {
                    LogHelper.e(TAG, "error sendSmsSingleMessage " + e.getMessage());
                    errorHandler(client_key, 2207, -2, null);
                }
			}
			
			@Override
			public void notifyErrorResult() {
				errorHandler(client_key, 2207, -2, null);
			}
		});

        if(moSmsManagerInterface != null) {
            moSmsManagerInterface.notifyPreUIUpdate(
                    sms_makePreUIMessage(roomKey, client_key, message, type, to_user, default_mysubdn)
            );
        }

	}
	
	/**
	 * Asks the server to create a room with an id chosen by the caller. On code 200 the listener
	 * gets (true, roomKey); any other code, an unreadable response or a request error gives
	 * (false, "").
	 */
	public void execCreateSingleSmsRoom(final String roomKey, String sendNumber,  String number) {		
		JSONObject rootJson = new JSONObject();
	    try {
	    	rootJson.put("from_user", smsDN);
	    	rootJson.put("room_id", roomKey);
	    	rootJson.put("to_user", number);
			rootJson.put("rep_number", sendNumber);
			rootJson.put("company", COMPANY);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
			return;
		}
		
		new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CREATE_MO_SMS_ROOM, rootJson).request(new IntergratedRequestInterface() {
			
			@Override
			public void notifyResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					LogHelper.d(TAG, "execCreateSingleSmsRoom " + json.toString(2));
					
					boolean isOK = false;
					String createdRoomKey = "";
					int resultCode = json.getInt("code");
					if(resultCode == 200) {
						isOK = true;
						createdRoomKey = roomKey;
                    }

                    if(moSmsManagerInterface != null) {
                        moSmsManagerInterface.notifyCreatedNewRoom(isOK, createdRoomKey);
                    }

				} catch (Exception e) {
					LogHelper.e(TAG, "error execCreateSingleSmsRoom " + e.getMessage());
                    if(moSmsManagerInterface != null) {
                        moSmsManagerInterface.notifyCreatedNewRoom(false, "");
                    }
                }
			}

			@Override
			public void notifyErrorResult() {
				if(moSmsManagerInterface != null) {
					moSmsManagerInterface.notifyCreatedNewRoom(false, "");
				}
			}
		});
	}

    /**
     * Here the server assigns the room id, read from room_id in the reply; a 200 reply without
     * room_id throws and is reported as (false, "").
     */
    public void execCreateMultipleSmsRoom(String sendNumber ,String numbers) {
        JSONObject rootJson = new JSONObject();
        try {
            rootJson.put("from_user", smsDN);
            rootJson.put("to_user", numbers);
            rootJson.put("rep_number", sendNumber);
            rootJson.put("company", COMPANY);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            return;
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CREATE_MUTIPLE_MO_SMS_ROOM, rootJson).request(new IntergratedRequestInterface() {

            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    LogHelper.d(TAG, "execCreateMultipleSmsRoom " + json.toString(2));

                    boolean isOK = false;
                    String roomKey = "";
                    int resultCode = json.getInt("code");
                    if(resultCode == 200) {
                        isOK = true;
                        roomKey = json.getString("room_id");
                    }

                    if(moSmsManagerInterface != null) {
                        moSmsManagerInterface.notifyCreatedNewRoom(isOK, roomKey);
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "error execCreateMultipleSmsRoom " + e.getMessage());
                    if(moSmsManagerInterface != null) {
                        moSmsManagerInterface.notifyCreatedNewRoom(false, "");
                    }
                }
            }

            @Override
            public void notifyErrorResult() {
                if(moSmsManagerInterface != null) {
                    moSmsManagerInterface.notifyCreatedNewRoom(false, "");
                }
            }
        });
    }

    /**
     * Searches one room's messages for keyword, sending the room's create time from
     * getRoomCreateTime as transaction_time. If the body cannot be fully built it is still sent
     * with the fields set so far.
     */
    public void searchSmsWord(String roomKey, final String keyword) {
        LogHelper.d(TAG, "searchSmsWord");
        long createRoomTime = getRoomCreateTime(roomKey);

        JSONObject rootJson = new JSONObject();
        try {
            rootJson.put("room_id", roomKey);
            rootJson.put("transaction_time", String.valueOf(createRoomTime));
            rootJson.put("message", keyword);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_FIND_SMS_MSG, rootJson).request(new IntergratedRequestInterface() {

            @Override
            public void notifyResult(String jsonString) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    LogHelper.d(TAG, "searchSmsWord = " + jsonArray.length());

                    ArrayList<ChatSearchInfo> chatSearchInfos = new ArrayList<>(jsonArray.length());
                    for(int i=0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);

                        ChatSearchInfo chatSearchInfo = new ChatSearchInfo();
                        chatSearchInfo.idx = (json.has("idx") ? json.getString("idx") : "");
                        chatSearchInfo.roomid = (json.has("roomid") ? json.getString("roomid") : "");
                        chatSearchInfo.message_id = (json.has("message_id") ? json.getString("message_id") : "");
                        chatSearchInfo.userid = (json.has("userid") ? json.getString("userid") : "");
                        chatSearchInfo.message = (json.has("message") ? json.getString("message") : "");

                        // Each missing field defaults to empty text or 0, so one sparse row does
                        // not abort the whole result; the sender name is resolved locally from
                        // userid.
                        chatSearchInfo.transaction_time = (json.has("transaction_time") ? json.getLong("transaction_time") : 0);
                        chatSearchInfo.userName = ManageAllContactInfo.getInstance(context).getUserNameByID(chatSearchInfo.userid);
                        chatSearchInfos.add(chatSearchInfo);
                    }
                    if(moSmsManagerInterface != null) {
                        moSmsManagerInterface.notifySearchChatMsg(chatSearchInfos);
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "Error searchSmsWord " + e.getMessage());
                    if(moSmsManagerInterface != null) {
                        moSmsManagerInterface.notifySearchChatMsg(null);
                    }
                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }


	/**
	 * Asks the server to exit all rooms in roomsArray; the reply is only logged and this method
	 * does not change the local maps.
	 */
	public void execExitSmsRoom(JSONArray roomsArray) {

        LogHelper.e(TAG, "execExitSmsRoom : " + roomsArray.toString());

		JSONObject rootJson = new JSONObject();
	    try {
	    	rootJson.put("from_user", smsDN);
	    	rootJson.put("room_id", roomsArray);
            rootJson.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
			return;
		}
		
		new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_EXIT_MO_SMS_ROOM, rootJson).request(new IntergratedRequestInterface() {
			
			@Override
			public void notifyResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					LogHelper.d(TAG, "execExitSmsRoom " + json.toString(2));

				} catch (Exception e) {
				}
			}
			
			@Override
			public void notifyErrorResult() {
				
			}
		});
	}

	//-- search Room 처리
	public void addSearchRoom_in_savedRoomInfoMap(String roomKey, RoomListInfo roomListInfo) {
        // Adds a search result only when the id is absent, so a room already cached from the query
        // or live events keeps its entry.
        if (!savedRoomInfoMap.containsKey(roomKey)) {
            savedRoomInfoMap.put(roomKey, roomListInfo);
        }
    }

    /**
     * Resolves each search key against the main cache and skips keys whose room is not cached,
     * then sorts with RoomListInfo's own ordering.
     */
    public ArrayList<RoomListInfo> getUISearchRoomList() {
        uiSearchRoomList.clear();

        for (String roomKey : searchRoomMap.keySet()) {
            RoomListInfo roomListInfo = savedRoomInfoMap.get(roomKey);
            if(roomListInfo != null) {
                uiSearchRoomList.add(roomListInfo);
            }
        }

        Collections.sort(uiSearchRoomList);

        return uiSearchRoomList;
    }

    /**
     * Clears only the search keys; rooms added to the cache from search results stay there.
     */
    public void clearSearchRoomMap() {
        searchRoomMap.clear();
    }
	
	/**
	 * Keyed by the room's own key; adding the same room twice leaves a single entry.
	 */
	public void addSearchRoomMap(RoomListInfo roomListInfo) {
        searchRoomMap.put(roomListInfo.getRoom_key(), roomListInfo);
    }

	/**
	 * Receives send failures, optimistic messages, search results, room creation outcomes and room
	 * removals from this class; a null search result list means the response could not be parsed.
	 */
	public static interface ParseMoSmsManagerInterface {
		void notifySingleChatExitUser(String roomKey);
        void notifyMultiChatMemberExit(String roomKey, int roomMemberCnt);
        void notifySearchChatMsg(ArrayList<ChatSearchInfo> chatSearchInfos);
		void notifyCreatedNewRoom(boolean isOK, String roomKey);

        void notifyMessageSendFail(String mClientKey, int requestCode, int resultCode, String text);
		void notifyPreUIUpdate(ChatMessagesInfo chatInfo);

        void notifyRoomRemoved(String roomKey);
    }
	
	/**
	 * notifyRoomAdded receives only the text "new room" from this class; notifyRoomDeleted gets
	 * every id removed in one refresh pass, or a single id for a live delete.
	 */
	public static interface RoomAddAndRemoveCallback {
		void notifyRoomAdded(String fromWhere);
		void notifyRoomDeleted(ArrayList<String> deleteRoomList);
	}
	
	/**
	 * Called with the room id after a live UPDATE has replaced that room's cache entry.
	 */
	public static interface RoomUpdatedCallback {
		void notifyRoomUpdated(String roomKey);
	}
}
