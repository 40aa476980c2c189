/*
 * Backs a contact search list, showing each contact's name and number in a recycled row. When a
 * search string is set, both fields go through ContactUtil.setColorSpan with a fixed highlight
 * colour; otherwise they are shown as plain text. setData replaces the list and the search string
 * together and then refreshes the view.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.R;

public class VideoCallContactSearchListAdapter extends BaseAdapter {
    Context context;
    List<VideoCallContactInfo> list;
    /**
     * Null or empty means rows are shown without highlighting.
     */
    String searchStr = null;

    /**
     * Opaque ARGB colour passed to every setColorSpan call.
     */
    private static final int HightLightColor = 0xFFFF6A11;

    public VideoCallContactSearchListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list show up on the next
     * refresh.
     */
    public void setData(List<VideoCallContactInfo> list, String searchStr) {
        this.list = list;
        this.searchStr = searchStr;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is not asked for rows before setData.
        return list != null ? list.size() : 0;
    }

    @Override
    public VideoCallContactInfo getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the two TextViews in each row's tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView nameTxt;
        TextView phoneTxt;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            convertView = View.inflate(context, R.layout.layout_fragment_video_call_contact_item, null);

            viewHolder = new ViewHolder();
            viewHolder.nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
            viewHolder.phoneTxt = (TextView) convertView.findViewById(R.id.phoneTxt);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        VideoCallContactInfo contactInfo = getItem(position);

        // With an empty search string the TextViews are written as plain text without highlighting.
        if(!TextUtils.isEmpty(searchStr)) {
            ContactUtil.setColorSpan(viewHolder.nameTxt, searchStr, contactInfo.username, HightLightColor);
            ContactUtil.setColorSpan(viewHolder.phoneTxt, searchStr, contactInfo.number, HightLightColor);
        } else {
            viewHolder.nameTxt.setText(contactInfo.username);
            viewHolder.phoneTxt.setText(contactInfo.number);
        }
        return convertView;
    }

}
