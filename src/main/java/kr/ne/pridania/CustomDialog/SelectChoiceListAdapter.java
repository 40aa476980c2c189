/*
 * Supplies the rows of a ListView of choices. Each row shows a main text, an optional subtitle
 * from a parallel list and, unless selection is turned off with -1, a radio image that is checked
 * only on the selected position. Views are reused through a tag-held holder, and setSelected
 * redraws the list.
 */
package kr.ne.pridania.CustomDialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ne.pridania.R;

public class SelectChoiceListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Index of the checked row, or -1 for a read-only list with no radio images.
     */
    private int selected;
    private ArrayList<String> mListMenu;
    /**
     * When set, it is read at the same index as the menu list, so it needs at least as many
     * entries; null hides every subtitle.
     */
    private ArrayList<String> subTitleList;
    /**
     * A color resource id, resolved through getResources when a row is bound, not a packed color
     * value.
     */
    private int subTitleColor = R.color.black;

    class ViewHolder {
        TextView menuText;
        ImageView radioImage;
        TextView menuSubText;
    }

    public SelectChoiceListAdapter(Context context, ArrayList<String> menuItem, int selectedPosition) {
        mContext = context;
        mListMenu = menuItem;
        selected = selectedPosition;
    }

    // 서브타이틀을 입력한다.
    public void setSubTitleList(ArrayList<String> subTitles) {
        subTitleList = subTitles;
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setSubTitleColor( int color ) {
        // Takes effect only for rows bound afterwards, since no redraw is requested here.
        subTitleColor = color;
    }

    @Override
    public int getCount() {
        return mListMenu != null ? mListMenu.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return mListMenu != null ? mListMenu.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when there is no recycled view, and caches the found child views in the
        // tag so scrolling skips repeated findViewById calls.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.select_choice_menu_item,null);

            holder = new ViewHolder();
            holder.menuText = (TextView) convertView.findViewById(R.id.menuText);
            holder.radioImage = (ImageView) convertView.findViewById(R.id.radioImage);
            holder.menuSubText = (TextView) convertView.findViewById(R.id.menuSubText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String mainStr = mListMenu.get(position);
        holder.menuText.setText(mainStr);
        // A null or empty subtitle hides the subtitle view, so the row shrinks to the main text
        // alone.
        if(subTitleList == null) {
            holder.menuSubText.setVisibility(View.GONE);
        } else if(TextUtils.isEmpty(subTitleList.get(position))) {
            holder.menuSubText.setVisibility(View.GONE);
        } else {
            holder.menuSubText.setText(subTitleList.get(position));
            holder.menuSubText.setVisibility(View.VISIBLE);
            holder.menuSubText.setTextColor(mContext.getResources().getColor(subTitleColor));
        }

        // 선택하는 탭이면 선택된 항목에 라디오 버튼이 켜지도록 처리하고,조회용탭이면(-1) 라디오 버튼을 표시하지 않음
        if(selected == -1) {
            holder.radioImage.setVisibility(View.GONE);
        } else {
            // Example: with selected set to 2, row 2 gets the checked image and every other row
            // gets the unchecked one.
            if (selected == position) {
                holder.radioImage.setImageResource(R.drawable.ic_radio_checked_24);
            } else {
                holder.radioImage.setImageResource(R.drawable.ic_radio_unchecked_24);
            }
        }
        return convertView;
    }
}
