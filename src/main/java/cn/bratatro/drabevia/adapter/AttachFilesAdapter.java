/*
 * A ViewPager adapter that shows one page per attached-file map and loads each page's image
 * asynchronously from that map's "attach_file_uri" entry. instantiateItem inflates a fresh page,
 * hands the pager to the page's gesture image view, starts the image load, adds the page to the
 * container and returns the page itself as the page key. Because the key is the view,
 * isViewFromObject is an identity check and destroyItem removes that same view. Both
 * instantiateItem and destroyItem cast the container to ViewPagerImproved.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.bratatro.common.component.ImageViewGestureSupported;
import cn.bratatro.common.component.ViewPagerImproved;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class AttachFilesAdapter extends PagerAdapter {
	private Context attachsContext;
	private List<Map<String, Object>> attachFilesList;
	private DisplayImageOptions displayImageOptions;
	private ViewPagerImproved viewPagerImproved;

	public AttachFilesAdapter(Context context,
			List<Map<String, Object>> attachFilesList,
			ViewPagerImproved viewPagerImproved) {
		super();
		this.attachsContext = context;
		this.attachFilesList = attachFilesList;
		this.viewPagerImproved = viewPagerImproved;
		// One set of options serves every page: images are cached in memory and on disk, the
		// loading drawable stands in for an empty URI or a failed load, and images are scaled
		// exactly to the view.
		displayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.showImageForEmptyUri(R.drawable.bg_video_poster_loading)
				.showImageOnFail(R.drawable.bg_video_poster_loading)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	@Override
	public int getCount() {
		// A null list is treated as zero pages rather than failing.
		int count = 0;
		if (attachFilesList != null) {
			count = attachFilesList.size();
		}
		return count;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		View pagerView = View.inflate(attachsContext, R.layout.item_attach_files_pager, null);
		ImageViewGestureSupported attach_pager_item_image_ivgs = (ImageViewGestureSupported)
				pagerView.findViewById(R.id.attach_pager_item_image_ivgs);
		// Each inflated page gets the pager reference, because pages are never reused between
		// positions.
		attach_pager_item_image_ivgs.setViewPagerImproved(viewPagerImproved);
		// No range check is made here because the pager only asks for positions below getCount; a
		// null map still yields a page, just without an image load.
		Map<String, Object> itemData = attachFilesList.get(position);
		if (itemData != null) {
			Log.i("cth", "null != itemData");
			// A missing or null entry becomes the empty string, which the loader treats as an
			// empty URI and answers with the placeholder drawable.
			String fileUri = TypeUtil.getString(itemData.get("attach_file_uri"), "");
			// Attached photos are kept as bare file paths; the image loader takes URIs only.
			if (fileUri.startsWith("/")) {
				fileUri = "file://" + fileUri;
			}
			Log.i("cth", "fileUri = " + fileUri);
			ImageLoader.getInstance().displayImage(fileUri, attach_pager_item_image_ivgs, displayImageOptions);
		}
		((ViewPagerImproved) container).addView(pagerView);
		return pagerView;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPagerImproved)container).removeView((View) object);
	}
}
