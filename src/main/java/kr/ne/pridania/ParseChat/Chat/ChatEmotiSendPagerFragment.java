/*
 * Inflates one page of the emoticon pager, picking the layout from the "page" argument: 1 gives
 * the second-page layout, while 0 or any other value gives the first.
 */
package kr.ne.pridania.ParseChat.Chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;

public class ChatEmotiSendPagerFragment extends Fragment {

    private View mView;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Bundle args = getArguments();
        // Arguments are expected to be set; ChatEmotiSendLayoutFragment's pager adapter always
        // supplies them with "page".
        int page_pos = args.getInt("page", 0 );
        switch ( page_pos ) {
            default:
            case 0:
                mView = inflater.inflate(R.layout.chat_emoti_send_1_page_layout, container, false);
                break;
            case 1:
                mView = inflater.inflate(R.layout.chat_emoti_send_2_page_layout, container, false);
                break;
        }
        return mView;
    }
}
