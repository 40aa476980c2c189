/*
 * Shows a customer's memo history in a RecyclerView. The caller hands in a list that the adapter
 * keeps and refills in place through setData. Each row is bound from one ConsultTalkMemoInfo, with
 * the writer's ID turned into a contact name through ManageAllContactInfo.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;

/**
 * The customer's memo history (2412 getMemoHistory): memo text, writer and registration date.
 */
public class ConsultTalkMemoListAdapter extends RecyclerView.Adapter<ConsultTalkMemoListAdapter.ViewHolder> {
    private final Context context;
    /**
     * This is the caller's list itself, not a copy; setData clears and refills it, so the caller
     * sees the same contents the rows show.
     */
    private final ArrayList<ConsultTalkMemoInfo> memoList;

    public ConsultTalkMemoListAdapter(Context context, ArrayList<ConsultTalkMemoInfo> memoList) {
        this.context = context;
        this.memoList = memoList;
    }

    public void setData(List<ConsultTalkMemoInfo> newList) {
        memoList.clear();
        memoList.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return memoList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.consult_talk_memo_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ConsultTalkMemoInfo info = memoList.get(position);
        holder.memo.setText(info.memo);
        String name = ManageAllContactInfo.getInstance(context).getUserNameByID(info.user_id);
        // When the contact lookup gives null or an empty name, the raw user_id is shown instead,
        // so a writer who is missing from the contacts still appears by their ID.
        holder.writer.setText(name == null || name.isEmpty() ? info.user_id : name);
        holder.regDate.setText(info.reg_date);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView memo;
        final TextView writer;
        final TextView regDate;

        ViewHolder(View v) {
            super(v);
            memo = v.findViewById(R.id.memoText);
            writer = v.findViewById(R.id.memoWriter);
            regDate = v.findViewById(R.id.memoRegDate);
        }
    }
}
