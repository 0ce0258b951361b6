/*
 * Adapter that turns each activity-video map into one non-clickable row showing a thumbnail,
 * duration, title, partner name and a vote count with a progress bar measured against the
 * activity's total votes. It holds the same list object the detail activity fills, so rows
 * appended there appear after notifyDataSetChanged. getView inflates a row only when none is
 * recycled and caches its child views in a ViewHolder; bindView then reads the nested activity,
 * video and partner maps, falling back to zero or null for missing keys. Thumbnail containers
 * share one size computed in the constructor from the screen width.
 */
package cn.bratatro.drabevia.view.video.microcinema;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.adapter.KsBaseAdapter;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class MicrocinemaDetailAdapter extends KsBaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> videoVoteList;
	private int defaultImage = R.drawable.bg_video_poster_loading;
	private RelativeLayout.LayoutParams videoPosterParams;

	/**
	 * The context is cast to Activity to read screen metrics, so it has to be an Activity; each
	 * thumbnail is a third of the screen wide at 16:9, so a 1080-pixel screen gives 360 by 360 * 9
	 * / 16 = 202 pixels.
	 */
	protected MicrocinemaDetailAdapter(Context context, List<Map<String, Object>> videoVoteList) {
		super(context);
		this.videoVoteList = videoVoteList;
		inflater = LayoutInflater.from(context);
		if (context != null) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			int width = outMetrics.widthPixels / 3;
			videoPosterParams = new RelativeLayout.LayoutParams(width, (width * 9) / 16);
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return videoVoteList != null ? videoVoteList.size() : 0;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public Map<String, Object> getItem(int position) {

		// Out-of-range positions and a null list yield null, which bindView treats as nothing to
		// bind.
		return videoVoteList != null && position >= 0 && position < videoVoteList.size() ? videoVoteList.get(position)
				: null;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so item clicks are never delivered for these rows.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Recycled rows reuse the holder kept in their tag; only new rows are inflated, looked up
		// and given the shared thumbnail size.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_microcinema_detail, null);
			holder = new ViewHolder();
			holder.video_header_tv = (TextView) convertView.findViewById(R.id.microcinema_detail_video_header_tv);
			holder.video_footer_tv = (TextView) convertView.findViewById(R.id.microcinema_detail_video_footer_tv);
			holder.video_poster_iv = (ImageView)convertView.findViewById(R.id.microcinema_detail_video_poster_iv);
			holder.video_duration_tv = (TextView) convertView.findViewById(R.id.microcinema_detail_video_duration_tv);
			holder.video_name_tv = (TextView) convertView.findViewById(R.id.microcinema_detail_video_name_tv);
			holder.expert_name_tv = (TextView) convertView.findViewById(R.id.microcinema_detail_video_expert_name_tv);
			holder.video_vote_count_tv = (TextView) convertView.findViewById(R.id.microcinema_detail_video_vote_count_tv);
			holder.video_vote_progerss_pb = (ProgressBar) convertView.findViewById(R.id.microcinema_detail_video_vote_progress_pb);
			holder.video_poster_container_rl = (RelativeLayout)convertView.findViewById(R.id.microcinema_detail_video_poster_rl);
			holder.video_poster_container_rl.setLayoutParams(videoPosterParams);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		bindView(position, holder);
		return convertView;
	}

	@SuppressWarnings("unchecked")
	private void bindView(int position, ViewHolder holder) {
		Map<String, Object> activityVideoMap = getItem(position);
		if (activityVideoMap != null && holder != null) {
			// Missing values default to 0; without an activity map the bar's maximum stays 0.
			int voteCount = TypeUtil.getInteger(activityVideoMap.get("vote_count"), 0);
			int totalVoteCount = 0;
			int videoDuration = 0;
			String videoThumbPosterUri = null;
			String videoTitle = null, expert = null;
			
			Map<String, Object> activityMap = TypeUtil.getMap(activityVideoMap.get("activity"), null);
			if(activityMap != null){
				totalVoteCount = TypeUtil.getInteger(activityMap.get("totle_vote_count"), 0);
			}
			Map<String, Object> videoMap = TypeUtil.getMap(activityVideoMap.get("video"), null);
			if(videoMap != null){
				videoThumbPosterUri = TypeUtil.getString(videoMap.get("thumbnail_poster_uri"), null);
				videoDuration = TypeUtil.getInteger(videoMap.get("duration"), 0);
				videoTitle = TypeUtil.getString(videoMap.get("title"), null);
				
				Map<String, Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"), null);
				if(partnerMap != null){
					expert = TypeUtil.getString(partnerMap.get("name"), null);
				}
			}
			
			setImageView(holder.video_poster_iv, videoThumbPosterUri, defaultImage);
			setTextView(holder.video_duration_tv, StringUtils.generateTime(videoDuration));
			setTextView(holder.video_name_tv, videoTitle);
			setTextView(holder.expert_name_tv, expert);
			setTextView(holder.video_vote_count_tv, voteCount + "票");
			
			// The title and partner name views are hidden when their value is null or empty.
			setTextViewVisible(holder.video_name_tv, videoTitle );
			setTextViewVisible(holder.expert_name_tv, expert );
			
			// Max first, otherwise the progress is clamped to the previous max
			holder.video_vote_progerss_pb.setMax(totalVoteCount);
			// With 30 votes out of 120, for example, the bar fills a quarter of its length.
			holder.video_vote_progerss_pb.setProgress(voteCount);
			// The first row shows both the header and the footer; the last row, when it is not
			// also the first, hides both; rows between hide the header and keep the footer, so a
			// one-row list shows both.
			if(position == 0){
				holder.video_header_tv.setVisibility(View.VISIBLE);
				holder.video_footer_tv.setVisibility(View.VISIBLE);
			}else{
				if(getCount() - 1 == position){
					holder.video_header_tv.setVisibility(View.GONE);
					holder.video_footer_tv.setVisibility(View.GONE);
				}else{
					holder.video_header_tv.setVisibility(View.GONE);
					holder.video_footer_tv.setVisibility(View.VISIBLE);
				}
			}	
			

		}
	}
	
	/**
	 * A null view is ignored; otherwise its visibility follows whether the text has any
	 * characters.
	 */
	private void setTextViewVisible(TextView tv, String msg ){
		if(tv != null){
			if(msg != null && !TextUtils.isEmpty(msg)){
				tv.setVisibility(View.VISIBLE);
			}else{
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds a row's child views so that recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView video_header_tv;
		RelativeLayout video_poster_container_rl;
		ImageView video_poster_iv;
		TextView video_duration_tv;
		TextView video_name_tv;
		TextView expert_name_tv;
		TextView video_vote_count_tv;
		ProgressBar video_vote_progerss_pb;
		TextView video_footer_tv;
	}
}
