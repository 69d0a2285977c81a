/*
 * Shows the fields of the stock selected in TradeMain as a sorted label/value list. onCreate looks
 * up the search query named by the intent's "title" extra, builds a map from prefixed labels to
 * the stock's field values and hands it to a StockDataAdapter. It then sets a heading of the
 * company name, with the stock number in parentheses when one exists. Any early return leaves the
 * list empty and the heading unset.
 */
package semaphore.stocktrade.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.SecureAccountActivity;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

public class StockDataForm extends SecureAccountActivity implements View.OnClickListener {
    
	protected StockDataAdapter listAdapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.stock_data);
		ListView list = (ListView) findViewById(R.id.infoGrid);
		this.listAdapter = new StockDataAdapter(getLayoutInflater());
		list.setAdapter(this.listAdapter);
	
		StockData stockData = TradeMain.getSelectedStockData();
		if (stockData == null) return;
		
		String strTitle = getIntent().getStringExtra("title");
		SearchIntent searchIntent = TradeSession.getInstance().getSearchQuery(strTitle);
	
		if (searchIntent == null) return;
		
		String[] fields = searchIntent.getFieldNames();
		
		if ((fields == null) || (fields.length <= 0)) return;
		
		int nCntDynamic = searchIntent.countDynamicFieldNames();
		
		String[] viewFields = null;

		// Dynamic names replace the shown labels only when their array matches the field array in
		// length; a null array also passes the test and leaves viewFields null.
		if (nCntDynamic > 0) { 
			String[] associatedFields = searchIntent.getDynamicFieldNames();
			
			if ((associatedFields == null) || (associatedFields.length == fields.length)) {
				viewFields = associatedFields;
			}
		}
		
		HashMap data = new HashMap();
		// Prefix 0 keeps the company-name row first after the adapter's sort.
		data.put("0|종목명", stockData.getCompanyName());
		for (int n = 0; n < fields.length; n++) {
			String key = fields[n];
			
			if ((viewFields != null) && !Util.isEmpty(viewFields[n])) {
				key = viewFields[n];
			}
			
			// The prefix follows field order: n=0 gives '1', n=8 gives '9', n=9 gives ':', which
			// still sorts after '9', so sorting by key keeps field order.
			char chr = (char)('1' + n);
			// Line breaks are removed from the label only; the value is still looked up by the
			// original field name.
			String strKey = chr + "|" + key.replace("\n", "");
			data.put(strKey, stockData.getValue(fields[n]));
		}

		this.listAdapter.setData(data, true);

		// 제목 설정
		TextView tv = (TextView) findViewById(R.id.title);
		String title = Util.guardNull(stockData.getCompanyName());
		String stockno = stockData.getStockNo();

		if (!Util.isEmpty(stockno)) {
			tv.setText(title + "(" + stockData.getStockNo() + ")");
		} else {
			tv.setText(title);
		}
	}
	
    @Override
    public void onResume() {
		super.onResume();
    }
	
    @Override
    public void onPause() {
		super.onPause();
    }
}
