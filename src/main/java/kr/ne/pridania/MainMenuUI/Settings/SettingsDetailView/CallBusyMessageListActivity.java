/*
 * Lists missed-call reply messages: the built-in string-array entries come first and cannot be
 * deleted, followed by rows stored through DBManager, which the user can add and delete.
 * showCallBusyMessage rebuilds the whole list and a new CallBusyMessageListAdapter after every add
 * or delete. Adding goes through an input dialog that labels the text SMS or LMS as it is typed.
 * Deleting removes the selected stored rows after a confirmation dialog. The delete menu item's
 * visibility follows whether stored rows exist and whether any row is selected.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class CallBusyMessageListActivity extends BaseAppCompatActivity {
    private static final String TAG = CallBusyMessageListActivity.class.getSimpleName();

    private ListView busyMessageListView;

    private AlertDialog busyMessageInputDlg;

    private CallBusyMessageListAdapter adapter = null;
    /**
     * Shared with the adapter by reference, so selection flags set by the adapter are seen here;
     * cleared and refilled on each reload.
     */
    private ArrayList<CallBusyMessageInfo> mCallBusyMessageList = new ArrayList<>();
    private String[] defaultBusyStrArray;   // 기본 부재중메시지 string array

    /**
     * Null until onCreateOptionsMenu runs, which is after onCreate, so the visibility change from
     * the first showCallBusyMessage call is skipped.
     */
    private MenuItem deleteMenu;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_busy_message_list);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.call_busy_message_list);
        ab.setDisplayHomeAsUpEnabled(true);

        defaultBusyStrArray = getResources().getStringArray(R.array.call_busy_message);

        busyMessageListView = (ListView) findViewById(R.id.busyMessageListView);
        busyMessageListView.setOnItemClickListener(messageListClickListener);

        findViewById(R.id.addBusyMessage).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showAddCallBusyMessagePopup();
            }
        });

        showCallBusyMessage();
    }

    /**
     * Activity 생성 될때 menu 설정
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.const_msg_list_menu, menu);

        deleteMenu = menu.findItem(R.id.menu_delete);

        return true;
    }

    /**
     * Activity menu 가 나타나기 직전 호출. Menu 생성 시 visible 처리
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items are hidden each time the menu is prepared; setVisiblityForDeleteMenu changes
        // the delete item directly afterwards.
        menu.findItem(R.id.menu_delete).setVisible(false);
        menu.findItem(R.id.menu_add).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
                builder.setCancelable(true);
                builder.setTitle(R.string.common_confirm);
                builder.setMessage(R.string.common_delete_confirm);
                builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Deletion acts on whatever the adapter has selected at the moment of
                        // confirmation.
                        deleteCallBusyMessage();
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.create().show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 기본 부재중메시지 List 정보와 DB 에 저장된 부재중메시지 List 정보 조회
     */
    private void showCallBusyMessage() {
        // Clearing first keeps the built-in entries from being added twice on a reload.
        mCallBusyMessageList.clear();

        // 기본 부재중메시지 정보 추가
        for (int i = 0; i < defaultBusyStrArray.length; i++) {
            CallBusyMessageInfo info = new CallBusyMessageInfo();
            // idx -1 marks a built-in message with no database row; canDelete false keeps it out
            // of selection and deletion.
            info.idx = -1;
            info.canDelete = false;
            info.message = defaultBusyStrArray[i];

            mCallBusyMessageList.add(info);
        }

        // Database 조회
        ArrayList<CallBusyMessageInfo> dbWorkList = DBManager.getInstance(this).getAllCallBusyMessageList();

        // Database 저장된 부재중메시지 정보 추가
        for (CallBusyMessageInfo dbWorkInfo : dbWorkList) {
            // Stored rows follow the defaults, so with 3 built-in messages the first stored row
            // sits at list position 3.
            mCallBusyMessageList.add(dbWorkInfo);
        }

        // Passing true lets the adapter show check images for deletable rows.
        adapter = new CallBusyMessageListAdapter(this, mCallBusyMessageList, true);
        busyMessageListView.setAdapter(adapter);

        // With stored rows present deletion is possible, so the delete item is shown even before
        // anything is selected.
        if (dbWorkList.size() > 0) {
            setVisiblityForDeleteMenu(true);
        } else {
            setVisiblityForDeleteMenu(false);
        }
    }

    private void setVisiblityForDeleteMenu(boolean visible) {
        // Skips the change while the options menu has not been created yet.
        if (deleteMenu != null) {
            deleteMenu.setVisible(visible);
        }
    }

    /**
     * 부재중메시지 입력 팝업을 보여준다.
     */
    private void showAddCallBusyMessagePopup() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_input_call_reject_popup, null);

        final TextView msgType = (TextView) view.findViewById(R.id.msgType);
        msgType.setText("SMS");

        final EditText editText = (EditText) view.findViewById(R.id.inputMessage);
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A checkSmsOrLms result of 0 is shown as SMS; any other value is shown as LMS.
                final int msgTypeInt = CommUtil.checkSmsOrLms(s.toString());
                if (msgTypeInt == 0) {
                    msgType.setText("SMS");
                } else {
                    msgType.setText("LMS");
                }
            }

            @Override public void afterTextChanged(Editable editable) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // busyMessageInputDlg is the dialog created below; it exists by the time a button
                // can be pressed.
                busyMessageInputDlg.dismiss();
            }
        });
        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Blank or whitespace-only input is not saved; the dialog still closes, since
                // AlertDialog buttons dismiss it after the click.
                if (editText.getText().toString().trim().length() == 0) return;

                // The trimmed text is stored, so "  busy  " is saved as "busy".
                addNewCallBusyMessage(editText.getText().toString().trim());
                if (busyMessageInputDlg != null) busyMessageInputDlg.dismiss();
            }
        });
        busyMessageInputDlg = builder.create();
        busyMessageInputDlg.show();
    }

    /**
     * 부재중메시지 추가
     *
     * @param msg 부재중메시지
     */
    private void addNewCallBusyMessage(String msg) {
        // -1 is treated as a failed insert; any other return counts as saved and triggers a full
        // reload.
        long ret = DBManager.getInstance(this).insertCallBusyMessage(msg);

        if (ret != -1) {
            Toast.makeText(this, R.string.common_saved, Toast.LENGTH_SHORT).show();
            showCallBusyMessage();
        } else {
            Toast.makeText(this, R.string.common_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 부재중메시지 삭제. Database 에 저장된 부재중메시지만 삭제 가능하며 기본메시지는 삭제 불가능하다.
     */
    private void deleteCallBusyMessage() {
        // Nothing to delete before the list has been loaded.
        if (adapter == null) return;

        LogHelper.d(TAG, "deleteCallBusyMessage");

        ArrayList<CallBusyMessageInfo> deleteList = adapter.getSelectedAll();

        for (CallBusyMessageInfo info : deleteList) {
            // Only stored rows are removed, each by its idx; built-in messages are skipped.
            if (info.canDelete) {
                DBManager.getInstance(this).deleteCallBusyMessage(info.idx);
            }
        }

        Toast.makeText(this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
        // The reload reads the database again, so deleted rows disappear and a new adapter
        // replaces the old one.
        showCallBusyMessage();
    }

    AdapterView.OnItemClickListener messageListClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The clicked row's view is passed so the adapter can update its check image without
            // redrawing the list.
            adapter.changeSelection(view, i);

            // The delete item is shown while at least one row is selected and hidden once the last
            // one is cleared.
            if (adapter.getSelectedAll().size() > 0) {
                setVisiblityForDeleteMenu(true);
            } else {
                setVisiblityForDeleteMenu(false);
            }
        }
    };


}
