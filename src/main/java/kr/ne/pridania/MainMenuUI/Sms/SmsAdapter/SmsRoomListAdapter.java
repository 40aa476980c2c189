/*
 * Binds one row of the SMS room list per RoomListInfo into the shared chat-room row layout,
 * reusing recycled rows through a ViewHolder kept in the view tag. The owner swaps the data with
 * setNewData. It switches delete mode and supplies the checked room keys with changeDeleteMode and
 * setDeleteCheckData. Each of these redraws the list at once. The user's own SMS number is read
 * once when the adapter is created and is left out of every row's member names.
 */
package kr.ne.pridania.MainMenuUI.Sms.SmsAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * SMS and MO SMS room list rows (same row as the chat room list): the other numbers or their
 * contact names, the sending representative number, the last message and its time, the unread
 * badge, and the check box in delete mode.
 */
public class SmsRoomListAdapter extends BaseAdapter {
    private static final String TAG = SmsRoomListAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<RoomListInfo> roomListInfos;
    /**
     * Read once; later changes to the stored number show only in a new adapter.
     */
    private String mySmsDn;
    private boolean deleteMode = false;
    /**
     * Keys are room keys; a row's box is shown as checked when its room key is present. The
     * caller's map is kept, not copied.
     */
    private SimpleArrayMap<String, String> deleteData = new SimpleArrayMap<>();

    public SmsRoomListAdapter(Context context, ArrayList<RoomListInfo> roomListInfos) {
        this.context = context;
        this.roomListInfos = roomListInfos;
        mySmsDn = SharedPreferenceManager.getMySmsDN(context);
    }

    public void changeDeleteMode(boolean mode) {
        deleteMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole map, so passing an empty map shows every box unchecked.
     */
    public void setDeleteCheckData(SimpleArrayMap<String, String> data) {
        deleteData = data;
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself; null is allowed and shows an empty list.
     */
    public void setNewData(ArrayList<RoomListInfo> roomListInfos) {
        this.roomListInfos = roomListInfos;
        notifyDataSetChanged();
    }

    /**
     * Never returns null, so callers can iterate without a check.
     */
    public ArrayList<RoomListInfo> getAllRoomList() {
        return roomListInfos != null ? roomListInfos : new ArrayList<RoomListInfo>();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is not called for it.
        return roomListInfos == null ? 0 : roomListInfos.size();
    }

    @Override
    public RoomListInfo getItem(int position) {
        return roomListInfos == null ? null : roomListInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever rows are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rowView;
        final ViewHolder holder;
        // A new row inflates the layout and caches every child lookup in the tag; a recycled row
        // just takes its holder back.
        if (convertView == null) {
            rowView = View.inflate(context, R.layout.chatting_room_list_item, null);
            holder = new ViewHolder();
            holder.chatPhoto = rowView.findViewById(R.id.chatPhoto);
            holder.chatPhotoAvatar = rowView.findViewById(R.id.chatPhotoAvatar);
            holder.chatRoomTitle = rowView.findViewById(R.id.chatRoomTitle);
            holder.chatUsers = rowView.findViewById(R.id.chatUsers);
            holder.chat_user_cnt = rowView.findViewById(R.id.chat_user_cnt);
            holder.chat_message = rowView.findViewById(R.id.chat_message);
            holder.chat_time = rowView.findViewById(R.id.chat_time);
            holder.chat_number_bage_img = rowView.findViewById(R.id.chat_number_bage_img);
            holder.chat_number_bage_cnt = rowView.findViewById(R.id.chat_number_bage_cnt);
            holder.deleteCheckBox = rowView.findViewById(R.id.deleteCheckBox);
            holder.msgType = rowView.findViewById(R.id.msgType);
            holder.pushNotify = rowView.findViewById(R.id.pushNotify);
            holder.fixedPin = rowView.findViewById(R.id.fixedPin);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        RoomListInfo roomListInfo = getItem(position);
        // Any exception while binding is logged, and the row is returned as far as it got. A
        // recycled row may then still show values from the room it showed before.
        try {
            // More than two members means a group room. Example: 3 members show the group icon and
            // a count of 2.
            boolean multiple = roomListInfo.getMemberCnt() > 2;
            holder.chatPhotoAvatar.setVisibility(View.GONE);
            holder.chatPhoto.setVisibility(View.VISIBLE);
            holder.chatPhoto.setBackgroundResource(multiple ? R.drawable.ic_people2_white : R.drawable.ic_person_circle);

            holder.chatUsers.setText(roomListInfo.getMembersSmsDNNumberNameExceptMe(context, mySmsDn));
            // The count leaves out the user. For a 2-member room it is hidden, even though it
            // would read 1.
            holder.chat_user_cnt.setText(String.valueOf(roomListInfo.getMemberCnt() - 1));
            holder.chat_user_cnt.setVisibility(multiple ? View.VISIBLE : View.GONE);

            // The room's representative number, formatted for display. An empty value hides the
            // title line.
            String repNumber = roomListInfo.getRepNumber();
            if (!TextUtils.isEmpty(repNumber)) {
                holder.chatRoomTitle.setText(CommUtil.changePhoneNumberFormat(repNumber));
                holder.chatRoomTitle.setVisibility(View.VISIBLE);
            } else {
                holder.chatRoomTitle.setVisibility(View.GONE);
            }

            String type = roomListInfo.getLastUpdateMsgtype();
            // Matched without regard to case. Both "MMS" and "image" show the photo icon and the
            // photo label instead of the message text.
            if (type != null && (type.equalsIgnoreCase("mms") || type.equalsIgnoreCase("image"))) {
                holder.msgType.setVisibility(View.VISIBLE);
                holder.msgType.setBackgroundResource(R.drawable.ic_send_photo_24);
                holder.chat_message.setText(R.string.chat_photo);
            } else {
                holder.msgType.setVisibility(View.GONE);
                holder.chat_message.setText(roomListInfo.getLast_update_msg());
            }

            long lastUpdateTime = roomListInfo.getLast_update_time_long();
            // Format 3 is passed for a time on the same day as now and 2 otherwise.
            holder.chat_time.setText(CommUtil.convertUTCtoLocalTime(lastUpdateTime,
                    ChatUtils.checkSameDAY(lastUpdateTime, System.currentTimeMillis()) ? 3 : 2));

            // Every branch sets visibility both ways because rows are reused. Delete mode makes
            // the badge INVISIBLE rather than GONE, so the row layout keeps its space.
            if (deleteMode) {
                holder.chat_number_bage_img.setVisibility(View.INVISIBLE);
                holder.deleteCheckBox.setVisibility(View.VISIBLE);
                holder.deleteCheckBox.setBackgroundResource(deleteData.containsKey(roomListInfo.getRoom_key())
                        ? R.drawable.ic_check_box_24 : R.drawable.ic_check_box_outline_24);
            } else {
                holder.deleteCheckBox.setVisibility(View.GONE);
                int unread = roomListInfo.getMyUnreadMsgCnt();
                // With zero unread messages the badge is hidden but its text is still set, to "0".
                holder.chat_number_bage_img.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
                holder.chat_number_bage_cnt.setText(String.valueOf(unread));
            }

            // The icon is shown when push notification is off for the room, and hidden when it is
            // on.
            holder.pushNotify.setVisibility(roomListInfo.getPushNotify() ? View.GONE : View.VISIBLE);
            holder.fixedPin.setVisibility(roomListInfo.isTopFixedRoom() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            LogHelper.d(TAG, "error SmsRoomListAdapter getView " + e.getMessage());
        }
        return rowView;
    }

    /**
     * Caches the row's child views so binding does not repeat findViewById.
     */
    class ViewHolder {
        ImageView chatPhoto;
        ImageView chatPhotoAvatar;
        TextView chatRoomTitle;
        TextView chatUsers;
        TextView chat_user_cnt;
        TextView chat_message;
        TextView chat_time;
        LinearLayout chat_number_bage_img;
        TextView chat_number_bage_cnt;
        ImageView deleteCheckBox;
        ImageView msgType;
        ImageView pushNotify;
        ImageView fixedPin;
    }
}
