/*
 * Builds the top input strip of a search result form: a search-type spinner, start and end date
 * fields, a one-week button, two extra checkboxes and a stock (jongmok) selector. Every value
 * lives in the owning form's SearchIntent.topInputOption. UI events write into that option, then
 * the matching update method redraws the affected views, and updateControls redraws all of them.
 * init must be called first with the form and its handler; until then getIntent yields null and
 * every setter and updater returns doing nothing. Date edits go through the form's date dialog,
 * and stock choice is requested from the form by message and returned through setJongmok.
 */
package semaphore.stocktrade.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import semaphore.stocklib.Etc;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

public class SearchResultFormTopInput extends LinearLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Looked up lazily in init, so all of these are null before it runs.
	 */
	Spinner spnSearchType;
	EditText etStartDate;
	EditText etEndDate;
	Button btnOneWeek;

	LinearLayout llOptionExtendArea;
	CheckBox chkboxExt1;
	CheckBox chkboxExt2;
	
	LinearLayout llSelJongmokArea;
	LinearLayout llJongmok;
	CheckBox chkboxJongmok;
	ImageButton btnSelectJongmok;
	TextView tvJongmokCode;
	TextView tvJongmokName;
	
	/**
	 * Both stay null until init. getIntent and sendMessage check for that.
	 */
	private SearchResultForm parent;
	private Handler parentHandler;

	/**
	 * Static, so every instance shares it. It holds the id of the last date field clicked and
	 * starts at 0. At 0 it matches neither field, so setDate stores nothing and getNowDispDate
	 * returns "".
	 */
	static private int callerDateDlg;
	
	private void sendMessage(Message msg) {
		if ( parentHandler == null ) return;
		parentHandler.sendMessage(msg);
	}
	
	/**
	 * The message is silently dropped when init has not supplied a handler.
	 */
	private void sendMessage(int msgType) {
		if ( parentHandler == null ) return;
		parentHandler.sendEmptyMessage(msgType);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if ( id == R.id.chkboxJongmok ) {
			setCheckJongmok(chkboxJongmok.isChecked());
		} else if ( id == R.id.etStartDate || id == R.id.etEndDate ) {
			// Records which field was clicked before the dialog opens, so setDate later knows
			// which bound to write.
			SearchResultFormTopInput.callerDateDlg = id;
			if ( parent != null ) parent.showDialog(SearchResultForm.DATE_DIALOG_ID);
		} else if ( id == R.id.btnOneWeek ) {
			SearchIntent intent = getIntent();
			if ( intent == null ) return;
			// End becomes today and start becomes seven days earlier, both formatted by
			// Etc.dateformatYYYYMMDD. Calendar.add rolls the month and year over as needed.
			// updateDate(true) then refreshes both fields regardless of callerDateDlg.
			Calendar calendar = Calendar.getInstance();
			intent.topInputOption.setEndDate(Etc.dateformatYYYYMMDD.format(calendar.getTime()));
			calendar.add(Calendar.DATE, -7);
			intent.topInputOption.setStartDate(Etc.dateformatYYYYMMDD.format(calendar.getTime()));
			updateDate(true);
		} else if ( id == R.id.llJongmok
				|| id == R.id.btnSelectJongmok || id == R.id.tvJongmokCode || id == R.id.tvJongmokName ) {
			// 종목 선택 요청
			sendMessage(TradeSession.MSG_SEARCH_REQ_SELECT_STOCK);
		} else if ( id == R.id.chkboxExt1 ) {
			setExtCheck1(chkboxExt1.isChecked());
		} else if ( id == R.id.chkboxExt2 ) {
			setExtCheck2(chkboxExt2.isChecked());
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Here parent is the AdapterView argument, which shadows the form field. The selected
		// item's text becomes the search type.
		if ( parent.getId() == R.id.spnSearchType ) {
			setType((String) parent.getItemAtPosition(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Each lookup is guarded by a null check, so a second call only replaces the handler and form
	 * and reuses the views already found. The ids must exist among this layout's children.
	 */
	public void init(Handler handler, SearchResultForm form) {
		parentHandler = handler;
		parent = form;
		
		if ( spnSearchType == null ) {
			spnSearchType = (Spinner) findViewById(R.id.spnSearchType);
			spnSearchType.setOnItemSelectedListener(this);
		}
		if ( etStartDate == null ) {
			etStartDate = (EditText) findViewById(R.id.etStartDate);
			etStartDate.setOnClickListener(this);
		}
		if ( etEndDate == null ) {
			etEndDate = (EditText) findViewById(R.id.etEndDate);
			etEndDate.setOnClickListener(this);
		}
		if ( btnOneWeek == null ) {
			btnOneWeek = (Button) findViewById(R.id.btnOneWeek);
			btnOneWeek.setBackgroundDrawable(
					new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {0xFFFFFFFF, 0xFF77A8CD}));
			btnOneWeek.setOnClickListener(this);
		}
		
		if ( llOptionExtendArea == null ) {
			llOptionExtendArea = (LinearLayout) findViewById(R.id.llOptionExtendArea);
		}
		if ( chkboxExt1 == null ) {
			chkboxExt1 = (CheckBox) findViewById(R.id.chkboxExt1);
			chkboxExt1.setOnClickListener(this);
		}
		if ( chkboxExt2 == null ) {
			chkboxExt2 = (CheckBox) findViewById(R.id.chkboxExt2);
			chkboxExt2.setOnClickListener(this);
		}
		
		if ( llSelJongmokArea == null ) {
			llSelJongmokArea = (LinearLayout) findViewById(R.id.llSelJongmokArea);
		}
		if ( chkboxJongmok == null ) {
			chkboxJongmok = (CheckBox) findViewById(R.id.chkboxJongmok);
			chkboxJongmok.setOnClickListener(this);
		}
		if ( llJongmok == null ) {
			llJongmok = (LinearLayout) findViewById(R.id.llJongmok);
			llJongmok.setOnClickListener(this);
		}
		if ( btnSelectJongmok == null ) {
			btnSelectJongmok = (ImageButton) findViewById(R.id.btnSelectJongmok);
			btnSelectJongmok.setOnClickListener(this);
		}
		if ( tvJongmokName == null ) {
			tvJongmokName = (TextView) findViewById(R.id.tvJongmokName);
			tvJongmokName.setOnClickListener(this);
		}
		if ( tvJongmokCode == null ) {
			tvJongmokCode = (TextView) findViewById(R.id.tvJongmokCode);
			tvJongmokCode.setOnClickListener(this);
		}
	}
	
	private SearchIntent getIntent() {
		if ( parent == null ) return null;
		return parent.getIntent();
	}
	
	void updateType() {
		SearchIntent intent = getIntent();
		if ( spnSearchType == null ) return;
		if ( intent == null ) return;
		
		if ( intent.topInputOption.arrType != null && intent.topInputOption.arrType.length > 0 ) {
			// The adapter is rebuilt from arrType on every call, so the spinner always mirrors the
			// option's current list.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext() , android.R.layout.simple_spinner_item, Arrays.asList(intent.topInputOption.arrType));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSearchType.setAdapter(adapter);
			spnSearchType.setVisibility(intent.topInputOption.isDisplayedType() ? View.VISIBLE : View.GONE);
			
			int defaultIndex = intent.topInputOption.getDefaultTypeIndex();
			if ( spnSearchType.getCount() > 0 ) {
				// The default index is applied only when it is in range. With three items, an
				// index of 3 or -1 is ignored and the spinner keeps its current position.
				if ( defaultIndex >= 0 && defaultIndex < spnSearchType.getCount() )
					spnSearchType.setSelection(defaultIndex);
			}
		} else {
			// With no types, any old items are cleared by an empty adapter and the spinner is
			// hidden.
			if ( spnSearchType.getCount() > 0 )
				spnSearchType.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item));
			spnSearchType.setVisibility(View.GONE);	
		}
	}
	
	void updateDate(boolean bAll) {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;

		int visibility = (intent.topInputOption.isDisplayedDate() ? View.VISIBLE : View.GONE);
		
		// With bAll false, only the field recorded in callerDateDlg is refreshed. Both fields take
		// their visibility from isDisplayedDate, and their text from the stored date run through
		// Util.makeDateFormat.
		if ( bAll || callerDateDlg == R.id.etStartDate ) {
			if ( etStartDate != null ) {
				etStartDate.setText(Util.makeDateFormat(intent.topInputOption.getStartDate()));
				etStartDate.setVisibility(visibility);
			}
		}
		
		if ( bAll || callerDateDlg == R.id.etEndDate ) {
			if ( etEndDate != null ) {
				etEndDate.setText(Util.makeDateFormat(intent.topInputOption.getEndDate()));
				etEndDate.setVisibility(visibility);
			}
		}
	}

	void updateExtLayout() {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;
		
		boolean isDisplayedExtLayer = intent.topInputOption.isDisplayedExtLayer();
		// Dereferenced before the null check below, so init must already have run.
		llOptionExtendArea.setVisibility(isDisplayedExtLayer ? View.VISIBLE : View.GONE);
		// When the layer is hidden, the checkboxes keep whatever state and text they had.
		if ( !isDisplayedExtLayer )
			return;
		if ( chkboxExt1 == null || chkboxExt2 == null ) return;
		// Each checkbox gets its title and checked state from the option only when its own display
		// flag is set.
		chkboxExt1.setVisibility(intent.topInputOption.isDisplayedExtCheck1() ? View.VISIBLE : View.GONE);
		if ( intent.topInputOption.isDisplayedExtCheck1() ) {
			chkboxExt1.setText(intent.topInputOption.getTitleExtCheck1());
			chkboxExt1.setChecked(intent.topInputOption.getExtCheck1());
		}
		chkboxExt2.setVisibility(intent.topInputOption.isDisplayedExtCheck2() ? View.VISIBLE : View.GONE);
		if ( intent.topInputOption.isDisplayedExtCheck2() ) {
			chkboxExt2.setText(intent.topInputOption.getTitleExtCheck2());
			chkboxExt2.setChecked(intent.topInputOption.getExtCheck2());
		}
	}

	void updateCheckedSelectJongmok() {
		if ( chkboxJongmok == null 
				|| tvJongmokCode == null || tvJongmokName == null || btnSelectJongmok == null )
			return;
		SearchIntent intent = getIntent();
		if ( intent==null )
			return;
		// When the selector is not displayed, this returns without touching llSelJongmokArea's
		// visibility.
		if ( intent.topInputOption.isDisplayedJongmok() == false )
			return;
		llSelJongmokArea.setVisibility(View.VISIBLE);

		// When the stock filter is on, the stored name and code show in light gray with the zoom
		// icon. When it is off, a prompt replaces the name, the code is blank, and gray colors and
		// the gray icon are used. The checkbox is re-set from the option, so its state always
		// round-trips through topInputOption.
		boolean isEnabled = intent.topInputOption.isUseJongmokChoice();
		int drawable = isEnabled ? R.drawable.zoom : R.drawable.zoom_gray;
		String jongmokName = (isEnabled ? getIntent().topInputOption.getJongmokName() : "종목을 선택하세요");
		String jongmokCode = (isEnabled ? getIntent().topInputOption.getJongmokCode() : "");
		int textColor = (isEnabled ? TradeMain.colorLightGray : TradeMain.colorGray);
		
		llJongmok.setEnabled(isEnabled);
		tvJongmokName.setEnabled(isEnabled);
		tvJongmokName.setTextColor(textColor);
		tvJongmokName.setText(jongmokName);
		tvJongmokCode.setEnabled(isEnabled);
		tvJongmokCode.setTextColor(textColor);
		tvJongmokCode.setText(jongmokCode);
		btnSelectJongmok.setEnabled(isEnabled);
		btnSelectJongmok.setBackgroundResource(drawable);
		chkboxJongmok.setChecked(isEnabled);
	}
	
	public void updateControls() {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;
		// Type, dates, extra checkboxes, then stock selector; each step reads only topInputOption,
		// so the order does not affect the result.
		updateType();
		updateDate(true);
		updateExtLayout();
		updateCheckedSelectJongmok();
	}
	
	public void setType(String type) {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;
		intent.topInputOption.setType(type);
	}
	
	/**
	 * Receives the date picked in the form's dialog and stores it as whichever bound callerDateDlg
	 * names, then redraws only that field.
	 */
	public void setDate(String selectDate) {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;
		if ( callerDateDlg == R.id.etStartDate )
			intent.topInputOption.setStartDate(selectDate);
		else if ( callerDateDlg == R.id.etEndDate )
			intent.topInputOption.setEndDate(selectDate);
		updateDate(false);
	}

	void setCheckJongmok(boolean checked) {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;
		intent.topInputOption.setCheckUseJongmokChoice(checked);
		updateCheckedSelectJongmok();
	}
	
	void setJongmok(String jongmokCode, String jongmokName) {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;
		intent.topInputOption.setJongmok(jongmokCode, jongmokName);
		updateCheckedSelectJongmok();
	}
	
	/**
	 * Returns the raw stored date of the field being edited, not the formatted text it displays.
	 */
	public String getNowDispDate() {
		SearchIntent intent = getIntent();
		if ( intent == null ) return "";
		if ( callerDateDlg == R.id.etStartDate ) {
			return intent.topInputOption.getStartDate();
		} else if ( callerDateDlg == R.id.etEndDate ) {
			return intent.topInputOption.getEndDate();
		}
		return "";
	}
	
	/**
	 * Stores the flag, then reruns updateExtLayout, which also re-applies titles and visibility.
	 */
	void setExtCheck1(boolean checked) {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;
		intent.topInputOption.setExtCheck1(checked);
		updateExtLayout();
	}
	void setExtCheck2(boolean checked) {
		SearchIntent intent = getIntent();
		if ( intent == null ) return;
		intent.topInputOption.setExtCheck2(checked);
		updateExtLayout();
	}

	/**
	 * Layout-inflation constructor. The child views are found only later, in init.
	 */
	public SearchResultFormTopInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchResultFormTopInput(Context context) {
		super(context);
	}

}
