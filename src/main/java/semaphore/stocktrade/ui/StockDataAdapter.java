/*
 * Backs a list of label/value rows built from a map of string keys to values. setData passes the
 * map and the adapter's colour map to TradeMain.filterItems, turns the returned entries into an
 * array, optionally sorts them by key and refreshes the list. getView then draws each entry,
 * colouring the value from the colour map and showing as the label only the text after the first
 * '|' of the key.
 */
package semaphore.stocktrade.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

public class StockDataAdapter extends BaseAdapter {
	
	/**
	 * Rows in display order; when there is no data this is the shared empty array rather than
	 * null, so getCount can read its length directly.
	 */
	public Map.Entry[] items;
	private static Map.Entry[] noEntries = new Map.Entry[0];
	
	/**
	 * The last map given to setData before filtering, returned unchanged by getData.
	 */
	private HashMap orgData;
	
	
	/**
	 * Maps a row key to "UP" or "DOWN"; getView picks the value colour from it, and any other or
	 * missing entry gives the neutral colour.
	 */
	private HashMap<String, String> colorItems;
	
	private LayoutInflater layoutInflater;
	
	public HashMap getData() {
		return this.orgData;
	}
	
	void setData(HashMap data, boolean sort) {
		this.orgData = data;
		
		Map.Entry[] arr = null;
		HashMap map = TradeMain.filterItems(data, colorItems);
		
		if (map != null) {
			Set set = map.entrySet();
			// Passing an empty typed array lets toArray allocate an entry array of the map's size.
			arr = (Map.Entry[])set.toArray(noEntries);
		}
		
		setData(arr, sort);
	}
	
	void setData(Map.Entry<String, String>[] arr, boolean sort) {
		// A null map from filterItems, or a null array, ends here as an empty list.
		if (arr == null) arr = noEntries;
		
		if (sort) Arrays.sort(arr, new EntryComparator());
		
		this.items = arr;
		notifyDataSetChanged();
	}
	
	public StockDataAdapter(LayoutInflater inflater) {
		super();

		this.items = noEntries;
		this.colorItems = new HashMap<String, String>();
		this.layoutInflater = inflater;
	}
	
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int idx) {
		return items[idx];
	}

	@Override
	public long getItemId(int idx) {
		return 0;
	}


	public final String getColorValue(String key) {
		if (this.colorItems == null || this.colorItems.size() <= 0) return "";
		if (Util.isEmpty(key)) return "";
		
		return Util.guardNull(this.colorItems.get(key));		
	}
	
	@Override
	public View getView(int idx, View v, ViewGroup vg) {
		if (v == null)
			v = this.layoutInflater.inflate(R.layout.stockdata_row, vg, false);
		
		// The row view's id is set to its position on every draw, including when a recycled view
		// is reused.
		v.setId(idx);
		
		TextView labelTextView = (TextView)v.findViewById(R.id.label);
		TextView resultTextView = (TextView)v.findViewById(R.id.volume);
		
		
		// Out-of-range or null entries leave the row's views unchanged, so a recycled view keeps
		// its earlier texts.
		if ( (idx < 0) || (idx >= this.items.length) || (this.items[idx] == null) ) {
			;
		} else {
			Object valItem = this.items[idx].getValue();
			String val = "";
			
			if (valItem != null) val = Util.guardNull(valItem.toString());
			resultTextView.setText(val);

			Object keyItem = this.items[idx].getKey();
			String key = "";
			if (keyItem != null) key = Util.guardNull(keyItem.toString());
			
			String ref = getColorValue(key);
			if (ref.equals("UP")) {
				resultTextView.setTextColor(TradeMain.colorUp);
			} else if (ref.equals("DOWN")) {
				resultTextView.setTextColor(TradeMain.colorDown);
			} else {
				resultTextView.setTextColor(TradeMain.colorNone);
			}
			
			
			// Keys carry a sort prefix such as "3|Price"; only the second piece, "Price", is
			// shown.
			if (key.contains("|")) {
				labelTextView.setText(key.split("\\|")[1]);
			} else {
				labelTextView.setText(key);
			}
		}
		
		
		return v;
	}
	
	
	class EntryComparator implements Comparator<Map.Entry<String,String>> {
		public int compare(Map.Entry<String,String> o1, Map.Entry<String,String> o2) {

			// Plain string order on keys, so the one-character prefixes put rows in prefix order.
			return o1.getKey().compareTo(o2.getKey());
		}
	}

}
