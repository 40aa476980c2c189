/*
 * Shows home menu entries as grid cells and reports clicks, long clicks and drag-reorders to one
 * callback. The adapter keeps the very list object it is given. Drag moves from ItemMoveCallback
 * arrive in onRowMoved, which reorders that same list in place. As a result, the owner's list
 * reflects the new order as soon as the callback fires. Each ViewHolder rebinds all of its visual
 * state on every bind, so recycled cells never keep another entry's badge or dimming.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import kr.ne.pridania.R;

public class HomeMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {
    private static final String TAG = HomeMenuAdapter.class.getSimpleName();
    private List<HomeMenuModel> modelList;
    private Context context;
    private HomeMenuItemActionInterface callback;

    /**
     * Implemented by the owner of the list. The third method fires after every completed move,
     * once the list already holds the new order.
     */
    interface HomeMenuItemActionInterface {
        void onClickHomeMenu(HomeMenuModel menu);
        void onLongClickHomeMenu(HomeMenuModel menu);
        void onNotifyItemMoved();
    }

    public HomeMenuAdapter(Context context, List<HomeMenuModel> modelList, HomeMenuItemActionInterface callback) {
        this.context = context;
        // Stored by reference, not copied, so swaps made in onRowMoved change the caller's list
        // too.
        this.modelList = modelList;
        this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(layoutInflater.inflate(R.layout.home_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.bind(modelList.get(position), callback);
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * Redraws every cell from the current list; callers change the list first, then call this.
     */
    public void setItem() {
        notifyDataSetChanged();
    }

    /**
     * Moves one entry from index from to index to by swapping adjacent pairs, so the entries in
     * between shift by one. For example, [A,B,C,D] with from=1, to=3 becomes [A,C,B,D] and then
     * [A,C,D,B]. A single swap(1,3) would instead give [A,D,C,B].
     */
    @Override
    public void onRowMoved(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(modelList, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(modelList, i, i - 1);
            }
        }
        // Sent only after the list is reordered, so the move animation matches the data the
        // adapter reads afterwards.
        notifyItemMoved(from, to);
        if (callback != null) {
            callback.onNotifyItemMoved();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View home_menu_root;
        TextView menuName;
        ImageView menuImg;
        ImageView no_support_img;
        LinearLayout home_menu_bage_layout;
        TextView home_menu_bage_cnt;

        public ViewHolder(View v) {
            super(v);
            home_menu_root = itemView.findViewById(R.id.home_menu_root);
            menuName = (TextView) v.findViewById(R.id.menuName);
            menuImg = (ImageView) v.findViewById(R.id.menuImg);
            no_support_img = (ImageView) v.findViewById(R.id.no_support_img);
            home_menu_bage_layout = (LinearLayout) v.findViewById(R.id.home_menu_bage_layout);
            home_menu_bage_cnt = (TextView) v.findViewById(R.id.home_menu_bage_cnt);
        }

        /**
         * Both branches of each check set visibility and alpha, because a recycled holder may
         * still show the previous entry's state.
         */
        public void bind(final HomeMenuModel menuItem, final HomeMenuItemActionInterface callback) {

            menuName.setText(menuItem.menuName);
            menuImg.setBackgroundResource(menuItem.iconResId);

            // Unsupported entries stay clickable but are shown with a dimmed icon (alpha 0.2) and
            // an overlay marker.
            if(menuItem.isSupportMenu) {
                no_support_img.setVisibility(View.GONE);
                menuImg.setAlpha(1.0f);
            }else {
                no_support_img.setVisibility(View.VISIBLE);
                menuImg.setAlpha(0.2f);
            }

            // Only a positive count shows the badge; zero or a negative value hides it.
            if(menuItem.badgeCnt > 0) {
                home_menu_bage_cnt.setText(String.valueOf(menuItem.badgeCnt));
                home_menu_bage_layout.setVisibility(View.VISIBLE);
            }else {
                home_menu_bage_layout.setVisibility(View.GONE);
            }

            // Listeners are replaced on each bind so they capture the entry now shown in this
            // cell, not one from an earlier binding.
            home_menu_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) {
                        callback.onClickHomeMenu(menuItem);
                    }
                }
            });

            home_menu_root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (callback != null) {
                        callback.onLongClickHomeMenu(menuItem);
                    }
                    // Returning true consumes the long press, so a normal click is not also
                    // delivered.
                    return true;
                }
            });
        }
    }
}
