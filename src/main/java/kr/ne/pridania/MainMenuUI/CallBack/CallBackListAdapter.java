/*
 * Binds a list of callback requests to expandable card rows in a ListView. getView reuses a cached
 * ViewHolder, re-tags each clickable view with the row position, and then fills the card through
 * helper methods. Expanded state is kept in a set of index_ids rather than in the views, because
 * Android recycles row views for other positions. The spinner and the memo dialog change the
 * CallBackInfo objects in place. The save button, call button and CRM link then pass the item to a
 * ChangeCallbackInfoInterface listener; until one is set, those clicks only log.
 */
package kr.ne.pridania.MainMenuUI.CallBack;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class CallBackListAdapter extends BaseAdapter {

    private static final String TAG = CallBackListAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<CallBackInfo> mCallBackList;

    /**
     * Parallel arrays read from resources, where the same index gives a status label and its
     * numeric code. Codes must parse with Integer.valueOf and match String.valueOf(status) to be
     * found.
     */
    private String spinner_callback_in_process_type[];
    private String spinner_callback_in_process_value[];

    /**
     * index_ids of cards that are currently expanded. It outlives any one row view, so state
     * survives scrolling and recycling.
     */
    private Set<String> isExpanedSet = new HashSet<>();

    /**
     * Requests the adapter sends out. The first passes an item after its status or reason was
     * edited here, the second asks to call the customer, and the third asks to open the CRM view
     * for that entry.
     */
    public interface ChangeCallbackInfoInterface {
        void requestChangeCallbackInfo(CallBackInfo info);

        void requestSendCallToCustomer(CallBackInfo info);

        void requestGoCRMUserInfoView(CallBackInfo callBackInfo);
    }

    /**
     * May stay null; each click handler checks it before calling.
     */
    private CallBackListAdapter.ChangeCallbackInfoInterface changeCallbackInfoInterface;

    public void setChangeCallbackInfoInterface(CallBackListAdapter.ChangeCallbackInfoInterface changeCallbackInfoInterface) {
        this.changeCallbackInfoInterface = changeCallbackInfoInterface;
    }

    /**
     * Keeps the caller's list by reference, so in-place edits here are visible to whoever owns the
     * list. Both string arrays are loaded once, here.
     */
    public CallBackListAdapter(Context context, ArrayList<CallBackInfo> mCallBackList) {
        this.context = context;
        this.mCallBackList = mCallBackList;

        spinner_callback_in_process_type = context.getResources().getStringArray(R.array.spinner_callback_in_process_type);
        spinner_callback_in_process_value = context.getResources().getStringArray(R.array.spinner_callback_in_process_value);

        isExpanedSet.clear();
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getItem is not reached for it.
        return (mCallBackList != null ? mCallBackList.size() : 0);
    }

    @Override
    public CallBackInfo getItem(int position) {
        // Returns null only when the list is null.
        if (mCallBackList != null)
            return mCallBackList.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up child views only for a new row. Recycled rows get their holder
        // back from the view tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_callback_list_item, null);
            holder = new ViewHolder();

            holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            holder.subInfoLayout = (LinearLayout) convertView.findViewById(R.id.subInfoLayout);
            holder.hunt_number = (TextView) convertView.findViewById(R.id.hunt_number);
            holder.hunt_name = (TextView) convertView.findViewById(R.id.hunt_name);
            holder.callback_number = (TextView) convertView.findViewById(R.id.callback_number);
            holder.callback_customer_name = (TextView) convertView.findViewById(R.id.callback_customer_name);
            holder.create_date = (TextView) convertView.findViewById(R.id.create_date);
            holder.callback_time = (TextView) convertView.findViewById(R.id.callback_time);
            holder.status_reason = (TextView) convertView.findViewById(R.id.status_reason);
            holder.process_value_spinner = (Spinner) convertView.findViewById(R.id.process_value_spinner);
            holder.processStatus = (TextView) convertView.findViewById(R.id.processStatus);
            holder.callback_process_value_wrap = (LinearLayout) convertView.findViewById(R.id.callback_process_value_wrap);
            holder.noAssignTxt = (TextView) convertView.findViewById(R.id.noAssignTxt);
            holder.changeCallBackProcessBtn = (Button) convertView.findViewById(R.id.changeCallBackProcessBtn);
            holder.callButton = (ImageButton) convertView.findViewById(R.id.callButton);
            holder.agent_id = (TextView) convertView.findViewById(R.id.agent_id);
            holder.agent_name = (TextView) convertView.findViewById(R.id.agent_name);
            holder.company_name = (TextView) convertView.findViewById(R.id.company_name);
            holder.viewCRMUserInfo = (TextView) convertView.findViewById(R.id.viewCRMUserInfo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        /*************************************************
         * set CardView expand or shrink click event
         *************************************************
         */
        holder.cardView.setTag(R.id.cardView, position);
        // The position comes from the tag at click time, and since the tag is rewritten on every
        // bind, a recycled card reports the row it currently shows. findViewById on the card finds
        // this card's own sub layout.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag(R.id.cardView);
                CallBackInfo info = getItem(position);

                View subInfoLayout = v.findViewById(R.id.subInfoLayout);

                // Set membership and visibility flip together. For example, if index_id "7" is in
                // the set, a click removes it and hides the details, and a second click adds it
                // back and shows them.
                if (isExpanedSet.contains(info.index_id)) {
                    isExpanedSet.remove(info.index_id);

                    subInfoLayout.setVisibility(View.GONE);
                } else {
                    isExpanedSet.add(info.index_id);

                    subInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        /*************************************************
         * set status reason inputbox
         *************************************************
         */
        holder.status_reason.setTag(position);
        holder.status_reason.setVerticalScrollBarEnabled(true);
        // Lets a long status reason scroll inside its TextView.
        holder.status_reason.setMovementMethod(new ScrollingMovementMethod());

        holder.status_reason.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Stops the ListView from taking the gesture while the reason is scrolled, then
                // hands touches back on ACTION_UP.
                view.getParent().requestDisallowInterceptTouchEvent(true);

                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Returns false so the event is not consumed and the click listener below can
                // still fire.
                return false;
            }
        });

        holder.status_reason.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the memo dialog for the row this view is currently bound to.
                int position = (int) v.getTag();
                LogHelper.d(TAG, "click status_reason position >> " + position);
                showInputStatusReasonBox(position);
            }
        });


        /*************************************************
         * set in-process event
         *************************************************
         */
        holder.process_value_spinner.setTag(position);
        // Writes the chosen code into the item in memory only; it is sent out when the change
        // button is pressed. For example, if index 2 holds "3", status becomes 3.
        holder.process_value_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {

                // Any failure, such as a bad index, an unparsable code or a null item, is
                // swallowed and leaves status unchanged.
                try {
                    String process_value = spinner_callback_in_process_value[selectedIndex];
                    // Reads the position from the spinner's own tag, set on the line above on each
                    // bind.
                    int position = (int) parent.getTag();
                    CallBackInfo item = getItem(position);
                    item.setStatus(Integer.valueOf(process_value));
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        /*************************************************
         * set in-process button click event
         *************************************************
         */
        holder.changeCallBackProcessBtn.setTag(position);
        holder.changeCallBackProcessBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                LogHelper.d(TAG, "click btn position >> " + position);

                // Passes the item carrying any status and reason edits made through the spinner or
                // the memo dialog.
                CallBackInfo select_item = getItem(position);

                LogHelper.d(TAG, "select_item getIndex_id = " + select_item.getIndex_id() + ", getStatus = " + select_item.getStatus() + " , getStatus_reason = " + select_item.getStatus_reason());
                if (changeCallbackInfoInterface != null)
                    changeCallbackInfoInterface.requestChangeCallbackInfo(select_item);
            }
        });

        /*************************************************
         * set send call event
         *************************************************
         */
        holder.callButton.setTag(position);
        holder.callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                LogHelper.d(TAG, "click call btn position >> " + position);

                // The listener decides how the call is placed; the adapter only hands over the
                // item.
                CallBackInfo select_item = getItem(position);

                if (changeCallbackInfoInterface != null)
                    changeCallbackInfoInterface.requestSendCallToCustomer(select_item);
            }
        });


        /*************************************************
         * go crm user info view
         *************************************************
         */
        holder.viewCRMUserInfo.setTag(position);
        holder.viewCRMUserInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                LogHelper.d(TAG, "click call btn position >> " + position);
                // The same item object is passed, not a copy.
                CallBackInfo item = getItem(position);
                if (changeCallbackInfoInterface != null)
                    changeCallbackInfoInterface.requestGoCRMUserInfoView(item);
            }
        });


        // Fills the views after the listeners are attached. setInProcessInfo runs after
        // setStatusReasonInfo and decides whether the reason is visible.
        CallBackInfo item = getItem(position);

        toggleCardViewSubInfoLayout(item, holder);
        setCardViewColor(item, holder);
        setHunterInfo(item, holder);
        setCustomerInfo(item, holder);
        setCallbackTimeInfo(item, holder);
        setStatusReasonInfo(item, holder);
        setInProcessInfo(item, holder);
        setAgentInfo(item, holder);
        return convertView;
    }


    /**
     * Restores expanded or collapsed state from the set, because a recycled view may still show
     * the previous row's state.
     */
    private void toggleCardViewSubInfoLayout(CallBackInfo item, ViewHolder holder) {
        if (isExpanedSet.contains(item.index_id)) {
            holder.subInfoLayout.setVisibility(View.VISIBLE);
        } else {
            holder.subInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts from the unassigned color, so status codes outside 0 to 4 fall back to it.
     */
    private void setCardViewColor(CallBackInfo item, ViewHolder holder) {
        int colorResourceId = R.color.callback_unassigned;

        switch (item.getStatus()) {
            case 0:
                colorResourceId = R.color.callback_unassigned;
                break;
            case 1:
                colorResourceId = R.color.callback_progress;
                break;
            case 2:
                colorResourceId = R.color.callback_complete;
                break;
            case 3:
                colorResourceId = R.color.callback_missed;
                break;
            case 4:
                colorResourceId = R.color.callback_giveup;
                break;
        }

        holder.cardView.setCardBackgroundColor(context.getResources().getColor(colorResourceId));
    }

    private void setHunterInfo(CallBackInfo item, ViewHolder holder) {
        String hunt_name = item.getHunt_name();
        String hunt_number = item.getHunt_number();

        holder.hunt_number.setText(hunt_number);
        holder.hunt_name.setText(hunt_name);
    }

    private void setCustomerInfo(CallBackInfo item, ViewHolder holder) {
        String callback_number = item.getCallback_number();
        String callback_customer_name = item.getCallback_customer_name();
        holder.callback_number.setText(callback_number);
        holder.callback_customer_name.setText(callback_customer_name);
        // A null or empty name hides the label. Otherwise the name is shown after a fixed prefix.
        if (TextUtils.isEmpty(item.company_name)) {
            holder.company_name.setVisibility(View.GONE);
        } else {
            holder.company_name.setText(String.format("회사명 : %s", item.company_name));
            holder.company_name.setVisibility(View.VISIBLE);
        }

    }

    private void setCallbackTimeInfo(CallBackInfo item, ViewHolder holder) {
        String create_date = item.getCreate_date();
        String callback_time = item.getCallback_time();

        holder.create_date.setText(create_date);
        holder.callback_time.setText(callback_time);
    }

    private void setStatusReasonInfo(CallBackInfo item, ViewHolder holder) {
        String status_reason = item.getStatus_reason();
        holder.status_reason.setText(status_reason);
    }

    private void setInProcessInfo(CallBackInfo item, ViewHolder holder) {
        int status = item.getStatus();

        // Unassigned rows hide the reason but keep its space with INVISIBLE. They also remove the
        // spinner area and show the no-assignment text.
        if (status == 0) {
            holder.status_reason.setVisibility(View.INVISIBLE);
            holder.callback_process_value_wrap.setVisibility(View.GONE);
            holder.noAssignTxt.setVisibility(View.VISIBLE);
            holder.processStatus.setText(R.string.callback_search_process_type_unspecified);
        } else {
            holder.status_reason.setVisibility(View.VISIBLE);
            holder.callback_process_value_wrap.setVisibility(View.VISIBLE);
            holder.noAssignTxt.setVisibility(View.GONE);
            // Converts the status to a string to find its index. For example, status 2 becomes
            // "2", and the index where "2" sits in the value array selects both the spinner entry
            // and the label.
            int position = getStatusPosition(String.valueOf(status));
            holder.process_value_spinner.setSelection(position);
            holder.processStatus.setText(spinner_callback_in_process_type[position]);
        }


    }

    /**
     * Linear search over the value codes. It returns 0 when nothing matches or on an exception, so
     * an unknown status shows as the first entry.
     */
    private int getStatusPosition(String status) {
        try {
            for (int i = 0; i < spinner_callback_in_process_value.length; i++) {
                if (status.equals(spinner_callback_in_process_value[i])) {
                    return i;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    /**
     * Pre-fills the dialog with the row's number, name and current reason.
     */
    private void showInputStatusReasonBox(int position) {
        final CallBackInfo item = getItem(position);
        View dialogView = View.inflate(context, R.layout.callback_meno_inut_layout, null);
        final EditText intputMenu = (EditText) dialogView.findViewById(R.id.intputMenu);
        TextView callbackNumberView = (TextView) dialogView.findViewById(R.id.callback_number);
        TextView callbackCustomerNameView = (TextView) dialogView.findViewById(R.id.callback_customer_name);

        callbackNumberView.setText(item.getCallback_number());
        callbackCustomerNameView.setText(item.getCallback_customer_name());
        intputMenu.setText(item.getStatus_reason());

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.AlertDialogeTheme);
        mBuilder.setView(dialogView);
        mBuilder.setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String status_reason_input = intputMenu.getText().toString();
                // Saving only updates the item. The row shows the new text on its next bind
                // through setStatusReasonInfo, and the listener gets it when the change button is
                // pressed.
                item.setStatus_reason(status_reason_input);
            }
        });
        mBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling leaves the item's reason unchanged.
                dialog.cancel();
            }
        });

        mBuilder.show();
    }

    private void setAgentInfo(CallBackInfo item, ViewHolder holder) {
        String agent_id = item.getAgent_id();
        String agent_name = item.getAgent_name();

        holder.agent_id.setText(agent_id);
        holder.agent_name.setText(agent_name);
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        CardView cardView;
        LinearLayout subInfoLayout;
        TextView hunt_number;
        TextView hunt_name;
        TextView callback_number;
        TextView callback_customer_name;
        TextView create_date;
        TextView callback_time;
        TextView status_reason;
        Spinner process_value_spinner;
        LinearLayout callback_process_value_wrap;
        TextView processStatus;
        Button changeCallBackProcessBtn;
        ImageButton callButton;
        TextView noAssignTxt;

        TextView agent_id;
        TextView agent_name;
        TextView company_name;
        TextView viewCRMUserInfo;
    }
}
