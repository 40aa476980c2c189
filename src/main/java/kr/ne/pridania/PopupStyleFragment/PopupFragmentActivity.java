/*
 * Hosts a single popup-style fragment chosen by an int passed in the launching Intent under
 * ADVERTISEMENT_ID. onCreate reads that id and the CANCELABLE flag, picks the fragment with
 * selectAdFragment and shows it with displayAdFragment. It finishes at once when the id is missing
 * or unknown. A static isForceFinish flag is reset to false on each create and set by the hosted
 * fragment, and other code can read it through the static accessors.
 */
package kr.ne.pridania.PopupStyleFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallForwardSettingFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class PopupFragmentActivity extends BaseAppCompatActivity {

    private final static String TAG = "PopupFragmentActivity";

    private FrameLayout container;

    /**
     * Ids accepted under ADVERTISEMENT_ID; AD_NONE is the default when the extra is absent.
     */
    public static final int AD_NONE = -1;
    public static final int AD_OTHER_DEVICE_LOGIN = 1;
    public static final int AD_CALL_FORWARD_SETTINIG = 2;

    public static final String ADVERTISEMENT_ID = "advertisement_ID";
    public static final String CANCELABLE = "cancelAble";

    private int mAdID = AD_NONE;
    private boolean cancelAble = false;

    private static boolean isForceFinish = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelAble = getIntent().getBooleanExtra(CANCELABLE, false);
        // Touching outside the window closes the popup only when the caller passed CANCELABLE as
        // true; the default is false.
        setFinishOnTouchOutside(cancelAble);

        mAdID = getIntent().getIntExtra(ADVERTISEMENT_ID, AD_NONE);
        if(mAdID==AD_NONE){

            finish();
            return;
        }

        setContentView(R.layout.activity_advertisement);
        container = (FrameLayout)findViewById(R.id.container);

        // Cleared on every create so a value left from an earlier popup does not carry over.
        isForceFinish = false;

        Fragment fragment = selectAdFragment(mAdID);
        if(fragment != null){
            displayAdFragment(fragment);
        }else{
            finish();
        }
    }

    private Fragment selectAdFragment(int mAdID) {

        Fragment fragment = null;

        // Any id other than the two handled leaves fragment null, which makes onCreate finish.
        switch (mAdID){

            case AD_OTHER_DEVICE_LOGIN : {

                fragment = Popup_OtherDeviceLogin_fragment.getInstance();
                break;
            }


            case AD_CALL_FORWARD_SETTINIG :{

                fragment = CallForwardSettingFragment.getInstance();
                // The call-forward fragment receives all of the launching Intent's extras as its
                // arguments.
                fragment.setArguments(getIntent().getExtras());
                break;
            }
        }

        return fragment;
    }

    private void displayAdFragment(Fragment fragment){

        if(fragment == null)
            return;

        try {

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container, fragment);

            transaction.commit();

            // Runs the replace at once. Any exception is only logged, leaving the activity open
            // with an empty container.
            manager.executePendingTransactions();

        }catch (Exception e){

            LogHelper.e(TAG, "Error displayAdFragment " + e.getMessage());
        }
    }

    /**
     * Sends a broadcast with a fixed action string so any receiver registered for it can react;
     * the activity itself is not finished here.
     */
    public void setExitUserNoLogout() {

        Intent intent = new Intent("kr.ne.pridania.BackgroundSoForceStop");
        sendBroadcast(intent);
    }

    public static boolean isForceFinish(){

        return isForceFinish;
    }

    public static void setForceFinish(boolean flag){

        isForceFinish = flag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
