/*
 * Binds each RoomListInfo to a list row showing a media-type icon, the title, other members' names
 * and count, the last update time, and either an unread badge or a delete checkbox. setNewData
 * replaces the backing list. Delete mode is switched by changeDeleteMode, and setDeleteCheckData
 * supplies the checked rooms, keyed by room key. Rows are recycled through a ViewHolder stored in
 * each view's tag.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ConferenceChatRoomListAdapter extends BaseAdapter {
    private static final String TAG = ConferenceChatRoomListAdapter.class.getSimpleName();

    private Context context;
    private String myID;
    private ArrayList<RoomListInfo> roomListInfos;
    private boolean deleteMode = false;
    /**
     * Only the keys, which are room keys, are read; the values are never looked at.
     */
    private SimpleArrayMap<String, String> deleteData;

    public ConferenceChatRoomListAdapter(Context context, ArrayList<RoomListInfo> data) {
        this.context = context;
        this.roomListInfos = data;
        myID = DBManager.getInstance(context).selectUserInfo().user_id;
        deleteMode = false;
    }

    /**
     * No redraw happens here; rows change on their next bind, for example after setDeleteCheckData
     * calls notifyDataSetChanged.
     */
    public void changeDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    /**
     * Must be called before rows are bound in delete mode, since getView reads deleteData without
     * a null check.
     */
    public void setDeleteCheckData(SimpleArrayMap selectedCheckData) {

        this.deleteData = selectedCheckData;
        notifyDataSetChanged();
    }

    public void setNewData(ArrayList<RoomListInfo> roomList) {

        String ids = "setNewData ";
        LogHelper.e(TAG,ids);

        this.roomListInfos = roomList;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return roomListInfos == null ? 0 : roomListInfos.size();
    }

    @Override
    public RoomListInfo getItem(int position) {
        // A null list yields null, but getCount is then 0, so the ListView does not ask for items.
        return roomListInfos == null ? null : roomListInfos.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a room when the list is re-sorted.
        return position;
    }

    class ViewHolder {
        ImageView selectImage;
        TextView chatTitle;
        TextView chatUsers;
        TextView chat_time;
        LinearLayout chat_number_bage_img;
        TextView chat_number_bage_cnt;
        ImageView deleteCheckBox;
        TextView chat_user_cnt;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View itemView = convertView;
        RoomListInfo roomInfo = getItem(position);

        if (itemView == null) {
            // Inflated without a parent; the holder is created only for new views and fetched from
            // the tag on reuse.
            itemView = View.inflate(context, R.layout.video_chatting_room_list_item, null);

            holder = new ViewHolder();

            holder.selectImage = itemView.findViewById(R.id.mediaTypeImage);
            holder.chatTitle = itemView.findViewById(R.id.videoChatTitle);
            holder.chatUsers = itemView.findViewById(R.id.chatUsers);
            holder.chat_time = itemView.findViewById(R.id.chat_time);

            holder.chat_number_bage_img = itemView.findViewById(R.id.chat_number_bage_img);
            holder.chat_number_bage_cnt = itemView.findViewById(R.id.chat_number_bage_cnt);

            holder.deleteCheckBox = (ImageView) itemView.findViewById(R.id.deleteCheckBox);
            holder.chat_user_cnt = itemView.findViewById(R.id.chat_user_cnt);

            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        // Media type is matched ignoring case; any value other than video or audio gets the error
        // icon.
        if(roomInfo.getVideoChatMediaType().equalsIgnoreCase("video")) {
            holder.selectImage.setBackgroundResource(R.drawable.ic_con_cam_white);
        } else if(roomInfo.getVideoChatMediaType().equalsIgnoreCase("audio")) {
            holder.selectImage.setBackgroundResource(R.drawable.ic_con_mic_white);
        } else {
            // 원인을 알수 없을 경우
            holder.selectImage.setBackgroundResource(R.drawable.ic_error);
        }

        holder.chatTitle.setText(roomInfo.getChatRoomTitle());

        // A count of 1 gets the no-member text and hides the count; for example, 3 members show
        // the names other than myID and the text "3".
        if(roomInfo.getMemberCnt() == 1) {
            holder.chatUsers.setText(R.string.chat_no_chat_member);
            holder.chat_user_cnt.setVisibility(View.GONE);
        } else {
            holder.chatUsers.setText(roomInfo.getMembersNameExceptMe(myID));
            holder.chat_user_cnt.setVisibility(View.VISIBLE);
            holder.chat_user_cnt.setText(String.valueOf(roomInfo.getMemberCnt()));
        }

        holder.chat_time.setText((convertTimeText(roomInfo.getLast_update_time_long())));

        int myUnreadCount = roomInfo.getMyUnreadMsgCnt();

        // In delete mode the badge is hidden with INVISIBLE, which keeps its space in the row, and
        // the checkbox shows checked when the room key is in deleteData.
        if(deleteMode) {
            // delete check image on
            holder.chat_number_bage_img.setVisibility(View.INVISIBLE);
            holder.deleteCheckBox.setVisibility(View.VISIBLE);

            if(deleteData.containsKey(roomInfo.getRoom_key())) {
                holder.deleteCheckBox.setBackgroundResource(R.drawable.ic_check_box_24);
            } else {
                holder.deleteCheckBox.setBackgroundResource(R.drawable.ic_check_box_outline_24);
            }

        } else {

            // myunread badge
            if (myUnreadCount > 0) {
                holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                holder.chat_number_bage_cnt.setText(String.valueOf(myUnreadCount));
            } else {
                holder.chat_number_bage_img.setVisibility(View.INVISIBLE);
            }
        }


        return itemView;
    }


    /**
     * Chooses a display format by comparing the calendar date of now with that of the timestamp in
     * the default time zone. A time earlier today uses CommUtil format 3. Any other day uses
     * format 2, even 23:59 yesterday viewed a minute later.
     */
    private String convertTimeText(long timemillis) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar nowCal = Calendar.getInstance(TimeZone.getDefault());
        int now_day = nowCal.get(Calendar.DATE);
        int now_month = nowCal.get(Calendar.MONTH);
        int now_year = nowCal.get(Calendar.YEAR);

        // The same Calendar is reused: today's fields are read first and only then is it moved to
        // the update time.
        nowCal.setTimeInMillis(timemillis);

        int update_day = nowCal.get(Calendar.DATE);
        int update_month = nowCal.get(Calendar.MONTH);
        int update_year = nowCal.get(Calendar.YEAR);

        String timetext = "";
        if(now_year == update_year && now_month == update_month && now_day == update_day) {

            // 오늘 날짜이면 3번 형식으로 보여준다.
            timetext = CommUtil.convertUTCtoLocalTime(timemillis, 3);
        } else {
            timetext = CommUtil.convertUTCtoLocalTime(timemillis, 2);
        }

        return timetext;
    }
}
