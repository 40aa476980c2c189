/*
 * Binds a list of BlockListInfo rows to a ListView, showing each formatted number, its
 * registration time and a check mark. getView, getSelectedAll and changeSelection all read or
 * write the same isSelected flags, so what is drawn and what is deleted agree. A null list is
 * treated as empty by the count, selection and toggle calls.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;

/**
 * Wraps the caller's block list directly; selection is stored on the BlockListInfo objects.
 */
public class BlockListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<BlockListInfo> blockList;

    public BlockListAdapter(Context context, ArrayList<BlockListInfo> blockList) {
        this.context = context;
        this.blockList = blockList;
    }

    @Override public int getCount() {
        // A null list counts as empty, so the ListView draws no rows.
        return (blockList != null) ? blockList.size() : 0;
    }

    @Override public BlockListInfo getItem(int position) {
        return (blockList != null) ? blockList.get(position) : null;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates only when no recycled view is given and otherwise takes the ViewHolder from the
     * tag. Every bound field is reset on each call, so a recycled row never shows data from its
     * previous position.
     */
    @Override public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_block_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.blockNumber = (TextView) view.findViewById(R.id.blockNumber);
            viewHolder.blockRegTime = (TextView) view.findViewById(R.id.blockRegTime);
            viewHolder.checkBox = (ImageView) view.findViewById(R.id.checkBox);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BlockListInfo data = getItem(position);
        viewHolder.blockNumber.setText(CommUtil.changePhoneNumberFormat(data.phone_num));
        viewHolder.blockRegTime.setText(data.reg_time != null ? data.reg_time : "");
        // The check mark reflects isSelected through the ImageView's selected state rather than a
        // checkbox widget.
        viewHolder.checkBox.setSelected(data.isSelected);

        return view;
    }

    /**
     * Returns the selected rows in list order; empty, never null.
     */
    public ArrayList<BlockListInfo> getSelectedAll() {
        ArrayList<BlockListInfo> arrayList = new ArrayList<>();
        if (blockList != null) {
            for (BlockListInfo info : blockList) {
                if (info.isSelected) arrayList.add(info);
            }
        }
        return arrayList;
    }

    /**
     * Flips the row's flag and updates the clicked view directly instead of calling
     * notifyDataSetChanged. The view must be one built by getView, so that its tag holds a
     * ViewHolder.
     */
    public void changeSelection(View view, int position) {
        if (blockList == null) return;
        BlockListInfo info = blockList.get(position);
        info.isSelected = !info.isSelected;

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.checkBox.setSelected(info.isSelected);
    }

    /**
     * Caches the row's child views in the row's tag so rebinding skips findViewById.
     */
    class ViewHolder {
        TextView blockNumber;
        TextView blockRegTime;
        ImageView checkBox;
    }
}
