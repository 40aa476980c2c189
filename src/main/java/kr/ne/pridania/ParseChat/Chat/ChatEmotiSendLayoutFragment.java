/*
 * Builds an emoticon picker from two linked views: a ViewPager of ChatEmotiSendPagerFragment pages
 * and a horizontal RecyclerView of tab icons under it. Tapping a tab moves the pager to that page.
 * Swiping the pager calls updatePageSelectPos, which marks the matching tab selected.
 * FILE_SEND_PAGE_CNT (2) sets the pager's page count, the number of tabs and the loop bound
 * together, and createEmotiMenuList throws if the tab list disagrees with it. The
 * init_first_page_menu flag makes tab 0 appear selected on its first bind.
 */
package kr.ne.pridania.ParseChat.Chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class ChatEmotiSendLayoutFragment extends Fragment {

    private static final String TAG = ChatEmotiSendLayoutFragment.class.getSimpleName();
    private View mView;
    /**
     * Only ever set to true, in onBindViewHolder, so the automatic selection of tab 0 happens once
     * per fragment instance; after that, selection changes come only from updatePageSelectPos.
     */
    private boolean init_first_page_menu = false;

    /**
     * One tab entry; the id is a drawable resource used as the tab button's background.
     */
    private class EmotiMenuStruct {
        int menuImgResourceId;

        public EmotiMenuStruct(int resId ) {
            menuImgResourceId = resId;
        }
    }

    /**
     * Adapter for the tab strip; it is an inner class, so it reads the fragment's
     * init_first_page_menu flag and getContext() directly.
     */
    public class EmotiMenuPageAdapter extends  RecyclerView.Adapter<EmotiMenuPageAdapter.EmotiMenuPageViewHolder>{

        private ArrayList<EmotiMenuStruct> menuList;

        private View.OnClickListener mOnItemClickListener;

        /**
         * Must be called before the RecyclerView creates any holders, because the listener is
         * attached only in the holder constructor; createEmotiMenuList sets it before setAdapter.
         */
        public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        public EmotiMenuPageAdapter(ArrayList<EmotiMenuStruct> itemList) {
            menuList = itemList;
        }

        @Override
        public EmotiMenuPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.chat_emoti_menu_layout_item,parent ,false);
            return new EmotiMenuPageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmotiMenuPageViewHolder holder, int pos) {
            // Binding never clears the selected state, so the state set by updatePageSelectPos
            // stays on the view across later rebinds.
            if ( pos == 0 && init_first_page_menu == false ) {
                holder.emotiBtnLayout.setSelected(true);
                init_first_page_menu = true;
            }
            holder.emotiBtn.setBackgroundResource( menuList.get(pos).menuImgResourceId );
        }

        @Override
        public int getItemCount() {
            return menuList.size();
        }

        public class EmotiMenuPageViewHolder extends RecyclerView.ViewHolder{
            RelativeLayout emotiBtnLayout;
            ImageView emotiBtn;

            public EmotiMenuPageViewHolder(View itemView) {
                super(itemView);
                emotiBtnLayout = (RelativeLayout)itemView.findViewById(R.id.emotiBtnLayout);
                emotiBtn = (ImageView)itemView.findViewById(R.id.emotiBtn);
                // The holder is stored as the view's tag so the shared click listener can recover
                // the adapter position; holders built while no listener is set get no click
                // handling.
                if (mOnItemClickListener != null ) {
                    itemView.setTag(this);
                    itemView.setOnClickListener(mOnItemClickListener);
                }
            }
        }
    }

    /**
     * Each getItem call builds a fresh page fragment and passes its index as the "page" argument,
     * which ChatEmotiSendPagerFragment uses to pick a layout.
     */
    private class ChatEmotiSendPagerAdapter extends FragmentStatePagerAdapter {

        public ChatEmotiSendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle pageArgs = new Bundle();
            pageArgs.putInt("page", position);
            Fragment fragmentItem = new ChatEmotiSendPagerFragment();
            fragmentItem.setArguments(pageArgs);
            return fragmentItem;
        }

        @Override
        public int getCount() {
            return ChatEmotiSendLayoutFragment.this.FILE_SEND_PAGE_CNT;
        }
    }

    private EmotiMenuPageAdapter emotiMenuPageAdapter;
    /**
     * Must equal the number of entries built in createEmotiMenuList; that method throws
     * IllegalStateException otherwise.
     */
    private static final int FILE_SEND_PAGE_CNT = 2;
    private ViewPager mViewPager;
    private RecyclerView emoti_page_list;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        mView = inflater.inflate(R.layout.chat_emoti_send_layout_fragment, container, false);
        mViewPager = (ViewPager)mView.findViewById(R.id.emoti_ViewPager);
        emoti_page_list = (RecyclerView)mView.findViewById(R.id.emoti_page_list);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the host activity.
        ChatEmotiSendPagerAdapter adapter = new ChatEmotiSendPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                ChatEmotiSendLayoutFragment.this.updatePageSelectPos(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Runs after emoti_page_list is looked up, because it configures and attaches the adapter
        // to that view.
        createEmotiMenuList();

        return mView;
    }

    /**
     * Selects exactly one tab to match the pager page; for example, pos 1 deselects tab 0 and
     * selects tab 1.
     */
    private void updatePageSelectPos(int pos) {
        if ( emotiMenuPageAdapter != null ) {
            // findViewHolderForAdapterPosition returns null for tabs that are not attached, and
            // this loop skips them.
            for ( int i = 0; i< FILE_SEND_PAGE_CNT; i++) {
                EmotiMenuPageAdapter.EmotiMenuPageViewHolder emotiMenuPageViewHolder = (EmotiMenuPageAdapter.EmotiMenuPageViewHolder)emoti_page_list.findViewHolderForAdapterPosition(i);
                if ( emotiMenuPageViewHolder == null ) { continue; }
                if ( pos == i ) {
                    //select pos
                    emotiMenuPageViewHolder.emotiBtnLayout.setSelected(true);
                } else {
                    emotiMenuPageViewHolder.emotiBtnLayout.setSelected(false);
                }
            }
            // This rebind does not undo the selections above, because onBindViewHolder only forces
            // selection on the first bind of tab 0.
            emotiMenuPageAdapter.notifyDataSetChanged();
        }
    }

    private void createEmotiMenuList() {
        ArrayList<EmotiMenuStruct> menuList = new ArrayList<EmotiMenuStruct>();

        EmotiMenuStruct emotiMenuStruct = new EmotiMenuStruct(R.drawable.simple05);
        menuList.add( emotiMenuStruct );

        emotiMenuStruct = new EmotiMenuStruct(R.drawable.gulemi00 );
        menuList.add( emotiMenuStruct );

        // Guards the invariant that each tab maps to exactly one pager page.
        if ( menuList.size() != FILE_SEND_PAGE_CNT ) {
            throw new IllegalStateException( "miss match menu count : " + menuList.size() );
        }

        emotiMenuPageAdapter = new EmotiMenuPageAdapter(menuList);

        emotiMenuPageAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the holder that EmotiMenuPageViewHolder stored in its constructor.
                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)view.getTag();

                int clickPosition = holder.getAdapterPosition();

                LogHelper.d(TAG, "select emoti menu pos = " + clickPosition);

                // A position outside the page range never reaches the pager.
                if ( clickPosition < FILE_SEND_PAGE_CNT ) {
                    mViewPager.setCurrentItem(clickPosition);
                }
            }
        });

        emoti_page_list.setHasFixedSize(true);
        emoti_page_list.addItemDecoration( new DividerItemDecoration( emoti_page_list.getContext(),DividerItemDecoration.HORIZONTAL ) );
        // Lays out the tabs in a single horizontal row, with dividers added between items.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        emoti_page_list.setLayoutManager(layoutManager);
        emoti_page_list.setAdapter(emotiMenuPageAdapter);
    }
}
