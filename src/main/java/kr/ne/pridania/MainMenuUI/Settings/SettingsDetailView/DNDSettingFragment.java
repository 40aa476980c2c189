/*
 * Edits the user's server-side do-not-disturb settings and offers static request helpers that
 * other screens call. Every request goes through VolleyHttpRequest, is built from makeUserParam,
 * and is wrapped in a jdeferred promise. Loading fills the always switch and dndList, which backs
 * the list rows. A click on a row or the add button opens AddTimeDNDActivity, and an OK result
 * triggers a reload. A long press deletes a period after confirmation. Toggling the switch saves
 * at once, and a successful always change or delete is followed by nowDNDRunning, which updates
 * the DND notification.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.jdeferred2.Deferred;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Server-side do-not-disturb: an "always" switch and up to three weekly periods, each added or
 * edited in AddTimeDNDActivity. The static requests are also used by other screens.
 */
public class DNDSettingFragment extends Fragment {
    private static final String TAG = DNDSettingFragment.class.getSimpleName();

    /**
     * Request codes handed to VolleyHttpRequest. The server endpoint each one selects is decided
     * there.
     */
    private static final int REQUEST_GET_DND_INFO = 2357;
    private static final int REQUEST_SET_DND_INFO = 2358;
    private static final int REQUEST_IS_DND_RUNNING = 2359;
    private static final int REQUEST_SET_DND_ALWAYS = 2360;
    private static final int REQUEST_ADD_DND_TIME = 2361;
    private static final int REQUEST_DELETE_DND_TIME = 2362;

    /** The server refuses a fourth period with 443. */
    private static final int MAX_DND_TIME_CNT = 3;

    private SwitchCompat dndAlwaysSwitch;
    private ListView dndTimeListView;
    private TextView emptyItem;
    /**
     * Mirrors the last successful load in server order. showDNDTimeList builds rows in the same
     * order, so list positions index straight into it.
     */
    private ArrayList<DNDInfo> dndList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dnd_setting, container, false);

        dndAlwaysSwitch = (SwitchCompat) view.findViewById(R.id.dndAlwaysSwitch);
        dndTimeListView = (ListView) view.findViewById(R.id.dndTimeListView);
        emptyItem = (TextView) view.findViewById(R.id.emptyItem);

        dndTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getContext(), AddTimeDNDActivity.class);
                // The extra makes the launch an edit of this period. Without it, the activity is
                // opened as an add.
                intent.putExtra("dnd_info", dndList.get(position));
                launcher_add_dnd.launch(intent);
            }
        });
        dndTimeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                confirmDeleteDNDTime(dndList.get(position));
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        view.findViewById(R.id.addDNDTimeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the locally loaded list, which can be stale. The server still
                // refuses an extra period on its own.
                if (dndList.size() >= MAX_DND_TIME_CNT) {
                    Toast.makeText(getContext(), R.string.settings_dnd_max_3, Toast.LENGTH_SHORT).show();
                    return;
                }
                launcher_add_dnd.launch(new Intent(getContext(), AddTimeDNDActivity.class));
            }
        });

        // The always listener is attached only inside setAlwaysSwitch, which the load callbacks
        // call. Until the first reply, toggling the switch sends nothing.
        loadDNDSetting();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only when the host is SettingsDetailViewActivity. Any other host keeps
        // its own title.
        if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
            ((SettingsDetailViewActivity) getActivity()).setTitleSettings(getString(R.string.settings_disturb_settings));
        }
    }

    /**
     * Registered as a field initializer, during construction, because registerForActivityResult
     * must be called before the fragment is created. Only RESULT_OK triggers a reload.
     */
    ActivityResultLauncher<Intent> launcher_add_dnd = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        loadDNDSetting();
                    }
                }
            });

    private final CompoundButton.OnCheckedChangeListener alwaysChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            JSONObject param = makeUserParam(getContext());
            try {
                param.put("always", isChecked ? 1 : 0);
            } catch (Exception e) {
                LogHelper.e(TAG, "always param " + e.getMessage());
            }
            requestResultCode(REQUEST_SET_DND_ALWAYS, param).done(new DoneCallback<Integer>() {
                @Override
                public void onDone(Integer code) {
                    if (!isAdded()) return;
                    // A non-200 code or a network error puts the switch back to its previous
                    // state, !isChecked, through setAlwaysSwitch, so the revert is not sent.
                    if (code == 200) {
                        Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
                        // A success changes the always setting, which can start or end DND right
                        // now, so the notification is refreshed.
                        nowDNDRunning(getContext());
                    } else {
                        Toast.makeText(getContext(), R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                        setAlwaysSwitch(!isChecked);
                    }
                }
            }).fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                    setAlwaysSwitch(!isChecked);
                }
            });
        }
    };

    private void setAlwaysSwitch(boolean on) {
        // The listener is detached so setting the stored value sends nothing back to the server.
        dndAlwaysSwitch.setOnCheckedChangeListener(null);
        dndAlwaysSwitch.setChecked(on);
        dndAlwaysSwitch.setOnCheckedChangeListener(alwaysChangeListener);
    }

    private void loadDNDSetting() {
        getDNDSettingFromServer(getContext()).done(new DoneCallback<DNDInfo2>() {
            @Override
            public void onDone(DNDInfo2 result) {
                if (!isAdded()) return;
                setAlwaysSwitch(result.always == 1);
                // Cleared first, so a reload replaces the periods rather than appending to them.
                dndList.clear();
                dndList.addAll(result.dndList);
                showDNDTimeList();
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                if (!isAdded()) return;
                // On failure the switch shows off and the list is redrawn from whatever dndList
                // already held.
                setAlwaysSwitch(false);
                Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                showDNDTimeList();
            }
        });
    }

    private void showDNDTimeList() {
        ArrayList<String> rows = new ArrayList<>();
        for (DNDInfo info : dndList) {
            // Example in an English locale: monday=1, wednesday=1, "09:00", "18:00", "Asia/Seoul"
            // gives "Mon, Wed" and, on a second line, "09:00 - 18:00 (Asia/Seoul)". The times are
            // shown exactly as the server sent them.
            rows.add(makeDaysString(info) + "\n" + info.start_time + " - " + info.end_time + " (" + info.time_zone + ")");
        }
        // A fresh adapter is built each time, so the list always matches dndList.
        dndTimeListView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        // With no rows, the empty text replaces the list.
        emptyItem.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        dndTimeListView.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Weekday names of the selected days, Sunday first, in the device language. */
    private static String makeDaysString(DNDInfo info) {
        // getShortWeekdays follows Calendar numbering: index 0 is empty, 1 is Sunday and 7 is
        // Saturday. That is why flag i reads names[i + 1].
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int[] flags = {info.sunday, info.monday, info.tuesday, info.wednesday, info.thurday, info.friday, info.saturday};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            // Only a flag of exactly 1 counts. Example: only friday set gives "Fri", and no day
            // set gives an empty string.
            if (flags[i] == 1) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(names[i + 1]);
            }
        }
        return sb.toString();
    }

    private void confirmDeleteDNDTime(final DNDInfo info) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.common_delete_confirm)
                .setCancelable(true)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject param = makeUserParam(getContext());
                        try {
                            // idx identifies the period to delete on the server.
                            param.put("idx", info.idx);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "delete param " + e.getMessage());
                        }
                        // No fail callback is attached. A network error shows nothing and leaves
                        // the list as it was.
                        requestResultCode(REQUEST_DELETE_DND_TIME, param).done(new DoneCallback<Integer>() {
                            @Override
                            public void onDone(Integer code) {
                                if (!isAdded()) return;
                                if (code == 200) {
                                    Toast.makeText(getContext(), R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                                    // Both calls run asynchronously and independently, so the
                                    // notification can update before or after the list.
                                    loadDNDSetting();
                                    nowDNDRunning(getContext());
                                } else {
                                    Toast.makeText(getContext(), R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * If the lookup or a put throws, the partly filled object is still returned, and callers send
     * it as it is.
     */
    private static JSONObject makeUserParam(Context context) {
        JSONObject param = new JSONObject();
        try {
            UserInfo userInfo = DBManager.getInstance(context).selectUserInfo();
            param.put("user_id", userInfo.user_id);
            param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            LogHelper.e(TAG, "makeUserParam " + e.getMessage());
        }
        return param;
    }

    /**
     * optInt yields 0 for a missing or non-numeric key and optString yields "" for a missing one,
     * so an absent day flag reads as not selected.
     */
    private static DNDInfo parseDNDInfo(JSONObject obj) {
        DNDInfo info = new DNDInfo();
        info.idx = obj.optInt("idx");
        info.always = obj.optInt("always");
        info.use_time_dnd = obj.optInt("use_time_dnd");
        info.sunday = obj.optInt("sunday");
        info.monday = obj.optInt("monday");
        info.tuesday = obj.optInt("tuesday");
        info.wednesday = obj.optInt("wednesday");
        info.thurday = obj.optInt("thurday");
        info.friday = obj.optInt("friday");
        info.saturday = obj.optInt("saturday");
        info.start_time = obj.optString("start_time");
        info.end_time = obj.optString("end_time");
        info.time_zone = obj.optString("time_zone");
        return info;
    }

    /**
     * Resolves with the "code" of the reply (200 on success); rejects only on a network error.
     */
    private static Promise<Integer, String, ?> requestResultCode(int requestCode, JSONObject param) {
        final Deferred<Integer, String, Object> deferred = new DeferredObject<>();
        VolleyHttpRequest request = new VolleyHttpRequest(requestCode, param);
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String data) {
                // A reply without a readable "code", or one that is not JSON, resolves with 400
                // instead of rejecting. Callers therefore treat it as a server failure, not a
                // network error.
                int code = 400;
                try {
                    code = new JSONObject(data).optInt("code", 400);
                } catch (Exception e) {
                    LogHelper.e(TAG, "requestResultCode " + requestCode + " " + e.getMessage());
                }
                deferred.resolve(code);
            }

            @Override
            public void notifyErrorResult() {
                deferred.reject("network error");
            }
        });
        return deferred.promise();
    }

    /**
     * Reads the always flag and the DND periods of the user (2357).
     */
    public static Promise<DNDInfo2, String, ?> getDNDSettingFromServer(Context context) {
        final Deferred<DNDInfo2, String, Object> deferred = new DeferredObject<>();
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_GET_DND_INFO, makeUserParam(context));
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String data) {
                try {
                    JSONObject response = new JSONObject(data);
                    // A non-200 reply rejects with the text "code N", which loadDNDSetting shows
                    // as a toast.
                    if (response.optInt("code") != 200) {
                        deferred.reject("code " + response.optInt("code"));
                        return;
                    }
                    DNDInfo2 info2 = new DNDInfo2();
                    info2.always = response.optInt("always");
                    JSONArray list = response.optJSONArray("list");
                    // A missing "list" gives an empty list, not a failure.
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            info2.dndList.add(parseDNDInfo(list.getJSONObject(i)));
                        }
                    }
                    deferred.resolve(info2);
                } catch (Exception e) {
                    LogHelper.e(TAG, "getDNDSettingFromServer " + e.getMessage());
                    // A malformed entry rejects the whole load, so no partial list is shown.
                    deferred.reject(e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
                deferred.reject("network error");
            }
        });
        return deferred.promise();
    }

    /**
     * Adds a period (2361) or, with isModify, replaces the one with dndInfo.idx (2358). Resolves
     * with the server code: 200 saved, 400 failed, 440 no day, 441 time format, 442 time zone,
     * 443 more than three periods.
     */
    public static Promise<Integer, String, ?> saveDNDSettingToServer(Context context, DNDInfo dndInfo, boolean isModify) {
        JSONObject param = makeUserParam(context);
        try {
            // idx is sent only when editing. Without it, and with request 2361, the server adds a
            // new period.
            if (isModify) param.put("idx", dndInfo.idx);
            param.put("sunday", dndInfo.sunday);
            param.put("monday", dndInfo.monday);
            param.put("tuesday", dndInfo.tuesday);
            param.put("wednesday", dndInfo.wednesday);
            param.put("thurday", dndInfo.thurday);
            param.put("friday", dndInfo.friday);
            param.put("saturday", dndInfo.saturday);
            param.put("start_time", dndInfo.start_time);
            param.put("end_time", dndInfo.end_time);
            param.put("time_zone", dndInfo.time_zone);
        } catch (Exception e) {
            LogHelper.e(TAG, "saveDNDSettingToServer " + e.getMessage());
        }
        // The server code is passed on unchanged, and the caller decides how to report 440 to 443.
        return requestResultCode(isModify ? REQUEST_SET_DND_INFO : REQUEST_ADD_DND_TIME, param);
    }

    /**
     * Asks whether DND is in force now (2359); resolves 1 or 0 and shows or clears the DND
     * notification to match. A network error resolves 0.
     */
    public static Promise<Integer, String, ?> nowDNDRunning(final Context context) {
        final Deferred<Integer, String, Object> deferred = new DeferredObject<>();
        VolleyHttpRequest request = new VolleyHttpRequest(REQUEST_IS_DND_RUNNING, makeUserParam(context));
        request.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String data) {
                int running = 0;
                try {
                    JSONObject response = new JSONObject(data);
                    // A missing "nowDND" counts as not running.
                    running = response.optInt("nowDND", 0);
                    if (running == 1) {
                        JSONObject dnd = response.optJSONObject("dnd_info");
                        // Without a "dnd_info" object, the notification is built from an empty
                        // DNDInfo.
                        SettingsUtil.showDNDNotification(context, dnd != null ? parseDNDInfo(dnd) : new DNDInfo());
                    } else {
                        SettingsUtil.cancelDNDNotification(context);
                    }
                } catch (Exception e) {
                    // A reply that is not JSON is only logged, and the promise resolves with the
                    // value read so far.
                    LogHelper.e(TAG, "nowDNDRunning " + e.getMessage());
                }
                deferred.resolve(running);
            }

            @Override
            public void notifyErrorResult() {
                // A network error resolves 0 and leaves the notification untouched, so callers
                // cannot tell it from DND not running.
                deferred.resolve(0);
            }
        });
        return deferred.promise();
    }
}
