/*
 * Binds RoomListInfo rows for the consult talk room list and reports taps and long presses back to
 * the hosting screen. The caller's list is held and refilled in place by setData. A tap goes out
 * as an adapter position through OnItemClickEventListener, while a long press only records the
 * row's RoomListInfo for getSelectedItem, which the context menu then reads. Customer names come
 * from ManageAllContactInfo, with phone-number fallbacks in customerName.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;

/**
 * Consult talk room rows: channel icon, customer (CRM or contact name, else the number or key),
 * last message and time, unread badge and pin. A long press remembers the row
 * so the fragment's context menu can act on getSelectedItem().
 */
public class ConsultTalkRoomListAdapter extends RecyclerView.Adapter<ConsultTalkRoomListAdapter.ViewHolder> {

    public interface OnItemClickEventListener {
        void onItemClick(int pos);
    }

    private final Context context;
    private final ArrayList<RoomListInfo> roomList;
    private final OnItemClickEventListener listener;
    /**
     * Holds the last row that was long-pressed. It is null until the first long press, and setData
     * does not reset it, so it keeps that object after the list is replaced.
     */
    private RoomListInfo selectedItem;

    public ConsultTalkRoomListAdapter(Context context, ArrayList<RoomListInfo> roomList, OnItemClickEventListener listener) {
        this.context = context;
        this.roomList = roomList;
        this.listener = listener;
    }

    public void setData(List<RoomListInfo> newList) {
        roomList.clear();
        roomList.addAll(newList);
        notifyDataSetChanged();
    }

    public RoomListInfo getItem(int pos) {
        return roomList.get(pos);
    }

    public RoomListInfo getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getItemCount() {
        return roomList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.consult_talk_room_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RoomListInfo info = roomList.get(position);
        holder.serviceType.setImageResource(serviceTypeIcon(info.service_type));
        holder.customerName.setText(customerName(info));

        // Only messages of type "text", or with no type, show their text; any other type shows the
        // generic file string.
        holder.lastMessage.setText(TextUtils.equals(info.getLastUpdateMsgtype(), "text") || TextUtils.isEmpty(info.getLastUpdateMsgtype())
                ? info.getLast_update_msg() : context.getString(R.string.chat_file));
        long time = info.getLast_update_time_long();
        // The format argument depends on whether the message time falls on today's date, so
        // today's messages and older ones are formatted differently.
        holder.time.setText(CommUtil.convertUTCtoLocalTime(time, ChatUtils.checkSameDAY(time, System.currentTimeMillis()) ? 3 : 2));

        int unread = info.getMyUnreadMsgCnt();
        // INVISIBLE rather than GONE keeps the badge's space when nothing is unread, while the pin
        // below collapses with GONE.
        holder.badge.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.badge.setText(String.valueOf(unread));
        holder.fixedPin.setVisibility(info.isTopFixedRoom() ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, because rows may
            // have moved since. NO_POSITION means the row is being removed, and the tap is then
            // dropped.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) listener.onItemClick(pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            selectedItem = info;
            // Returning false leaves the long press unconsumed, so the view goes on to open its
            // context menu after selectedItem has been set.
            return false;
        });
    }

    /**
     * Tries the contact name for the lookup key, which is customer_number for "mo" rooms and
     * customer_key otherwise. Next it tries the contact name for customer_number, then that number
     * formatted. For example, a kakao room whose key and number both lack a contact shows the
     * formatted number, and with no number at all it shows the key itself, which may be null or
     * empty.
     */
    private String customerName(RoomListInfo info) {
        ManageAllContactInfo contacts = ManageAllContactInfo.getInstance(context);
        String key = "mo".equals(info.service_type) ? info.customer_number : info.customer_key;
        String name = TextUtils.isEmpty(key) ? null : contacts.getNameFromNumberToNameHashMap(key);
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(info.customer_number)) {
            name = contacts.getNameFromNumberToNameHashMap(info.customer_number);
            if (TextUtils.isEmpty(name)) name = CommUtil.changePhoneNumberFormat(info.customer_number);
        }
        return TextUtils.isEmpty(name) ? key : name;
    }

    private static int serviceTypeIcon(String serviceType) {
        if ("kakao".equals(serviceType)) return R.drawable.ic_talk_kakao;
        if ("naver".equals(serviceType)) return R.drawable.ic_talk_naver;
        if ("facebook".equals(serviceType)) return R.drawable.ic_talk_facebook;
        if ("instagram".equals(serviceType)) return R.drawable.ic_talk_instagram;
        // A null or unmatched service type falls back to the biz icon; the constant-first equals
        // calls never throw on null.
        return R.drawable.ic_talk_biz;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView serviceType;
        final TextView customerName;
        final TextView lastMessage;
        final TextView time;
        final TextView badge;
        final ImageView fixedPin;

        ViewHolder(View v) {
            super(v);
            serviceType = v.findViewById(R.id.serviceTypeImg);
            customerName = v.findViewById(R.id.customerName);
            lastMessage = v.findViewById(R.id.chat_message);
            time = v.findViewById(R.id.chat_time);
            badge = v.findViewById(R.id.chat_number_bage_cnt);
            fixedPin = v.findViewById(R.id.fixedPin);
        }
    }
}
