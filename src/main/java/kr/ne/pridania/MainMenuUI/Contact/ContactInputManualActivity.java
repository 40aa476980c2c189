/*
 * Lets the user add a new contact or edit one passed in through the intent, then saves it to the
 * server. onCreate reads the mode, plus an optional ContactsInfo, and builds the views. It fills
 * the form from that contact or from a default type, adds phone-number rows and asks the server
 * for groups so group names can be shown. Saving runs checkValidation, which copies the form into
 * mSaveContactsInfo; then a primary-number popup if no earlier primary is found, a confirmation
 * for PUB contacts, an avatar upload when an image is pending, and finally an insert or update
 * request chosen by mode. mSaveContactsInfo is the shared working state, written by the type
 * radios, the group picker, validation and the upload callback.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.CustomDialog.SelectChoiceListAdapter;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil.CONTACT_NUMBER_TYPES;
import kr.ne.pridania.MainMenuUI.Settings.ServerSide.AsyncAvatarImageUploadTask;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for manually adding contact or editing contact
 */
public class ContactInputManualActivity extends BaseAppCompatActivity {
    private final static String TAG = "ContactInputManualActivity";

    /**
     * Intent extra holding MODE_INPUT or MODE_EDIT; when it is missing, onCreate reads -1 and
     * closes the screen at once.
     */
    public final static String PARMAS_MODE = "mode";                        //사용 패러매터. 입력모드인지 편집모드인지 구분
    /**
     * Intent extra key for a Parcelable ContactsInfo; getIntentValue reads it in either mode, and
     * a successful update returns the saved contact under the same key.
     */
    public final static String PARAMS_CONTACTSINFO = "ContactsInfo";        //사용 패러매터. 편집할때 편집 cotnact 정보
    public final static int MODE_INPUT = 0;                                 //mode input
    public final static int MODE_EDIT = 1;                                  //mode edit
    /**
     * Stays -1 until onCreate reads the extra; requestInsertAndUpdateContact sends an insert for
     * MODE_INPUT and an update for any other value.
     */
    private int mCurrentMode = -1;                                          //현재 mode

    private RelativeLayout typeWrap;                                        //type 구현을위한 layout wrap
    private LinearLayout priWrap;                                           //private 타입 layout wrap
    private LinearLayout pubWrap;                                           //public 타입 layout wrap
    private EditText inputName;                                             //이름 입력하는 edit view
    private EditText inputCompanyName;                                      //회사명 입력하는 edit view
    private TextView numberTitle;                                           //연락처항목 bullet view
    private ImageView priRadioBtn;                                          //private 라디오버톤
    private ImageView pubRadioBtn;                                          //public 라디오버톤
    private LinearLayout addNumberLayout;                                   //연락처 number 입력 layout 을 추가 함
    private ImageButton addInputBtn;                                        //연락처 입력 layout 을 추가하는 버톤

    private EditText inputEmail;                                            //email 을 입력 함
    private EditText inputAddress;                                          //주소 를 입력 함
    private EditText inputComment;                                          //메모 를 입력 함
    private TextView groupText;                                             //그룹명 을 눌렀을때 그룹 선택화면으로 이동 함

    private CircleImageView chatPhotoAvatar;                                //avatar Image 보여줌
    private RelativeLayout chatPhoto;                                       //avatar Image 세팅하는 버톤

    /**
     * Working copy that collects the form values and is sent to the server; in edit mode
     * initComponentValue replaces it with a clone of mParamContactInfo.
     */
    private ContactsInfo mSaveContactsInfo;                                 //저장 contactinfo 객체
    /**
     * Contact handed in by the caller; when non-null, initComponentValue and
     * buildPhoneNumberLayout fill the form and number rows from it, whatever the mode.
     */
    private ContactsInfo mParamContactInfo;                                 //param contactinfo 객체
    /**
     * Set only in input mode, to the "inputType" extra or to "PRI" when that extra is absent; it
     * stays null in edit mode.
     */
    private String mDefaultInputType = null;                                //입력하는 contact 의 기본 타입
    /**
     * Parsed from mSaveContactsInfo.groups by setGroupName; the type radios reset it to null, and
     * setGroupValue turns it back into a comma string.
     */
    private ArrayList<String> splitGroupIDs;                                //해당 collen 이 소속된 그룹ID 리스트
    /**
     * checkValidation resets this and sets it when a typed number matches the stored primary type
     * and number, or when exactly one number is left; while false, saving goes through the
     * primary-number popup.
     */
    boolean isFindOldPrimaryNumber = false;                                 //기존의 primary number 를 찾았는지 여부

    /**
     * Holds at most one dialog, because showSaveProgress dismisses an earlier one before creating
     * a new one.
     */
    private ProgressDialog asyncDialog = null;                              //비동기 저장 시 프로그래스
    /**
     * Taken from CommUtil.isNormalLoginUser in onCreate; when true, setEvent makes the PRI/PUB
     * selector invisible.
     */
    private boolean hidePubContct = false;                                  //회사 및 협회 contact 숨기기
    /**
     * Image waiting to be uploaded as the avatar; null means there is no new image, so
     * saveContactInfo goes straight to the contact request. The album and camera results set it,
     * and the default-image choice clears it.
     */
    private Uri tempFileUri;                                                //이미지 선택완료 후 사용 데이터
    /**
     * A fresh uri is made for each capture and copied into tempFileUri only when the camera
     * returns RESULT_OK, so a cancelled capture keeps the earlier selection.
     */
    private Uri pendingCameraUri;                                           //카메라 촬영 대기 uri

    /**
     * Set when the "from" extra equals "callScreen"; after a successful insert, the full contact
     * list is reloaded before the screen closes.
     */
    boolean isFromCallScreen = false;                                       //통화화면에서 호출된건지 아닌지 여부

    /**
     * Crop result; performCrop sets the crop output to the same uri it reads, so on RESULT_OK
     * tempFileUri already holds the cropped image. If the crop is cancelled, tempFileUri still
     * points at the uncropped image, which will be uploaded on save.
     */
    ActivityResultLauncher<Intent> launcher_crop_avatar = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    //crop 된 이미지 결과 처리
                    if (result.getResultCode() == RESULT_OK) {
                        LogHelper.d(TAG, "launcher_crop_avatar OK " + tempFileUri.getPath());
                        displayAvatarImage(tempFileUri);
                    }
                }
            });
    /**
     *  카메라 촬영된 이미지를 크롭으로 전환해서 보여준다.
     */
    ActivityResultLauncher<Intent> launcher_picture_for_avatar = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    //탬프 객체에 저장된 촬영된 이미지 데이터를 crop 으로 전환한다.
                    if (result.getResultCode() == RESULT_OK && pendingCameraUri != null) {
                        // The pending uri becomes the upload image only here, after the camera
                        // reports success.
                        tempFileUri = pendingCameraUri;
                        LogHelper.d(TAG, "launcher_picture_for_avatar");
                        // performCrop returns false when no activity handles the crop action; the
                        // uncropped photo is then shown directly.
                        if (!performCrop(tempFileUri)) {
                            displayAvatarImage(tempFileUri);
                        }
                    }
                }
            });

    /**
     * Choice Photo Album 에서 선택한 이미지를 크롭으로 전환해서 보여준다.
     */
    ActivityResultLauncher<Intent> launcher_photo_for_avatar = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    //선택된 이미지를 복사한 뒤 crop 으로 전환한다.
                    if (result.getResultCode() == RESULT_OK) {
                        // A null result intent means there is no picked document, so nothing
                        // changes.
                        Intent intent = result.getData();
                        if (intent != null) {
                            tempFileUri = intent.getData();

                            //uri 권한 얻음
                            getContentResolver().takePersistableUriPermission(tempFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            //copy to my directory
                            File tempFile = CommUtil.copyMyExternalCacheDir(ContactInputManualActivity.this, tempFileUri);
                            //create uri of the copied file from file provider
                            tempFileUri = CommUtil.getUriFromFileProvider(ContactInputManualActivity.this, tempFile);
                            LogHelper.d(TAG, "launcher_photo_for_avatar = " + tempFileUri.getPath());
                            if (!performCrop(tempFileUri)) {
                                displayAvatarImage(tempFileUri);
                            }
                        }
                    }
                }
            });

    /**
     * 그룹 선택화면에서 선택된 그룹ID 정보를 확인
     */
    ActivityResultLauncher<Intent> launcher_group_id = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        LogHelper.d(TAG, "onActivityResult launcher_group_id");
                        // The picker returns the chosen group IDs as one string, which replaces
                        // groups outright, including with null or empty when the extra is absent
                        // or blank.
                        String groupIDs = result.getData().getStringExtra("groupIDs");
                        mSaveContactsInfo.groups = groupIDs;
                        // The server group list is fetched again so setGroupName can turn the new
                        // IDs into names and refresh splitGroupIDs.
                        requestGroupList();
                    }
                }
            });

    //액션바 뒤로가기 이외 백키 처리 콜백 이벤트 처리
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Both origins close the screen with no result set, so the caller receives
            // RESULT_CANCELED and nothing is saved.
            if (isFromCallScreen) {
                finish();
            } else {
                finish();
            }
        }
    };

    /**
     * 개인/공통 타입을 선택하는 클릭 이벤트
     */
    View.OnClickListener radioPriPubClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            priRadioBtn.setBackgroundResource(R.drawable.ic_radio_unchecked_24);
            pubRadioBtn.setBackgroundResource(R.drawable.ic_radio_unchecked_24);
            // Defaults to PRI when the clicked view is neither wrapper.
            String selType = "PRI";
            if (view.getId() == R.id.priWrap) {
                priRadioBtn.setBackgroundResource(R.drawable.ic_radio_checked_24);
            } else if (view.getId() == R.id.pubWrap) {
                pubRadioBtn.setBackgroundResource(R.drawable.ic_radio_checked_24);
                selType = "PUB";
            }
            mSaveContactsInfo.types = selType;
            // Groups are cleared on every click, even when the same type is clicked again, because
            // the group picker is launched with the current type and earlier choices may not apply
            // to the other type.
            groupText.setText(R.string.contact_no_group);
            mSaveContactsInfo.groups = "";
            splitGroupIDs = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        //액션바 백키 이외의 화면 종료 콜백
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        setContentView(R.layout.activity_input_contact);
        Intent intent = getIntent();
        // A missing mode ends the screen before any view is looked up.
        mCurrentMode = intent.getIntExtra(PARMAS_MODE, -1);
        if (mCurrentMode == -1) {
            LogHelper.d(TAG, "onCreate error mode");
            finish();
            return;
        } else if (mCurrentMode == MODE_INPUT) {
            mDefaultInputType = intent.hasExtra("inputType") ? intent.getStringExtra("inputType") : "PRI";
        }
        String fromValue = intent.getStringExtra("from");
        // TextUtils.equals handles a null "from" extra, which leaves isFromCallScreen false.
        if (TextUtils.equals(fromValue, "callScreen")) {
            isFromCallScreen = true;
        }

        //true 이면 회사, 협회 연락처 타입 선택을 숨긴다.
        hidePubContct = CommUtil.isNormalLoginUser(this);
        // Must exist before getIntentValue, which writes customer_key into it; initComponentValue
        // may later replace it with a clone.
        mSaveContactsInfo = new ContactsInfo();
        tempFileUri = null;
        // Order matters: setComponent must bind the views before setEvent attaches listeners and
        // before initComponentValue fills them, and getIntentValue must set mParamContactInfo
        // before initComponentValue decides between edit and new-input filling.
        setInputTitle();
        getIntentValue(intent);
        setComponent();
        setEvent();
        initComponentValue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the save item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.contact_insert_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            LogHelper.d(TAG, "onOptionsItemSelected = menu_save");
            // A failed check has already shown an alert and focused the faulty field, so nothing
            // else happens here.
            if (checkValidation()) { //값 유효성 체크
                LogHelper.d(TAG, "all value ok.. = " + mSaveContactsInfo.types);
                //만약 기존의 프라이머리 번호가 없다면 primary number 를 선택하도록 한다.
                if (!isFindOldPrimaryNumber) {
                    showSelectDefaultNumberPopup();
                } else {
                    firstAactionSaveContact();
                }
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen without saving.
            finish();
        }
        return true;
    }

    private void firstAactionSaveContact() {
        //Public type 이면 권한 공지를 한번 더 띄워 본다.
        if (mSaveContactsInfo.types.equals("PUB")) {
            new AlertDialog.Builder(ContactInputManualActivity.this, R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.contact_confirm_save_contact_in_union)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    saveContactInfo();
                                }
                            })
                    .setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancelling only closes the dialog; the form stays as it was and
                                // can be saved again.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    ).show();
        } else if (mSaveContactsInfo.types.equals("PRI")) {
            saveContactInfo();
        }
    }

    /**
     * 전화번호를 하나를 추가하면 primary 번호를 선택하기 위해서
     * 기존 추가한 전화번호 리스트를 메뉴팝업에 보여준다.
     */
    private void showSelectDefaultNumberPopup() {
        // menuList and subTitleList are filled in step, so a list position picks both a number and
        // its type label.
        final ArrayList<String> menuList = new ArrayList();
        final ArrayList<String> subTitleList = new ArrayList();
        for (int i = 0; i < addNumberLayout.getChildCount(); i++) {
            LinearLayout numbeView = (LinearLayout) addNumberLayout.getChildAt(i);
            Spinner numberTypeSpiner = numbeView.findViewById(R.id.numberTypeSpiner);
            int selectNumberType = numberTypeSpiner.getSelectedItemPosition();
            EditText inputNumber = numbeView.findViewById(R.id.inputNumber);
            String number = inputNumber.getText().toString().trim();
            // Uses the same cleanup and empty-row skip as checkValidation, so the numbers listed
            // match those just stored in mSaveContactsInfo.
            number = CommUtil.removeExtraStringInPhoneNumber(number);
            if (number == null || number.isEmpty()) {
                continue;
            }
            // Example: rows mobile "A", work "", home "B" give menuList [A, B] and subtitles
            // [mobile label, home label]; picking position 1 makes B the primary with the HOME
            // type.
            menuList.add(number);
            if (selectNumberType == CONTACT_NUMBER_TYPES.MOBILE.getValue()) {
                subTitleList.add(getString(R.string.contact_represent_mobile_number));
            } else if (selectNumberType == CONTACT_NUMBER_TYPES.WORK.getValue()) {
                subTitleList.add(getString(R.string.contact_represent_work_number));
            } else if (selectNumberType == CONTACT_NUMBER_TYPES.HOME.getValue()) {
                subTitleList.add(getString(R.string.contact_represent_home_number));
            } else if (selectNumberType == CONTACT_NUMBER_TYPES.FAX.getValue()) {
                subTitleList.add(getString(R.string.contact_fax_number));
            } else if (selectNumberType == CONTACT_NUMBER_TYPES.OTHER.getValue()) {
                subTitleList.add(getString(R.string.contact_represent_etc_number));
            } else {
                LogHelper.e(TAG, "abnormal contact input type....");
            }
        }

        final View custom_menu_list = getLayoutInflater().inflate(R.layout.select_choice_menu_list, null);
        TextView menuDescTxt = custom_menu_list.findViewById(R.id.menuDescTxt);
        menuDescTxt.setText(R.string.contact_select_default_number);
        ListView choiceList = custom_menu_list.findViewById(R.id.selectChoiceList);
        SelectChoiceListAdapter selectChoiceListAdapter = new SelectChoiceListAdapter(ContactInputManualActivity.this, menuList, 0);
        selectChoiceListAdapter.setSubTitleList(subTitleList);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ContactInputManualActivity.this, R.style.AlertDialogeTheme);
        alertBuilder.setTitle(R.string.contact_select_default_number_title);
        // Not cancelable, so back or an outside tap cannot dismiss it; the save continues only
        // once a number is picked.
        alertBuilder.setCancelable(false);
        alertBuilder.setView(custom_menu_list);
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        choiceList.setAdapter(selectChoiceListAdapter);
        choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The type is recovered by matching the subtitle string back to its label; a
                // subtitle that matches no label falls back to MOBILE.
                String selectNumberType = CONTACT_NUMBER_TYPES.MOBILE.getType();
                String subTitle = subTitleList.get(position);
                if (getString(R.string.contact_represent_mobile_number).equals(subTitle)) {
                    selectNumberType = CONTACT_NUMBER_TYPES.MOBILE.getType();
                } else if (getString(R.string.contact_represent_work_number).equals(subTitle)) {
                    selectNumberType = CONTACT_NUMBER_TYPES.WORK.getType();
                } else if (getString(R.string.contact_represent_home_number).equals(subTitle)) {
                    selectNumberType = CONTACT_NUMBER_TYPES.HOME.getType();
                } else if (getString(R.string.contact_fax_number).equals(subTitle)) {
                    selectNumberType = CONTACT_NUMBER_TYPES.FAX.getType();
                } else if (getString(R.string.contact_represent_etc_number).equals(subTitle)) {
                    selectNumberType = CONTACT_NUMBER_TYPES.OTHER.getType();
                }
                mSaveContactsInfo.primary_number_type = selectNumberType;
                mSaveContactsInfo.primary_number = menuList.get(position);
                // Marks the chosen number as main in mSaveContactsInfo's number lists before the
                // request builds its "main_num" flags.
                ContactUtil.setPrimaryNumber(mSaveContactsInfo, mSaveContactsInfo.primary_number_type, mSaveContactsInfo.primary_number);
                alertDialog.dismiss();
                // Goes on to the PUB confirmation or the direct save exactly as if a primary had
                // been found.
                firstAactionSaveContact();
            }
        });
    }

    /**
     * contact 정보를 서버에 저장을 요청한다.
     */
    private void saveContactInfo() {
        LogHelper.d(TAG, "saveContactInfo");
        //upload image
        boolean isUploadRequest = requestUploadAvatar();
        if (isUploadRequest == false) {
            //업로드할 아바타가 없으면 바로 연락처 저장을 요청한다.
            requestInsertAndUpdateContact();
        }
    }

    private void requestInsertAndUpdateContact() {
        LogHelper.d(TAG, "requestInsertAndUpdateContact");
        // The mode, not whether a contact was passed in, decides between insert and update.
        if (mCurrentMode == MODE_INPUT) {
            requestInsertContact();
        } else {
            requestUpdateContact();
        }
    }

    private void setInputTitle() {
        //액션바 타이틀 설정
        if (mCurrentMode == MODE_INPUT) {
            setTitle(R.string.contact_add_contact);
        } else if (mCurrentMode == MODE_EDIT) {
            setTitle(R.string.contact_edit_contact);
        }
        // Shows the up arrow whose android.R.id.home click closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void getIntentValue(Intent intent) {
        // A passed contact is taken in either mode, so input mode with a ContactsInfo pre-fills
        // the form but still inserts.
        if (intent != null && intent.hasExtra(PARAMS_CONTACTSINFO)) {
            ContactsInfo contactsInfo = intent.getParcelableExtra(PARAMS_CONTACTSINFO);
            if (contactsInfo != null) {
                mParamContactInfo = contactsInfo;
                //Save Manager Key
                mSaveContactsInfo.customer_key = mParamContactInfo.customer_key;
            }
        }
    }

    private void setComponent() {
        // Binds every view used later; setEvent and initComponentValue rely on these being
        // non-null.
        typeWrap = findViewById(R.id.typeWrap);
        priWrap = findViewById(R.id.priWrap);
        pubWrap = findViewById(R.id.pubWrap);
        priRadioBtn = findViewById(R.id.priRadioBtn);
        pubRadioBtn = findViewById(R.id.pubRadioBtn);
        inputName = findViewById(R.id.inputName);
        inputCompanyName = findViewById(R.id.inputCompanyName);
        addNumberLayout = findViewById(R.id.addNumberLayout);
        addInputBtn = findViewById(R.id.addInputBtn);
        numberTitle = findViewById(R.id.numberTitle);
        inputEmail = findViewById(R.id.inputEmail);
        inputAddress = findViewById(R.id.inputAddress);
        inputComment = findViewById(R.id.inputComment);
        groupText = findViewById(R.id.groupText);
        chatPhoto = findViewById(R.id.chatPhoto);
        chatPhotoAvatar = findViewById(R.id.chatPhotoAvatar);
    }

    private void setEvent() {

        //회사, 협회 연락처 숨기기
        if (hidePubContct == true) {
            // INVISIBLE keeps the layout space of the type row, whereas GONE would let the fields
            // below move up.
            typeWrap.setVisibility(View.INVISIBLE);
        }
        priWrap.setOnClickListener(radioPriPubClick);
        pubWrap.setOnClickListener(radioPriPubClick);

        priWrap.requestFocus();
        groupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "groupText onClick");
                Intent intent = new Intent(ContactInputManualActivity.this, ContactSelectGroupActivity.class);
                // The picker is given the current group IDs and type so it can show the existing
                // selection for that type.
                intent.putExtra("groupIDs", mSaveContactsInfo.groups);
                intent.putExtra("types", mSaveContactsInfo.types);
                launcher_group_id.launch(intent);
            }
        });

        chatPhoto.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View view) {
                // From Android Q the menu opens directly; on older versions WRITE_EXTERNAL_STORAGE
                // must be granted first, and a denial only logs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    choiceDisplayMenu();
                } else {
                    String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    PermissionListener permissionlistener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            choiceDisplayMenu();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                        }
                    };
                    CommUtil.permissionCheck(ContactInputManualActivity.this, permissionlistener, null, writePermission);
                }
            }
        });

        // The avatar image itself opens the same menu, with the same permission rule, once a
        // picture is shown over the chatPhoto area.
        chatPhotoAvatar.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    choiceDisplayMenu();
                } else {
                    String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    PermissionListener permissionlistener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            choiceDisplayMenu();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                        }
                    };
                    CommUtil.permissionCheck(ContactInputManualActivity.this, permissionlistener, null, writePermission);
                }
            }
        });

        addInputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // A new row starts with the MOBILE type and an empty number, and its field takes
                // focus so the user can type at once.
                View number_input_layout = createInputLayout(CONTACT_NUMBER_TYPES.MOBILE.getValue(), "");
                addNumberLayout.addView(number_input_layout, params);
                EditText inputNumber = number_input_layout.findViewById(R.id.inputNumber);
                inputNumber.requestFocus();
            }
        });
    }

    private void choiceDisplayMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
        builder.setCancelable(true);
        builder.setTitle(R.string.sign_up_select_photo);
        builder.setItems(R.array.avatar_select_menu, new DialogInterface.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogHelper.d(TAG, "choiceDisplayMenu = " + which);
                // Positions 0, 1 and 2 follow the entry order of R.array.avatar_select_menu:
                // album, camera and default image.
                if (which == 0) {
                    //album
                    Intent albumIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    albumIntent.setType("image/*");

                    // 카테고리에 OPENABLE 값을 주고 Intent를 하면, 선택 가능한 항목들이 제한됨.
                    albumIntent.addCategory(Intent.CATEGORY_OPENABLE);

                    //uri 읽기 권한 사용
                    albumIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //이미지 선택완료 시 Activity:ResultLauncher onActivityResult 로 결과 값이 전달 됨.
                    launcher_photo_for_avatar.launch(albumIntent);
                } else if (which == 1) {
                    //camera
                    String cameraPermission = Manifest.permission.CAMERA;
                    PermissionListener permissionlistener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // A new temp URI is created for each capture, and it replaces any
                            // earlier selection as the image to upload only once the capture succeeds.
                            pendingCameraUri = ChatUtils.makeTempPhotoURI(ContactInputManualActivity.this);
                            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
                            // Lets the camera app access the content uri that it is given as
                            // EXTRA_OUTPUT.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            // launch throws when no activity handles the capture intent; the toast
                            // reports it, and tempFileUri keeps its earlier value.
                            try {
                                launcher_picture_for_avatar.launch(takePicture);
                            } catch (Exception e) {
                                Toast.makeText(ContactInputManualActivity.this, R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                        }
                    };
                    CommUtil.permissionCheck(ContactInputManualActivity.this, permissionlistener, getString(R.string.permission_camera), cameraPermission);
                } else if (which == 2) {
                    //default image
                    tempFileUri = null;
                    mSaveContactsInfo.avatar_url = "";
                    displayAvatarImage("");
                }
            }
        });
        // Cancelable, so dismissing the list leaves the avatar as it was.
        AlertDialog dialogue = builder.create();
        dialogue.show();
    }

    /**
     * crop 전환을 요청 함
     *
     * @param imageUri crop 이미지 전환을 요청할 uri
     * @return crop 전환 성공 여부
     */
    private boolean performCrop(Uri imageUri) {
        // launch throws ActivityNotFoundException when no app handles the crop action, which is
        // the only case that returns false.
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(imageUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("noFaceDetection", true);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
            //retrieve data on return
            cropIntent.putExtra("output", imageUri);

            // Grants read and write on the content uri so the crop app can read the image and
            // overwrite it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            //start the activity - we handle returning in onActivityResult
            launcher_crop_avatar.launch(cropIntent);
        } catch (ActivityNotFoundException anfe) {
            //display an error message
            LogHelper.e(TAG, "Error performCrop this device do not support the the crop action");
            return false;
        }
        LogHelper.d(TAG, "performCrop true");
        return true;
    }

    /**
     * 프로필 이미지 뷰어를 보여준다.
     *
     * @param avatarUri 전환된 이미지 Uri 객체.
     */
    private void displayAvatarImage(Uri avatarUri) {
        // Shows a local image; disk and memory caches are skipped because the crop writes new
        // content under the same uri, and a cached entry would show the old picture.
        LogHelper.d(TAG, "displayAvatarImage uri = " + avatarUri.toString());
        chatPhotoAvatar.setVisibility(View.VISIBLE);
        Glide.with(this).load(avatarUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(chatPhotoAvatar);
    }

    /**
     * 빈 path 이면 chatPhotoAvatar 뷰를 hide 한다.
     *
     * @param path server thumb image relative path
     */
    private void displayAvatarImage(String path) {
        // Null or empty means no avatar, so the view is hidden instead of loading.
        if (path == null || path.isEmpty() == true) {
            LogHelper.d(TAG, "displayAvatarImage NONE");
            chatPhotoAvatar.setVisibility(View.GONE);
            return;
        }
        LogHelper.d(TAG, "displayAvatarImage path = " + path);
        chatPhotoAvatar.setVisibility(View.VISIBLE);
        // The stored server path is turned into a full thumbnail URL by ChatUtils.
        String imageUrl = ChatUtils.convertThumbFullPath(path);
        Glide.with(this).load(imageUrl)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failed load hides the view; returning false lets Glide carry on with
                        // its usual failure handling.
                        chatPhotoAvatar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .skipMemoryCache(true)
                .into(chatPhotoAvatar);
    }

    /**
     * 업로드 이미지 uri 가 없으면 업로드 요청하지 않는다.
     *
     * @return boolean
     */
    private boolean requestUploadAvatar() {
        LogHelper.d(TAG, "requestUploadAvatar");
        // Returning false tells saveContactInfo to send the contact request itself, with the
        // existing avatar_url.
        if (tempFileUri == null) {
            LogHelper.e(TAG, "tempFileUri is null");
            return false;
        }
        // The non-cancelable progress dialog covers the upload and is closed in the callback
        // whether the upload succeeds or fails.
        showSaveProgress();
        AsyncAvatarImageUploadTask asyncAvatarUploadTask = new AsyncAvatarImageUploadTask(ContactInputManualActivity.this, tempFileUri, chatPhotoAvatar);
        asyncAvatarUploadTask.setUICallback(new AsyncAvatarImageUploadTask.AvatarUploadInterface() {
            @Override
            public void notifyUploadResult(boolean success, int errCode, String path) {
                // The result is moved onto the UI thread before touching views, toasts or the save
                // flow.
                ContactInputManualActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success == true) {
                            LogHelper.d(TAG, "requestUploadAvatar notifyUploadResult " + path);
                            // The server path is stored before the contact request, so the insert
                            // or update carries the new avatar. tempFileUri is not cleared, so a
                            // later retry uploads the image again.
                            mSaveContactsInfo.avatar_url = path;
                            requestInsertAndUpdateContact(); //완료 저장
                        } else {
                            // On failure no contact request is sent, and the form stays open to be
                            // saved again.
                            Toast.makeText(ContactInputManualActivity.this, R.string.contact_avatar_upload_failed, Toast.LENGTH_SHORT).show();
                            LogHelper.d(TAG, "requestUploadAvatar notifyUploadResult fail = " + errCode);
                        }
                        hideSaveProgress();
                    }
                });
            }
        });
        // Returns at once; the save goes on when notifyUploadResult arrives.
        asyncAvatarUploadTask.execute();
        return true;
    }

    private void initComponentValue() {

        if (mParamContactInfo != null) {

            LogHelper.d(TAG, "initComponentValue use mParamContactInfo");
            try {
                // The form works on a clone, while buildPhoneNumberLayout still reads its rows
                // from mParamContactInfo.
                mSaveContactsInfo = (ContactsInfo) mParamContactInfo.clone();
            } catch (CloneNotSupportedException ce) {
                LogHelper.e(TAG, "CloneNotSupportedException " + ce.getMessage());
            }

            // An empty type defaults to PRI but leaves the radios as the layout drew them;
            // otherwise any value other than "PRI" (case ignored) checks the PUB radio.
            if (mParamContactInfo.types.isEmpty()) {
                mSaveContactsInfo.types = "PRI";
            } else {
                priRadioBtn.setBackgroundResource(R.drawable.ic_radio_unchecked_24);
                pubRadioBtn.setBackgroundResource(R.drawable.ic_radio_unchecked_24);
                if (mSaveContactsInfo.types.equalsIgnoreCase("PRI")) {
                    priRadioBtn.setBackgroundResource(R.drawable.ic_radio_checked_24);
                } else {
                    pubRadioBtn.setBackgroundResource(R.drawable.ic_radio_checked_24);
                }
            }
            // Loads the saved server avatar path; an empty path hides the avatar view.
            displayAvatarImage(mSaveContactsInfo.avatar_url);
            inputName.setText(mSaveContactsInfo.username);
            inputCompanyName.setText(mSaveContactsInfo.company_name);
            inputEmail.setText(mSaveContactsInfo.email);
            inputAddress.setText(mSaveContactsInfo.addr);
            inputComment.setText(mSaveContactsInfo.comments);
        } else {

            // 신규등록일때는 입력할 연락처의 타입을 선택해서 넘어 오게 됨.
            if (mDefaultInputType != null) {
                priRadioBtn.setBackgroundResource(R.drawable.ic_radio_unchecked_24);
                pubRadioBtn.setBackgroundResource(R.drawable.ic_radio_unchecked_24);
                if (mDefaultInputType.equalsIgnoreCase("PRI")) {
                    mSaveContactsInfo.types = "PRI";
                    priRadioBtn.setBackgroundResource(R.drawable.ic_radio_checked_24);
                } else if (mDefaultInputType.equalsIgnoreCase("PUB")) {
                    mSaveContactsInfo.types = "PUB";
                    pubRadioBtn.setBackgroundResource(R.drawable.ic_radio_checked_24);
                }
            } else {
                mSaveContactsInfo.types = "PRI";
            }
            LogHelper.d(TAG, "initComponentValue new input type = " + mSaveContactsInfo.types);
        }
        // Both paths build the number rows and then ask the server for group names.
        buildPhoneNumberLayout();
        requestGroupList();
    }

    /**
     * 수정 모드일때 연락처 전화번호 빌드
     */
    private void buildPhoneNumberLayout() {
        // Clears existing rows so calling this again cannot duplicate them.
        addNumberLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // A new contact starts with a single empty mobile row.
        if (mParamContactInfo == null) { //신규 입력일때 휴대폰 번호 조회 input 즉 기본적으로 하나는 보여지도록..
            View number_input_layout = createInputLayout(CONTACT_NUMBER_TYPES.MOBILE.getValue(), "");
            addNumberLayout.addView(number_input_layout, params);
        } else { //수정상태 일때는 해당 정보 뷰 밴딩한다.

            // Rows are added grouped by type (mobile, work, home, fax, other), not in the order
            // the numbers were entered. For example, two mobile numbers and one fax give three
            // rows, with the fax last. A contact with no numbers gets no rows.
            for (ContactsNumInfo info : mParamContactInfo.number_mobile) {
                View number_input_layout = createInputLayout(CONTACT_NUMBER_TYPES.MOBILE.getValue(), info.nums);
                addNumberLayout.addView(number_input_layout, params);
            }
            for (ContactsNumInfo info : mParamContactInfo.number_work) {
                View number_input_layout = createInputLayout(CONTACT_NUMBER_TYPES.WORK.getValue(), info.nums);
                addNumberLayout.addView(number_input_layout, params);
            }
            for (ContactsNumInfo info : mParamContactInfo.number_home) {
                View number_input_layout = createInputLayout(CONTACT_NUMBER_TYPES.HOME.getValue(), info.nums);
                addNumberLayout.addView(number_input_layout, params);
            }
            for (ContactsNumInfo info : mParamContactInfo.number_fax) {
                View number_input_layout = createInputLayout(CONTACT_NUMBER_TYPES.FAX.getValue(), info.nums);
                addNumberLayout.addView(number_input_layout, params);
            }
            for (ContactsNumInfo info : mParamContactInfo.number_other) {
                View number_input_layout = createInputLayout(CONTACT_NUMBER_TYPES.OTHER.getValue(), info.nums);
                addNumberLayout.addView(number_input_layout, params);
            }
        }
    }

    /**
     * 동적으로 전화번호 입력 뷰를 생성 한다.
     *
     * @param type   공통부분에서 사용하는 typevalue
     * @param number 빈문자열이 올수 있다.
     * @return View
     */
    private View createInputLayout(int type, String number) {
        // Inflated against addNumberLayout for its layout params but not attached, because the
        // caller adds it with its own params.
        LinearLayout contact_input_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.contact_number_input7, addNumberLayout, false);
        Spinner numberTypeSpiner = contact_input_layout.findViewById(R.id.numberTypeSpiner);
        try {
            // The type's value is used as the spinner position, so CONTACT_NUMBER_TYPES values
            // must match the spinner entry order; an exception is ignored and leaves the spinner's
            // default selection.
            numberTypeSpiner.setSelection(type);
        } catch (Exception e) {
        }
        numberTypeSpiner.setVisibility(View.VISIBLE);

        ImageButton deleteNumberBtn = contact_input_layout.findViewById(R.id.deleteNumberBtn);
        // The tag links the delete button to its own row, so one shared listener can remove the
        // right row.
        deleteNumberBtn.setTag(contact_input_layout);
        deleteNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and moves focus to the title before the focused row is
                // removed.
                hideSoftInputKeyboard();
                numberTitle.requestFocus();
                LinearLayout deleteInputLayout = (LinearLayout) v.getTag();
                addNumberLayout.removeView(deleteInputLayout);
            }
        });

        EditText inputNumber = contact_input_layout.findViewById(R.id.inputNumber);
        inputNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The delete button shows only while this row's number field has focus.
                if( hasFocus == true ) {
                    deleteNumberBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteNumberBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
        inputNumber.setText(number);
        return contact_input_layout;
    }

    /**
     * 그룹 명을 조회한다.
     */
    private void requestGroupList() {
        LogHelper.d(TAG, "requestGroupList");

        // The user ID comes from the local database and the company code from shared preferences;
        // both go into the group-list request.
        UserInfo info = DBManager.getInstance(this).selectUserInfo();
        String company = SharedPreferenceManager.getMyCompany(this);

        SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
        params.put("user_id", info.user_id);    //조회 사용자 아이디
        params.put("company", company);   //조회 회사 코드
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        //107 : 그룹 리스트 조회
        AsyncContactServerHttp httpclient = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_GROUP_LIST, params);

        // The callback hands the server's group list to setGroupName, which turns the saved IDs
        // into names.
        httpclient.setRequestGroupListCallback(new AsyncContactServerHttp.GetGroupListInterface() {
            @Override
            public void notifyGroupList(ArrayList<ContactGroupData> list) {
                setGroupName(list);
            }
        });
        //request
        httpclient.execute();
    }

    /**
     * 서버에서 조회한 그룹명을 그룹을 눌렀을때 더 정확하게 보여준다.
     *
     * @param groupDatas 서버에서 조회된 그룹명 정보
     */
    private void setGroupName(ArrayList<ContactGroupData> groupDatas) {
        // Null or empty groups show the "no group" label.
        if (mSaveContactsInfo.groups == null || mSaveContactsInfo.groups.isEmpty()) {
            groupText.setText(R.string.contact_no_group);
        } else {
            splitGroupIDs = ContactUtil.getGroupIDs(mSaveContactsInfo.groups);
            // A null parse result leaves the group label as it was.
            if (splitGroupIDs != null) {
                // When the first ID is the no-group ID, the label shows "no group" whatever IDs
                // follow.
                if (splitGroupIDs.get(0).equalsIgnoreCase(ContactUtil.getNoGroupID()) == true) {
                    groupText.setText(R.string.contact_no_group);
                } else {
                    String groupNames = ContactUtil.getGroupNames(this, groupDatas, splitGroupIDs);
                    groupText.setText(groupNames);
                }

            }
        }
    }

    /**
     * 그룹 아이디 리스트를 , 로 구분된 문자열로 만들어 "groups" 파라메터에 넣는다.
     *
     * @param params 서버에 전달할 파라메터
     */
    private void setGroupValue(SimpleArrayMap<String, String> params) {
        // A null split list, like the no-group ID, sends an empty "groups" value.
        if (splitGroupIDs != null) {
            if (splitGroupIDs.get(0).equalsIgnoreCase(ContactUtil.getNoGroupID()) == true) {
                params.put("groups", "");
            } else {
                try {
                    // ArrayList.toString gives "[a, b]"; cutting the brackets and removing spaces
                    // gives "a,b". Spaces inside an ID are removed too.
                    String groupValue = splitGroupIDs.toString();
                    groupValue = groupValue.substring(1, groupValue.length() - 1).replace(" ", "");
                    LogHelper.d(TAG, "groupValue = " + groupValue);
                    //서버에서는 그룹 아이디를 , 로 구분된 값만을 요구 함.
                    params.put("groups", groupValue);
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error setGroupValue " + e.getMessage());
                }
            }
        } else {
            params.put("groups", "");
        }
    }

    /**
     * 연락처 신규 등록 요청
     */
    private void requestInsertContact() {
        LogHelper.d(TAG, "requestInsertContact");

        //primary number check
        String primary_number_type = mSaveContactsInfo.primary_number_type;
        String primary_number = mSaveContactsInfo.primary_number;

        // An empty primary type or number stops the insert with only a log line and no message to
        // the user.
        if (primary_number_type.isEmpty() || primary_number.isEmpty()) {
            LogHelper.d(TAG, "requestUpdateContact primary_number error");
            return;
        }

        // The acting user's ID and company code travel with the contact, as in the group-list
        // request.
        UserInfo info = DBManager.getInstance(ContactInputManualActivity.this).selectUserInfo();
        String company = SharedPreferenceManager.getMyCompany(this);

        JSONObject params = new JSONObject();
        try {
            params.put("username", mSaveContactsInfo.username);         //입력할 사용자 이름
            params.put("company_name", mSaveContactsInfo.company_name); //입력할 직장 이름
            params.put("main_num", primary_number);         //대표번호
            params.put("num_type", primary_number_type);    //대표타입 mobile,work,home,fax,xxx
            params.put("email", mSaveContactsInfo.email);               //메일주소
            params.put("addr", mSaveContactsInfo.addr);                 //주소
            params.put("comments", mSaveContactsInfo.comments);         //메모
            params.put("types", mSaveContactsInfo.types);               //타입 private or public
            params.put("userid", info.user_id);         //입력 주체 사용자 아이디
            params.put("company", company);   //입력 합사 코드
            //폰연락처 id
            params.put("record_id", mSaveContactsInfo.record_id);
            //그룹정보 가공된 정보
            params.put("groups", mSaveContactsInfo.groups);
            //아바타
            params.put("avatar_url", mSaveContactsInfo.avatar_url);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            //Save Manager Key
            params.put("customer_key", mSaveContactsInfo.customer_key);

            //복수번호 리스트 데이터
            JSONArray nums = new JSONArray();

            //mobile number add
            if (mSaveContactsInfo.number_mobile.size() > 0) {
                // Within the primary's type, only the first number equal to the primary gets "Y";
                // a repeated copy gets "N". Because one type matches, at most one entry in nums is
                // flagged "Y". For example, mobile [A, A] with primary mobile A gives Y then N.
                boolean primary_find_mobile = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_mobile.iterator(); iterator.hasNext(); ) {
                    String mobileNumber = iterator.next().nums;

                    JSONObject phoneNumber = new JSONObject();
                    phoneNumber.put("num", mobileNumber);
                    phoneNumber.put("num_type", CONTACT_NUMBER_TYPES.MOBILE.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.MOBILE.getType()) &&
                            primary_number.equals(mobileNumber) && primary_find_mobile == false) {
                        phoneNumber.put("main_num", "Y");
                        primary_find_mobile = true;
                    } else {
                        phoneNumber.put("main_num", "N");
                    }
                    nums.put(phoneNumber);
                }
            }
            //work number add
            if (mSaveContactsInfo.number_work.size() > 0) {
                boolean primary_find = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_work.iterator(); iterator.hasNext(); ) {
                    String workNumber = iterator.next().nums;

                    JSONObject phoneNumber = new JSONObject();
                    phoneNumber.put("num", workNumber);
                    phoneNumber.put("num_type", CONTACT_NUMBER_TYPES.WORK.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.WORK.getType()) &&
                            primary_number.equals(workNumber) && primary_find == false) {
                        phoneNumber.put("main_num", "Y");
                        primary_find = true;
                    } else {
                        phoneNumber.put("main_num", "N");
                    }
                    nums.put(phoneNumber);
                }
            }
            //home number add
            if (mSaveContactsInfo.number_home.size() > 0) {
                boolean primary_find_home = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_home.iterator(); iterator.hasNext(); ) {
                    String homeNumber = iterator.next().nums;

                    JSONObject phoneNumber = new JSONObject();
                    phoneNumber.put("num", homeNumber);
                    phoneNumber.put("num_type", CONTACT_NUMBER_TYPES.HOME.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.HOME.getType()) &&
                            primary_number.equals(homeNumber) && primary_find_home == false) {
                        phoneNumber.put("main_num", "Y");
                        primary_find_home = true;
                    } else {
                        phoneNumber.put("main_num", "N");
                    }
                    nums.put(phoneNumber);
                }
            }
            //fax number add
            if (mSaveContactsInfo.number_fax.size() > 0) {
                boolean primary_find_fax = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_fax.iterator(); iterator.hasNext(); ) {
                    String faxNumber = iterator.next().nums;

                    JSONObject faxPhoneNumber = new JSONObject();
                    faxPhoneNumber.put("num", faxNumber);
                    faxPhoneNumber.put("num_type", CONTACT_NUMBER_TYPES.FAX.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.FAX.getType()) &&
                            primary_number.equals(faxNumber) && primary_find_fax == false) {
                        faxPhoneNumber.put("main_num", "Y");
                        primary_find_fax = true;
                    } else {
                        faxPhoneNumber.put("main_num", "N");
                    }
                    nums.put(faxPhoneNumber);
                }
            }
            //other number add
            if (mSaveContactsInfo.number_other.size() > 0) {
                boolean primary_find_other = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_other.iterator(); iterator.hasNext(); ) {
                    String otherNumber = iterator.next().nums;

                    JSONObject otherPhoneNumber = new JSONObject();
                    otherPhoneNumber.put("num", otherNumber);
                    otherPhoneNumber.put("num_type", CONTACT_NUMBER_TYPES.OTHER.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.OTHER.getType()) &&
                            primary_number.equals(otherNumber) && primary_find_other == false) {
                        otherPhoneNumber.put("main_num", "Y");
                        primary_find_other = true;
                    } else {
                        otherPhoneNumber.put("main_num", "N");
                    }
                    nums.put(otherPhoneNumber);
                }
            }
            // Entries are ordered mobile, work, home, fax, then other, matching the number lists
            // filled by checkValidation.
            params.put("nums", nums);

        } catch (Exception e) {
            // A JSON error only logs; the request is still sent with whatever was added before the
            // failure.
            LogHelper.e(TAG, "error requestUpdateContact " + e.getMessage());
        }

        //124 : 연락처 추가
        AsyncContactServerHttp httpclient = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_INSERT_NEW, params);

        httpclient.setRequestInsertContactCallback(new AsyncContactServerHttp.InsertContactRequestInterface() {
            @Override
            public void notifyInsertContact(int resultCode) {

                // 200 means the contact was inserted, 402 is reported as a storage failure, and
                // any other code gets the generic failure toast with the form left open.
                if (resultCode == 200) {
                    Toast.makeText(ContactInputManualActivity.this, R.string.contact_toast_add_contact_success, Toast.LENGTH_SHORT).show();

                    //set all contact list
                    ManageAllContactInfo.getInstance(ContactInputManualActivity.this).setNumberToNameHashMap(mSaveContactsInfo);
                    //연락처 추가후 결과값으로 PUBLIC/PRIVATE 을 돌려줌
                    Intent intent = new Intent();
                    // The caller is told whether the new contact is PUB or PRI.
                    intent.putExtra("types", mSaveContactsInfo.types);
                    setResult(RESULT_OK, intent);
                    // From the call screen, the activity waits for the full contact list to reload
                    // before closing.
                    if (isFromCallScreen) {
                        getReforceAllContactList();
                    } else {
                        finish();
                    }

                } else if (resultCode == 402) {
                    Toast.makeText(ContactInputManualActivity.this, R.string.contact_storage_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ContactInputManualActivity.this, R.string.contact_toast_add_contact_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //request
        httpclient.execute();
    }

    /**
     * 전체 연락처 목록을 다시 조회한 뒤 화면을 종료한다.
     */
    public void getReforceAllContactList() {
        // finish runs only when the list callback arrives; until then the screen stays open after
        // the success toast.
        ManageAllContactInfo.getInstance(this).getAllContactList(this, true, new ManageAllContactInfo.ContactListRequestInterface() {
            @Override
            public void notifyContactList(ArrayList<ContactsInfo> allContactList) {
                finish();
            }
        }, "ContactInputManualActivity getReforceAllContactList");
    }

    /**
     * 연락처 업데이트 요청
     */
    private void requestUpdateContact() {
        LogHelper.d(TAG, "requestUpdateContact");

        //primary number check
        String primary_number_type = mSaveContactsInfo.primary_number_type;
        String primary_number = mSaveContactsInfo.primary_number;

        // Same rule as the insert: an empty primary type or number stops the update with only a
        // log line.
        if (primary_number_type.isEmpty() || primary_number.isEmpty()) {
            LogHelper.d(TAG, "requestUpdateContact primary_number error");
            return;
        }

        UserInfo info = DBManager.getInstance(ContactInputManualActivity.this).selectUserInfo();
        String company = SharedPreferenceManager.getMyCompany(this);

        JSONObject params = new JSONObject();
        try {
            // The update differs from the insert request only by this key, which identifies the
            // stored record.
            params.put("idx", mSaveContactsInfo.idx);                   //PK
            params.put("username", mSaveContactsInfo.username);         //입력할 사용자 이름
            params.put("company_name", mSaveContactsInfo.company_name); //입력할 직장 이름
            params.put("main_num", primary_number);         //대표번호
            params.put("num_type", primary_number_type);    //대표타입 mobile,work,home,fax,xxx
            params.put("email", mSaveContactsInfo.email);               //메일주소
            params.put("addr", mSaveContactsInfo.addr);                 //주소
            params.put("comments", mSaveContactsInfo.comments);         //메모
            params.put("types", mSaveContactsInfo.types);               //타입 private or public
            params.put("userid", info.user_id);         //입력 주체 사용자 아이디
            params.put("company", company);   //입력 합사 코드
            //폰연락처 id
            params.put("record_id", mSaveContactsInfo.record_id);
            //그룹정보 가공된 정보
            params.put("groups", mSaveContactsInfo.groups);
            //아바타
            params.put("avatar_url", mSaveContactsInfo.avatar_url);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            params.put("customer_key", mSaveContactsInfo.customer_key);
            //복수번호 리스트 데이터
            JSONArray nums = new JSONArray();

            //mobile number add
            if (mSaveContactsInfo.number_mobile.size() > 0) {
                boolean primary_find_mobile = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_mobile.iterator(); iterator.hasNext(); ) {
                    String mobileNumber = iterator.next().nums;

                    JSONObject phoneNumber = new JSONObject();
                    phoneNumber.put("num", mobileNumber);
                    phoneNumber.put("num_type", CONTACT_NUMBER_TYPES.MOBILE.getType());
                    // Marks only the first matching copy of the primary number as "Y", the same
                    // way as in requestInsertContact.
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.MOBILE.getType()) &&
                            primary_number.equals(mobileNumber) && primary_find_mobile == false) {
                        phoneNumber.put("main_num", "Y");
                        primary_find_mobile = true;
                    } else {
                        phoneNumber.put("main_num", "N");
                    }
                    nums.put(phoneNumber);
                }
            }
            //work number add
            if (mSaveContactsInfo.number_work.size() > 0) {
                boolean primary_find = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_work.iterator(); iterator.hasNext(); ) {
                    String workNumber = iterator.next().nums;

                    JSONObject phoneNumber = new JSONObject();
                    phoneNumber.put("num", workNumber);
                    phoneNumber.put("num_type", CONTACT_NUMBER_TYPES.WORK.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.WORK.getType()) &&
                            primary_number.equals(workNumber) && primary_find == false) {
                        phoneNumber.put("main_num", "Y");
                        primary_find = true;
                    } else {
                        phoneNumber.put("main_num", "N");
                    }
                    nums.put(phoneNumber);
                }
            }
            //home number add
            if (mSaveContactsInfo.number_home.size() > 0) {
                boolean primary_find_home = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_home.iterator(); iterator.hasNext(); ) {
                    String homeNumber = iterator.next().nums;

                    JSONObject phoneNumber = new JSONObject();
                    phoneNumber.put("num", homeNumber);
                    phoneNumber.put("num_type", CONTACT_NUMBER_TYPES.HOME.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.HOME.getType()) &&
                            primary_number.equals(homeNumber) && primary_find_home == false) {
                        phoneNumber.put("main_num", "Y");
                        primary_find_home = true;
                    } else {
                        phoneNumber.put("main_num", "N");
                    }
                    nums.put(phoneNumber);
                }
            }
            //fax number add
            if (mSaveContactsInfo.number_fax.size() > 0) {
                boolean primary_find_fax = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_fax.iterator(); iterator.hasNext(); ) {
                    String faxNumber = iterator.next().nums;

                    JSONObject faxPhoneNumber = new JSONObject();
                    faxPhoneNumber.put("num", faxNumber);
                    faxPhoneNumber.put("num_type", CONTACT_NUMBER_TYPES.FAX.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.FAX.getType()) &&
                            primary_number.equals(faxNumber) && primary_find_fax == false) {
                        faxPhoneNumber.put("main_num", "Y");
                        primary_find_fax = true;
                    } else {
                        faxPhoneNumber.put("main_num", "N");
                    }
                    nums.put(faxPhoneNumber);
                }
            }
            //other number add
            if (mSaveContactsInfo.number_other.size() > 0) {
                boolean primary_find_other = false;
                for (Iterator<ContactsNumInfo> iterator = mSaveContactsInfo.number_other.iterator(); iterator.hasNext(); ) {
                    String otherNumber = iterator.next().nums;

                    JSONObject otherPhoneNumber = new JSONObject();
                    otherPhoneNumber.put("num", otherNumber);
                    otherPhoneNumber.put("num_type", CONTACT_NUMBER_TYPES.OTHER.getType());
                    if (primary_number_type.equals(CONTACT_NUMBER_TYPES.OTHER.getType()) &&
                            primary_number.equals(otherNumber) && primary_find_other == false) {
                        otherPhoneNumber.put("main_num", "Y");
                        primary_find_other = true;
                    } else {
                        otherPhoneNumber.put("main_num", "N");
                    }
                    nums.put(otherPhoneNumber);
                }
            }
            params.put("nums", nums);

        } catch (Exception e) {
            // A JSON error only logs; the request is still sent with the fields added so far.
            LogHelper.e(TAG, "error requestUpdateContact " + e.getMessage());
        }

        //123 : 연락처 수정
        AsyncContactServerHttp httpclient = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_UPDATE_NEW, params);

        httpclient.setRequestUpdateContactCallback(new AsyncContactServerHttp.UpdateContactRequestInterface() {
            @Override
            public void notifyUpdateContact(boolean isResult) {

                // The update callback gives a boolean rather than an HTTP code, so every failure
                // shares one toast.
                if (isResult == true) {
                    Toast.makeText(ContactInputManualActivity.this, R.string.contact_toast_update_contact_success, Toast.LENGTH_SHORT).show();
                    //set all contact list
                    ManageAllContactInfo.getInstance(ContactInputManualActivity.this).setNumberToNameHashMap(mSaveContactsInfo);
                    //연락처 수정후 결과값으로 PUBLIC/PRIVATE 을 돌려줌
                    Intent intent = new Intent();
                    intent.putExtra("types", mSaveContactsInfo.types);
                    // The edited contact is returned to the caller along with its type, and the
                    // screen closes even when opened from the call screen.
                    intent.putExtra(PARAMS_CONTACTSINFO, mSaveContactsInfo);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(ContactInputManualActivity.this, R.string.contact_toast_update_contact_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //request
        httpclient.execute();
    }

    private void hideSoftInputKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the currently focused view's window token to close the keyboard.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * 연락처 등록시 입력값에 대한 유효성 체크
     *
     * @return 성공 true
     */
    private boolean checkValidation() {
        LogHelper.d(TAG, "checkValidation");
        // Reset on every save attempt so a match from an earlier attempt cannot skip the
        // primary-number popup.
        isFindOldPrimaryNumber = false;

        if (mSaveContactsInfo.types.isEmpty()) {
            // An empty type falls back to PRI before the request is built.
            mSaveContactsInfo.types = "PRI"; //미활성된 radio 버톤 OR 공통에서 호출한 경우
        }
        LogHelper.d(TAG, "mSaveContactsInfo.types = " + mSaveContactsInfo.types);

        //입력값 체크하기
        String inputNameStr = inputName.getText().toString().trim();
        // A name is required, while the company name may be empty. Fields already copied stay in
        // mSaveContactsInfo even when a later check fails.
        if (inputNameStr.isEmpty()) {
            showAlertMessage(inputName, getString(R.string.contact_alert_dialog_input_name));
            return false;
        }
        mSaveContactsInfo.username = inputNameStr;

        String companyNameStr = inputCompanyName.getText().toString().trim();
        mSaveContactsInfo.company_name = companyNameStr;

        // Having no rows at all fails here; rows that exist but are all blank fail at
        // checkAllNumberEmpty below.
        if (addNumberLayout.getChildCount() == 0) {
            showAlertMessage(numberTitle, getString(R.string.sign_up_contact_empty));
            return false;
        }

        //기존의 값을 다 정리한다.
        mSaveContactsInfo.number_mobile.clear();
        mSaveContactsInfo.number_work.clear();
        mSaveContactsInfo.number_home.clear();
        mSaveContactsInfo.number_fax.clear();
        mSaveContactsInfo.number_other.clear();
        for (int i = 0; i < addNumberLayout.getChildCount(); i++) {

            LinearLayout numbeView = (LinearLayout) addNumberLayout.getChildAt(i);
            Spinner numberTypeSpiner = numbeView.findViewById(R.id.numberTypeSpiner);
            int checkSelectIndex = numberTypeSpiner.getSelectedItemPosition();
            EditText inputNumber = numbeView.findViewById(R.id.inputNumber);
            String number = inputNumber.getText().toString().trim();
            //remove extra string
            number = CommUtil.removeExtraStringInPhoneNumber(number);
            if (number == null || number.isEmpty()) {
                continue;
            }

            ContactsNumInfo contactsNumInfo = new ContactsNumInfo();
            // The "N" starting value is replaced by a type in every branch; an unknown spinner
            // position sets "" instead, which cannot match the primary type.
            String contactsType = "N"; //for primary number
            contactsNumInfo.main_num = contactsType; //기본 메인번호 아님

            if (checkSelectIndex == CONTACT_NUMBER_TYPES.MOBILE.getValue()) {
                contactsNumInfo.nums = number;
                contactsNumInfo.num_type = CONTACT_NUMBER_TYPES.MOBILE.getType();
                mSaveContactsInfo.number_mobile.add(contactsNumInfo);
                contactsType = CONTACT_NUMBER_TYPES.MOBILE.getType();
            } else if (checkSelectIndex == CONTACT_NUMBER_TYPES.WORK.getValue()) {
                contactsNumInfo.nums = number;
                contactsNumInfo.num_type = CONTACT_NUMBER_TYPES.WORK.getType();
                mSaveContactsInfo.number_work.add(contactsNumInfo);
                contactsType = CONTACT_NUMBER_TYPES.WORK.getType();
            } else if (checkSelectIndex == CONTACT_NUMBER_TYPES.HOME.getValue()) {
                contactsNumInfo.nums = number;
                contactsNumInfo.num_type = CONTACT_NUMBER_TYPES.HOME.getType();
                mSaveContactsInfo.number_home.add(contactsNumInfo);
                contactsType = CONTACT_NUMBER_TYPES.HOME.getType();
            } else if (checkSelectIndex == CONTACT_NUMBER_TYPES.FAX.getValue()) {
                contactsNumInfo.nums = number;
                contactsNumInfo.num_type = CONTACT_NUMBER_TYPES.FAX.getType();
                mSaveContactsInfo.number_fax.add(contactsNumInfo);
                contactsType = CONTACT_NUMBER_TYPES.FAX.getType();
            } else if (checkSelectIndex == CONTACT_NUMBER_TYPES.OTHER.getValue()) {
                contactsNumInfo.nums = number;
                contactsNumInfo.num_type = CONTACT_NUMBER_TYPES.OTHER.getType();
                mSaveContactsInfo.number_other.add(contactsNumInfo);
                contactsType = CONTACT_NUMBER_TYPES.OTHER.getType();
            } else {
                LogHelper.e(TAG, "abnormal contact input type....");
                contactsType = "";
            }

            // Example: stored primary mobile "A" with rows mobile "A" and work "B" sets the flag
            // and skips the popup; if "A" was edited to "C", no row matches and the popup asks for
            // a new primary.
            String oldSavedNumber = mSaveContactsInfo.primary_number; //OLD SAVED NUMBER
            //primary number 체크
            if (mSaveContactsInfo.primary_number_type.equals(contactsType) && oldSavedNumber.equals(number)) {
                isFindOldPrimaryNumber = true;
                ContactUtil.setPrimaryNumber(mSaveContactsInfo, mSaveContactsInfo.primary_number_type, mSaveContactsInfo.primary_number);
            }
        }

        // Covers rows that exist but all hold blank numbers after cleanup.
        if (ContactUtil.checkAllNumberEmpty(mSaveContactsInfo)) {
            showAlertMessage(numberTitle, getString(R.string.sign_up_contact_empty));
            return false;
        }

        //집계모든 타입카운트 1일경우 oldprimarnumber 만들어줌,
        if (ContactUtil.totalNumberCntInContact(mSaveContactsInfo) == 1) {
            isFindOldPrimaryNumber = true;
            ContactUtil.setPrimaryNumber(mSaveContactsInfo);
        }

        String emailStr = inputEmail.getText().toString().trim();
        // Email is optional; it is checked only when something was typed.
        if (emailStr.length() > 0) {
            if (CommUtil.isEmailValid(emailStr) == false) {
                showAlertMessage(inputEmail, getString(R.string.contact_alert_dialog_error_email_format));
                return false;
            }
        }
        mSaveContactsInfo.email = emailStr;
        LogHelper.d(TAG, "email = " + mSaveContactsInfo.email);

        String addressStr = inputAddress.getText().toString().trim();
        mSaveContactsInfo.addr = addressStr;
        LogHelper.d(TAG, "address = " + mSaveContactsInfo.addr);

        String comentsStr = inputComment.getText().toString().trim();
        // Address and comments are stored as trimmed text with no format check.
        mSaveContactsInfo.comments = comentsStr;
        LogHelper.d(TAG, "memo = " + mSaveContactsInfo.comments);
        return true;
    }

    /**
     * 얼럿메세지 차이얼로그
     *
     * @param view    입력값 포컸싱 할 뷰객체
     * @param message 얼럿 메세지
     */
    private void showAlertMessage(View view, String message) {
        // Both confirming and cancelling move focus to the faulty field so the user can correct
        // it.
        new AlertDialog.Builder(ContactInputManualActivity.this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(message)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                view.requestFocus();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        view.requestFocus();
                    }
                })
                .show();
    }

    private void showSaveProgress() {
        if (asyncDialog != null) {
            asyncDialog.dismiss();
            asyncDialog = null;
        }
        asyncDialog = new ProgressDialog(ContactInputManualActivity.this);
        // Not cancelable, so the user cannot dismiss it while the upload runs.
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(getString(R.string.common_saving));
        asyncDialog.show();
    }

    private void hideSaveProgress() {
        // Safe to call when no dialog is showing, because it checks for null first.
        if (asyncDialog != null) {
            asyncDialog.dismiss();
            asyncDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Only logs; the progress dialog and pending requests are not cleaned up here.
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
