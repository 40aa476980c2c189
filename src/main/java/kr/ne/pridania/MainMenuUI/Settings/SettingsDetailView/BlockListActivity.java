/*
 * Manages the user's list of blocked caller numbers. The list comes from BlockListHelper, which
 * fetches it and then calls back; each load builds a new BlockListAdapter over the helper's list
 * and hides the delete menu. Tapping rows toggles their selection and shows the delete menu while
 * any row is selected. Delete asks for confirmation, removes the selected rows one request after
 * another, then reloads. Adding a number goes through an input dialog and a single request,
 * reloading only when the server reports success.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * The server-side list of rejected caller numbers: shows it, adds a number (108) and deletes the
 * selected rows (109). BlockListHelper's cache is refreshed with every load.
 */
public class BlockListActivity extends BaseAppCompatActivity {
    private static final String TAG = BlockListActivity.class.getSimpleName();

    private ListView blockListView;
    private TextView emptyItem;
    private BlockListAdapter blockListAdapter;
    /**
     * Null until the options menu is created, so every use goes through the null check in
     * setVisiblityForDeleteMenu.
     */
    private MenuItem deleteMenu;
    /**
     * Held as a field so the button listeners, set after it is shown, can dismiss it.
     */
    private AlertDialog blockNumberInputDlg;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_block_list);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.settings_list_block_numbers);
        ab.setDisplayHomeAsUpEnabled(true);

        blockListView = (ListView) findViewById(R.id.blockListView);
        emptyItem = (TextView) findViewById(R.id.emptyItem);
        blockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // blockListAdapter is set by a load reply, and the list has no rows to click
                // before that.
                blockListAdapter.changeSelection(view, i);
                // Recounts the selection after every toggle, so the menu hides again when the last
                // row is deselected.
                setVisiblityForDeleteMenu(blockListAdapter.getSelectedAll().size() > 0);
            }
        });

        requestBlockList();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.block_list_menu, menu);
        deleteMenu = menu.findItem(R.id.menu_delete);
        // Hidden until a row is selected.
        deleteMenu.setVisible(false);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_add) {
            showAddBlockListPopup();
            return true;
        } else if (id == R.id.menu_delete) {
            // Deletion runs only from the positive button; cancel just closes the dialog.
            new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                    .setCancelable(true)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.common_delete_confirm)
                    .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            deleteSelectedBlockList();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setVisiblityForDeleteMenu(boolean visible) {
        if (deleteMenu != null) deleteMenu.setVisible(visible);
    }

    private void requestBlockList() {
        BlockListHelper.getInstance().requestGetBlockList(this, new BlockListHelper.NotifyGetBlockListCallback() {
            @Override
            public void NotifyGetBlockList() {
                // A reply after the screen began finishing is ignored.
                if (isFinishing()) return;
                ArrayList<BlockListInfo> blockList = BlockListHelper.getInstance().getBlockList();
                // A new adapter is built on every load, and the delete menu is hidden below, so a
                // reload starts with no delete action offered.
                blockListAdapter = new BlockListAdapter(BlockListActivity.this, blockList);
                blockListView.setAdapter(blockListAdapter);
                emptyItem.setVisibility(blockList.isEmpty() ? View.VISIBLE : View.GONE);
                blockListView.setVisibility(blockList.isEmpty() ? View.GONE : View.VISIBLE);
                setVisiblityForDeleteMenu(false);
            }
        });
    }

    private void showAddBlockListPopup() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_edit_input, null);
        TextView titleView = dialogView.findViewById(R.id.title);
        final EditText editText = dialogView.findViewById(R.id.editText);
        // Phone input type brings up the dial-pad keyboard.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        Button cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        Button confirmBtn = dialogView.findViewById(R.id.confirmBtn);
        titleView.setText(R.string.settings_call_add_block_number);

        blockNumberInputDlg = new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setCancelable(true)
                .setView(dialogView)
                .create();
        blockNumberInputDlg.show();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                blockNumberInputDlg.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The typed text is trimmed and cleaned with removeExtraStringInPhoneNumber; an
                // empty result keeps the dialog open and shows a toast.
                String number = CommUtil.removeExtraStringInPhoneNumber(editText.getText().toString().trim());
                if (number.length() == 0) {
                    Toast.makeText(BlockListActivity.this, R.string.settings_call_empty_block_number, Toast.LENGTH_SHORT).show();
                    return;
                }
                blockNumberInputDlg.dismiss();
                requestAddBlockNumber(number);
            }
        });
    }

    private void requestAddBlockNumber(String number) {
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("userid", userInfo.user_id);
        map.put("phone_num", number);
        // The user's SIP id is sent as to_phone_num alongside the number to block.
        map.put("to_phone_num", userInfo.user_sip_id);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp task = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_BLOCK_NUMBER, map);
        task.setBlockNumberCallback(new AsyncSettingsServerHttp.SetBlockListInterface() {
            @Override
            public void notifySetResult(int code, String result) {
                // Only code 200 with "success" in any letter case counts as added and triggers a
                // reload. Any other 200 reply is reported as already registered without a reload,
                // and any other code as a failure.
                if (code == 200 && "success".equalsIgnoreCase(result)) {
                    Toast.makeText(BlockListActivity.this, R.string.common_registered, Toast.LENGTH_SHORT).show();
                    requestBlockList();
                } else if (code == 200) {
                    // "no insert": the number is already on the list.
                    Toast.makeText(BlockListActivity.this, R.string.common_already_registered, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BlockListActivity.this, R.string.common_register_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute();
    }

    /**
     * Deletes the selected rows one request at a time and reloads the list after the last reply.
     */
    private void deleteSelectedBlockList() {
        // Nothing to do before the first load or when no row is selected.
        if (blockListAdapter == null) return;
        ArrayList<BlockListInfo> selected = blockListAdapter.getSelectedAll();
        if (selected.isEmpty()) return;
        // Starts the chain at index 0 with allOk true.
        requestDeleteBlockNumber(selected, 0, true);
    }

    private void requestDeleteBlockNumber(final ArrayList<BlockListInfo> list, final int index, final boolean allOk) {
        // After the last reply, one toast sums up the run, showing success only if every delete
        // succeeded. Example: three rows with results true, false, true end with allOk false and
        // the fail toast. The list is reloaded in either case.
        if (index >= list.size()) {
            Toast.makeText(this, allOk ? R.string.common_delete_success : R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
            requestBlockList();
            return;
        }

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("userid", DBManager.getInstance(this).selectUserInfo().user_id);
        map.put("idx", list.get(index).idx);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp task = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_DELETE_BLOCK_LIST, map);
        task.setDeleteBlockListCallback(new AsyncSettingsServerHttp.DeleteBlockListInterface() {
            @Override
            public void notifyResult(boolean result) {
                LogHelper.d(TAG, "delete block idx " + list.get(index).idx + " = " + result);
                // Each reply sends the next request, so deletes never overlap. allOk stays false
                // once any reply is false, and the chain moves on past a failure.
                requestDeleteBlockNumber(list, index + 1, allOk && result);
            }
        });
        task.execute();
    }
}
