/*
 * Supplies rows of McidInfo search results and highlights the search text mBaseString inside names
 * and numbers. getView inflates a row only when no view is recycled, caches the row's children in
 * a ViewHolder kept as the tag, then calls setDisplayItem. setDisplayItem picks a label from the
 * item's types string (call list, contact or organization) and fills the row. Avatars load through
 * Glide from a path converted by ChatUtils.
 */
package kr.ne.pridania.MainMenuUI.Sms.SmsAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Dial.McidInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class ContactSearchListAdapter extends BaseAdapter {

    private final static String TAG = ContactSearchListAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<McidInfo> mContactList;
    private String mBaseString;

    /**
     * Opaque ARGB colour passed to ContactUtil.setColorSpan for the matched part of the text.
     */
    private static final int HightLightColor = 0xFFFF6A11;

    /**
     * The list is held by reference, so changes to it appear only after the adapter is notified.
     */
    public ContactSearchListAdapter(Context c,
                                    ArrayList<McidInfo> contactList,
                                    String baseString) {
        context = c;
        mContactList = contactList;
        mBaseString = baseString;
    }


    @Override
    public int getCount() {

        // A null list reports zero rows, so getView is never asked for a position.
        if (mContactList != null) {

            return mContactList.size();
        } else
            return 0;
    }

    @Override
    public McidInfo getItem(int position) {

        if (mContactList != null) {

            return mContactList.get(position);
        } else
            return null;

    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids do not follow an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View itemLayout;
        ViewHolder holder;

        // A recycled view already carries its ViewHolder, so findViewById runs once per inflated
        // row.
        if (view == null) {

            itemLayout = View.inflate(context,
                    R.layout.layout_fragment_dial_contact_item, null);
            holder = new ViewHolder();

            holder.dial_contact_item_wrap = itemLayout
                    .findViewById(R.id.dial_contact_item_wrap);

            holder.nameTxt = itemLayout
                    .findViewById(R.id.nameTxt);
            holder.phoneTxt = itemLayout
                    .findViewById(R.id.phoneTxt);
            holder.phoneTypeTxt = itemLayout
                    .findViewById(R.id.phoneTypeTxt);
            holder.chatPhotoAvatar = itemLayout
                    .findViewById(R.id.chatPhotoAvatar);
            itemLayout.setTag(holder);
        } else {
            itemLayout = view;
            holder = (ViewHolder) itemLayout.getTag();
        }

        // Recycled rows keep the previous item's content, so setDisplayItem must reset every field
        // it uses.
        setDisplayItem(getItem(position), holder);

        return itemLayout;
    }

    class ViewHolder {

        RelativeLayout dial_contact_item_wrap;
        TextView nameTxt;
        TextView phoneTxt;
        TextView phoneTypeTxt;
        ImageView chatPhotoAvatar;

    }

    private void setDisplayItem(
            McidInfo item,
            ViewHolder holder) {

        McidInfo contactInfo = item;
        String number;
        String numberName = "";
        String typeName = "";

        // Undoes a hidden name left by an earlier callInfo row that reused this view.
        holder.nameTxt.setVisibility(View.VISIBLE);

        // Type strings are compared case-insensitively; any unmatched value falls to the error
        // row.
        if (item.types.equalsIgnoreCase("callInfo") ) {

            typeName = context.getText(R.string.action_mainmenu_calllist).toString();
            // A call entry with no numbers hides the name, shows the highlighted userid in the
            // phone line and returns before the avatar is set.
            if (ContactUtil.checkAllNumberEmpty(contactInfo)) {
                holder.nameTxt.setVisibility(View.GONE);
                ContactUtil.setColorSpan(holder.phoneTxt, mBaseString, contactInfo.userid, HightLightColor);
                holder.phoneTypeTxt.setText(typeName);
                return;
            }
        } else if (item.types.equalsIgnoreCase("ADDRESS") ) {
            typeName = context.getText(R.string.action_mainmenu_contact).toString();

        } else if (item.types.equalsIgnoreCase("ORGAN") ) {
            typeName = context.getText(R.string.action_mainmenu_organization).toString();

        } else {
            // Unknown types get fixed placeholder texts, and the avatar is left as the recycled
            // view had it.
            holder.nameTxt.setText("Error");
            holder.phoneTxt.setText("0000");
            holder.phoneTypeTxt.setText("Error");

            return ;
        }

        number = contactInfo.primary_number;


        // With no primary number the row shows the name, type and avatar with an empty number.
        if (number!=null && !number.isEmpty()) {

            // The grade is appended with no separator and skipped when it is the literal text
            // "null", e.g. "name" plus "grade" gives "namegrade".
            if (contactInfo.grade !=null && !contactInfo.grade.isEmpty() && !contactInfo.grade.equalsIgnoreCase("null") ) {
                numberName = contactInfo.username + contactInfo.grade;
            } else {
                numberName = contactInfo.username;
            }

            displayAvatarImage(holder.chatPhotoAvatar, contactInfo.avatar_url);
            // The highlight runs against the name with the grade attached, so a search for the
            // grade also marks it.
            ContactUtil.setColorSpan(holder.nameTxt, mBaseString, numberName, HightLightColor);

            ContactUtil.setColorSpan(holder.phoneTxt, mBaseString, number, HightLightColor);

            holder.phoneTypeTxt.setText(typeName);

        }
        else {

            LogHelper.e(TAG, "setDisplayItem findNumber is null");
            displayAvatarImage(holder.chatPhotoAvatar, contactInfo.avatar_url);
            holder.nameTxt.setText(contactInfo.username);
            holder.phoneTxt.setText("");
            holder.phoneTypeTxt.setText(typeName);
        }

    }

    private void displayAvatarImage(ImageView iv_avatar, String uri) {
        // Hiding and re-showing both happen in the same call, around the load. Calling into() on a
        // recycled ImageView replaces any earlier Glide request for that view.
        iv_avatar.setVisibility(View.GONE);
        uri = ChatUtils.convertThumbFullPath(uri);
        Glide
                .with(context)
                .load(uri)
                .into(iv_avatar);
        iv_avatar.setVisibility(View.VISIBLE);
    }
}
