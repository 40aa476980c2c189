/*
 * Hosts a ViewPager of file-send pages, each built as a ChatFileSendPagerFragment and told its
 * index through the "page" argument. FILE_SEND_PAGE_CNT is 1, so the pager holds a single page.
 * Both page selection and view creation route to updatePageSelectPos, the same pattern that
 * ChatEmotiSendLayoutFragment uses to keep its tab strip in step with the pager.
 */
package kr.ne.pridania.ParseChat.Chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import kr.ne.pridania.R;

public class ChatFileSendLayoutFragment extends Fragment {

    private static final String TAG = ChatFileSendLayoutFragment.class.getSimpleName();
    private View mView;

    private class ChatFileSendPagerAdapter extends FragmentStatePagerAdapter {

        public ChatFileSendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle pageArgs = new Bundle();
            // The index tells ChatFileSendPagerFragment which layout to inflate.
            pageArgs.putInt("page", position);
            Fragment fragmentItem = new ChatFileSendPagerFragment();
            fragmentItem.setArguments(pageArgs);
            return fragmentItem;
        }

        @Override
        public int getCount() {
            return ChatFileSendLayoutFragment.this.FILE_SEND_PAGE_CNT;
        }
    }

    /**
     * With a count of 1, only index 0 is ever requested, so this adapter never reaches the
     * second-page layout in ChatFileSendPagerFragment.
     */
    private static final int FILE_SEND_PAGE_CNT = 1;
    private ViewPager mViewPager;
    private LinearLayout paging_container;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        mView = inflater.inflate(R.layout.chat_file_send_layout_fragment, container, false);
        mViewPager = (ViewPager)mView.findViewById(R.id.send_pager);
        paging_container = (LinearLayout)mView.findViewById(R.id.paging_container);
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        ChatFileSendPagerAdapter adapter = new ChatFileSendPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                ChatFileSendLayoutFragment.this.updatePageSelectPos(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewPager does not fire onPageSelected for the page it shows first, so the initial page
        // 0 is reported here once the view exists.
        updatePageSelectPos( 0 );
    }

    private void updatePageSelectPos( int pos ) {
    }
}
