/*
 * Binds consult-talk search hits to list rows. Each row shows the sender's name and picture, the
 * message with every case-insensitive match of the search word highlighted in yellow, and the
 * creation time on two lines. getView reuses recycled row views through a ViewHolder tag. It then
 * resolves the name and picture differently for customer and non-customer senders, using the
 * shared ManageAllContactInfo contact cache. The search word and the list are fixed at
 * construction, and the adapter keeps the caller's list reference rather than a copy.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

import org.joda.time.DateTime;

public class ConsultTalkSearchResultListAdapter extends BaseAdapter {

    /**
     * Formatters reused for every row. They are created without a locale, so they follow the
     * device default. df_1 gives the date part; df_2 gives an am/pm marker, the hour without a
     * leading zero, and the minutes.
     */
    private SimpleDateFormat df_1 = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat df_2 = new SimpleDateFormat("a h:mm");
    List<ConsultTalkSearchResult> chatSearchResultArrayList;
    Context context;
    /**
     * Literal text to highlight in each message; it never changes for this adapter.
     */
    String searchWord;

    public ConsultTalkSearchResultListAdapter(Context context, String searchWord, List<ConsultTalkSearchResult> chatSearchResultArrayList) {
        this.context = context;
        this.searchWord = searchWord;
        this.chatSearchResultArrayList = chatSearchResultArrayList;
    }


    @Override
    public int getCount() {
        return chatSearchResultArrayList.size();
    }

    @Override
    public ConsultTalkSearchResult getItem(int position) {
        return chatSearchResultArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not stay tied to a result when the list changes.
        return position;
    }


    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups; it is stored as
     * the row view's tag.
     */
    class ViewHolder {
        TextView name;
        TextView message;
        TextView chatTime;
        ImageView chatPhoto;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // A new row is inflated only when the list has no recycled view to hand back.
            convertView = View.inflate(context, R.layout.layout_chat_search_result_item, null);
            holder = new ViewHolder();

            holder.name = convertView.findViewById(R.id.name);
            holder.message = convertView.findViewById(R.id.message);
            holder.chatTime = convertView.findViewById(R.id.chatTime);
            holder.chatPhoto = convertView.findViewById(R.id.chatPhoto);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder it was given when first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        ConsultTalkSearchResult consultTalkSearchResult = getItem(position);
        String userId = consultTalkSearchResult.from_user;
        String userName;

        // Customers are named from the contact cache, falling back to the generic customer label,
        // and get a channel icon. Other senders are named from organisation user info, falling
        // back to the raw id, and get their avatar.
        if (consultTalkSearchResult.from_customer) {
            userName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(userId);

            if (userName == null) {
                userName = context.getString(R.string.customer);
            }

            showCustomerServiceTypeImg(holder.chatPhoto, consultTalkSearchResult);
        } else {
            userName = ManageAllContactInfo.getInstance(context).getOrgUserInfoByNumber(userId).username;

            if (userName == null) {
                userName = userId;
            }

            showAvatarImg(holder.chatPhoto, consultTalkSearchResult);
        }

        holder.name.setText(userName);


        // The creation time passes through Joda DateTime to get epoch millis for a java.util.Date,
        // which the SimpleDateFormat fields need. The date goes on the first line and the time
        // below it.
        DateTime dateTime = new DateTime(consultTalkSearchResult._created_at);
        Date time = new Date(dateTime.getMillis());
        String date1 = df_1.format(time);
        String date2 = df_2.format(time);
        holder.chatTime.setText(String.format("%s\n%s", date1, date2));

        setSearchWordColor(holder.message, consultTalkSearchResult.message);

        return convertView;
    }

    /**
     * Picks the channel icon. kakao, naver, facebook and instagram get their own drawables; mo,
     * null and any other value keep the business icon, since TextUtils.equals accepts null.
     */
    private void showCustomerServiceTypeImg(ImageView imageView, ConsultTalkSearchResult consultTalkSearchResult) {
        String service_type = consultTalkSearchResult.service_type;

        int resId = R.drawable.ic_talk_biz;

        if (TextUtils.equals("mo", service_type)) {
            // "mo" keeps the default icon
        } else if (TextUtils.equals("kakao", service_type)) {
            resId = R.drawable.ic_talk_kakao;
        } else if (TextUtils.equals("naver", service_type)) {
            resId = R.drawable.ic_talk_naver;
        } else if (TextUtils.equals("facebook", service_type)) {
            resId = R.drawable.ic_talk_facebook;
        } else if (TextUtils.equals("instagram", service_type)) {
            resId = R.drawable.ic_talk_instagram;
        }

        imageView.setImageResource(resId);
    }

    private void showAvatarImg(ImageView userPic, ConsultTalkSearchResult consultTalkSearchResult) {
        String fromUser = consultTalkSearchResult.from_user;
        String thumb_url = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(fromUser);

        // Null or empty avatars fall back to the person icon. Setting that icon explicitly also
        // replaces whatever image a recycled row was still showing.
        if (!TextUtils.isEmpty(thumb_url)) {
            String thumb_url_src = ChatUtils.convertThumbFullPath(thumb_url);
            // Glide loads the image asynchronously and shows the person icon if the load fails.
            Glide.with(context)
                    .load(thumb_url_src)
                    .error(R.drawable.ic_person_circle)
                    .into(userPic);
        } else {
            userPic.setImageResource(R.drawable.ic_person_circle);
        }
    }

    /**
     * Builds its regex from the quoted search word, so characters like '.' or '*' match literally,
     * and CASE_INSENSITIVE makes 'ab' mark both 'Ab' and 'ab'. Example: the word 'ab' in 'xAbyab'
     * yields spans 1 to 3 and 4 to 6.
     */
    private void setSearchWordColor(TextView textView, String text) {
        // Initialize a new SpannableStringBuilder instance
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        Pattern p = Pattern.compile(Pattern.quote(searchWord), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);

        BackgroundColorSpan fcs;

        while (m.find()) {
            try {
                // Each match needs its own span object, because setting an already attached span
                // again moves it instead of adding a second highlight.
                fcs = new BackgroundColorSpan(Color.rgb(255, 255, 0));
                ssb.setSpan(fcs, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } catch (Exception ex) {
                // A failure is only logged; earlier highlights stay and the loop moves on to the
                // next match.
                LogHelper.d("ChatSearchResultListAdapter", "error setSearchWordColor " + ex.getMessage());
            }
        }
        textView.setText(ssb);
    }
}
