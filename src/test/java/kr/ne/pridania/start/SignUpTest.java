package kr.ne.pridania.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputPromotionFragment;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.R;

/** Job 3: sign up from the login form's link (SignUpActivity2); the older SignUpActivity is declared and opens. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void freshDatabase() throws Exception {
        new StartAndLoginTest().freshDatabase();
    }

    @Test
    public void signUpLinkOpensTermsThenTheFirstStep() throws Exception {
        LoginActivity login = JobSupport.startLogin().get();
        assertTrue(JobSupport.waitFor(() -> login.findViewById(R.id.signUpBtnWrap).isShown(), 5000));
        login.findViewById(R.id.signUpBtnWrap).performClick();
        Intent started = JobSupport.waitForStarted(login, SignUpActivity2.class, 1000);
        assertNotNull(started);
        SignUpActivity2 signUp = Robolectric.buildActivity(SignUpActivity2.class, started).setup().get();

        assertFalse("Next waits for the terms", signUp.findViewById(R.id.nextBtn).isEnabled());
        signUp.findViewById(R.id.term_all_layout).performClick();
        assertTrue(signUp.findViewById(R.id.nextBtn).isEnabled());
        signUp.findViewById(R.id.nextBtn).performClick();
        assertTrue(signUp.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InputPromotionFragment);
    }

    @Test
    public void olderSignUpActivityOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        SignUpActivity old = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        assertFalse(old.isFinishing());
    }
}
