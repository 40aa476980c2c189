/*
 * Drives the SignUpActivity2 wizard one fragment at a time, under Robolectric, against the test
 * server. Small helpers find the fragment currently in the container, type into its fields and
 * press Next. They also play the host's part for the intents the app starts: permission screens,
 * the camera, and the country picker. Tests cover the manual path through photos, the
 * identity-check path whose page answers through a JavaScript bridge, input checks that hold a
 * step back, and the older activity. A final test runs AsyncUploadImage directly, using a named
 * pipe and a swapped upload address to control when each photo can be read and posted.
 */
package kr.ne.pridania.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.AsyncUploadImage;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.SelectCountryPhoneNumberActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification.SignUpBridge;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputCountryCodeFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputEmailFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputIdFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputNameFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputPromotionFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputPwFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.PassportGuideFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.PrivatcyCertificationFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.SignupCompleteFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.TakePhoto1Fragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.TakePhoto2Fragment;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ServerAddress;

/** Sign up from the login form's link (SignUpActivity2), then log in as the new user; the older SignUpActivity is declared and opens. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Each test starts from the same emptied database that the login tests use.
     */
    @Before
    public void freshDatabase() throws Exception {
        new StartAndLoginTest().freshDatabase();
        // FileProvider keeps the roots of the first install it saw; each test is a new install.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Opens SignUpActivity2 from the login form's link. */
    static SignUpActivity2 openSignUp(LoginActivity login) {
        assertTrue(JobSupport.waitFor(() -> login.findViewById(R.id.signUpBtnWrap).isShown(), 5000));
        login.findViewById(R.id.signUpBtnWrap).performClick();
        Intent started = JobSupport.waitForStarted(login, SignUpActivity2.class, 1000);
        assertNotNull(started);
        return Robolectric.buildActivity(SignUpActivity2.class, started).setup().get();
    }

    /**
     * The fragment now in the container, or null if none is attached yet.
     */
    static Fragment step(SignUpActivity2 signUp) {
        return signUp.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The current step, which must be of the given class; its view. */
    static View at(SignUpActivity2 signUp, Class<? extends Fragment> expected) {
        // Steps change after asynchronous work, so this waits up to ten seconds for the expected
        // class before failing.
        assertTrue("step " + expected.getSimpleName() + " shown, not " + step(signUp),
                JobSupport.waitFor(() -> expected.isInstance(step(signUp)), 10000));
        return step(signUp).getView();
    }

    static void type(View step, int id, String text) {
        ((EditText) step.findViewById(id)).setText(text);
    }

    /**
     * Asserting first makes a press on a disabled button fail the test instead of passing
     * silently.
     */
    static void next(View step) {
        assertTrue("next enabled", step.findViewById(R.id.nextBtn).isEnabled());
        step.findViewById(R.id.nextBtn).performClick();
    }

    /** What the host does with the intents the app starts: permission screens run, the first other one is returned. */
    static Intent nextIntent(Activity from) {
        // A one-element array lets the lambda hand its result out.
        Intent[] found = new Intent[1];
        JobSupport.waitFor(() -> {
            Intent i;
            // Drains the started-activity queue: permission screens are built and set up in place
            // instead of returned, so callers get the first intent of any other kind.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && TedPermissionActivity.class.getName().equals(i.getComponent().getClassName())) {
                    Robolectric.buildActivity(TedPermissionActivity.class, i).setup();
                } else {
                    found[0] = i;
                    return true;
                }
            }
            // Returning false keeps the wait going, because the wanted intent may be started
            // later.
            return false;
        }, 5000);
        // Fails when nothing but permission screens arrived within five seconds.
        assertNotNull("an activity started", found[0]);
        return found[0];
    }

    /** The ID step (the server finds the ID free), the password typed twice, the e-mail. */
    static void idPasswordEmail(SignUpActivity2 signUp, String id, String password) {
        View s = at(signUp, InputIdFragment.class);
        type(s, R.id.idInput, id);
        s.findViewById(R.id.checkDupIDBtn).performClick();
        // A copy that never changes, for the lambda, since s is reassigned to later steps.
        View idStep = s;
        assertTrue("the server finds the ID free", JobSupport.waitFor(() -> idStep.findViewById(R.id.nextBtn).isEnabled(), 10000));
        next(s);
        s = at(signUp, InputPwFragment.class);
        type(s, R.id.pwInput_1, password);
        type(s, R.id.pwInput_2, password);
        next(s);
        s = at(signUp, InputEmailFragment.class);
        // The e-mail is the new ID at example.com.
        type(s, R.id.email_id_input, id);
        type(s, R.id.email_com_input, "example.com");
        next(s);
    }

    /** The camera app: writes a picture to EXTRA_OUTPUT and answers RESULT_OK. */
    static void takePhoto(SignUpActivity2 signUp, View step) throws Exception {
        step.findViewById(R.id.takePhotoBtn).performClick();
        Intent camera = nextIntent(signUp);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a real JPEG at the URI the app handed out, as a camera app would, before
        // reporting success.
        try (OutputStream os = signUp.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(signUp).receiveResult(camera, Activity.RESULT_OK, new Intent());
        JobSupport.waitFor(() -> true, 0);
    }

    @Test
    public void manualSignUpMakesAUserThatLoginAccepts() throws Exception {
        // The current time in base 36 gives a short ID that differs on each run, so the duplicate
        // check finds it free.
        String id = "su" + Long.toString(System.currentTimeMillis(), 36);
        LoginActivity login = JobSupport.startLogin().get();
        SignUpActivity2 signUp = openSignUp(login);

        // Manual mode is chosen. Next stays disabled until every term is accepted.
        signUp.findViewById(R.id.manual_auth_btn).performClick();
        assertFalse("Next waits for the terms", signUp.findViewById(R.id.nextBtn).isEnabled());
        // The all-terms row accepts every term at once.
        signUp.findViewById(R.id.term_all_layout).performClick();
        signUp.findViewById(R.id.nextBtn).performClick();

        // This promotion code is typed on the manual path; the identity-check path presses Next
        // with the field left empty.
        View s = at(signUp, InputPromotionFragment.class);
        type(s, R.id.promotionInput, "10020");
        next(s);
        s = at(signUp, InputNameFragment.class);
        type(s, R.id.nameInput, "Sign Up " + id);
        next(s);
        idPasswordEmail(signUp, id, "abc123");

        s = at(signUp, InputCountryCodeFragment.class);
        s.findViewById(R.id.selectCountryBtn).performClick();
        Intent select = nextIntent(signUp);
        SelectCountryPhoneNumberActivity countries = Robolectric.buildActivity(SelectCountryPhoneNumberActivity.class, select).setup().get();
        ListView list = countries.findViewById(R.id.countryListView);
        assertTrue("country list from the server", JobSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        // Picks the first country. Robolectric does not pass a result between activities built
        // separately, so the picker's result code and intent are handed to the sign-up below.
        list.performItemClick(null, 0, 0);
        assertTrue(countries.isFinishing());
        shadowOf(signUp).receiveResult(select, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        type(s, R.id.inputContactNumber, "1012345678");
        next(s);

        // The passport guide only needs Next before the two photo steps.
        next(at(signUp, PassportGuideFragment.class));
        s = at(signUp, TakePhoto1Fragment.class);
        takePhoto(signUp, s);
        next(s);
        s = at(signUp, TakePhoto2Fragment.class);
        takePhoto(signUp, s);
        next(s);

        s = at(signUp, SignupCompleteFragment.class);
        s.findViewById(R.id.completeBtn).performClick();
        // Completing finishes the wizard, returning to the login activity that opened it.
        assertTrue(signUp.isFinishing());

        // The credentials just registered are used on that same login form.
        JobSupport.submitLogin(login, id, "abc123");
        Intent main = JobSupport.waitForStarted(login, MainActivity.class, 20000);
        assertNotNull("the new user's login leads to MainActivity", main);
        assertFalse(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
    }

    /** Automatic mode up to the identity check; the check's page reports through the bridge the fragment registered. */
    static SignUpActivity2 certify(LoginActivity login, String code, String name, String phone, String birthday) {
        // Follows the automatic path: all terms accepted and no promotion code, which leads to the
        // certification page.
        SignUpActivity2 signUp = openSignUp(login);
        signUp.findViewById(R.id.term_all_layout).performClick();
        signUp.findViewById(R.id.nextBtn).performClick();
        next(at(signUp, InputPromotionFragment.class));
        WebView page = at(signUp, PrivatcyCertificationFragment.class).findViewById(R.id.webView);
        // The page must be loaded from the certification address.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ServerAddress.GOOD_TEL_MOBILE_CERTIFICATION));
        ((SignUpBridge) shadowOf(page).getJavascriptInterface("signUpBridge")).confirmCert(code, name, phone, birthday);
        return signUp;
    }

    /** The refusal alert shows; its button closes the sign-up. */
    static void refused(SignUpActivity2 signUp, int message) {
        // Waits for the refusal dialog, checks its text, and presses its positive button, which
        // must finish the sign-up.
        Dialog alert = StartAndLoginTest.waitForDialog(10000);
        assertEquals(signUp.getString(message), StartAndLoginTest.alertText(alert));
        StartAndLoginTest.press((AlertDialog) alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void identityCheckRefusesFailureMinorAndMemberThenSignsUpTheCertifiedAdult() throws Exception {
        String id = "sa" + Long.toString(System.currentTimeMillis(), 36);
        LoginActivity login = JobSupport.startLogin().get();
        // The current year minus ten builds a birthday for a ten-year-old; with year Y the string
        // is (Y−10) followed by 0101.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Each refusal opens a fresh wizard from the same login form. Code 9999 brings the
        // certification error.
        refused(certify(login, "9999", "Kim", "01055550000", "19800101"), R.string.sign_up_personal_certification_error);
        // The child's birthday brings the under-19 alert.
        refused(certify(login, "0000", "Kim", "01055550000", (year - 10) + "0101"), R.string.sign_up_alert_under_19_age);
        // This name and phone bring the alert that the user can't sign up.
        refused(certify(login, "0000", "Test User", "01000001001", "19800101"), R.string.sign_up_can_not_signup_user);

        // The name and phone are built from the ID, so each run certifies a different person.
        SignUpActivity2 signUp = certify(login, "0000", "Kim " + id, "010" + id.hashCode(), "19800101");
        View s = at(signUp, InputNameFragment.class);
        assertEquals("Kim " + id, ((EditText) s.findViewById(R.id.nameInput)).getText().toString());
        // A disabled field keeps the certified name from being edited.
        assertFalse("the certified name is kept", s.findViewById(R.id.nameInput).isEnabled());
        next(s);
        idPasswordEmail(signUp, id, "pass99");
        // After the e-mail the automatic path goes straight to completion, skipping the country
        // and photo steps, and shows its own completion view.
        assertEquals(View.VISIBLE, at(signUp, SignupCompleteFragment.class).findViewById(R.id.autoSignupComplete).getVisibility());
    }

    /** The alert a step shows, dismissed; its text. */
    static String alert() {
        // Returns the dialog's text after dismissing it, so the step can be retried.
        Dialog alert = StartAndLoginTest.waitForDialog(10000);
        String text = StartAndLoginTest.alertText(alert);
        StartAndLoginTest.press((AlertDialog) alert, DialogInterface.BUTTON_POSITIVE);
        return text;
    }

    @Test
    public void stepsHoldBackAnEmptyNameATakenOrShortIdAndAWeakPassword() throws Exception {
        LoginActivity login = JobSupport.startLogin().get();
        SignUpActivity2 signUp = openSignUp(login);
        signUp.findViewById(R.id.manual_auth_btn).performClick();
        signUp.findViewById(R.id.term_all_layout).performClick();
        signUp.findViewById(R.id.nextBtn).performClick();
        next(at(signUp, InputPromotionFragment.class));

        View s = at(signUp, InputNameFragment.class);
        // A name of spaces alone counts as empty.
        type(s, R.id.nameInput, "   ");
        assertFalse("an empty name", s.findViewById(R.id.nextBtn).isEnabled());
        type(s, R.id.nameInput, "Lee");
        next(s);

        View id = at(signUp, InputIdFragment.class);
        // The shared test user already exists, so the check reports the ID as taken and Next stays
        // off.
        type(id, R.id.idInput, JobSupport.USER);
        id.findViewById(R.id.checkDupIDBtn).performClick();
        assertTrue("the server refuses a taken ID", JobSupport.waitFor(() -> id.findViewById(R.id.dupIdDesc).isShown(), 10000));
        assertEquals(signUp.getString(R.string.signup_already_taken_id), ((TextView) id.findViewById(R.id.dupIdDesc)).getText().toString());
        assertFalse(id.findViewById(R.id.nextBtn).isEnabled());
        // A three-letter ID brings the under-four alert.
        type(id, R.id.idInput, "abc");
        id.findViewById(R.id.checkDupIDBtn).performClick();
        assertEquals(signUp.getString(R.string.sign_up_id_under_4), alert());
        // A fresh ID made from the time passes the check and enables Next.
        type(id, R.id.idInput, "sr" + Long.toString(System.currentTimeMillis(), 36));
        id.findViewById(R.id.checkDupIDBtn).performClick();
        assertTrue(JobSupport.waitFor(() -> id.findViewById(R.id.nextBtn).isEnabled(), 10000));
        next(id);

        s = at(signUp, InputPwFragment.class);
        // Six letters with no digit are refused by the format check.
        type(s, R.id.pwInput_1, "abcdef");
        type(s, R.id.pwInput_2, "abcdef");
        next(s);
        assertEquals("letters only", signUp.getString(R.string.settings_password_valid_error), alert());
        // Letters and a digit, but only three characters, are refused as too short.
        type(s, R.id.pwInput_1, "ab1");
        type(s, R.id.pwInput_2, "ab1");
        next(s);
        assertEquals("too short", signUp.getString(R.string.settings_password_length_error), alert());
        // Changing only the second field makes the two differ, which disables Next, and the wizard
        // stays on this step.
        type(s, R.id.pwInput_2, "ab12");
        assertFalse("passwords that differ", s.findViewById(R.id.nextBtn).isEnabled());
        assertTrue(step(signUp) instanceof InputPwFragment);
    }

    @Test
    public void olderSignUpActivityOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class);
        // The manifest must still declare the older activity.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        SignUpActivity old = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        assertFalse(old.isFinishing());
    }

    /**
     * The photo upload while the upload server is briefly down: the first photo's post fails while
     * the second photo is still being read (it comes through a pipe that the test fills only then),
     * and the second photo's post succeeds.
     */
    @Test
    public void aPhotoUploadThatFailsWhileTheNextPhotoIsReadEndsWithTheFailure() throws Exception {
        // The ID photo is a real JPEG file.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File idPhoto = new File(dir, "id.jpg");
        Files.write(idPhoto.toPath(), jpeg.toByteArray());
        File selfPhoto = new File(dir, "self.jpg");
        // The selfie path is a named pipe, so reading it blocks until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", selfPhoto.getPath()).start().waitFor());

        String url = ServerAddress.GOOD_TEL_SIGNUP_UPLOAD_URL;
        // Swapping the port to 1 makes the first photo's post fail while the selfie still waits on
        // the pipe.
        ServerAddress.GOOD_TEL_SIGNUP_UPLOAD_URL = url.replace(":9810/", ":1/");
        AtomicBoolean done = new AtomicBoolean();
        try {
            AsyncUploadImage upload = new AsyncUploadImage(RuntimeEnvironment.getApplication(),
                    new ArrayList<>(Arrays.asList(idPhoto.getPath(), selfPhoto.getPath())), new ArrayList<>(Arrays.asList("su_1.jpg", "su_2.jpg")));
            int[] result = {0};
            upload.setResultCallback(code -> result[0] = code);
            upload.execute();
            // The private result code is read by reflection to see the first failure before the
            // address is put back.
            Field code = AsyncUploadImage.class.getDeclaredField("resultCode");
            code.setAccessible(true);
            assertTrue("the first photo's upload fails", JobSupport.waitFor(() -> {
                try {
                    return code.getInt(upload) == 400;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }, 30000));
            // the server is back for the second photo, whose upload succeeds
            ServerAddress.GOOD_TEL_SIGNUP_UPLOAD_URL = url;

            // The writer reopens the pipe and writes again until done is set, because the reader
            // may close it before taking all the bytes.
            Thread writer = new Thread(() -> {
                while (!done.get()) {
                    try (FileOutputStream out = new FileOutputStream(selfPhoto)) {
                        out.write(jpeg.toByteArray());
                    } catch (IOException e) {
                        // the reader closed the pipe early
                    }
                }
            });
            // A daemon thread cannot keep the JVM alive if the test ends while it is blocked.
            writer.setDaemon(true);
            writer.start();
            assertTrue("the upload ends", JobSupport.waitFor(() -> result[0] != 0, 30000));
            // The callback must report 400 even though the second post succeeds, so the earlier
            // failure decides the outcome.
            assertEquals("the upload ends with the failure", 400, result[0]);
        } finally {
            // The static address is put back even when an assertion failed, so later tests post to
            // the real port.
            ServerAddress.GOOD_TEL_SIGNUP_UPLOAD_URL = url;
            // Tells the writer loop to stop.
            done.set(true);
            // Opening the pipe for both reading and writing gives a writer blocked in open a
            // counterpart, so it can see done and exit.
            new RandomAccessFile(selfPhoto, "rw").close();
        }
    }
}
