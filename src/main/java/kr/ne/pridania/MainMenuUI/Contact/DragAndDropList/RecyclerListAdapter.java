/*
 * Binds an ordered list of contact groups to a RecyclerView, where each row shows the group name
 * and a drag handle. Touching a handle asks the OnStartDragListener to begin a drag. The
 * ItemTouchHelperAdapter hooks then reorder or remove entries directly in the list given to the
 * constructor and notify the RecyclerView; moves also tell the OnItemChangeListener. Row holders
 * change their background while they are picked up.
 */
package kr.ne.pridania.MainMenuUI.Contact.DragAndDropList;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import kr.ne.pridania.Component.DragAndDropList.ItemTouchHelperAdapter;
import kr.ne.pridania.Component.DragAndDropList.ItemTouchHelperViewHolder;
import kr.ne.pridania.Component.DragAndDropList.OnItemChangeListener;
import kr.ne.pridania.Component.DragAndDropList.OnStartDragListener;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupData;
import kr.ne.pridania.R;

public class RecyclerListAdapter
        extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter  {

    /**
     * Held by reference, not copied, so swaps and removals here change the caller's list itself.
     */
    private ArrayList<ContactGroupData> mGroupList;
    private final OnStartDragListener mDragStartListener;
    private final OnItemChangeListener mItemChangeListener;


    public RecyclerListAdapter(Context context, ArrayList<ContactGroupData> mGroupList, OnStartDragListener dragStartListener,
                               OnItemChangeListener itemChangeListener) {
        this.mGroupList = mGroupList;
        mDragStartListener = dragStartListener;
        mItemChangeListener=itemChangeListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_group_order_item, parent, false);
        ItemViewHolder vh = new ItemViewHolder(layoutView);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        ContactGroupData p_group_data = mGroupList.get(position);

        holder.textView.setText(p_group_data.group_name);

        // A new listener is set on every bind and captures this holder, so a recycled row starts
        // the drag for whatever item it now shows.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag starts on the first touch of the handle, so no long press is needed.
                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }

                // Returning false leaves the touch unconsumed, so the event still reaches other
                // handlers.
                return false;
            }
        });
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the entry and plays the removal animation; unlike a move, this does not tell the
        // change listener.
        mGroupList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swapping two entries equals moving one when the positions are adjacent: with [A, B, C],
        // a move from 0 to 1 gives [B, A, C].
        Collections.swap(mGroupList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // The change listener is optional; without one, only the list and the view are updated.
        if(null !=mItemChangeListener){
            mItemChangeListener.onItemChanged();
        }
        return true;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty one.
        return mGroupList != null ? mGroupList.size() : 0;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ItemViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder {
        public final TextView textView;
        public final ImageView handleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            handleView = (ImageView)itemView.findViewById(R.id.handle);
        }

        @Override
        public void onItemSelected() {
            // Light gray marks the row while it is held.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Color value 0 is fully transparent, so this clears the highlight when the row is
            // released.
            itemView.setBackgroundColor(0);
        }
    }
}
