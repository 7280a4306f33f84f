package com.evvobex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base of a paged list with section headers. A subclass supplies its rows through getListView and
 * its sections through SectionIndexer; getView binds the section header of each row (shown on the
 * first row of a section) and asks for the next page when the last row is shown.
 */
public abstract class ListViewAdapter extends BaseAdapter implements SectionIndexer {

	private int mPage = 1;
	private int mCountAtLastPageRequest = -1;

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getListView(position, convertView, parent);

		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, getPositionForSection(section) == position);

		// The last row asks for the next page once for each size of the list.
		if (position == getCount() - 1 && mCountAtLastPageRequest != getCount()) {
			mCountAtLastPageRequest = getCount();
			mPage++;
			onNextPageRequested(mPage);
		}
		return view;
	}

	/**
	 * Called when the last row is shown; page is the number of the page wanted, from 2 on.
	 */
	protected abstract void onNextPageRequested(int page);

	/**
	 * Shows or hides the section header of the row at position.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/**
	 * The row view at position, as getView would return it.
	 */
	public abstract View getListView(int position, View convertView, ViewGroup parent);

	/**
	 * Fills a header pinned above the list for the row at position, drawn with the given alpha.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);
}
