/*
 * Lets the user select favorite contacts and delete them on the server. On creation it loads the
 * favorites cached in the local database and shows them through a FavoriteListAdapter in
 * FAVORITE_DELETE mode when the list is non-empty. It then requests a fresh list from the server
 * and redraws when that answer arrives. Row taps and the action-bar checkbox change the isSelected
 * flags on the shared ContactsInfo objects, and updateDeleteCountText copies the current selection
 * into mCheckedList. Confirming the delete dialog sends those items' p_idx and types values as
 * comma-joined strings; on success the activity returns RESULT_OK with the types string and
 * finishes.
 */
package kr.ne.pridania.MainMenuUI.Favorite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class FavoriteDeleteActivity extends BaseAppCompatActivity {
    private static final String TAG = FavoriteDeleteActivity.class.getSimpleName();

    public static final String PARAMS_DELETE_LIST = "deleteFavoriteList";

    private ActionBar mActionBar;
    private Button mActionBarDeleteButton;
    private CheckBox mActionBarCheckBox;

    /**
     * The adapter keeps this same list by reference, and parsing clears and refills it in place.
     * So an existing adapter sees the new contents, including an emptied list, without being
     * handed a new list.
     */
    private ArrayList<ContactsInfo> mFavoriteList = new ArrayList<>();
    private FavoriteListAdapter adapter;
    /**
     * Holds the selected items when at least one is selected, otherwise null. It is set only by
     * updateDeleteCountText, and deleteFavorite reads nothing else.
     */
    private ArrayList<ContactsInfo> mCheckedList;

    private ListView favorite_delete_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_delete);

        setCustomActionBar();
        favorite_delete_list = (ListView) findViewById(R.id.favorite_delete_list);
        favorite_delete_list.setOnItemClickListener(onItemClickListener);

        getFavoriteList();
    }

    /**
     * The cached list is shown first so the screen is filled at once; the server callback later
     * reparses and redraws over it.
     */
    private void getFavoriteList() {
        getAllFavoriteInfoFromDB();
        showFavoriteList();
        getFavoriteFromServer();
    }

    /**
     * When the cached JSON is empty, mFavoriteList is left as it was rather than cleared.
     */
    private void getAllFavoriteInfoFromDB() {
        ManageAllContactInfo.JsonDBInputData inputData = DBManager.getInstance(this).getFavoriteInfoFromDB();
        if(inputData.json_string.isEmpty()) {
            LogHelper.d(TAG, "getAllFavoriteInfoFromDB json_string.isEmpty");
            return;
        }

        procressFavoriteListParsing(inputData.json_string, "getAllFavoriteInfoFromDB");
    }

    /**
     * Replaces mFavoriteList with the contacts parsed from jsonString; a null or empty parse
     * result leaves the list empty.
     */
    private void procressFavoriteListParsing(String jsonString, String comment) {
        mFavoriteList.clear();

        ArrayList<ContactsInfo> contactList = AsyncContactServerHttp.getFavoriteList(jsonString);
        if(contactList != null && contactList.size() != 0) {
            LogHelper.d(TAG, "procressFavoriteListParsing size = " + contactList.size());
            mFavoriteList.addAll(contactList);
        } else {
            LogHelper.d(TAG, "procressFavoriteListParsing list size = 0");
        }
    }

    /**
     * With items, each call builds a new adapter in delete mode, which also gives every item a new
     * random background. With no items, an existing adapter is told its shared list changed and
     * the counter is recomputed. getSelectedAll is then empty and getCount is 0, so the delete
     * button hides and, since 0 == 0, the checkbox becomes checked.
     */
    private void showFavoriteList() {
        LogHelper.d(TAG, "showFavoriteList");
        if(mFavoriteList != null && mFavoriteList.size() != 0) {
            LogHelper.d(TAG, "showFavoriteList szie = " + mFavoriteList.size());
            adapter = new FavoriteListAdapter(this, mFavoriteList);
            adapter.setMode( FavoriteListAdapter.FAVORITE_DELETE );
            favorite_delete_list.setAdapter(adapter);
        } else {
            LogHelper.d(TAG, "showFavoriteList list = 0");
            if(adapter != null) {
                adapter.notifyDataSetChanged();
                updateDeleteCountText(adapter.getSelectedAll(), adapter.getCount());
            }
        }
    }

    /**
     * Sends the stored user id, an empty username and the current access token; the callback
     * parses the returned JSON into mFavoriteList and redraws.
     */
    private void getFavoriteFromServer() {
        LogHelper.d(TAG, "getFavoriteListFromServer");
        UserInfo uInfo = DBManager.getInstance(this).selectUserInfo();

        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("userid", uInfo.user_id);
        params.put("username", "");
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        AsyncContactServerHttp asyncContactServerHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_LIST, params);
        asyncContactServerHttp.setRequestGetFavoriteList(new AsyncContactServerHttp.GetFavoriteListInterface() {
            @Override
            public void notifyFavoriteList(String jsonString) {
                procressFavoriteListParsing(jsonString, "getFavoriteFromServer");
                showFavoriteList();
            }
        });
        asyncContactServerHttp.execute();
    }

    /**
     * adapter is set here, because the list view has rows only after showFavoriteList attached an
     * adapter. The tap flips the row's flag and its check image, then recounts the selection.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            adapter.changeSelection(view, position);
            updateDeleteCountText(adapter.getSelectedAll(), adapter.getCount());
        }
    };

    private void setCustomActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflaterS = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View viewCustomActionBar = inflaterS.inflate(R.layout.action_bar_delete_count_layout, null);

        mActionBar.setCustomView( viewCustomActionBar );
        mActionBarCheckBox = (CheckBox) mActionBar.getCustomView().findViewById(R.id.delete_count);
        // Reads the state the click has just toggled: checked selects every item and unchecked
        // clears them all. Rows are then redrawn and the counter is recomputed, which can set the
        // checkbox again, for example back to checked on an empty list.
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter == null) {
                    LogHelper.d(TAG, "adapter is null");
                    return;
                }

                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);
                adapter.setCheckAll(isChecked);
                adapter.notifyDataSetChanged();
                updateDeleteCountText(adapter.getSelectedAll(), adapter.getCount());
            }
        });

        mActionBarDeleteButton = (Button) mActionBar.getCustomView().findViewById(R.id.delete_button);
        // Stays hidden until something is selected; INVISIBLE keeps its space in the action bar.
        mActionBarDeleteButton.setVisibility(View.INVISIBLE);
        mActionBarDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "Delete onClick...");
                if(v.getId() == R.id.delete_button) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(FavoriteDeleteActivity.this, R.style.AlertDialogeTheme);
                    // Deletion runs only from the positive button; the negative button just
                    // dismisses the dialog.
                    alert.setTitle(R.string.common_confirm).setMessage(R.string.favorite_confirm_delete).setIcon(R.drawable.ic_alram_yellow_36).setCancelable(true).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteFavorite();
                        }
                    }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }
        });
    }

    /**
     * The delete button shows, and mCheckedList is set, only when the selection is non-empty. The
     * checkbox is checked when every row is selected, and its label carries the selected count.
     * Example: 2 of 5 selected gives a visible button, an unchecked box and 2 in the label.
     */
    public void updateDeleteCountText(ArrayList<ContactsInfo> checkedList, int totalCount) {
        if(checkedList.size() > 0) {
            mActionBarDeleteButton.setVisibility(View.VISIBLE);
            mCheckedList = checkedList;

        } else {
            mActionBarDeleteButton.setVisibility(View.INVISIBLE);
            mCheckedList = null;
        }

        if(checkedList.size() == totalCount) {
            mActionBarCheckBox.setChecked(true);
        } else {
            mActionBarCheckBox.setChecked(false);
        }

        String textCount = String.format(getString(R.string.common_select_count), checkedList.size());
        mActionBarCheckBox.setText(textCount);
    }

    private void deleteFavorite() {
        if(mCheckedList == null || mCheckedList.size() == 0)
            return;

        // The two lists stay index-aligned, so the nth idx and the nth type belong to the same
        // contact.
        ArrayList<String> idxList = new ArrayList<String>();
        ArrayList<String> typeList = new ArrayList<String>();
        for(ContactsInfo item : mCheckedList) {
            idxList.add(item.p_idx);
            typeList.add(item.types);
        }

        try {
            // ArrayList.toString gives "[a, b]"; cutting the brackets and removing the spaces
            // yields "a,b". Spaces inside a value are removed as well. If an exception is thrown,
            // it is logged and no request is sent.
            String modifiedIdx = idxList.toString().substring(1, idxList.toString().length() - 1).replace(" ", "").trim();
            LogHelper.d(TAG, "selectDoneContactList idx = " + modifiedIdx);

            String modifiedType = typeList.toString().substring(1, typeList.toString().length() - 1).replace(" ", "").trim();
            LogHelper.d(TAG, "selectDoneContactList types = " + modifiedType);

            requestDeleteFavorite(modifiedIdx, modifiedType);

        } catch (Exception e ){
            LogHelper.e(TAG, "Error deleteFavorite " + e.getMessage());
        }
    }

    /**
     * On success it returns RESULT_OK carrying the same comma-joined types string under "types"
     * and closes. On failure it shows a toast and stays open with the selection unchanged.
     */
    private void requestDeleteFavorite(String idx, final String types) {
        LogHelper.d(TAG, "requestDeleteFavorite");
        UserInfo uInfo = DBManager.getInstance(this).selectUserInfo();
        String userID = uInfo.user_id;
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();

        params.put("userid", userID);
        params.put("p_idx", idx);
        params.put("types", types);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncContactServerHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_DELETE
                , params);

        asyncContactServerHttp.setRequestUpdateFavorite(new AsyncContactServerHttp.UpdateFavoriteInterface() {
            @Override
            public void notifyUpdateFavorite(boolean isSuccess) {
                LogHelper.d(TAG, "requestDeleteFavorite " + isSuccess);
                if(isSuccess) {
                    Toast.makeText(FavoriteDeleteActivity.this, R.string.favorite_toast_delete_favorite, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("types", types);
                    setResult(RESULT_OK, intent);
                    finish();

                } else {
                    Toast.makeText(FavoriteDeleteActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        asyncContactServerHttp.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without calling setResult, so the caller receives RESULT_CANCELED.
        switch( item.getItemId() ) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
