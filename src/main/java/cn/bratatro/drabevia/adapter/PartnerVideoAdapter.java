/*
 * Fills a list of partner videos, each a map, with a poster, title, partner name, tag and
 * duration. When given an Activity, the constructor sizes the poster container once from the
 * screen width, and every inflated row gets that same layout parameter object. While binding, a
 * video whose id appears in MyApplication's view record list has its title and partner name shown
 * in light gray instead of deep dark gray. Rows are reused through ItemHolder tags.
 */
package cn.bratatro.drabevia.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class PartnerVideoAdapter extends KsBaseAdapter {
    private Context context;
    private List<Map<String, Object>> partnerList;
    /**
     * Shared by every row's poster container; stays null when the context is not an Activity.
     */
    private RelativeLayout.LayoutParams videoPosterParams;

    public PartnerVideoAdapter(Context context, List<Map<String, Object>> partnerList) {
        super(context);
        this.context = context;
        this.partnerList = partnerList;

        if (this.context != null && this.context instanceof Activity) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The poster is a third of the screen wide at a 16:9 ratio, using integer division.
            // For example, a 1080 px wide screen gives 360 px wide by 3240/16 = 202 px high.
            int videoPosterWidth = dm.widthPixels / 3;
            videoPosterParams = new RelativeLayout.LayoutParams(videoPosterWidth, videoPosterWidth * 9 / 16);
            // Centers the poster container vertically inside its RelativeLayout parent.
            videoPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
    }

    @Override
    public int getCount() {
        int count = 0;

        if (partnerList != null)
            count = partnerList.size();

        return count;
    }

    @Override
    public Map<String, Object> getItem(int position) {

        Map<String, Object> itemMap = null;

        // Returns null past the end of the list or when the list is null, which makes getView skip
        // binding.
        if (partnerList != null && position < partnerList.size()) {
            itemMap = partnerList.get(position);
        }

        return itemMap;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_basic_video, null);

            holder.video_poster_iv = (ImageView) convertView.findViewById(R.id.basic_video_poster_iv);
            holder.video_duration_tv = (TextView) convertView.findViewById(R.id.basic_video_duration_tv);
            holder.video_name_tv = (TextView) convertView.findViewById(R.id.basic_video_name_tv);
            holder.partner_name_tv = (TextView) convertView.findViewById(R.id.basic_video_expert_name_tv);
            holder.video_tag_tv = (TextView) convertView.findViewById(R.id.basic_video_tag_tv);
            holder.video_has_watched_tv = (TextView) convertView.findViewById(R.id.basic_video_has_watched_tv);
            holder.video_poster_container_rl = ((RelativeLayout) (convertView.findViewById(R.id.basic_video_poster_rl)));
            // Layout params are applied only on inflation, since a recycled row already has them.
            holder.video_poster_container_rl.setLayoutParams(videoPosterParams);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        Map<String, Object> itemData = getItem(position);

        if (itemData != null) {

            // Remains null when the item has no partner map, and setTextView then receives null.
            String partnerName = null;
            Map<String, Object> partnerMap = TypeUtil.getMap(itemData.get("partner"));

            if (partnerMap != null) {
                partnerName = TypeUtil.getString(partnerMap.get("name"), "");
            }

            // The id defaults to "" and is used only for the viewed lookup below.
            String videoID = TypeUtil.getString(itemData.get("id"), "");
            String videoTitle = TypeUtil.getString(itemData.get("title"), "");
            String videoTag = TypeUtil.getString(itemData.get("tag"), "");
            int videoDuration = TypeUtil.getInteger(itemData.get("duration"), 0);

            String videoThumbnailPosterPhoto = TypeUtil.getString(itemData
                    .get("thumbnail_poster_uri"));
            String videoPosterPhoto = TypeUtil.getString(itemData
                    .get("middle_poster_uri"));

            // The thumbnail poster is preferred, falling back to the middle poster URI, which may
            // itself be null.
            if (videoThumbnailPosterPhoto == null) {
                videoThumbnailPosterPhoto = videoPosterPhoto;
            }

            setImageView(holder.video_poster_iv, videoThumbnailPosterPhoto);

            boolean isViewed = false;
            List<String> videoViewRecordList = MyApplication.getInstance(context).getVideoViewRecordList();

            if (videoViewRecordList != null && videoViewRecordList.contains(videoID)) {
                isViewed = true;
            }

            // Both colors are set in each case, because a recycled row may still carry the color
            // from a previous video.
            if (isViewed) {
                holder.video_name_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
                holder.partner_name_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
            } else {
                holder.video_name_tv.setTextColor(context.getResources().getColor(R.color.deep_dark_gray));
                holder.partner_name_tv.setTextColor(context.getResources().getColor(R.color.deep_dark_gray));
            }

            setTextView(holder.video_name_tv, videoTitle);
            setTextView(holder.partner_name_tv, partnerName);
            setTextView(holder.video_tag_tv, videoTag);
            // Duration defaults to 0 when missing and is formatted by StringUtils.generateTime.
            setTextView(holder.video_duration_tv, StringUtils.generateTime(videoDuration));
        }

        return convertView;
    }

    /**
     * Child views of one inflated row, cached as the row's tag.
     */
    class ItemHolder {
        ImageView video_poster_iv;
        RelativeLayout video_poster_container_rl;
        TextView video_name_tv;
        TextView partner_name_tv;
        TextView video_tag_tv;
        TextView video_has_watched_tv;
        TextView video_duration_tv;
    }
}
