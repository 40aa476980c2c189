/*
 * Caches the user's blocked numbers in memory, filled from the server and looked up by phone
 * number. requestGetBlockList must finish before lookups see anything, because its response
 * callback replaces the whole map; until then getBlockIdx, getAdminBlockIdx and getBlockList work
 * on an empty cache. A single shared instance means every caller reads the same map.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.Context;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashMap;

import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class BlockListHelper {

    private static final String TAG = BlockListHelper.class.getSimpleName();

    private static BlockListHelper instance = new BlockListHelper();

    /**
     * Keyed by phone_num; when the server lists one number twice, the later entry in the list
     * wins.
     */
    private HashMap<String, BlockListInfo> mBlockHashMap = new HashMap<>();

    private BlockListHelper() {

    }

    public static BlockListHelper getInstance() {
        return instance;
    }

    public interface NotifyGetBlockListCallback {
        void NotifyGetBlockList();
    }

    /**
     * Sends the user id from the local database, an empty phone_num and the access token; the
     * cache only changes when the response callback runs.
     */
    public void requestGetBlockList(final Context context, final NotifyGetBlockListCallback callback) {
        LogHelper.d(TAG, "requestGetBlockList");
        UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
        String user_ID = userInfo.user_id;

        SimpleArrayMap<String, String> reqGetBlockData = new SimpleArrayMap<>();
        reqGetBlockData.put("userid", user_ID);
        reqGetBlockData.put("phone_num", "");
        reqGetBlockData.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp reqGetBlockList = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_BLOCK_LIST, reqGetBlockData);
        reqGetBlockList.setRequestBlockListCallback(new AsyncSettingsServerHttp.GetBlockListInterface() {
            @Override
            public void notifyGetBlockList(ArrayList<BlockListInfo> blockList) {
                // Clearing first drops numbers no longer listed, so an empty response empties the
                // cache.
                mBlockHashMap.clear();
                for(BlockListInfo info: blockList) {
                    mBlockHashMap.put(info.phone_num, info);
                }

                // callback may be null when only the refresh itself is wanted.
                if(callback!=null) {
                    callback.NotifyGetBlockList();
                }
            }
        });
        reqGetBlockList.execute();
    }


    /**
     * Returns the cached entry's idx, or null when the number is absent, e.g. before the first
     * refresh.
     */
    public String getBlockIdx(String phnNumber) {
        BlockListInfo info = mBlockHashMap.get(phnNumber);
        try {
            if (info != null && phnNumber.equals(info.phone_num) ) {
                LogHelper.d(TAG, "getBlockIdx phone_num : " + phnNumber + ", idx : " + info.idx);
                return info.idx;
            }
        } catch(Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Like getBlockIdx, but matches only entries whose to_phone_num is "*".
     */
    public String getAdminBlockIdx(String phnNumber) {
        BlockListInfo info = mBlockHashMap.get(phnNumber);
        try {
            // An entry with any to_phone_num other than "*" gives null here, though getBlockIdx
            // would return its idx.
            if (info != null && "*".equals(info.to_phone_num) && phnNumber.equals(info.phone_num)) {
                LogHelper.d(TAG, "getAdminBlockIdx phone_num : " + phnNumber + ", idx : " + info.idx);
                return info.idx;
            }
        } catch(Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Builds a fresh list on each call, ordered by the map rather than by the server response.
     */
    public ArrayList<BlockListInfo> getBlockList() {
        ArrayList<BlockListInfo> blockList = new ArrayList<>();
        for(BlockListInfo info : mBlockHashMap.values() ){
            blockList.add(info);
        }
        return blockList;
    }

}
