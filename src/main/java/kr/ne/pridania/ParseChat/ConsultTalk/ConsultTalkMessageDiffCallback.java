/*
 * Tells DiffUtil how two snapshots of ChatMessagesInfo lists relate. Identity comes from the
 * server message key or else the client key. The contents check looks only at the fields a bubble
 * displays, so DiffUtil rebinds just the rows whose shown values changed.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;

/**
 * Diff of the consult talk message list: a message is the same item when its message key (or,
 * before the server gave one, its client key) matches, and unchanged when what its bubble shows
 * is the same.
 */
public class ConsultTalkMessageDiffCallback extends DiffUtil.Callback {
    private final List<ChatMessagesInfo> oldList;
    private final List<ChatMessagesInfo> newList;

    public ConsultTalkMessageDiffCallback(List<ChatMessagesInfo> oldList, List<ChatMessagesInfo> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ChatMessagesInfo oldItem = oldList.get(oldItemPosition);
        ChatMessagesInfo newItem = newList.get(newItemPosition);
        if (oldItem.getMessage_key() != null || newItem.getMessage_key() != null) {
            // Once either side has a message key, both must carry the same one. An item that has a
            // key only in the new list therefore counts as a different item from its keyless old
            // copy. With neither message key, two null client keys also count as the same item.
            return TextUtils.equals(oldItem.getMessage_key(), newItem.getMessage_key());
        }
        return TextUtils.equals(oldItem.getClient_key(), newItem.getClient_key());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ChatMessagesInfo oldItem = oldList.get(oldItemPosition);
        ChatMessagesInfo newItem = newList.get(newItemPosition);
        // A change in a field not listed here, on its own, leaves the row unchanged and not
        // rebound.
        return TextUtils.equals(oldItem.getMessage(), newItem.getMessage())
                && TextUtils.equals(oldItem.getMessage_type(), newItem.getMessage_type())
                && oldItem.getTransaction_time() == newItem.getTransaction_time()
                && oldItem.is_TimeLine() == newItem.is_TimeLine()
                && oldItem.isSendFail() == newItem.isSendFail()
                && oldItem.getPercent() == newItem.getPercent()
                && oldItem.getSend_success_cnt() == newItem.getSend_success_cnt()
                && oldItem.getSend_fail_cnt() == newItem.getSend_fail_cnt();
    }
}
