/*
 * Lists blocked phone numbers kept by DBManager and lets the user add one through a dialog or
 * delete the selected ones. The options menu holds an add item and a delete item. The delete item
 * stays hidden until row taps, passed on to BlockListAdapter's changeSelection, leave at least one
 * entry in getSelectedAll. After every insert or delete, displayBlockList reloads the whole list
 * from the database, builds a fresh adapter and hides the delete item again.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListAdapter;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class NameCardBlockListFragment extends Fragment {

    private static final String TAG = NameCardBlockListFragment.class.getSimpleName();

    private ListView blockListView;
    private TextView emptyItem;

    /**
     * Kept in a field so the dialog's button listeners can dismiss it.
     */
    private AlertDialog blockNumberInputDlg;
    private BlockListAdapter blockListAdapter;

    private View mView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why setVisiblityForDeleteMenu checks for
     * null.
     */
    private MenuItem deleteMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment gets none of the options-menu callbacks below.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.block_list_menu, menu);
        deleteMenu = menu.findItem(R.id.menu_delete);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        // This local shadows the field; the delete item is hidden each time the menu is prepared.
        MenuItem deleteMenu = menu.findItem(R.id.menu_delete);
        deleteMenu.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item){

        switch (item.getItemId()){
            case R.id.menu_add : {
                showAddBlockListPopup();
                return true;
            } case R.id.menu_delete : {
                // Deletion runs only from the positive button; cancelling or dismissing the dialog
                // leaves the list as it is.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                builder.setCancelable(true);
                builder.setTitle(R.string.common_confirm);
                builder.setMessage(R.string.common_delete_confirm);
                builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBlockList();
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

    }

    private void showAddBlockListPopup(){
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.layout_edit_input, null);

        TextView titleView = dialogView.findViewById(R.id.title);
        EditText editText = dialogView.findViewById(R.id.editText);
        // Opens the phone keypad for number entry.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        Button cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        Button confirmBtn = dialogView.findViewById(R.id.confirmBtn);
        titleView.setText(R.string.settings_call_add_block_number);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        builder.setCancelable(true);
        builder.setView(dialogView);
        blockNumberInputDlg = builder.create();
        blockNumberInputDlg.show();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockNumberInputDlg.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty or whitespace-only input shows a toast and keeps the dialog open.
                if(editText.getText().toString().trim().length() == 0){
                    Toast.makeText(getContext(), R.string.settings_call_empty_block_number, Toast.LENGTH_SHORT).show();
                } else {
                    String inputNumber = editText.getText().toString().trim();
                    // The duplicate check uses the trimmed text exactly as typed, so "010 1234"
                    // and "0101234" count as different numbers.
                    BlockListInfo blockListInfo = DBManager.getInstance(getContext()).getBlockListByNumber(inputNumber);
                    if (blockListInfo == null) {
                        BlockListInfo insertBlockListInfo = new BlockListInfo();
                        insertBlockListInfo.phone_num = inputNumber;
                        insertBlockListInfo.reg_time = CommUtil.convertUTCtoLocalTime(CommUtil.currentTime());

                        DBManager.getInstance(getContext()).insertBlockListNumber(insertBlockListInfo);
                        Toast.makeText(getContext(), R.string.common_registered, Toast.LENGTH_SHORT).show();
                        // The dialog closes only after a successful insert, and the list is then
                        // reloaded so the new number appears.
                        blockNumberInputDlg.dismiss();

                        displayBlockList();
                    } else {
                        // A duplicate number keeps the dialog open so the user can correct it.
                        Toast.makeText(getContext(), R.string.common_already_registered, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_auto_block_list, container, false);

        blockListView = mView.findViewById(R.id.blockListView);
        blockListView.setOnItemClickListener(blockListClickListener);

        emptyItem = mView.findViewById(R.id.emptyItem);

        // Runs before the menu may exist; the delete item's null check covers that case.
        displayBlockList();

        return mView;
    }

    AdapterView.OnItemClickListener blockListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            BlockListAdapter adapter = blockListAdapter;
            // The adapter updates its own selection state for the tapped row; the menu is then
            // synced to it.
            adapter.changeSelection(view, i);

            // Example: with two rows selected, tapping one of them leaves one selection, so the
            // delete item stays visible; tapping the other leaves none and hides it.
            if(blockListAdapter.getSelectedAll().size() > 0){
                setVisiblityForDeleteMenu(true);

            }else{
                setVisiblityForDeleteMenu(false);
            }
        }
    };

    private void displayBlockList(){
        ArrayList<BlockListInfo> blockList = DBManager.getInstance(getContext()).getBlockListAllNumber();
        // An empty table shows the empty-state text instead of the list.
        if(blockList.size() == 0){
            emptyItem.setVisibility(View.VISIBLE);
            blockListView.setVisibility(View.GONE);
        } else {
            // A new adapter is built on each reload, so the selection list is rebuilt from
            // scratch.
            blockListAdapter = new BlockListAdapter(getContext(), blockList);
            blockListView.setAdapter(blockListAdapter);

            emptyItem.setVisibility(View.GONE);
            blockListView.setVisibility(View.VISIBLE);
        }

        // Any earlier selection no longer applies to the reloaded list, so the delete item is
        // hidden.
        setVisiblityForDeleteMenu(false);
    }

    private void setVisiblityForDeleteMenu(boolean visiblity){
        if(deleteMenu != null) deleteMenu.setVisible(visiblity);
    }

    private void deleteBlockList(){
        // blockListAdapter stays null until the database has returned at least one number.
        if(blockListAdapter == null) return;

        LogHelper.d(TAG, "deleteBlockList");

        ArrayList<BlockListInfo> blockInfo = blockListAdapter.getSelectedAll();

        // Copies only the phone numbers of the selected entries into an array, which is passed to
        // one delete call.
        String phoneNumber[] = new String[blockInfo.size()];
        for(int i = 0; i < blockInfo.size(); i++){
            phoneNumber[i] = blockInfo.get(i).phone_num;
        }

        DBManager.getInstance(getContext()).deleteBlockListByNumber(phoneNumber);

        // Reloads so the removed numbers disappear and the delete item is hidden again.
        displayBlockList();

        Toast.makeText(getContext(), R.string.common_delete_success, Toast.LENGTH_SHORT).show();
    }
}
