/*
 * Shows the user's favorites as a list with call buttons. At view creation the cached JSON from
 * the database is shown first. A server request then replaces it when the reply arrives. Both go
 * through showFavoriteList, which rebuilds mFavoriteList, the adapter and the empty view.
 * mFavoriteList is shared by row clicks, call buttons and the menu. Every child screen launched
 * through launcher_reload triggers a fresh server load when it returns RESULT_OK.
 */
package kr.ne.pridania.MainMenuUI.Favorite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.ne.pridania.MainMenuUI.Contact.ContactDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

/**
 * The favorites tab: cached favorites first, then the server list (117). Rows open the contact
 * detail, the row buttons call; the menu adds (FavoriteAddActivity) or deletes
 * (FavoriteDeleteActivity) favorites and the list reloads after either.
 */
public class FavoriteFragment extends Fragment {
    private static final String TAG = FavoriteFragment.class.getSimpleName();

    private ListView favoriteListView;
    private TextView emptyItem;
    private FavoriteListAdapter adapter;
    private final ArrayList<ContactsInfo> mFavoriteList = new ArrayList<>();

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public FavoriteFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are never invoked.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        favoriteListView = (ListView) view.findViewById(R.id.favoriteListView);
        emptyItem = (TextView) view.findViewById(R.id.emptyItem);

        favoriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getContext(), ContactDetailViewActivity.class);
                // The adapter wraps mFavoriteList itself, so the clicked position indexes it
                // directly.
                intent.putExtra("selectedContact", mFavoriteList.get(position));
                launcher_reload.launch(intent);
            }
        });

        // The cached list fills the screen while the server request is pending.
        loadFavoriteFromDB();
        requestFavoriteList();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorite_fragment_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem deleteMenu = menu.findItem(R.id.menu_delete);
        // Delete is offered only when there is something to delete.
        if (deleteMenu != null) deleteMenu.setVisible(!mFavoriteList.isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            launcher_reload.launch(new Intent(getContext(), FavoriteAddActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_delete) {
            launcher_reload.launch(new Intent(getContext(), FavoriteDeleteActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> launcher_reload = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The reload comes from the server only, not from the database cache.
                        requestFavoriteList();
                    }
                }
            });

    private void loadFavoriteFromDB() {
        ManageAllContactInfo.JsonDBInputData inputData = DBManager.getInstance(getContext()).getFavoriteInfoFromDB();
        // A missing or empty cache entry shows the empty view.
        if (inputData != null && inputData.json_string != null && !inputData.json_string.isEmpty()) {
            showFavoriteList(inputData.json_string);
        } else {
            showFavoriteList(null);
        }
    }

    private void requestFavoriteList() {
        UserInfo uInfo = DBManager.getInstance(getContext()).selectUserInfo();
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("userid", uInfo.user_id);
        params.put("username", "");
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp request = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_LIST, params);
        request.setRequestGetFavoriteList(new AsyncContactServerHttp.GetFavoriteListInterface() {
            @Override
            public void notifyFavoriteList(String jsonString) {
                // The reply can arrive after the fragment is detached, when getContext would be
                // null, so it is dropped.
                if (!isAdded()) return;
                showFavoriteList(jsonString);
            }
        });
        request.execute();
    }

    private void showFavoriteList(String jsonString) {
        mFavoriteList.clear();
        // Both a null string and a null parse result leave the list empty.
        if (jsonString != null) {
            ArrayList<ContactsInfo> list = AsyncContactServerHttp.getFavoriteList(jsonString);
            if (list != null) mFavoriteList.addAll(list);
        }
        LogHelper.d(TAG, "showFavoriteList size = " + mFavoriteList.size());

        // A fresh adapter is built on every load, in call mode, with the shared call button
        // listener.
        adapter = new FavoriteListAdapter(getContext(), mFavoriteList);
        adapter.setMode(FavoriteListAdapter.FAVORITE_CALL);
        adapter.setOnClickListener(callClickListener);
        favoriteListView.setAdapter(adapter);

        emptyItem.setVisibility(mFavoriteList.isEmpty() ? View.VISIBLE : View.GONE);
        favoriteListView.setVisibility(mFavoriteList.isEmpty() ? View.GONE : View.VISIBLE);
        // Lets onPrepareOptionsMenu show or hide delete for the new list size.
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    /** The adapter tags each call button with its row position under the button's own id. */
    private final View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is stored under the button's own id as the key and unboxes to the row
            // position.
            int position = (int) v.getTag(v.getId());
            // Both buttons use the contact's primary_number.
            String number = mFavoriteList.get(position).primary_number;
            if (v.getId() == R.id.contact_list_call_start) {
                VOIPService.startActionIDialCall(getContext(), number, PridaniaRTC.RTCType.AUDIO);
            } else if (v.getId() == R.id.videoCallBtn) {
                // A video call goes through the availability check rather than dialing directly.
                ContactFragment.checkVideoCallSendAvailable(getActivity(), number);
            }
        }
    };
}
