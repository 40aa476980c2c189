/*
 * Screen for picking entries from a call log list passed in the intent and deleting them. The
 * result starts as RESULT_CANCELED and becomes RESULT_OK only when VideoCallUtil.deleteCall
 * reports "success". The adapter runs in delete mode and holds selection on the entries. Each row
 * click or select-all click calls updateDeleteCountText, which caches the selected entries in
 * mCheckedList. The confirm dialog behind the delete button then sends their idx values.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

import org.jdeferred2.DoneCallback;

public class VideoCallHistoryDeleteActivity extends BaseAppCompatActivity  {

    private static final String TAG = VideoCallHistoryDeleteActivity.class.getSimpleName();

    /**
     * Intent extra key for the parcelable ArrayList of VideoCallLogInfo entries to offer.
     */
    public static final String PARAMS = "deleteList";
    private ArrayList<VideoCallLogInfo> deleteList = null;
    private ListView callhistory_delete_list;
    private VideoCallHistoryAdapter adapter;
    /**
     * The selected entries as of the last count update, or null when none;
     * requestDeleteCallHistory reads only this field.
     */
    private ArrayList<VideoCallLogInfo> mCheckedList;

    private ActionBar mActionBar;
    private Button mActionBarDeleteButton;
    private CheckBox mActionBarCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history_delete);
        //삭제 여부를 관찰하기 위한 Code
        setResult(Activity.RESULT_CANCELED);

        deleteList = getIntent().getParcelableArrayListExtra(PARAMS);

        // A missing or empty list closes the screen at once, and the return skips building the
        // action bar and list.
        if (deleteList == null || (deleteList != null && deleteList.size() == 0)) {
            finish();
            return;
        }
        setCustomActionBar();
        setComponent();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button closes the screen without touching the result, so it stays
                // cancelled.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setCustomActionBar(){
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        View customView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar_delete_count_layout, null);
        mActionBar.setCustomView(customView);

        // One checkbox serves as both the select-all control and the label showing the selected
        // count.
        mActionBarCheckBox = (CheckBox) mActionBar.getCustomView().findViewById(R.id.delete_count);
        mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs, so this is the new state.
                // Every entry is set to it, and the count update then re-checks the box from the
                // actual selection.
                boolean isChecked = mActionBarCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);

                adapter.setCheckAll(isChecked);

                updateDeleteCountText(adapter.getSelectedAll(), adapter.getCount());
            }
        });

        mActionBarDeleteButton = (Button) mActionBar.getCustomView().findViewById(R.id.delete_button);
        // Hidden until at least one entry is selected; INVISIBLE, unlike GONE, keeps its space in
        // the action bar.
        mActionBarDeleteButton.setVisibility(View.INVISIBLE);
        mActionBarDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "Delete onClick...");
                if (v.getId() == R.id.delete_button) {

                        new AlertDialog.Builder(VideoCallHistoryDeleteActivity.this, R.style.AlertDialogeTheme)
                                .setTitle(R.string.common_confirm)
                                .setMessage(R.string.call_check_delete_call_history)
                                .setIcon(R.drawable.ic_alram_yellow_36)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletion starts only from the positive button; the
                                        // negative button just closes the dialog.
                                        requestDeleteCallHistory();
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //NOT DELETE
                                    }
                                })
                                .show();
                }
            }
        });
    }

    private void requestDeleteCallHistory() {
        // Nothing is sent when no selection has been cached.
        if (mCheckedList == null || (mCheckedList != null && mCheckedList.size() == 0))
            return;

        List<Integer> arrIdx = new ArrayList<>();

        for(VideoCallLogInfo item : mCheckedList){
            // Only the idx of each selected entry is passed to deleteCall, in list order.
            arrIdx.add(item.idx);
        }

        VideoCallUtil.deleteCall(this, arrIdx)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String result) {
                        // Only the exact string "success" counts. Any other result shows the
                        // failure toast and keeps the screen open with the selection intact.
                        if ("success".equals(result)) {
                            Toast.makeText(VideoCallHistoryDeleteActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        }else{
                            Toast.makeText(VideoCallHistoryDeleteActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void setComponent(){
        callhistory_delete_list  = (ListView)findViewById(R.id.callhistory_delete_list);

        // The adapter shares deleteList, so selection flags land on the entries read from the
        // intent. The mode is set before setAdapter so the first rows are drawn in delete mode.
        adapter = new VideoCallHistoryAdapter(this, deleteList);
        adapter.setMode(VideoCallHistoryAdapter.CALL_HISTORY_ADAPTER_MODE_DELETE);
        callhistory_delete_list.setAdapter(adapter);


        callhistory_delete_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (adapter == null)
                    return;

                VideoCallLogInfo selectedCallInfo = adapter.getItem(position);

                LogHelper.d(TAG, "selected = " + selectedCallInfo.remote_device_id);

                // Toggles the clicked entry and updates that row's check mark without redrawing
                // the list.
                adapter.changeSelection(v, position);

                updateDeleteCountText(adapter.getSelectedAll(), adapter.getCount());
            }
        });
    }

    /**
     * Shows the delete button and caches checkedList when it is non-empty, and hides the button
     * and clears the cache otherwise. The select-all box is checked only when every entry is
     * selected. For example, 3 of 5 selected leaves the button visible, the box unchecked, and a
     * label built from 3.
     */
    public void updateDeleteCountText(ArrayList<VideoCallLogInfo> checkedList, int allListSize) {
        boolean isAll = false;

        if (checkedList.size() > 0) {
            mActionBarDeleteButton.setVisibility(View.VISIBLE);
            mCheckedList = checkedList;
        } else {
            mActionBarDeleteButton.setVisibility(View.INVISIBLE);
            mCheckedList = null;
        }

        if (checkedList.size() == allListSize) {
            isAll = true;
        } else {
            isAll = false;
        }

        if (isAll) {
            mActionBarCheckBox.setChecked(true);
        } else {
            mActionBarCheckBox.setChecked(false);
        }

        // common_select_count is used as a format string taking the selected count as its one
        // argument.
        String countTxt = String.format(getString(R.string.common_select_count), checkedList.size());
        mActionBarCheckBox.setText(countTxt );
    }

    @Override
    protected void onDestroy(){
        // Only logs; there is nothing here to release.
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy" );

    }

}
