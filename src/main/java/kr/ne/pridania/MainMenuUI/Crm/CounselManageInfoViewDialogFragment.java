/*
 * Shows a read-only list of one counsel record as label/value rows inside a dialog. onCreate pulls
 * the record, two code lists and a sub-code map out of the arguments Bundle. onCreateView then
 * builds the rows in a fixed order: the two representative-number rows, a divider, one row per
 * select code, a divider, and one row per custom code. The two lists are matched to the record by
 * position, so getSelectTypeValue and getCustomTypeValue turn a list index into the matching
 * numbered field of the record.
 */
package kr.ne.pridania.MainMenuUI.Crm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCounselInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class CounselManageInfoViewDialogFragment extends DialogFragment {
    private static final String TAG = "CounselManageInfoViewDialogFragment";

    private View mView;

    /**
     * Set once in onCreate; while it is null, onCreateView builds no view.
     */
    private CRMCounselInfo crmCounselInfo;
    private ArrayList<CounselManageMainCodeInfo> crmCounselManageCSELCodeList;
    /**
     * Filled in onCreate. Each key is one of the strings listed under
     * "crmCounselManageCSELSubCodeMap_keys" and is also the Bundle key of its
     * CounselManageSubCodeInfo. onCreateView looks entries up by the full stored select value.
     */
    private Map<String, CounselManageSubCodeInfo> crmCounselManageCSELSubCodeMap = new HashMap<>();
    private ArrayList<CounselManageMainCodeInfo> crmCounselManageCCSTCodeList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        crmCounselInfo = bundle.getParcelable("CRMCounselInfo");
        // Without the record there is nothing to show, so the dialog is dismissed and the rest of
        // the arguments are left unread.
        if (crmCounselInfo == null) {
            LogHelper.e(TAG, "crmCounselInfo is null");
            dismiss();
            return;
        }

        crmCounselManageCSELCodeList = bundle.getParcelableArrayList("crmCounselManageCSELCodeList");
        crmCounselManageCCSTCodeList = bundle.getParcelableArrayList("crmCounselManageCCSTCodeList");

        // The map arrives flattened: each entry sits in the Bundle under its own key, and this
        // array lists those keys, so every listed key is read back and put into the map under the
        // same key.
        String[] subCodeArray = bundle.getStringArray("crmCounselManageCSELSubCodeMap_keys");
        for (String key : subCodeArray) {
            CounselManageSubCodeInfo entry = (CounselManageSubCodeInfo) bundle.getParcelable(key);
            crmCounselManageCSELSubCodeMap.put(key, entry);
        }

        LogHelper.d(TAG, "onCreate");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The record may be missing after onCreate dismissed the dialog, so it is checked again
        // here and no view is returned.
        if (crmCounselInfo == null) {
            return null;
        }

        mView = inflater.inflate(R.layout.layout_fragment_counsel_manage_view_dialog, container, false);

        // Every row below is appended to this LinearLayout, so the order of the addView calls is
        // the order shown on screen.
        LinearLayout counselManageList = mView.findViewById(R.id.counselManageList);
        View addItemView;

        // 대표번호
        addItemView = inflater.inflate(R.layout.layout_counsel_manage_item, container, false);
        TextView textView;
        textView = addItemView.findViewById(R.id.counsel_code);
        textView.setText(R.string.crm_search_type_rep_num);
        textView = addItemView.findViewById(R.id.counsel_value);
        textView.setText(crmCounselInfo.counsel_gdn_number);
        counselManageList.addView(addItemView);

        addItemView = inflater.inflate(R.layout.layout_counsel_manage_item, container, false);
        textView = addItemView.findViewById(R.id.counsel_code);
        textView.setText("대표번호명");
        textView = addItemView.findViewById(R.id.counsel_value);
        textView.setText(crmCounselInfo.counsel_gdn_name);
        counselManageList.addView(addItemView);

        // Divider between the number rows and the select-code rows: a full-width view one dp tall,
        // converted to pixels through CommUtil and filled with black_overlay.
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommUtil.convertDpToPixel(1, getContext()));
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        counselManageList.addView(imageView);

        // Row i pairs the label of the i-th select code with field counsel_select(i+1) of the
        // record.
        for (int i = 0; i < crmCounselManageCSELCodeList.size(); i++) {
            CounselManageMainCodeInfo item = crmCounselManageCSELCodeList.get(i);
            addItemView = inflater.inflate(R.layout.layout_counsel_manage_item, container, false);
            textView = addItemView.findViewById(R.id.counsel_code);
            textView.setText(item.getUser_code_name());

            String selectCode = getSelectTypeValue(i);
            // A stored value that begins with this code's codes string is treated as a sub-code
            // key and replaced by its display name, or by an empty string when the map has no such
            // key; any other value is shown as it is. For example, with codes "X" and a stored
            // value "X1", the row shows the user_sub_code_name stored under "X1".
            if (selectCode.startsWith(item.getCodes())) {
                CounselManageSubCodeInfo subCodeInfo = crmCounselManageCSELSubCodeMap.get(selectCode);
                if (subCodeInfo != null)
                    selectCode = subCodeInfo.getUser_sub_code_name();
                else
                    selectCode = "";
            }

            textView = addItemView.findViewById(R.id.counsel_value);
            textView.setText(selectCode);
            counselManageList.addView(addItemView);
        }

        // Second divider, built the same way, placed before the custom-code rows.
        imageView = new ImageView(getContext());
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommUtil.convertDpToPixel(1, getContext()));
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        counselManageList.addView(imageView);

        // Custom values are shown raw, with no sub-code lookup.
        for (int i = 0; i < crmCounselManageCCSTCodeList.size(); i++) {
            CounselManageMainCodeInfo item = crmCounselManageCCSTCodeList.get(i);
            addItemView = inflater.inflate(R.layout.layout_counsel_manage_item, container, false);
            textView = addItemView.findViewById(R.id.counsel_code);
            textView.setText(item.getUser_code_name());

            String selectCode = getCustomTypeValue(i);
            textView = addItemView.findViewById(R.id.counsel_value);
            textView.setText(selectCode);
            counselManageList.addView(addItemView);
        }


        return mView;
    }

    /**
     * Maps list index 0 to 8 onto counsel_select1 to counsel_select9. Any other index, such as 9
     * for a tenth code, gives an empty string, so extra codes get a blank value before the prefix
     * check.
     */
    String getSelectTypeValue(int index) {
        String rtnValue = "";
        switch (index) {
            case 0:
                rtnValue = crmCounselInfo.counsel_select1;
                break;
            case 1:
                rtnValue = crmCounselInfo.counsel_select2;
                break;
            case 2:
                rtnValue = crmCounselInfo.counsel_select3;
                break;
            case 3:
                rtnValue = crmCounselInfo.counsel_select4;
                break;
            case 4:
                rtnValue = crmCounselInfo.counsel_select5;
                break;
            case 5:
                rtnValue = crmCounselInfo.counsel_select6;
                break;
            case 6:
                rtnValue = crmCounselInfo.counsel_select7;
                break;
            case 7:
                rtnValue = crmCounselInfo.counsel_select8;
                break;
            case 8:
                rtnValue = crmCounselInfo.counsel_select9;
                break;
        }
        return rtnValue;
    }

    /**
     * Same mapping for the custom fields, but only indices 0 to 5 exist (counsel_custom1 to
     * counsel_custom6); index 6 and up gives an empty string.
     */
    String getCustomTypeValue(int index) {
        String rtnValue = "";
        switch (index) {
            case 0:
                rtnValue = crmCounselInfo.counsel_custom1;
                break;
            case 1:
                rtnValue = crmCounselInfo.counsel_custom2;
                break;
            case 2:
                rtnValue = crmCounselInfo.counsel_custom3;
                break;
            case 3:
                rtnValue = crmCounselInfo.counsel_custom4;
                break;
            case 4:
                rtnValue = crmCounselInfo.counsel_custom5;
                break;
            case 5:
                rtnValue = crmCounselInfo.counsel_custom6;
                break;
        }
        return rtnValue;
    }
}
