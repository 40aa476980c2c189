/*
 * Feeds a list view of countries, showing a trimmed name, a "+" dialling code and a flag loaded
 * from the server. It also acts as a section indexer for fast scrolling. The constructor builds a
 * map from each leading character to the first list position carrying it, and
 * getPositionForSection looks up the letters from CommUtil.letters in that map. Rows are recycled
 * through a ViewHolder stored in each view's tag.
 */
package kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ServerAddress;

public class OverSeaBridgeCountryAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private LayoutInflater inflater;

    private ArrayList<OverSeaBridgeCountryInfo> overSeaBridgeCountryInfoList;

    /**
     * Insertion ordered; maps a leading character to the position of the first country that starts
     * with it.
     */
    private HashMap<String, Integer> mapIndex;

    /**
     * Cached child views of one row, kept in the row's tag so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView countryImage;
        TextView countryName;
        TextView phoneCode;
    }

    public OverSeaBridgeCountryAdapter(Context context, ArrayList<OverSeaBridgeCountryInfo> overSeaBridgeCountryInfoList) {
        this.context = context;
        this.overSeaBridgeCountryInfoList = overSeaBridgeCountryInfoList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mapIndex = new LinkedHashMap<String, Integer>();

        makeIndexList();
    }

    /**
     * Built once in the constructor, so later changes to the list are not reflected in the index.
     */
    private void makeIndexList() {
        if (overSeaBridgeCountryInfoList == null || overSeaBridgeCountryInfoList.size() == 0) {
            return;
        }

        // 첫글자를 추출하여 인덱싱에 사용
        for (int idx = 0; idx < overSeaBridgeCountryInfoList.size(); idx++) {
            try {
                OverSeaBridgeCountryInfo overSeaBridgeCountryInfo = overSeaBridgeCountryInfoList.get(idx);
                String country = overSeaBridgeCountryInfo.country_name;

            /* 국가명이 다음과 같은 형태로 구성되어 있어서 실제 국가명 부분만 사용하기 위해서 아래와 같은 처리필요함
                 예) [001) 미국]
             */
                int pos = country.indexOf(") ");
                String name = country.substring(pos + 2);

                String firstChar = CommUtil.getFirstChar(name);

                // 첫글자로 딱 한번만 맵에 등록
                if (!mapIndex.containsKey(firstChar)) {
                    mapIndex.put(firstChar, idx);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getCount() {
        if (overSeaBridgeCountryInfoList != null)
            return overSeaBridgeCountryInfoList.size();
        else
            return 0;
    }

    @Override
    public OverSeaBridgeCountryInfo getItem(int position) {
        if (overSeaBridgeCountryInfoList != null)
            return overSeaBridgeCountryInfoList.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.over_sea_bridge_country_item, null);

            holder = new ViewHolder();
            holder.countryImage = (ImageView) v.findViewById(R.id.countryImage);
            holder.countryName = (TextView) v.findViewById(R.id.countryName);
            holder.phoneCode = (TextView) v.findViewById(R.id.phoneCode);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        OverSeaBridgeCountryInfo overSeaBridgeCountryInfo = getItem(position);
        try {
            String country = overSeaBridgeCountryInfo.country_name;

            // 국가명이 다음과 같은 형태로 구성되어 있어서 실제 국가명 부분만 사용하기 위해서 아래와 같은 처리필요함
            // 예) [001) 미국]
            int pos = country.indexOf(") ");
            String name = country.substring(pos + 2);

            holder.countryName.setText(name);
        } catch (Exception e) {
            holder.countryName.setText(overSeaBridgeCountryInfo.country_name);
        }

        holder.phoneCode.setText("+" + overSeaBridgeCountryInfo.phonecode);

        displayCountryImage(holder.countryImage, overSeaBridgeCountryInfo.flag_url);

        return v;
    }

    @Override
    public Object[] getSections() {
        return CommUtil.letters;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns -1 when no country starts with that letter.
        String letter = CommUtil.letters[sectionIndex];

        if (mapIndex.containsKey(letter)) {
            return mapIndex.get(letter);
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * The flag path is relative and gets the server base address prefixed. A failed load shows the
     * no_img drawable, and a null or empty path loads nothing.
     */
    private void displayCountryImage(ImageView img, String url) {
        if(url == null || url.isEmpty()) {

        } else {
            String country_url_address = ServerAddress.HTTPS_SERVER_ADDRESS + url;
            Glide.with(context).load(country_url_address).error(R.drawable.no_img).dontAnimate().into(img);
        }
    }
}
