/*
 * Feeds a BaseAdapter list of counsel records, each shown as a card whose detail section expands
 * on tap. getView reuses row views through a ViewHolder and stamps the current position into each
 * clickable view's tag. It then fills the card from the record, and the click handlers read the
 * tag back to find their record. Status codes picked in a spinner and text typed in the edit
 * dialog are written straight into the CRMCounselInfo objects of the shared list, while calls,
 * screen changes and change requests go to an optional ChangeCRMInfoInterface.
 * createCTICodeSpinnerValue builds the spinner items from the CTI code list and needs to run
 * before rows are drawn.
 */
package kr.ne.pridania.MainMenuUI.Crm;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import java.util.List;
import java.util.Set;

import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCounselInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCtiCodeInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class CRMListAdapter extends BaseAdapter {
    private final static String TAG = "CRMListAdapter";

    /**
     * Display names of the CTI codes, kept in the same order as mCrmCtiCodeInfo, so a spinner
     * index is also an index into that list.
     */
    private List<String> ctiCodeSpinnerValue = new ArrayList<>();

    private ArrayList<CRMCounselInfo> mCRMList;  //상담리스트 정보 저장
    private ArrayList<CRMCtiCodeInfo> mCrmCtiCodeInfo;  //CTI 상태코드 저장 (상태 변경에 필요)

    private Context context;

    /**
     * Keyed by record idx rather than by position, so a card stays expanded when its row view is
     * recycled.
     */
    private Set<String> isExpanedSet = new HashSet<>(); //카드뷰 확장여부 저장

    /**
     * One adapter shared by every row's spinner; it is null until createCTICodeSpinnerValue runs.
     */
    private ArrayAdapter<String> all_process_Adapter;

    private ChangeCRMInfoInterface changeCRMInfoInterface;  //UI 데이터를 업데이트 할경우 실행되는 인터페이스

    public CRMListAdapter(Context context, ArrayList<CRMCounselInfo> mCRMList, ArrayList<CRMCtiCodeInfo> mCrmCtiCodeInfo){
        this.context = context;
        // Both lists are kept by reference, and records in mCRMList are edited in place.
        this.mCRMList = mCRMList;
        this.mCrmCtiCodeInfo = mCrmCtiCodeInfo;
        this.isExpanedSet.clear();
    }

    public void createCTICodeSpinnerValue(){
        // Clearing first lets this run again after the code list changes without duplicating
        // names. A new ArrayAdapter is built each time, and rows pick it up the next time they are
        // bound.
        ctiCodeSpinnerValue.clear();

        for(CRMCtiCodeInfo info : mCrmCtiCodeInfo){
            ctiCodeSpinnerValue.add(info.getUser_code_name());
        }

        all_process_Adapter = new ArrayAdapter<String>(context, R.layout.crm_menu_spinner, ctiCodeSpinnerValue);
    }

    public void setChangeCRMInfoInterface(ChangeCRMInfoInterface changeCRMInfoInterface) {
        this.changeCRMInfoInterface = changeCRMInfoInterface;
    }

    @Override
    public int getCount() {
        return mCRMList != null ? mCRMList.size() : 0;
    }

    @Override
    public CRMCounselInfo getItem(int position) {
        return mCRMList != null ? mCRMList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with a record when the list changes.
        return position;
    }

    /**
     * Caches the view lookups for one row; it is stored in the row's tag so recycled rows skip
     * findViewById.
     */
    class ViewHolder{
        CardView cardView;  //카드 그룹
        LinearLayout subInfoLayout; //하위 정보레이아웃

        TextView customer_name;  //고객이름
        TextView customer_number; //고객번호

        TextView counsel_start_time; //상담 시작시간
        TextView proc_time;          //처리 시간

        TextView counsel_content;  //상담내역

        TextView counsel_name_txt; //상담업무명

        TextView process_content;  //상담처리 내역

        Spinner process_value_spinner;  //상담 CTI 상태
        TextView processStatus;   //상담처리 상태

        Button changeCRMProcessBtn;

        TextView agent_name;  //담당자

        ImageButton callButton; //통화발신 버튼
        TextView goWebRtc;      //상담 관리 화면으로 가는 버튼
        TextView viewCRMUserInfo;    //고객정보 보기 버튼
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // A null convertView means there is no row to reuse, so the layout is inflated without a
        // parent and its views are looked up once.
        if(rowView == null){
            rowView = View.inflate(context, R.layout.layout_crm_list_item, null);

            holder = new ViewHolder();

            holder.cardView = (CardView)rowView.findViewById(R.id.cardView);
            holder.subInfoLayout = (LinearLayout) rowView.findViewById(R.id.subInfoLayout);

            holder.customer_name = (TextView)rowView.findViewById(R.id.customer_name);
            holder.customer_number = (TextView)rowView.findViewById(R.id.customer_number);

            holder.counsel_start_time = (TextView)rowView.findViewById(R.id.counsel_start_time);
            holder.proc_time = (TextView)rowView.findViewById(R.id.process_time);

            holder.counsel_content = (TextView)rowView.findViewById(R.id.counsel_content);

            holder.counsel_name_txt = (TextView)rowView.findViewById(R.id.counsel_name_txt);

            holder.process_content = (TextView)rowView.findViewById(R.id.process_content);

            holder.process_value_spinner= (Spinner)rowView.findViewById(R.id.process_value_spinner);
            holder.processStatus = (TextView)rowView.findViewById(R.id.processStatus);
            holder.changeCRMProcessBtn = (Button)rowView.findViewById(R.id.changeCRMProcessBtn);

            holder.agent_name = (TextView)rowView.findViewById(R.id.agent_name);

            holder.callButton = (ImageButton)rowView.findViewById(R.id.callButton);
            holder.goWebRtc = (TextView) rowView.findViewById(R.id.goWebRtc);
            holder.viewCRMUserInfo = (TextView) rowView.findViewById(R.id.viewCRMUserInfo);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        // Tags are rewritten on every bind because a recycled view may now show a different
        // position. Each handler reads its tag at click time instead of trusting the position at
        // the time it was created. The card uses a keyed tag, under the cardView id.
        holder.cardView.setTag(R.id.cardView, position);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag_position = (int)v.getTag(R.id.cardView);
                CRMCounselInfo counselInfo = getItem(tag_position);

                // The detail layout is inside the card, so it is found from the clicked card
                // itself. Updating both the set and the visibility keeps the state correct when
                // the row is redrawn.
                View sub = v.findViewById(R.id.subInfoLayout);
                if (isExpanedSet.contains(counselInfo.idx)) {
                    isExpanedSet.remove(counselInfo.idx);
                    sub.setVisibility(View.GONE);
                } else {
                    isExpanedSet.add(counselInfo.idx);
                    sub.setVisibility(View.VISIBLE);
                }
            }
        });

        holder.process_content.setTag(position);
        holder.process_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag_position = (int)v.getTag();
                LogHelper.d(TAG, "click process content position >> " + tag_position);

                showInputStatusReasonBox(tag_position);
            }
        });

        holder.process_value_spinner.setTag(position);
        // The listener's own position parameter shadows the row position, so the row comes from
        // the spinner's tag instead.
        holder.process_value_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The selected index points into the CTI code list, which matches the spinner
                    // items built from it. The chosen code is stored on the record immediately,
                    // and nothing is sent to the host here.
                    CRMCtiCodeInfo selectCtiCodeInfo = mCrmCtiCodeInfo.get(position);
                    int tag_position = (int)parent.getTag();
                    CRMCounselInfo info = getItem(tag_position);
                    info.setProc_code(selectCtiCodeInfo.getUser_code());
                } catch (Exception e) {
                    ;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        holder.changeCRMProcessBtn.setTag(position);
        holder.changeCRMProcessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag_position = (int)v.getTag();
                LogHelper.d(TAG, "click btn position >> " + tag_position);

                CRMCounselInfo info = getItem(tag_position);
                // Each action button follows the same pattern: it looks up the record by its tag
                // and hands it to the interface, and does nothing if no interface is set.
                if(changeCRMInfoInterface != null) changeCRMInfoInterface.requestChangeCRMInfo(info);
            }
        });

        holder.callButton.setTag(position);
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag_position = (int)v.getTag();
                LogHelper.d(TAG, "click call btn position >> " + tag_position);

                CRMCounselInfo info = getItem(tag_position);
                if(changeCRMInfoInterface != null) changeCRMInfoInterface.requestSendCallToCustomer(info);
            }
        });

        holder.goWebRtc.setTag(position);
        holder.goWebRtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag_position = (int)v.getTag();
                LogHelper.d(TAG, "click go skyrtc btn position >> " + tag_position);
                CRMCounselInfo info = getItem(tag_position);
                if(changeCRMInfoInterface != null) changeCRMInfoInterface.requestGoCounselManageView(info);
            }
        });

        holder.viewCRMUserInfo.setTag(position);
        holder.viewCRMUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag_position = (int)v.getTag();
                LogHelper.d(TAG, "click go skyrtc btn position >> " + tag_position);
                CRMCounselInfo info = getItem(tag_position);
                if(changeCRMInfoInterface != null) changeCRMInfoInterface.requestGoCRMUserInfoView(info);
            }
        });

        // The record is read by position again here, and every setter below overwrites whatever a
        // recycled row showed before, which is why the empty cases set blank text.
        CRMCounselInfo info = getItem(position);
        toggleCardViewSubInfoLayout(info, holder);
        setCardViewColor(info, holder);
        setCustomerInfo(info, holder);
        setProcessTimeInfo(info, holder);
        setCounselInfo(info, holder);
        setProcessSpinner(info, holder, position);
        setProcessUserInfo(info, holder);

        return rowView;
    }

    /** 카드뷰 하위 정보 레이아웃 접기/펼치기 처리*/
    private void toggleCardViewSubInfoLayout(CRMCounselInfo info, ViewHolder holder){
        // Visibility is always set both ways because a recycled row may still carry another card's
        // expanded state.
        if(isExpanedSet.contains(info.idx)) holder.subInfoLayout.setVisibility(View.VISIBLE);
        else holder.subInfoLayout.setVisibility(View.GONE);
    }

    /**카드뷰 컬러 변경 */
    private void setCardViewColor(CRMCounselInfo info, ViewHolder holder){
        String proc_code = info.getProc_code();
        // Unknown or null codes keep the crm_prc_1 color: "PRC7" maps to crm_prc_7, while "PRC11"
        // or null falls back to crm_prc_1. Calling equals on the literal makes a null code safe.
        int color_id = R.color.crm_prc_1;
        if("PRC1".equals(proc_code)) color_id = R.color.crm_prc_1;
        else if("PRC2".equals(proc_code)) color_id = R.color.crm_prc_2;
        else if("PRC3".equals(proc_code)) color_id = R.color.crm_prc_3;
        else if("PRC4".equals(proc_code)) color_id = R.color.crm_prc_4;
        else if("PRC5".equals(proc_code)) color_id = R.color.crm_prc_5;
        else if("PRC6".equals(proc_code)) color_id = R.color.crm_prc_6;
        else if("PRC7".equals(proc_code)) color_id = R.color.crm_prc_7;
        else if("PRC8".equals(proc_code)) color_id = R.color.crm_prc_8;
        else if("PRC9".equals(proc_code)) color_id = R.color.crm_prc_9;
        else if("PRC10".equals(proc_code)) color_id = R.color.crm_prc_10;
        holder.cardView.setCardBackgroundColor(context.getResources().getColor(color_id));
    }

    /** 고객 정보 표시*/
    private void setCustomerInfo(CRMCounselInfo info, ViewHolder holder){
        //CRM 고객 정보 표시
        String customer_info_txt = "";
        String customer_company_name = info.getAddr_member_company();
        String customer_name = info.getAddr_member_name();  //고객 이름
        String customer_number = info.getAddr_tel();  //고객번호를 유선번호 먼저 표시한다.
        // An empty landline number is replaced by the mobile number, which may itself be empty.
        if(customer_number.isEmpty()){
            customer_number = info.getAddr_mobile();
        }

        // Each part is added only when present. With a company X and a name Y, the text is
        // "<company label>: X  <name label>: Y", with two spaces between them; with neither, it is
        // empty.
        if(customer_company_name != null && !customer_company_name.isEmpty()){
            customer_info_txt = context.getString(R.string.contact_company_name) + ": " + customer_company_name + "  ";
        }

        if(customer_name != null && !customer_name.isEmpty()){
            customer_info_txt += context.getString(R.string.callback_customer_name) + ": " + customer_name;
        }

        holder.customer_name.setText(customer_info_txt);
        holder.customer_number.setText(customer_number);
    }

    /** 상담일시, 처리일시 표시 */
    private void setProcessTimeInfo(CRMCounselInfo info, ViewHolder holder){
        // Zero means no time was recorded and shows as blank. Stored times are in seconds and are
        // multiplied by 1000L into milliseconds, in long arithmetic, before formatting.
        if(info.counsel_start_time == 0) holder.counsel_start_time.setText("");
        else {
            String counsel_start_time = CommUtil.getDateString2(info.counsel_start_time*1000L);
            holder.counsel_start_time.setText(counsel_start_time);
        }

        if(info.proc_time == 0) holder.proc_time.setText("");
        else {
            String proc_time = CommUtil.getDateString2(info.proc_time*1000L);
            holder.proc_time.setText(proc_time);
        }
    }

    /** 상담업무, 상담내역 표시 */
    private void setCounselInfo(CRMCounselInfo info, ViewHolder holder){
        holder.counsel_content.setText(info.getCounsel_desc());  //상담내용

        // A null or empty task name clears the field; a name such as "Refund" shows as "(Refund)".
        if(info.getCounsel_name() == null || info.getCounsel_name().isEmpty()) holder.counsel_name_txt.setText("");
        else {
            String counsel_name_txt = String.format("(%s)", info.getCounsel_name());
            holder.counsel_name_txt.setText(counsel_name_txt);
        }

        holder.process_content.setText(info.getProc_desc());
    }

    /** 상담사 처리상태 스피너 (아답터 설정)*/
    private void setProcessSpinner(CRMCounselInfo info, ViewHolder holder, int position){
        // The shared adapter is set on every bind, and the selection comes from the record's own
        // code, so a recycled row does not keep another record's choice.
        holder.process_value_spinner.setAdapter(all_process_Adapter);
        int spinnerPosition = getProcessSpinnerPosition(info);
        holder.process_value_spinner.setSelection(spinnerPosition);

        // The status label shows the same name as the selected item. Failures such as an empty
        // code list or a missing adapter are ignored and leave the label unchanged.
        try {
            String crmProcessValue = all_process_Adapter.getItem(spinnerPosition);
            holder.processStatus.setText(crmProcessValue);
        } catch (Exception e) {

        }
    }

    private int getProcessSpinnerPosition(CRMCounselInfo info){
        int position = 0;

        try {
            // Scans for the first code equal to the record's: with codes [A, B, C] and proc code
            // B, the result is 1. No match gives 0, the first item.
            for(int i=0; i<mCrmCtiCodeInfo.size(); i++){
                if(mCrmCtiCodeInfo.get(i).getUser_code().equals(info.getProc_code())){
                    position = i;
                    break;
                }
            }
        } catch (Exception e) {
            // A null list or a null code entry makes the scan throw; the first item is used
            // instead, and the error is logged.
            position = 0;
            LogHelper.e(TAG, "error getProcessSpinnerPosition " + e.getMessage());
        }

        return position;
    }

    /** 상담 처리상태 사용자 명 표시*/
    private void setProcessUserInfo(CRMCounselInfo info, ViewHolder holder){
        holder.agent_name.setText(info.getProc_username()); //처리상태에 대한 사용자 정보를 표시한다.
    }

    /** 상담 처리내역 상세 편집 다이얼로그 표시 */
    private void showInputStatusReasonBox(int position) {
        final CRMCounselInfo selectCounselInfo = getItem(position);

        // The edit box is prefilled with the record's current processing text.
        final View inputView = View.inflate(context, R.layout.cmr_process_inut_layout, null);
        final EditText intputContent = (EditText) inputView.findViewById(R.id.intputContent);
        intputContent.setText(selectCounselInfo.getProc_desc());

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogeTheme);
        builder.setView(inputView);

        builder.setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String statuReason = intputContent.getText().toString();
                // Save writes only into the record. Nothing here notifies the list, so the row's
                // text shows the new value the next time getView binds that row.
                selectCounselInfo.setProc_desc(statuReason);
            }
        });

        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Host callbacks; each receives the record of the row whose control was used.
     */
    public interface ChangeCRMInfoInterface{
        public void requestChangeCRMInfo(CRMCounselInfo info);  //CRM 상태 변경 요청

        public void requestSendCallToCustomer(CRMCounselInfo info);  //고객 전화걸기 요청
        public void requestGoCounselManageView(CRMCounselInfo info);  //상담 관리 화면으로 이동 요청
        public void requestGoWebRTCHomePage(CRMCounselInfo info);  //스카이 RTC 홈페이지로 이동 요청
        public void requestGoCRMUserInfoView(CRMCounselInfo info);    //고객 정보 관리화면 이동 요청
    }
}
