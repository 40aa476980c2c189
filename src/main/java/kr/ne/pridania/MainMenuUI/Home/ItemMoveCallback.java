/*
 * Lets a RecyclerView reorder its rows by long-press drag in any direction, while refusing moves
 * between rows of different view types. Accepted moves are reported by adapter position to an
 * ItemTouchHelperContract supplied in the constructor. That contract is how the adapter updates
 * its data.
 */
package kr.ne.pridania.MainMenuUI.Home;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kr.ne.pridania.aar.LogHelper;

// 리사이클러뷰 아이템 드래그 이벤트 설정
public class ItemMoveCallback extends ItemTouchHelper.Callback {
    ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        this.mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Dragging is allowed in all four directions, which covers both list and grid layouts.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT; // 드래그 방향 제한할 수 있음.
        // With swipe flags at zero, no swipe direction is granted to any row.
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        LogHelper.e("ItemMoveCallback", "ItemMoveCallback onMove");

        // Returning false here rejects the move, so a row is never dropped onto a row of another
        // view type.
        if(source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Hands the current adapter positions to the contract; returning true tells
        // ItemTouchHelper that the move was applied.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // 아이템 스와이프를 활성화할 지 설정
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

    }

    @Override
    public boolean isLongPressDragEnabled() {
        // 아이템 롱 클릭시 드래그 가능하게 설정
        return true;
    }

    /**
     * Implemented by the adapter, which must reorder its own data for each onRowMoved call.
     */
    interface ItemTouchHelperContract {

        void onRowMoved(int fromPosition, int toPosition);
    }
}
