/*
 * Shows the speed dial entries as list rows, each with the slot number, a contact name looked up
 * from the phone number, its first character, a formatted number, an optional thumbnail and a
 * delete button. When no contact name is found, the number itself stands in for the name. The list
 * is supplied from outside through setData. Each delete button carries its row's dial_idx as a
 * tag, so the one click listener passed to the constructor can tell which slot was pressed.
 */
package kr.ne.pridania.MainMenuUI.Dial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;

public class SpeedDialListAdapter extends BaseAdapter {

    /**
     * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView    speed_dial_idx;

        TextView    firstName;
        ImageView   chatPhoto;
        TextView    contactName;
        TextView    phoneNum;
        ImageView   delBtn;
    }

    private Context context;
    private List<SpeedDialHelper.SpeedDialItem> list;
    /**
     * May be null; then delete buttons get neither a listener nor a tag.
     */
    private View.OnClickListener delClickListener;

    public  SpeedDialListAdapter(Context c, View.OnClickListener delClickListener) {
        context = c;
        this.delClickListener = delClickListener;
    }
    /**
     * Stores the caller's list reference without copying, so later in-place changes to that list
     * appear on the next notifyDataSetChanged.
     */
    public void setData(List<SpeedDialHelper.SpeedDialItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setData is called.
        return list!=null?list.size():0;
    }

    @Override
    public SpeedDialHelper.SpeedDialItem getItem(int position) {
        return list!=null?list.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list contents shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.speed_dial_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.speed_dial_idx = (TextView) convertView.findViewById(R.id.speed_dial_idx);

            viewHolder.firstName = (TextView) convertView.findViewById(R.id.firstName);
            viewHolder.chatPhoto = (ImageView) convertView.findViewById(R.id.chatPhoto);

            viewHolder.contactName = (TextView) convertView.findViewById(R.id.contactName);
            viewHolder.phoneNum = (TextView) convertView.findViewById(R.id.phoneNum);
            viewHolder.delBtn = (ImageView) convertView.findViewById(R.id.delBtn);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SpeedDialHelper.SpeedDialItem item = getItem(position);
        viewHolder.speed_dial_idx.setText(item.dial_idx);

        String  contactName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(item.phone_number);
        // Example: a number with no stored contact name shows the number in both the name field
        // and the number field, and its first digit as the initial.
        if (contactName == null || contactName.length() == 0) {
            contactName = item.phone_number;
        }
        try {
            // Takes the first character of the chosen name; the catch covers a name that is empty
            // or null, in which case the initial text is left as it was.
            String firstName = contactName.substring(0, 1); //콘택트 이름의 첫글자
            viewHolder.firstName.setText(firstName);
        } catch (Exception e) {

        }

        String avatarPath = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(item.phone_number);
        displayAvatarImage(viewHolder.chatPhoto, avatarPath);

        viewHolder.contactName.setText(contactName);
        viewHolder.phoneNum.setText(CommUtil.changePhoneNumberFormat(item.phone_number));

        if (delClickListener != null) {
            // The tag is stored under the delBtn id key, which is the key the activity's click
            // listener reads back.
            viewHolder.delBtn.setTag(R.id.delBtn, item.dial_idx);
            viewHolder.delBtn.setOnClickListener(delClickListener);
        }

        return convertView;
    }

    /**
     * 썸네일 이미지 보여주기
     */
    private void   displayAvatarImage(final ImageView imageView, String path) {
        // Hidden first because rows are reused, so a row with no avatar path does not keep the
        // previous row's image visible.
        imageView.setVisibility(View.GONE);

        if (path == null || path.isEmpty()) {
            return ;
        }

        String thumbPath = ChatUtils.convertThumbFullPath(path);
        // Made visible before the load finishes and hidden again only if Glide reports a failure.
        imageView.setVisibility(View.VISIBLE);
        Glide.with(context).load(thumbPath)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imageView.setVisibility(View.GONE);

                        // Returning false lets Glide go on with its default handling after this
                        // listener runs.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .skipMemoryCache(true)  //Glide 메모리 캐시 Disable
                .dontAnimate()
                .into(imageView)
                ;
    }
}
