/*
 * Lists the user's contact groups fetched from the server and, depending on "contactMode", either
 * manages them or picks contacts from one. requestGroupList fills groupList, which is shared by
 * the list view, the options menu and the extras handed to child screens. It runs again whenever a
 * child screen returns RESULT_OK. In managing mode a tap opens the edit screen. In the other modes
 * a tap fetches that group's members and either returns all their idx values or shows a dialog for
 * picking one. Server callbacks check isFinishing before touching the views.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * The contact groups (107). "contactMode" is ContactFragment's mode: 0 manages the groups (add,
 * edit, delete, reorder; RESULT_OK after any change); 4 returns the idx list of the tapped group's
 * members as "contact_selected"; 2 lets one member of the tapped group be picked and returns it
 * as "contact_selected".
 */
public class ContactGroupListViewActivity extends BaseAppCompatActivity {
    private static final String TAG = ContactGroupListViewActivity.class.getSimpleName();

    private static final int CONTACT_MODE_NORMAL = 0;
    private static final int CONTACT_MODE_DIAL_SELECT = 2;
    private static final int CONTACT_MODE_MULTI_SELECT = 4;

    /**
     * A mode other than 0, 2 or 4 still fetches members on tap, but the member callback acts only
     * on 2 and 4, so nothing is returned.
     */
    private int mContactMode = CONTACT_MODE_NORMAL;
    private ListView groupListView;
    private TextView emptyItem;
    /**
     * Final and refilled in place. The adapter is built in the same order, so a clicked position
     * indexes straight into this list.
     */
    private final ArrayList<ContactGroupData> groupList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_group_list_view);
        // Canceled unless a group change or a selection happens.
        setResult(RESULT_CANCELED);

        mContactMode = getIntent().getIntExtra("contactMode", CONTACT_MODE_NORMAL);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.contact_group);
        ab.setDisplayHomeAsUpEnabled(true);

        groupListView = (ListView) findViewById(R.id.groupListView);
        emptyItem = (TextView) findViewById(R.id.emptyItem);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onGroupSelected(groupList.get(position));
            }
        });

        // The list stays empty until the server callback arrives.
        requestGroupList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the managing mode changes groups.
        if (mContactMode == CONTACT_MODE_NORMAL) {
            getMenuInflater().inflate(R.menu.contact_group_list_menu, menu);
        }
        // Returns true even in the selection modes, where no menu is inflated.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items are null when the menu was not inflated, which is why both lookups are
        // null-checked.
        MenuItem delete = menu.findItem(R.id.menu_delete);
        MenuItem reorder = menu.findItem(R.id.menu_reorder);
        // Delete needs at least one group, and reorder needs at least two.
        if (delete != null) delete.setVisible(!groupList.isEmpty());
        if (reorder != null) reorder.setVisible(groupList.size() > 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_add) {
            Intent intent = new Intent(this, ContactGroupAddAndEditActivity.class);
            intent.putExtra(ContactGroupAddAndEditActivity.MODE, ContactGroupAddAndEditActivity.MODE_GROUP_ADD);
            // Each child screen receives the full current group list.
            intent.putParcelableArrayListExtra("groupItemInfo", groupList);
            launcher_group_changed.launch(intent);
            return true;
        } else if (id == R.id.menu_delete) {
            Intent intent = new Intent(this, ContactGroupDeleteActivity.class);
            intent.putParcelableArrayListExtra(ContactGroupDeleteActivity.DELET_GROUP_LIST, groupList);
            launcher_group_changed.launch(intent);
            return true;
        } else if (id == R.id.menu_reorder) {
            Intent intent = new Intent(this, ContactGroupReOrderActivity.class);
            intent.putParcelableArrayListExtra("groupItemInfo", groupList);
            launcher_group_changed.launch(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires.
     */
    ActivityResultLauncher<Intent> launcher_group_changed = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The contact screen reloads its lists when this screen closes.
                        setResult(RESULT_OK);
                        // Reloads so the list and menu reflect the change.
                        requestGroupList();
                    }
                }
            });

    private void requestGroupList() {
        UserInfo ui = DBManager.getInstance(this).selectUserInfo();
        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("user_id", ui.user_id);
        param.put("company", SharedPreferenceManager.getMyCompany(this));
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncTask = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_GROUP_LIST, param);
        asyncTask.setRequestGroupListCallback(new AsyncContactServerHttp.GetGroupListInterface() {
            @Override
            public void notifyGroupList(ArrayList<ContactGroupData> list) {
                // A reply that arrives after the screen began closing is dropped.
                if (isFinishing()) return;
                groupList.clear();
                // A null reply is treated as no groups.
                if (list != null) groupList.addAll(list);

                ArrayList<String> names = new ArrayList<>();
                for (ContactGroupData group : groupList) {
                    // For example, a group "Sales" with memberCnt 3 is shown as "Sales (3)"; with
                    // 0 it is shown as just "Sales".
                    names.add(group.memberCnt > 0 ? group.group_name + " (" + group.memberCnt + ")" : group.group_name);
                }
                groupListView.setAdapter(new ArrayAdapter<>(ContactGroupListViewActivity.this, android.R.layout.simple_list_item_1, names));
                emptyItem.setVisibility(groupList.isEmpty() ? View.VISIBLE : View.GONE);
                groupListView.setVisibility(groupList.isEmpty() ? View.GONE : View.VISIBLE);
                // Makes onPrepareOptionsMenu run again so delete and reorder match the new count.
                invalidateOptionsMenu();
            }
        });
        asyncTask.execute();
    }

    private void onGroupSelected(ContactGroupData group) {
        if (mContactMode == CONTACT_MODE_NORMAL) {
            Intent intent = new Intent(this, ContactGroupAddAndEditActivity.class);
            intent.putExtra(ContactGroupAddAndEditActivity.MODE, ContactGroupAddAndEditActivity.MODE_GROUP_EDIT);
            intent.putExtra(ContactGroupAddAndEditActivity.EDIT_GROUP, group);
            intent.putParcelableArrayListExtra("groupItemInfo", groupList);
            launcher_group_changed.launch(intent);
        } else {
            requestGroupMembers(group);
        }
    }

    private void requestGroupMembers(ContactGroupData group) {
        SimpleArrayMap<String, String> sendMap = new SimpleArrayMap<>();
        sendMap.put("userid", DBManager.getInstance(this).selectUserInfo().user_id);
        sendMap.put("company", SharedPreferenceManager.getMyCompany(this));
        // Search type "all" with an empty word requests every member of the group.
        sendMap.put("srch_type", "all");
        sendMap.put("srch_word", "");
        sendMap.put("group_id", group.group_id);
        sendMap.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp asyncHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_MEMBERS_IN_GROUP, sendMap);
        asyncHttp.setRequestGetMemberListInGroupCallback(new AsyncContactServerHttp.GetMemberListInGroupInterface() {
            @Override
            public void notifyMemberList(ArrayList<ContactsInfo> memberList) {
                if (isFinishing()) return;
                // An empty group shows a toast and keeps the screen open for another choice.
                if (memberList == null || memberList.isEmpty()) {
                    Toast.makeText(ContactGroupListViewActivity.this, R.string.contact_empty_contact, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Multi-select returns every member at once, without asking.
                if (mContactMode == CONTACT_MODE_MULTI_SELECT) {
                    ArrayList<String> idxList = new ArrayList<>();
                    for (ContactsInfo info : memberList) {
                        idxList.add(info.idx);
                    }
                    Intent data = new Intent();
                    data.putStringArrayListExtra("contact_selected", idxList);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (mContactMode == CONTACT_MODE_DIAL_SELECT) {
                    selectOneMember(memberList);
                }
            }
        });
        asyncHttp.execute();
    }

    private void selectOneMember(final ArrayList<ContactsInfo> memberList) {
        String[] names = new String[memberList.size()];
        for (int i = 0; i < memberList.size(); i++) {
            ContactsInfo info = memberList.get(i);
            // Each dialog label is the name, two spaces, then the representative number.
            names[i] = info.username + "  " + ContactUtil.findRepresentNumber(info);
        }
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogHelper.d(TAG, "selected member " + memberList.get(which).idx);
                        Intent data = new Intent();
                        // The whole ContactsInfo is returned under the same key that mode 4 uses
                        // for an idx list, so the caller must know which mode it launched.
                        data.putExtra("contact_selected", memberList.get(which));
                        setResult(RESULT_OK, data);
                        finish();
                    }
                })
                .show();
    }
}
