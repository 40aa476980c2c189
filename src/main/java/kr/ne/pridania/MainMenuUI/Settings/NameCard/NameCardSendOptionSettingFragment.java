/*
 * Lets the user edit a single name-card sending record (number, send mode, send option,
 * missed-call, contact, service days and hours, duplicate-send limit) that is read from DBManager.
 * onCreateView runs three steps in order: setComponent binds the views and hides sections based on
 * manifest permission checks, setEvent attaches the listeners, and setSettingOptionValue loads the
 * record and pushes its values into the widgets. The listeners only change the shared in-memory
 * mNameCardInfo. Nothing is written to the database until the save menu item is chosen. Service
 * days are kept as a bitmask in serviceDay.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * A Fragment hosting the settings form; it needs an options menu for saving, which is enabled in
 * onCreate.
 */
public class NameCardSendOptionSettingFragment extends Fragment {
    private final static String TAG = "NameCardSendOptionSettingFragment";

    private View mView;

    private RadioGroup group_numberOption;
    private RadioGroup group_sendMode;
    private RadioGroup group_sendOption;
    private RadioGroup group_missedOption;
    private RadioGroup group_contactOption;

    private RelativeLayout serviceDay_Sun;
    private RelativeLayout serviceDay_Mon;
    private RelativeLayout serviceDay_Tue;
    private RelativeLayout serviceDay_Wed;
    private RelativeLayout serviceDay_Thu;
    private RelativeLayout serviceDay_Fri;
    private RelativeLayout serviceDay_Sat;

    private Spinner serviceStartTimeSpinner;
    private Spinner serviceEndTimeSpinner;
    private Spinner duplicateDaySpinner;

    /**
     * Stays null until setSettingOptionValue loads it from DBManager; every listener and the save
     * action dereference it, so they must not run before the view has been built.
     */
    private NameCardSendingOption mNameCardInfo = null;

    /**
     * Guards the start-hour spinner so that its first onItemSelected after the view is built,
     * which only reports the stored selection, is ignored; onCreateView sets it back to true each
     * time the view is recreated.
     */
    private boolean IsInitTime = true;

    public static NameCardSendOptionSettingFragment newInstance() {
        NameCardSendOptionSettingFragment fragment = new NameCardSendOptionSettingFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
        // Without this call onCreateOptionsMenu is never invoked, and the save item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        LogHelper.d(TAG, "onCreateOptionsMenu");

        inflater.inflate(R.menu.name_card_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item persists the whole edited record; until this point every change lives only
        // in mNameCardInfo.
        if (item.getItemId() == R.id.menu_save) {
            DBManager.getInstance(getContext()).updateNameCardInfo(mNameCardInfo);

            // When the duplicate-day value equals the NONE ordinal, the stored duplicate-day list
            // is cleared in addition to updating the record.
            if (mNameCardInfo.duplicateDay == NameCardUtils.DUPLICATE.NONE.ordinal()) {
                DBManager.getInstance(getContext()).deleteAllDuplicateDayList();
            }

            // After the database write, the server request helper is called with the current
            // context; no result from it is checked here.
            RequestUtils.getNamecardCheckMsgInfo(getContext());

            Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_namecard_sendoption, container, false);

        // Reset before the spinners get their adapters, so the first start-spinner callback of
        // this new view is skipped again.
        IsInitTime = true;

        // The order matters: listeners are attached before the values are loaded, and the load
        // step sets the record before calling check(), so the callbacks fired by check() have a
        // non-null record to write into.
        setComponent();

        setEvent();

        setSettingOptionValue();

        return mView;
    }

    private void setComponent() {
        group_numberOption = (RadioGroup) mView.findViewById(R.id.group_numberOption);
        group_sendMode = (RadioGroup) mView.findViewById(R.id.group_sendMode);
        group_sendOption = (RadioGroup) mView.findViewById(R.id.group_sendOption);
        group_missedOption = (RadioGroup) mView.findViewById(R.id.group_missedOption);
        group_contactOption = (RadioGroup) mView.findViewById(R.id.group_contactOption);

        // The auto/manual send section is hidden whenever the name-card manifest permission check
        // fails; its radio group is still bound and receives a value.
        if (!PermissionConst.check_uses_permission_in_manifest_for_namecard(getContext())) {
            mView.findViewById(R.id.send_auto_manual_option).setVisibility(View.GONE);
        }

        serviceDay_Sun = (RelativeLayout) mView.findViewById(R.id.serviceDay_Sun);
        serviceDay_Mon = (RelativeLayout) mView.findViewById(R.id.serviceDay_Mon);
        serviceDay_Tue = (RelativeLayout) mView.findViewById(R.id.serviceDay_Tue);
        serviceDay_Wed = (RelativeLayout) mView.findViewById(R.id.serviceDay_Wed);
        serviceDay_Thu = (RelativeLayout) mView.findViewById(R.id.serviceDay_Thu);
        serviceDay_Fri = (RelativeLayout) mView.findViewById(R.id.serviceDay_Fri);
        serviceDay_Sat = (RelativeLayout) mView.findViewById(R.id.serviceDay_Sat);

        serviceStartTimeSpinner = (Spinner) mView.findViewById(R.id.serviceStartTime);
        serviceEndTimeSpinner = (Spinner) mView.findViewById(R.id.serviceEndTime);
        duplicateDaySpinner = (Spinner) mView.findViewById(R.id.duplicateDay);

        // The send-mode section is shown only when the manifest check for PROCESS_OUTGOING_CALLS
        // passes; otherwise it is gone, but sendMode is still loaded and kept.
        if (PermissionConst.check_uses_permission_in_manifest(getContext(), Manifest.permission.PROCESS_OUTGOING_CALLS)) {
            mView.findViewById(R.id.send_mode_layout).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.send_mode_layout).setVisibility(View.GONE);
        }
    }

    private void setEvent() {
        group_numberOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id that matches none of the three buttons leaves 0, and 0 is stored as the
                // number option.
                int numberOption = 0;

                if (checkedId == R.id.numberOption_VOIP) {
                    numberOption = NameCardUtils.NUMBER_OPTION.VOIP.ordinal();
                } else if (checkedId == R.id.numberOption_LTE) {
                    numberOption = NameCardUtils.NUMBER_OPTION.LTE.ordinal();
                } else if (checkedId == R.id.numberOption_VOIP_LTE) {
                    numberOption = NameCardUtils.NUMBER_OPTION.VOIP_LTE.ordinal();
                }

                LogHelper.d(TAG, "onCheckedChanged numberOption = " + numberOption);

                mNameCardInfo.numberOption = numberOption;
            }
        });

        group_sendMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int sendMode = 0;

                if (checkedId == R.id.sendMode_Receive) {
                    sendMode = NameCardUtils.SEND_MODE.RECEIVE.ordinal();
                } else if (checkedId == R.id.sendMode_Send) {
                    sendMode = NameCardUtils.SEND_MODE.SEND.ordinal();
                } else if (checkedId == R.id.sendMode_Receive_Send) {
                    sendMode = NameCardUtils.SEND_MODE.RECEIVE_SEND.ordinal();
                }

                LogHelper.d(TAG, "onCheckedChanged sendMode = " + sendMode);

                mNameCardInfo.sendMode = sendMode;
            }
        });

        group_sendOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int sendOption = 0;

                // Auto is stored directly; Manual on Android M and later needs the
                // draw-over-other-apps permission first.
                if (checkedId == R.id.sendOption_Auto) {
                    sendOption = NameCardUtils.SEND_OPTION.AUTO.ordinal();

                } else if (checkedId == R.id.sendOption_Manual) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // When the overlay permission is missing, the user sees a dialog. Auto is
                        // checked again and the method returns, so Manual is never stored from
                        // this call.
                        if (!Settings.canDrawOverlays(getContext())) {
                            Log.d(TAG, "canDrawOverlays is false");
                            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                                    .setTitle(R.string.common_confirm)
                                    .setMessage("백그라운드에서 수동 발신 화면을 보여주기 위해서는 권한이 필요합니다.\n권한이 없으면 수동 발신 기능을 사용 할 수 없습니다.")
                                    .setIcon(R.drawable.ic_alram_yellow_36)
                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the system overlay-permission screen for this
                                            // app's own package; granting it there does not switch
                                            // the option, so the user has to pick Manual again.
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.common_cancel, null)
                                    .show();

                            // Checking Auto from inside the listener fires this listener a second
                            // time, and that second call stores the AUTO ordinal in mNameCardInfo.
                            RadioButton rb = (RadioButton) mView.findViewById(R.id.sendOption_Auto);
                            rb.setChecked(true);

                            return;
                        }

                    }

                    sendOption = NameCardUtils.SEND_OPTION.MANUAL.ordinal();
                }

                LogHelper.d(TAG, "onCheckedChanged sendOption = " + sendOption);

                mNameCardInfo.sendOption = sendOption;
            }
        });

        group_missedOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int missedOption = 0;

                if (checkedId == R.id.missedOption_Off) {
                    missedOption = NameCardUtils.MISSED_OPTION.OFF.ordinal();
                } else if (checkedId == R.id.missedOption_On) {
                    missedOption = NameCardUtils.MISSED_OPTION.ON.ordinal();
                }

                LogHelper.d(TAG, "onCheckedChanged missedOption = " + missedOption);

                mNameCardInfo.missedOption = missedOption;
            }
        });

        group_contactOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int contactOption = 0;

                if (checkedId == R.id.contactOption_On) {
                    contactOption = NameCardUtils.CONTACT_SEND_OPTION.ON.ordinal();
                } else if (checkedId == R.id.contactOption_Off) {
                    contactOption = NameCardUtils.CONTACT_SEND_OPTION.OFF.ordinal();
                }

                LogHelper.d(TAG, "onCheckedChanged group_contactOption = " + contactOption);

                mNameCardInfo.contactSendOption = contactOption;
            }
        });

        // All seven day views share one listener, which works out the day from the clicked view's
        // id.
        serviceDay_Sun.setOnClickListener(serviceDayClickListener);
        serviceDay_Mon.setOnClickListener(serviceDayClickListener);
        serviceDay_Tue.setOnClickListener(serviceDayClickListener);
        serviceDay_Wed.setOnClickListener(serviceDayClickListener);
        serviceDay_Thu.setOnClickListener(serviceDayClickListener);
        serviceDay_Fri.setOnClickListener(serviceDayClickListener);
        serviceDay_Sat.setOnClickListener(serviceDayClickListener);

        serviceStartTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback only reports the selection made by displayStartServiceTime;
                // handling it would reset the stored end hour to 24 and undo the loaded value.
                if (IsInitTime) {
                    IsInitTime = false;
                    return;
                }

                // The spinner position itself is taken as the start hour, so the spinner_time
                // array must list hours in order starting at position 0.
                int startTime = position;
                // Choosing a new start hour always resets the end hour to 24, the last entry of
                // the rebuilt end list. Example: start 9 gives end choices "10".."24", and 24 is
                // found at index 14.
                int endTime = 24;

                mNameCardInfo.serviceStartTime = startTime;
                mNameCardInfo.serviceEndTime = endTime;

                LogHelper.d(TAG, "onItemSelected startTime = " + startTime);

                // Rebuilds the end-hour list so it starts one hour after the new start; the end
                // spinner's own listener then writes back whatever ends up selected.
                displayEndServiceTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        serviceEndTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // End items are the decimal hour strings built in displayEndServiceTime, so
                // parsing gives the hour directly. Example: with start 9, position 0 is "10".
                Object item = parent.getItemAtPosition(position);
                String endTime = (String) item;

                LogHelper.d(TAG, "onItemSelected endTime = " + endTime);

                mNameCardInfo.serviceEndTime = Integer.parseInt(endTime);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        duplicateDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int duplicateDay = 0;

                // Position 0 is stored as 0 without parsing; every other title from
                // NameCardUtils.DUPLICATE must be a decimal number, or Integer.parseInt throws
                // here.
                if (position == 0) {
                    duplicateDay = 0;
                } else {
                    Object item = parent.getItemAtPosition(position);
                    duplicateDay = Integer.parseInt((String) item);
                }

                LogHelper.d(TAG, "onItemSelected duplicateDay = " + duplicateDay);

                mNameCardInfo.duplicateDay = duplicateDay;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setSettingOptionValue() {
        // The record is loaded before any check() call because check() fires the listeners above,
        // and they write into this object.
        mNameCardInfo = DBManager.getInstance(getContext()).getNameCardInfo();

        int numberOption = mNameCardInfo.numberOption;
        int sendMode = mNameCardInfo.sendMode;
        int sendOption = mNameCardInfo.sendOption;
        int missedOption = mNameCardInfo.missedOption;
        int contactSendOption = mNameCardInfo.contactSendOption;

        int numberCheckId = 0;
        int sendModeCheckId = 0;
        int sendOptionCheckId = 0;
        int missedCheckId = 0;
        int contactCheckId = 0;

        // Any stored value other than VOIP or LTE falls through to VOIP_LTE, so an unknown value
        // shows as, and is then stored as, VOIP_LTE.
        if (numberOption == NameCardUtils.NUMBER_OPTION.VOIP.ordinal()) {
            numberCheckId = R.id.numberOption_VOIP;
        } else if (numberOption == NameCardUtils.NUMBER_OPTION.LTE.ordinal()) {
            numberCheckId = R.id.numberOption_LTE;
        } else {
            numberCheckId = R.id.numberOption_VOIP_LTE;
        }

        group_numberOption.check(numberCheckId);

        // Likewise, any sendMode that is not RECEIVE or SEND is shown as, and written back as,
        // RECEIVE_SEND.
        if (sendMode == NameCardUtils.SEND_MODE.RECEIVE.ordinal()) {
            sendModeCheckId = R.id.sendMode_Receive;
        } else if (sendMode == NameCardUtils.SEND_MODE.SEND.ordinal()) {
            sendModeCheckId = R.id.sendMode_Send;
        } else {
            sendModeCheckId = R.id.sendMode_Receive_Send;
        }

        group_sendMode.check(sendModeCheckId);

        // Unlike the two groups above, a value matching neither AUTO nor MANUAL leaves the check
        // id at 0 instead of falling back to a default button.
        if (sendOption == NameCardUtils.SEND_OPTION.AUTO.ordinal()) {
            sendOptionCheckId = R.id.sendOption_Auto;
        } else if (sendOption == NameCardUtils.SEND_OPTION.MANUAL.ordinal()) {
            sendOptionCheckId = R.id.sendOption_Manual;
        }

        group_sendOption.check(sendOptionCheckId);

        if (missedOption == NameCardUtils.MISSED_OPTION.OFF.ordinal()) {
            missedCheckId = R.id.missedOption_Off;
        } else if (missedOption == NameCardUtils.MISSED_OPTION.ON.ordinal()) {
            missedCheckId = R.id.missedOption_On;
        }

        group_missedOption.check(missedCheckId);

        if (contactSendOption == NameCardUtils.CONTACT_SEND_OPTION.OFF.ordinal()) {
            contactCheckId = R.id.contactOption_Off;
        } else if (contactSendOption == NameCardUtils.CONTACT_SEND_OPTION.ON.ordinal()) {
            contactCheckId = R.id.contactOption_On;
        }

        group_contactOption.check(contactCheckId);

        // The start spinner is filled before the end spinner because the end list is derived from
        // the stored start hour.
        displayServiceDay();
        displayStartServiceTime();
        displayEndServiceTime();
        displayDuplicateDay();
    }

    private void displayDuplicateDay() {
        int duplicateDay = mNameCardInfo.duplicateDay;

        LogHelper.d(TAG, "displayDuplicateDay = " + duplicateDay);

        // The spinner lists the titles of every DUPLICATE constant in declaration order, so a
        // position maps to a constant's title, not to its ordinal.
        List<String> spinnerArray = new ArrayList<>();

        NameCardUtils.DUPLICATE[] duplicates = NameCardUtils.DUPLICATE.values();
        for (NameCardUtils.DUPLICATE duplicate : duplicates) {
            spinnerArray.add(duplicate.getTitle());
        }

        String[] spinnerArrayString = spinnerArray.toArray(new String[spinnerArray.size()]);

        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.layout_name_card_spinner, spinnerArrayString);

        duplicateDaySpinner.setAdapter(adapter);
        try {
            // The stored value is found by matching its decimal string against a title. Any value
            // with no matching title falls back to position 0, which the listener then stores as
            // 0.
            int selectedIndex = spinnerArray.indexOf(String.valueOf(duplicateDay));

            if (selectedIndex == -1) {
                duplicateDaySpinner.setSelection(0);
            } else {
                duplicateDaySpinner.setSelection(selectedIndex);
            }
        } catch (Exception e) {

        }
    }

    private void displayStartServiceTime() {
        int startTime = mNameCardInfo.serviceStartTime;
        int endTime = mNameCardInfo.serviceEndTime;

        LogHelper.d(TAG, "displayStartServiceTime startTime = " + startTime + " , endTime = " + endTime);

        // The start list comes from the spinner_time resource rather than being generated, and the
        // stored start hour is used directly as the position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.spinner_time, R.layout.layout_name_card_spinner);
        serviceStartTimeSpinner.setAdapter(adapter);
        try {
            // A start hour outside the adapter range is not checked beforehand; any exception from
            // the selection is ignored.
            serviceStartTimeSpinner.setSelection(startTime);
        } catch (Exception e) {

        }
    }

    private void displayEndServiceTime() {
        int startTime = mNameCardInfo.serviceStartTime;
        int endTime = mNameCardInfo.serviceEndTime;

        LogHelper.d(TAG, "displayEndServiceTime startTime = " + startTime + " , endTime = " + endTime);

        List<String> spinnerArray = new ArrayList<>();

        // Offers every hour after the start up to and including 24. Example: start 20 gives "21",
        // "22", "23", "24". A start of 24 or more gives an empty list.
        for (int i = startTime + 1; i <= 24; i++) {
            spinnerArray.add(String.valueOf(i));
        }

        String[] spinnerArrayString = spinnerArray.toArray(new String[spinnerArray.size()]);

        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.layout_name_card_spinner, spinnerArrayString);

        serviceEndTimeSpinner.setAdapter(adapter);
        try {
            // A stored end hour that is not in the list, for instance one not later than the
            // start, falls back to position 0. That is the first hour after the start, and the end
            // listener then stores it.
            int selectedIndex = spinnerArray.indexOf(String.valueOf(endTime));

            if (selectedIndex == -1) {
                serviceEndTimeSpinner.setSelection(0);
            } else {
                serviceEndTimeSpinner.setSelection(selectedIndex);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each day view's selected state mirrors its bit in serviceDay; the bit index is the
     * SERVICE_DAY ordinal of that day.
     */
    private void displayServiceDay() {
        boolean isSelected = getCheckDay(NameCardUtils.SERVICE_DAY.SUN.ordinal());
        serviceDay_Sun.setSelected(isSelected);

        isSelected = getCheckDay(NameCardUtils.SERVICE_DAY.MON.ordinal());
        serviceDay_Mon.setSelected(isSelected);

        isSelected = getCheckDay(NameCardUtils.SERVICE_DAY.TUE.ordinal());
        serviceDay_Tue.setSelected(isSelected);

        isSelected = getCheckDay(NameCardUtils.SERVICE_DAY.WED.ordinal());
        serviceDay_Wed.setSelected(isSelected);

        isSelected = getCheckDay(NameCardUtils.SERVICE_DAY.THU.ordinal());
        serviceDay_Thu.setSelected(isSelected);

        isSelected = getCheckDay(NameCardUtils.SERVICE_DAY.FRI.ordinal());
        serviceDay_Fri.setSelected(isSelected);

        isSelected = getCheckDay(NameCardUtils.SERVICE_DAY.SAT.ordinal());
        serviceDay_Sat.setSelected(isSelected);
    }

    /**
     * Field initializer; it is created with the fragment, so it already exists when setEvent
     * attaches it.
     */
    View.OnClickListener serviceDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays -1 for any view not listed below, and the guard then skips the toggle.
            int day = -1;

            switch (v.getId()) {
                case R.id.serviceDay_Sun:
                    day = NameCardUtils.SERVICE_DAY.SUN.ordinal();
                    break;

                case R.id.serviceDay_Mon:
                    day = NameCardUtils.SERVICE_DAY.MON.ordinal();
                    break;

                case R.id.serviceDay_Tue:
                    day = NameCardUtils.SERVICE_DAY.TUE.ordinal();
                    break;

                case R.id.serviceDay_Wed:
                    day = NameCardUtils.SERVICE_DAY.WED.ordinal();
                    break;

                case R.id.serviceDay_Thu:
                    day = NameCardUtils.SERVICE_DAY.THU.ordinal();
                    break;

                case R.id.serviceDay_Fri:
                    day = NameCardUtils.SERVICE_DAY.FRI.ordinal();
                    break;

                case R.id.serviceDay_Sat:
                    day = NameCardUtils.SERVICE_DAY.SAT.ordinal();
                    break;
            }

            if (day != -1) {
                // Only the clicked day's bit is flipped, but all seven views are refreshed from
                // the mask afterwards.
                setToggleServiceDay(day);
                displayServiceDay();
            }
        }
    };

    /**
     * Reads the day's current bit and writes back its inverse. Example: with serviceDay 5,
     * toggling day 1 gives 7 and toggling day 0 gives 4.
     */
    private void setToggleServiceDay(int dayIndex) {
        setCheckDay(dayIndex, !getCheckDay(dayIndex));
    }

    /**
     * Shifts the mask right by the day index and tests the lowest bit. Example: serviceDay 5
     * (binary 101) gives true for day 0 and day 2, and false for day 1.
     */
    public boolean getCheckDay(int day) {
        return ((mNameCardInfo.serviceDay >> day) & (1)) == 1 ? true : false;
    }

    /**
     * ORs in the day's bit to set it, or ANDs with the inverted bit to clear it, leaving the other
     * days untouched. Example: setCheckDay(1, true) on 5 gives 7, and setCheckDay(0, false) on 7
     * gives 6.
     */
    public void setCheckDay(int day, boolean is_check) {
        if (is_check) {
            mNameCardInfo.serviceDay = (1 << day) | mNameCardInfo.serviceDay;
        } else {
            mNameCardInfo.serviceDay = ~(1 << day) & mNameCardInfo.serviceDay;
        }
    }
}
