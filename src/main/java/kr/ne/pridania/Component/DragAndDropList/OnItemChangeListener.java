package kr.ne.pridania.Component.DragAndDropList;

/**
 * The interface On item change listener.
 */
public interface OnItemChangeListener {
    /**
     * On item changed.
     */
    void onItemChanged();
}
