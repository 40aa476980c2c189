/*
 * Binds a consult conversation's messages to a RecyclerView, picking one of six row layouts per
 * item from the sender, the timeline flag and the message type. The adapter keeps its own copy of
 * the messages; setData, updateMessage, replacePreViewMessage and updateMessageList change that
 * copy and then notify the RecyclerView. Holders call shared helpers that apply theme colors read
 * once at construction, sender avatars and names from the contact cache, and the search highlight
 * set by showSearchText. MMS rows fill fixed image and file slots and tag each one with its bind
 * position and attachment index, so the click listeners can later open an image viewer, an
 * external link, or a local or downloaded file. Long presses on message text open a copy menu.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.FirebaseChat.ChatDetailView.DetailViewActivity;
import kr.ne.pridania.FirebaseChat.ChatDetailView.DetailViewParcelable;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.ContentDownload.AsyncFileDownloadProcess;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.ParseChat.Chat.ChatThemeColor;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.MediaStoreFile;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * Uses RecyclerView.ViewHolder as the base type so one adapter can return six unrelated holder
 * classes; onBindViewHolder picks the bind call with instanceof checks rather than by the view
 * type int.
 */
public class ConsultTalkChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = ConsultTalkChatAdapter.class.getSimpleName();

    /**
     * Each constant's ordinal is the int view type passed from getItemViewType to
     * onCreateViewHolder, so reordering the constants changes the ints but keeps both sides
     * consistent; UNKNOWN marks rows that could not be classified.
     */
    public enum ConsultTalkChatViewType {SYSTEM, TIME_LINE, LEFT_MESSAGE, LEFT_MMS, RIGHT_MESSAGE, RIGHT_MMS, UNKNOWN}

    private Context context;

    /**
     * The adapter's own list: the constructor and setData copy entries into it, so later changes
     * to the caller's list are not seen until an update method is called. Every index used by
     * binding, long-press handlers and MMS click listeners refers to this list.
     */
    private List<ChatMessagesInfo> messageList = new ArrayList<>();

    /**
     * Resolved once in the constructor. Holder constructors apply some of its colors only once, so
     * a theme change reaches every row only through a new adapter.
     */
    private ChatThemeColor chatThemeColor;

    /**
     * Target message key and text set by showSearchText; setChatMessageView highlights matches
     * only in the row whose key equals searchMsgKey, and only when searchTxt is non-null.
     */
    private String      searchMsgKey;
    private String       searchTxt;

    /**
     * Copies the given messages instead of keeping the caller's list, then reads the stored chat
     * theme name from shared preferences and converts it with ChatThemeColor.valueOf.
     */
    public ConsultTalkChatAdapter(Context cont, List<ChatMessagesInfo> messages) {
        context = cont;
        messageList.addAll(messages);

        chatThemeColor = ChatThemeColor.valueOf(SharedPreferenceManager.getChatTheme(cont));
    }

    /**
     * Maps each view-type ordinal to its layout and holder. UNKNOWN, and any value not listed,
     * falls into the last branch and reuses the system-line layout with SystemViewHolder, so an
     * unclassified message shows only its text.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        if(viewType == ConsultTalkChatViewType.SYSTEM.ordinal()){
            view = inflater.inflate(R.layout.list_item_chat_system_line, parent, false);
            viewHolder = new SystemViewHolder(view);
        }else if(viewType == ConsultTalkChatViewType.TIME_LINE.ordinal()){
            view = inflater.inflate(R.layout.list_item_chat_time_line, parent, false);
            viewHolder = new TimeLineViewHolder(view);
        }else if (viewType == ConsultTalkChatViewType.LEFT_MESSAGE.ordinal()){
            view = inflater.inflate(R.layout.consult_talk_chat_left_message, parent, false);
            viewHolder = new LeftMessageViewHolder(view);
        }else if (viewType == ConsultTalkChatViewType.LEFT_MMS.ordinal()){
            view = inflater.inflate(R.layout.consult_talk_chat_left_mms, parent, false);
            viewHolder = new LeftMMSViewHolder(view);
        }else if (viewType == ConsultTalkChatViewType.RIGHT_MESSAGE.ordinal()){
            view = inflater.inflate(R.layout.consult_talk_chat_right_message, parent, false);
            viewHolder = new RightMessageViewHolder(view);
        }else if (viewType == ConsultTalkChatViewType.RIGHT_MMS.ordinal()){
            view = inflater.inflate(R.layout.consult_talk_chat_right_mms, parent, false);
            viewHolder = new RightMMSViewHolder(view);
        }else {
            view = inflater.inflate(R.layout.list_item_chat_system_line, parent, false);
            viewHolder = new SystemViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Binds by holder class, not by view type. The two MMS holders also receive the bind-time
     * position, which is stored in the click tag of every attachment view.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The position always comes from messageList, so getItemCount and this lookup stay in step
        // as long as all changes go through the adapter's update methods.
        ChatMessagesInfo cmms = messageList.get(position);

        if(holder instanceof SystemViewHolder) {
            ((SystemViewHolder) holder).bind(cmms);
        } else if (holder instanceof TimeLineViewHolder) {
            ((TimeLineViewHolder) holder).bind(cmms);
        } else if (holder instanceof LeftMessageViewHolder) {
            ((LeftMessageViewHolder) holder).bind(cmms);
        } else if (holder instanceof LeftMMSViewHolder) {
            ((LeftMMSViewHolder) holder).bind(cmms, position);
        } else if (holder instanceof RightMessageViewHolder) {
            ((RightMessageViewHolder) holder).bind(cmms);
        } else if (holder instanceof RightMMSViewHolder) {
            ((RightMMSViewHolder) holder).bind(cmms, position);
        }
    }

    /**
     * Classifies in a fixed order: a from_user of "system" wins, then the timeline flag, then the
     * message type. from_customer sends a row left (customer) or right (consultant). Example: a
     * customer "location" message becomes LEFT_MESSAGE, and a consultant "story_mention" becomes
     * RIGHT_MMS. A type such as "image" fails both type tests and falls through to UNKNOWN.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            ChatMessagesInfo msg = messageList.get(position);

            if (msg.getFrom_user().equals("system")) {
                return ConsultTalkChatViewType.SYSTEM.ordinal();
            } else if (msg.is_TimeLine()) {
                return ConsultTalkChatViewType.TIME_LINE.ordinal();
            } else {
                if (msg.getMessage_type().equals("text") || msg.getMessage_type().equals("location")) {
                    if (msg.from_customer) {
                        return ConsultTalkChatViewType.LEFT_MESSAGE.ordinal();
                    } else {
                        return ConsultTalkChatViewType.RIGHT_MESSAGE.ordinal();
                    }
                } else if (msg.getMessage_type().equals("mms") || msg.getMessage_type().equals("story_mention")) { // instagram story mention
                    if (msg.from_customer) {
                        return ConsultTalkChatViewType.LEFT_MMS.ordinal();
                    } else {
                        return ConsultTalkChatViewType.RIGHT_MMS.ordinal();
                    }
                }
            }
        } catch (Exception e){
            // Any exception while reading the item, such as a null from_user or message type, is
            // logged and the row is drawn as UNKNOWN instead of breaking layout.
            LogHelper.e(TAG, "error getItemViewType = " + e.getMessage());
        }
        return ConsultTalkChatViewType.UNKNOWN.ordinal();
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Replaces the whole list and calls notifyDataSetChanged, so RecyclerView rebinds every row
     * without item animations. updateMessageList reports the individual changes instead.
     */
    public void setData(List<ChatMessagesInfo> messageList) {
        this.messageList.clear();
        this.messageList.addAll(messageList);
        notifyDataSetChanged();
    }

    /**
     * Finds the entry with the same message key, scanning from the end so the last match is
     * replaced, and notifies only that index. The old entry's showUserId and showChatTime values
     * are copied into the new object first, because they control whether the avatar, name and time
     * are drawn and would otherwise take the new object's values. If no key matches, nothing
     * changes. Null entries are skipped, and because TextUtils.equals treats two nulls as equal, a
     * null key matches the last entry whose key is also null.
     */
    public void updateMessage(ChatMessagesInfo newMessage) {
        String msgKey = newMessage.getMessage_key();

        for (int i = messageList.size() - 1; i >= 0; i--) {
            ChatMessagesInfo prevMessage = messageList.get(i);
            if (prevMessage != null) {
                if (TextUtils.equals(prevMessage.getMessage_key(), msgKey)) {
                    newMessage.setShowUserId(prevMessage.getShowUserId());
                    newMessage.setShowChatTime(prevMessage.getShowChatTime());

                    messageList.set(i, newMessage);

                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same backward search as updateMessage, but matches on the client key instead of the
     * message key. Unlike updateMessage, it uses the new object's display flags as they are rather
     * than copying them from the replaced entry.
     */
    public void replacePreViewMessage(ChatMessagesInfo newMessage){
        String by_client_key = newMessage.getClient_key();
        for (int i = messageList.size() - 1; i >= 0; i--) {
            ChatMessagesInfo prevMessage = messageList.get(i);
            if (prevMessage != null) {
                if (TextUtils.equals(prevMessage.getClient_key(), by_client_key)) {
                    messageList.set(i, newMessage);

                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * The diff must be computed before messageList is cleared, because the callback is given this
     * live list and reads the old contents during calculateDiff. The contents are then swapped and
     * the computed inserts, removals, moves and changes are dispatched, so the notifications
     * describe the new list. calculateDiff runs on the calling thread.
     */
    public void updateMessageList(List<ChatMessagesInfo> newMessageList) {
        final DiffUtil.Callback diffCallback = new ConsultTalkMessageDiffCallback(messageList, newMessageList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        messageList.clear();
        messageList.addAll(newMessageList);

        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Scans from the front and returns the first index whose message key equals msgKey, or -1 when
     * none does. The index is a messageList position, which is also the adapter position.
     */
    public int indexOfKeyInUI(String msgKey) {
        for (int i = 0; i < messageList.size(); i++) {
            ChatMessagesInfo cmi = messageList.get(i);
            String existKey = cmi.getMessage_key();
            if (TextUtils.equals(existKey, msgKey)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the target and rebinds every row. This lets setChatMessageView drop the highlight
     * from the previous target and apply it to the new one; passing a null searchText removes
     * highlighting everywhere.
     */
    public void showSearchText(String msgKey, String searchText) {
        searchMsgKey = msgKey;
        searchTxt = searchText;
        notifyDataSetChanged();
    }

    /**
     * Builds the menu from the message type, compared without case. "text" and "mms" get a copy
     * entry. Image, video, file and map get none and stop at the empty-menu check. Any other type
     * is logged and ignored, including "location" and "story_mention", which are also drawn with
     * layouts that offer this long press.
     */
    private void showLongClickPopup(ChatMessagesInfo chatMessage) {

        ArrayList<String> menuList = new ArrayList<>();

        String type = chatMessage.getMessage_type();

        if (type.equalsIgnoreCase("text")) {
            menuList.add(context.getString(R.string.common_copy));
        } else if (type.equalsIgnoreCase("image") || type.equalsIgnoreCase("video") || type.equalsIgnoreCase("file") || type.equalsIgnoreCase("map")) {
            // do nothing
        } else if (type.equalsIgnoreCase("mms")) {
            // for mms
            menuList.add(context.getString(R.string.common_copy));
        } else {
            LogHelper.e(TAG, "abnormal chat type");
            return;
        }

        if(menuList.size() == 0) {
            LogHelper.e(TAG, "menu cnt is 0 for long click");
            return;
        }

        SingleChoiceDialog singleChoiceDialog =
                new SingleChoiceDialog(context, context.getString(R.string.common_action_select), menuList, -1);
        singleChoiceDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int position) {
                // Matches the chosen label against the copy string instead of relying on its
                // index, so adding entries ahead of copy keeps this check working.
                String selected = menuList.get(position);
                LogHelper.d(TAG, "showLongClickPopup = " + selected);

                if (selected.equals(context.getString(R.string.common_copy))) {
                    longClick_copy(chatMessage);
                }
            }
        });
        singleChoiceDialog.showDlg();
    }

    /**
     * Copies the plain message text, without link or highlight spans, to the clipboard and
     * confirms with a short toast.
     */
    private void longClick_copy(ChatMessagesInfo chatMessage) {
        CommUtil.copyTextToClipboard(context, chatMessage.getMessage());

        Toast.makeText(context, R.string.chat_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks every occurrence of key with white text on a red background. Pattern.quote makes the
     * key match literally, so characters such as '.' or '(' in a search are not treated as regex
     * syntax. Example: the key "ab" in "Abcab" marks ranges 0–2 and 3–5. The spans are added to a
     * copy of text, so link spans already on it are kept, and the copy becomes the view's text.
     */
    private void setSearchWordColor(TextView tv, CharSequence text, String key){
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        Pattern p = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE);	//대소문자구분하지않음
        Matcher m = p.matcher (text);
        while (m.find()) {
            // A span that fails for one match is logged, and the loop moves on to the next match.
            try {
                ForegroundColorSpan  fcs = new ForegroundColorSpan(  Color.rgb( 0xFF, 0xFF, 0xFF ) );
                sb.setSpan(fcs, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                BackgroundColorSpan bg = new BackgroundColorSpan(Color.rgb(0xFF, 0x00, 0x00));
                sb.setSpan(bg, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
                LogHelper.d(TAG, "error setSearchWordColor " + e.getMessage());
            }
        }
        tv.setText(sb);
    }

    /**
     * Renders the text bubble for both message and MMS rows. Consultant colors are the default and
     * are switched to customer colors when from_customer is set. Phone numbers, email addresses
     * and web URLs become links. The search target row gets highlight colors; every other row gets
     * a theme-colored span over its whole text. Empty text hides the view entirely.
     */
    private void setChatMessageView(TextView txtRight, ChatMessagesInfo cmi){

        String message = cmi.getMessage();

        int textId = chatThemeColor.rightTextColor;
        int backId = chatThemeColor.rightBgColor;
        if(cmi.from_customer) {
            textId = chatThemeColor.leftTextColor;
            backId = chatThemeColor.leftBgColor;
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(message);

        final String prefix = ":";
        // Each call scans the builder for one pattern and adds URL spans. The scheme, taken from
        // string resources and followed by ":", is placed before the matched text to form the link
        // target.
        Linkify.addLinks(spannableStringBuilder, Patterns.PHONE, context.getString(R.string.schme_phone) + prefix);
        Linkify.addLinks(spannableStringBuilder, Patterns.EMAIL_ADDRESS, context.getString(R.string.schme_email) + prefix);
        Linkify.addLinks(spannableStringBuilder, Patterns.WEB_URL, context.getString(R.string.schme_weburl) + prefix);

        // Only the search target takes this path, which skips the whole-text theme span; text
        // outside the matches still gets the theme color from setTextColor below.
        if (TextUtils.equals(cmi.getMessage_key(), searchMsgKey) && searchTxt != null) {
            setSearchWordColor(txtRight, spannableStringBuilder, searchTxt);
        } else {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, textId)),
                    0, cmi.getMessage().length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            txtRight.setText(spannableStringBuilder);
        }

        // LinkMovementMethod is what makes the URL spans added above respond to taps.
        txtRight.setMovementMethod(LinkMovementMethod.getInstance());

        // Checking visibility after setting the text means a recycled view that held text is
        // hidden again when the new message is empty.
        if (TextUtils.isEmpty(message)) {
            txtRight.setVisibility(View.GONE);
        } else {
            txtRight.setVisibility(View.VISIBLE);
        }

        // The background drawable and text color use the same side chosen at the top, so the
        // bubble and its text both follow from_customer.
        txtRight.setBackground(context.getDrawable(backId));
        txtRight.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, textId)));
    }

    /**
     * When show_user_id is set, shows an icon for the customer's service type; otherwise hides the
     * avatar. "mo" and unrecognised types both get the biz icon, and only the unrecognised case is
     * logged with the message key. The icon is set as the background, not as the image.
     */
    private void setCustomerAvatar(ImageView chatPhotoAvatar, ChatMessagesInfo cmi){
        if(cmi.show_user_id) {
            String serviceType = cmi.service_type;
            if (TextUtils.equals(serviceType, "kakao")) {
                chatPhotoAvatar.setBackgroundResource(R.drawable.ic_talk_kakao);
            } else if (TextUtils.equals(serviceType, "naver")) {
                chatPhotoAvatar.setBackgroundResource(R.drawable.ic_talk_naver);
            } else if (TextUtils.equals(serviceType, "facebook")) {
                chatPhotoAvatar.setBackgroundResource(R.drawable.ic_talk_facebook);
            } else if (TextUtils.equals(serviceType, "instagram")) {
                chatPhotoAvatar.setBackgroundResource(R.drawable.ic_talk_instagram);
            } else if (TextUtils.equals(serviceType, "mo")) {
                chatPhotoAvatar.setBackgroundResource(R.drawable.ic_talk_biz);
            } else {
                chatPhotoAvatar.setBackgroundResource(R.drawable.ic_talk_biz);
                LogHelper.e(TAG, "unknown serviceType message, key = " + cmi.getMessage_key());
            }
            chatPhotoAvatar.setVisibility(View.VISIBLE);
        }else{
            chatPhotoAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the transaction time, converted from UTC to local time, only when show_chat_time is
     * set. The theme time color is applied in both cases.
     */
    private void setChatTimeView(TextView txtRightTime, ChatMessagesInfo cmi){
        if(cmi.show_chat_time) {
            txtRightTime.setText(CommUtil.convertUTCtoLocalTime(cmi.getTransaction_time(), 3));
            txtRightTime.setVisibility(View.VISIBLE);
        }else{
            txtRightTime.setVisibility(View.GONE);
        }

        txtRightTime.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
    }

    /**
     * Labels customer rows with the generic customer string unless the contact cache maps
     * chat_sender to a name. Only a null lookup result keeps the generic label.
     */
    private void setCustomerNameView(TextView txtChatSender, ChatMessagesInfo cmi){
        if(cmi.show_user_id) {
            String user = context.getString(R.string.customer);

            ManageAllContactInfo maci = ManageAllContactInfo.getInstance(context);

            String nameFromContact = maci.getNameFromNumberToNameHashMap2(cmi.chat_sender);

            if(nameFromContact != null){
                user = nameFromContact;
            }
            txtChatSender.setText(user);
            txtChatSender.setVisibility(View.VISIBLE);
        }else{
            txtChatSender.setVisibility(View.GONE);
        }

        txtChatSender.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
    }

    /**
     * Loads the consultant's thumbnail from the contact cache through
     * ChatUtils.convertThumbFullPath, with the person-circle drawable as Glide's error image. When
     * there is no thumbnail, the same drawable is set as the background instead.
     */
    private void setConsultantAvatar(ImageView chatPhotoAvatar, ChatMessagesInfo cmi){
        if(cmi.show_user_id) {

            ManageAllContactInfo maci = ManageAllContactInfo.getInstance(context);

            String thumbUrl = maci.getAvatarFromNumberToAvatarHashMap(cmi.chat_sender);

            if (!TextUtils.isEmpty(thumbUrl)){
                Glide.with(context).load(ChatUtils.convertThumbFullPath(thumbUrl)).error(R.drawable.ic_person_circle).into(chatPhotoAvatar);
            }else{
                chatPhotoAvatar.setBackgroundResource(R.drawable.ic_person_circle);
            }
            chatPhotoAvatar.setVisibility(View.VISIBLE);

        }else{
            chatPhotoAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the contact name for chat_sender and falls back to the raw chat_sender value when the
     * lookup result is null or empty.
     */
    private void setConsultantNameView(TextView txtChatSender, ChatMessagesInfo cmi){

        if(cmi.show_user_id) {
            ManageAllContactInfo maci = ManageAllContactInfo.getInstance(context);

            String nameFromContact = maci.getNameFromNumberToNameHashMap2(cmi.chat_sender);

            String user = nameFromContact;
            if(TextUtils.isEmpty(user)){
                user = cmi.chat_sender;
            }

            txtChatSender.setText(user);
            txtChatSender.setVisibility(View.VISIBLE);
        }else{
            txtChatSender.setVisibility(View.GONE);
        }

        txtChatSender.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
    }

    /**
     * Hides both send-status views every time a consultant row is bound.
     */
    private void setSendStatusView(TextView sendingCnt, ImageView sendingStatus, ChatMessagesInfo cmi){
        sendingCnt.setVisibility(View.GONE);
        sendingStatus.setVisibility(View.GONE);
    }

    /**
     * Fills the fixed attachment slots of an MMS holder. Any holder that is not a
     * LeftMMSViewHolder is cast to RightMMSViewHolder, so only the two MMS holders may be passed
     * in. Every slot is hidden first because holders are recycled and may still show another
     * message's attachments.
     */
    public void setMMSDataView(RecyclerView.ViewHolder holder, ChatMessagesInfo cmi, int position){

        LinearLayout    mmsAttachLayout;
        ImageView       mmsImage1, mmsImage2, mmsImage3, mmsImage4, mmsImage5,
                        mmsImage6, mmsImage7, mmsImage8, mmsImage9, mmsImage10;

        if (holder instanceof LeftMMSViewHolder) {
            mmsAttachLayout = ((LeftMMSViewHolder) holder).mmsAttachLayout;
            mmsImage1 = ((LeftMMSViewHolder) holder).mmsImage1;
            mmsImage2 = ((LeftMMSViewHolder) holder).mmsImage2;
            mmsImage3 = ((LeftMMSViewHolder) holder).mmsImage3;
            mmsImage4 = ((LeftMMSViewHolder) holder).mmsImage4;
            mmsImage5 = ((LeftMMSViewHolder) holder).mmsImage5;
            mmsImage6 = ((LeftMMSViewHolder) holder).mmsImage6;
            mmsImage7 = ((LeftMMSViewHolder) holder).mmsImage7;
            mmsImage8 = ((LeftMMSViewHolder) holder).mmsImage8;
            mmsImage9 = ((LeftMMSViewHolder) holder).mmsImage9;
            mmsImage10 = ((LeftMMSViewHolder) holder).mmsImage10;
        } else {
            mmsAttachLayout = ((RightMMSViewHolder) holder).mmsAttachLayout;
            mmsImage1 = ((RightMMSViewHolder) holder).mmsImage1;
            mmsImage2 = ((RightMMSViewHolder) holder).mmsImage2;
            mmsImage3 = ((RightMMSViewHolder) holder).mmsImage3;
            mmsImage4 = ((RightMMSViewHolder) holder).mmsImage4;
            mmsImage5 = ((RightMMSViewHolder) holder).mmsImage5;
            mmsImage6 = ((RightMMSViewHolder) holder).mmsImage6;
            mmsImage7 = ((RightMMSViewHolder) holder).mmsImage7;
            mmsImage8 = ((RightMMSViewHolder) holder).mmsImage8;
            mmsImage9 = ((RightMMSViewHolder) holder).mmsImage9;
            mmsImage10 = ((RightMMSViewHolder) holder).mmsImage10;
        }

        mmsImage1.setVisibility(View.GONE);
        mmsImage2.setVisibility(View.GONE);
        mmsImage3.setVisibility(View.GONE);
        mmsImage4.setVisibility(View.GONE);
        mmsImage5.setVisibility(View.GONE);
        mmsImage6.setVisibility(View.GONE);
        mmsImage7.setVisibility(View.GONE);
        mmsImage8.setVisibility(View.GONE);
        mmsImage9.setVisibility(View.GONE);
        mmsImage10.setVisibility(View.GONE);

        // File slots are looked up by id inside the attach layout on every bind; the holders keep
        // fields only for the image slots.
        View fileItem1 = mmsAttachLayout.findViewById(R.id.mmsFile1);
        View fileItem2 = mmsAttachLayout.findViewById(R.id.mmsFile2);
        View fileItem3 = mmsAttachLayout.findViewById(R.id.mmsFile3);
        View fileItem4 = mmsAttachLayout.findViewById(R.id.mmsFile4);
        View fileItem5 = mmsAttachLayout.findViewById(R.id.mmsFile5);
        View fileItem6 = mmsAttachLayout.findViewById(R.id.mmsFile6);
        View fileItem7 = mmsAttachLayout.findViewById(R.id.mmsFile7);
        View fileItem8 = mmsAttachLayout.findViewById(R.id.mmsFile8);
        View fileItem9 = mmsAttachLayout.findViewById(R.id.mmsFile9);
        View fileItem10 = mmsAttachLayout.findViewById(R.id.mmsFile10);

        fileItem1.setVisibility(View.GONE);
        fileItem2.setVisibility(View.GONE);
        fileItem3.setVisibility(View.GONE);
        fileItem4.setVisibility(View.GONE);
        fileItem5.setVisibility(View.GONE);
        fileItem6.setVisibility(View.GONE);
        fileItem7.setVisibility(View.GONE);
        fileItem8.setVisibility(View.GONE);
        fileItem9.setVisibility(View.GONE);
        fileItem10.setVisibility(View.GONE);

        // A null attachment list leaves every slot hidden.
        ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfos = cmi.getMmsAttachInfos();

        if (mmsAttachInfos != null) {
            // Attachment i goes to image slot i or to file slot i, depending on whether its type
            // starts with "image". Example: attachments [image, file, image] show mmsImage1,
            // mmsFile2 and mmsImage3, and the other slot of each pair stays hidden. Attachments
            // after the tenth match no case and are not shown.
            for (int i = 0; i < mmsAttachInfos.size(); i++) {
                ChatMessagesInfo.MMSAttachInfo mmsDetail = mmsAttachInfos.get(i);
                if (mmsDetail.type.startsWith("image")) {
                    switch (i) {
                        case 0:
                            displayMMSImageView(cmi, mmsImage1, mmsDetail, position, i);
                            break;
                        case 1:
                            displayMMSImageView(cmi, mmsImage2, mmsDetail, position, i);
                            break;
                        case 2:
                            displayMMSImageView(cmi, mmsImage3, mmsDetail, position, i);
                            break;
                        case 3:
                            displayMMSImageView(cmi, mmsImage4, mmsDetail, position, i);
                            break;
                        case 4:
                            displayMMSImageView(cmi, mmsImage5, mmsDetail, position, i);
                            break;
                        case 5:
                            displayMMSImageView(cmi, mmsImage6, mmsDetail, position, i);
                            break;
                        case 6:
                            displayMMSImageView(cmi, mmsImage7, mmsDetail, position, i);
                            break;
                        case 7:
                            displayMMSImageView(cmi, mmsImage8, mmsDetail, position, i);
                            break;
                        case 8:
                            displayMMSImageView(cmi, mmsImage9, mmsDetail, position, i);
                            break;
                        case 9:
                            displayMMSImageView(cmi, mmsImage10, mmsDetail, position, i);
                            break;
                    }
                } else {    // for file
                    switch (i) {
                        case 0:
                            displayMMSFileView(cmi, fileItem1, mmsDetail, position, i);
                            break;
                        case 1:
                            displayMMSFileView(cmi, fileItem2, mmsDetail, position, i);
                            break;
                        case 2:
                            displayMMSFileView(cmi, fileItem3, mmsDetail, position, i);
                            break;
                        case 3:
                            displayMMSFileView(cmi, fileItem4, mmsDetail, position, i);
                            break;
                        case 4:
                            displayMMSFileView(cmi, fileItem5, mmsDetail, position, i);
                            break;
                        case 5:
                            displayMMSFileView(cmi, fileItem6, mmsDetail, position, i);
                            break;
                        case 6:
                            displayMMSFileView(cmi, fileItem7, mmsDetail, position, i);
                            break;
                        case 7:
                            displayMMSFileView(cmi, fileItem8, mmsDetail, position, i);
                            break;
                        case 8:
                            displayMMSFileView(cmi, fileItem9, mmsDetail, position, i);
                            break;
                        case 9:
                            displayMMSFileView(cmi, fileItem10, mmsDetail, position, i);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fills one file slot with an icon chosen by type prefix (video, audio, or anything else), a
     * display name, the size in brackets, and a tint and text color for the sender's side.
     * Example: a "video/mp4" attachment from an instagram customer shows the video icon and the
     * name "VIDEO"; from a consultant it shows origin_name.
     */
    private void displayMMSFileView(ChatMessagesInfo cmi, View mmsFileView,
                                    ChatMessagesInfo.MMSAttachInfo mmsDetail, int position, int index) {
        if (mmsFileView == null) {
            return;
        }
        mmsFileView.setVisibility(View.VISIBLE);

        String origin = mmsDetail.origin_name;
        int file_size = mmsDetail.file_size;

        ImageView downloadIcn = mmsFileView.findViewById(R.id.downloadIcn);
        TextView file_name = mmsFileView.findViewById(R.id.file_name);
        TextView file_size_view = mmsFileView.findViewById(R.id.file_size);

        if (mmsDetail.type.startsWith("video")) {
            downloadIcn.setBackgroundResource(R.drawable.ic_video_click);
        } else if (mmsDetail.type.startsWith("audio")) {
            downloadIcn.setBackgroundResource(R.drawable.ic_audio_white_36);
        } else {
            downloadIcn.setBackgroundResource(R.drawable.ic_file_white_36);
        }

        // instagram customer attachments show only the media type instead of the file name
        String fileName = origin;
        if (cmi.service_type.equals("instagram") && cmi.from_customer) {
            if (mmsDetail.type.startsWith("video")) {
                fileName = "VIDEO";
            }
            else if (mmsDetail.type.startsWith("audio")) {
                fileName = "AUDIO";
            }
            else {
                fileName = "FILE";
            }
        }

        file_name.setText(fileName);
        file_size_view.setText(String.format("[%s]", CommUtil.readableFileSize(file_size)));

        // readableFileSize's text is still set above, but the size view is hidden when file_size
        // is 0.
        if (file_size == 0) {
            file_size_view.setVisibility(View.GONE);
        } else {
            file_size_view.setVisibility(View.VISIBLE);
        }

        if(cmi.from_customer) {
            downloadIcn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            file_name.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
            file_size_view.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
        }else{
            downloadIcn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            file_name.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
            file_size_view.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
        }

        // The position stored here is the adapter position at bind time. The click handler uses it
        // only when the row's current adapter position cannot be found.
        MMSTagClass mmstc = new MMSTagClass();
        mmstc.position = position;
        mmstc.index = index;
        // The tag and listener go on the inner mmsFileLayout, which is the view
        // fileInMMSClickListener receives, so the tag key here must match the R.id.chat_back_text
        // key it reads.
        View mmsFileLayout = mmsFileView.findViewById(R.id.mmsFileLayout);
        mmsFileLayout.setTag(R.id.chat_back_text, mmstc);
        mmsFileLayout.setOnClickListener(fileInMMSClickListener);
    }

    /**
     * Shows the loading drawable at once, tags the slot with a new MMSTagClass and starts an
     * asynchronous bitmap load. The tag also guards the callbacks: if the holder is rebound before
     * the load finishes, the slot carries a newer tag object, the identity check fails, and the
     * late bitmap or error image is dropped.
     */
    private void displayMMSImageView(ChatMessagesInfo cmi, ImageView mmsImageView,
                                     ChatMessagesInfo.MMSAttachInfo mmsDetail, int position, int index) {
        if (mmsImageView == null) {
            return;
        }
        mmsImageView.setVisibility(View.VISIBLE);

        // A 240dp bound converted to pixels, passed to the resize step for larger images.
        int maxR = (int) CommUtil.convertDpToPixel(240, context);
        mmsImageView.setImageResource(R.drawable.ic_loading);

        MMSTagClass mmstc = new MMSTagClass();
        mmstc.position = position;
        mmstc.index = index;
        mmsImageView.setTag(R.id.mmsLeftLayout, mmstc);
        mmsImageView.setOnClickListener(imageInMMSClickListener);

        Glide.with(context)
                .asBitmap()
                .load(mmsDetail.upload_path)
                .into(new SimpleTarget<Bitmap>(){
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (mmsImageView.getTag(R.id.mmsLeftLayout) != mmstc) {
                            return;
                        }
                        int bitmapWidth = resource.getWidth();
                        int bitmapHeight = resource.getHeight();

                        // Images under 210 pixels on both sides are shown unscaled; all others go
                        // through CommUtil.resizeBitmapImageForUI2 with maxR. Example: a 200x150
                        // image is shown as is, while a 200x300 image is resized because its
                        // height reaches 210.
                        if (bitmapWidth < 210 && bitmapHeight < 210) {
                            // too small size : display original size
                            mmsImageView.setImageBitmap(resource);
                        } else {
                            Bitmap resizedBitmap = CommUtil.resizeBitmapImageForUI2(resource, maxR);

                            mmsImageView.setImageBitmap(resizedBitmap);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // The failure is logged even when the slot has since been rebound; only
                        // setting the no_media image depends on the tag check.
                        LogHelper.e(TAG, "displayMMSImageView onLoadFailed " + mmsDetail.upload_path);
                        if (mmsImageView.getTag(R.id.mmsLeftLayout) != mmstc) {
                            return;
                        }
                        mmsImageView.setImageDrawable(context.getDrawable(R.drawable.no_media));
                    }
                });
    }

    /**
     * Builds attachment views dynamically instead of using fixed slots. The layout is cleared
     * first. Each image attachment gets a new full-width ImageView loaded by Glide with a
     * half-size thumbnail first and no_img on error, and each other attachment gets an inflated
     * file row. The views use the same MMSTagClass keys as the slot version, so the shared click
     * listeners handle both.
     */
    public void setMMSDataView(LinearLayout layout, ChatMessagesInfo cmi, int position){


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2dp converted to pixels, used as the top and bottom margin of each image.
        int padding = (int) CommUtil.convertDpToPixel(2.0f, context);

        layout.removeAllViews();

        View v;
        ImageView downloadIcn;
        TextView file_name;
        TextView file_size_view;

        ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsAttachInfos = cmi.getMmsAttachInfos();
        for (int i = 0; i < mmsAttachInfos.size(); i++) {

            // Each attachment has its own try, so one failing item is logged and the rest are
            // still added.
            try {
                ChatMessagesInfo.MMSAttachInfo mmsDetail = mmsAttachInfos.get(i);
                String origin = mmsDetail.origin_name;
                int file_size = mmsDetail.file_size;
                String upload_file = mmsDetail.upload_file;
                String upload_path = mmsDetail.upload_path;
                String type = mmsDetail.type;

                if(type.startsWith("image")) {

                    ImageView iv = new ImageView(context);
                    iv.setAdjustViewBounds(true);

                    LinearLayout.LayoutParams imageParams
                            = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageParams.setMargins(0, padding, 0, padding);
                    iv.setLayoutParams(imageParams);
                    layout.addView(iv);

                    Glide.with(context).load(upload_path).error(R.drawable.no_img).thumbnail(0.5f).into(iv);

                    MMSTagClass mmstc = new MMSTagClass();
                    mmstc.position = position;
                    mmstc.index = i;
                    iv.setTag(R.id.mmsLeftLayout, mmstc);
                    iv.setOnClickListener(imageInMMSClickListener);

                } else {
                    // file display
                    v = inflater.inflate(R.layout.consult_talk_chat_file_type, null);

                    downloadIcn = v.findViewById(R.id.downloadIcn);
                    file_name = v.findViewById(R.id.file_name);
                    file_size_view = v.findViewById(R.id.file_size);

                    // In this dynamic version the row always shows origin_name, and the size view
                    // stays visible even when the size is 0.
                    file_name.setText(origin);
                    file_size_view.setText(String.format("[%s]", CommUtil.readableFileSize(file_size)));

                    if(cmi.from_customer) {
                        downloadIcn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
                        file_name.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
                        file_size_view.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.leftTextColor)));
                    }else{
                        downloadIcn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
                        file_name.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
                        file_size_view.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.rightTextColor)));
                    }

                    layout.addView(v);

                    MMSTagClass mmstc = new MMSTagClass();
                    mmstc.position = position;
                    mmstc.index = i;
                    v.setTag(R.id.chat_back_text, mmstc);
                    v.setOnClickListener(fileInMMSClickListener);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "err setMMSDataView = " + e.getMessage());
            }

        }
    }

    /**
     * Resolves the tapped attachment from the view's tag: the row's current adapter position
     * selects the message and tag.index selects the attachment. Instagram customer attachments
     * open their upload URL in any app that handles ACTION_VIEW, and a missing handler is ignored.
     * All other attachments open DetailViewActivity. Any exception, such as a missing tag or an
     * index no longer in range, ends the click without action.
     */
    View.OnClickListener imageInMMSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                MMSTagClass tag = (MMSTagClass)v.getTag(R.id.mmsLeftLayout);

                LogHelper.d(TAG, "imageInMMSClickListener position = " + tag.position + ", index = " + tag.index);

                ChatMessagesInfo cmi = messageList.get(currentAdapterPosition(v, tag.position));

                ChatMessagesInfo.MMSAttachInfo mmsAttachInfo = cmi.getMmsAttachInfos().get(tag.index);

                if (cmi.service_type.equals("instagram") && cmi.from_customer) {
                    Intent tmpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mmsAttachInfo.upload_path));
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start even when context is not an
                    // Activity.
                    tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try{
                        context.startActivity(tmpIntent);
                    } catch(ActivityNotFoundException e){}
                }
                else {
                    Intent i = new Intent(context, DetailViewActivity.class);
                    i.putExtra("detail_room_key", cmi.getRoom_key());
                    i.putExtra("detail_thumb_image", mmsAttachInfo.upload_path);
                    i.putExtra("detail_from", "sms");
                    // The viewer gets the tapped image's path plus a list containing only image
                    // attachments, so positions in that list can differ from tag.index.
                    i.putParcelableArrayListExtra("detail_parcelable_data", setDetailViewParamForSMS(cmi, cmi.getMmsAttachInfos()));
                    context.startActivity(i);
                }
            } catch (Exception e) {
            }

        }
    };

    /**
     * Keeps the attachments whose type starts with "image", in their original order, and wraps
     * each one with the message's room key, message key, sender, time and client key. Example:
     * attachments [file, image, image] produce two items, for the second and third attachments.
     */
    private ArrayList<DetailViewParcelable> setDetailViewParamForSMS(ChatMessagesInfo item, ArrayList<ChatMessagesInfo.MMSAttachInfo> mmsDetailInfo){
        ArrayList<DetailViewParcelable> detailItems = new ArrayList<>();

        for (ChatMessagesInfo.MMSAttachInfo mmsAttachInfo : mmsDetailInfo) {
            if (mmsAttachInfo.type.startsWith("image")) {
                DetailViewParcelable detailItem = new DetailViewParcelable(item.getRoom_key(), item.getMessage_key(), mmsAttachInfo.upload_path, 0L,
                        item.getFrom_user(), item.getTransaction_time(), "image", item.getClient_key(), mmsAttachInfo.origin_name);
                detailItems.add(detailItem);
            }
        }

        return detailItems;
    }

    /**
     * Walks up from the clicked view to the direct child of a RecyclerView and asks for that
     * child's current adapter position, so a click after inserts or removals above the row still
     * reaches the right message. The bind-time position is returned when there is no RecyclerView
     * ancestor or when it uses another adapter. A row being removed can give NO_POSITION (-1), and
     * the caller's list lookup then throws into its catch.
     */
    private int currentAdapterPosition(View v, int boundPosition) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) child.getParent();
                return rv.getAdapter() == this ? rv.getChildAdapterPosition(child) : boundPosition;
            }
        }
        return boundPosition;
    }

    /**
     * Finds the message and attachment the same way as the image listener. Instagram customer
     * attachments open their URL externally. Otherwise the Download folder is searched by the
     * attachment's original name: a file that is found is opened, and a missing one is downloaded.
     */
    View.OnClickListener fileInMMSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                MMSTagClass tag = (MMSTagClass)v.getTag(R.id.chat_back_text);

                LogHelper.d(TAG, "fileInMMSClickListener position = " + tag.position + ", index = " + tag.index);

                ChatMessagesInfo cmi = messageList.get(currentAdapterPosition(v, tag.position));

                ChatMessagesInfo.MMSAttachInfo mmsAttachInfo = cmi.getMmsAttachInfos().get(tag.index);

                if (cmi.service_type.equals("instagram") && cmi.from_customer) {
                    Intent tmpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mmsAttachInfo.upload_path));
                    tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        context.startActivity(tmpIntent);
                    } catch (ActivityNotFoundException e) {}
                }
                else {
                    String origin = mmsAttachInfo.origin_name;

                    // From Android Q the search goes through MediaStore and gives a Uri; earlier
                    // versions check for a file path.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStoreFile msf = CommUtil.findFileInDownloadFolderOverQOS(context.getApplicationContext(), origin);
                        boolean exist = (msf != null);

                        if (exist) {
                            Uri uri = msf.getUri();

                            ChatUtils.actionFileView(context, uri, origin);
                        }else{
                            startDownloadMMSFile(cmi, mmsAttachInfo);
                        }

                    }else {
                        String path = ChatUtils.checkExistedFileInDownloadFolder(origin);
                        boolean exist = (path != null);

                        if (exist) {
                            ChatUtils.actionFileView(context, path);
                        } else {
                            startDownloadMMSFile(cmi, mmsAttachInfo);
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "videoInMMSClickListener " + e.getMessage());
            }

        }
    };

    /**
     * Shows a toast and stops when FunctionMenu.isSupportESP is true. Otherwise it starts
     * AsyncFileDownloadProcess with the room key, client key, upload path, type and original name,
     * on the thread-pool executor so several downloads can run at once. From Q the download starts
     * directly. Before Q it first requests WRITE_EXTERNAL_STORAGE and starts only if the
     * permission is granted; a denial is logged and nothing is downloaded.
     */
    private void startDownloadMMSFile(ChatMessagesInfo msg, ChatMessagesInfo.MMSAttachInfo mmsAttachInfo) {

        if(FunctionMenu.isSupportESP(context)){
            Toast.makeText(context, R.string.chat_do_not_download, Toast.LENGTH_SHORT).show();

            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            AsyncFileDownloadProcess aFileDownloadProcess = new AsyncFileDownloadProcess(context);
            aFileDownloadProcess.setRoomKey(msg.getRoom_key());
            aFileDownloadProcess.setClientKey(msg.getClient_key());
            // The attachment's upload_path is what is passed as the download file name;
            // origin_name is passed separately below.
            aFileDownloadProcess.setDownloadFileName(mmsAttachInfo.upload_path);
            aFileDownloadProcess.setMsgType(mmsAttachInfo.type);
            LogHelper.e(TAG, "startDownloadMMSFile origin = " + mmsAttachInfo.origin_name);
            aFileDownloadProcess.setOriginFileName(mmsAttachInfo.origin_name);
            aFileDownloadProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {

                    AsyncFileDownloadProcess aFileDownloadProcess = new AsyncFileDownloadProcess(context);
                    aFileDownloadProcess.setRoomKey(msg.getRoom_key());
                    aFileDownloadProcess.setClientKey(msg.getClient_key());
                    aFileDownloadProcess.setDownloadFileName(mmsAttachInfo.upload_path);
                    aFileDownloadProcess.setMsgType(mmsAttachInfo.type);
                    LogHelper.e(TAG, "startDownloadMMSFile origin = " + mmsAttachInfo.origin_name);
                    aFileDownloadProcess.setOriginFileName(mmsAttachInfo.origin_name);
                    aFileDownloadProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {

                    LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                }

            };
            CommUtil.permissionCheck(context, permissionListener, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Time separator row. Its text color is set once here, since the adapter's theme is fixed
     * after construction.
     */
    public class TimeLineViewHolder extends RecyclerView.ViewHolder {

        TextView time_Line;

        public TimeLineViewHolder(View view) {
            super(view);

            time_Line = (TextView) view.findViewById(R.id.time_Line);
            time_Line.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
        }

        public void bind(ChatMessagesInfo cmms) {

            // The converted time is framed with five dashes on each side.
            String time = CommUtil.convertUTCtoLocalTime(cmms.getTransaction_time(), 1);
            time_Line.setText("----- " + time + " -----");
        }
    }

    /**
     * Customer text row, with the customer avatar and name, the message bubble and the time.
     */
    public class LeftMessageViewHolder extends RecyclerView.ViewHolder {

        ImageView chatPhotoAvatar;
        TextView txtChatSender;
        TextView txtLeftMessage;
        TextView txtLeftTime;

        public LeftMessageViewHolder(View view) {
            super(view);

            chatPhotoAvatar = (ImageView) view.findViewById(R.id.chatPhotoAvatar);
            txtChatSender = (TextView) view.findViewById(R.id.txtChatSender);
            txtLeftMessage = (TextView) view.findViewById(R.id.txtLeftMessage);
            txtLeftTime = (TextView) view.findViewById(R.id.txtLeftTime);

            // The position is read when the view is pressed, not when it was bound, so the popup
            // uses the row's current message. NO_POSITION or any exception returns false, so the
            // press is not consumed.
            txtLeftMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAbsoluteAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        try {
                            LogHelper.d(TAG, "LeftMessageViewHolder onLongClick = " + position);
                            showLongClickPopup(messageList.get(position));
                            return true;
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Each helper sets only its own views, and all of them run on every bind so that recycled
         * rows reset their visibility.
         */
        public void bind(ChatMessagesInfo cmms) {

            setChatMessageView(txtLeftMessage, cmms);
            setCustomerAvatar(chatPhotoAvatar, cmms);
            setChatTimeView(txtLeftTime, cmms);
            setCustomerNameView(txtChatSender, cmms);

        }
    }

    /**
     * Consultant text row. It also holds send-status views, which are hidden on every bind.
     */
    public class RightMessageViewHolder extends RecyclerView.ViewHolder {

        ImageView chatPhotoAvatar;
        TextView txtChatSender;
        TextView txtRightMessage;
        TextView txtRightTime;
        TextView sendingCnt;
        ImageView sendingStatus;

        public RightMessageViewHolder(View view) {
            super(view);

            chatPhotoAvatar = (ImageView) view.findViewById(R.id.chatPhotoAvatar);
            txtChatSender = (TextView) view.findViewById(R.id.txtChatSender);
            txtRightMessage = (TextView) view.findViewById(R.id.txtRightMessage);
            txtRightTime = (TextView) view.findViewById(R.id.txtRightTime);
            sendingCnt = (TextView) view.findViewById(R.id.sendingCnt);
            sendingStatus = (ImageView) view.findViewById(R.id.sendingStatus);

            // Same long-press handling as the customer row: the position is read when pressed, and
            // the press is consumed only when the popup is shown.
            txtRightMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAbsoluteAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        try {
                            LogHelper.d(TAG, "LeftMessageViewHolder onLongClick = " + position);
                            showLongClickPopup(messageList.get(position));
                            return true;
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            });
        }

        public void bind(ChatMessagesInfo cmms) {

            setChatMessageView(txtRightMessage, cmms);
            setConsultantAvatar(chatPhotoAvatar, cmms);
            setChatTimeView(txtRightTime, cmms);
            setConsultantNameView(txtChatSender, cmms);
            setSendStatusView(sendingCnt, sendingStatus, cmms);

        }
    }

    /**
     * Customer MMS row: a text bubble, ten image slot fields, and the attach layout that contains
     * the ten file slots. setMMSDataView reads these fields directly.
     */
    public class LeftMMSViewHolder extends RecyclerView.ViewHolder{
        LinearLayout contentWithLeftBackground;

        ImageView chatPhotoAvatar;
        TextView txtChatSender;

        TextView mmsLeftMessage;
        TextView txtLeftTime;

        LinearLayout    mmsAttachLayout;
        ImageView       mmsImage1, mmsImage2, mmsImage3, mmsImage4, mmsImage5,
                        mmsImage6, mmsImage7, mmsImage8, mmsImage9, mmsImage10;

        public LeftMMSViewHolder(View view) {
            super(view);

            chatPhotoAvatar = (ImageView) view.findViewById(R.id.chatPhotoAvatar);
            txtChatSender = (TextView) view.findViewById(R.id.txtChatSender);

            mmsLeftMessage = (TextView) view.findViewById(R.id.mmsLeftMessage);
            txtLeftTime = (TextView) view.findViewById(R.id.txtLeftTime);

            mmsAttachLayout = (LinearLayout) view.findViewById(R.id.mmsAttachLayout);
            mmsImage1 = (ImageView) view.findViewById(R.id.mmsImage1);
            mmsImage2 = (ImageView) view.findViewById(R.id.mmsImage2);
            mmsImage3 = (ImageView) view.findViewById(R.id.mmsImage3);
            mmsImage4 = (ImageView) view.findViewById(R.id.mmsImage4);
            mmsImage5 = (ImageView) view.findViewById(R.id.mmsImage5);
            mmsImage6 = (ImageView) view.findViewById(R.id.mmsImage6);
            mmsImage7 = (ImageView) view.findViewById(R.id.mmsImage7);
            mmsImage8 = (ImageView) view.findViewById(R.id.mmsImage8);
            mmsImage9 = (ImageView) view.findViewById(R.id.mmsImage9);
            mmsImage10 = (ImageView) view.findViewById(R.id.mmsImage10);

            contentWithLeftBackground = (LinearLayout) view.findViewById(R.id.contentWithLeftBackground);
            // The bubble background is set once here from the customer theme color, because
            // getItemViewType gives this holder only customer messages.
            contentWithLeftBackground.setBackground(context.getDrawable(chatThemeColor.leftBgColor));

            mmsLeftMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAbsoluteAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        try {
                            LogHelper.d(TAG, "LeftMessageViewHolder onLongClick = " + position);
                            showLongClickPopup(messageList.get(position));
                            return true;
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * The position is passed on so that every attachment view's tag carries it as a fallback
         * for the click listeners.
         */
        public void bind(ChatMessagesInfo cmms, int position) {

            setChatMessageView(mmsLeftMessage, cmms);
            setCustomerAvatar(chatPhotoAvatar, cmms);
            setChatTimeView(txtLeftTime, cmms);
            setCustomerNameView(txtChatSender, cmms);
            setMMSDataView(this, cmms, position);

        }
    }

    /**
     * Consultant MMS row: the same slots as the customer version, plus the send-status views.
     */
    public class RightMMSViewHolder extends RecyclerView.ViewHolder{
        LinearLayout contentWithRightBackground;

        ImageView chatPhotoAvatar;
        TextView txtChatSender;

        TextView mmsRightMessage;
        TextView txtRightTime;

        TextView sendingCnt;
        ImageView sendingStatus;

        LinearLayout    mmsAttachLayout;
        ImageView       mmsImage1, mmsImage2, mmsImage3, mmsImage4, mmsImage5,
                        mmsImage6, mmsImage7, mmsImage8, mmsImage9, mmsImage10;

        public RightMMSViewHolder(View view) {
            super(view);

            chatPhotoAvatar = (ImageView) view.findViewById(R.id.chatPhotoAvatar);
            txtChatSender = (TextView) view.findViewById(R.id.txtChatSender);

            mmsRightMessage = (TextView) view.findViewById(R.id.mmsRightMessage);
            txtRightTime = (TextView) view.findViewById(R.id.txtRightTime);
            sendingCnt = (TextView) view.findViewById(R.id.sendingCnt);
            sendingStatus = (ImageView) view.findViewById(R.id.sendingStatus);

            mmsAttachLayout = (LinearLayout) view.findViewById(R.id.mmsAttachLayout);
            mmsImage1 = (ImageView) view.findViewById(R.id.mmsImage1);
            mmsImage2 = (ImageView) view.findViewById(R.id.mmsImage2);
            mmsImage3 = (ImageView) view.findViewById(R.id.mmsImage3);
            mmsImage4 = (ImageView) view.findViewById(R.id.mmsImage4);
            mmsImage5 = (ImageView) view.findViewById(R.id.mmsImage5);
            mmsImage6 = (ImageView) view.findViewById(R.id.mmsImage6);
            mmsImage7 = (ImageView) view.findViewById(R.id.mmsImage7);
            mmsImage8 = (ImageView) view.findViewById(R.id.mmsImage8);
            mmsImage9 = (ImageView) view.findViewById(R.id.mmsImage9);
            mmsImage10 = (ImageView) view.findViewById(R.id.mmsImage10);

            contentWithRightBackground = (LinearLayout) view.findViewById(R.id.contentWithRightBackground);
            // The bubble background is set once from the consultant theme color, because only
            // consultant messages are drawn with this holder.
            contentWithRightBackground.setBackground(context.getDrawable(chatThemeColor.rightBgColor));

            mmsRightMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAbsoluteAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        try {
                            LogHelper.d(TAG, "LeftMessageViewHolder onLongClick = " + position);
                            showLongClickPopup(messageList.get(position));
                            return true;
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Binds the consultant avatar and name, hides the send status, then fills the attachment
         * slots using the bind-time position.
         */
        public void bind(ChatMessagesInfo cmms, int position) {

            setChatMessageView(mmsRightMessage, cmms);
            setConsultantAvatar(chatPhotoAvatar, cmms);
            setChatTimeView(txtRightTime, cmms);
            setConsultantNameView(txtChatSender, cmms);
            setSendStatusView(sendingCnt, sendingStatus, cmms);
            setMMSDataView(this, cmms, position);

        }
    }

    /**
     * Shows the message text for "system" rows and for every row classified as UNKNOWN; its color
     * is set once in the constructor.
     */
    public class SystemViewHolder extends RecyclerView.ViewHolder{

        TextView chat_system_msg;

        public SystemViewHolder(View view) {
            super(view);

            chat_system_msg = (TextView) view.findViewById(R.id.chat_system_msg);
            chat_system_msg.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, chatThemeColor.timeColor)));
        }

        public void bind(ChatMessagesInfo cmms) {

            chat_system_msg.setText(cmms.getMessage());

        }
    }
}
