/*
 * Hosts the chat room picker used when content is shared into the app through chat. It shows the
 * Parse-based room fragment when that chat is supported, otherwise the Firebase
 * ChattingRoomFragment, and gives the launching intent's extras to the fragment as its arguments
 * so that SHARE_FILE_TYPE switches the fragment into share mode. The Parse room manager is filled
 * asynchronously after login, so that path polls for it on a background thread behind a progress
 * dialog before adding the fragment. When neither chat is supported the activity closes at once.
 */
package kr.ne.pridania.MainMenuUI.Chatting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.ParseChat.Chat.ParseChattingRoomFragment;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class FileShareByChatActivity extends BaseAppCompatActivity
{
    private static final String TAG = FileShareByChatActivity.class.getSimpleName();

    public static final String SHARE_BUNDLE      = "share_bundle";
    /**
     * The presence of this key in the fragment's arguments is what puts ChattingRoomFragment into
     * share mode.
     */
    public static final String SHARE_FILE_TYPE    = "file_type";
    public static final String SHARE_TEXT_        = "share_text";
    public static final String SHARE_FILE_URI   = "file_uris";

    private static final int JUMP_TRY_CNT = 100;    //100*100(100ms) -> 10sec
    private ProgressDialog asyncDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_share_bychat_layout);

        setTitle(R.string.share_select_target);

        Intent intent = getIntent();

        // Parse chat is checked first, so it is used when both chats are supported.
        if(MainMenu2.isSupportParseChat(this) == true)
        {
            waitParseChattingRoomForReady();
        }
        else if(MainMenu2.isSupportChat(this) == true)
        {
            ChattingRoomFragment fragment = ChattingRoomFragment.newInstance();
            fragment.setArguments(intent.getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }
        else
        {
            LogHelper.e(TAG, "no support chat func");
            finish();
        }
    }
    //---------------------------------------------------------------------------
    /* 로그인 후 채팅 정보가 담긴 리스트를 받아오는데 비동기 처리로 해야함으로,
    ParseUserManager.getInstance().getParseChatRoomManager() 의 값이 null 이면 기다리도록 한다.
    (10초)*/
    private void waitParseChattingRoomForReady()
    {
        showProgress(getString(R.string.chat_getting_chat_info));

        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                // Checks up to JUMP_TRY_CNT times with a 100 ms sleep between checks, stopping at
                // the first check where both the user manager and its room manager exist.
                for(int i = 0 ; i < JUMP_TRY_CNT ; i++)
                {
                    if(ParseUserManager.getInstance() == null ||
                            ParseUserManager.getInstance().getParseChatRoomManager() == null )
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch(Exception e)
                        {
                            LogHelper.e(TAG, "jumpChat Thread " + e.getMessage());
                        }
                    }
                    else
                    {
                        // Fragment changes must run on the UI thread; commitAllowingStateLoss is
                        // used because the activity may have saved its state by the time the poll
                        // succeeds.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ParseChattingRoomFragment fragment = ParseChattingRoomFragment.newInstance();
                                fragment.setArguments(getIntent().getExtras());
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.container, fragment);
                                transaction.commitAllowingStateLoss();
                            }
                        });
                        break;
                    }
                }

                // Runs after the loop whether the manager was found or the ten seconds ran out; on
                // timeout no fragment is added and only the titled empty layout remains.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });

            }
        });
        thread.start();
    }

    //-----------------------------------------------------------
    private void showProgress(String msg)
    {
        asyncDialog = new ProgressDialog(this);
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(msg);
        asyncDialog.show();
    }

    private void hideProgress()
    {
        if(asyncDialog != null)
        {
            if(asyncDialog.isShowing())
            {
                asyncDialog.dismiss();
                // Nulled after dismissing, so a later call finds nothing to close.
                asyncDialog = null;
            }
        }
    }

}
