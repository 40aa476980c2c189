/*
 * Builds an AlertDialog that lists choices through SelectChoiceListAdapter and reports the picked
 * index to a SelectSingleChoiceInterface. With no descriptions, a tap reports at once and closes
 * the dialog. With a non-empty description list, a tap only marks the row and shows its
 * description; the Select button then reports the last marked index, and Cancel closes without
 * reporting. Callbacks are read when events fire, so they can be set any time before the user
 * acts, and showDlg displays the dialog built in the constructor.
 */
package kr.ne.pridania.CustomDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class SingleChoiceDialog {
    private static final String TAG = "SingleChoiceDialog";
    private AlertDialog choiceDialog;
    private SelectSingleChoiceInterface mCallBack;
    private SingleChoiceCancelInterface cancelInterface;
    /**
     * Tracks the last tapped row. It starts at the given selectPosition, so pressing Select
     * without tapping reports that initial value, even -1.
     */
    private int mSelectPos = 0;
    private SelectChoiceListAdapter selectChoiceListAdapter;
    /**
     * True when descriptions were supplied. It decides both the tap behaviour and whether the
     * Select and Cancel buttons exist, so it is settled before the buttons are added below.
     */
    private boolean useSelectBtn = false;

    public SingleChoiceDialog(Context context, String title, ArrayList<String> listMenu, int selectPosition) {
        createDialogWindow(context, title, listMenu, selectPosition, null, null);
    }

    /**
     * descMenu is the list of per-row descriptions; passing it non-empty switches the dialog to
     * confirm-with-a-button mode.
     */
    public SingleChoiceDialog(Context context, String title, ArrayList<String> listMenu, int selectPosition, ArrayList<String> descMenu) {
        createDialogWindow(context, title, listMenu, selectPosition, descMenu, null);
    }

    public SingleChoiceDialog(Context context, String title, ArrayList<String> listMenu, int selectPosition, ArrayList<String> descMenu, ArrayList<String> subTitleList) {
        createDialogWindow(context, title, listMenu, selectPosition, descMenu, subTitleList);
    }

    private void createDialogWindow(Context context, String title, ArrayList<String> listMenu, int selectPosition, ArrayList<String> descMenu, ArrayList<String> subTitleList) {
        LayoutInflater titleInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customTitleView = titleInflater.inflate(R.layout.layout_custom_context_menu_title,null);
        ((TextView)customTitleView.findViewById(R.id.chat_context_title)).setText(title);

        LayoutInflater listInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customListView = listInflater.inflate(R.layout.select_choice_menu_list,null);

        ListView choiceList = (ListView) customListView.findViewById(R.id.selectChoiceList);
        selectChoiceListAdapter = new SelectChoiceListAdapter(context, listMenu, selectPosition);
        selectChoiceListAdapter.setSubTitleList(subTitleList);
        choiceList.setAdapter(selectChoiceListAdapter);
        // Seeding from selectPosition keeps the Select button consistent with the radio image
        // shown before any tap.
        mSelectPos = selectPosition;

        // 선택하면 조치설명 필드를 보여준다.
        final TextView menuDescTxt = (TextView) customListView.findViewById(R.id.menuDescTxt);
        // An empty list is treated like null, so button mode needs at least one description.
        if(descMenu == null || descMenu.size() == 0) {
            useSelectBtn = false;
            menuDescTxt.setVisibility(View.GONE);
        } else {
            useSelectBtn = true;
            // Shows the description of the initially selected row; here selectPosition has to be a
            // valid index into descMenu, or get throws.
            showMenuDesc(menuDescTxt, descMenu, selectPosition);
        }

        choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogHelper.d(TAG,"position = " + position);

                mSelectPos = position;

                if(useSelectBtn) {
                   // 조치케이스 일때는 버튼이 있으므로, 선택된것만 처리함
                   selectChoiceListAdapter.setSelected(position);
                   showMenuDesc(menuDescTxt, descMenu, position);
                } else {
                    // 조치케이스가 아닐때는 버튼이 없으므로 바로 창닫고 처리함
                    if(mCallBack != null) {
                        mCallBack.notifySelectedMenu(position);
                    }
                    // Dismissing does not fire the cancel listener, so only the result callback
                    // hears about this tap.
                    choiceDialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogeTheme);
        builder.setTitle("Select The Difficulty Level");
        // 타이틀 설정
        builder.setCustomTitle(customTitleView);
        builder.setView(customListView);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Runs only when the dialog is canceled, for example by the back key. Select,
                // Cancel and tap-to-close all go through dismiss and never reach here.
                if(cancelInterface != null) {
                    cancelInterface.notifyCanceled();
                }
            }
        });

        if(useSelectBtn) {
            builder.setPositiveButton(R.string.common_selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(mCallBack != null) {
                        mCallBack.notifySelectedMenu(mSelectPos);
                    }
                    choiceDialog.dismiss();
                }
            });
            
            builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The Cancel button dismisses rather than cancels, so neither callback is
                    // called.
                    choiceDialog.dismiss();
                }
            });
        }

        // The dialog is created here but not shown; showDlg shows it.
        choiceDialog = builder.create();
    }

    private void showMenuDesc(TextView menuDescText, ArrayList<String> descMenu, int position) {
        // A null list or a null entry hides the text; position still has to lie within descMenu,
        // since get is called before the null check on the entry.
        if(descMenu == null || descMenu.get(position) == null) {
            menuDescText.setVisibility(View.GONE);
        } else if( descMenu.get(position).length() > 0 ) {
            menuDescText.setText( descMenu.get(position) );
            menuDescText.setVisibility(View.VISIBLE);
        } else {
            menuDescText.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the color to the adapter; rows already drawn keep their old color until the list
     * binds them again.
     */
    public void setSubTitleColor(int color) {
        if(selectChoiceListAdapter != null) {
            selectChoiceListAdapter.setSubTitleColor(color);
        }
    }

    public void setResultCallback( SelectSingleChoiceInterface cb ) {
        mCallBack = cb;
    }

    public void setCancelCallback(SingleChoiceCancelInterface cb) {
        cancelInterface = cb;
    }

    public void showDlg() {
        choiceDialog.show();
    }

    public interface SelectSingleChoiceInterface {
        void notifySelectedMenu(int selected);
    }

    public interface SingleChoiceCancelInterface {
        void notifyCanceled();
    }
}
