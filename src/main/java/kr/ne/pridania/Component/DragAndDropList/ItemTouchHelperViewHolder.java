package kr.ne.pridania.Component.DragAndDropList;

/**
 * Interface to notify an item ViewHolder of relevant callbacks from
 * <p>
 * {@link SimpleItemTouchHelperCallback}
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when the item is selected for a drag or swipe.
     */
    void onItemSelected();

    /**
     * Called when the item's view is cleared after a drag or swipe.
     */
    void onItemClear();
}
