package kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Adapter for the chat room list. Each row shows an avatar or group icon, member names, the last
 * message, time, unread badge, delete checkbox, mute icon and pin.
 */
public class ChattingRoomListAdapter extends BaseAdapter {

    private static final String TAG = ChattingRoomListAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<RoomListInfo> roomListInfos;
    private String myID;
    private boolean deleteMode = false;
    private SimpleArrayMap<String, String> deleteData;

    public ChattingRoomListAdapter(Context context, ArrayList<RoomListInfo> roomListInfos) {
        this.context = context;
        this.roomListInfos = roomListInfos;
        myID = DBManager.getInstance(context).selectUserInfo().user_id;
        deleteMode = false;
    }

    /**
     * This always turns delete mode on, whatever the argument, and nothing in this class turns it
     * off.
     */
    public void changeDeleteMode(boolean mode){
        deleteMode = true;
    }

    /**
     * Rooms count as checked in delete mode when their room_key is a key in this map. getView
     * reads the map in delete mode, so it has to be set before that.
     */
    public void setDeleteCheckData(SimpleArrayMap data){
        deleteData = data;
        notifyDataSetChanged();
    }

    public void setNewData(ArrayList<RoomListInfo> roomListInfos) {
        LogHelper.e(TAG, "setNewData");
        this.roomListInfos = roomListInfos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int size = 0;
        if (roomListInfos != null) size = roomListInfos.size();

        return size;
    }

    @Override
    public RoomListInfo getItem(int position) {
        RoomListInfo roomListInfo = null;
        if (roomListInfos != null) roomListInfo = roomListInfos.get(position);
        return roomListInfo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View rowView;
        final ViewHolder holder;
        RoomListInfo roomListInfo = getItem(position);

        if (convertView == null) {
            rowView = View.inflate(context, R.layout.chatting_room_list_item, null);
            holder = new ViewHolder();
            holder.chatPhoto = rowView.findViewById(R.id.chatPhoto);
            holder.chatPhotoAvatar = rowView.findViewById(R.id.chatPhotoAvatar);
            holder.chatUsers = rowView.findViewById(R.id.chatUsers);
            holder.chat_user_cnt = rowView.findViewById(R.id.chat_user_cnt);
            holder.chat_message = rowView.findViewById(R.id.chat_message);
            holder.chat_time = rowView.findViewById(R.id.chat_time);
            holder.chat_number_bage_img = rowView.findViewById(R.id.chat_number_bage_img);
            holder.chat_number_bage_cnt = rowView.findViewById(R.id.chat_number_bage_cnt);
            holder.deleteCheckBox = rowView.findViewById(R.id.deleteCheckBox);
            holder.msgType = rowView.findViewById(R.id.msgType);
            holder.chatRoomTitle = rowView.findViewById(R.id.chatRoomTitle);
            holder.pushNotify = rowView.findViewById(R.id.pushNotify);
            holder.fixedPin = rowView.findViewById(R.id.fixedPin);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }
        // All binding is inside one try block. An exception such as a null room type stops the
        // rest of the row from binding, logs the error, and leaves recycled values in place.
        try {
            String chatRoomTitle = roomListInfo.getChatRoomTitle();
            if (roomListInfo.getRoom_type().equalsIgnoreCase("single")) {
                holder.chatPhoto.setBackgroundResource(R.drawable.ic_person_circle);
                String chatMemberID = roomListInfo.getMembersIDToStringExceptMe(myID);
                // A room whose key is "<myID>_<myID>" is the user's chat with themselves. For id
                // "kim", the key is "kim_kim".
                String selfRoomKey = myID+"_"+myID;
                //self 채팅방의 chatMemberID는 self로 보이게 한다.
                if(TextUtils.equals(roomListInfo.getRoom_key(), selfRoomKey)){
                    chatMemberID = myID;
                }

                // The image in chatPhoto is set as a background, and the avatar view covers it
                // only when a thumbnail exists.
                displayAvatarImage(holder.chatPhotoAvatar, chatMemberID, holder.chatPhoto);
                holder.chatRoomTitle.setVisibility(View.GONE);
            } else {
                holder.chatPhotoAvatar.setVisibility(View.GONE);
                holder.chatPhoto.setVisibility(View.VISIBLE);
                holder.chatPhoto.setBackgroundResource(R.drawable.ic_people2_white);
                // "null" and "no title" are treated as a missing title and hide the title view.
                if(chatRoomTitle != null && !chatRoomTitle.isEmpty() && !chatRoomTitle.equalsIgnoreCase("null") && !chatRoomTitle.equals("no title")){
                    holder.chatRoomTitle.setText(chatRoomTitle);
                    holder.chatRoomTitle.setVisibility(View.VISIBLE);
                }else{
                    holder.chatRoomTitle.setVisibility(View.GONE);
                }
            }

            StringBuilder memberList = new StringBuilder();
            // nameList is one field shared by all rows, so it is cleared before each bind. This
            // only works while getView runs on one thread.
            nameList.clear();

            ArrayList<ChattingMemberInfo> chatUserList = roomListInfo.getMembers();
            for (int i = 0; i < chatUserList.size(); i++) {
                ChattingMemberInfo info = chatUserList.get(i);
                if (!myID.equals(info.userid)) {
                    String userName = ManageAllContactInfo.getInstance(context).getUserNameByID(info.userid);
                    if (TextUtils.isEmpty(userName)) {
                        userName = info.userid;
                    }
                    nameList.add(userName);

                    // The loop stops once 6 other names are collected, because the check runs
                    // after the add.
                    if(nameList.size() > 5){
                        break;
                    }
                }
            }
            // The check uses the total member count, which includes the current user. With 6
            // members, 5 other names are shown and "..." is added.
            if(chatUserList.size() > 5){
                nameList.add("...");
            }

            memberList.append(TextUtils.join(", ", nameList));

            holder.chatUsers.setText(memberList.toString());
            holder.chat_user_cnt.setText(String.valueOf(roomListInfo.getMemberCnt()));

            long lastUpdateTime = roomListInfo.getLast_update_time_long();
            holder.chat_time.setText(convertTimeText(lastUpdateTime));

            // Clears any compound drawables on the message view before the type-specific content
            // is set.
            holder.chat_message.setCompoundDrawablesRelative(null, null, null, null);
            if (roomListInfo != null && roomListInfo.getLastUpdateMsgtype() != null) {
                if (roomListInfo.getLastUpdateMsgtype().equalsIgnoreCase("text")) {
                    holder.msgType.setVisibility(View.GONE);
                    holder.chat_message.setText(roomListInfo.getLast_update_msg());
                } else if (roomListInfo.getLastUpdateMsgtype().equalsIgnoreCase("image")) {
                    setMsgTypeImage("image", holder.msgType, holder.chat_message);
                } else if (roomListInfo.getLastUpdateMsgtype().equalsIgnoreCase("video")) {
                    setMsgTypeImage("video", holder.msgType, holder.chat_message);
                } else if (roomListInfo.getLastUpdateMsgtype().equalsIgnoreCase("file")) {
                    setMsgTypeImage("file", holder.msgType, holder.chat_message);
                } else if (roomListInfo.getLastUpdateMsgtype().equalsIgnoreCase("map")) {
                    setMsgTypeImage("map", holder.msgType, holder.chat_message);
                } else {
                    holder.msgType.setVisibility(View.GONE);
                    holder.chat_message.setText(roomListInfo.getLast_update_msg());;
                }
            } else {
                holder.msgType.setVisibility(View.GONE);
                holder.chat_message.setText(roomListInfo.getLast_update_msg());
            }

            if (roomListInfo.getRoom_type() != null && roomListInfo.getRoom_type().equalsIgnoreCase("multiple")) {
                holder.chat_user_cnt.setVisibility(View.VISIBLE);
            } else {
                holder.chat_user_cnt.setVisibility(View.GONE);
            }

            // A room with only one member shows a "no chat member" string, unless it is the user's
            // self room, which shows "<name> (<me>)".
            if(roomListInfo.getMemberCnt() == 1){
                int noChatMember = R.string.chat_no_chat_member;
                holder.chatUsers.setText(noChatMember);

                String selfRoomKey = myID+"_"+myID;
                if(TextUtils.equals(roomListInfo.getRoom_key(), selfRoomKey)){
                    String myName = ManageAllContactInfo.getInstance(context).getUserNameByID(myID);
                    myName += " (" + context.getString(R.string.chat_me) + ")";
                    holder.chatUsers.setText(myName);
                }
            }

            int myUnreadMsgCnt = roomListInfo.getMyUnreadMsgCnt();

            // In delete mode the badge is hidden and the checkbox shows the selection. The
            // checkbox visibility is never reset outside delete mode.
            if(deleteMode){
                holder.chat_number_bage_img.setVisibility(View.INVISIBLE);
                holder.deleteCheckBox.setVisibility(View.VISIBLE);
                if(deleteData.containsKey(roomListInfo.getRoom_key())){
                    holder.deleteCheckBox.setBackgroundResource(R.drawable.ic_check_box_24);
                }else{
                    holder.deleteCheckBox.setBackgroundResource(R.drawable.ic_check_box_outline_24);
                }
            }else{
                if (myUnreadMsgCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText(String.valueOf(myUnreadMsgCnt));
                } else {
                    holder.chat_number_bage_img.setVisibility(View.INVISIBLE);
                }
            }

            boolean pushNotifyVal = roomListInfo.getPushNotify();
            if(pushNotifyVal){
                holder.pushNotify.setVisibility(View.GONE);
            }else{
                holder.pushNotify.setVisibility(View.VISIBLE);
            }

            if(roomListInfo.isTopFixedRoom()){
                holder.fixedPin.setVisibility(View.VISIBLE);
            }else{
                holder.fixedPin.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            LogHelper.d(TAG, "error ChattingRoomListAdapter getView " + e.getMessage());
        }

        return rowView;
    }

    List<String> nameList = new ArrayList<>();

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

    /**
     * Shows the avatar view and hides the default icon only when a thumbnail name exists.
     * Otherwise the default icon stays visible.
     */
    private void displayAvatarImage(ImageView avatarIV, String avatarID, ImageView chatPhoto){
        avatarIV.setVisibility(View.GONE);
        chatPhoto.setVisibility(View.VISIBLE);

        String thumbFileName = ManageAllContactInfo.getInstance(context).getAvatarImageUrl(avatarID);
        if(thumbFileName == null || thumbFileName.isEmpty()) return;
        String imageFullPath = ChatUtils.convertThumbFullPath(thumbFileName);
        Glide.with(context)
                .load(imageFullPath)
                .dontAnimate()
                .into(avatarIV);
        avatarIV.setVisibility(View.VISIBLE);
        chatPhoto.setVisibility(View.GONE);
    }

    /**
     * The "map" type keeps the photo icon, because imgId is only replaced in the other branches.
     */
    private void setMsgTypeImage(String type, ImageView iv, TextView tv){

        String lastMsg = context.getString(R.string.chat_photo);
        int imgId = R.drawable.ic_send_photo_24;
        if(type.equalsIgnoreCase("image")){
            iv.setVisibility(View.VISIBLE);
            imgId = R.drawable.ic_send_photo_24;
            lastMsg = context.getString(R.string.chat_photo);
        }else if(type.equalsIgnoreCase("video")){
            iv.setVisibility(View.VISIBLE);
            imgId = R.drawable.ic_send_video_24;
            lastMsg = context.getString(R.string.chat_video);
        }else if(type.equalsIgnoreCase("file")){
            iv.setVisibility(View.VISIBLE);
            imgId = R.drawable.ic_send_file_24;
            lastMsg = context.getString(R.string.chat_file);
        }else if(type.equalsIgnoreCase("map")){
            iv.setVisibility(View.VISIBLE);
            lastMsg = context.getString(R.string.chat_map);
        }else{
            iv.setVisibility(View.VISIBLE);
            imgId = R.drawable.chat_fail;
        }

        iv.setBackgroundResource(imgId);
        tv.setText(lastMsg);
    }

    /**
     * A time from today is formatted with format 3, and any other day with format 2. The same-year
     * and earlier-year branches give the same result.
     */
    private String convertTimeText(long lastUpdateTimeLong) {

        SimpleDateFormat dateFormatB = new SimpleDateFormat("yyyy-MM-dd");

        // Both dates are compared as day, month and year in the device's default time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentYear = cal.get(Calendar.YEAR);

        String result = "";
        cal.setTimeInMillis(lastUpdateTimeLong);
        int lastTimeDay = cal.get(Calendar.DAY_OF_MONTH);
        int lastTimeMonth = cal.get(Calendar.MONTH);
        int lastTimeYear = cal.get(Calendar.YEAR);

        if(currentYear == lastTimeYear && currentMonth == lastTimeMonth &&  currentDay == lastTimeDay ){
            result = CommUtil.convertUTCtoLocalTime(lastUpdateTimeLong, 3);
        } else if(lastTimeYear == currentYear){
            result = CommUtil.convertUTCtoLocalTime(lastUpdateTimeLong, 2);
        } else{
            result = CommUtil.convertUTCtoLocalTime(lastUpdateTimeLong, 2);
        }

        return result;
    }
}
