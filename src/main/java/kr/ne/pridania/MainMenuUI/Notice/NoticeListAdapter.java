/*
 * Supplies rows for a list of notices. Each row shows the author name looked up by ID through
 * ManageAllContactInfo, the start to end period, the subject, and a badge while the notice is
 * unread. Row views are recycled through a ViewHolder stored in the view's tag. The adapter keeps
 * the caller's list itself rather than a copy, so later changes to that list appear when the view
 * next redraws.
 */
package kr.ne.pridania.MainMenuUI.Notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;

class NoticeListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<NoticeListInfoClass> adappterList;

    public NoticeListAdapter(Context context, ArrayList<NoticeListInfoClass> adappterList) {
        this.context = context;
        this.adappterList = adappterList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows.
        return adappterList != null ? adappterList.size() : 0;
    }

    @Override
    public NoticeListInfoClass getItem(int position) {
        // Returns null when the list or the element at this position is null.
        return adappterList != null && adappterList.get(position) != null ? adappterList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an ID follows the slot rather than the notice when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        NoticeListInfoClass item = getItem(position);

        // Child views are looked up only once, when a row is first inflated. Recycled rows get
        // their holder back from the tag and skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_notice_list_item, parent, false);

            holder = new ViewHolder();
            holder.noticeLimiteTxt = (TextView) convertView.findViewById(R.id.noticeLimiteTxt);
            holder.noticeTilteTxt = (TextView) convertView.findViewById(R.id.noticeTilteTxt);
            holder.authTxt = (TextView) convertView.findViewById(R.id.authTxt);
            holder.newNoticeBage = (LinearLayout) convertView.findViewById(R.id.newNoticeBage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The name lookup runs on every bind, including for recycled rows.
        String u_name = ManageAllContactInfo.getInstance(context).getUserNameByID(item.auth_id);

        holder.authTxt.setText(u_name);
        // A null start or end time prints as the text null, because of string concatenation.
        holder.noticeLimiteTxt.setText(item.start_time + " ~ " + item.end_time);
        holder.noticeTilteTxt.setText(item.subject);

        // The badge shows only when check_yn is N, in either case. INVISIBLE keeps its space, so
        // rows stay aligned.
        if(item.check_yn.equalsIgnoreCase("N")) {
            holder.newNoticeBage.setVisibility(View.VISIBLE);
        }
        else {
            holder.newNoticeBage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        LinearLayout newNoticeBage;
        TextView noticeLimiteTxt;
        TextView noticeTilteTxt;
        TextView authTxt;
    }
}
