/*
 * Shows one contact passed in as a Parcelable intent extra and lets the user act on it: call, text
 * or video call the primary number, email, toggle favorite, choose a default number, edit or
 * delete. onCreate reads the contact and compares its owner id with the signed-in user's to decide
 * whether editing is allowed. setComponent, setEvent and initComponentValue then bind the views,
 * attach listeners and fill them in, and initComponentValue also asks the server for group names.
 * Each server call goes through AsyncContactServerHttp with a callback that updates
 * mViewContactInfo and the affected views, and each change it applies sets isModify. When the
 * screen closes by back or the home arrow, isModify decides whether the caller gets RESULT_OK in
 * edit mode with the updated contact; a successful delete returns delete mode, and any other exit
 * leaves RESULT_CANCELED.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDetailViewActivity extends BaseAppCompatActivity {
    private static final String TAG = ContactDetailViewActivity.class.getSimpleName();

    /**
     * Intent extra key under which the caller passes the ContactsInfo to show; onCreate finishes
     * at once if it is missing.
     */
    public static final String PARAMS_CONTACT = "selectedContact";
    /**
     * Result extra key: RETURN_MODE_EDIT is set when the activity closes after a change, and
     * RETURN_MODE_DELETE after a successful server delete.
     */
    public static final String RETURN_MODE = "returnMode";
    public static final String RETURN_MODE_EDIT = "edit";
    public static final String RETURN_MODE_DELETE = "delete";

    /**
     * Filled by Glide from avatar_url; an empty url leaves whatever image the view already has.
     */
    private CircleImageView chatPhotoAvatar;

    /**
     * Its background tint, set by updateFavoriteIcon, is the only on-screen sign of the favorite
     * state.
     */
    private ImageView favoriteBtn;

    /**
     * Shows the private or public label; it is made INVISIBLE rather than GONE when hidePubContct
     * is true, so its space stays.
     */
    private TextView typeWrap;

    /**
     * Top summary of the primary number, formatted with CommUtil; refreshed after a default-number
     * change succeeds.
     */
    private TextView primaryNumber;
    private TextView inputName;
    private TextView inputCompanyName;
    /**
     * Holds one inflated row per phone number; buildPhoneNumberLayout clears and refills it.
     */
    private LinearLayout numberLayout;
    private TextView inputEmail;
    private TextView inputAddress;

    private TextView inputComment;

    private TextView groupText;

    /**
     * The contact on screen; it is changed in place by the favorite and default-number requests,
     * replaced whole when the edit screen returns, and handed back to the caller in the edit
     * result.
     */
    private ContactsInfo mViewContactInfo;

    /**
     * Action rows that always act on mViewContactInfo.primary_number as read at click time.
     */
    private RelativeLayout sendCallRepNum;
    private RelativeLayout sendSmsRepNum;
    private RelativeLayout sendVideoCallRepNum;

    /**
     * Set to true by every change this screen applies; read on back and home to decide whether to
     * return an edit result.
     */
    private boolean isModify = false;

    /**
     * Starts true and becomes false in onCreate when the contact's userid differs from the
     * signed-in user, which hides edit and delete and skips the long-click handlers on number
     * rows.
     */
    boolean isMyContact = true;

    /**
     * Group ids parsed by setGroupName; stays null until the group-list callback runs, and
     * setGroupValue treats null as no groups.
     */
    private ArrayList<String> splitGroupIDs;

    /**
     * Holds CommUtil.isNormalLoginUser; when true the public/private label is hidden.
     */
    private boolean hidePubContct = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate ContactDetailViewActivity");

        // Routes the system back gesture through onBackPressedCallback so the edit result can be
        // set before finishing.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        setContentView(R.layout.activity_contact_detail_view);

        // Default result, so leaving without any change reports cancel; later setResult calls
        // replace it.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        mViewContactInfo = intent.getParcelableExtra(PARAMS_CONTACT);
        // Finishing and returning here is needed because setComponent dereferences
        // mViewContactInfo without a null check.
        if (mViewContactInfo == null) {
            LogHelper.d(TAG, "Error no ContactsInfo");
            finish();
            return;
        }

        DBManager dbManager = DBManager.getInstance(this);
        UserInfo userinfo = dbManager.selectUserInfo();
        // Case-insensitive id comparison; selectUserInfo is expected to return a non-null user
        // here.
        if (!userinfo.user_id.equalsIgnoreCase(mViewContactInfo.userid)) {
            isMyContact = false;
            LogHelper.d(TAG, "Others Contact");
        }

        hidePubContct = CommUtil.isNormalLoginUser(this);

        setTitle(R.string.action_mainmenu_contact);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setComponent must run first because setEvent and initComponentValue use the view fields
        // it assigns.
        setComponent();
        setEvent();
        initComponentValue();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so edit and delete stay hidden for a contact owned
        // by someone else.
        if (!isMyContact) {
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // Inflation happens here, and the same owner check follows because menu items only exist
        // after this call.
        menuInflater.inflate(R.menu.contact_view_menu, menu);

        if (!isMyContact) {
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);
        }

        // Returning true lets the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: // 뒤로 가기 버튼
                // The home arrow does the same as back: an edit result only when something
                // changed, otherwise the RESULT_CANCELED from onCreate stands.
                if (isModify) {
                    LogHelper.d(TAG, "home isModify true");
                    Intent intent = new Intent();
                    intent.putExtra(RETURN_MODE, RETURN_MODE_EDIT);
                    intent.putExtra("ContactsInfo", mViewContactInfo);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                return true;
            case R.id.menu_edit :
                requestModifyContact();
                return true;
            case R.id.menu_delete :
                // Delete asks first; only the positive button sends the request with the contact's
                // idx, and the negative button just lets the dialog close.
                new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                        .setTitle(R.string.common_confirm)
                        .setMessage(R.string.contact_alert_dialog_delete_contact)
                        .setIcon(R.drawable.ic_alram_yellow_36)
                        .setCancelable(true)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestDeleteContact(mViewContactInfo.idx);
                            }
                        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                return true;
            default: {
                // Any other item falls through to the base activity handling.
                return super.onOptionsItemSelected(item);
            }
        }

    }

    /**
     * Binds the views and attaches the listeners for the primary-number actions; it relies on
     * mViewContactInfo already being set by onCreate.
     */
    private void setComponent() {
        chatPhotoAvatar = findViewById(R.id.chatPhotoAvatar);

        favoriteBtn = findViewById(R.id.favoriteBtn);

        typeWrap = findViewById(R.id.typeWrap);

        primaryNumber = findViewById(R.id.primary_number);
        inputName = findViewById(R.id.inputName);
        inputCompanyName = findViewById(R.id.inputCompanyName);
        numberLayout = findViewById(R.id.numberLayout);
        inputEmail = findViewById(R.id.inputEmail);
        inputAddress = findViewById(R.id.inputAddress);
        inputComment = findViewById(R.id.inputComment);
        sendCallRepNum = findViewById(R.id.sendCallRepNum);
        sendCallRepNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts an audio call through VOIPService to the current primary number.
                VOIPService.startActionIDialCall(ContactDetailViewActivity.this, mViewContactInfo.primary_number, PridaniaRTC.RTCType.AUDIO);
            }
        });
        sendSmsRepNum = findViewById(R.id.sendSmsRepNum);
        sendSmsRepNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SMS screen takes a list of recipients; here it holds the single primary
                // number.
                ArrayList<String> sendNumbers = new ArrayList<>();
                sendNumbers.add(mViewContactInfo.primary_number);
                SmsUtil.goSendSMSActivity(ContactDetailViewActivity.this, sendNumbers);
            }
        });

        // The SMS row is removed from the layout when MainMenu2.isSupportParseSms reports no
        // support.
        if (!MainMenu2.isSupportParseSms(this)) {
            sendSmsRepNum.setVisibility(View.GONE);
        }

        sendVideoCallRepNum = findViewById(R.id.sendVideoCallRepNum);
        sendVideoCallRepNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether a video call can be sent is decided by
                // ContactFragment.checkVideoCallSendAvailable, not by this screen.
                ContactFragment.checkVideoCallSendAvailable(ContactDetailViewActivity.this, mViewContactInfo.primary_number);
            }
        });

        // Visible only when video_yn is "Y" in any case; video_yn must be non-null here, and this
        // check runs only in setComponent, so initComponentValue after an edit does not revisit
        // it.
        if (mViewContactInfo.video_yn.equalsIgnoreCase("Y")) {
            sendVideoCallRepNum.setVisibility(View.VISIBLE);
        }
        else {
            sendVideoCallRepNum.setVisibility(View.GONE);
        }

        // Filled later by setGroupName once the group list arrives.
        groupText = findViewById(R.id.groupText);
    }

    /**
     * Attaches the favorite toggle and the email action; called once after setComponent.
     */
    private void setEvent() {
        favoriteBtn.setOnClickListener(favoriteClick);
        inputEmail.setOnClickListener(sendEmailClick);
    }

    View.OnClickListener favoriteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The choice is made from the contact's current favorite state, so each tap requests
            // the opposite state.
            if (mViewContactInfo.isFavoriteContact()) {
                requestDeleteFavorite();
            }
            else {
                requestInsertFavorite();
            }
        }
    };

    /**
     * Sends a favorite-insert request with userid, the contact idx, types "ADDRESS" and the access
     * token as form values.
     */
    private void requestInsertFavorite() {
        LogHelper.d(TAG, "requestFavoriteValue");

        DBManager dbManager = DBManager.getInstance(this);
        UserInfo userinfo = dbManager.selectUserInfo();

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("userid", userinfo.user_id);
        map.put("idx", mViewContactInfo.idx);
        map.put("types", "ADDRESS");
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp async = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_INSERT, map);
        async.setRequestUpdateFavorite(new AsyncContactServerHttp.UpdateFavoriteInterface() {
            @Override
            public void notifyUpdateFavorite(boolean isSuccess) {
                LogHelper.d(TAG, "requestInsertFavorite " + isSuccess);
                // The local flag is set to "Y" and isModify raised, then the icon is retinted from
                // that flag.
                mViewContactInfo.favorite = "Y";
                isModify = true; // 즐겨찾기 반영 결과 업데이트

                updateFavoriteIcon();
            }
        });

        // Runs asynchronously; the callback above applies the change when the request completes.
        async.execute();
    }

    /**
     * Sends a favorite-delete request; the contact id goes under the key p_idx, whereas the insert
     * request uses idx.
     */
    private void requestDeleteFavorite() {
        LogHelper.d(TAG, "requestDeleteFavorite");
        DBManager dbManager = DBManager.getInstance(this);
        UserInfo userinfo = dbManager.selectUserInfo();

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("userid", userinfo.user_id);
        map.put("p_idx", mViewContactInfo.idx);
        map.put("types", "ADDRESS");
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp async = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_DELETE, map);
        async.setRequestUpdateFavorite(new AsyncContactServerHttp.UpdateFavoriteInterface() {
            @Override
            public void notifyUpdateFavorite(boolean isSuccess) {
                LogHelper.d(TAG, "requestDeleteFavorite " + isSuccess);
                // The local flag is set to "N" and isModify raised, then the icon is retinted from
                // that flag.
                mViewContactInfo.favorite = "N";
                isModify = true; // 즐겨찾기 해제 반영 결과 업데이트

                updateFavoriteIcon();
            }
        });

        async.execute();
    }

    /**
     * Tints the star with circle_ffc600 when the contact is a favorite and light_silver2
     * otherwise; called from initComponentValue and from both favorite callbacks.
     */
    private void updateFavoriteIcon() {
        if (mViewContactInfo.isFavoriteContact()) {
            favoriteBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.circle_ffc600)));
        }
        else {
            favoriteBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.light_silver2)));
        }
    }

    View.OnClickListener sendEmailClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = mViewContactInfo.email;
            // A contact without an email does nothing on tap.
            if (TextUtils.isEmpty(email)) {
                return;
            }

            // Opens a chooser so the user picks the mail app; the contact's address is passed as
            // the sole EXTRA_EMAIL recipient.
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    };

    /**
     * Rebuilds the number rows in the fixed order mobile, work, home, fax, other, each with a
     * label, formatted number, default marker and call button. Clearing first keeps a rebuild
     * after a default change from duplicating rows. The position counter restarts for each type
     * because a row's tag indexes that type's own list: with mobile [A, B] and work [C], the
     * mobile rows get tags 0 and 1 and the work row gets 0, so tapping the work row reads
     * number_work.get(0), which is C.
     */
    private void buildPhoneNumberLayout() {
        LogHelper.d(TAG, "buildPhoneNumberLayout");
        // One flag per type so that only the first matching number of that type gets the default
        // marker; with mobile [X, X] and primary X of type mobile, only the first row is marked.
        boolean setFirstMobileDefault = false;

        boolean setFirstWorkDefault = false;
        boolean setFirstHomeDefault = false;
        boolean setFirstFaxDefault = false;
        boolean setFirstOtherDefault = false;

        numberLayout.removeAllViews();

        int position = 0;

        // Mobile numbers come first.
        for (ContactsNumInfo numberType : mViewContactInfo.number_mobile) {
            final String changeNumber = numberType.nums;

            View view = View.inflate(this, R.layout.contact_number_layout7, null);

            TextView numberType1 = view.findViewById(R.id.numberType);
            TextView contactNumber = view.findViewById(R.id.contactNumber);
            ImageView defaultNumberImage = view.findViewById(R.id.defaultNumberImage);
            ImageView toCall1 = view.findViewById(R.id.callMobile);

            numberType1.setText(R.string.contact_represent_mobile_number);
            contactNumber.setText(CommUtil.changePhoneNumberFormat(changeNumber));

            // The marker needs both the primary type and the exact unformatted number string to
            // match.
            if (mViewContactInfo.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType()) &&
                    mViewContactInfo.primary_number.equals(changeNumber) && !setFirstMobileDefault) {
                defaultNumberImage.setVisibility(View.VISIBLE);

                setFirstMobileDefault = true;
            }

            // Long-pressing a row makes its number the default, and only for the signed-in user's
            // own contacts.
            if (isMyContact) {
                view.setTag(position);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The number is read from the current list by tag at click time instead of
                        // from the loop variable.
                        int tagPosition = (int) v.getTag();

                        ContactsNumInfo numberType = mViewContactInfo.number_mobile.get(tagPosition);
                        String changeNumber = numberType.nums;

                        requestUpdateContact(ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType(), changeNumber);

                        return true;
                    }
                });
            }

            // The call button is tagged and wired for every contact, owned or not.
            toCall1.setTag(position);
            toCall1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tagPosition = (int) v.getTag();

                    ContactsNumInfo numberType = mViewContactInfo.number_mobile.get(tagPosition);
                    String changeNumber = numberType.nums;
                    VOIPService.startActionIDialCall(ContactDetailViewActivity.this, changeNumber, PridaniaRTC.RTCType.AUDIO);
                }
            });

            // Rows are appended in list order, so on-screen order follows the contact's lists.
            numberLayout.addView(view);

            position++;
        }

        // Restart the index so work-row tags match positions in number_work.
        position = 0;
        // Work numbers follow the same pattern: label, marker for the first match of the WORK
        // type, owner-only long-click, call button.
        for (ContactsNumInfo numberType : mViewContactInfo.number_work) {
            final String changeNumber = numberType.nums;

            View view = View.inflate(this, R.layout.contact_number_layout7, null);

            TextView numberType1 = view.findViewById(R.id.numberType);
            TextView contactNumber = view.findViewById(R.id.contactNumber);
            ImageView defaultNumberImage = view.findViewById(R.id.defaultNumberImage);
            ImageView toCall1 = view.findViewById(R.id.callMobile);

            numberType1.setText(R.string.contact_represent_work_number);
            contactNumber.setText(CommUtil.changePhoneNumberFormat(changeNumber));

            if (mViewContactInfo.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType()) &&
                    mViewContactInfo.primary_number.equals(changeNumber) && !setFirstWorkDefault) {
                defaultNumberImage.setVisibility(View.VISIBLE);

                setFirstWorkDefault = true;
            }

            if (isMyContact) {
                view.setTag(position);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int tagPosition = (int) v.getTag();

                        ContactsNumInfo numberType = mViewContactInfo.number_work.get(tagPosition);
                        String changeNumber = numberType.nums;

                        requestUpdateContact(ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType(), changeNumber);

                        return true;
                    }
                });
            }

            toCall1.setTag(position);
            toCall1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tagPosition = (int) v.getTag();

                    ContactsNumInfo numberType = mViewContactInfo.number_work.get(tagPosition);
                    String changeNumber = numberType.nums;
                    VOIPService.startActionIDialCall(ContactDetailViewActivity.this, changeNumber, PridaniaRTC.RTCType.AUDIO);
                }
            });

            numberLayout.addView(view);

            position++;
        }

        position = 0;
        // Home numbers, marked only when the primary type is HOME.
        for (ContactsNumInfo numberType : mViewContactInfo.number_home) {
            final String changeNumber = numberType.nums;

            View view = View.inflate(this, R.layout.contact_number_layout7, null);

            TextView numberType1 = view.findViewById(R.id.numberType);
            TextView contactNumber = view.findViewById(R.id.contactNumber);
            ImageView defaultNumberImage = view.findViewById(R.id.defaultNumberImage);
            ImageView toCall1 = view.findViewById(R.id.callMobile);

            numberType1.setText(R.string.contact_represent_home_number);
            contactNumber.setText(CommUtil.changePhoneNumberFormat(changeNumber));

            if (mViewContactInfo.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType()) &&
                    mViewContactInfo.primary_number.equals(changeNumber) && !setFirstHomeDefault) {
                defaultNumberImage.setVisibility(View.VISIBLE);

                setFirstHomeDefault = true;
            }

            if (isMyContact) {
                view.setTag(position);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int tagPosition = (int) v.getTag();

                        ContactsNumInfo numberType = mViewContactInfo.number_home.get(tagPosition);
                        String changeNumber = numberType.nums;

                        requestUpdateContact(ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType(), changeNumber);

                        return true;
                    }
                });
            }

            toCall1.setTag(position);
            toCall1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tagPosition = (int) v.getTag();

                    ContactsNumInfo numberType = mViewContactInfo.number_home.get(tagPosition);
                    String changeNumber = numberType.nums;
                    VOIPService.startActionIDialCall(ContactDetailViewActivity.this, changeNumber, PridaniaRTC.RTCType.AUDIO);
                }
            });

            numberLayout.addView(view);

            position++;
        }

        position = 0;
        // Fax numbers use the fax label and the FAX type for the marker and the default change.
        for (ContactsNumInfo numberType : mViewContactInfo.number_fax) {
            final String changeNumber = numberType.nums;

            View view = View.inflate(this, R.layout.contact_number_layout7, null);

            TextView numberType1 = view.findViewById(R.id.numberType);
            TextView contactNumber = view.findViewById(R.id.contactNumber);
            ImageView defaultNumberImage = view.findViewById(R.id.defaultNumberImage);
            ImageView toCall1 = view.findViewById(R.id.callMobile);

            numberType1.setText(R.string.contact_fax_number);
            contactNumber.setText(CommUtil.changePhoneNumberFormat(changeNumber));

            if (mViewContactInfo.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType()) &&
                    mViewContactInfo.primary_number.equals(changeNumber) && !setFirstFaxDefault) {
                defaultNumberImage.setVisibility(View.VISIBLE);

                setFirstFaxDefault = true;
            }

            if (isMyContact) {
                view.setTag(position);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int tagPosition = (int) v.getTag();

                        ContactsNumInfo numberType = mViewContactInfo.number_fax.get(tagPosition);
                        String changeNumber = numberType.nums;

                        requestUpdateContact(ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType(), changeNumber);

                        return true;
                    }
                });
            }

            toCall1.setTag(position);
            toCall1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tagPosition = (int) v.getTag();

                    ContactsNumInfo numberType = mViewContactInfo.number_fax.get(tagPosition);
                    String changeNumber = numberType.nums;
                    VOIPService.startActionIDialCall(ContactDetailViewActivity.this, changeNumber, PridaniaRTC.RTCType.AUDIO);
                }
            });

            numberLayout.addView(view);

            position++;
        }

        position = 0;
        // Remaining numbers use the etc label and the OTHER type.
        for (ContactsNumInfo numberType : mViewContactInfo.number_other) {
            final String changeNumber = numberType.nums;

            View view = View.inflate(this, R.layout.contact_number_layout7, null);

            TextView numberType1 = view.findViewById(R.id.numberType);
            TextView contactNumber = view.findViewById(R.id.contactNumber);
            ImageView defaultNumberImage = view.findViewById(R.id.defaultNumberImage);
            ImageView toCall1 = view.findViewById(R.id.callMobile);

            numberType1.setText(R.string.contact_represent_etc_number);
            contactNumber.setText(CommUtil.changePhoneNumberFormat(changeNumber));

            if (mViewContactInfo.primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType()) &&
                    mViewContactInfo.primary_number.equals(changeNumber) && !setFirstOtherDefault) {
                defaultNumberImage.setVisibility(View.VISIBLE);

                setFirstOtherDefault = true;
            }

            if (isMyContact) {
                view.setTag(position);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int tagPosition = (int) v.getTag();

                        ContactsNumInfo numberType = mViewContactInfo.number_other.get(tagPosition);
                        String changeNumber = numberType.nums;

                        requestUpdateContact(ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType(), changeNumber);

                        return true;
                    }
                });
            }

            toCall1.setTag(position);
            toCall1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tagPosition = (int) v.getTag();

                    ContactsNumInfo numberType = mViewContactInfo.number_other.get(tagPosition);
                    String changeNumber = numberType.nums;
                    VOIPService.startActionIDialCall(ContactDetailViewActivity.this, changeNumber, PridaniaRTC.RTCType.AUDIO);
                }
            });

            numberLayout.addView(view);

            position++;
        }
    }

    /**
     * Fills every view from mViewContactInfo; runs from onCreate and again when the edit screen
     * returns a new contact, and each run requests the group list again.
     */
    private void initComponentValue() {
        updateFavoriteIcon();

        // INVISIBLE keeps the label's space in the layout, so the rest of the header does not
        // shift.
        if (hidePubContct) {
            typeWrap.setVisibility(View.INVISIBLE);
        } else {
            typeWrap.setVisibility(View.VISIBLE);
        }

        // Only "PRI" in any case counts as private; every other value, including empty, shows the
        // public label.
        if (mViewContactInfo.types.equalsIgnoreCase("PRI")) {
            typeWrap.setText(R.string.contact_privacy);
        }
        else {
            typeWrap.setText(R.string.contact_public);
        }

        // An empty avatar_url skips loading, so after an edit the earlier image stays.
        displayAvatarImage(mViewContactInfo.avatar_url);

        primaryNumber.setText(CommUtil.changePhoneNumberFormat(mViewContactInfo.primary_number));
        inputName.setText(mViewContactInfo.username);
        inputCompanyName.setText(mViewContactInfo.company_name);

        // Builds the per-number rows after the header fields.
        buildPhoneNumberLayout();

        inputEmail.setText(mViewContactInfo.email);
        inputAddress.setText(mViewContactInfo.addr);
        inputComment.setText(mViewContactInfo.comments);

        // Asynchronous; groupText is filled when the server replies.
        requestGroupList();
    }

    /**
     * Sets a video button's visibility: always INVISIBLE when FunctionMenu.isSupportVideoCall is
     * false, otherwise VISIBLE or INVISIBLE by isOn.
     */
    private void displayVideoBtn(ImageView videoBtn, boolean isOn) {
        if (!FunctionMenu.isSupportVideoCall(this)) {
            videoBtn.setVisibility(View.INVISIBLE);
            return;
        }

        if (isOn) {
            videoBtn.setVisibility(View.VISIBLE);
        }
        else {
            videoBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Glide loads the url into the circle avatar and shows ic_person_circle if loading fails.
     */
    private void displayAvatarImage(String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl)) {
            return ;
        }
        Glide.with(this)
                .load(avatarUrl)
                .error(R.drawable.ic_person_circle)
                .into(chatPhotoAvatar);
    }

    /**
     * Fetches the group list for the signed-in user and the company stored in
     * SharedPreferenceManager; the callback turns the contact's group ids into names.
     */
    private void requestGroupList() {
        LogHelper.d(TAG, "requestGroupList");
        DBManager dbManager = DBManager.getInstance(this);
        UserInfo userinfo = dbManager.selectUserInfo();

        String myCompany = SharedPreferenceManager.getMyCompany(this);

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("user_id", userinfo.user_id);
        map.put("company", myCompany);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp async = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_GROUP_LIST, map);
        async.setRequestGroupListCallback(new AsyncContactServerHttp.GetGroupListInterface() {
            @Override
            public void notifyGroupList(ArrayList<ContactGroupData> groupList) {
                setGroupName(groupList);
            }
        });

        async.execute();
    }

    /**
     * Null or empty groups on the contact show the no-group label without looking at the fetched
     * list.
     */
    private void setGroupName(ArrayList<ContactGroupData> groupList) {
        if (mViewContactInfo.groups == null || mViewContactInfo.groups.isEmpty()) {
            groupText.setText(R.string.contact_no_group);
            return;
        }

        // When parsing yields null, groupText keeps whatever text it had.
        splitGroupIDs = ContactUtil.getGroupIDs(mViewContactInfo.groups);
        if (splitGroupIDs != null) {
            // Only the first id is checked: when it is the no-group id, the label reads no group
            // even if more ids follow.
            if (splitGroupIDs.get(0).equalsIgnoreCase(ContactUtil.getNoGroupID())) {
                groupText.setText(R.string.contact_no_group);
                return;
            }

            // The displayed text comes from ContactUtil.getGroupNames matching the ids against the
            // fetched list.
            String groupNames = ContactUtil.getGroupNames(this, groupList, splitGroupIDs);
            groupText.setText(groupNames);
        }
    }

    /**
     * Writes a groups value into a request map from splitGroupIDs: empty when no ids were parsed
     * or the first is the no-group id, otherwise the ids joined by commas.
     */
    private void setGroupValue(SimpleArrayMap<String, String> map) {
        if (splitGroupIDs != null) {
            if (splitGroupIDs.get(0).equalsIgnoreCase(ContactUtil.getNoGroupID())) {
                map.put("groups", "");
            }
            else {

                try {
                    String groupValue = splitGroupIDs.toString();
                    // The list's toString wraps items in brackets and separates them with comma
                    // and space, so ["3", "7"] becomes "[3, 7]", then "3, 7", then "3,7".
                    groupValue = groupValue.substring(1, groupValue.length() - 1).replace(" ", "");
                    LogHelper.d(TAG, "groupValue = " + groupValue);
                    map.put("groups", groupValue);
                }
                catch (Exception e) {
                    // On an exception the groups key is left out of the map.
                    LogHelper.e(TAG, "Error setGroupValue " + e.getMessage());
                }
            }
        }
        else {
            map.put("groups", "");
        }
    }

    /**
     * Opens ContactInputManualActivity in mode 1 with the current contact; the reply arrives
     * through launcher.
     */
    private void requestModifyContact() {
        Intent intent = new Intent(ContactDetailViewActivity.this, ContactInputManualActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("ContactsInfo", mViewContactInfo);
        launcher.launch(intent);
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK with a ContactsInfo extra replaces the contact; it then sets
                    // isModify and redraws every view through initComponentValue.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {

                            if (intent.hasExtra("ContactsInfo")) {
                                mViewContactInfo = intent.getParcelableExtra("ContactsInfo");
                                isModify = true;

                                initComponentValue();
                            }
                        }
                    }
                }
            });

    /**
     * Sends the delete request with idx, userid, company and token; the outcome decides between
     * closing and staying.
     */
    private void requestDeleteContact(String idx) {
        DBManager dbManager = DBManager.getInstance(this);
        UserInfo userinfo = dbManager.selectUserInfo();

        String myCompany = SharedPreferenceManager.getMyCompany(this);

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("idx", idx);
        map.put("userid", userinfo.user_id);
        map.put("company", myCompany);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp async = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_DELETE, map);
        async.setRequestContactDeleteCallback(new AsyncContactServerHttp.DeleteRequestInterface() {
            @Override
            public void notifyContactDelete(boolean isSuccess) {
                LogHelper.d(TAG, "notifyContactDelete " + isSuccess);

                // On success the caller gets RESULT_OK in delete mode with the contact's types
                // value, and the screen closes.
                if (isSuccess) {
                    Toast.makeText(ContactDetailViewActivity.this, R.string.contact_toast_delete_contact_success, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.putExtra(RETURN_MODE, RETURN_MODE_DELETE);
                    intent.putExtra("types", mViewContactInfo.types);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                else {
                    // On failure a toast is shown and the screen stays open with its earlier
                    // result.
                    Toast.makeText(ContactDetailViewActivity.this, R.string.contact_toast_delete_contact_fail, Toast.LENGTH_SHORT).show();
                }

            }
        });

        async.execute();
    }

    /**
     * Makes the given number the contact's default on the server by sending the whole contact as
     * JSON, with each number flagged main_num Y or N.
     */
    private void requestUpdateContact(String primary_number_type, String primary_number) {
        LogHelper.d(TAG, "requestUpdateContact");
        DBManager dbManager = DBManager.getInstance(this);
        UserInfo userinfo = dbManager.selectUserInfo();

        String myCompany = SharedPreferenceManager.getMyCompany(this);

        JSONObject json = new JSONObject();

        try {
            // The contact's primary fields are updated before the JSON is built, so the top-level
            // main_num and num_type carry the new choice.
            mViewContactInfo.primary_number_type = primary_number_type;
            mViewContactInfo.primary_number = primary_number;

            json.put("idx", mViewContactInfo.idx);
            json.put("username", mViewContactInfo.username);
            json.put("company_name", mViewContactInfo.company_name);

            json.put("main_num", primary_number);
            json.put("num_type", primary_number_type);

            json.put("email", mViewContactInfo.email);
            json.put("addr", mViewContactInfo.addr);
            json.put("comments", mViewContactInfo.comments);
            json.put("types", mViewContactInfo.types);

            json.put("userid", userinfo.user_id);
            json.put("company", myCompany);

            json.put("record_id", mViewContactInfo.record_id);

            json.put("groups", mViewContactInfo.groups);
            json.put("avatar_url", mViewContactInfo.avatar_url);
            json.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());


            // Each entry holds num, num_type and main_num; within the matching type only the first
            // equal number gets Y. For example, with primary type WORK and number "111" and a work
            // list ["111", "111"], the first work entry is Y, the second N, and all mobile, home,
            // fax and other entries are N.
            JSONArray jsonArray = new JSONArray();

            if (mViewContactInfo.number_mobile.size() > 0) {
                boolean setFirstMobileDefault = false;

                for (ContactsNumInfo info : mViewContactInfo.number_mobile) {
                    String number = info.nums;

                    JSONObject numJson = new JSONObject();
                    numJson.put("num", number);
                    numJson.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType());

                    if (primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType()) &&
                            primary_number.equals(number) && !setFirstMobileDefault) {
                        numJson.put("main_num", "Y");

                        setFirstMobileDefault = true;
                    }
                    else {
                        numJson.put("main_num", "N");
                    }

                    jsonArray.put(numJson);
                }
            }

            // Work numbers follow the same rule as mobile, with their own first-match flag.
            if (mViewContactInfo.number_work.size() > 0) {
                boolean setFirstWorkDefault = false;

                for (ContactsNumInfo info : mViewContactInfo.number_work) {
                    String number = info.nums;

                    JSONObject numJson = new JSONObject();
                    numJson.put("num", number);
                    numJson.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType());

                    if (primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType()) &&
                            primary_number.equals(number) && !setFirstWorkDefault) {
                        numJson.put("main_num", "Y");

                        setFirstWorkDefault = true;
                    }
                    else {
                        numJson.put("main_num", "N");
                    }

                    jsonArray.put(numJson);
                }
            }

            // Home numbers, flagged Y only when the primary type is HOME.
            if (mViewContactInfo.number_home.size() > 0) {
                boolean setFirstHomeDefault = false;

                for (ContactsNumInfo info : mViewContactInfo.number_home) {
                    String number = info.nums;

                    JSONObject numJson = new JSONObject();
                    numJson.put("num", number);
                    numJson.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType());

                    if (primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType()) &&
                            primary_number.equals(number) && !setFirstHomeDefault) {
                        numJson.put("main_num", "Y");

                        setFirstHomeDefault = true;
                    }
                    else {
                        numJson.put("main_num", "N");
                    }
                    jsonArray.put(numJson);
                }
            }

            // Fax numbers, flagged Y only when the primary type is FAX.
            if (mViewContactInfo.number_fax.size() > 0) {
                boolean setFirstFaxDefault = false;

                for (ContactsNumInfo info : mViewContactInfo.number_fax) {
                    String number = info.nums;

                    JSONObject numJson = new JSONObject();
                    numJson.put("num", number);
                    numJson.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType());

                    if (primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType()) &&
                            primary_number.equals(number) && !setFirstFaxDefault) {
                        numJson.put("main_num", "Y");

                        setFirstFaxDefault = true;
                    }
                    else {
                        numJson.put("main_num", "N");
                    }
                    jsonArray.put(numJson);
                }
            }

            // Other numbers, flagged Y only when the primary type is OTHER.
            if (mViewContactInfo.number_other.size() > 0) {
                boolean setFirstOtherDefault = false;

                for (ContactsNumInfo info : mViewContactInfo.number_other) {
                    String number = info.nums;

                    JSONObject numJson = new JSONObject();
                    numJson.put("num", number);
                    numJson.put("num_type", ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType());

                    if (primary_number_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType()) &&
                            primary_number.equals(number) && !setFirstOtherDefault) {
                        numJson.put("main_num", "Y");

                        setFirstOtherDefault = true;
                    }
                    else {
                        numJson.put("main_num", "N");
                    }
                    jsonArray.put(numJson);
                }
            }

            // The array goes under "nums" beside the top-level contact fields.
            json.put("nums", jsonArray);

        }
        catch (Exception e) {
            // A JSON error is only logged; the request below is still sent with whatever fields
            // were put before it.
            LogHelper.e(TAG, "error requestUpdateContact " + e.getMessage());
        }

        // Uses the JSON form of the update request rather than a form map.
        AsyncContactServerHttp async = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_UPDATE_NEW, json);
        async.setRequestUpdateContactCallback(new AsyncContactServerHttp.UpdateContactRequestInterface() {
            @Override
            public void notifyUpdateContact(boolean isSuccess) {
                // On success the primary fields are set again, isModify raised, the rows rebuilt
                // so the marker moves, and the top number refreshed.
                if (isSuccess) {
                    isModify = true;
                    mViewContactInfo.primary_number_type = primary_number_type;
                    mViewContactInfo.primary_number = primary_number;

                    Toast.makeText(ContactDetailViewActivity.this, R.string.contact_changed_default_number, Toast.LENGTH_SHORT).show();
                    buildPhoneNumberLayout();

                    primaryNumber.setText(CommUtil.changePhoneNumberFormat(mViewContactInfo.primary_number));
                }
                else {
                    // On failure only a toast appears and the rows keep their old marker.
                    Toast.makeText(ContactDetailViewActivity.this, R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        async.execute();
    }

    /**
     * Enabled from construction, so it always handles back; both branches finish, and only a
     * modified contact sends RESULT_OK in edit mode with the contact first.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (isModify) {
                LogHelper.d(TAG, "onBackPressed isModify true");
                Intent intent = new Intent();
                intent.putExtra(RETURN_MODE, RETURN_MODE_EDIT);
                intent.putExtra("ContactsInfo", mViewContactInfo);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                finish();
            }
        }
    };

    /**
     * Only logs; this screen holds nothing that needs releasing here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogHelper.d(TAG, "onDestroy");
    }

}
