/*
 * Feeds each entry of CommUtil.letters to a list view as one row, using the array index as both
 * the item and its id.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;

public class ConsonantListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        return CommUtil.letters.length;
    }

    @Override
    public Object getItem(int i) {
        return CommUtil.letters[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates tab_contact_fast_item only when no recycled view is passed, caching its letterText
     * in a ViewHolder stored as the tag; recycled rows are just re-bound to letters[i].
     */
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ViewHolder holder;

        Context context = parent.getContext();

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.tab_contact_fast_item, parent,
                    false);

            holder = new ViewHolder();
            holder.letterText = (TextView) view.findViewById(R.id.letterText);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.letterText.setText(CommUtil.letters[i]);
        holder.position = i;

        return view;
    }

    private class ViewHolder {
        public TextView letterText;
        public int position;
    }
}
