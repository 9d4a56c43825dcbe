/*
 * Feeds a pager two fragments, a FragmentTimer and then a FragmentTimerCmd, held as the columns of
 * a single Row built in the constructor. getItem and getCount read only row zero, so pager
 * position n is column n and the count is 2.
 */
package com.brivazo.wear.timer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.application.taf.wear.ContextApplicationWear;

import java.util.ArrayList;
import java.util.List;

public class TimerAdapter extends FragmentPagerAdapter {
	private final Context	mContext;
	private List<Row>    	mRows;
	
	private ContextApplicationWear mCtxt;

	private class Row {
		final List<Fragment> columns = new ArrayList<Fragment>();

		public Row(Fragment... fragments) {
			for (Fragment f : fragments) {
				add(f);
			}
		}

		public void add(Fragment f) {
			columns.add(f);
		}

		Fragment getColumn(int i) {
			return columns.get(i);
		}

		public int getColumnCount() {
			return columns.size();
		}
		
		public List<Fragment> getColumns() {
			return columns;
		}
	}

	public TimerAdapter(Context ctx, FragmentManager fm) {
		super(fm);
		mContext 	= ctx;
		
		mRows 		= new ArrayList<TimerAdapter.Row>();
		
		mRows.add(new Row(new FragmentTimer(), new FragmentTimerCmd()));
	}

	@Override
	public Fragment getItem(int position) {
		Fragment page = null;

		Row row = mRows.get(0);
		try {
			
			// A position outside the row throws IndexOutOfBoundsException, which is caught, so
			// getItem returns null.
			page = row.getColumn(position);
		}
		catch (Exception e) {
		}

		return page;
	}

	@Override
	public int getCount() {
		Row row = mRows.get(0);
		return row.getColumnCount();
	}
	

}
