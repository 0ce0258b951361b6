/*
 * Shows a list of attached files in a swipeable pager and lets the user delete the one on screen.
 * The list comes from the application object, and the starting page comes from the launching
 * intent. A page listener keeps indexOfFiles equal to the visible page, so the delete menu removes
 * that entry. After a deletion the activity sets result code UPDATE_ATTACH and closes.
 */
package cn.bratatro.drabevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.ViewPagerImproved;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.AttachFilesAdapter;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

/**
 * 附件查看展示类
 */
public class AttachFilesActivity extends BaseActivity{
	private List<Map<String, Object>> attachFilesList;
	private AttachFilesAdapter attachFilesAdapter;
	private static final String INDEX_OF_FILES = "INDEX_OF_FILES";
	private static final int UPDATE_ATTACH = 2;
	/**
	 * Page shown and later deleted; 0 when the intent carries no INDEX_OF_FILES extra, and updated
	 * on every page selection.
	 */
	private int indexOfFiles = 0;
			
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attach_files);
	
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent attachIntent = getIntent();
		if(attachIntent != null) {
			indexOfFiles = attachIntent.getIntExtra(INDEX_OF_FILES, 0);
		}
		
		attachFilesList = MyApplication.getInstance(this).getAttachFilesList();
		
		ViewPagerImproved attach_files_vpi = (ViewPagerImproved) findViewById(R.id.attach_files_vpi);
		if(attachFilesList != null) {
			// With an empty list there is nothing to swipe between, so paging is switched off.
			if(attachFilesList.size() == 0) {
				attach_files_vpi.setScrollable(false);
			}
			attachFilesAdapter = new AttachFilesAdapter(this, attachFilesList, attach_files_vpi);
			attach_files_vpi.setAdapter(attachFilesAdapter);
			attach_files_vpi.setCurrentItem(indexOfFiles, true);
			attach_files_vpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					indexOfFiles = position;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_delete, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_item_delete:
			try {
				// The index must fall inside the list: with 3 files, indexes 0 to 2 are deleted
				// and index 3 does nothing. When it is out of range, the activity neither finishes
				// nor sets a result.
				if(attachFilesList != null && indexOfFiles < attachFilesList.size()) {
					attachFilesList.remove(indexOfFiles);
					attachFilesAdapter.notifyDataSetChanged();
					setResult(UPDATE_ATTACH);
					finish();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
