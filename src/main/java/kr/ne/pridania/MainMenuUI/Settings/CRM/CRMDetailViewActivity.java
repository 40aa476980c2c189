/*
 * Shows one CRM customer's details by hosting a single fragment in R.id.container. onCreate reads
 * the caller number, the parcelable customer record and the access token from the intent. Only the
 * number is checked; without it the activity finishes before any fragment is built. selectFragment
 * packs the record and token into the fragment's arguments under this class's key constants, and
 * createFragment swaps the fragment in.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.aar.LogHelper;

public class CRMDetailViewActivity extends BaseAppCompatActivity {
    private static final String TAG = CRMDetailViewActivity.class.getSimpleName();

    public static final String CRM_USER_DATA = "crm_user_data";
    private CRMUserInfo mCrmUserInfo;
    public static final String ACCESS_TOKEN = "token";
    private String mAccessToken;

    private String mReceivedNumber;

    /**
     * The only section selectFragment handles; any other value yields null, which createFragment
     * ignores, leaving the container empty.
     */
    private static final int FRAGMENT_MAIN = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        setContentView(R.layout.activity_crm_detail_view);

        // The number arrives under the literal key caller, not under one of this class's
        // constants.
        mReceivedNumber = getIntent().getStringExtra("caller");
        // The customer record and token are not checked, so either may be null when passed on to
        // the fragment.
        mCrmUserInfo = getIntent().getParcelableExtra(CRM_USER_DATA);
        mAccessToken = getIntent().getStringExtra(ACCESS_TOKEN);

        if (mReceivedNumber == null || mReceivedNumber.isEmpty()) {
            LogHelper.e(TAG, "no mReceivedNumber.. finish");
            finish();
            return;
        }
        LogHelper.d(TAG, "onCreate mReceivedNumber = "+mReceivedNumber);

        setTitle(R.string.crm_customer_info2);

        createFragment(selectFragment(FRAGMENT_MAIN));
    }

    /**
     * Back restarts the CRM service for the received number and then finishes this activity.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            CRMCallingService.startCRMService(CRMDetailViewActivity.this, mReceivedNumber);
            finish();
        }
    };


    private Fragment selectFragment(int section) {
        Fragment fragment = null;

        switch (section) {
            case FRAGMENT_MAIN:
                fragment = CRMDetailViewFragment.getInstance();
                Bundle bundleDetail = new Bundle();
                bundleDetail.putParcelable(CRMDetailViewActivity.CRM_USER_DATA, mCrmUserInfo);
                bundleDetail.putString(CRMDetailViewActivity.ACCESS_TOKEN, mAccessToken);
                fragment.setArguments(bundleDetail);
                break;
            default:
        }

        return fragment;
    }

    private void createFragment(Fragment needFragment) {
        if (needFragment == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        // A failure while replacing the fragment is only logged, and the activity stays open
        // showing the bare layout.
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, needFragment);
            ft.commit();
        } catch (final Exception e) {
            LogHelper.e(TAG, "Error createFragment " + e.getMessage());
        }
    }
}
