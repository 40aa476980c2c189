/*
 * Hosts one name card settings screen, picking which fragment to show from an integer passed in
 * the launching intent. onCreate reads that integer, and selectFragmentMenu maps it to a fragment
 * class and a title. It then sets the up button and has displayFragmentMenu build and attach the
 * fragment. A missing or unknown integer closes the activity before any fragment is created.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/*
 * 설정 상세 화면
 */
public class NameCardSettingActivity extends BaseAppCompatActivity {
    private static final String TAG = "NameCardSettingActivity";

    /**
     * Values callers put in the intent under TARGET_FRAGEMNT; each maps to one fragment class in
     * selectFragmentMenu.
     */
    public static final int FRAGMENT_SENDDING_OPTION    = 0;
    public static final int FRAGMENT_MESSAGE_SETTING    = 1;
    public static final int FRAGMENT_BLOCKLIST_SETTING  = 2;
    public static final int FRAGMENT_MANUAL_SEND_UI     = 3;

    /**
     * Intent extra key read in onCreate; a missing extra reads as -1.
     */
    public static final String TARGET_FRAGEMNT = "target";

    /**
     * Set only by selectFragmentMenu, and stays null for an unrecognised menu ID, which onCreate
     * treats as fatal.
     */
    private Class<? extends Fragment> mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail_view);
        int menuID = getIntent().getIntExtra(TARGET_FRAGEMNT, -1);

        // A -1 here means the caller supplied no target, so there is nothing to display.
        if (menuID == -1) {
            finish();
            LogHelper.e(TAG, "Bad mmenuID. so.. finish");
            return;
        }

        selectFragmentMenu(menuID);

        // selectFragmentMenu clears the class for IDs outside 0 to 3, for example 7, so the screen
        // closes instead of showing an empty container.
        if (mFragment == null) {
            LogHelper.e(TAG, "Error mFragment is null");
            finish();
            return;
        }

        setAsHomeOption(menuID);
        displayFragmentMenu(menuID);
    }

    private void displayFragmentMenu(int menuID) {
        try {
            /* 선택된 Fragment를 보여 줌 */
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // Reflective creation needs the fragment class to have an accessible no-argument
            // constructor; any failure lands in the catch below.
            Fragment fragmentNew = mFragment.newInstance();
            // Only the manual send screen receives the launching intent's extras as arguments, so
            // the data the caller attached reaches that fragment.
            if (menuID == FRAGMENT_MANUAL_SEND_UI) {
                fragmentNew.setArguments(getIntent().getExtras());
            }
            trans.replace(R.id.settingsContainer, fragmentNew);
            trans.commit();

            // Runs the commit at once rather than later, so the fragment is attached before
            // onCreate returns.
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            // A failure is only logged, leaving the activity open with an empty container.
            LogHelper.e(TAG, "Error displayFragmentMenu " + e.getMessage());
        }
    }

    private void setAsHomeOption(int menuID) {
        // The manual send screen gets no up arrow; the other three do, and onOptionsItemSelected
        // closes the screen when that arrow is tapped.
        if (menuID != FRAGMENT_MANUAL_SEND_UI) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * @param menuID(설정 메뉴 item 의 ID)의 설정 항목의 Fragment 설정
     */
    private void selectFragmentMenu(int menuID) {
        switch (menuID) {
            case NameCardSettingActivity.FRAGMENT_SENDDING_OPTION:
                mFragment = NameCardSendOptionSettingFragment.class;
                setTitle(R.string.settings_sendopton_settings);
                break;

            case NameCardSettingActivity.FRAGMENT_BLOCKLIST_SETTING:
                mFragment = NameCardBlockListFragment.class;
                setTitle(R.string.settings_list_block_numbers);
                break;

            case NameCardSettingActivity.FRAGMENT_MESSAGE_SETTING:
                mFragment = NameCardMessageSettingFragment.class;
                setTitle(R.string.settings_message_settings);
                break;

            case NameCardSettingActivity.FRAGMENT_MANUAL_SEND_UI:
                mFragment = NameCardManualSendFragment.class;
                setTitle(R.string.settings_namecard_manual_send);
                break;

            default:
                mFragment = null;
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogHelper.d(TAG, "onDestroy");
    }
}
