/*
 * Base for the list adapters. It holds the Context and offers helpers that null-check views before
 * setting text, load remote images through Universal Image Loader with a placeholder drawable,
 * show toasts only for non-blank text, and run an async request whose result goes back to
 * overridable hooks. The list methods return empty defaults, so subclasses override getCount,
 * getItem, getItemId and getView. Every image overload funnels into one private method that uses a
 * single options builder across calls.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.component.IImageOnLoadingCompleteListener;
import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Map;

public class KsBaseAdapter extends BaseAdapter {

	private Context context;

	/**
	 * This builder lasts for the adapter's lifetime. It sets disc caching and exact scaling, and
	 * uses the loading drawable for failed loads and empty URIs until a call with a positive
	 * default image replaces it.
	 */
	private DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.showImageOnFail(R.drawable.bg_video_poster_loading)
			.showImageForEmptyUri(R.drawable.bg_video_poster_loading)
			.imageScaleType(ImageScaleType.EXACTLY);

	protected KsBaseAdapter(Context context) {
		this.context = context;
	}

	protected void setTextView(TextView tv, String string) {
		setTextView(tv, string, null);
	}

	/**
	 * A null or empty string falls back to defaultText, which the two-argument form passes as
	 * null.
	 */
	protected void setTextView(TextView tv, String string, String defaultText) {
		if (tv != null) {
			if (!TextUtils.isEmpty(string)) {
				tv.setText(string);
			} else {
				tv.setText(defaultText);
			}
		}
	}

	protected void setImageView(ImageView imageView, String imageUri) {
		setImageView(imageView, imageUri, 0, false, null);
	}

	protected void setImageView(ImageView imageView, String imageUri, boolean isOpenLoadAnimation) {
		setImageView(imageView, imageUri, 0, isOpenLoadAnimation, null);
	}

	protected void setImageView(ImageView imageView, String imageUri,
			IImageOnLoadingCompleteListener iImageOnLoadingCompleteListener) {
		setImageView(imageView, imageUri, 0, false, iImageOnLoadingCompleteListener);
	}

	protected void setImageView(ImageView imageView, String imageUri, int defaultImage) {
		setImageView(imageView, imageUri, defaultImage, false, null);
	}

	protected void setImageView(ImageView imageView, String imageUri, int defaultImage, boolean isOpenLoadAnimation) {
		setImageView(imageView, imageUri, defaultImage, isOpenLoadAnimation, null);
	}

	protected void setImageView(ImageView imageView, String imageUri, int defaultImage,
			IImageOnLoadingCompleteListener iImageOnLoadingCompleteListener) {
		setImageView(imageView, imageUri, defaultImage, false, iImageOnLoadingCompleteListener);
	}

	/**
	 * Returns early without a view or context. A nonzero defaultImage is shown at once as the
	 * placeholder before the load starts.
	 */
	private void setImageView(ImageView imageView, String imageUri, int defaultImage, boolean isOpenLoadAnimation,
			IImageOnLoadingCompleteListener iImageOnLoadingCompleteListener) {
		if (imageView == null || getContext() == null) {
			return;
		}
		if (defaultImage != 0) {
			Drawable defaultDrawable = getContext().getResources().getDrawable(defaultImage);
			if (defaultDrawable != null) {
				imageView.setImageDrawable(defaultDrawable);
			}
		}

		// This changes the shared builder, so the failure and empty-URI image set here stays in
		// place for later calls that pass 0.
		if (defaultImage > 0) {
			displayImageOptionsBuilder.showImageOnFail(defaultImage).showImageForEmptyUri(defaultImage);
		}

		// The listener receives the view and the animation flag; a completion listener is passed
		// on only when one is given.
		DefaultImageLoadingListener defaultImageLoadingListener = null;
		if (iImageOnLoadingCompleteListener == null) {
			defaultImageLoadingListener = new DefaultImageLoadingListener(getContext(), imageView, isOpenLoadAnimation);
		} else {
			defaultImageLoadingListener = new DefaultImageLoadingListener(getContext(), imageView, isOpenLoadAnimation, iImageOnLoadingCompleteListener);
		}
		ImageLoader.getInstance().displayImage(imageUri, imageView, displayImageOptionsBuilder.build(),
				defaultImageLoadingListener);
	}

	protected void showToast(CharSequence text) {
		// Blank text such as "  " is dropped because trim leaves a length of 0.
		if (getContext() != null && text != null && text.toString().trim().length() != 0) {
			Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	protected void showLongToast(CharSequence text) {
		if (getContext() != null && text != null && text.toString().trim().length() != 0) {
			Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	protected Context getContext() {
		return context;
	}

	protected void addRequestAsyncTask(final CommonRequest dataLoadingRequest) {
		// The ID is captured before the async run so the callback can hand the same ID back.
		final String requestID = dataLoadingRequest.getRequestID();
		// true is the fallback given to TypeUtil.getBoolean for this additional argument.
		final boolean isOnlineAvailable = TypeUtil.getBoolean(dataLoadingRequest
				.getAdditionalArgValue("REQUEST_IS_ONLINE_AVAILABLE"), true);

		CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(getContext());
		commonAsyncConnector.setOnlineAvailable(isOnlineAvailable);
		commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {

			@Override
			public void toRender(Map<String, Object> result) {
				// For every response, all three hooks fire in order: the bundle form, then the map
				// form, then the plain form. A subclass overrides only the one it needs, and the
				// others stay no-ops.
				onResponseAsyncTaskRender(result, requestID, dataLoadingRequest.getAdditionalArgsBundle());
				onResponseAsyncTaskRender(result, requestID, dataLoadingRequest.getAdditionalArgsMap());
				onResponseAsyncTaskRender(result, requestID);
			}
		});
		commonAsyncConnector.execute(dataLoadingRequest);
	}

	/**
	 * Empty by default; adapters that load data override the hook they need.
	 */
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
	}

	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, Bundle additionalArgsBundle) {
	}

	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID,
			Map<String, Object> additionalArgsMap) {
	}

}
