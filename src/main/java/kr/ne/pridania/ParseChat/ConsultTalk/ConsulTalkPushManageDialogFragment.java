/*
 * Shows a dialog that lists the user's assigned services, each with a checkbox for mobile push,
 * and sends a change to the server when a row is tapped. onCreateView takes the room manager from
 * ParseUserManager, wires the adapter to the list, then requests the assignment. The request's
 * callback appends the list from getConsultTalkAssignList(null) to assignServiceList and redraws.
 * A tap flips the item's recv_mobile_push between "Y" and "N" locally, then requests the update.
 * On success the manager's copy of that service gets the same flag and a toast confirms it.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * 담당서비스 PUSH 수신 관리 다이얼로그
 */

public class ConsulTalkPushManageDialogFragment extends DialogFragment {

    private static final String TAG = "ConsulTalkPushManageDialogFragment";

    private ListView assignList;
    /**
     * Backing list for the adapter. It starts empty, the assignment callback only appends to it,
     * and nothing here clears it.
     */
    private List<ConsultTalkServiceInfo> assignServiceList = new ArrayList<>();
    private ConsultTalkPushManageListAdapter adapter;

    private ConsultTalkRoomManager consultTalkRoomManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Set first because both the assignment request and every row click go through this
        // manager.
        consultTalkRoomManager = ParseUserManager.getInstance().getConsultTalkRoomManager();

        View view = inflater.inflate(R.layout.layout_fragment_push_manage_dialog, container);

        adapter = new ConsultTalkPushManageListAdapter();
        assignList = view.findViewById(R.id.assignList);
        assignList.setAdapter(adapter);

        // Rows appear only after the manager invokes the callback below; until then the list shows
        // nothing.
        getConsultTalkServiceAssign();

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // dialog without a title bar
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window's content is set, which holds here because the
        // fragment's view is attached after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    private void getConsultTalkServiceAssign() {
        consultTalkRoomManager.requestGetConsultTalkServiceAssign(new ConsultTalkRoomManager.GetConsultTalkServiceAssign() {
            @Override
            public void consultTalkServiceAssign() {
                // addAll copies references, so the rows hold the same ConsultTalkServiceInfo
                // objects the manager returned.
                List<ConsultTalkServiceInfo> assignList = consultTalkRoomManager.getConsultTalkAssignList(null);
                assignServiceList.addAll(assignList);
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Holds no data of its own; every method reads the outer assignServiceList directly.
     */
    class ConsultTalkPushManageListAdapter extends BaseAdapter {

        public ConsultTalkPushManageListAdapter() {
        }

        @Override
        public int getCount() {
            return assignServiceList.size();
        }

        @Override
        public ConsultTalkServiceInfo getItem(int position) {
            return assignServiceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever rows are added or reordered.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            ViewHolder holder;

            // Recycled rows reuse the ViewHolder stored in the tag, which avoids a fresh inflate
            // and findViewById on each bind.
            if (convertView == null) {
                // A null root means no parent applies layout params from the item's root, which is
                // why the InflateParams lint warning is suppressed.
                convertView = View.inflate(getContext(), R.layout.layout_consult_talk_push_manage_item, null);
                holder = new ViewHolder();
                holder.serviceRootLayout = convertView.findViewById(R.id.serviceRootLayout);
                holder.pushCheck = convertView.findViewById(R.id.pushCheck);
                holder.serviceName = convertView.findViewById(R.id.serviceName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ConsultTalkServiceInfo item = assignServiceList.get(position);

            // Only an exact "Y" checks the box; "N", null or any other value leaves it unchecked.
            if (TextUtils.equals(item.recv_mobile_push, "Y")) {
                holder.pushCheck.setChecked(true);
            } else {
                holder.pushCheck.setChecked(false);
            }

            // The click handler reads this tag back to find the item. The listener is replaced on
            // every bind, so the tag and the captured item always name the same row.
            holder.serviceRootLayout.setTag(R.id.serviceRootLayout, position);

            holder.serviceRootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new state comes from the stored flag, not from the checkbox. For
                    // example, "Y" gives false and anything else gives true.
                    boolean isChecked = !TextUtils.equals(item.recv_mobile_push, "Y");

                    // view is serviceRootLayout, so this lookup only works while pushCheck sits
                    // inside that layout in the item XML.
                    CheckBox checkBox = view.findViewById(R.id.pushCheck);
                    checkBox.setChecked(isChecked);

                    int tagPosition = (int) view.getTag(R.id.serviceRootLayout);
                    final ConsultTalkServiceInfo selectItem = assignServiceList.get(tagPosition);

                    // The flag changes before the request is sent, so a redraw of this row already
                    // shows the new state.
                    selectItem.recv_mobile_push = isChecked ? "Y" : "N";

                    LogHelper.d(TAG, "onCheckedChanged isChecked = " + isChecked + ", change to = " + selectItem.service_name);
                    consultTalkRoomManager.requestUpdateConsultTalkRecvPush(selectItem.recv_mobile_push,
                            selectItem.service_id, new ConsultTalkRoomManager.CommonResultNotifyCallback() {
                                @Override
                                public void notifyResult(boolean success, @Nullable String errorMsg, int resultCode) {
                                    if (success) {
                                        // Looked up by service_type and service_id so the
                                        // manager's own entry matches what the row now shows.
                                        ConsultTalkServiceInfo serviceInfo = consultTalkRoomManager.getConsultTalkAssignInfo(selectItem.service_type,  selectItem.service_id);
                                        serviceInfo.recv_mobile_push = selectItem.recv_mobile_push; // success 시 ServiceInfo 도 업데이트
                                        // The dialog may be gone by the time the result arrives,
                                        // so the toast is shown only while a context is attached.
                                        if (getContext() != null) {
                                            Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (getContext() != null) {
                                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });

            holder.serviceName.setText(item.service_name);

            return convertView;
        }

        class ViewHolder {
            LinearLayout serviceRootLayout;
            CheckBox pushCheck;
            TextView serviceName;
        }
    }

}
