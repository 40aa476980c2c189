/*
 * Shows the name-card terms in an embedded TermsWebViewFragment and lets the user accept them,
 * leave, or open a detail page. Accepting stores the agreement flag in shared preferences, sends a
 * name-card update through RequestUtils, sets RESULT_OK and closes. Leaving with the back button
 * sets no result, so a caller started for a result gets RESULT_CANCELED. The detail button hands a
 * fixed web address to whatever app handles ACTION_VIEW.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification.TermsWebViewFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class NameCardAgreeActivity extends BaseAppCompatActivity {

    private static final String TAG = NameCardAgreeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_card_agree);

        setComponent();

        displayTermsWebViewFragment();
    }

    private void setComponent(){
        RelativeLayout prevBtn = findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RelativeLayout nextBtn = findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is stored first, so acceptance is recorded locally even if the update
                // request fails.
                SharedPreferenceManager.setAgreeNamecardTerm(NameCardAgreeActivity.this, true);
                //명함 정보 업데이트
                RequestUtils.updateConfirmNameCard(NameCardAgreeActivity.this);
                // The result must be set before finish for it to reach the caller.
                setResult(RESULT_OK);

                finish();
            }
        });

        //상세보기
        RelativeLayout detailView = findViewById(R.id.detailView);
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://www.appmaker.example/promo/pr.html";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK starts the viewer in its own task instead of stacking it on this
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                // startActivity throws when no app can handle the intent; the exception is only
                // logged and the screen stays open.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error detailView " + e.getMessage());
                }
            }
        });

    }

    private void displayTermsWebViewFragment(){
        TermsWebViewFragment termsWebViewFragment = new TermsWebViewFragment();
        Bundle fragmentBundle = new Bundle();
        // The fragment receives the name-card terms address under the key "whichTerms".
        fragmentBundle.putString("whichTerms", ServerAddress.GOOD_TEL_TERM_NAME_CARD_SITE);
        termsWebViewFragment.setArguments(fragmentBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in certifiContainer rather than stacking a second
        // one.
        transaction.replace(R.id.certifiContainer, termsWebViewFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
