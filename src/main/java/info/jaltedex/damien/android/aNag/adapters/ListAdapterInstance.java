/*
 * Lists the monitoring instances configured in SharedPreferences, with a fixed "Add instance" row
 * at position 0 ahead of them. Instance names are collected from keys of the form Server__…__name,
 * sorted, and cached. getCount, getItem and getView all read that cache, and refresh rebuilds it
 * and notifies the view.
 */
package info.jaltedex.damien.android.aNag.adapters;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class ListAdapterInstance extends BaseAdapter implements ListAdapter {
	private SharedPreferences sharedPrefs;
	private LayoutInflater inflater;
	private ArrayList<String> instancesCache = null;

	static class ViewHolder {
		TextView t1;
		TextView t2;
	}

	public ListAdapterInstance(LayoutInflater inflater, SharedPreferences prefs) {
		super();
		this.sharedPrefs = prefs;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		// One extra row for the "Add instance" entry.
		return getPrefInstanceList().size() + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0)
			return null;
		else
			return getPrefInstanceList().get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The "Add instance" row gets id -1, so instance rows have 0-based ids matching their
		// index in the cache.
		return position - 1;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v != null && v.getId() == android.R.id.text1)
			holder = (ViewHolder) v.getTag();
		else {
			v = inflater.inflate(android.R.layout.simple_list_item_2, null);
			holder = new ViewHolder();
			holder.t1 = (TextView) v.findViewById(android.R.id.text1);
			holder.t2 = (TextView) v.findViewById(android.R.id.text2);
			v.setTag(holder);
		}

		if (pos == 0) {
			holder.t1.setText("Add instance");
		} else {
			final String name = (String) getItem(pos);
			holder.t1.setText(name);
			// The enabled flag is looked up by the instance name value, not by the key it was read
			// from, and an absent flag counts as enabled.
			holder.t2.setText(String.format("Status: %s",
					sharedPrefs.getBoolean("Server__"+name+"__enabled", true) ? "enabled" : "disabled"));
		}
		return v;
	}
	
	/**
	 * Builds the cache lazily on first use; later calls return the same list until refreshCache
	 * runs.
	 */
	public ArrayList<String> getPrefInstanceList() {
		if (instancesCache == null)
		refreshCache();
		return instancesCache;
	}
	
	private void refreshCache() {
		ArrayList<String> p = new ArrayList<String>();
		Set<String> prefs = sharedPrefs.getAll().keySet();
		for (String pref : prefs) {
			if (pref.startsWith("Server__") && pref.endsWith("__name")) {
				// The stored name value is added, so two keys holding the same name give duplicate
				// rows, and a missing value gives "".
				p.add(sharedPrefs.getString(pref, ""));
			}
		}
		// Sorted alphabetically so positions stay stable regardless of preference map iteration
		// order.
		Collections.sort(p);
		instancesCache = p;
	}
	
	public void refresh() {
		refreshCache();
		try {
			this.notifyDataSetChanged();
		} catch (Exception e) { }
	}
}
