/*
 * Fax screen fragment that clears the fax badge each time its view is created. If the stored
 * unread fax count is nonzero, it cancels the fax push notification and asks the server to reset
 * the badge count. It then inflates the fax layout.
 */
package kr.ne.pridania.MainMenuUI.Fax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Util.SharedPreferenceManager;


public class FaxFragment extends Fragment {
    private static final String TAG = FaxFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        requestResetFAXBadgeCnt();
        return inflater.inflate(R.layout.fragment_fax, container, false);
    }

    private void requestResetFAXBadgeCnt(){

        // A zero count means there is nothing to clear, so neither the notification call nor the
        // server request is made.
        if (SharedPreferenceManager.getUnreadFAXCntPreference(getActivity()) == 0)
            return;

        MessageNoticeService.pushFAXNotifyCancel(getContext());

        // 2 = FAX badge type
        RequestUtils.resetVmsFaxBadgeCnt(getContext(), 2);
    }
}
