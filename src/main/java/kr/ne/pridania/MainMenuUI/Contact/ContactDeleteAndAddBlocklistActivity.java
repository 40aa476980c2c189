/*
 * Hosts a multi-select contact list fragment, chosen by "whereFrom", and acts on the contacts it
 * reports as checked. The public updateDeleteCountText stores the checked list in mCheckedList and
 * updates the custom action bar; disableActionBar hides the controls. The action bar check box
 * calls selectCheckAll on whichever fragment is in the container. The action button leads through
 * confirmAction to one of two paths: a confirmed server delete of all checked idx values in one
 * request, or a local block list insert with no dialog. Both paths set RESULT_OK and finish.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Multi-select over the personal ("whereFrom" 0) or shared (1) contact list. Mode 0 deletes the
 * selected contacts on the server (103) and returns RESULT_OK; mode 1 adds their representative
 * numbers to the name card block list.
 */
public class ContactDeleteAndAddBlocklistActivity extends BaseAppCompatActivity {
    private static final String TAG = ContactDeleteAndAddBlocklistActivity.class.getSimpleName();

    /**
     * Values read from the "mode" extra; any other value behaves as delete, because only
     * MODE_ADD_BLOCK_LIST is tested.
     */
    public static final int MODE_DELETE = 0;
    public static final int MODE_ADD_BLOCK_LIST = 1;

    /**
     * Defaults apply when the intent carries no extras.
     */
    private int mWhereFrom = ContactFragment.MENU_PRIVACY_CONTACT;
    private int mMode = MODE_DELETE;

    /**
     * These views exist only after setCustomActionBar runs, so disableActionBar and
     * updateDeleteCountText depend on onCreate having reached it.
     */
    private CheckBox mActionBarCheckBox;
    private Button mActionBarDeleteButton;
    /**
     * Null until the first updateDeleteCountText call; confirmAction guards against that.
     */
    private ArrayList<ContactsInfo> mCheckedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_delete_and_add_blocklist);

        mWhereFrom = getIntent().getIntExtra(ContactFragment.WHICH_PAGE, ContactFragment.MENU_PRIVACY_CONTACT);
        mMode = getIntent().getIntExtra("mode", MODE_DELETE);
        setResult(RESULT_CANCELED);

        // Set up before the fragment is added, so the action bar views already exist when the list
        // fragment is created.
        setCustomActionBar();

        // On recreation the fragment manager restores the existing fragment, so its selection
        // state is kept instead of being replaced by a fresh fragment.
        if (savedInstanceState == null) {
            // Mode 1 of the list fragments is the multi-select mode.
            Fragment fragment = (mWhereFrom == ContactFragment.MENU_UNION_CONTACT)
                    ? UnionContactListFragment.newInstance(1)
                    : PrivacyContactListFragment.newInstance(1);
            getSupportFragmentManager().beginTransaction().replace(R.id.contactContainer, fragment).commit();
        }
    }

    private void setCustomActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);

        // Inflated with no parent because the view is handed to the action bar as its custom view.
        View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_delete_count_layout, null);
        ab.setCustomView(customView);

        mActionBarCheckBox = (CheckBox) customView.findViewById(R.id.delete_count);
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contactContainer);
                // By the time onClick runs the box has already toggled, so isChecked is the new
                // state to apply to every row.
                boolean all = mActionBarCheckBox.isChecked();
                // Only the two known list fragment types are handled; anything else in the
                // container ignores the click.
                if (fragment instanceof PrivacyContactListFragment) {
                    ((PrivacyContactListFragment) fragment).selectCheckAll(all);
                } else if (fragment instanceof UnionContactListFragment) {
                    ((UnionContactListFragment) fragment).selectCheckAll(all);
                }
            }
        });

        mActionBarDeleteButton = (Button) customView.findViewById(R.id.delete_button);
        // The label follows the mode. The button stays hidden until something is checked.
        mActionBarDeleteButton.setText(mMode == MODE_ADD_BLOCK_LIST ? R.string.common_add : R.string.common_delete);
        mActionBarDeleteButton.setVisibility(View.INVISIBLE);
        mActionBarDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction();
            }
        });
    }

    /** The list has nothing to select: select-all and the action button are hidden. */
    public void disableActionBar() {
        mActionBarCheckBox.setVisibility(View.INVISIBLE);
        mActionBarDeleteButton.setVisibility(View.INVISIBLE);
    }

    public void updateDeleteCountText(ArrayList<ContactsInfo> checkedList, int totalCount) {
        mCheckedList = checkedList;
        mActionBarCheckBox.setVisibility(View.VISIBLE);
        // The action button shows only while at least one contact is checked.
        mActionBarDeleteButton.setVisibility(checkedList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        // For example, 3 checked of 3 ticks select-all. With 0 of 0 it stays unticked because
        // totalCount must be positive.
        mActionBarCheckBox.setChecked(totalCount > 0 && checkedList.size() == totalCount);
        mActionBarCheckBox.setText(String.format(getString(R.string.common_select_count), checkedList.size()));
    }

    private void confirmAction() {
        // With nothing checked the button does nothing.
        if (mCheckedList == null || mCheckedList.isEmpty()) return;
        // Adding to the block list skips the confirmation dialog and happens immediately.
        if (mMode == MODE_ADD_BLOCK_LIST) {
            addNameCardBlockList();
            return;
        }
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.common_delete_confirm)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestDeleteContacts();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /** The idx values go in one request, comma-joined as the favorite requests send them. */
    private void requestDeleteContacts() {
        // The idx order follows mCheckedList.
        ArrayList<String> idxList = new ArrayList<>();
        for (ContactsInfo info : mCheckedList) {
            idxList.add(info.idx);
        }

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        // For example, idx values "5" and "9" are sent as "5,9".
        map.put("idx", TextUtils.join(",", idxList));
        map.put("userid", DBManager.getInstance(this).selectUserInfo().user_id);
        map.put("company", SharedPreferenceManager.getMyCompany(this));
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp async = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_DELETE, map);
        async.setRequestContactDeleteCallback(new AsyncContactServerHttp.DeleteRequestInterface() {
            @Override
            public void notifyContactDelete(boolean isSuccess) {
                LogHelper.d(TAG, "notifyContactDelete " + isSuccess);
                // On failure the screen stays open with the selection intact, and the result
                // remains canceled.
                if (isSuccess) {
                    Toast.makeText(ContactDeleteAndAddBlocklistActivity.this, R.string.contact_toast_delete_contact_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(ContactDeleteAndAddBlocklistActivity.this, R.string.contact_toast_delete_contact_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        async.execute();
    }

    /** Numbers already on the block list are skipped. */
    private void addNameCardBlockList() {
        for (ContactsInfo info : mCheckedList) {
            // Contacts with no representative number are skipped silently.
            String number = ContactUtil.findRepresentNumber(info);
            if (TextUtils.isEmpty(number)) continue;
            // A number already present is not inserted again, so repeating the action creates no
            // duplicate rows.
            if (DBManager.getInstance(this).getBlockListByNumber(number) == null) {
                BlockListInfo blockUser = new BlockListInfo();
                blockUser.phone_num = number;
                // The registration time is the current time converted to local time.
                blockUser.reg_time = CommUtil.convertUTCtoLocalTime(CommUtil.currentTime());
                DBManager.getInstance(this).insertBlockListNumber(blockUser);
            }
        }
        // The toast and RESULT_OK come even when every number was skipped or already blocked.
        Toast.makeText(this, R.string.common_registered, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
