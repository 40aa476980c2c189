/*
 * Lists the call-history entries passed in the intent under PARAMS, using the adapter's delete
 * mode, and lets the user pick entries to delete on the server. Each row tap or select-all change
 * updates the adapter's flags and then calls updateDeleteCountText. That method refreshes the
 * action-bar count and checkbox and keeps the current selection in mCheckedList. After the user
 * confirms, requestDeleteCallHistory sends the selected idx values. On success the activity
 * returns RESULT_OK and closes; on failure it stays open with the selection kept.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

import android.app.Activity;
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

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CallHistoryDeleteActivity2 extends BaseAppCompatActivity {
    private static final String TAG = CallHistoryDeleteActivity2.class.getSimpleName();
    private ListView callhistory_delete_list;
    private CallHistoryAdapter adapter;
    private ArrayList<CallHistoryInfo> mCheckedList;
    private CheckBox mActionBarCheckBox;
    private Button mActionBarDeleteButton;
    private ActionBar mActionBar;
    public static final String PARAMS = "deleteList";
    private ArrayList<CallHistoryInfo> deleteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history_delete);

        Intent i = getIntent();
        // With no entries there is nothing to delete, so the activity closes. The return skips
        // setting up the action bar and the list.
        deleteList = i.getParcelableArrayListExtra(PARAMS);

        if (deleteList == null || deleteList.size() == 0) {
            finish();
            return;
        }

        setCustomActionBar();
        setComponent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setCustomActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View actionbar_view = inflater.inflate(R.layout.action_bar_delete_count_layout,null);
        mActionBar.setCustomView(actionbar_view);

        // This checkbox both toggles select-all and shows the selected count as its text.
        mActionBarCheckBox = (CheckBox) mActionBar.getCustomView().findViewById(R.id.delete_count);
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the click has already toggled the checkbox, so
                // isChecked is the new state to apply to all rows.
                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);
                adapter.setCheckAll(isChecked);
                updateDeleteCountText(adapter.getSelectedAll(), adapter.getCount());
            }
        });
        mActionBarDeleteButton = (Button) mActionBar.getCustomView().findViewById(R.id.delete_button);
        // The delete button stays hidden until updateDeleteCountText sees at least one selected
        // row.
        mActionBarDeleteButton.setVisibility(View.INVISIBLE);
        mActionBarDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "Delete onClick...");
                switch (v.getId()) {
                    case R.id.delete_button :
                        AlertDialog.Builder ad= new AlertDialog.Builder(CallHistoryDeleteActivity2.this, R.style.AlertDialogeTheme);
                        ad.setTitle(R.string.common_confirm);       // 제목 설정
                        ad.setMessage(R.string.call_check_delete_call_history);   // 내용 설정
                        ad.setIcon(R.drawable.ic_alram_yellow_36);
                        // The cancel button does nothing beyond closing the dialog, and the
                        // selection is kept.
                        ad.setCancelable(true);
                        // Ok 버튼 설정
                        ad.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestDeleteCallHistory();
                            }
                        });
                        // Cancel 버튼 설정
                        ad.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        ad.show();      // AlertDialog.Builder를 이용해 AlertDialog 생성
                        break;
                }
            }
        });
    }

    private void requestDeleteCallHistory() {
        // mCheckedList is set only by updateDeleteCountText and is null when nothing is selected,
        // so a confirm with no selection sends nothing.
        if (mCheckedList == null || mCheckedList.size() == 0) return;
        JSONObject param = new JSONObject();
        JSONObject idxList = new JSONObject();
        try {
            param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            for (CallHistoryInfo currentItem : mCheckedList) {
                // Each idx is used as both the key and the value; for example, idx "17" adds
                // "17":"17". Two entries with the same idx collapse into one key.
                idxList.put(currentItem.idx, currentItem.idx);
            }
            param.put("idx_list", idxList);
        } catch(JSONException e){
            LogHelper.e(TAG, "Error requestDeleteCallHistory = " + e.getMessage());
            return;
        }
        // The request runs asynchronously. RESULT_OK tells the caller that entries were removed
        // and its list should be reloaded.
        AsyncCallSeverRequest request = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CALL_DELETE_HISTORY, param);
        request.setCallDeleteHistoryCallBack(new AsyncCallSeverRequest.DeleteCallHistoryInterface() {
            @Override
            public void notifyCallHistoryDeleted(boolean bSuccess) {
                if (bSuccess) {
                    Toast.makeText(CallHistoryDeleteActivity2.this, R.string.call_delete_call_history, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(CallHistoryDeleteActivity2.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        request.execute();
    }

    private void setComponent() {
        callhistory_delete_list = (ListView) findViewById(R.id.callhistory_delete_list);
        adapter = new CallHistoryAdapter(CallHistoryDeleteActivity2.this, deleteList);
        adapter.setMode(CallHistoryAdapter.CALL_HISTORY_ADAPTER_MODE_DELETE);
        callhistory_delete_list.setAdapter(adapter);

        callhistory_delete_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap toggles that entry and then recounts the whole selection, so the
                // action bar always reflects the adapter's flags.
                if (adapter == null) return;
                CallHistoryInfo item = adapter.getItem(position);
                LogHelper.d(TAG, "selected = " + item.remote_device_id);
                adapter.changeSelection(view, position);
                updateDeleteCountText(adapter.getSelectedAll(), adapter.getCount());
            }
        });
    }

    /**
     * Stores the given list as the selection to delete and shows the delete button only when it is
     * non-empty. The header checkbox is checked only when every row is selected; for example, 3 of
     * 3 checks it and 2 of 3 clears it.
     */
    public void updateDeleteCountText(ArrayList<CallHistoryInfo> list, int allCount) {
        if (list.size() > 0) {
            mActionBarDeleteButton.setVisibility(View.VISIBLE);
            mCheckedList = list;
        } else {
            mActionBarDeleteButton.setVisibility(View.INVISIBLE);
            mCheckedList = null;
        }
        // CheckBox 상태 처리
        if (list.size() == allCount) {
            mActionBarCheckBox.setChecked(true);
        } else {
            mActionBarCheckBox.setChecked(false);
        }

        // The common_select_count format string receives the selected count, for example 2.
        String selectCountStr = String.format(getString(R.string.common_select_count), list.size());
        mActionBarCheckBox.setText(selectCountStr);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
