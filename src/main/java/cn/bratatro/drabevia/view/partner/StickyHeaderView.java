/*
 * Holds two separate inflations of one layout, since a View can have only one parent: one sits
 * inline in the scrolling column, the other serves as the overlay copy.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class StickyHeaderView {
	private View view;
	private View cloneView;
	
	public StickyHeaderView(Context context , int layoutID) {
		view = LayoutInflater.from(context).inflate(layoutID, null);
		cloneView = LayoutInflater.from(context).inflate(layoutID, null);
	}
	
	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getCloneView() {
		return cloneView;
	}

	public void setCloneView(View cloneView) {
		this.cloneView = cloneView;
	}
}
