/*
 * Shows the partner article layout and does nothing else beyond inflating it.
 */
package cn.bratatro.drabevia.activity;

import android.os.Bundle;

import cn.bratatro.common.activity.BaseActivity;

import com.drabevia.android.app.R;

/**
 * 合作匹配文章
 *
 */
public class PartnerArticleActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partner_article);
	}
	
}
