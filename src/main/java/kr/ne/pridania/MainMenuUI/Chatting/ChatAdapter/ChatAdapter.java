/*
 * Feeds a chat message list into an Android ListView, drawing each ChatMessagesInfo as one of
 * three row kinds: a message bubble, a date line or a system line. getView reuses holders and, for
 * bubbles, calls setAlignment. setAlignment picks the sender's side, dispatches on the message
 * type to the text, image, video, file, MMS or map renderer, and then sets the time, the unread or
 * send-state badge and the avatar. Click listeners are shared fields; each reads a row position or
 * an MMSTagClass from a view tag and looks the item up again through getItem. The chat mode set
 * through setAdaperChatMode steers the delete menu, the SMS badges, the avatar lookup and read
 * notifications, so it should be set before rows are bound. createAdapterTime and requestCheckMap
 * make sure an unread-count request for an older message fires at most once per message key.
 */
package kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.gun0912.tedpermission.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.R;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.FirebaseChat.ChatDetailView.DetailViewActivity;
import kr.ne.pridania.FirebaseChat.ChatDetailView.DetailViewParcelable;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.ContentDownload.AsyncFileDownloadProcess;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.ParseChat.Chat.ChatThemeColor;
import kr.ne.pridania.ParseChat.ConsultTalk.MMSTagClass;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.MediaStoreFile;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {

    private static final String TAG = ChatAdapter.class.getSimpleName();
    /**
     * Text messages longer than this many characters are cut in setDisplayTextView: a
     * 5000-character message shows its first 3995 characters plus " ...", 3999 in all.
     */
    private static final int MAX_DISP_CHAT_MSG = 4000;

    /**
     * Chat context the adapter is drawing for; it decides which long-press menu entries appear,
     * how SMS send badges are filled, where avatars come from and whether read receipts are sent.
     */
    public enum AdapterChatMode {NORMAL_CHAT, SMS_CHAT, MO_SMS_CHAT, VIDEO_CHAT}
    /**
     * Starts as NORMAL_CHAT in the constructor and changes only through setAdaperChatMode.
     */
    private AdapterChatMode adapterChatMode;
    private String mySmsDN;

    /**
     * Color int (not a resource id) applied to time, sender and date-line text when their holders
     * are first created; changing it later does not touch rows already created.
     */
    private int outSideTextColor;
    /**
     * Receives read notifications for incoming messages in setAlignment; when null,
     * FirebaseChatManager is called directly instead.
     */
    private ReadMessageCallback readMessageCallback;
    /**
     * Asked for the unread count of messages sent before this adapter was created; see
     * requestCheckMap.
     */
    private SetListenerBeforeMessage listenerBeforeMessage;
    /**
     * Performs the real deletion after the user confirms in longClick_delete; the adapter itself
     * does not remove the item there.
     */
    private ActionCallBack actionCallBack;
    /**
     * Held by reference, so the caller's list and the adapter's list are one object; add and
     * delete calls change the caller's list too.
     */
    private ArrayList<ChatMessagesInfo> mChatMessageList;
    /**
     * Message keys for which requestBeforeMsgListener has already been called, so scrolling a row
     * back into view does not repeat the request for the same key.
     */
    private HashMap<String, Boolean> requestCheckMap = new HashMap<>();
    /**
     * Epoch milliseconds at construction; messages whose transaction_time is lower count as older
     * messages for the unread-count request.
     */
    private long createAdapterTime = 0;
    private Context context;
    /**
     * Theme resources (bubble drawables, text and time colors) applied to every bubble row in
     * getView.
     */
    private ChatThemeColor chatThemeColor;

    public ChatAdapter(Context context, ArrayList<ChatMessagesInfo> objects) {
        this.context = context;
        // The stored theme name is turned into the enum with valueOf, which throws
        // IllegalArgumentException when the name matches no constant.
        this.chatThemeColor = ChatThemeColor.valueOf(SharedPreferenceManager.getChatTheme(context));
        this.mChatMessageList = objects ;
        this.adapterChatMode = AdapterChatMode.NORMAL_CHAT;
        this.outSideTextColor = context.getResources().getColor(R.color.video_chat_outside_txt_color);
        this.mySmsDN = SharedPreferenceManager.getMySmsDN(context);
        // Must run in the constructor so createAdapterTime is fixed before the first row is bound.
        getAdapterCreateTime();
    }

    /**
     * Changes take effect at the next bind; call notifyDataSetChanged afterwards if rows are
     * already on screen.
     */
    public void setAdaperChatMode(AdapterChatMode mode) {
        adapterChatMode = mode;
    }

    /**
     * Takes a color resource id and resolves it to a color int; when the lookup throws, for
     * example on an unknown id, the default outside-text color is used instead.
     */
    public void setOutSideTextColor(int color) {
        try {
            outSideTextColor = context.getResources().getColor(color);
        }
        catch (Exception e) {
            outSideTextColor = context.getResources().getColor(R.color.video_chat_outside_txt_color);
        }
    }

    /**
     * Calendar.getTimeInMillis is epoch time, which does not depend on the time zone, so the UTC
     * setting does not change the stored value.
     */
    private void getAdapterCreateTime() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        createAdapterTime = calendar.getTimeInMillis();
    }

    public void setListenerBeforeMessage(SetListenerBeforeMessage listener) {
        listenerBeforeMessage = listener;
    }

    public void setReadMessageCallback(ReadMessageCallback callback) {
        readMessageCallback = callback;
    }

    public void setActionCallBack(ActionCallBack callback) {
        actionCallBack = callback;
    }

    /**
     * Swaps the list reference and redraws; the old list is no longer read.
     */
    public void setData(ArrayList<ChatMessagesInfo> objects) {
        mChatMessageList = objects;
        notifyDataSetChanged();
    }

    /**
     * Appends at the end and redraws the list at once.
     */
    public void add(ChatMessagesInfo object) {
        LogHelper.d(TAG,"ChatAdapter add new message");
        mChatMessageList.add(object);
        notifyDataSetChanged();
    }

    /**
     * Inserts at the index; ArrayList throws IndexOutOfBoundsException when position is negative
     * or larger than the current size.
     */
    public void add(int position, ChatMessagesInfo object) {
        LogHelper.d(TAG,"ChatAdapter add new message");
        mChatMessageList.add(position, object);
        notifyDataSetChanged();
    }

    public ArrayList<ChatMessagesInfo> getData() {
        return mChatMessageList;
    }

    /**
     * Walks from the newest item backwards and returns the first one whose transfer is finished,
     * so a message still uploading at the end is skipped; null when the list is null, empty or
     * holds no finished item.
     */
    public ChatMessagesInfo getLastData() {
        if (mChatMessageList!= null && mChatMessageList.size() > 0) {
            for (int idx=mChatMessageList.size()-1; idx >= 0; idx--) {
                ChatMessagesInfo chatMessagesInfo = mChatMessageList.get(idx);
                if (chatMessagesInfo.getProgressFinish())
                    return chatMessagesInfo;
            }
        }
        return null;
    }

    /**
     * Replaces an item but carries over its time and grouping flags so the time label and sender
     * grouping of the row stay as they were. Positions at or past getCount are ignored, a negative
     * position throws, and no redraw is triggered, so the caller must call notifyDataSetChanged.
     */
    public void changeItem(int position, ChatMessagesInfo newItem) {
        if (position < getCount()) {
            ChatMessagesInfo oldItem = mChatMessageList.get(position);
            newItem.setTransaction_time(oldItem.getTransaction_time());
            newItem.setIs_TimeLine(oldItem.is_TimeLine());
            newItem.setIs_sameUser(oldItem.getIs_sameUser());
            newItem.setIs_sameMinute(oldItem.getIs_sameMinute());
            mChatMessageList.remove(position);
            mChatMessageList.add(position, newItem);
        }
    }

    /**
     * Resets the search word and flag on every item and redraws once; does nothing and skips the
     * redraw when the list is empty.
     */
    public void clearSearchMode() {
        if (mChatMessageList != null && mChatMessageList.size() > 0) {
            for (int idx = 0; idx < mChatMessageList.size();idx++) {
                ChatMessagesInfo chatMessagesInfo = mChatMessageList.get(idx);
                chatMessagesInfo.setSearchWord("");
                chatMessagesInfo.setSearchMode(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search for the first item whose key matches ignoring case; returns -1 when nothing
     * matches, the list is empty, or message_key is null, since equalsIgnoreCase(null) is false.
     */
    public int getMsgPosition(String message_key) {
        try {
            if (mChatMessageList != null && mChatMessageList.size() > 0) {
                for (int idx = 0; idx < mChatMessageList.size(); idx++) {
                    ChatMessagesInfo chatMessagesInfo = mChatMessageList.get(idx);
                    if (chatMessagesInfo != null && chatMessagesInfo.getMessage_key() != null &&
                            chatMessagesInfo.getMessage_key().equalsIgnoreCase(message_key))
                        return idx;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getMsgPosition " + e.getMessage());
        }
        return -1;
    }

    /**
     * Same search by exact transaction time; when two items share a time, the lower index wins.
     */
    public int getMsgPosition(long transaction_time) {
        try {
            if (mChatMessageList != null && mChatMessageList.size() > 0) {
                for (int idx = 0; idx < mChatMessageList.size(); idx++) {
                    ChatMessagesInfo chatMessagesInfo = mChatMessageList.get(idx);
                    if (chatMessagesInfo != null && chatMessagesInfo.getTransaction_time() == transaction_time)
                        return idx;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getMsgPosition " + e.getMessage());
        }
        return -1;
    }

    /**
     * Removes without bounds check and without redraw; the caller handles both.
     */
    public void deleteItem(int position) {
        mChatMessageList.remove(position);
    }

    /**
     * Deletes the last item with the given key and keeps the time labels right. In a run of
     * same-minute messages only the last one has getIs_sameMinute false and shows the time; if
     * that one is deleted, the item just before it loses its same-minute flag so it shows the time
     * instead.
     */
    public void deleteMessage(String delete_message_key) {
        try {
            if (mChatMessageList != null && mChatMessageList.size() > 0) {
                // Scanning from the end finds the newest match first and stops after one removal.
                for (int position = mChatMessageList.size()-1; position >= 0; position--) {
                    ChatMessagesInfo chatMessagesInfo = mChatMessageList.get(position);
                    // A null key throws here; the catch below only logs it.
                    if (delete_message_key.equals(chatMessagesInfo.getMessage_key())) {
                        if (!chatMessagesInfo.getIs_sameMinute()) {
                            int compareIdx = position-1;
                            // The previous item is updated only when its index is at least 1.
                            if (compareIdx > 0) {
                                ChatMessagesInfo compareMsgObj = mChatMessageList.get(compareIdx);
                                if (compareMsgObj.getIs_sameMinute())
                                    compareMsgObj.setIs_sameMinute(false);
                            }
                        }
                        mChatMessageList.remove(position);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }

        } catch (Exception e) {
            LogHelper.e(TAG,"Error deleteMessage " + e.getMessage());
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty so the ListView draws nothing instead of failing.
        return mChatMessageList!=null? mChatMessageList.size():0;
    }

    @Override
    public ChatMessagesInfo getItem(int position) {
        // An out-of-range position is logged and answered with the last item instead of throwing,
        // which keeps stale click positions from crashing; null only when the list is null or
        // empty.
        if (null != mChatMessageList) {
            try {
                return mChatMessageList.get(position);
            }
            catch (Exception e) {
                LogHelper.e(TAG,"getItem abnormal position. " + " now chat size is " + mChatMessageList.size() + ", position : " + position);
                if (mChatMessageList.size() > 0)
                    return mChatMessageList.get(mChatMessageList.size()-1);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns 1 for date lines, 2 for items whose sender is "system" (any case) and 0 for normal
     * bubbles; these values must stay below getViewTypeCount so the ListView recycles each kind
     * separately.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessagesInfo chatMessage = getItem(position);
        if (chatMessage == null) {
            LogHelper.e(TAG,"getItemViewType chatMessage IS NULL");
            // A missing item is treated as a normal bubble so the type stays in range.
            return 0;
        }
        if (chatMessage.is_TimeLine()) {
            return 1;
        } else if (chatMessage.getFrom_user().equalsIgnoreCase("system")){
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Three row kinds: bubble, date line and system line, matching getItemViewType.
        return 3;
    }

    /**
     * Builds or reuses the row for the item's type. Because convertView comes from the same type
     * pool, its tag is the matching holder kind, and every bind must reset whatever an earlier
     * message left on the reused views.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessagesInfo chatMessage = getItem(position);
        final int itemViewType = getItemViewType(position);
        ViewHolder viewHolder;
        TimeLineViewHolder timeLineViewHolder;
        SystemLineViewHolder systemLineViewHolder;

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View convertViewMain = null;
        if (itemViewType == 0) {
            if (convertView == null) {
                // Inflating with a null parent means the layout's root layout parameters are not
                // applied by the inflater.
                convertViewMain = mInflater.inflate(R.layout.list_item_chat_message, null);
                viewHolder = createViewHolder(convertViewMain);
                convertViewMain.setTag(viewHolder);
            } else {
                convertViewMain = convertView;
                viewHolder = (ViewHolder) convertViewMain.getTag();
            }

            // In the SMS modes the unread badge starts empty on every bind. setAlignment, called
            // below, may then fill it in again with send progress or failure counts.
            if (adapterChatMode == AdapterChatMode.SMS_CHAT || adapterChatMode == AdapterChatMode.MO_SMS_CHAT) {
                viewHolder.chat_opper_unread_cnt.setText("");
                viewHolder.chat_opper_unread_cnt.setCompoundDrawablesRelative(null,null,null,null);
            }

            // Sets side, content, time and badge; runs before the theme colors below, so those
            // colors win over anything set inside it.
            setAlignment(viewHolder, chatMessage, position);

            // Theme colors and bubble drawables are set again on every bind; this also replaces
            // the background chosen by addContentBackgroundPadding or
            // removeContentBackgroundPadding for this row.
            viewHolder.contentWithLeftBackground.setBackground(context.getDrawable(chatThemeColor.leftBgColor));
            viewHolder.txtLeftMessage.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.txtLeftTime.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
            viewHolder.txtChatSender.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
            viewHolder.left_chat_opper_unread_cnt.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
            viewHolder.fileNameLeft.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.fileSizeLeft.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.fileLimitDayLeft.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.fileLeftDivider.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.fileImageLeft.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.fileOpenTxtLeft.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.fileOpenArrowLeft.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.mapLeftLineTxt1.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.mapLeftLineTxt2.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            viewHolder.mmsLeftMessage.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));

            viewHolder.contentWithRightBackground.setBackground(context.getDrawable(chatThemeColor.rightBgColor));
            viewHolder.txtRightMessage.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.txtRightTime.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
            viewHolder.chat_opper_unread_cnt.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
            viewHolder.fileNameRight.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.fileSizeRight.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.fileLimitDayRight.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.fileRightDivider.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.fileImageRight.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.fileOpenTxtRight.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.fileOpenArrowRight.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.mapRightLineTxt1.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            viewHolder.mmsRightMessage.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));

        } else if (itemViewType == 1) {
            if (convertView == null) {
                convertViewMain = mInflater.inflate(R.layout.list_item_chat_time_line, null);
                timeLineViewHolder = new TimeLineViewHolder();
                timeLineViewHolder.time_Line = convertViewMain.findViewById(R.id.time_Line);
                timeLineViewHolder.time_Line.setTextColor(outSideTextColor);
                convertViewMain.setTag(timeLineViewHolder);
            } else {
                convertViewMain = convertView;
                timeLineViewHolder = (TimeLineViewHolder) convertViewMain.getTag();
            }
            // Date line text wraps the converted message time in dashes, using format selector 1
            // of CommUtil.convertUTCtoLocalTime.
            timeLineViewHolder.time_Line.setText("----- " + CommUtil.convertUTCtoLocalTime(chatMessage.getTransaction_time(), 1) + " -----");
            // The theme time color replaces the outside-text color set when this holder was
            // created.
            timeLineViewHolder.time_Line.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
        } else if (itemViewType == 2) {
            if (convertView == null) {
                convertViewMain = mInflater.inflate(R.layout.list_item_chat_system_line, null);
                systemLineViewHolder = new SystemLineViewHolder();
                systemLineViewHolder.chat_system_msg = convertViewMain.findViewById(R.id.chat_system_msg);
                convertViewMain.setTag(systemLineViewHolder);
            } else {
                convertViewMain = convertView;
                systemLineViewHolder = (SystemLineViewHolder) convertViewMain.getTag();
            }
            // System lines show the raw message text with no links or search highlighting.
            systemLineViewHolder.chat_system_msg.setText(chatMessage.getMessage());
            systemLineViewHolder.chat_system_msg.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
        }
        return convertViewMain;
    }

    /**
     * Collects every image and video message in list order, skipping those without a URL, so the
     * detail viewer can page through all media in the room starting from the tapped one.
     */
    private ArrayList<DetailViewParcelable> setDetailViewParamParcelableList() {
        ArrayList<DetailViewParcelable> detailViewParcelables = new ArrayList<>();
        for (ChatMessagesInfo chatMessagesInfo : mChatMessageList) {
            if (chatMessagesInfo.getMessage_type() != null &&
                    (chatMessagesInfo.getMessage_type().equalsIgnoreCase("video") ||
                            chatMessagesInfo.getMessage_type().equalsIgnoreCase("image"))) {
                if (chatMessagesInfo.getMessage() == null) {
                    continue;
                }
                DetailViewParcelable detailViewParcelable = new DetailViewParcelable(
                        chatMessagesInfo.getRoom_key(), chatMessagesInfo.getMessage_key(),
                        chatMessagesInfo.getMessage(), chatMessagesInfo.getContentSize(),
                        chatMessagesInfo.getFrom_user(), chatMessagesInfo.getTransaction_time(),
                        chatMessagesInfo.getMessage_type(), chatMessagesInfo.getClient_key(),
                        chatMessagesInfo.getOriginFileName()
                );
                detailViewParcelables.add(detailViewParcelable);
            }
        }
        return detailViewParcelables;
    }

    //sms 채팅의 경우
    private ArrayList<DetailViewParcelable> setDetailViewParamForSMS(ChatMessagesInfo chatMessagesInfo,
                                                                     ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfos) {
        ArrayList<DetailViewParcelable> detailViewParcelables = new ArrayList<>();

        for (ChatMessagesInfo.MMSAttachInfo mmsAttachInfo : mmsAttachInfos) {
            if (mmsAttachInfo.type.startsWith("image")) {
                DetailViewParcelable detailViewParcelable = new DetailViewParcelable(
                        chatMessagesInfo.getRoom_key(), chatMessagesInfo.getMessage_key(),
                        mmsAttachInfo.upload_path, 0L,
                        chatMessagesInfo.getFrom_user(), chatMessagesInfo.getTransaction_time(),
                        "image", chatMessagesInfo.getClient_key(),
                        mmsAttachInfo.origin_name
                );
                detailViewParcelables.add(detailViewParcelable);
            }
        }
        return detailViewParcelables;
    }

    /**
     * Downloads one MMS attachment. When FunctionMenu.isSupportESP is true the download is refused
     * with a toast. On Android Q and later it starts at once; on older versions it first asks for
     * WRITE_EXTERNAL_STORAGE and starts only on grant, while a denial is just logged.
     */
    private void startDownloadMMSFile(ChatMessagesInfo msg, ChatMessagesInfo.MMSAttachInfo mmsAttachInfo) {
        if (FunctionMenu.isSupportESP(context)) {
            Toast.makeText(context, R.string.chat_do_not_download, Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The download task gets the room and client keys, the attachment's upload path as the
            // file to fetch and its original name for saving, then runs on the shared thread pool.
            AsyncFileDownloadProcess asyncFileDownloadProcess = new AsyncFileDownloadProcess(context) ;
            asyncFileDownloadProcess.setRoomKey(msg.getRoom_key()) ;
            asyncFileDownloadProcess.setClientKey(msg.getClient_key()) ;
            asyncFileDownloadProcess.setDownloadFileName(mmsAttachInfo.upload_path) ;
            asyncFileDownloadProcess.setMsgType(mmsAttachInfo.type) ;
            LogHelper.e(TAG, "startDownloadMMSFile origin = " + mmsAttachInfo.origin_name);
            asyncFileDownloadProcess.setOriginFileName(mmsAttachInfo.origin_name);
            asyncFileDownloadProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
        }
        else  {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    AsyncFileDownloadProcess asyncFileDownloadProcess = new AsyncFileDownloadProcess(context) ;
                    asyncFileDownloadProcess.setRoomKey(msg.getRoom_key()) ;
                    asyncFileDownloadProcess.setClientKey(msg.getClient_key()) ;
                    asyncFileDownloadProcess.setDownloadFileName(mmsAttachInfo.upload_path) ;
                    asyncFileDownloadProcess.setMsgType(mmsAttachInfo.type) ;
                    LogHelper.e(TAG, "startDownloadMMSFile origin = " + mmsAttachInfo.origin_name);
                    asyncFileDownloadProcess.setOriginFileName(mmsAttachInfo.origin_name);
                    asyncFileDownloadProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
                }

                @Override
                public void onPermissionDenied(List<String> permissionedDenied) {
                    LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                }
            };

            CommUtil.permissionCheck(context, permissionlistener, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Downloads a chat file or video whose server location is the message text itself; it requests
     * no storage permission, so callers on older Android versions ask for it first.
     */
    private void startDownloadFile(ChatMessagesInfo msg) {
        if (FunctionMenu.isSupportESP(context)) {
            Toast.makeText(context, R.string.chat_do_not_download, Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncFileDownloadProcess asyncFileDownloadProcess = new AsyncFileDownloadProcess(context) ;
        asyncFileDownloadProcess.setRoomKey(msg.getRoom_key()) ;
        asyncFileDownloadProcess.setClientKey(msg.getClient_key()) ;
        asyncFileDownloadProcess.setDownloadFileName(msg.getMessage()) ;
        asyncFileDownloadProcess.setMsgType(msg.getMessage_type()) ;
        LogHelper.e(TAG, "startDownloadFile origin = " + msg.getOriginFileName());
        asyncFileDownloadProcess.setOriginFileName(msg.getOriginFileName());
        asyncFileDownloadProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
    }

    /**
     * Positive width and height give the image a fixed size; zero or negative values fall back to
     * wrap_content, which is how setRightMessage resets a recycled image.
     */
    private void addWidthHeightToImageView(ImageView img, int width, int height) {
        if (width > 0 && height > 0) {
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(width, height);
            img.setLayoutParams(layoutParam);
        } else {
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            img.setLayoutParams(layoutParam);
        }
    }

    /**
     * Clears padding so media fills the bubble; with the flag set the background also becomes
     * fully transparent, while files pass false to keep their bubble.
     */
    private void removeContentBackgroundPadding(RelativeLayout imagecontent, boolean maig) {
        imagecontent.setPadding(0,0,0,0);
        if (maig) {
            imagecontent.setBackgroundColor(Color.parseColor("#00000000"));
        }
    }

    /**
     * Restores bubble padding and the side's bubble drawable that an earlier media message may
     * have removed from this reused row. Both horizontal and vertical padding come from the same
     * top/bottom dimension.
     */
    private void addContentBackgroundPadding(RelativeLayout imagecontent, boolean right_left) {
        final int TOP_BOTTOM_PADDING = context.getResources().getDimensionPixelOffset(R.dimen.content_background_padding_top_bottom);
        final int LEFT_RIGHT_PADDING = context.getResources().getDimensionPixelOffset(R.dimen.content_background_padding_top_bottom);

        imagecontent.setPadding(LEFT_RIGHT_PADDING, TOP_BOTTOM_PADDING, LEFT_RIGHT_PADDING, TOP_BOTTOM_PADDING);
        if (right_left) {
            imagecontent.setBackground(context.getResources().getDrawable(R.drawable.chat_right_bg));
        }
        else {
            imagecontent.setBackground(context.getResources().getDrawable(R.drawable.chat_left_bg));
        }
    }

    /**
     * Hides the text, image, video badge and file block so the type renderer only shows what its
     * message needs.
     */
    private void setHideMsgComponent(TextView msg, ImageView img, TextView videoPlay, RelativeLayout fileLayout) {
        msg.setVisibility(View.GONE);
        img.setVisibility(View.GONE);
        videoPlay.setVisibility(View.GONE);
        fileLayout.setVisibility(View.GONE);
    }

    /**
     * Renders an own message: resets every right-side part, then dispatches on the type string
     * ignoring case. An unknown type is drawn as text, and the progress and video badge are
     * updated for every type at the end.
     */
    private void setRightMessage(final ViewHolder viewHolder, final ChatMessagesInfo chatMessage, final int position) {
        String chat_message_type = chatMessage.getMessage_type();
        setHideMsgComponent(viewHolder.txtRightMessage, viewHolder.imgRightMessage, viewHolder.videoPlayRight, viewHolder.fileTransRightWrap);
        hideRightMMSComponent(viewHolder);
        hideRightMapComponent(viewHolder);
        addContentBackgroundPadding(viewHolder.contentWithRightBackground, true);
        // A recycled image view may still hold the fixed size of an earlier picture; wrap_content
        // clears it before a renderer sets a new size.
        addWidthHeightToImageView(viewHolder.imgRightMessage, 0,0);

        if (chat_message_type.equalsIgnoreCase("text")) {
            setDisplayTextView(chatMessage, viewHolder.txtRightMessage);
        } else if (chat_message_type.equalsIgnoreCase("image")) {
            setDisplayImageView(chatMessage, viewHolder.contentWithRightBackground, viewHolder.imgRightMessage, position);
        } else if (chat_message_type.equalsIgnoreCase("video")) {
            setDisplayVideoView(chatMessage, viewHolder.contentWithRightBackground, viewHolder.imgRightMessage, viewHolder.videoPlayRight, position);
        } else if (chat_message_type.equalsIgnoreCase("file")) {
            setDisplayFileView(chatMessage, viewHolder.contentWithRightBackground, viewHolder.fileTransRightWrap, viewHolder.fileNameRight,
                    viewHolder.fileLimitDayRight, viewHolder.fileSizeRight, position);
        } else if (chat_message_type.equalsIgnoreCase("mms")) {
            setMMSMessageView(viewHolder, chatMessage, position);
        } else if (chat_message_type.equalsIgnoreCase("map")) {
            setDisplayMapView(viewHolder, chatMessage, position);
        } else {
            LogHelper.e(TAG, "setRightMessage no.... type.. no.. no...");
            setDisplayTextView(chatMessage, viewHolder.txtRightMessage);
        }
        setDisplayExtraView(chatMessage, viewHolder.progressBarRight, viewHolder.videoPlayRight);
    }

    /**
     * Renders a message from someone else the same way as setRightMessage, except that an unknown
     * type is only logged and the bubble stays empty.
     */
    public void setLeftMessage(final ViewHolder viewHolder, final ChatMessagesInfo chatMessage, final int position) {
        String message = chatMessage.getMessage();
        String chat_message_type = chatMessage.getMessage_type();
        setHideMsgComponent(viewHolder.txtLeftMessage, viewHolder.imgLeftMessage, viewHolder.videoPlayLeft, viewHolder.fileTransLeftWrap);
        hideLeftMMSComponent(viewHolder);
        hideLeftMapComponent(viewHolder);
        addContentBackgroundPadding(viewHolder.contentWithLeftBackground, false);

        if (chat_message_type.equalsIgnoreCase("text")) {
            setDisplayTextView(chatMessage, viewHolder.txtLeftMessage);
        } else if (chat_message_type.equalsIgnoreCase("image")) {
            setDisplayImageView(chatMessage, viewHolder.contentWithLeftBackground, viewHolder.imgLeftMessage, position);
        } else if (chat_message_type.equalsIgnoreCase("video")) {
            setDisplayVideoView(chatMessage,  viewHolder.contentWithLeftBackground, viewHolder.imgLeftMessage, viewHolder.videoPlayLeft, position);
        } else if (chat_message_type.equalsIgnoreCase("file")) {
            setDisplayFileView(chatMessage, viewHolder.contentWithLeftBackground, viewHolder.fileTransLeftWrap, viewHolder.fileNameLeft,
                    viewHolder.fileLimitDayLeft, viewHolder.fileSizeLeft, position);
        } else if (chat_message_type.equalsIgnoreCase("mms")) {
            setMMSMessageView(viewHolder, chatMessage, position);
        } else if (chat_message_type.equalsIgnoreCase("map")) {
            setDisplayMapView(viewHolder, chatMessage, position);
        }else {
            LogHelper.e(TAG, "setLeftMessage no.... type.. no.. no...");
        }
        setDisplayExtraView(chatMessage, viewHolder.progressBarLeft, viewHolder.videoPlayLeft);
    }

    /**
     * The right side has three MMS image slots, unlike the ten image and ten file slots hidden on
     * the left.
     */
    private void hideRightMMSComponent(final ViewHolder viewHolder) {
        viewHolder.mmsRightLayout.setVisibility(View.GONE);
        viewHolder.mmsRightImage1.setVisibility(View.GONE);
        viewHolder.mmsRightImage2.setVisibility(View.GONE);
        viewHolder.mmsRightImage3.setVisibility(View.GONE);
        viewHolder.mmsRightMessage.setVisibility(View.GONE);
    }

    private void hideLeftMMSComponent(final ViewHolder viewHolder) {
        viewHolder.mmsLeftLayout.setVisibility(View.GONE);
        viewHolder.mmsLeftImage1.setVisibility(View.GONE);
        viewHolder.mmsLeftImage2.setVisibility(View.GONE);
        viewHolder.mmsLeftImage3.setVisibility(View.GONE);
        viewHolder.mmsLeftImage4.setVisibility(View.GONE);
        viewHolder.mmsLeftImage5.setVisibility(View.GONE);
        viewHolder.mmsLeftImage6.setVisibility(View.GONE);
        viewHolder.mmsLeftImage7.setVisibility(View.GONE);
        viewHolder.mmsLeftImage8.setVisibility(View.GONE);
        viewHolder.mmsLeftImage9.setVisibility(View.GONE);
        viewHolder.mmsLeftImage10.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout1.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout2.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout3.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout4.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout5.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout6.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout7.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout8.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout9.setVisibility(View.GONE);
        viewHolder.mmsLeftFileLayout10.setVisibility(View.GONE);
        viewHolder.mmsLeftMessage.setVisibility(View.GONE);
    }

    private void hideRightMapComponent(final ViewHolder viewHolder) {
        viewHolder.mapRightLayout.setVisibility(View.GONE);
        viewHolder.mapRightImg.setVisibility(View.GONE);
        viewHolder.mapRightLineTxt1.setVisibility(View.GONE);
        viewHolder.mapRightLineTxt2.setVisibility(View.GONE);
    }

    private void hideLeftMapComponent(final ViewHolder viewHolder) {
        viewHolder.mapLeftLayout.setVisibility(View.GONE);
        viewHolder.mapLeftImg.setVisibility(View.GONE);
        viewHolder.mapLeftLineTxt1.setVisibility(View.GONE);
        viewHolder.mapLeftLineTxt2.setVisibility(View.GONE);
    }

    /**
     * Lays out an MMS message: picks the slot views for the sender's side as assigned below, then
     * places attachment number n (0-based) in slot n+1 by its MIME type prefix. Image and video
     * attachments share the same image slots, audio and other files use the file slots, and
     * attachments past index 9 match no case and are not shown.
     */
    private void setMMSMessageView(final ViewHolder viewHolder, final ChatMessagesInfo chatMessage, final int position) {
        LinearLayout mmsLayout;

        // image attachments
        ImageView mmsImage1, mmsImage2, mmsImage3, mmsImage4, mmsImage5, mmsImage6, mmsImage7, mmsImage8, mmsImage9, mmsImage10;

        // video attachments
        ImageView mmsVideo1, mmsVideo2, mmsVideo3, mmsVideo4, mmsVideo5, mmsVideo6, mmsVideo7, mmsVideo8, mmsVideo9, mmsVideo10;

        RelativeLayout mmsFileLayout1, mmsFileLayout2, mmsFileLayout3, mmsFileLayout4, mmsFileLayout5,
                mmsFileLayout6, mmsFileLayout7, mmsFileLayout8, mmsFileLayout9, mmsFileLayout10;

        TextView mmsMessage;

        if (chatMessage.getIs_me() == 1) {
            mmsLayout = viewHolder.mmsRightLayout;
            mmsImage1 = viewHolder.mmsRightImage1;
            mmsImage2 = viewHolder.mmsRightImage2;
            mmsImage3 = viewHolder.mmsRightImage3;
            mmsImage4 = viewHolder.mmsLeftImage4;
            mmsImage5 = viewHolder.mmsLeftImage5;
            mmsImage6 = viewHolder.mmsLeftImage6;
            mmsImage7 = viewHolder.mmsLeftImage7;
            mmsImage8 = viewHolder.mmsLeftImage8;
            mmsImage9 = viewHolder.mmsLeftImage9;
            mmsImage10 = viewHolder.mmsLeftImage10;

            mmsVideo1 = viewHolder.mmsRightImage1;
            mmsVideo2 = viewHolder.mmsRightImage2;
            mmsVideo3 = viewHolder.mmsRightImage3;
            mmsVideo4 = viewHolder.mmsLeftImage4;
            mmsVideo5 = viewHolder.mmsLeftImage5;
            mmsVideo6 = viewHolder.mmsLeftImage6;
            mmsVideo7 = viewHolder.mmsLeftImage7;
            mmsVideo8 = viewHolder.mmsLeftImage8;
            mmsVideo9 = viewHolder.mmsLeftImage9;
            mmsVideo10 = viewHolder.mmsLeftImage10;

            mmsFileLayout1 = viewHolder.mmsLeftFileLayout1;
            mmsFileLayout2 = viewHolder.mmsLeftFileLayout2;
            mmsFileLayout3 = viewHolder.mmsLeftFileLayout3;
            mmsFileLayout4 = viewHolder.mmsLeftFileLayout4;
            mmsFileLayout5 = viewHolder.mmsLeftFileLayout5;
            mmsFileLayout6 = viewHolder.mmsLeftFileLayout6;
            mmsFileLayout7 = viewHolder.mmsLeftFileLayout7;
            mmsFileLayout8 = viewHolder.mmsLeftFileLayout8;
            mmsFileLayout9 = viewHolder.mmsLeftFileLayout9;
            mmsFileLayout10 = viewHolder.mmsLeftFileLayout10;

            mmsMessage = viewHolder.mmsRightMessage;
        } else {
            mmsLayout = viewHolder.mmsLeftLayout;
            mmsImage1 = viewHolder.mmsLeftImage1;
            mmsImage2 = viewHolder.mmsLeftImage2;
            mmsImage3 = viewHolder.mmsLeftImage3;
            mmsImage4 = viewHolder.mmsLeftImage4;
            mmsImage5 = viewHolder.mmsLeftImage5;
            mmsImage6 = viewHolder.mmsLeftImage6;
            mmsImage7 = viewHolder.mmsLeftImage7;
            mmsImage8 = viewHolder.mmsLeftImage8;
            mmsImage9 = viewHolder.mmsLeftImage9;
            mmsImage10 = viewHolder.mmsLeftImage10;

            mmsVideo1 = viewHolder.mmsLeftImage1;
            mmsVideo2 = viewHolder.mmsLeftImage2;
            mmsVideo3 = viewHolder.mmsLeftImage3;
            mmsVideo4 = viewHolder.mmsLeftImage4;
            mmsVideo5 = viewHolder.mmsLeftImage5;
            mmsVideo6 = viewHolder.mmsLeftImage6;
            mmsVideo7 = viewHolder.mmsLeftImage7;
            mmsVideo8 = viewHolder.mmsLeftImage8;
            mmsVideo9 = viewHolder.mmsLeftImage9;
            mmsVideo10 = viewHolder.mmsLeftImage10;

            mmsFileLayout1 = viewHolder.mmsLeftFileLayout1;
            mmsFileLayout2 = viewHolder.mmsLeftFileLayout2;
            mmsFileLayout3 = viewHolder.mmsLeftFileLayout3;
            mmsFileLayout4 = viewHolder.mmsLeftFileLayout4;
            mmsFileLayout5 = viewHolder.mmsLeftFileLayout5;
            mmsFileLayout6 = viewHolder.mmsLeftFileLayout6;
            mmsFileLayout7 = viewHolder.mmsLeftFileLayout7;
            mmsFileLayout8 = viewHolder.mmsLeftFileLayout8;
            mmsFileLayout9 = viewHolder.mmsLeftFileLayout9;
            mmsFileLayout10 = viewHolder.mmsLeftFileLayout10;
            mmsMessage = viewHolder.mmsLeftMessage;
        }

        // The MMS block was hidden by hideRight/LeftMMSComponent before this call; only slots that
        // get an attachment become visible again.
        mmsLayout.setVisibility(View.VISIBLE);
        ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfos = chatMessage.getMmsAttachInfos();

        for (int idx =0; idx < mmsAttachInfos.size(); idx++) {
            ChatMessagesInfo.MMSAttachInfo mmsAttachInfo = mmsAttachInfos.get(idx);
            String upload_file = mmsAttachInfo.upload_file;
            String upload_path = mmsAttachInfo.upload_path;
            String media_type = mmsAttachInfo.type;
            String origin_name = mmsAttachInfo.origin_name;

            // For example, attachments [image/jpeg, audio/amr, text/plain] fill image slot 1, file
            // slot 2 as audio and file slot 3 as a generic file.
            if (media_type.startsWith("image")) {
                switch(idx){
                    case 0 :   displayMMSImageView(chatMessage, mmsImage1, upload_path, position, idx); break;
                    case 1 :   displayMMSImageView(chatMessage, mmsImage2, upload_path, position, idx); break;
                    case 2 :   displayMMSImageView(chatMessage, mmsImage3, upload_path, position, idx); break;
                    case 3 :   displayMMSImageView(chatMessage, mmsImage4, upload_path, position, idx); break;
                    case 4 :   displayMMSImageView(chatMessage, mmsImage5, upload_path, position, idx); break;
                    case 5 :   displayMMSImageView(chatMessage, mmsImage6, upload_path, position, idx); break;
                    case 6 :   displayMMSImageView(chatMessage, mmsImage7, upload_path, position, idx); break;
                    case 7 :   displayMMSImageView(chatMessage, mmsImage8, upload_path, position, idx); break;
                    case 8 :   displayMMSImageView(chatMessage, mmsImage9, upload_path, position, idx); break;
                    case 9 :   displayMMSImageView(chatMessage, mmsImage10, upload_path, position, idx); break;
                }
            }
            else if (media_type.startsWith("video")) {
                switch(idx){
                    case 0 :   displayMMSVideoView(chatMessage, mmsVideo1, upload_path, upload_file, origin_name, position, idx); break;
                    case 1 :   displayMMSVideoView(chatMessage, mmsVideo2, upload_path, upload_file, origin_name, position, idx); break;
                    case 2 :   displayMMSVideoView(chatMessage, mmsVideo3, upload_path, upload_file, origin_name, position, idx); break;
                    case 3 :   displayMMSVideoView(chatMessage, mmsVideo4, upload_path, upload_file, origin_name, position, idx); break;
                    case 4 :   displayMMSVideoView(chatMessage, mmsVideo5, upload_path, upload_file, origin_name, position, idx); break;
                    case 5 :   displayMMSVideoView(chatMessage, mmsVideo6, upload_path, upload_file, origin_name, position, idx); break;
                    case 6 :   displayMMSVideoView(chatMessage, mmsVideo7, upload_path, upload_file, origin_name, position, idx); break;
                    case 7 :   displayMMSVideoView(chatMessage, mmsVideo8, upload_path, upload_file, origin_name, position, idx); break;
                    case 8 :   displayMMSVideoView(chatMessage, mmsVideo9, upload_path, upload_file, origin_name, position, idx); break;
                    case 9 :   displayMMSVideoView(chatMessage, mmsVideo10, upload_path, upload_file, origin_name, position, idx); break;
                }
            }
            else if (media_type.startsWith("audio")) {
                switch(idx){
                    case 0 :   displayMMSAudioAndFileView("audio", mmsFileLayout1, upload_path, upload_file, origin_name, position, idx); break;
                    case 1 :   displayMMSAudioAndFileView("audio", mmsFileLayout2, upload_path, upload_file, origin_name, position, idx); break;
                    case 2 :   displayMMSAudioAndFileView("audio", mmsFileLayout3, upload_path, upload_file, origin_name, position, idx); break;
                    case 3 :   displayMMSAudioAndFileView("audio", mmsFileLayout4, upload_path, upload_file, origin_name, position, idx); break;
                    case 4 :   displayMMSAudioAndFileView("audio", mmsFileLayout5, upload_path, upload_file, origin_name, position, idx); break;
                    case 5 :   displayMMSAudioAndFileView("audio", mmsFileLayout6, upload_path, upload_file, origin_name, position, idx); break;
                    case 6 :   displayMMSAudioAndFileView("audio", mmsFileLayout7, upload_path, upload_file, origin_name, position, idx); break;
                    case 7 :   displayMMSAudioAndFileView("audio", mmsFileLayout8, upload_path, upload_file, origin_name, position, idx); break;
                    case 8 :   displayMMSAudioAndFileView("audio", mmsFileLayout9, upload_path, upload_file, origin_name, position, idx); break;
                    case 9 :   displayMMSAudioAndFileView("audio", mmsFileLayout10, upload_path, upload_file, origin_name, position, idx); break;
                }
            }
            else {
                switch(idx){
                    case 0 :   displayMMSAudioAndFileView("file", mmsFileLayout1, upload_path, upload_file, origin_name, position, idx); break;
                    case 1 :   displayMMSAudioAndFileView("file", mmsFileLayout2, upload_path, upload_file, origin_name, position, idx); break;
                    case 2 :   displayMMSAudioAndFileView("file", mmsFileLayout3, upload_path, upload_file, origin_name, position, idx); break;
                    case 3 :   displayMMSAudioAndFileView("file", mmsFileLayout4, upload_path, upload_file, origin_name, position, idx); break;
                    case 4 :   displayMMSAudioAndFileView("file", mmsFileLayout5, upload_path, upload_file, origin_name, position, idx); break;
                    case 5 :   displayMMSAudioAndFileView("file", mmsFileLayout6, upload_path, upload_file, origin_name, position, idx); break;
                    case 6 :   displayMMSAudioAndFileView("file", mmsFileLayout7, upload_path, upload_file, origin_name, position, idx); break;
                    case 7 :   displayMMSAudioAndFileView("file", mmsFileLayout8, upload_path, upload_file, origin_name, position, idx); break;
                    case 8 :   displayMMSAudioAndFileView("file", mmsFileLayout9, upload_path, upload_file, origin_name, position, idx); break;
                    case 9 :   displayMMSAudioAndFileView("file", mmsFileLayout10, upload_path, upload_file, origin_name, position, idx); break;
                }
            }
        }

        // Body text is optional; with no text the text view stays hidden.
        if (chatMessage.getMessage() != null && chatMessage.getMessage().length() >0){
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(chatMessage.getMessage());
            // Phone numbers, emails and web addresses are turned into links using the schemes
            // stored in string resources.
            Linkify.addLinks(builder, Patterns.PHONE, context.getString(R.string.schme_phone) + ":");
            Linkify.addLinks(builder, Patterns.EMAIL_ADDRESS, context.getString(R.string.schme_email) + ":");
            Linkify.addLinks(builder, Patterns.WEB_URL, context.getString(R.string.schme_weburl) + ":");

            // In search mode setSearchWordColor sets the text with the match highlight; otherwise
            // the whole text is colored for the sender's side.
            if (chatMessage.isSearchMode()) {
                setSearchWordColor(mmsMessage, builder, chatMessage.getSearchWord());
            } else {
                int color = chatThemeColor.rightTextColor;
                if (chatMessage.is_me == 1)
                    color = chatThemeColor.rightTextColor;
                else
                    color = chatThemeColor.leftTextColor;

                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)),
                        0, chatMessage.getMessage().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mmsMessage.setText(builder);
            }
            // LinkMovementMethod is needed for the link spans added above to respond to taps.
            mmsMessage.setMovementMethod(LinkMovementMethod.getInstance());
            mmsMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a text message: cuts it to MAX_DISP_CHAT_MSG, adds tappable links, colors it by side
     * or highlights search matches, and opens the long-press menu. Leftover drawables and click
     * listeners from an earlier message on this reused view are cleared first. A null message
     * throws at the length check.
     */
    private void setDisplayTextView(final ChatMessagesInfo chatMessage, TextView txtMessage) {
        String message = chatMessage.getMessage();
        final String msg = message;
        String output = message;
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setCompoundDrawablesRelative(null,null,null,null);
        txtMessage.setOnClickListener(null);

        if (message.length() > MAX_DISP_CHAT_MSG) {
            // Keeps 3995 characters and appends " ..." (4 characters), so the shown text has 3999
            // characters.
            output = message.substring(0, MAX_DISP_CHAT_MSG-5).concat(" ...");
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(output);
        Linkify.addLinks(builder, Patterns.PHONE, context.getString(R.string.schme_phone) + ":");
        Linkify.addLinks(builder, Patterns.EMAIL_ADDRESS, context.getString(R.string.schme_email) + ":");
        Linkify.addLinks(builder, Patterns.WEB_URL, context.getString(R.string.schme_weburl) + ":");

        if (chatMessage.isSearchMode()) {
            setSearchWordColor(txtMessage, builder, chatMessage.getSearchWord());
        } else {
            int color = chatThemeColor.rightTextColor ;
            if (chatMessage.is_me == 1)
                color = chatThemeColor.rightTextColor ;
            else
                color = chatThemeColor.leftTextColor ;

            // The color span covers the possibly shortened text, which is why output.length is
            // used instead of the original length.
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)),
                    0, output.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            txtMessage.setText(builder);
        }

        txtMessage.setMovementMethod(LinkMovementMethod.getInstance());

        txtMessage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogHelper.d(TAG, "setDisplayTextView onLongClick = " + msg);
                showLongClickPopup(chatMessage);
                return true;
            }
        });
    }

    /**
     * Builds the long-press menu. Delete is offered only for own messages in NORMAL_CHAT,
     * VIDEO_CHAT and MO_SMS_CHAT, and Copy only for text. Image, video, file and map add nothing;
     * any other type returns without a dialog. For example, an incoming image in a normal chat
     * ends with an empty menu and no dialog, and an own text in SMS_CHAT gets only Copy.
     */
    private void showLongClickPopup(final ChatMessagesInfo chatMessage) {
        String chat_message_type = chatMessage.getMessage_type();
        final ArrayList<String> menuList = new ArrayList<>();

        if (chatMessage.getIs_me() == 1) {
            if (adapterChatMode == AdapterChatMode.NORMAL_CHAT) {
                menuList.add(context.getString(R.string.common_delete));
            } else if (adapterChatMode == AdapterChatMode.VIDEO_CHAT) {
                menuList.add(context.getString(R.string.common_delete));
            } else if (adapterChatMode == AdapterChatMode.MO_SMS_CHAT) {
                menuList.add(context.getString(R.string.common_delete));
            }
        }

        if (chat_message_type.equalsIgnoreCase("text")) {
            menuList.add(context.getString(R.string.common_copy));
        } else if (chat_message_type.equalsIgnoreCase("image")
                || chat_message_type.equalsIgnoreCase("video")
                || chat_message_type.equalsIgnoreCase("file")
                || chat_message_type.equalsIgnoreCase("map")) {
            // do nothing..
        } else {
            LogHelper.e(TAG, "abnormal chat type");
            return;
        }

        if (menuList.size() == 0) {
            LogHelper.e(TAG, "abnormal menu size");
            return;
        }

        final SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context, context.getString(R.string.common_action_select), menuList, -1);
        singleChoiceDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int position) {
                // The chosen entry is matched by its label text, so the labels here must stay
                // equal to the ones added above.
                String operation = menuList.get(position);
                LogHelper.d(TAG, "showLongClickPopup = " + operation);
                if(operation.equals(context.getString(R.string.common_delete))) {
                    longClick_delete(chatMessage);
                } else if(operation.equals(context.getString(R.string.common_copy))) {
                    longClick_copy(chatMessage);
                }
            }
        });
        singleChoiceDialog.showDlg();
    }

    /**
     * Asks for confirmation before deleting; MO_SMS_CHAT uses its own description string. On
     * confirm the message is handed to actionCallBack; when no callback is set, confirming does
     * nothing.
     */
    private void longClick_delete(final ChatMessagesInfo chatMessage) {
        int desc_str;
        if (adapterChatMode == AdapterChatMode.MO_SMS_CHAT)
            desc_str = R.string.chat_mo_message_delete_desc;
        else
            desc_str = R.string.chat_message_delete_desc;

        new AlertDialog.Builder(context, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(desc_str)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LogHelper.d(TAG, "delete message id : " + chatMessage.getMessage_key());
                        if (actionCallBack != null)
                            actionCallBack.deleteChatmessage(chatMessage);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Copies the full message text, not the shortened display text.
     */
    private void longClick_copy(final ChatMessagesInfo chatMessage) {
        CommUtil.copyTextToClipboard(context, chatMessage.getMessage());
        Toast.makeText(context, R.string.chat_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Highlights every case-insensitive match of the keyword in white on red and sets the result
     * on the view. Pattern.quote makes the keyword literal, so "a.b" matches "A.B" but not "axb".
     * An error on one match is logged and the rest are still highlighted.
     */
    private void setSearchWordColor(TextView txtMessage, CharSequence input, String keyword) {
        Spannable wordToSpan = new SpannableStringBuilder(input);
        ForegroundColorSpan fcs = null;
        BackgroundColorSpan bgcs = null;

        Pattern p= Pattern.compile(Pattern.quote(keyword),Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            try {
                fcs = new ForegroundColorSpan(Color.rgb(255, 255, 255));
                bgcs = new BackgroundColorSpan(Color.rgb(255, 0, 0));
                wordToSpan.setSpan(fcs, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                wordToSpan.setSpan(bgcs, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            } catch (Exception e) {
                LogHelper.d(TAG, "error setSearchWordColor " + e.getMessage());
            }
        }
        txtMessage.setText(wordToSpan);
    }

    /**
     * Picks the map views for the sender's side and lets displayMapView fill them.
     */
    private void setDisplayMapView(final ViewHolder viewHolder, final ChatMessagesInfo chatMessage, final int position) {
        LinearLayout mapLayout;
        ImageView mapImage;
        TextView txt1, txt2;

        if (chatMessage.getIs_me() == 1) {
            mapLayout = viewHolder.mapRightLayout;
            mapImage = viewHolder.mapRightImg;
            txt1 = viewHolder.mapRightLineTxt1;
            txt2 = viewHolder.mapRightLineTxt2;
        } else {
            mapLayout = viewHolder.mapLeftLayout;
            mapImage = viewHolder.mapLeftImg;
            txt1 = viewHolder.mapLeftLineTxt1;
            txt2 = viewHolder.mapLeftLineTxt2;
        }
        displayMapView(mapLayout, mapImage, txt1, txt2, chatMessage, position);
    }

    /**
     * Opens a tapped map message in a maps app. The row position comes from the tag under
     * R.id.chat_back_text and the item is fetched again; the place is read from a JSON object
     * stored in originFileName with keys name, formatted_address, latitude and longitude.
     */
    View.OnClickListener mapClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (int)v.getTag(R.id.chat_back_text);
            ChatMessagesInfo chatMessage = getItem(position);
            LogHelper.e(TAG,"mapClickListener " + chatMessage.getMessage() + " , position " + position);

            if (chatMessage.getRoom_key() == null || chatMessage.getRoom_key().isEmpty())
                return;
            if (chatMessage.getOriginFileName() == null || chatMessage.getOriginFileName().isEmpty())
                return;

            try {
                LogHelper.d(TAG, "mapClickListener mapJson = " + chatMessage.getOriginFileName());
                JSONObject jsonObj = new JSONObject(chatMessage.getOriginFileName());
                String place_name = jsonObj.getString("name");
                String place_addr = jsonObj.getString("formatted_address");
                String place_latitude = jsonObj.getString("latitude");
                String place_longitude = jsonObj.getString("longitude");

                // An empty place name falls back to the address as the map label.
                String place_label = (place_name == null || place_name.isEmpty())? place_addr:place_name ;

                // For latitude 37.5, longitude 127.0 and label Cafe this gives
                // geo:37.5,127.0?q=37.5%2C127.0(Cafe)&z=16, since Uri.encode escapes the comma but
                // leaves parentheses.
                String uriBegin = "geo"+ ":" + place_latitude + "," + place_longitude;
                String query = place_latitude + "," + place_longitude + "(" + place_label + ")";
                String encodedQuery = Uri.encode(query);
                String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                Uri uri = Uri.parse(uriString);

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Targets the Google Maps app package; if it cannot handle the intent, the same
                // coordinates open as a web map link instead.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(mapIntent);
                } else {
                    String uri1 = "https://www.google.com/maps?q=" + place_latitude + "," + place_longitude;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri1));
                    context.startActivity(intent);
                }
            } catch(Exception e) {
                LogHelper.e(TAG, "error mapClickListener " + e.getMessage());
            }
        }
    };

    /**
     * Shows a map message: the message text is the map image URL, and the place name and address
     * come from the JSON in originFileName. With a name both lines show; without it only the
     * address shows on the first line; on bad JSON both lines stay hidden.
     */
    private void displayMapView(LinearLayout mapLayout, ImageView mapImage, TextView txt1, TextView txt2,
                                final ChatMessagesInfo chatMessage, int position) {
        String message = chatMessage.getMessage();
        String place_name = null;
        String place_addr = null;

        mapLayout.setVisibility(View.VISIBLE);
        mapImage.setVisibility(View.VISIBLE);

        try {
            JSONObject jsonObj = new JSONObject(chatMessage.getOriginFileName());
            place_name = jsonObj.getString("name");
            place_addr = jsonObj.getString("formatted_address");

            if (place_name != null && !place_name.isEmpty()) {
                txt1.setText(place_name);
                txt2.setText(place_addr);
                txt1.setVisibility(View.VISIBLE);
                txt2.setVisibility(View.VISIBLE);
            } else {
                txt1.setText(place_addr);
                txt1.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Glide.with(context).load(message)
                .error(R.drawable.no_img).placeholder(R.drawable.no_media)
                .into(mapImage);

        // Stores the row position under R.id.chat_back_text, the key mapClickListener reads.
        mapLayout.setTag(R.id.chat_back_text, Integer.valueOf(position));
        mapLayout.setOnClickListener(mapClickListener);

        mapLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogHelper.d(TAG, "displayMapView onLongClick");
                showLongClickPopup(chatMessage);
                return true;
            }
        });
    }

    /**
     * Opens the media viewer for a tapped image, passing the tapped URL and the gallery of all
     * images and videos so the viewer can start at this one.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (int)v.getTag(R.id.chat_back_text);
            ChatMessagesInfo chatMessage = getItem(position);
            LogHelper.e(TAG,"imageClickListener " + chatMessage.getMessage() + " , position " + position);

            if (chatMessage.getRoom_key() == null || chatMessage.getRoom_key().isEmpty())
                return;

            if (chatMessage.getMessage() == null) {
                LogHelper.e(TAG,"Error imageClickListener params..");
                return;
            }

            Intent intent = new Intent(context, DetailViewActivity.class);
            intent.putExtra("detail_room_key", chatMessage.getRoom_key());
            intent.putExtra("detail_thumb_image", chatMessage.getMessage());

            final ArrayList<DetailViewParcelable> detailViewParcelables = setDetailViewParamParcelableList();
            intent.putParcelableArrayListExtra("detail_parcelable_data", detailViewParcelables);
            context.startActivity(intent);
        }
    };

    /**
     * Handles a tap on the video badge. The Boolean under R.drawable.playvideo is set by
     * setDisplayExtraView: true means a local copy exists and the viewer opens, false means the
     * badge hides and the download starts. Before Android Q both actions wait for storage
     * permission.
     */
    View.OnClickListener videoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (int)v.getTag(R.id.chat_back_text);
            final ChatMessagesInfo chatMessage = getItem(position);
            // Unboxing requires the tag to have been set, which setDisplayExtraView does only once
            // the message's transfer is finished.
            final boolean downloadOK = (Boolean)v.getTag(R.drawable.playvideo);

            LogHelper.e(TAG,"videoClickListener " + chatMessage.getMessage() + " , position " + position + ", downloadOK " + downloadOK);

            if (chatMessage.getRoom_key() == null || chatMessage.getRoom_key().isEmpty())
                return;
            if (chatMessage.getMessage() == null) {
                LogHelper.e(TAG, "Error videoClickListener params..");
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (downloadOK) {
                    Intent intent = new Intent(context, DetailViewActivity.class);
                    intent.putExtra("detail_room_key", chatMessage.getRoom_key());
                    intent.putExtra("detail_thumb_image", chatMessage.getMessage());
                    final ArrayList<DetailViewParcelable> detailViewParcelables = setDetailViewParamParcelableList();
                    intent.putParcelableArrayListExtra("detail_parcelable_data", detailViewParcelables);
                    context.startActivity(intent);
                } else {
                    v.setVisibility(View.GONE);
                    startDownloadFile(chatMessage);
                }
            } else {
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        if (downloadOK) {
                            Intent intent = new Intent(context, DetailViewActivity.class);
                            intent.putExtra("detail_room_key", chatMessage.getRoom_key());
                            intent.putExtra("detail_thumb_image", chatMessage.getMessage());

                            final ArrayList<DetailViewParcelable> detailViewParcelables = setDetailViewParamParcelableList();
                            intent.putParcelableArrayListExtra("detail_parcelable_data", detailViewParcelables);
                            context.startActivity(intent);
                        } else {
                            v.setVisibility(View.GONE);
                            startDownloadFile(chatMessage);
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> permissionedDenied) {
                        LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                    }
                };

                CommUtil.permissionCheck(context, permissionlistener, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    };

    /**
     * Opens or downloads a tapped file. Taps during an upload or download are ignored. From
     * Android Q a copy is searched in the Downloads collection by original name; earlier versions
     * search the download folder by original name, then by the message value, and ask for storage
     * permission before opening or downloading.
     */
    View.OnClickListener fileClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (int)v.getTag(R.id.chat_back_text);
            final ChatMessagesInfo chatMessage = getItem(position);
            LogHelper.d(TAG, "fileClickListener " + chatMessage.getMessage());

            if (!chatMessage.getProgressFinish()){
                LogHelper.e(TAG, "now file up/down loading... so return");
                return ;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStoreFile mediaStoreFile = CommUtil.findFileInDownloadFolderOverQOS(context.getApplicationContext(), chatMessage.getOriginFileName());
                if (mediaStoreFile != null) {
                    ChatUtils.actionFileView(context, mediaStoreFile.getUri(), chatMessage.getOriginFileName());
                } else {
                    startDownloadFile(chatMessage);
                }
            }
            else {
                String f_downloadPath = null;
                if (chatMessage.getOriginFileName() != null && !chatMessage.getOriginFileName().isEmpty()) {
                    f_downloadPath = ChatUtils.checkExistedFileInDownloadFolder(chatMessage.getOriginFileName());
                }
                if (f_downloadPath == null) {
                    f_downloadPath = ChatUtils.checkExistedFileInDownloadFolder(chatMessage.getMessage());
                }
                final String downloadPath = f_downloadPath;

                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        if (downloadPath != null) {
                            ChatUtils.actionFileView(context, downloadPath);
                        } else {
                            startDownloadFile(chatMessage);
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> permissionedDenied) {
                        LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                    }
                };

                CommUtil.permissionCheck(context, permissionlistener, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    };

    /**
     * Shows an image message in one of three ways. Preview bytes, present while an upload runs,
     * are decoded and shown at native size when both sides are under 210 pixels, otherwise scaled
     * to DISPLAY_MAX_RESOLUTION. GIF URLs play once and replay on tap. Other URLs load through
     * Glide with a size cap and get the viewer click and long-press menu.
     */
    private void setDisplayImageView(final ChatMessagesInfo chatMessage, RelativeLayout imageContent, final ImageView imgMessage, final int position) {
        final String msg = chatMessage.getMessage();
        removeContentBackgroundPadding(imageContent, true);
        imgMessage.setVisibility(View.VISIBLE);

        Bitmap bitmap = null ;
        if(chatMessage.imageBytes != null && chatMessage.imageBytes.length >0 ) {
            bitmap = BitmapFactory.decodeByteArray(chatMessage.imageBytes, 0, chatMessage.imageBytes.length);
        }
        if (bitmap != null) {
            LogHelper.d(TAG, "View preview image...");
            int iWith = bitmap.getWidth();
            int iHeight = bitmap.getHeight();

            // For example, a 150x180 preview is shown as is, while 300x100 is scaled because one
            // side reaches 210.
            if (iWith < 210 && iHeight < 210) {
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(iWith, iHeight);
                imgMessage.setLayoutParams(layoutParam);
                imgMessage.setImageBitmap(bitmap);
            }
            else {
                Bitmap resizeBitmap= CommUtil.resizeBitmapImageForUI(bitmap, ChatUtils.DISPLAY_MAX_RESOLUTION);
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(resizeBitmap.getWidth(), resizeBitmap.getHeight());
                imgMessage.setLayoutParams(layoutParam);
                imgMessage.setImageBitmap(resizeBitmap);
            }
        } else if (ChatUtils.Extension(msg).equalsIgnoreCase("gif")) {
            showGifImage(msg, imgMessage);
            imgMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGifImage(msg, imgMessage);
                }
            });
        } else {
            int mMaxResolution ;

            // Emoticons are capped at a smaller size than photos.
            if( "emoticon".equals(chatMessage.getSub_type()) ) {
                mMaxResolution = ChatUtils.DISPLAY_EMOTICON_MAX_RESOLUTION ;
            }
            else {
                mMaxResolution = ChatUtils.DISPLAY_MAX_RESOLUTION ;
            }

            Glide.with(context).load(msg)
                    .override(mMaxResolution, mMaxResolution)
                    .fitCenter()
                    .placeholder(R.drawable.no_media)
                    .error(R.drawable.no_img)
                    .into(imgMessage);

            // Only this network path sets the position tag and the click listeners; the preview
            // and GIF paths set no long-press handler.
            imgMessage.setTag(R.id.chat_back_text, Integer.valueOf(position));
            imgMessage.setOnClickListener(imageClickListener);
            imgMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    LogHelper.d(TAG, "setDisplayImageView onLongClick");
                    showLongClickPopup(chatMessage);
                    return true;
                }
            });
        }
    }

    /**
     * Image display that first sizes the view from a cached thumbnail so the row does not change
     * height when the network image arrives, then loads the image and writes a thumbnail cache if
     * none exists.
     */
    private void setDisplayImageView_old(final ChatMessagesInfo chatMessage, RelativeLayout imageContent, final ImageView imgMessage, final int position) {
        final String msg = chatMessage.getMessage();
        removeContentBackgroundPadding(imageContent, true);
        imgMessage.setVisibility(View.VISIBLE);

        Bitmap bitmap = null ;
        if(chatMessage.imageBytes != null && chatMessage.imageBytes.length >0 ) {
            bitmap = BitmapFactory.decodeByteArray(chatMessage.imageBytes, 0, chatMessage.imageBytes.length);
        }
        if (bitmap != null) {
            LogHelper.d(TAG, "View preview image...");
            int iWith = bitmap.getWidth();
            int iHeight = bitmap.getHeight();

            if (iWith < 210 && iHeight < 210) {
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(iWith, iHeight);
                imgMessage.setLayoutParams(layoutParam);
                imgMessage.setImageBitmap(bitmap);
            }
            else {
                Bitmap resizeBitmap= CommUtil.resizeBitmapImageForUI(bitmap, ChatUtils.DISPLAY_MAX_RESOLUTION);
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(resizeBitmap.getWidth(), resizeBitmap.getHeight());
                imgMessage.setLayoutParams(layoutParam);
                imgMessage.setImageBitmap(resizeBitmap);
            }
        }
        else {
            // The cache file is named after the thumbnail URL derived from the message URL.
            String thumName = CommUtil.getFileNameFromURL(ChatUtils.convertThumbFullPath(msg)) ;
            String firebaseThumbFullLocalPath = ChatUtils.getTempThumbFullLocalPath(context, chatMessage.getRoom_key(), thumName) ;

            if (firebaseThumbFullLocalPath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the width and height of the cached file without
                // loading its pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(firebaseThumbFullLocalPath, options);

                int iHeight = options.outHeight;
                int iWith = options.outWidth;
                if (iWith < 210 && iHeight < 210) {
                    addWidthHeightToImageView(imgMessage, iWith, iHeight);
                }
                else {
                    // Scales by the smaller of the two ratios so both sides fit the cap M: a
                    // 1000x500 thumbnail gets min(M/1000, M/500) = M/1000, giving M by M/2.
                    float ratio = ChatUtils.DISPLAY_MAX_RESOLUTION / (float) iWith;
                    float ratio2 = ChatUtils.DISPLAY_MAX_RESOLUTION / (float) iHeight;
                    if (ratio > ratio2) {
                        ratio = ratio2;
                    }

                    int displayW = (int) (iWith * ratio);
                    int displayH = (int) (iHeight * ratio);
                    addWidthHeightToImageView(imgMessage, displayW, displayH);
                }
            } else {
                LogHelper.d(TAG, "display R.drawable.no_media");
                imgMessage.setImageResource(R.drawable.no_media);
            }

            if (ChatUtils.Extension(msg).equalsIgnoreCase("gif")) {
                showGifImage(msg, imgMessage);
                imgMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGifImage(msg, imgMessage);
                    }
                });
            } else {
                // If the message is not a valid URL, path stays empty and the image is treated as
                // a normal photo.
                URL url = null;
                String path = "";
                try {
                    url = new URL(msg);
                    path = url.getPath();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (path.startsWith("/emoticon")) {
                    Glide.with(context).load(msg)
                            .override(ChatUtils.DISPLAY_EMOTICON_MAX_RESOLUTION, ChatUtils.DISPLAY_EMOTICON_MAX_RESOLUTION)
                            .fitCenter()
                            .placeholder(R.drawable.no_media)
                            .error(R.drawable.no_img)
                            .into(imgMessage);
                } else {
                Glide.with(context)
                        .asBitmap()
                        .placeholder(R.drawable.no_media)
                        .error(R.drawable.no_img)
                        .load(msg)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                                int iWith = bitmap.getWidth();
                                int iHeight = bitmap.getHeight();
                                // Thumbnails are cached as JPEG at quality 40, and only when no
                                // cached file exists yet.
                                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                                ByteArrayOutputStream output = new ByteArrayOutputStream();

                                    if (iWith < 210 && iHeight < 210) {
                                    RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                                    imgMessage.setLayoutParams(layoutParam);
                                    imgMessage.setImageBitmap(bitmap);

                                    File _parent = ChatUtils.makeTempThumbDirectory(context, chatMessage.getRoom_key() );
                                    if( ChatUtils.getTempThumbFullLocalPath(context, chatMessage.getRoom_key(), thumName) == null ) {
                                        bitmap.compress(format, 40, output);
                                        ChatUtils.writeTempThumbImage(_parent, thumName, output.toByteArray());
                                    }
                                } else {
                                    Bitmap resizeBitmap = CommUtil.resizeBitmapImageForUI(bitmap, ChatUtils.DISPLAY_MAX_RESOLUTION);
                                    RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(resizeBitmap.getWidth(), resizeBitmap.getHeight());
                                    imgMessage.setLayoutParams(layoutParam);
                                    imgMessage.setImageBitmap(resizeBitmap);

                                    File _parent = ChatUtils.makeTempThumbDirectory(context, chatMessage.getRoom_key()) ;
                                    if( ChatUtils.getTempThumbFullLocalPath(context, chatMessage.getRoom_key(), thumName) == null ) {
                                        resizeBitmap.compress(format, 40, output) ;
                                        ChatUtils.writeTempThumbImage(_parent, thumName, output.toByteArray()) ;
                                    }
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                LogHelper.e(TAG, "setDisplayImageView onLoadFailed " + msg);
                                imgMessage.setImageDrawable(errorDrawable);
                            }
                        });
            }
                imgMessage.setTag(R.id.chat_back_text, Integer.valueOf(position));
                imgMessage.setOnClickListener(imageClickListener);
                imgMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        LogHelper.d(TAG, "setDisplayImageView onLongClick");
                        showLongClickPopup(chatMessage);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Loads a GIF with no disk cache and sets its loop count to 1 so it plays once; both listener
     * methods return false, so Glide still places the result or the error image itself.
     */
    private void showGifImage(String msg, ImageView imgMessage) {
        Glide.with(context)
                .asGif()
                .load(msg)
                .override(ChatUtils.DISPLAY_MAX_RESOLUTION, ChatUtils.DISPLAY_MAX_RESOLUTION)
                .fitCenter()
                .placeholder(R.drawable.no_media)
                .error(R.drawable.no_img)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        resource.setLoopCount(1);
                        return false;
                    }
                })
                .into(imgMessage);
    }

    /**
     * Fills one MMS audio or file slot with the original file name, an icon and a label, then tags
     * it with an MMSTagClass under R.id.chat_back_text for fileInMMSClickListener. Slots 0, 1 and
     * 2 look up child views with ids ending in 1, 2 and 3; any higher index uses the ids ending in
     * 1.
     */
    private void displayMMSAudioAndFileView(String type, RelativeLayout layout, String uploadPath, String mediaFile, String origin_name, int position, int mediaIndex) {
        layout.setVisibility(View.VISIBLE);
        TextView fileName;
        ImageView fileImage;
        TextView fileDesc;

        if (mediaIndex == 0) {
            fileName = (TextView)layout.findViewById(R.id.mms_fileNameLeft1);
            fileImage = (ImageView)layout.findViewById(R.id.mms_fileImageLeft1);
            fileDesc = (TextView)layout.findViewById(R.id.mms_fileDescLeft1);
        }
        else if (mediaIndex == 1) {
            fileName = (TextView)layout.findViewById(R.id.mms_fileNameLeft2);
            fileImage = (ImageView)layout.findViewById(R.id.mms_fileImageLeft2);
            fileDesc = (TextView)layout.findViewById(R.id.mms_fileDescLeft2);
        }
        else if (mediaIndex == 2) {
            fileName = (TextView)layout.findViewById(R.id.mms_fileNameLeft3);
            fileImage = (ImageView)layout.findViewById(R.id.mms_fileImageLeft3);
            fileDesc = (TextView)layout.findViewById(R.id.mms_fileDescLeft3);
        }
        else {
            fileName = (TextView)layout.findViewById(R.id.mms_fileNameLeft1);
            fileImage = (ImageView)layout.findViewById(R.id.mms_fileImageLeft1);
            fileDesc = (TextView)layout.findViewById(R.id.mms_fileDescLeft1);
        }

        fileName.setText(origin_name);
        // Any type other than "audio" gets the file icon and label.
        if (type.equals("audio")) {
            fileImage.setImageResource(R.drawable.ic_audio_white_36);
            fileDesc.setText(R.string.sms_open_audio);
        }
        else if (type.equals("file")) {
            fileImage.setImageResource(R.drawable.ic_file_white_36);
            fileDesc.setText(R.string.chat_open_file);
        }
        else {
            fileImage.setImageResource(R.drawable.ic_file_white_36);
            fileDesc.setText(R.string.chat_open_file);
        }

        MMSTagClass mmstc = new MMSTagClass();
        mmstc.position = position;
        mmstc.index = mediaIndex;

        layout.setTag(R.id.chat_back_text, mmstc);
        layout.setOnClickListener(fileInMMSClickListener);
    }

    /**
     * Fills one MMS video slot: if the file has already been downloaded (MediaStore from Android
     * Q, the download folder before that) a frame of it is shown with a play background, otherwise
     * a download icon. The slot is fixed at 400x400, and the tag under R.id.mmsLeftLayout lets
     * videoInMMSClickListener find the attachment again.
     */
    private void displayMMSVideoView(final ChatMessagesInfo chatMessage, ImageView img, String uploadPath,
                                      String mediaFile, String origin_name, int position, int mediaIndex) {

        img.setVisibility(View.VISIBLE);

        boolean isExistLocalFile = false ;
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStoreFile mediaStoreFile = CommUtil.findFileInDownloadFolderOverQOS(context.getApplicationContext(), origin_name);
            if( mediaStoreFile != null ) {
                isExistLocalFile = true;
                uri = mediaStoreFile.getUri();
            }
        }
        else {
            String localVideoPath = ChatUtils.checkExistedFileInDownloadFolder(origin_name);
            isExistLocalFile = (localVideoPath != null)? true:false ;
            uri = (localVideoPath != null)? Uri.fromFile(new File(localVideoPath)):null ;
        }
        if (isExistLocalFile) {
            img.setBackgroundResource(R.drawable.ic_video_click);
            // Glide draws a frame from the local video URI; the bitmap is scaled with a cap of 200
            // before display.
            Glide.with(context).asBitmap().load(uri).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    int iWith = bitmap.getWidth();
                    int iHeight = bitmap.getHeight();
                    LogHelper.d(TAG, "displayMMSVideoView iWith = " + iWith + " , iHeight = " + iHeight);

                    Bitmap resizeBitmap = CommUtil.resizeBitmapImageForUI(bitmap, 200);
                    img.setImageBitmap(resizeBitmap);
                }
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    LogHelper.e(TAG, "displayMMSVideoView onLoadFailed ");
                }
            });
        }
        else {
            img.setImageResource(R.drawable.ic_video_down);
        }

        img.getLayoutParams().height = 400 ;
        img.getLayoutParams().width = 400 ;
        img.requestLayout();

        MMSTagClass mmstc = new MMSTagClass();
        mmstc.position = position;
        mmstc.index = mediaIndex;

        img.setTag(R.id.mmsLeftLayout, mmstc);
        img.setOnClickListener(videoInMMSClickListener);
    }

    /**
     * Fills one MMS image slot. A cached thumbnail keyed by the upload file name sets the slot
     * size first; the image is then always loaded from the upload path, cached as a full-quality
     * JPEG if no cache file exists, and shown at native size or scaled to DISPLAY_MAX_RESOLUTION.
     */
    private void displayMMSImageView(final ChatMessagesInfo chatMessage, final ImageView img, final String uploadPath,
                                   int position, int mediaIndex) {
        img.setVisibility(View.VISIBLE);

        final String uploadFileName = CommUtil.getFileNameFromURL(uploadPath) ;
        String firebaseThumbFullLocalPath = ChatUtils.getTempThumbFullLocalPath(context, chatMessage.getRoom_key(), uploadFileName) ;

        if (firebaseThumbFullLocalPath != null) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(firebaseThumbFullLocalPath, options);

            int iHeight = options.outHeight;
            int iWith = options.outWidth;

            int displayW;
            int displayH;
            if (iWith < 210 && iHeight < 210) {
                displayW = iWith;
                displayH = iHeight;

                img.getLayoutParams().height = displayH ;
                img.getLayoutParams().width = displayW ;
                img.requestLayout();
            }
            else {
                // The smaller ratio keeps both sides within the cap M: an 800x400 thumbnail
                // becomes M by M/2.
                float ratio = ChatUtils.DISPLAY_MAX_RESOLUTION / (float) iWith;
                float ratio2 = ChatUtils.DISPLAY_MAX_RESOLUTION / (float) iHeight;
                if (ratio > ratio2) {
                    ratio = ratio2;
                }
                displayW = (int) (iWith * ratio);
                displayH = (int) (iHeight * ratio);

                img.getLayoutParams().height = displayH ;
                img.getLayoutParams().width = displayW ;
                img.requestLayout();
            }
        } else {
            LogHelper.d(TAG, "display R.drawable.no_media");
            img.setImageResource(R.drawable.no_media);
        }

        Glide.with(context).asBitmap().load(uploadPath).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                int iWith = bitmap.getWidth();
                int iHeight = bitmap.getHeight();

                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                File _parent = ChatUtils.makeTempThumbDirectory(context, chatMessage.getRoom_key()) ;
                if( ChatUtils.getTempThumbFullLocalPath(context, chatMessage.getRoom_key(), uploadFileName) == null ) {
                    bitmap.compress(format, 100, output);
                    ChatUtils.writeTempThumbImage(_parent, uploadFileName, output.toByteArray());
                }

                if (iWith < 210 && iHeight < 210) {

                    img.setImageBitmap(bitmap);
                }
                else{
                    Bitmap resizeBitmap= CommUtil.resizeBitmapImageForUI(bitmap, ChatUtils.DISPLAY_MAX_RESOLUTION);
                    img.setImageBitmap(resizeBitmap);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                LogHelper.e(TAG, "displayMMSImageView onLoadFailed " + uploadPath);
            }
        });

        MMSTagClass mmstc = new MMSTagClass();
        mmstc.position = position;
        mmstc.index = mediaIndex;

        // Stored under R.id.mmsLeftLayout, the same key imageInMMSClickListener reads.
        img.setTag(R.id.mmsLeftLayout, mmstc);
        img.setOnClickListener(imageInMMSClickListener);
    }

    /**
     * Opens or downloads a tapped MMS audio or file attachment, found again from the MMSTagClass
     * position and index. From Android Q the Downloads collection is searched by original name;
     * earlier versions check the download folder. Any failure, such as an index no longer in the
     * attachment list, is only logged.
     */
    View.OnClickListener fileInMMSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                MMSTagClass mmstc = (MMSTagClass)v.getTag(R.id.chat_back_text);
                LogHelper.d(TAG, "fileInMMSClickListener position = " + mmstc.position + ", index = " + mmstc.index);
                ChatMessagesInfo item  = getItem(mmstc.position);
                ChatMessagesInfo.MMSAttachInfo mmsAttachInfo = item.getMmsAttachInfos().get(mmstc.index);
                String origin_name = mmsAttachInfo.origin_name;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStoreFile mediaStoreFile = CommUtil.findFileInDownloadFolderOverQOS(context.getApplicationContext(), origin_name);
                    if( mediaStoreFile != null ) {
                        ChatUtils.actionFileView(context, mediaStoreFile.getUri(), origin_name);
                    }
                    else {
                        startDownloadMMSFile(item, mmsAttachInfo) ;
                    }
                } else {
                    boolean isExistLocalFile = false ;
                    String localVideoPath = ChatUtils.checkExistedFileInDownloadFolder(origin_name);
                    isExistLocalFile = (localVideoPath == null)? false:true ;

                    if (isExistLocalFile) {
                        ChatUtils.actionFileView(context, localVideoPath);
                    }
                    else {
                        startDownloadMMSFile(item, mmsAttachInfo) ;
                    }
                }

            } catch (Exception e) {
                LogHelper.e(TAG, "videoInMMSClickListener " + e.getMessage());
            }
        }
    };

    /**
     * Same lookup as fileInMMSClickListener for video slots, but a local copy is played with
     * ChatUtils.playDownloadVideo instead of opened as a file.
     */
    View.OnClickListener videoInMMSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                MMSTagClass mmstc = (MMSTagClass)v.getTag(R.id.mmsLeftLayout);
                LogHelper.d(TAG, "videoInMMSClickListener position = " + mmstc.position + ", index = " + mmstc.index);
                ChatMessagesInfo item  = getItem(mmstc.position);
                ChatMessagesInfo.MMSAttachInfo mmsAttachInfo = item.getMmsAttachInfos().get(mmstc.index);
                String origin_name = mmsAttachInfo.origin_name;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStoreFile mediaStoreFile = CommUtil.findFileInDownloadFolderOverQOS(context.getApplicationContext(), origin_name);
                    if( mediaStoreFile != null ) {
                        ChatUtils.playDownloadVideo(context, mediaStoreFile.getUri(), true);
                    }
                    else {
                        startDownloadMMSFile(item, mmsAttachInfo) ;
                    }
                }
                else {
                    boolean isExistLocalFile = false ;
                    String localVideoPath = ChatUtils.checkExistedFileInDownloadFolder(origin_name);
                    isExistLocalFile = (localVideoPath == null)? false:true ;

                    if (isExistLocalFile) {
                        ChatUtils.playDownloadVideo(context, localVideoPath, true);
                    }
                    else {
                        startDownloadMMSFile(item, mmsAttachInfo) ;
                    }
                }

            } catch (Exception e) {
                LogHelper.e(TAG, "videoInMMSClickListener " + e.getMessage());
            }
        }
    };

    /**
     * Opens the media viewer for a tapped MMS image with "sms" as its source and the image
     * attachments of this one message as the gallery; exceptions are swallowed without a log.
     */
    View.OnClickListener imageInMMSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                MMSTagClass mmstc = (MMSTagClass)v.getTag(R.id.mmsLeftLayout);
                LogHelper.d(TAG, "imageInMMSClickListener position = " + mmstc.position + ", index = " + mmstc.index);
                ChatMessagesInfo item  = getItem(mmstc.position);
                ChatMessagesInfo.MMSAttachInfo mmsAttachInfo = item.getMmsAttachInfos().get(mmstc.index);

                Intent intent = new Intent(context, DetailViewActivity.class);
                intent.putExtra("detail_room_key", item.getRoom_key() );
                intent.putExtra("detail_thumb_image", mmsAttachInfo.upload_path);
                intent.putExtra("detail_from", "sms");
                final ArrayList<DetailViewParcelable> detailViewParcelables = setDetailViewParamForSMS(item, item.getMmsAttachInfos());
                intent.putParcelableArrayListExtra("detail_parcelable_data", detailViewParcelables);
                context.startActivity(intent);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Shows a video message as a thumbnail. Preview bytes are used first when present. Otherwise
     * the thumbnail URL derived from the message sets the size from a cached copy, then loads
     * through Glide, is scaled, and is cached as JPEG quality 40 if absent. The thumbnail is not
     * clickable; taps and long presses go to the badge, which is disabled and hidden when loading
     * fails.
     */
    private void setDisplayVideoView(final ChatMessagesInfo chatMessage, RelativeLayout videoContent, final ImageView imgMessage, final TextView videoText, final int position) {
        final String msg = chatMessage.getMessage() ;
        removeContentBackgroundPadding(videoContent, true);
        imgMessage.setVisibility(View.VISIBLE);

        Bitmap bitmap = null ;
        if(chatMessage.imageBytes != null && chatMessage.imageBytes.length >0 ) {
            bitmap = BitmapFactory.decodeByteArray(chatMessage.imageBytes, 0, chatMessage.imageBytes.length);
        }
        if (bitmap != null ) {
            int iWith    = bitmap.getWidth();
            int iHeight  = bitmap.getHeight();

            if (iWith < 210 && iHeight < 210) {
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(iWith, iHeight);
                imgMessage.setLayoutParams(layoutParam);
                imgMessage.setImageBitmap(bitmap);
            } else {
                Bitmap resizeBitmap = CommUtil.resizeBitmapImageForUI(bitmap, ChatUtils.DISPLAY_MAX_RESOLUTION);
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(resizeBitmap.getWidth(), resizeBitmap.getHeight());
                imgMessage.setLayoutParams(layoutParam);
                imgMessage.setImageBitmap(resizeBitmap);
            }
        } else {
            String origin_msg = ChatUtils.convertThumbVideoFullPath(msg);

            String thumName = CommUtil.getFileNameFromURL(origin_msg) ;
            String firebaseThumbFullLocalPath = ChatUtils.getTempThumbFullLocalPath(context, chatMessage.getRoom_key(), thumName) ;

            if (firebaseThumbFullLocalPath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(firebaseThumbFullLocalPath, options);

                int iHeight = options.outHeight;
                int iWith = options.outWidth;

                // Unlike images there is no under-210 case: a cached 100x50 thumbnail is scaled up
                // to M by M/2 for a cap M.
                float ratio = ChatUtils.DISPLAY_MAX_RESOLUTION / (float) iWith;
                float ratio2 = ChatUtils.DISPLAY_MAX_RESOLUTION / (float) iHeight;
                if (ratio > ratio2) {
                    ratio = ratio2;
                }

                int displayW = (int) (iWith * ratio);
                int displayH = (int) (iHeight * ratio);
                addWidthHeightToImageView(imgMessage, displayW, displayH);
            } else {
                LogHelper.d(TAG, "video display server image " + origin_msg);
                imgMessage.setImageResource(R.drawable.no_media);
            }

            Glide.with(context)
                    .asBitmap()
                    .placeholder(R.drawable.no_media)
                    .error(R.drawable.no_video)
                    .load(origin_msg)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                            int iWith = bitmap.getWidth();
                            int iHeight = bitmap.getHeight();

                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            Bitmap resizeBitmap = CommUtil.resizeBitmapImageForUI(bitmap, ChatUtils.DISPLAY_MAX_RESOLUTION);
                            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(resizeBitmap.getWidth(), resizeBitmap.getHeight());
                            imgMessage.setLayoutParams(layoutParam);
                            imgMessage.setImageBitmap(resizeBitmap);

                            File _parent = ChatUtils.makeTempThumbDirectory(context, chatMessage.getRoom_key());
                            if (ChatUtils.getTempThumbFullLocalPath(context, chatMessage.getRoom_key(), thumName) == null) {
                                LogHelper.d(TAG, "make video thumb image");
                                resizeBitmap.compress(format, 40, output);
                                ChatUtils.writeTempThumbImage(_parent, thumName, output.toByteArray());
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            LogHelper.e(TAG, "onLoadFailed " + msg);
                            imgMessage.setImageDrawable(errorDrawable);

                            videoText.setOnClickListener(null);
                            videoText.setVisibility(View.INVISIBLE);
                        }
                    });
        }

        imgMessage.setTag(R.id.chat_back_text, Integer.valueOf(position));
        // Clears any image click listener left from an earlier message on this reused view.
        imgMessage.setOnClickListener(null);

        videoText.setTag(R.id.chat_back_text, Integer.valueOf(position));
        videoText.setOnClickListener(videoClickListener);
        videoText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogHelper.d(TAG, "setDisplayVideoView onLongClick");
                showLongClickPopup(chatMessage);
                return true;
            }
        });
    }

    /**
     * Shows the progress bar with the percent while a transfer runs. Once finished, video messages
     * get their badge: a play icon with the duration and tag true when a local copy exists, or a
     * download icon with the readable size and tag false. The tag feeds videoClickListener.
     */
    private void setDisplayExtraView(ChatMessagesInfo chatMessage, ProgressBar progressBarLeft, TextView videoText) {
        String msg = chatMessage.getMessage();
        String msgtype = chatMessage.getMessage_type();
        String origin_name = chatMessage.getOriginFileName();

        if (!chatMessage.getProgressFinish()) {
            progressBarLeft.setVisibility(View.VISIBLE);
            progressBarLeft.setProgress(chatMessage.getPercent());
        } else {
            progressBarLeft.setVisibility(View.GONE);

            if (msgtype.equalsIgnoreCase("file")) {
            } else if (msgtype.equalsIgnoreCase("video")) {
                MediaStoreFile mediaStoreFile = null;
                String localVideoPath = null ;
                boolean isExistLocalFile = false ;
                // From Android Q the copy is looked up in the Downloads collection by original
                // name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mediaStoreFile = CommUtil.findFileInDownloadFolderOverQOS(context.getApplicationContext(), origin_name);
                    isExistLocalFile = (mediaStoreFile != null)? true:false ;
                }
                else {
                    // Before Android Q the download folder is checked by original name first, then
                    // the path recorded in the database for this message, used only if that file
                    // still exists.
                    localVideoPath = ChatUtils.checkExistedFileInDownloadFolder(origin_name);

                    if (localVideoPath != null)
                        LogHelper.d(TAG, "setDisplayExtraView (1) = " + localVideoPath);
                    else if (localVideoPath == null) {
                        String download_path = DBManager.getInstance(context).getDownloadFilepath(msg);
                        if (download_path != null) {
                            boolean fileOK = ChatUtils.checkExistedFile(download_path);
                            if (fileOK) {
                                localVideoPath = download_path;
                                LogHelper.d(TAG, "setDisplayExtraView (2) = " + localVideoPath);
                            } else {
                                LogHelper.d(TAG, "setDisplayExtraView (3) = " + localVideoPath);
                            }
                        } else
                            LogHelper.d(TAG, "setDisplayExtraView (4) = " + localVideoPath);
                    }
                    isExistLocalFile = (localVideoPath != null)? true:false ;
                }

                if (isExistLocalFile) {
                    LogHelper.e(TAG, "already downloadPath = " + msg);
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_file_download_white_24);
                    if (isExistLocalFile) img = context.getResources().getDrawable(R.drawable.playvideo);
                    img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                    videoText.setCompoundDrawablesRelative(null, img, null, null);

                    // Duration comes from the MediaStore entry from Android Q, otherwise from the
                    // file path.
                    String duration = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)? ChatUtils.getVideoDurationTime(context, mediaStoreFile): ChatUtils.getVideoDurationTime(localVideoPath);
                    videoText.setText(duration);
                    videoText.setTag(R.drawable.playvideo, Boolean.valueOf(true));
                    videoText.setVisibility(View.VISIBLE);
                } else {
                    LogHelper.e(TAG,"have no video.. need to download..");
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_file_download_white_24);
                    img.setBounds( 0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight() );
                    videoText.setCompoundDrawablesRelative(null, img, null, null);

                    videoText.setText(CommUtil.readableFileSize(chatMessage.getContentSize()));
                    videoText.setTag(R.drawable.playvideo, Boolean.valueOf(false));
                    videoText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows a file message: the original name, or the name taken from the URL when there is none;
     * the readable size; and a validity line ending at the date ChatUtils computes from the send
     * time. Padding is removed but the bubble background is kept.
     */
    private void setDisplayFileView(final ChatMessagesInfo chatMessage, RelativeLayout fileContent, final RelativeLayout fileLayout,
                                    final TextView fileName, final TextView fileDay, final TextView fileSize, int position) {

        String msg = chatMessage.getMessage();
        removeContentBackgroundPadding(fileContent, false);

        String origin_name = chatMessage.getOriginFileName();
        if (origin_name != null && !origin_name.isEmpty()) {
            fileName.setText(origin_name);
        } else {
            String filename = CommUtil.getFileNameFromURL(msg);
            fileName.setText(filename);
        }

        String readableSize = CommUtil.readableFileSize(chatMessage.getContentSize());
        fileSize.setText(readableSize);

        long transaction_time = chatMessage.getTransaction_time();
        String storedEndDate = ChatUtils.getFileStoredEndDate(transaction_time);
        storedEndDate = context.getString(R.string.chat_file_validity)  + ": ~ " + storedEndDate;
        fileDay.setText(storedEndDate);

        fileLayout.setTag(R.id.chat_back_text, Integer.valueOf(position));
        fileLayout.setOnClickListener(fileClickListener);
        fileLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                LogHelper.d(TAG, "setDisplayFileView onLongClick");
                showLongClickPopup(chatMessage);
                return true;
            }
        });

        fileLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the recipient list of an SMS message from its confirm list in a dialog titled either
     * as failed numbers or requested numbers, depending on isSendFail. The position comes from the
     * view's plain tag, which is separate from the keyed tags used elsewhere. Tapping a number
     * does nothing; only the confirm button closes the dialog.
     */
    View.OnClickListener sms_send_process_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();
            LogHelper.d(TAG, "click sms_send_process_ClickListener position = " + position);

            ChatMessagesInfo chatMessagesInfo = getItem(position) ;
            List<String> to_user_confirm_list = chatMessagesInfo.getTo_user_confirm_list() ;

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.crm_menu_spinner);
            for (String to_user : to_user_confirm_list) {
                arrayAdapter.add(to_user);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogeTheme);
            builder.setIcon(R.drawable.ic_alram_yellow_36);
            if (chatMessagesInfo.isSendFail()) {
                builder.setTitle("전송 실패 번호");
            } else {
                builder.setTitle("전송 요청 번호");
            }

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(R.string.common_confirm, null);
            builder.show();
        }

    };

    /**
     * Chooses the side and fills the time, badge and avatar for a bubble row. Placeholder items
     * show only the empty-message view and return before any content is drawn.
     */
    private void setAlignment(ViewHolder holder, final ChatMessagesInfo chatMessage,
                              final int position) {
        boolean isMe = (chatMessage.getIs_me() == 1)? true:false ;
        Drawable img;

        if (chatMessage.getIs_emptyMsg()) {
            holder.emptyMessage.setVisibility(View.VISIBLE);
            holder.contentRight.setVisibility(View.GONE);
            holder.contentLeft.setVisibility(View.GONE);
            return;
        }

        holder.emptyMessage.setVisibility(View.GONE);
        if (isMe) {
            holder.contentRight.setVisibility(View.VISIBLE);
            holder.contentLeft.setVisibility(View.GONE);
            // Clears a recipient-list listener left from an earlier SMS message on this reused
            // row.
            holder.chat_opper_unread_cnt.setOnClickListener(null);

            setRightMessage(holder, chatMessage, position);

            // Messages grouped in the same minute show no time, and the badge aligns to the
            // bubble's bottom instead.
            if (chatMessage.getIs_sameMinute()) {
                holder.txtRightTime.setText("");
                holder.tmpRightHeight.setVisibility(View.GONE);
                holder.tmpLeftHeight.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.chat_opper_unread_cnt.getLayoutParams();
                params2.addRule(RelativeLayout.ALIGN_BOTTOM, holder.contentWithRightBackground.getId());
                holder.chat_opper_unread_cnt.setLayoutParams(params2);
            } else {
                holder.txtRightTime.setText(CommUtil.convertUTCtoLocalTime(chatMessage.getTransaction_time(), 3));
                holder.tmpRightHeight.setVisibility(View.INVISIBLE);
                holder.tmpLeftHeight.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.chat_opper_unread_cnt.getLayoutParams();
                // LayoutParams rules persist on a reused row, so the bottom alignment from a
                // grouped message is removed before the badge is placed above the time.
                params2.removeRule(RelativeLayout.ALIGN_BOTTOM);
                params2.addRule(RelativeLayout.ABOVE, holder.txtRightTime.getId());
                holder.chat_opper_unread_cnt.setLayoutParams(params2);
            }

            // Badge precedence: send failure first, then messages not yet confirmed by Firebase,
            // then the unread count.
            if (chatMessage.isSendFail()) {
                img = context.getResources().getDrawable(R.drawable.chat_fail);
                img.setBounds( 0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight() );
                holder.chat_opper_unread_cnt.setCompoundDrawablesRelative(null,null,img,null);

                if (adapterChatMode == AdapterChatMode.SMS_CHAT || adapterChatMode == AdapterChatMode.MO_SMS_CHAT) {
                    // In SMS modes the failed-recipient count is shown and tapping it lists the
                    // numbers.
                    int send_fail_cnt = chatMessage.getSend_fail_cnt();
                    if (send_fail_cnt > 0) {
                        holder.chat_opper_unread_cnt.setText(String.valueOf(send_fail_cnt));
                        holder.chat_opper_unread_cnt.setTag(Integer.valueOf(position));
                        holder.chat_opper_unread_cnt.setOnClickListener(sms_send_process_ClickListener);
                    } else {
                        holder.chat_opper_unread_cnt.setText("");
                    }
                } else {
                    holder.chat_opper_unread_cnt.setText("");
                }

            } else if (!chatMessage.isFirebaseOK()) {
                img = context.getResources().getDrawable(R.drawable.chat_now_sending);
                img.setBounds( 0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight() );
                holder.chat_opper_unread_cnt.setCompoundDrawablesRelative(null,null,img,null);

                if (adapterChatMode == AdapterChatMode.SMS_CHAT || adapterChatMode == AdapterChatMode.MO_SMS_CHAT) {
                    // Remaining recipients = total minus those already finished either way; 10
                    // recipients with 6 successes and 1 failure leave 3.
                    int result_cnt = chatMessage.getSend_success_cnt() + chatMessage.getSend_fail_cnt();
                    int sms_trans_remain_cnt = chatMessage.getTo_user_cnt() - result_cnt;

                    if (sms_trans_remain_cnt > 0) {
                        holder.chat_opper_unread_cnt.setText(String.valueOf(sms_trans_remain_cnt));
                        holder.chat_opper_unread_cnt.setTag(Integer.valueOf(position));
                        holder.chat_opper_unread_cnt.setOnClickListener(sms_send_process_ClickListener);
                    } else {
                        holder.chat_opper_unread_cnt.setText("");
                    }
                } else {
                    holder.chat_opper_unread_cnt.setText("");
                }
            }
            else {
                holder.chat_opper_unread_cnt.setCompoundDrawablesRelative(null,null,null,null);

                if (chatMessage.getOpperUserUnReadCnt() > 0) {
                    holder.chat_opper_unread_cnt.setText(String.valueOf(chatMessage.getOpperUserUnReadCnt()));
                    // For an unread message sent before this adapter was created, the listener is
                    // asked for its current count once per key, and the key is marked before the
                    // call.
                    if (listenerBeforeMessage != null && (chatMessage.getTransaction_time() < createAdapterTime) && (!requestCheckMap.containsKey(chatMessage.getMessage_key()))) {
                        LogHelper.e(TAG,"requestBeforeMsgListener " + chatMessage.getMessage_key());
                        requestCheckMap.put(chatMessage.getMessage_key(), true);
                        listenerBeforeMessage.requestBeforeMsgListener(chatMessage.getRoom_key(), chatMessage.getMessage_key(), chatMessage.getOpperUserUnReadCnt());
                    }
                } else {
                    holder.chat_opper_unread_cnt.setText("");
                }
            }

        } else {
            holder.contentRight.setVisibility(View.GONE);
            holder.contentLeft.setVisibility(View.VISIBLE);
            setLeftMessage(holder, chatMessage, position);

            // Counter 1 is reset to 0 before notifying so a later bind of the same item does not
            // send the read notice again. SMS_CHAT resets the counter but sends nothing.
            if (chatMessage.getMyUnreadMsgCnt() == 1) {
                chatMessage.setMyUnreadMsgCnt(0);
                if (adapterChatMode == AdapterChatMode.NORMAL_CHAT || adapterChatMode == AdapterChatMode.VIDEO_CHAT || adapterChatMode == AdapterChatMode.MO_SMS_CHAT) {
                    if (readMessageCallback != null)
                        readMessageCallback.notifyReadMessage(adapterChatMode, chatMessage.getRoom_key(), chatMessage.getMessage_key());
                    else
                        FirebaseChatManager.getInstance(context).execInitEachMessageCnt(adapterChatMode, chatMessage.getRoom_key(), chatMessage.getMessage_key());
                }
            }

            if (chatMessage.getIs_sameMinute()) {
                holder.txtLeftTime.setText("");
                holder.tmpLeftHeight.setVisibility(View.GONE);
                holder.tmpRightHeight.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.left_chat_opper_unread_cnt.getLayoutParams();
                params2.addRule(RelativeLayout.ALIGN_BOTTOM, holder.contentWithLeftBackground.getId());
                holder.left_chat_opper_unread_cnt.setLayoutParams(params2);
            } else {
                holder.txtLeftTime.setText(CommUtil.convertUTCtoLocalTime(chatMessage.getTransaction_time(), 3));
                holder.tmpLeftHeight.setVisibility(View.INVISIBLE);
                holder.tmpRightHeight.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.left_chat_opper_unread_cnt.getLayoutParams();
                params2.removeRule(RelativeLayout.ALIGN_BOTTOM);
                params2.addRule(RelativeLayout.ABOVE, holder.txtLeftTime.getId());
                holder.left_chat_opper_unread_cnt.setLayoutParams(params2);
            }

            // The avatar comes from the contact's avatar by user key in normal and video chats,
            // and from a phone-number map in both SMS modes.
            String avatarUrl = "";
            if (adapterChatMode == AdapterChatMode.NORMAL_CHAT || adapterChatMode == AdapterChatMode.VIDEO_CHAT) {
                avatarUrl = ManageAllContactInfo.getInstance(context).getAvatarImageUrl(chatMessage.getFrom_user()) ;
            }
            else if (adapterChatMode == AdapterChatMode.SMS_CHAT) {
                avatarUrl = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(chatMessage.getFrom_user());
            } else if (adapterChatMode == AdapterChatMode.MO_SMS_CHAT) {
                avatarUrl = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(chatMessage.getFrom_user());
            }

            // The avatar view starts hidden and cleared on every bind; displayAvatarImage shows it
            // only after a successful load.
            holder.chatPhotoAvatar.setOnClickListener(null);
            holder.chatPhotoAvatar.setVisibility(View.GONE) ;

            // Consecutive messages from the same sender hide the name and photo so they read as
            // one group.
            if (chatMessage.getIs_sameUser()) {
                holder.txtChatSender.setVisibility(View.GONE);
                holder.chatPhoto.setVisibility(View.GONE) ;

            } else {
                holder.txtChatSender.setVisibility(View.VISIBLE);
                holder.txtChatSender.setText(chatMessage.getChat_sender_full_name());

                holder.chatPhoto.setVisibility(View.VISIBLE);
                // Admin messages use the app logo instead of a contact avatar.
                if (chatMessage.isAdminMsg()) {
                    holder.chatPhoto.setImageResource(R.drawable.atalk_round_logo);
                }
                else {
                    displayAvatarImage(holder.chatPhotoAvatar, chatMessage.getFrom_user(), avatarUrl, holder.chatPhoto);
                }
            }

            if (chatMessage.getOpperUserUnReadCnt() > 0) {
                holder.left_chat_opper_unread_cnt.setText(String.valueOf(chatMessage.getOpperUserUnReadCnt()));
                if (listenerBeforeMessage != null && (chatMessage.getTransaction_time() < createAdapterTime) && (!requestCheckMap.containsKey(chatMessage.getMessage_key()))) {
                    LogHelper.e(TAG,"requestBeforeMsgListener " + chatMessage.getMessage_key());
                    requestCheckMap.put(chatMessage.getMessage_key(), true);
                    listenerBeforeMessage.requestBeforeMsgListener(chatMessage.getRoom_key(), chatMessage.getMessage_key(), chatMessage.getOpperUserUnReadCnt());
                }
            } else {
                holder.left_chat_opper_unread_cnt.setText("");
            }
        }
    }

    /**
     * Loads a contact avatar from the thumbnail form of its URL, first at 10% size. On success the
     * avatar shows, the placeholder photo hides and a tap opens the full-size URL; on failure the
     * avatar stays hidden and the placeholder remains. A null or empty URL leaves the placeholder
     * alone.
     */
    private void displayAvatarImage(ImageView avatarImage, final String userKey,
                                    final String avatarUrl, final ImageView bgAvatarImage) {
        if(avatarUrl != null && !avatarUrl.isEmpty()) {
            final String thumAvatar = ChatUtils.convertThumbFullPath(avatarUrl);
            Glide.with(context)
                    .load(thumAvatar)
                    .listener(new RequestListener<Drawable>()
                    {
                        @Override public boolean onLoadFailed(@Nullable GlideException glideException, Object o, Target<Drawable> target, boolean b)
                        {
                            avatarImage.setVisibility(View.GONE);
                            return false;
                        }
                        @Override public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b)
                        {
                            avatarImage.setVisibility(View.VISIBLE);
                            avatarImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AvatarViewActivity.viewAvatarImage(context, avatarUrl);
                                }
                            }) ;

                            bgAvatarImage.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .thumbnail( 0.1f )
                    .dontAnimate()
                    .into(avatarImage);
        }
    }

    /**
     * Looks up every bubble view once per inflated row so later binds skip findViewById; the time
     * and sender texts get the outside-text color here.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();

        holder.contentRight = (RelativeLayout)v.findViewById(R.id.contentRight);
        holder.contentWithRightBackground = (RelativeLayout)v.findViewById(R.id.contentWithRightBackground);
        holder.txtRightMessage = (TextView)v.findViewById(R.id.txtRightMessage);
        holder.txtRightTime = (TextView)v.findViewById(R.id.txtRightTime);
        holder.txtRightTime.setTextColor(outSideTextColor);
        holder.tmpRightHeight = (LinearLayout)v.findViewById(R.id.tmpRightHeight);
        holder.chat_opper_unread_cnt = (TextView)v.findViewById(R.id.chat_opper_unread_cnt);

        holder.imgRightMessage = (ImageView)v.findViewById(R.id.imgRightMessage);
        holder.progressBarRight  = (ProgressBar)v.findViewById(R.id.progressBarRight);
        holder.videoPlayRight = (TextView)v.findViewById(R.id.videoPlayRight);

        holder.fileTransRightWrap = (RelativeLayout)v.findViewById(R.id.fileTransRightWrap);
        holder.fileNameRight = (TextView)v.findViewById(R.id.fileNameRight);
        holder.fileSizeRight = (TextView)v.findViewById(R.id.fileSizeRight);
        holder.fileLimitDayRight = (TextView)v.findViewById(R.id.fileLimitDayRight);
        holder.fileRightDivider = (ImageView)v.findViewById(R.id.fileRightDivider);
        holder.fileImageRight = (ImageView)v.findViewById(R.id.fileImageRight);
        holder.fileOpenTxtRight = (TextView)v.findViewById(R.id.fileOpenTxtRight);
        holder.fileOpenArrowRight = (ImageView)v.findViewById(R.id.fileOpenArrowRight);

        holder.mmsRightLayout = (LinearLayout)v.findViewById(R.id.mmsRightLayout);
        holder.mmsRightImage1 = (ImageView)v.findViewById(R.id.mmsRightImage1);
        holder.mmsRightImage2 = (ImageView)v.findViewById(R.id.mmsRightImage2);
        holder.mmsRightImage3 = (ImageView)v.findViewById(R.id.mmsRightImage3);
        holder.mmsRightMessage  = (TextView)v.findViewById(R.id.mmsRightMessage);

        holder.mapRightLayout = (LinearLayout)v.findViewById(R.id.mapRightLayout);
        holder.mapRightImg = (ImageView)v.findViewById(R.id.mapRightImg);
        holder.mapRightLineTxt1 = (TextView)v.findViewById(R.id.mapRightLineTxt1);
        holder.mapRightLineTxt2 = (TextView)v.findViewById(R.id.mapRightLineTxt2);

        holder.contentLeft = (RelativeLayout)v.findViewById(R.id.contentLeft);
        holder.chatPhoto = (ImageView)v.findViewById(R.id.chatPhoto);
        holder.chatPhotoAvatar = (ImageView)v.findViewById(R.id.chatPhotoAvatar);
        holder.txtChatSender = (TextView)v.findViewById(R.id.txtChatSender);
        holder.txtChatSender.setTextColor(outSideTextColor);

        holder.contentWithLeftBackground = (RelativeLayout) v.findViewById(R.id.contentWithLeftBackground);
        holder.txtLeftMessage = (TextView)v.findViewById(R.id.txtLeftMessage);
        holder.txtLeftTime = (TextView)v.findViewById(R.id.txtLeftTime);
        holder.txtLeftTime.setTextColor(outSideTextColor);

        holder.tmpLeftHeight = (LinearLayout)v.findViewById(R.id.tmpLeftHeight);
        holder.left_chat_opper_unread_cnt = (TextView)v.findViewById(R.id.left_chat_opper_unread_cnt);

        holder.imgLeftMessage = (ImageView)v.findViewById(R.id.imgLeftMessage);
        holder.progressBarLeft = (ProgressBar)v.findViewById(R.id.progressBarLeft);
        holder.videoPlayLeft = (TextView)v.findViewById(R.id.videoPlayLeft);

        holder.fileTransLeftWrap = (RelativeLayout)v.findViewById(R.id.fileTransLeftWrap);
        holder.fileNameLeft = (TextView)v.findViewById(R.id.fileNameLeft);
        holder.fileSizeLeft = (TextView)v.findViewById(R.id.fileSizeLeft);
        holder.fileLimitDayLeft = (TextView)v.findViewById(R.id.fileLimitDayLeft);
        holder.fileLeftDivider = (ImageView)v.findViewById(R.id.fileLeftDivider);
        holder.fileImageLeft = (ImageView)v.findViewById(R.id.fileImageLeft);
        holder.fileOpenTxtLeft = (TextView)v.findViewById(R.id.fileOpenTxtLeft);
        holder.fileOpenArrowLeft = (ImageView)v.findViewById(R.id.fileOpenArrowLeft);

        holder.mmsLeftLayout = (LinearLayout)v.findViewById(R.id.mmsLeftLayout);
        holder.mmsLeftImage1 = (ImageView)v.findViewById(R.id.mmsLeftImage1);
        holder.mmsLeftImage2 = (ImageView)v.findViewById(R.id.mmsLeftImage2);
        holder.mmsLeftImage3 = (ImageView)v.findViewById(R.id.mmsLeftImage3);
        holder.mmsLeftImage4 = (ImageView)v.findViewById(R.id.mmsLeftImage4);
        holder.mmsLeftImage5 = (ImageView)v.findViewById(R.id.mmsLeftImage5);
        holder.mmsLeftImage6 = (ImageView)v.findViewById(R.id.mmsLeftImage6);
        holder.mmsLeftImage7 = (ImageView)v.findViewById(R.id.mmsLeftImage7);
        holder.mmsLeftImage8 = (ImageView)v.findViewById(R.id.mmsLeftImage8);
        holder.mmsLeftImage9 = (ImageView)v.findViewById(R.id.mmsLeftImage9);
        holder.mmsLeftImage10 = (ImageView)v.findViewById(R.id.mmsLeftImage10);

        holder.mmsLeftFileLayout1 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap1);
        holder.mmsLeftFileLayout2 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap2);
        holder.mmsLeftFileLayout3 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap3);
        holder.mmsLeftFileLayout4 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap4);
        holder.mmsLeftFileLayout5 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap5);
        holder.mmsLeftFileLayout6 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap6);
        holder.mmsLeftFileLayout7 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap7);
        holder.mmsLeftFileLayout8 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap8);
        holder.mmsLeftFileLayout9 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap9);
        holder.mmsLeftFileLayout10 = (RelativeLayout)v.findViewById(R.id.mms_fileTransLeftWrap10);

        holder.mmsLeftMessage  = (TextView)v.findViewById(R.id.mmsLeftMessage);

        holder.mapLeftLayout = (LinearLayout)v.findViewById(R.id.mapLeftLayout);
        holder.mapLeftImg = (ImageView)v.findViewById(R.id.mapLeftImg);
        holder.mapLeftLineTxt1 = (TextView)v.findViewById(R.id.mapLeftLineTxt1);
        holder.mapLeftLineTxt2 = (TextView)v.findViewById(R.id.mapLeftLineTxt2);

        holder.emptyMessage = (LinearLayout) v.findViewById(R.id.emptyMessage);
        return holder;
    }

    /**
     * Tells the host that an incoming message has been read, passing the mode, room key and
     * message key.
     */
    public interface ReadMessageCallback {
        void notifyReadMessage(AdapterChatMode adapterChatMode, String key, String msgKey);
    }

    /**
     * Asks the host to fetch the unread count for a message sent before the adapter was created,
     * with the currently known count.
     */
    public interface SetListenerBeforeMessage {
        void requestBeforeMsgListener(String room_key, String msgKey, int msgCnt);
    }

    /**
     * Deletes a message after the user confirms in the long-press menu.
     */
    public interface ActionCallBack {
        void deleteChatmessage(ChatMessagesInfo item);
    }

    /**
     * View references for one bubble row, holding both sides; setAlignment shows one side and
     * hides the other. The right side has three MMS image slots and no MMS file slots, while the
     * left side has ten of each.
     */
    private static class ViewHolder
    {
        RelativeLayout contentRight;
        RelativeLayout contentWithRightBackground;
        TextView txtRightMessage;
        TextView txtRightTime;
        LinearLayout tmpRightHeight;
        TextView chat_opper_unread_cnt;

        ImageView imgRightMessage;
        TextView videoPlayRight;
        ProgressBar progressBarRight;

        RelativeLayout fileTransRightWrap;
        TextView fileNameRight;
        TextView fileLimitDayRight;
        TextView fileSizeRight;
        ImageView fileRightDivider;
        ImageView fileImageRight;
        TextView fileOpenTxtRight;
        ImageView fileOpenArrowRight;

        LinearLayout mmsRightLayout;
        ImageView mmsRightImage1;
        ImageView mmsRightImage2;
        ImageView mmsRightImage3;
        TextView mmsRightMessage;

        LinearLayout mapRightLayout;
        ImageView mapRightImg;
        TextView mapRightLineTxt1;
        TextView mapRightLineTxt2;

        RelativeLayout contentLeft;
        ImageView chatPhoto;
        ImageView chatPhotoAvatar;
        TextView txtChatSender;

        RelativeLayout contentWithLeftBackground;
        TextView txtLeftMessage;
        TextView txtLeftTime;
        LinearLayout tmpLeftHeight;
        TextView left_chat_opper_unread_cnt;

        LinearLayout emptyMessage;

        ImageView imgLeftMessage;
        TextView videoPlayLeft;
        ProgressBar progressBarLeft;

        RelativeLayout fileTransLeftWrap;
        TextView fileNameLeft;
        TextView fileLimitDayLeft;
        TextView fileSizeLeft;
        ImageView fileLeftDivider;
        ImageView fileImageLeft;
        TextView fileOpenTxtLeft;
        ImageView fileOpenArrowLeft;

        LinearLayout mapLeftLayout;
        ImageView mapLeftImg;
        TextView mapLeftLineTxt1;
        TextView mapLeftLineTxt2;

        LinearLayout mmsLeftLayout;
        ImageView mmsLeftImage1;
        ImageView mmsLeftImage2;
        ImageView mmsLeftImage3;
        ImageView mmsLeftImage4;
        ImageView mmsLeftImage5;
        ImageView mmsLeftImage6;
        ImageView mmsLeftImage7;
        ImageView mmsLeftImage8;
        ImageView mmsLeftImage9;
        ImageView mmsLeftImage10;

        RelativeLayout mmsLeftFileLayout1;
        RelativeLayout mmsLeftFileLayout2;
        RelativeLayout mmsLeftFileLayout3;
        RelativeLayout mmsLeftFileLayout4;
        RelativeLayout mmsLeftFileLayout5;
        RelativeLayout mmsLeftFileLayout6;
        RelativeLayout mmsLeftFileLayout7;
        RelativeLayout mmsLeftFileLayout8;
        RelativeLayout mmsLeftFileLayout9;
        RelativeLayout mmsLeftFileLayout10;

        TextView mmsLeftMessage;
    }

    /**
     * Holder for a date-line row.
     */
    private static class TimeLineViewHolder {
        public TextView time_Line;
    }

    /**
     * Holder for a system-message row.
     */
    private static class SystemLineViewHolder {
        public TextView chat_system_msg;
    }
}
