/*
 * Binds a list of country name strings to a spinner-style widget, using one layout for the
 * selected item (getView) and another for the open drop-down list (getDropDownView). Each row is a
 * single TextView kept in a holder stored as the view's tag, so recycled rows skip re-inflation.
 * The constructor flag fixes the closed-item style for the adapter's whole life.
 */
package com.cyneren.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyneren.R;

import java.util.List;

public class CountryAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<String> mCountries;
	private LayoutInflater mInflater;
	/**
	 * When true, the closed item shows a drop-down arrow on the right with white text. When false,
	 * it is right-aligned with black text.
	 */
	private boolean isDisplayDrawable;
	
	public CountryAdapter(Context context, List<String> countries, boolean isDisplayDrawable){
		this.mContext = context;
		this.mCountries = countries;
		this.isDisplayDrawable = isDisplayDrawable;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the widget shows no rows instead of failing.
		return mCountries != null ? mCountries.size() : 0;
	}

	@Override
	public String getItem(int position) {
		return mCountries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id does not stay with a country if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// The layout's root must itself be a TextView, because the cast on the next line
			// relies on it.
			convertView = mInflater.inflate(R.layout.layout_country_adapter_view, parent, false);
			holder.view = (TextView)convertView;
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Styling runs on every bind, not only on inflate. Because the flag never changes, a
		// recycled view ends up with the same style either way.
		if (isDisplayDrawable) {
			holder.view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_register_drop_down, 0);
			holder.view.setTextColor(mContext.getResources().getColor(R.color.white));
		}else {
			holder.view.setGravity(Gravity.RIGHT);
			holder.view.setTextColor(mContext.getResources().getColor(R.color.black_text));
		}
		holder.view.setText(getItem(position));
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		DropDownViewHolder holder = null;
		if (convertView == null) {
			holder = new DropDownViewHolder();
			// Drop-down rows use their own layout and get no styling here, so they keep whatever
			// the layout defines.
			convertView = mInflater.inflate(R.layout.layout_country_adapter_list_item, parent, false);
			holder.dropDownView = (TextView)convertView;
			convertView.setTag(holder);
		}else {
			holder = (DropDownViewHolder)convertView.getTag();
		}
		holder.dropDownView.setText(getItem(position));
		return convertView;
	}

	private class ViewHolder {
		TextView view;
	}
	
	private class DropDownViewHolder {
		TextView dropDownView;
	}
	
}
