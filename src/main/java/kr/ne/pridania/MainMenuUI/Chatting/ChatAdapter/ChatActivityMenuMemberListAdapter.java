/*
 * Binds a list of chat member entries to the rows of a member list, and the mode decides which
 * field goes in which text view and where each avatar comes from. The constructor reads the
 * logged-in user's id from the local database, and getView uses it to hide the delete button on
 * that user's own row. setMode, setEnable and setShowDeleteMemberMenu only change fields that the
 * next getView or isEnabled call reads; of the setters, only setData asks the list to redraw. Rows
 * are recycled through a ViewHolder kept in each row view's tag, and avatars load through Glide
 * into a view that stays hidden unless a thumbnail exists and loads.
 */
package kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.db.DBManager;

public class ChatActivityMenuMemberListAdapter extends BaseAdapter {

    private final static String TAG = ChatActivityMenuMemberListAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<ChatMenuMemberInfo> members;
    /**
     * Defaults to CHAT, so an adapter whose mode is never set shows user ids and looks avatars up
     * by user id.
     */
    private CHAT_MODE mode = CHAT_MODE.CHAT;
    private String myId;
    /**
     * One flag for every row: isEnabled ignores the position it is given.
     */
    private boolean isEnabled = true;
    private boolean showDeleteBtn = false;

    public enum CHAT_MODE{
        CHAT,
        SMS,
        MO_SMS
    }

    public ChatActivityMenuMemberListAdapter(Context context, ArrayList<ChatMenuMemberInfo> members) {
        this.context = context;
        this.members = members;
        // Read once here; every later getView compares rows against this cached id.
        myId = DBManager.getInstance(context).selectUserInfo().user_id;
    }

    @Override
    public boolean isEnabled(int position) {
        return isEnabled;
    }

    /**
     * Does not refresh the list; the new value applies when the list view next calls isEnabled.
     */
    public void setEnable(boolean enable){
        isEnabled = enable;
    }

    public void setMode(CHAT_MODE mode){
        this.mode = mode;
    }

    /**
     * Keeps the caller's list reference as given and then redraws, so later edits the caller makes
     * to that list show on the next redraw.
     */
    public void setData(ArrayList<ChatMenuMemberInfo> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    public void setShowDeleteMemberMenu(boolean showDelete){
        showDeleteBtn = showDelete;
    }

    @Override
    public int getCount() {
        int size = 0;
        // A null list counts as zero rows, so the adapter can be attached before any data arrives.
        if (members != null) size = members.size();
        return size;
    }

    @Override
    public ChatMenuMemberInfo getItem(int position) {
        ChatMenuMemberInfo chatMenuMemberInfo = null;
        // Returns null only when there is no list; a position outside the list makes ArrayList.get
        // throw.
        if (members != null) chatMenuMemberInfo = members.get(position);
        return chatMenuMemberInfo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        ChatMenuMemberInfo chatMenuMemberInfo = getItem(position);
        // A new row is inflated once and its child views are looked up once and stored in the tag;
        // recycled rows reuse them.
        if (convertView == null) {
            rowView = View.inflate(context, R.layout.layout_chat_menu_member_item, null);
            holder = new ViewHolder();
            holder.chatPhoto = (ImageView) rowView.findViewById(R.id.chatPhoto);
            holder.memberID = (TextView) rowView.findViewById(R.id.memberID);
            holder.memberName = (TextView) rowView.findViewById(R.id.memberName);
            holder.chatPhotoAvatar = rowView.findViewById(R.id.chatPhotoAvatar);
            holder.memberDeleteBtn = rowView.findViewById(R.id.memberDeleteBtn);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // The id "admin" gets a fixed logo in chatPhoto; every other id goes through
        // displayAvatarImage, which hides or shows the separate avatar view.
        boolean isAdminChat = "admin".equals(chatMenuMemberInfo.userid);
        if(isAdminChat){
            holder.chatPhoto.setImageResource(R.drawable.atalk_round_logo);
        }else{
            displayAvatarImage(holder.chatPhotoAvatar, chatMenuMemberInfo.userid, position);
        }

        // In CHAT mode the id is on top and the name below; in both SMS modes the name is on top
        // and the id is shown below as a formatted phone number, with a fixed string resource in
        // its place for the admin row.
        if (mode == CHAT_MODE.CHAT) {
            holder.memberID.setText(chatMenuMemberInfo.userid);
            holder.memberName.setText(chatMenuMemberInfo.username);
        } else if (mode == CHAT_MODE.SMS || mode == CHAT_MODE.MO_SMS) {
            holder.memberID.setText(chatMenuMemberInfo.username);
            if(isAdminChat){
                holder.memberName.setText(R.string.contact_admin_number);
            }else{
                holder.memberName.setText(CommUtil.changePhoneNumberFormat(chatMenuMemberInfo.userid));
            }
        }

        // Every branch sets the visibility explicitly, so a recycled row never keeps the button
        // state of the row it showed before.
        if(showDeleteBtn){
            if(myId.equals(chatMenuMemberInfo.userid)){
                holder.memberDeleteBtn.setVisibility(View.GONE);
            }else{
                holder.memberDeleteBtn.setVisibility(View.VISIBLE);
            }
        }else{
            holder.memberDeleteBtn.setVisibility(View.GONE);
        }
        return rowView;
    }

    private void displayAvatarImage(ImageView avatarIV, String mUserID, int pos){
        // Hidden first so a recycled view does not keep an old avatar when this row has no
        // thumbnail or its load fails.
        avatarIV.setVisibility(View.GONE);
        String thumbNail = "";
        if(mode == CHAT_MODE.CHAT){
            thumbNail = ManageAllContactInfo.getInstance(context).getAvatarImageUrl(mUserID);
        }else if(mode == CHAT_MODE.SMS){
            // SMS 채팅방의 첫 번째 항목은 로그인한 사용자 본인의 아바타를 표시한다.
            if(pos == 0){
                String userId = DBManager.getInstance(context).selectUserInfo().user_id;
                thumbNail = ManageAllContactInfo.getInstance(context).getAvatarImageUrl(userId);
            }else{
                thumbNail = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(mUserID);
            }

        }else if(mode == CHAT_MODE.MO_SMS){
            thumbNail = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(mUserID);
        }

        // With no thumbnail the avatar view stays hidden and no Glide request is made.
        if(thumbNail == null || thumbNail.isEmpty()) return;

        avatarIV.setVisibility(View.VISIBLE);
        String imageFullPath = ChatUtils.convertThumbFullPath(thumbNail);
        Glide.with(context)
                .load(imageFullPath)
                .skipMemoryCache(true)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Hides the avatar again on failure; returning false still lets Glide
                        // finish its own failure handling on the target.
                        avatarIV.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the drawable into the view as usual.
                        return false;
                    }
                })
                .dontAnimate()
                .into(avatarIV);
    }

    /**
     * Child views of one row, stored in the row view's tag so findViewById runs only when the row
     * is first inflated.
     */
    class ViewHolder {
        ImageView chatPhoto;
        ImageView chatPhotoAvatar;
        TextView memberID;
        TextView memberName;
        ImageView memberDeleteBtn;
    }
}
