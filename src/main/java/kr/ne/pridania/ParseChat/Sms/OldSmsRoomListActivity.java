/*
 * Shows the SMS room list screen under the old-SMS menu title by placing a new SmsRoomListFragment
 * into the layout's container when the activity is created.
 */
package kr.ne.pridania.ParseChat.Sms;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Sms.SmsRoomListFragment;
import kr.ne.pridania.R;

public class OldSmsRoomListActivity extends BaseAppCompatActivity {




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_sms_room_list);
        setTitle(R.string.menu_old_sms);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        SmsRoomListFragment roomListFragment = new SmsRoomListFragment();

        transaction.replace(R.id.container, roomListFragment);
        transaction.commit();
        // Runs the just-committed replace right away instead of waiting for the main loop, so the
        // fragment is attached before onCreate returns.
        manager.executePendingTransactions();
    }
}
