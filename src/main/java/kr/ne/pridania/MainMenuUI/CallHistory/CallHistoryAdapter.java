/*
 * Binds call-history entries to list rows in one of two modes: a normal mode with call, video,
 * SMS, recording, memo and detail buttons, or a delete mode that shows only a per-row selection
 * checkbox. The caller owns the list, and the adapter changes each entry's isSelected, randomBG
 * and recording fields in place. One shared click listener is attached to every row button, and
 * each button is tagged with its row position under its own view id so the listener can find the
 * entry. Names, company names and avatar ids come from the ManageAllContactInfo singleton, and
 * thumbnails load through Glide into a per-adapter bitmap cache. Set the mode, listener and
 * recording map before the list is shown, because getView reads them on every bind.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListHelper;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

public class CallHistoryAdapter extends BaseAdapter {
    private static final String TAG = CallHistoryAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<CallHistoryInfo> mCallList;
    /**
     * Holds downloaded avatar bitmaps keyed by thumbnail URL, not by photo id. An entry is added
     * only after a load succeeds and is never removed, so the cache lasts as long as the adapter.
     */
    private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();

    public static final int CALL_HISTORY_ADAPTER_MODE_NORMAL = 0;
    public static final int CALL_HISTORY_ADAPTER_MODE_DELETE = 1;
    /**
     * getView tests only for the delete value, so any other number behaves as normal mode.
     */
    public int mCurrentMode = CALL_HISTORY_ADAPTER_MODE_NORMAL;

    private View.OnClickListener mOnClickListener;
    /**
     * Maps a call_sequence to its saved recording. While this is null, no row shows the recording
     * button.
     */
    private HashMap<String, CallRecordLog> mCallRecordHashMap;

    public CallHistoryAdapter(Context context, ArrayList<CallHistoryInfo> callList) {
        this.context = context;
        this.mCallList = callList;
    }

    public void setMode(int mode) {
        mCurrentMode = mode;
    }

    /**
     * Gives every entry a background from CommUtil, which getView then applies to
     * callListContactImage. Rows bound before this runs keep the entry's previous randomBG.
     */
    public void makeRandomBG() {
        if (mCallList != null) {
            for (CallHistoryInfo currentCallHistoryInfo : mCallList) {
                currentCallHistoryInfo.randomBG = CommUtil.getRandomContactBG();
            }
        }
    }

    public void setCallRecordLogMap(HashMap<String, CallRecordLog> map) {
        mCallRecordHashMap = map;
    }

    /**
     * Builds a new list of the selected entries in list order. The result is empty when nothing is
     * selected or the list is null, and callers use its size as the selected count.
     */
    public ArrayList<CallHistoryInfo> getSelectedAll() {
        ArrayList<CallHistoryInfo> tempCallList = new ArrayList<>();
        if (mCallList != null) {
                for (int i = 0; i < mCallList.size(); ++i) {
                    if (mCallList.get(i).isSelected) {
                        tempCallList.add(mCallList.get(i));
                    }
                }
        }
        return tempCallList;
    }

    /**
     * Flips one entry's flag and updates only the checkbox of the passed row instead of redrawing
     * the whole list. v must be a row view made by getView, because its tag is cast to ViewHolder.
     * position must be within the list.
     */
    public void changeSelection(View v, int position) {
        if (mCallList == null) return;
        if (mCallList.get(position).isSelected) {
            mCallList.get(position).isSelected = false;
        } else {
            mCallList.get(position).isSelected = true;
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.checkBox.setSelected(mCallList.get(position).isSelected);
    }

    /**
     * Sets the same flag on every entry, then redraws all rows so each visible checkbox picks up
     * the new state.
     */
    public void setCheckAll(boolean isCheckAll) {
        if (mCallList == null) return;
        for (CallHistoryInfo currentCallHistoryInfo : mCallList) {
            if (isCheckAll) {
                currentCallHistoryInfo.isSelected = true;
            } else {
                currentCallHistoryInfo.isSelected = false;
            }
        }
        notifyDataSetChanged();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public ArrayList<CallHistoryInfo> getCallList() {
        return mCallList;
    }

    @Override
    public int getCount() {
        return mCallList != null ? mCallList.size() : 0;
    }

    /**
     * Returns null for a null or empty list. On a non-empty list, an out-of-range position throws
     * from ArrayList.get.
     */
    @Override
    public CallHistoryInfo getItem(int position) {
        if (mCallList == null || mCallList.size() == 0) return null;
        return mCallList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list is reordered or shortened.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(kr.ne.pridania.R.layout.tab_call_list_item2, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.displayNameOrNum = (TextView) rowView.findViewById(R.id.displayNameOrNum);
            holder.displayCallStartTime = (TextView) rowView.findViewById(kr.ne.pridania.R.id.displayCallStartTime);
            holder.callListContactImage = (ImageView) rowView.findViewById(R.id.callListContactImage);
            holder.callStatImg = (ImageView) rowView.findViewById(R.id.callStatImg);
            holder.sendCallBtn = (ImageView) rowView.findViewById(R.id.sendCallBtn);
            holder.firstName = (TextView) rowView.findViewById(R.id.firstName);
            holder.checkBox = (ImageView) rowView.findViewById(R.id.checkBox);
            holder.chatPhotoAvatar = (ImageView) rowView.findViewById(R.id.chatPhotoAvatar);
            holder.sendVideoCallBtn = (ImageView) rowView.findViewById(R.id.sendVideoCallBtn);
            holder.callTypeTxtView = (TextView) rowView.findViewById(R.id.callTypeTxtView);
            holder.callRecordBtn = (ImageView) rowView.findViewById(R.id.callRecordBtn);
            holder.callMemo = (ImageView) rowView.findViewById(R.id.callMemo);
            holder.funckeyLayout = (LinearLayout) rowView.findViewById(R.id.funckeyLayout);
            holder.sendSmsBtn = (ImageView) rowView.findViewById(R.id.sendSmsBtn);
            holder.detailViewBtn = (ImageView) rowView.findViewById(R.id.detailViewBtn);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Any exception during binding is only logged. The row is returned partly bound and may
        // still show text or icons left from the recycled row.
        try {
            CallHistoryInfo item = getItem(position);
            // number is the party used for the avatar and block-list lookups. It starts as the
            // remote number and is replaced by the transferred number when one exists.
            String number = item.remote_device_id;
            String contactName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(item.remote_device_id);

            // The label is the contact name, with " (Company)" added when a company is known;
            // otherwise it is the formatted number.
            if (contactName != null && !contactName.isEmpty()) {
                holder.displayNameOrNum.setText(contactName);

                String companyName = ManageAllContactInfo.getInstance(context).getCompanyNameFromNumberToNameHashMap(item.remote_device_id);
                if (!TextUtils.isEmpty(companyName)) {
                    String nameWithCompany = contactName + " (" + companyName + ")";
                    holder.displayNameOrNum.setText(nameWithCompany);
                }
            } else {
                holder.displayNameOrNum.setText(CommUtil.changePhoneNumberFormat(item.remote_device_id));
            }

            // A transferred number overrides the label set above. In this branch the company is
            // appended without a space, giving "Name(Company)" instead of "Name (Company)".
            if (item.transferred_device_id != null && !item.transferred_device_id.isEmpty()) {
                String transferedContactName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(item.transferred_device_id);
                if (transferedContactName != null && !transferedContactName.isEmpty()) {
                    holder.displayNameOrNum.setText(transferedContactName);
                    number = item.transferred_device_id;

                    String companyName = ManageAllContactInfo.getInstance(context).getCompanyNameFromNumberToNameHashMap(item.transferred_device_id);
                    if (!TextUtils.isEmpty(companyName)) {
                        String nameWithCompany = transferedContactName + "(" + companyName + ")";
                        holder.displayNameOrNum.setText(nameWithCompany);
                    }
                } else {
                    holder.displayNameOrNum.setText(CommUtil.changePhoneNumberFormat(item.transferred_device_id));
                    number = item.transferred_device_id;
                }
            }

            // Shows the first character of whatever label was chosen. An empty label makes
            // substring throw, and the catch leaves the initial blank.
            try {
                String fullName = holder.displayNameOrNum.getText().toString();
                String firstChar = fullName.substring(0, 1);
                holder.firstName.setText(firstChar);
            } catch (Exception e) {
                holder.firstName.setText("");
            }
            holder.callListContactImage.setBackgroundResource(item.randomBG);

            // The avatar is looked up by number, so a transferred call shows the transferred
            // party's avatar.
            String photoID = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(number);
            displayAvatarImage(holder.chatPhotoAvatar, photoID);

            // call_start_time is in seconds and is converted to milliseconds; for example, "120"
            // becomes 120000. A non-numeric value throws, and the outer catch skips the rest of
            // the bind.
            if (item.call_start_time != null && !item.call_start_time.isEmpty()) {
                long call_start_time = Long.parseLong(item.call_start_time);
                String dateString = CommUtil.getDateString2(call_start_time*1000);
                holder.displayCallStartTime.setText(dateString);
            } else {
                holder.displayCallStartTime.setText("error");
            }
            CallHistoryUtil.setCallTypeImage(holder.callStatImg, item);

            if (item.memo != null && !item.memo.isEmpty()) {
                holder.callMemo.setVisibility(View.VISIBLE);
            } else {
                holder.callMemo.setVisibility(View.GONE);
            }
            // The memo button is tagged and given the listener even when it is hidden or the
            // listener is null.
            holder.callMemo.setTag(R.id.callMemo, position);
            holder.callMemo.setOnClickListener(mOnClickListener);

            // Block-list text is passed only when number is in the block list; otherwise
            // setCallTypeText receives null.
            String blockNumber = null;
            if (BlockListHelper.getInstance().getBlockIdx(number) != null) {
                blockNumber = context.getString(R.string.call_block_number);
            }
            CallHistoryUtil.setCallTypeText(context, holder.callTypeTxtView, item, blockNumber);
            // Without a listener, the call button keeps whatever tag and listener the recycled row
            // already had.
            if (mOnClickListener != null) {
                holder.sendCallBtn.setTag(R.id.sendCallBtn, position);
                holder.sendCallBtn.setOnClickListener(mOnClickListener);
            }

            // The checkbox state is refreshed only in delete mode, because the checkbox is hidden
            // in normal mode.
            if (mCurrentMode == CALL_HISTORY_ADAPTER_MODE_DELETE) {
                holder.checkBox.setSelected(item.isSelected);
            }

            // Delete mode hides the call, video, recording and memo buttons and shows the
            // checkbox. The function-key panel, SMS button and detail button are left as they
            // were.
            if (mCurrentMode == CALL_HISTORY_ADAPTER_MODE_DELETE) {
                holder.sendCallBtn.setVisibility(View.GONE);
                holder.sendVideoCallBtn.setVisibility(View.GONE);
                holder.callRecordBtn.setVisibility(View.GONE);
                holder.callMemo.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);

                if (FunctionMenu.isSupportVideoCall(context)) {
                    if (mOnClickListener != null) {
                        holder.sendVideoCallBtn.setTag(R.id.sendVideoCallBtn, position);
                        holder.sendVideoCallBtn.setOnClickListener(mOnClickListener);
                    }
                    holder.sendVideoCallBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.sendVideoCallBtn.setVisibility(View.GONE);
                }

                // The recording button is hidden first so that a recycled row does not keep
                // showing it. It reappears only when the map has an entry for this call.
                holder.callRecordBtn.setVisibility(View.GONE);

                // Copies the recording's file name and path onto the entry, so the click listener
                // can reach the file through the entry at the tagged position.
                if (mCallRecordHashMap != null && mCallRecordHashMap.containsKey(item.call_sequence)){
                    CallRecordLog saveItem = mCallRecordHashMap.get(item.call_sequence);
                    item.call_record_filename = saveItem.filename;
                    item.call_record_path = saveItem.path;

                    holder.callRecordBtn.setTag(R.id.callRecordBtn, position);
                    holder.callRecordBtn.setOnClickListener(mOnClickListener);
                    holder.callRecordBtn.setVisibility(View.VISIBLE);
                }

                if (MainMenu2.isSupportParseSms(context)) {
                    holder.sendSmsBtn.setTag(R.id.sendSmsBtn, position);
                    holder.sendSmsBtn.setVisibility(View.VISIBLE);
                    holder.sendSmsBtn.setOnClickListener(mOnClickListener);
                } else {
                    holder.sendSmsBtn.setVisibility(View.GONE);
                }

                //          통화이력 상세 보기
                holder.detailViewBtn.setTag(R.id.detailViewBtn, position);
                holder.detailViewBtn.setOnClickListener(mOnClickListener);

                // extended decides whether the function-key panel is open. The adapter reads this
                // flag but never sets it.
                if (item.extended) {
                    holder.funckeyLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.funckeyLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception ee) {
            LogHelper.e(TAG, "error getView " + ee.getMessage());
        }
        return rowView;
    }

    /**
     * Caches the row's child views once per inflated row. The holder is stored as the row's tag,
     * and both getView and changeSelection read it back from there.
     */
    public class ViewHolder {
        public TextView displayNameOrNum; // 대표 전화번호 or 이름
        public TextView displayCallStartTime;
        public ImageView callListContactImage;
        public ImageView callStatImg;
        public ImageView sendCallBtn;
        public TextView firstName;
        public ImageView checkBox;
        public ImageView chatPhotoAvatar;
        public ImageView sendVideoCallBtn;

        public TextView callTypeTxtView;
        public ImageView callRecordBtn;

        public ImageView callMemo;

        public LinearLayout funckeyLayout;
        public ImageView sendSmsBtn;
        public ImageView detailViewBtn;
    }

    /**
     * Tags the view with photoID before any loading starts, so that a late Glide result can tell
     * whether the row has since been rebound. A null or empty id hides the avatar.
     */
    private void displayAvatarImage(ImageView imageView, String photoID) {
        imageView.setTag(R.id.chatPhotoAvatar, photoID);
        if (photoID != null && !photoID.isEmpty()) {
            final String thumb_url = ChatUtils.convertThumbFullPath(photoID);
            // On a cache hit, the stored bitmap is shown, or the view is hidden if the entry is
            // null.
            if (avatarIDHashMap.containsKey(thumb_url)) {
                Bitmap profileImg = avatarIDHashMap.get(thumb_url);
                if (profileImg != null) {
                    imageView.setImageBitmap(profileImg);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } else {
                // Glide's memory cache is skipped, which leaves this adapter's map as the only
                // in-memory copy. Until the load ends, the view keeps its current image and
                // visibility.
                Glide.with(context).asBitmap().load(thumb_url)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // A failed load hides the view without checking the tag.
                                imageView.setVisibility(View.GONE);
                                return false; // 이벤트를 다른클래스로 전송할때는 false, true는 이벤트중단.
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Load Completed...
                                return false; // 이벤트를 다른클래스로 전송할때는 false, true는 이벤트중단.
                            }
                        }).into(new SimpleTarget<Bitmap>(){
                    @Override
                    public void onResourceReady(final Bitmap resource, final Transition<? super Bitmap> transition) {
                        // 생성자에 삽입된 "into" 함수 호출시 실행...
                        if (!avatarIDHashMap.containsKey(thumb_url)) {
                            avatarIDHashMap.put(thumb_url, resource);
                        }
                        // The target holds this exact ImageView; if the row has been recycled by
                        // the time the load finishes, the bitmap is only cached, not shown.
                        if (!photoID.equals(imageView.getTag(R.id.chatPhotoAvatar))) {
                            return;
                        }
                        imageView.setImageBitmap(resource);
                        imageView.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }


}
