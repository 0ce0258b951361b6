/*
 * Builds a settings screen whose rows read preferences from MyApplication, show them, and write
 * changes back when tapped. initUI runs on each onCreateView and wires the rows: the
 * video-location row opens a dialog whose choices come from fetchWholeDownloadLocation, the two
 * toggle rows keep their current value in the row's view tag, and the picture-cache row shows the
 * image loader's cache size and clears it. onAttach requires a HomeActivity host, and onStart and
 * onPause report the page to the Umeng analytics agent.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.util.FileUtil;
import cn.bratatro.common.util.MemorySizeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.video.VideoDownloadCacheDir;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemSettingFragment extends BaseFragment {
	/**
	 * Assigned in onCreateView; initUI looks up every view through it, so it must be inflated
	 * before initUI runs.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_system_setting,
				container, false);
		// Must follow the inflate call, because every findViewById in initUI goes through
		// rootView.
		initUI();
		
		return rootView;
	}

	private void initUI() {
		// Declared final so the anonymous click listeners below can capture these views and update
		// them later.
		final TextView offline_video_location_tv = (TextView) rootView
				.findViewById(R.id.system_setting_offline_video_location_tv);
		final TextView pictures_memory_size_tv = (TextView) rootView
				.findViewById(R.id.system_setting_pictures_memory_size_tv);
		final CheckBox auto_download_selection_cb = (CheckBox) rootView
				.findViewById(R.id.system_setting_auto_download_selection_cb);
		final CheckBox open_mobile_network_selection_cb = (CheckBox) rootView
				.findViewById(R.id.system_setting_open_mobile_network_selection_cb);

		final RelativeLayout offline_video_location_container_rl = (RelativeLayout) rootView
				.findViewById(R.id.system_setting_offline_video_location_container_rl);
		final RelativeLayout auto_download_container_rl = (RelativeLayout) rootView
				.findViewById(R.id.system_setting_auto_download_container_rl);
		final RelativeLayout open_mobile_network_container_rl = (RelativeLayout) rootView
				.findViewById(R.id.system_setting_open_mobile_network_container_rl);
		final RelativeLayout clear_pictures_cache_container_rl = (RelativeLayout) rootView
				.findViewById(R.id.system_setting_clear_pictures_cache_container_rl);
		
		// 视频下载存储位置
		int videoDownloadLocation = MyApplication.getInstance(
				getAttachActivity()).getVideoDownloadLocation();
		// 通过存储位置id取出存储位置（0：自动，1：SD卡，2：手机存储）
		switch (videoDownloadLocation) {
		// Each stored location id maps to the same label string that the dialog choices write.
		// Example: a stored DOWNLOAD_LOCATION_ROM shows the rom label. An id outside the three
		// constants falls to default and leaves the label empty.
		case VideoDownloadCacheDir.DOWNLOAD_LOCATION_AUTO:
			offline_video_location_tv
					.setText(getString(R.string.system_setting_offline_video_location_auto));
			break;
		case VideoDownloadCacheDir.DOWNLOAD_LOCATION_SDCARD:
			offline_video_location_tv
					.setText(getString(R.string.system_setting_offline_video_location_sdcard));
			break;
		case VideoDownloadCacheDir.DOWNLOAD_LOCATION_ROM:
			offline_video_location_tv
					.setText(getString(R.string.system_setting_offline_video_location_rom));
			break;
		default:
			offline_video_location_tv.setText("");
			break;
		}

		offline_video_location_container_rl
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// custom dialog
						final BasicDialog.Builder builder = new BasicDialog.Builder(
								getAttachActivity());
						builder.setTitle(getString(R.string.system_setting_offline_video_location));
						View contentView = View
								.inflate(getAttachActivity(),
										R.layout.dialog_system_setting_video_location,
										null);
						builder.setContentView(contentView);
						// The dialog is created before the choice listeners are attached so that
						// each listener can capture it and dismiss it after saving.
						final BasicDialog dialog = builder.create();

						LinearLayout video_location_auto_tv = (LinearLayout) contentView
								.findViewById(R.id.dialog_system_setting_video_location_auto_ll);
						LinearLayout video_location_sdcard_tv = (LinearLayout) contentView
								.findViewById(R.id.dialog_system_setting_video_location_sdcard_ll);
						LinearLayout video_location_rom_tv = (LinearLayout) contentView
								.findViewById(R.id.dialog_system_setting_video_location_rom_ll);

						video_location_auto_tv
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Persists the chosen id first, then sets the row label to
										// the matching string, so the screen agrees with what is
										// stored without reading it back.
										MyApplication
												.getInstance(
														getAttachActivity())
												.setVideoDownloadLocation(VideoDownloadCacheDir.DOWNLOAD_LOCATION_AUTO);
										offline_video_location_tv
												.setText(getString(R.string.system_setting_offline_video_location_auto));
										dialog.dismiss();
									}
								});

						video_location_sdcard_tv
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										MyApplication
												.getInstance(
														getAttachActivity())
												.setVideoDownloadLocation(VideoDownloadCacheDir.DOWNLOAD_LOCATION_SDCARD);
										offline_video_location_tv
												.setText(getString(R.string.system_setting_offline_video_location_sdcard));
										dialog.dismiss();
									}
								});

						video_location_rom_tv
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										MyApplication
												.getInstance(
														getAttachActivity())
												.setVideoDownloadLocation(VideoDownloadCacheDir.DOWNLOAD_LOCATION_ROM);
										offline_video_location_tv
												.setText(getString(R.string.system_setting_offline_video_location_rom));
										dialog.dismiss();
									}
								});
						
						// Choices are matched to rows by comparing the display strings from
						// fetchWholeDownloadLocation with the same string resources. Only rows
						// whose string appears are made visible here; the other rows keep whatever
						// visibility the dialog layout gives them.
						List<String> downloadLocationList = fetchWholeDownloadLocation();
						for (String location : downloadLocationList) {
							if (location
									.equals(getString(R.string.system_setting_offline_video_location_auto))) {
								video_location_auto_tv.setVisibility(View.VISIBLE);
							} else if (location
									.equals(getString(R.string.system_setting_offline_video_location_sdcard))) {
								video_location_sdcard_tv.setVisibility(View.VISIBLE);
							} else if (location
									.equals(getString(R.string.system_setting_offline_video_location_rom))) {
								video_location_rom_tv.setVisibility(View.VISIBLE);
							}
						}

						dialog.show();
					}
				});

		// 是否自动下载
		boolean isAutoDownload = MyApplication.getInstance(getAttachActivity())
				.isDownloadVideoAuto();
		// Checkbox and row tag start from the same stored value, and the tag is what each click
		// reads to decide the next state.
		auto_download_selection_cb.setChecked(isAutoDownload);
		auto_download_container_rl.setTag(isAutoDownload);
		auto_download_container_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the tag and flips it. Example: tag true gives false, so the checkbox is
				// unchecked, the tag and preference become false, and the closed toast is shown.
				boolean isAutoDownload = (Boolean) v.getTag();
				if (isAutoDownload) {
					isAutoDownload = false;
				} else {
					isAutoDownload = true;
				}
				auto_download_selection_cb.setChecked(isAutoDownload);
				// The tag must be rewritten here, or the next tap would read the old value and
				// flip to the same state again.
				auto_download_container_rl.setTag(isAutoDownload);
				MyApplication.getInstance(getAttachActivity())
						.setDownloadVideoAuto(isAutoDownload);

				String toastMessage = isAutoDownload ? getString(R.string.system_setting_auto_download_opened_toast)
						: getString(R.string.system_setting_auto_download_closed_toast);
				Toast.makeText(getAttachActivity(), toastMessage,
						Toast.LENGTH_SHORT).show();
			}
		});

		// 是否在移动网络下打开视频
		boolean isOnlyOpenWiFi = MyApplication.getInstance(getAttachActivity())
				.isOnlyOpenWiFi();
		// The checkbox mirrors isOnlyOpenWiFi directly: checked means the stored value is true.
		open_mobile_network_selection_cb.setChecked(isOnlyOpenWiFi);
		open_mobile_network_container_rl.setTag(isOnlyOpenWiFi);
		open_mobile_network_container_rl
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same flip-and-store pattern as the auto-download row, with the view tag
						// as the only record of the current state between taps.
						boolean isOnlyOpenWiFi = (Boolean) v.getTag();
						if (isOnlyOpenWiFi) {
							isOnlyOpenWiFi = false;
						} else {
							isOnlyOpenWiFi = true;
						}
						open_mobile_network_selection_cb
								.setChecked(isOnlyOpenWiFi);
						open_mobile_network_container_rl.setTag(isOnlyOpenWiFi);
						MyApplication.getInstance(getAttachActivity())
								.setOnlyOpenWiFi(isOnlyOpenWiFi);

						// A true value after the flip shows the opened toast and false shows the
						// closed one.
						String toastMessage = isOnlyOpenWiFi ? getString(R.string.system_setting_mobile_network_opened_toast)
								: getString(R.string.system_setting_mobile_network_closed_toast);
						Toast.makeText(getAttachActivity(), toastMessage,
								Toast.LENGTH_SHORT).show();
					}
				});

		// 获取缓存图片文件夹占据大小
		String puctureCacheSize = MemorySizeUtil.tranSizeUnit(FileUtil
				.getDirSize(VideoDownloadCacheDir.getCacheDir(
						getAttachActivity(), "imageloader", 0)));

		// 显示图片缓存大小
		pictures_memory_size_tv.setText(puctureCacheSize);
		// The size label is measured once, when the UI is built. After clearing, it is set to the
		// formatted zero size instead of measuring the directory again.
		clear_pictures_cache_container_rl
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the image loader's disc cache through its singleton.
						ImageLoader.getInstance().clearDiscCache();
						pictures_memory_size_tv
								.setText(MemorySizeUtil.tranSizeUnit(0L));
						Toast.makeText(
								getAttachActivity(),
								getString(R.string.system_setting_clear_picture_cache_complete_toast),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Returns the display strings of the download locations that can be offered. The auto label is
	 * always first, the sdcard label follows only when an external directory is found, and the rom
	 * label is added when the activity's internal cache directory is non-null. Example: an older
	 * device with no mounted external storage returns auto and rom only.
	 */
	public List<String> fetchWholeDownloadLocation() {
		File cacheDir = null;

		List<String> downloadLocationList = new ArrayList<String>();

		// 用Froyo或以上版本的方法去取得外部目录
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// On Froyo and later, getExternalCacheDir returns null when shared storage is not
			// available, and a null result leaves the sdcard option out.
			cacheDir = getAttachActivity().getExternalCacheDir();
		} else {
			// Before Froyo, the external directory is used only when the storage state is mounted;
			// otherwise cacheDir stays null.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				cacheDir = Environment.getExternalStorageDirectory();
			}
		}

		// 自动选择总是可用
		downloadLocationList
				.add(getString(R.string.system_setting_offline_video_location_auto));

		// A non-null directory is the only test; free space and writability are not checked here.
		if (cacheDir != null) {
			downloadLocationList
					.add(getString(R.string.system_setting_offline_video_location_sdcard));
		}

		// 内部储存
		if (getAttachActivity().getCacheDir() != null) {
			// Added after sdcard, so the list order is always auto, sdcard, rom, with absent
			// entries skipped.
			downloadLocationList
					.add(getString(R.string.system_setting_offline_video_location_rom));
		}

		return downloadLocationList;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host is cast to HomeActivity, so attaching this fragment to any other activity
		// throws ClassCastException. The host is passed the setting menu title string.
		super.onAttach(activity);
		((HomeActivity) activity)
				.onSectionAttached(getString(R.string.drawer_menu_setting));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts Umeng page tracking under this page name; onPause ends it with the same name so
		// the two calls pair up.
		MobclickAgent.onPageStart("系统设置");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the page timing started in onStart, using the identical page name string.
		MobclickAgent.onPageEnd("系统设置");
	}
}
