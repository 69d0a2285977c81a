/*
 * Lists the current session's search intents and starts the one picked in inquiry mode, after
 * recording it as the session's current search.
 */
package semaphore.stocktrade.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import semaphore.stocktrade.SecureActivity;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.TradeSession;

/**
 * Inquiry tab: lists the session's queries and opens the one picked.
 */
public class SearchChoiceForm extends SecureActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no session there is nothing to list, so the screen closes at once.
		if (TradeSession.getInstance() == null) {
			finish();
			return;
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<SearchIntent>(this, android.R.layout.simple_list_item_1, TradeSession.getInstance().getSearchQueries()));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		SearchIntent q = (SearchIntent) parent.getItemAtPosition(position);
		// The order tabs open the same intents as pickers; an inquiry shows a row's detail instead.
		q.putExtra("showDetailOnClick", true);
		// Clears the order-tab flag and removes any filter extras the intent still carries.
		q.putExtra("fromOrderTab", false);
		q.removeExtra("extraFilterFieldName");
		q.removeExtra("extraFilterString");
		// The session records the intent as the current search before the activity is started.
		TradeSession.getInstance().setCurrentSearchIntent(q);
		startActivity(q);
	}

	/**
	 * Nothing on this screen asks for secure keyboard input, so the callback is empty.
	 */
	@Override
	public void handleSecureDataInput(int type, String plainPin, String encryptedPin) {
	}
}
