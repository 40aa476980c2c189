/*
 * Feeds a ListView with one row per CRMUserInfo record, showing the member name, grade name and
 * memo. Rows are recycled: a ViewHolder with the row's views is stored in the view's tag on first
 * inflation and reused afterwards. The rows themselves are disabled. Instead, each row's detail
 * button carries its list position as its tag and shares one click listener supplied by the
 * caller. That listener can read the tag back and pass it to getItem to reach the record.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ne.pridania.R;

public class CRMUserInfoDisplayAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CRMUserInfo> crmUserList;
    private View.OnClickListener crmDeatilBtnClickListener;

    public CRMUserInfoDisplayAdapter(Context context, ArrayList<CRMUserInfo> crmUserList, View.OnClickListener crmDeatilBtnClickListener) {
        this.context = context;
        this.crmUserList = crmUserList;
        this.crmDeatilBtnClickListener = crmDeatilBtnClickListener;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of an exception.
        return crmUserList != null ? crmUserList.size() : 0;
    }

    @Override
    public CRMUserInfo getItem(int i) {
        // Returns null only when the list is null, and then getCount is 0, so getView never asks
        // for a row.
        return crmUserList != null ? crmUserList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * All rows report disabled, so row taps do nothing and only the detail button reacts.
     */
    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Inflates and looks up child views only when there is no recycled row; otherwise the
        // cached holder avoids repeated findViewById calls.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.crm_popup_list_item, null);

            holder = new CRMUserInfoDisplayAdapter.ViewHolder();
            holder.userNameTxt = view.findViewById(R.id.userNameTxt);
            holder.userLevel = view.findViewById(R.id.userLevel);
            holder.memoTxt = view.findViewById(R.id.memoTxt);
            holder.detailCRMBtn = view.findViewById(R.id.detailCRMBtn);
            view.setTag(holder);
        } else {
            // A recycled row always has a holder, because every inflated row gets one set as its
            // tag above.
            holder = (CRMUserInfoDisplayAdapter.ViewHolder) view.getTag();
        }

        CRMUserInfo data = getItem(i);
        holder.userNameTxt.setText(data.addr_member_name);
        // A null grade, for example on a record built with the no-arg constructor, or an empty
        // grade shows the "no level" string instead.
        if(data.addr_member_grade_name == null || data.addr_member_grade_name.isEmpty()){
            holder.userLevel.setText(context.getString(R.string.crm_no_level));
        } else {
            holder.userLevel.setText(data.addr_member_grade_name);
        }
        holder.memoTxt.setText(data.addr_memo);

        // Set on every bind, not just at inflation, because a recycled button would otherwise keep
        // the position of the row it last showed.
        holder.detailCRMBtn.setTag(i);
        holder.detailCRMBtn.setOnClickListener(crmDeatilBtnClickListener);

        return view;
    }

    class ViewHolder {
        TextView userNameTxt;
        TextView memoTxt;
        TextView userLevel;
        ImageButton detailCRMBtn;
    }
}
