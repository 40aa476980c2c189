/*
 * Hosts a ContactFragment in the mode given by the "contactMode" extra (default 2) and returns the
 * chosen contacts to the caller as an activity result.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.R;

public class ContactChoiceTempActivity extends BaseAppCompatActivity {

    public ContactChoiceTempActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_choice_temp);

        // Set first so that backing out, or finishing with nothing chosen, reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        int contactMode = getIntent().getIntExtra("contactMode", 2);
        ContactFragment contactFragment = ContactFragment.newInstance(contactMode);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.container, contactFragment);
        trans.commit();
        // Runs the commit at once so the fragment is attached before onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * A null or empty list keeps the cancelled result; otherwise the list goes back under
     * "selectedList". Either way the activity finishes.
     */
    public void selectDoneContactList(ArrayList<ContactsInfo> selectedList) {
        if (selectedList != null && selectedList.size() > 0) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("selectedList", selectedList);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

}
