/*
 * Backs a list of voice messages with two modes. Normal mode shows call and record buttons for
 * each row, and delete mode shows a check box instead. Selection is stored in each item's
 * isSelected flag, and getSelectedAll and setCheckAll read and write those flags. Each row shows
 * the contact name for the number, or the formatted number when there is no name, plus the start
 * time and a badge for unsaved messages. Both buttons share one click listener and carry their row
 * position as a tag.
 */
package kr.ne.pridania.MainMenuUI.Vms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;

public class VMSListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list is held by reference, so selection flags written here are seen by the caller, and
     * getVmsList returns this same list.
     */
    private ArrayList<VMSMessageInfo> vmsList;
    /**
     * One listener serves both row buttons; each button stores its position in a tag keyed by its
     * own view id.
     */
    private View.OnClickListener mOnClickListener;
    public static final int ADAPTER_MODE_NORMAL = 0;
    public static final int ADAPTER_MODE_DELETE = 1;
    /**
     * setMode only changes this value without calling notifyDataSetChanged, so visible rows switch
     * once they are redrawn.
     */
    public int mCurrentMode = ADAPTER_MODE_NORMAL;

    public VMSListAdapter(Context context, ArrayList<VMSMessageInfo> vmsList) {
        this.context = context;
        this.vmsList = vmsList;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setMode(final int mode) {
        mCurrentMode = mode;
    }

    /**
     * Collects the selected items in list order into a new list, which is empty when nothing is
     * selected or the list is null.
     */
    public ArrayList<VMSMessageInfo> getSelectedAll() {
        ArrayList<VMSMessageInfo> messageInfo = new ArrayList<>();
        if(vmsList != null) {
            for (int i = 0; i < vmsList.size(); i++) {
                if(vmsList.get(i).isSelected) {
                    messageInfo.add(vmsList.get(i));
                }
            }
        }
        return messageInfo;
    }

    /**
     * Toggles one item's flag and updates that row's check box directly, without redrawing the
     * list. v must be a row built by getView, whose tag is a ViewHolder, and position must be in
     * range.
     */
    public void changeSelection(View v, int position) {
        if(vmsList == null) {
            return;
        }

        if(vmsList.get(position).isSelected) { // value toggle
            vmsList.get(position).isSelected = false;
        } else {
            vmsList.get(position).isSelected = true;
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.checkBox.setSelected(vmsList.get(position).isSelected);
    }

    /**
     * Sets every item to the same state, then redraws all rows.
     */
    public void setCheckAll(boolean isCheck) {
        if(vmsList == null) {
            return;
        }

        for(VMSMessageInfo messageInfo : vmsList) {
            if(isCheck) {
                messageInfo.isSelected = true;
            } else {
                messageInfo.isSelected = false;
            }
        }
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView displayNameOrNum;
        TextView displayCallStartTime;
        ImageView sendCallBtn;
        ImageView vmsRecordBtn;
        LinearLayout vms_bage_layout;
        ImageView checkBox;
    }

    @Override
    public int getCount() {
        return vmsList != null ? vmsList.size() : 0;
    }

    @Override
    public VMSMessageInfo getItem(int position) {
        return vmsList != null ? vmsList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items before it are removed.
        return position;
    }

    public ArrayList<VMSMessageInfo> getVmsList() {
        return vmsList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.vms_list_item, parent, false);
            holder = new ViewHolder();
            holder.displayNameOrNum = (TextView) convertView.findViewById(R.id.displayNameOrNum);
            holder.displayCallStartTime = (TextView) convertView.findViewById(R.id.displayCallStartTime);

            // layout button
            holder.sendCallBtn = (ImageView) convertView.findViewById(R.id.sendCallBtn);
            holder.vmsRecordBtn = (ImageView) convertView.findViewById(R.id.vmsRecordBtn);
            holder.vms_bage_layout = (LinearLayout) convertView.findViewById(R.id.vms_bage_layout);

            holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VMSMessageInfo data = getItem(position);

        // Looks up a contact name for the number; a null or empty result falls back to the
        // formatted number.
        String isContact = ManageAllContactInfo.getInstance(this.context).getNameFromNumberToNameHashMap(data.other_e164);

        if(isContact == null || isContact.isEmpty()){
            holder.displayNameOrNum.setText(CommUtil.changePhoneNumberFormat(data.other_e164));
        } else{
            holder.displayNameOrNum.setText(isContact);
        }

        holder.displayCallStartTime.setText(data.msg_stime);

        // Tags are rewritten on every bind because a recycled row still holds the position of the
        // row it showed before.
        if (mOnClickListener != null) {
            holder.sendCallBtn.setTag(R.id.sendCallBtn, Integer.valueOf(position));
            holder.sendCallBtn.setOnClickListener(mOnClickListener);

            holder.vmsRecordBtn.setTag(R.id.vmsRecordBtn, Integer.valueOf(position));
            holder.vmsRecordBtn.setOnClickListener(mOnClickListener);
        }

        // The badge shows only when save_box_yn is exactly "N"; any other value, null included,
        // hides it.
        if("N".equals(data.save_box_yn)) {
            holder.vms_bage_layout.setVisibility(View.VISIBLE);
        } else {
            holder.vms_bage_layout.setVisibility(View.GONE);
        }

        // In normal mode the check box state is left as is, because the box is hidden below.
        if(mCurrentMode == ADAPTER_MODE_DELETE) {
            holder.checkBox.setSelected(data.isSelected);
        }

        // Normal mode sets the call and record buttons back to visible, so a recycled row
        // from delete mode shows them again.
        if(mCurrentMode == ADAPTER_MODE_DELETE) {
            holder.sendCallBtn.setVisibility(View.GONE);
            holder.vmsRecordBtn.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.sendCallBtn.setVisibility(View.VISIBLE);
            holder.vmsRecordBtn.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }
        return convertView;
    }
}
