/*
 * Hosts a multi-step sign-up flow. Picking local or overseas mode builds an ordered list of step
 * fragments and shows the first one. displaySignUpScreen shows the step at a given index by
 * replacing it into the container and adding it to the back stack. The entered data lives in one
 * CustomerInfo, which is carried across recreation in the saved-instance Bundle. Back presses pop
 * one step at a time, bring the mode buttons back when the first step is left, and finish the
 * activity when no steps remain.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.CautionFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.CustomerInfoInputFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.RecommendFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.TakePhoto1Fragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.TakePhoto2Fragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.TanksEndFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.TermsFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class SignUpActivity extends BaseAppCompatActivity {

    private static final String TAG = SignUpActivity.class.getSimpleName();

    public static final String SIGN_UP_PAGE = "signUpPage";
    /**
     * Decides which step list is built; it is saved and restored so the list can be rebuilt after
     * recreation.
     */
    private int mCurrentSignUpMode = SignUpUtil.SIGN_UP_MODE_LOCAL;
    private LinearLayout localPeopleBtn;
    private LinearLayout overseasPeopleBtn;
    /**
     * Ordered steps for the current mode, whose indexes are the pageIndex values
     * displaySignUpScreen accepts; it is not saved, so onCreate rebuilds it.
     */
    private ArrayList<SignUpMenuStruct> mSignUpFragmentList = new ArrayList<>();
    private FrameLayout container;

    CustomerInfo mCustomerInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.d(TAG, "SignUpActivity onCreate");


        // Sends every back press to customOnBackPress, which steps back through the pages instead
        // of leaving at once.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_sign_up);
        setTitle(R.string.sign_up);


        mCustomerInfo = new CustomerInfo();

        container = findViewById(R.id.container);

        localPeopleBtn = findViewById(R.id.localBtn);
        localPeopleBtn.setOnClickListener(clickListener);

        overseasPeopleBtn = findViewById(R.id.overseasBtn);
        overseasPeopleBtn.setOnClickListener(clickListener);


        // On recreation the FragmentManager restores the step fragments itself, but the step list
        // and form data live only in fields, so both are rebuilt here.
        if(savedInstanceState != null){
            LogHelper.d(TAG, "onCreate savedInstanceState");
            mCurrentSignUpMode = savedInstanceState.getInt("signUpMode", SignUpUtil.SIGN_UP_MODE_LOCAL);
            mCustomerInfo.recommendCode = savedInstanceState.getString("recommendCode");
            mCustomerInfo.name = savedInstanceState.getString("name");
            mCustomerInfo.phone = savedInstanceState.getString("phone");
            mCustomerInfo.birthday = savedInstanceState.getString("birthday");
            mCustomerInfo.authType = savedInstanceState.getInt("authType", mCustomerInfo.authType);
            mCustomerInfo.id = savedInstanceState.getString("id");
            mCustomerInfo.password = savedInstanceState.getString("password");
            mCustomerInfo.email = savedInstanceState.getString("email");
            mCustomerInfo.path_id_photo = savedInstanceState.getString("path_id_photo");
            mCustomerInfo.path_self_photo_list = savedInstanceState.getStringArrayList("path_self_photo_list");
            // A non-empty back stack means a step was showing, so the matching list is rebuilt,
            // the container is shown and the mode buttons are hidden. With an empty stack the mode
            // choice is still on screen.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (mCurrentSignUpMode == SignUpUtil.SIGN_UP_MODE_OVERSEAS) {
                    createOverSeasFragmentList();
                } else {
                    createLocalSigupFragmentList();
                }
                container.setVisibility(View.VISIBLE);
                setEnableSignUpBtn(false);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.d(TAG, "onNewIntent");
    }

    /**
     * Every key read back in onCreate is written here; the step list is not, because onCreate
     * derives it from signUpMode.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHelper.d(TAG, "onSaveInstanceState");
        outState.putInt("signUpMode", mCurrentSignUpMode);
        outState.putString("recommendCode", mCustomerInfo.recommendCode);
        outState.putString("name", mCustomerInfo.name);
        outState.putString("phone", mCustomerInfo.phone);
        outState.putString("birthday", mCustomerInfo.birthday);
        outState.putInt("authType", mCustomerInfo.authType);
        outState.putString("id", mCustomerInfo.id);
        outState.putString("password", mCustomerInfo.password);
        outState.putString("email", mCustomerInfo.email);
        outState.putString("path_id_photo", mCustomerInfo.path_id_photo);
        outState.putStringArrayList("path_self_photo_list", mCustomerInfo.path_self_photo_list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The Up button closes the whole flow, unlike back, which steps back one page.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Picking a mode always starts over: the old step list and every entered value are
            // discarded before the new list is built.
            mSignUpFragmentList.clear();
            mCustomerInfo = new CustomerInfo();
            int id = view.getId();
            if (id == R.id.localBtn) {
                mCurrentSignUpMode = SignUpUtil.SIGN_UP_MODE_LOCAL;
                createLocalSigupFragmentList();
            } else if (id == R.id.overseasBtn) {
                mCurrentSignUpMode = SignUpUtil.SIGN_UP_MODE_OVERSEAS;
                createOverSeasFragmentList();
            }

            container.setVisibility(View.VISIBLE);
            displaySignUpScreen(0);
        }
    };

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            customOnBackPress();
        }
    };

    /**
     * Local sign-up has five steps, 0 to 4. Each position equals its list index, but
     * displaySignUpScreen looks steps up by list index, not by position.
     */
    private void createLocalSigupFragmentList(){
        mSignUpFragmentList.add(new SignUpMenuStruct(0, CautionFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(1, RecommendFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(2, TermsFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(3, CustomerInfoInputFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(4, TanksEndFragment.class));
    }

    /**
     * Overseas sign-up adds the two photo steps before the end page, giving seven steps, 0 to 6.
     */
    private void createOverSeasFragmentList(){
        mSignUpFragmentList.add(new SignUpMenuStruct(0, CautionFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(1, RecommendFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(2, TermsFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(3, CustomerInfoInputFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(4, TakePhoto1Fragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(5, TakePhoto2Fragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(6, TanksEndFragment.class));
    }

    public void displaySignUpScreen(int pageIndex){

        // Example: with the five-step local list, pageIndex 5 fails this check and is only logged;
        // callers must pass a non-negative index.
        if(pageIndex < mSignUpFragmentList.size()){

            SignUpMenuStruct curMenu = mSignUpFragmentList.get(pageIndex);

            if(curMenu == null) {
                LogHelper.d(TAG, "nextSignUpScreen curMenu is null " + pageIndex);
                return;
            }

            setEnableSignUpBtn(false);
            try{
                // newInstance needs a public no-argument constructor; any failure here or in the
                // transaction is caught and only logged.
                Fragment fragment = curMenu.fragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putInt(SIGN_UP_PAGE, pageIndex);
                fragment.setArguments(bundle);
                String comName = fragment.getClass().getName();

                LogHelper.d(TAG, "fragment show " + comName);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.replace(R.id.container, fragment);
                // Each step becomes one back stack entry named by its class, so the stack depth
                // equals the number of steps shown.
                ft.addToBackStack(comName);

                ft.commit();
                // Runs the commit at once, so the fragment is attached before this method returns.
                fm.executePendingTransactions();

            }
            catch (Exception e){
                LogHelper.e(TAG, "Error displaySignUpScreen " + e.getMessage());
            }

        }
        else{
            LogHelper.d(TAG, "nextSignUpScreen bad index = " + pageIndex);
        }
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the buttons keep their layout space while a step
     * is showing.
     */
    private void setEnableSignUpBtn(boolean isEnable){
        localPeopleBtn.setEnabled(isEnable);
        overseasPeopleBtn.setEnabled(isEnable);


        if(isEnable) {
            localPeopleBtn.setVisibility(View.VISIBLE);
            overseasPeopleBtn.setVisibility(View.VISIBLE);
        }
        else{
            localPeopleBtn.setVisibility(View.INVISIBLE);
            overseasPeopleBtn.setVisibility(View.INVISIBLE);
        }
    }

    public int getSignUpMode(){
        return mCurrentSignUpMode;
    }

    /**
     * Example: after three steps there are three entries, and back pops to two and then to one. At
     * one, the pop returns to the mode choice, so the buttons are shown first. With zero entries,
     * the next back finishes the activity.
     */
    public void customOnBackPress() {

        LogHelper.d(TAG, "customOnBackPress");
        hideChatInputWindow();

        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                setEnableSignUpBtn(true);
            }
            getSupportFragmentManager().popBackStack();
        }
    }

    public void deleteTempFile(){
        CommUtil.deleteExternalCacheDir(this);
    }


    /**
     * Returns the live object. A mode click swaps in a new one, so any reference held across that
     * click goes stale.
     */
    public CustomerInfo getmCustomerInfo() {
        return mCustomerInfo;
    }

    /**
     * These save and get pairs act on the current CustomerInfo, so values saved before a mode
     * click are lost with it.
     */
    public void saveRecommendCode(String code){
        LogHelper.d(TAG, "saveRecommendCode = " + code);
        mCustomerInfo.recommendCode = code;
    }

    public String getRecommendCode(){
        return mCustomerInfo.recommendCode;
    }

    public void saveUserName(String name){
        mCustomerInfo.name = name;
    }

    public String getUserName(){
        return mCustomerInfo.name;
    }


    public void saveUserPhone(String phone){
        mCustomerInfo.phone = phone;
    }

    public String getUserPhone(){
        return mCustomerInfo.phone;
    }


    public void saveUserBirthday(String birthday){
        mCustomerInfo.birthday = birthday;
    }

    public String getUserBirthday(){
        return mCustomerInfo.birthday;
    }


    public void saveAuthType(int authType){
        mCustomerInfo.authType = authType;
    }

    public int getAuthType(){
        return mCustomerInfo.authType;
    }


    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    public void hideChatInputWindow(){
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if(view != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Any file already at this path is deleted first, so the URI from getUriFromFileProvider
     * points at a fresh location.
     */
    public Uri makeTempPhotoURI(String path){
        File folder = CommUtil.getAppRootPath(this);
        File file = new File(folder, path);
        if(file.exists()){
            file.delete();
        }

        return CommUtil.getUriFromFileProvider(this, file);
    }

    /**
     * Builds the same path as makeTempPhotoURI but deletes nothing and returns an absolute path
     * instead of a URI.
     */
    public String getTempPhotoPath(String path){
        File folder = CommUtil.getAppRootPath(this);
        File file = new File(folder, path);
        return file.getAbsolutePath();
    }

    /**
     * Calls CommUtil.deleteExternalCacheDir through deleteTempFile whenever the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        deleteTempFile();
    }
}
