/*
 * Turns a list of CallBusyMessageInfo into rows that show the message text and a check image. Only
 * rows marked canDelete can be selected: changeSelection flips isSelected on the shared list entry
 * and updates that row's image. getSelectedAll collects every entry whose flag is set. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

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

public class CallBusyMessageListAdapter extends BaseAdapter {
    private Context context;

    private ArrayList<CallBusyMessageInfo> busyMessageList;
    private boolean showCheckBox;

    public CallBusyMessageListAdapter(Context context, ArrayList<CallBusyMessageInfo> busyMessageList, boolean showCheckBox) {
        this.context = context;
        // Kept as the caller's own list, so isSelected changes made here are visible to the
        // caller.
        this.busyMessageList = busyMessageList;
        this.showCheckBox = showCheckBox;
    }

    @Override public int getCount() {
        return (busyMessageList != null) ? busyMessageList.size() : 0;
    }

    @Override public CallBusyMessageInfo getItem(int position) {
        return (busyMessageList != null) ? busyMessageList.get(position) : null;
    }

    @Override public long getItemId(int position) {
        // The position serves as the id; it is not the database idx.
        return position;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when no recycled view is given; otherwise its saved holder is
        // reused.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.layout_call_busy_message_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.CallBusyMessageItemLayout = (LinearLayout) view.findViewById(R.id.CallBusyMessageItemLayout);
            viewHolder.busyMessage = (TextView) view.findViewById(R.id.busyMessage);
            viewHolder.checkBox = (ImageView) view.findViewById(R.id.checkBox);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        CallBusyMessageInfo data = getItem(position);
        viewHolder.busyMessage.setText(data.message);
        // Selection is applied again on every bind, since a recycled view may still show another
        // row's state.
        viewHolder.checkBox.setSelected(data.isSelected);

        if (data.canDelete) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the image's space, so built-in and stored messages line up.
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
        }

        if (showCheckBox == false) {
            // Applied after the canDelete branch, so hiding the images overrides both cases.
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        return view;
    }

    public ArrayList<CallBusyMessageInfo> getSelectedAll() {
        ArrayList<CallBusyMessageInfo> arrayList = new ArrayList<>();

        if (busyMessageList != null) {
            for (int i = 0; i < busyMessageList.size(); i++) {
                if (busyMessageList.get(i).isSelected == true) {
                    arrayList.add(busyMessageList.get(i));
                }
            }
        }
        return arrayList;
    }

    public void changeSelection(View view, int position) {
        if (busyMessageList == null) return;
        // Built-in messages cannot be selected, so they never appear in getSelectedAll.
        if (busyMessageList.get(position).canDelete == false) return;

        if (busyMessageList.get(position).isSelected == true) {
            busyMessageList.get(position).isSelected = false;
        } else {
            busyMessageList.get(position).isSelected = true;
        }

        // view must be a row made by getView, since its tag holds the ViewHolder.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.checkBox.setSelected(busyMessageList.get(position).isSelected);
    }

    class ViewHolder {
        LinearLayout CallBusyMessageItemLayout;
        TextView busyMessage;
        ImageView checkBox;
    }
}
