/*
 * Shows HomeListItem entries in rows of the given layout as four plain text fields (title, looked,
 * lookup and up), with no images or click handling.
 */
package com.dortaren.jryq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortaren.jryq.R;
import com.dortaren.jryq.bean.HomeListItem;

import java.util.List;

public class HomeItemAdapter extends BaseAdapter {
	Context mContext;
	List<HomeListItem> mListData;
	int mItem;
	LayoutInflater mInflater;

	/**
	 * Gets the LayoutInflater once from the context's system services. The list is kept by
	 * reference, so changes to it appear after notifyDataSetChanged.
	 */
	public HomeItemAdapter(Context context, List<HomeListItem> listData, int item) {

		this.mContext = context;
		this.mListData = listData;
		this.mItem = item;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable when items are inserted or
		// removed.
		return position;
	}

	/**
	 * Inflates only when no recycled view is passed in and keeps the four TextViews in a
	 * ViewHolder tag. Each bind sets all four texts, overwriting what the recycled row showed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(mItem, null);

			viewHolder.txtTitle = (TextView) convertView
					.findViewById(R.id.txt_title);
			viewHolder.txtLooked = (TextView) convertView
					.findViewById(R.id.txt_looked);
			viewHolder.txtLookup = (TextView) convertView
					.findViewById(R.id.txt_look_up);
			viewHolder.up = (TextView) convertView
					.findViewById(R.id.txt_up);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		HomeListItem item = mListData.get(position);

		viewHolder.txtTitle.setText(item.title);

		viewHolder.txtLooked.setText(item.looked);
        viewHolder.txtLookup.setText(item.lookup);
		viewHolder.up.setText(item.up);

		return convertView;
	}

	private static class ViewHolder {
		public TextView txtTitle;
		public TextView txtLooked;
        public TextView txtLookup;
		public TextView up;

	}
}
