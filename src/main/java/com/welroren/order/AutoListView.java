package com.welroren.order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its OnLoadListener for the next page when the last row comes into view,
 * one load at a time, until loadDone(true) says the list is complete.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public static final int PAGE_SIZE = 10;

	private OnLoadListener onLoadListener;

	private boolean isLoading = false;

	private boolean isLoadFull = false;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * Ends the running load; full says whether the last page has arrived.
	 */
	public void loadDone(boolean full) {
		isLoading = false;
		isLoadFull = full;
	}

	public void onLoadComplete() {
		isLoading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onLoadListener != null && !isLoading && !isLoadFull && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			isLoading = true;
			onLoadListener.onLoad();
		}
	}

	public interface OnLoadListener {
		void onLoad();
	}
}
