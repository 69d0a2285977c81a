/*
 * Builds an abstract Android order screen that shows live quotes and an order book from SiseAgent,
 * and turns the user's pay-type and order-option choices into price and quantity fields that a
 * TradeHandler then submits. onCreate builds the header, quote, order-book and pay-type panels and
 * inflates the first sub-form. onStart and onResume restore the selected stock, start quote
 * reception into the shared handler and initialise the form, and onPause stops reception. Quote
 * and order-book messages refresh the display and may preset the price, guided by lastSiseCode and
 * forcePresetPrice. Subclasses supply getTradeTabId and getSubFormId, which decide tab behaviour
 * (buy, sell, modify) and the layout inflated into subFrame.
 */
package semaphore.stocktrade.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import semaphore.stocklib.StockPrice;
import semaphore.stocktrade.Globals;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.HogaInfo;
import semaphore.stocktrade.core.OrderOption;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.SecureAccountActivity;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.sise.HogaInfoList;
import semaphore.stocktrade.sise.SiseAgent;
import semaphore.stocktrade.sise.SiseInfo;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.ZCrypto;
import semaphore.stocktrade.util.mlog;

/**
 * One onItemSelected serves both spinners, told apart by view id. The date callback writes into
 * whichever field last opened the dialog.
 */
public abstract class BaseTradeForm extends SecureAccountActivity implements AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener {

	/**
	 * Passed to showDialog. onCreateDialog and onPrepareDialog act only on this id.
	 */
	public static final int DATE_DIALOG_ID = 0;
	/**
	 * Private message code that onStart posts with a delay, so that the handler runs cleanExit on
	 * the main thread.
	 */
	private static final int MSG_ACHECK_FINISHED = 523;
	/**
	 * Request code checked in onActivityResult. Only results with this code and non-null data
	 * change the selected stock.
	 */
	protected static final int SELECT_STOCK_ACT = 34564;
	
	/**
	 * Handler message that scrolls the order-book list so its middle row sits at half the list's
	 * height.
	 */
	public static final int LISTVIEW_SCROLL = 99;
	public static final int SET_PRICE = 98;
	/**
	 * Posted 1000 ms after an order click to make the order button clickable again.
	 */
	public static final int MSG_RELEASE_ORDERBTN = 31;
	
	public static final SimpleDateFormat dfDate  = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Re-adds thousands separators to a chosen maximum amount, e.g. 12345 becomes "12,345".
	 */
	public static final DecimalFormat dfPrice = new DecimalFormat("#,###");
	/**
	 * onStart resets the counter to 0 one step before Integer.MAX_VALUE, so the increment cannot
	 * overflow.
	 */
	private static int cnt=0;
	private static int listLimit = 3000;
	/**
	 * Copied from TradeApp.as in onCreate. onStart treats an empty value as a reason to end the
	 * program.
	 */
	private String asKey; 
	private static String packageName;

	protected EditText edtDate;
	protected StockCountEditText edtAmount;
	protected StockPriceEditText edtPrice;
	protected EditText edtDispWon;
	protected ListView hogaList;
	protected Button btnOrder;
	protected Button btnRate;
	TextView titleTextView;
	private Button btnCurrentPrice;
	private ImageButton btnPossLoan;// 대출 가능 여부 Button
	Drawable corpNameDrawable;
	
	protected EditText reservStartDate;
	protected EditText reservEndDate;
	protected RadioButton reservTypeRest;
	protected RadioButton reservTypeAll;
	private TextView txtCompanyname;
	private LinearLayout llStockInfo;
	
	private HogaListAdapter hogaListAdapter;
	private TextView tvNowValue;
	private TextView tvUpDown;
	private TextView tvChangeRate;
	private TextView tvTotalVolumn;
	private TextView tvSiseVI;

	private Spinner orderOptions;
	private Spinner payTypeList;
	/**
	 * Layout id currently inflated into subFrame. It starts at 0, which is never a resource id, so
	 * the first createSubForm call always inflates.
	 */
	private int currOrderFormId;
	
	/**
	 * The TradeHandler selected in payTypeList. createSubForm and onPayTypeChanged reassign it,
	 * and it receives initForm, processOrder and the max-amount calls.
	 */
	protected TradeHandler orderHandler;
	/**
	 * Built with the no-argument constructor inside a field initialiser, so it posts to the main
	 * thread's looper. SiseAgent and TradeSession deliver their results through it.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SiseAgent.MSG_HOGA_DATA:
				refreshHogaList();
				break;
			case SiseAgent.MSG_SISE_DATA:
				refreshSise();
				break;
			case TradeSession.MSG_MAX_AVAILABLE:
				// A max-amount result is applied only when abortMaxAmountCalculation returns true.
				// amounts[0] is the plain amount and amounts[1] the alternative; an empty
				// amounts[1] fills the field directly instead of opening a chooser.
				if(orderHandler.abortMaxAmountCalculation()) {
					String[] amounts = (String[])msg.obj;
					if(amounts[1].length() == 0) {
						edtAmount.setText(amounts[0]);
					} else {
						ArrayList<String> list = new ArrayList<String>();
						list.add("미수제외: "+amounts[0]);
						list.add("미수포함: "+amounts[1]);
						// The chooser maps the clicked row back to options[item], so list rows 0
						// and 1 must match amounts[0] and amounts[1].
						showMaxAmountSelecctor(list, getOrderPrice(), amounts);
					}
				}
				break;
			case TradeSession.MSG_MAX_AVAILABLE2:
				if(orderHandler.abortMaxAmountCalculation()) {
					String[] amounts = (String[])msg.obj;
					if(amounts[1].length() == 0) {
						edtAmount.setText(amounts[0]);
					} else {
						ArrayList<String> list = new ArrayList<String>();
						// Same as above, except the row labels are taken from amounts[2] and
						// amounts[3] as prefixes.
						list.add(amounts[2]+amounts[0]);
						list.add(amounts[3]+amounts[1]);
						showMaxAmountSelecctor(list, getOrderPrice(), amounts);
					}
				}
				break;
			case MSG_RELEASE_ORDERBTN:
				if(btnOrder != null)
					btnOrder.setClickable(true);
				break;
			case LISTVIEW_SCROLL:
				// For example, with 21 rows and a height of 600 px, row 10 is placed 300 px from
				// the top.
				hogaList.setSelectionFromTop((hogaList.getCount()/2), hogaList.getHeight()/2);
				break;
			case MSG_ACHECK_FINISHED:
				// arg1 becomes the text code that cleanExit logs; obj is the message shown to the
				// user.
				cleanExit(""+msg.arg1, (String)msg.obj);
				break;
			}
		}
	};
	/**
	 * nCode of the previous quote packet. refreshSise compares against it to detect a stock
	 * change.
	 */
	private int lastSiseCode = 0;
	/**
	 * Stays true until refreshEditPrice writes a price. refreshSise sets it again whenever the
	 * quoted code changes.
	 */
	private boolean forcePresetPrice = true;
	/**
	 * Used by setCompanyNameTextColor to skip repeat colouring, and by initStockCount to skip
	 * 10-share rounding when it is 1.
	 */
	private int lastMarketGubun = 0;
	/**
	 * Kept so that onDetachedFromWindow can dismiss a chooser that is still open.
	 */
	private AlertDialog mPopup;
	protected boolean isSettedStockCount_Maesu = false;
	protected boolean isSettedStockCount_Maedo = false;
	protected boolean isSettedStockCount_JungJung = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The order matters: the pay-type spinner must exist before createSubForm reads its
		// selection. createSubForm then binds the radio buttons that setCtlReservPeriod touches.
		setContentView(R.layout.trade_base);
		Globals.setGlobalsFromPref(this, 2);
		asKey = TradeApp.as;
		
		packageName = getPackageName();
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		String strServerName="";
		// Exceptions are swallowed so the title is still set. The server text is added only in
		// stage-server mode.
		try{
			if(TradeApp.isStageServerMode){
				strServerName = " 개발서버("+(TradeSession.getInstance()!=null?TradeSession.getInstance().getServerIP():"") +")";
			}
		}catch(Exception e){}

		if(titleTextView != null) {
			titleTextView.setText(getResources().getString(R.string.app_name)+" v."+TradeApp.versionName+strServerName);
		}
		
		initAccountPanel();
		initSisePanel();
		initHogaPanel();
		listLimit = 64;
		initPayTypeSelector();  //동적으로 선택목록을 만들어서 화면에 표시

		// Inflates the sub-form for the first pay type, then shows or hides the reservation-period
		// panel according to the current option.
		createSubForm();
		setCtlReservPeriod("");
	}
	
	private static int callerDateDlg;
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		// Any focus change on a registered view stops a running max-amount calculation, even when
		// the view is neither price nor amount.
		orderHandler.abortMaxAmountCalculation();
		if(v == edtPrice || v == edtAmount) {
			EditText p = (EditText)v;
			if(hasFocus) {
				// Selecting all on focus lets typing replace the old value. Leaving the field
				// moves the cursor back to the start.
				p.selectAll();
			} else {
				p.setSelection(0);
				if(v == edtPrice) {
					String price = edtPrice.getText().toString().replace(",", "");
					if(price.length() != 0) {
						try {
							Integer.parseInt(price);
						} catch (Exception e) {	}
					}					
				}
			}
		}
		
	}

	@Override
	protected void onStart() {
		// With a selected stock, the order panel is rebound and the pay type is taken from the
		// stock. Otherwise the spinner returns to entry 0, which reaches onPayTypeChanged through
		// onItemSelected only when the position actually changes.
		super.onStart();

		String errorText = TradeApp.er;
		ZCrypto crypto = TradeApp.cr;
		if(TradeMain.getSelectedStockData() != null) {
			Log.i("lcw", "BaseTradeForm: selected stock="+TradeMain.getSelectedStockData().getCompanyName());
			
			initOrderPanel();
			selectPayTypeBySelectedStockItem();
		} else {
			Log.d("lcw", "BaseTradeForm: reset payTypeList to 0");
			payTypeList.setSelection(0);			
		}
		if(cnt==Integer.MAX_VALUE-1){
			cnt=0;
		}
		cnt++;
		long gap=500;
		// When TradeApp.swi is zero or below, or asKey is empty, code 90 and TradeApp.er2 are
		// posted with a 500 ms delay, and cleanExit then logs out and ends the process.
		if (TradeApp.swi <= 0 || Util.isEmpty(asKey)) {
			Message msg = new Message();
			msg.what = MSG_ACHECK_FINISHED;
			msg.arg1 = 90;
			msg.obj = TradeApp.er2;
			handler.sendMessageDelayed(msg, gap);
		}
	}

	/**
	 * Uses reflection to read a public Object[] field whose name is decrypted with c, call a
	 * no-argument method (name also decrypted) on its first element, pass the result through
	 * Util.tryParseInt0 and encrypt the decimal text. Returns "" when obj or c is null, when the
	 * array is null or empty, or on any exception.
	 */
	private String encryptedFieldValue(Object obj, ZCrypto c) {
		
		String ck = "";
		if(obj == null || c == null) {
			Log.e("lcw", ""+getClass().getSimpleName()+" obj or c is null.");
			return "";
		}

		try {
			String fieldName = c.decrypt("rIn+oy6RzIiU3Y8cTMGuGQ==");
			Field fld = obj.getClass().getField(fieldName);
			Object[] d = (Object[])fld.get(obj);
			if(d != null && d.length > 0) {
				String methodName = c.decrypt("+17C1ikP6v38rEMcHT9Big==");
				Method f = d[0].getClass().getMethod(methodName);
				// A null argument array invokes the method with no arguments.
				Object ret = f.invoke(d[0],null);
				ck = c.encrypt(""+Util.tryParseInt0(ret.toString()));

			} else {
				Log.e("lcw", ""+getClass().getSimpleName()+"d or d.length is null.");
			}
		} catch(Exception ex) {
			Log.e("lcw", ""+getClass().getSimpleName()+"- Exception: ck()  ");
			ex.printStackTrace();
		}
		return ck;		
	}

	private void cleanExit(String cd, String msg) {

		Log.e("lcw", getClass().getName() + "("+cd+")" + msg);
		try {
			// Logs out before the dialog appears. The dialog cannot be cancelled, so its button is
			// the only way forward.
			TradeSession.getInstance().doLogout(true);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("확인");
			builder.setCancelable(false);
			builder.setMessage(msg)
				.setPositiveButton("확인", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(which==android.app.Dialog.BUTTON_POSITIVE) {
								// finish, then doExitProgram, then System.exit(0), which ends the
								// whole process rather than just this screen.
								BaseTradeForm.this.finish();
								
								TradeSession.getInstance().doExitProgram();
								
								System.runFinalization();
								System.exit(0);
							}
						}
				}).show();
		} catch(Exception Ex) {/*ignore*/}
	}
	
	@Override
	protected void onResume()
	{
		// Refreshes the stock header, starts quote reception for the selected stock, picks the
		// after-hours single-price order-book mode, redraws, and finally lets the handler set up
		// the form.
		super.onResume();

		mlog.e("::::::::::::::::::BaseTrade onResume tab="+TradeMain.TAB_NAME+", class="+getClass().getSimpleName());
		String currStockCode = TradeMain.getSelectedStockNo();
		String cpName = Util.guardStockName(TradeMain.getSelectedCompanyName());
		String stockNo = Util.makeSimpleStockCode(currStockCode);
		String htsName = TradeApp.as;
		
		((TextView)findViewById(R.id.companyNo)).setText(stockNo);
		txtCompanyname = ((TextView)findViewById(R.id.companyName));
		txtCompanyname.setText(cpName);
		// Has no effect while lastMarketGubun is already 0, because setCompanyNameTextColor
		// returns early when the value is unchanged.
		setCompanyNameTextColor(0);
		
		// The loan button is handled only on the buy tab.
		if(getTradeTabId() ==  TradeMain.getTabIndex_매수() )
		{
			setPossLoanBtn();
		}

		SiseAgent sa = SiseAgent.getInstance();
		
		// The same handler receives both order-book and quote messages, so both arrive in
		// handleMessage.
		sa.startSiseHogaReceive(currStockCode, handler, handler);
		
		int tabIndex =  getTradeTabId();
		// On the modify tab, extra order-book data follows the stock's "시간외단일가호가여부" value being
		// exactly "YES". On other tabs it follows the option text containing "시간외단일가". A null
		// stock or option turns it off.
		if(tabIndex == TradeMain.getTabIndex_정정() )
		{
			StockData sd = TradeMain.getSelectedStockData();
			if(sd != null)
			{
				String szIsAllEX = sd.getValue("시간외단일가호가여부");
				if(szIsAllEX != null && szIsAllEX.equals("YES"))
				{
					sa.enableExtraHoga(true,tabIndex);
				}
				else
				{
					sa.enableExtraHoga(false,tabIndex);
				}
			}
			else
			{
				sa.enableExtraHoga(false,tabIndex);
			}
		}
		else
		{
			OrderOption option = getOrderOption();
			String strDansil;
			if(option != null)
			{
				Log.i("lcw", "BaseTradeForm: priceType="+option.toString());
				strDansil = option.toString();
				if(strDansil.contains("시간외단일가"))
				{
					sa.enableExtraHoga(true, tabIndex);
				}
				else
				{
					sa.enableExtraHoga(false, tabIndex);
				}
			}
			else
			{
				sa.enableExtraHoga(false,tabIndex);
			}
		}
		setCtlReservPeriod("");
		refreshSise();
		hogaListAdapter.refreshData();
		// Centres the middle row, as LISTVIEW_SCROLL does.
		hogaList.setSelectionFromTop((hogaList.getCount()/2), hogaList.getHeight()/2);
		orderHandler.initForm(this);
	}

	@Override
	public void onPause() {
		// Stopping reception here means the handler gets no quote messages while the screen is
		// hidden.
		super.onPause();
		SiseAgent sa = SiseAgent.getInstance();
		sa.stopSiseHogaReceive();
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	   switch (id) {
	   case DATE_DIALOG_ID:
	      Calendar c = Calendar.getInstance();
	  	  if(callerDateDlg==R.id.reservStartDate||callerDateDlg==R.id.reservEndDate)
	  	  {
	  		c.add(Calendar.DAY_OF_MONTH, 1);
	  	  }
	  	 
		  int mYear = c.get(Calendar.YEAR);
		  int mMonth = c.get(Calendar.MONTH);
		  int mDay = c.get(Calendar.DAY_OF_MONTH);
	  	  return new DatePickerDialog(this, this, mYear, mMonth, mDay);
	    }
	   return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		if(id == DATE_DIALOG_ID) {
			DatePickerDialog dlg = (DatePickerDialog)d;
			if(d != null) {
				Calendar date = Calendar.getInstance();
				// 예약입력은 '내일'부터 설정가능
				if(callerDateDlg==R.id.reservStartDate)
				{
					
					date.add(Calendar.DAY_OF_MONTH, 1);
				}
				else if(callerDateDlg==R.id.reservEndDate)
				{
					return;
				}
				
				dlg.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			}
		}
	}

	/**
	 * Positive picks the up colour, negative the down colour, and zero the even colour.
	 */
	private int getUpdownColor(int ud) {
		return (ud > 0) ? TradeMain.colorUp : (ud < 0 ? TradeMain.colorDown : TradeMain.colorEven);
	}
	
	/**
	 * Returns the layout resource that createSubForm inflates for the given order type.
	 */
	protected abstract int getSubFormId(OrderType ot);

	protected void onPayTypeChanged() {
		Log.d("lcw", "BaseTradeForm: onPayTypeChanged");
		// The running calculation is stopped before orderHandler is replaced.
		if(orderHandler != null)
			orderHandler.abortMaxAmountCalculation();  //최대주문계산 Thread 죽이고

		if(getTradeTabId() == TradeMain.getTabIndex_정정()){
			// Runs before the handler switch, so a subclass can act on the outgoing selection.
			setSpecailData();
		}
		
		orderHandler = (TradeHandler)payTypeList.getSelectedItem();
		createSubForm();

		StockData sd = TradeMain.getSelectedStockData();
		if(sd != null) {
			String lastPayType = sd.getValue(TradeMain.orderType);
			Log.i("lcw", "BaseTradeForm:onPayTypeChanged, sel!=null, orderType="+lastPayType);
		
			// A one-character value is the stored pay-type index, the same value
			// selectPayTypeBySelectedStockItem parses. On the sell and modify tabs the handler
			// then fills in the amount.
			if(lastPayType != null && lastPayType.length() == 1) 
			{
				if(getTradeTabId() == TradeMain.getTabIndex_매도() || getTradeTabId() == TradeMain.getTabIndex_정정()) 
				{
					orderHandler.setOrderAmount(this);
				}
			}
			else if(getTradeTabId() != TradeMain.getTabIndex_정정())
			{
				Log.d("lcw", "BaseTradeForm:onPayTypeChanged, No orderType, select default PayType");
				// Outside the modify tab, a stock without a stored pay type clears the fields.
				// When the spinner is not on entry 0, the stock is deselected and entry 0 is
				// chosen, which calls this method again through onItemSelected.
				clearEdit();
				if(payTypeList.getSelectedItemPosition() != 0) {
					TradeMain.selectStockData(null);
					payTypeList.setSelection(0);
				}
			}
		}
		else 
		{
			Log.d("lcw", "BaseTradeForm:onPayTypeChanged, stockData=null");
			clearEdit();
		}
		// Both init calls run on every path, using the newly selected handler.
		orderHandler.initForm(this);
		orderHandler.initOrderPanel(this);
	}

	private void createSubForm() {
		// Returns early when the spinner has no selected item. The layout is swapped only when a
		// different one is needed, and the fields are then rebound because removeAllViews
		// discarded the old ones.
		orderHandler = (TradeHandler)payTypeList.getSelectedItem();
		if(orderHandler == null)
		{
			Log.d("lcw", "BaseTradeForm, createSubForm, orderHandler=null");
			return;
		}
		OrderType oType = orderHandler.getOrderType();
		int editSection = getSubFormId(oType);
		if(editSection!=currOrderFormId){
			currOrderFormId = editSection;
			ViewGroup subFrame = (ViewGroup)findViewById(R.id.subFrame);
			subFrame.removeAllViews();
			getLayoutInflater().inflate(editSection, subFrame);
			initOrderPanel();
			initExtraBtn();
		}
	}

	private void initHogaPanel(){
		LayoutInflater inflater = getLayoutInflater();
		hogaList = (ListView)findViewById(R.id.hogaList);
		hogaListAdapter = new HogaListAdapter(handler, inflater);
		hogaList.setAdapter(hogaListAdapter);
		hogaList.setOnItemClickListener(
			new ListView.OnItemClickListener() { 
				@Override 
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// A tapped row's price goes to edtPrice through setSelectedPrice, which
					// ignores it while the price field is disabled. Clearing tongSelectedHoga
					// stops refreshEditPrice from overriding the tap with the remembered price.
					HogaInfo hoga = (HogaInfo)parent.getItemAtPosition(position);
					setSelectedPrice(hoga.getPrice());
					TradeMain.tongSelectedHoga = -1;
				}
				public void onNothingSelected(AdapterView<?> arg0) {	}
			}); 
	}
	
	private void initSisePanel(){
		
		tvNowValue = (TextView)findViewById(R.id.nowValue);
		tvUpDown = (TextView)findViewById(R.id.updownValue);
		tvChangeRate = (TextView)findViewById(R.id.changeRate);
		tvTotalVolumn = (TextView)findViewById(R.id.totalVolume);
		llStockInfo = (LinearLayout)findViewById(R.id.stockInfo);
		// Tapping the quote area reaches onClick, which opens stock selection through the handler.
		findViewById(R.id.stockInfo).setOnClickListener(this);
		
		tvSiseVI = (TextView)findViewById(R.id.tvSiseVI);

		// 대출 가능 여부 표시용 Button 
		if(btnPossLoan == null){
			btnPossLoan = (ImageButton)findViewById(R.id.btnShowPossibleLoan);
			// Stays hidden until setPossLoanBtn decides to show it.
			btnPossLoan.setVisibility(View.GONE);
		}
		
		corpNameDrawable = getResources().getDrawable(R.drawable.round_corner);
	}

	private void setPossLoanBtn() 
	{
		if(btnPossLoan == null)
			return;
		
		if(!TradeApp.checkPossLoan())
		{
			return;
		}
		
		// A visible loan button leaves less room for the name. A name longer than 9 characters
		// gets size 14, 7–9 characters get 16, and shorter names get 20; for example, an
		// 8-character name gets 16.
		if(TradeMain.getPossLoan())
		{
				btnPossLoan.setVisibility(View.VISIBLE);
				btnPossLoan.setOnClickListener(this);
				if(txtCompanyname.getText().toString().length() > 9)
				{
					txtCompanyname.setTextSize(14);
				}
				else if(txtCompanyname.getText().toString().length() > 6)
				{
					txtCompanyname.setTextSize(16);
				}
				else
				{
					txtCompanyname.setTextSize(20);
				}
		}else{
			btnPossLoan.setVisibility(View.GONE);
			txtCompanyname.setTextSize(20);
		}		
	}
	
	protected void refreshHogaList() {
		// Redraws the order book, shows the packet's exFlags, and colours the stock panel by
		// price-limit step. The normal colour restores the rounded drawable; any other colour
		// paints a flat background.
		hogaListAdapter.refreshData();
		
		HogaInfoList hoga = SiseAgent.getLastHogaPacket();
		if(tvSiseVI != null && hoga != null)
			TradeMain.setExFlags(tvSiseVI, hoga.exFlags);

		if(corpNameDrawable==null){
			corpNameDrawable = getResources().getDrawable(R.drawable.round_corner);
		}
		if(llStockInfo!=null && hoga!=null && corpNameDrawable!=null){//종목정보 Background 변경
			int color = TradeMain.getPriceLimitStepColor(hoga.priceLimitStep);
			if(color == TradeMain.colorNormalBackground){
				llStockInfo.setBackgroundDrawable(corpNameDrawable);
			}else{
				llStockInfo.setBackgroundColor(color);
			}
		}
	}

	protected void refreshSise() {

		mlog.h("inu : refreshSise lastSiseCode 1 ="+lastSiseCode);
		SiseInfo sp = SiseAgent.getLastSisePacket();
		
		// The order button is enabled first and disabled again below when the market cannot be
		// traded. The alert appears only when the code differs from the previous packet's.
		enableOrderBtn(true);

		if(sp != null) {
			if(sp.nCode > 0 && sp.isNotAvailableMarket()) {
				Log.e("lcw", "증권통에서 거래할 수 없는 종목 code="+sp.nCode+", marketGubun="+sp.marketGubunString());
				if(sp.nCode != lastSiseCode) {
					TradeApp.showAlert("증권통 거래불가 종목", "증권통에서 거래할 수 없는 종목입니다. 거래소/코스닥종목 선택 바랍니다.");
				}
				enableOrderBtn(false);
			}
			setCompanyNameTextColor(sp.marketGubun);
			// On the modify tab the price is never forced. On other tabs it is forced when the
			// stock changes, and otherwise only while forcePresetPrice is still set.
			if(getTradeTabId() == TradeMain.getTabIndex_정정()) {
				refreshEditPrice(sp.nCode, sp.nowValue, false);	
			} else {
				if(sp.nCode > 0 && sp.nCode != lastSiseCode) {// 종목이 바뀌면 현재가를 편집상자에 set
					forcePresetPrice = true;
					refreshEditPrice(sp.nCode, sp.nowValue, true);			
				} else {
					refreshEditPrice(sp.nCode, sp.nowValue, forcePresetPrice);			
				}
			}

			// Updated after the comparisons above so that they see the previous code.
			lastSiseCode = sp.nCode;
			mlog.h("inu : refreshSise lastSiseCode 2 ="+lastSiseCode);
		}
		
		// The price step comes from the previous day's price. The adapter's return value is stored
		// in the session as sanghanGa.
		setPriceStep(StockPrice.getStepValue(sp.lastDayPrice));
		TradeSession.getInstance().sanghanGa = hogaListAdapter.setSiseData(sp.nowValue, sp.lastDayPrice);
		
		// 단축코드가 990000 이상이면 소숫점을 표시한다.
		synchronized(tvNowValue){		
			// Such codes carry values in hundredths, e.g. nowValue 12345 is formatted from 123.45.
			if(sp.nCode >= 990000)
			{
				tvNowValue.setText(TradeMain.dfRate.format(sp.nowValue/100f));
				tvUpDown.setText(TradeMain.dfPrice.format(sp.updownVal/100f));				
			}
			else
			{
				tvNowValue.setText(TradeMain.dfPrice.format(sp.nowValue));
				tvUpDown.setText(TradeMain.dfPrice.format(sp.updownVal));		
			}
		}
			
		tvChangeRate.setText(TradeMain.dfRate.format(sp.changeRate)+" %");
		tvTotalVolumn.setText(TradeMain.dfPrice.format(sp.totalVolume));
		// The direction picks one colour shared by the current value, the change and the rate.
		int clr = getUpdownColor(sp.getUpdownDirection());
		
		tvNowValue.setTextColor(clr);
		tvUpDown.setTextColor(clr);
		tvChangeRate.setTextColor(clr);
		
		if(tvSiseVI != null && sp != null)
			TradeMain.setExFlags(tvSiseVI, sp.exFlags);

		if(corpNameDrawable==null){
			corpNameDrawable = getResources().getDrawable(R.drawable.round_corner);
		}
		
		if(llStockInfo!=null && hogaList!=null && corpNameDrawable!=null){//종목정보 Background 변경
			int color = TradeMain.getPriceLimitStepColor(sp.priceLimitStep);
			if(color == TradeMain.colorNormalBackground){
				llStockInfo.setBackgroundDrawable(corpNameDrawable);
			}else{
				llStockInfo.setBackgroundColor(color);
			}
		}
	}
	
	
	
	public int getPayTypeIndex()
	{
		return payTypeList.getSelectedItemPosition();
	}
	
	
	
	/**
	 * Only the buy tab applies the session's extra-button state. enableExtraBtn here only logs.
	 */
	private void initExtraBtn()
	{
		if(getTradeTabId() == TradeMain.getTabIndex_매수() )
		{
			enableExtraBtn(TradeSession.enableExtraBtn,TradeSession.titleExtraBtn);
		}
	}
	
	protected void enableExtraBtn(boolean enable,String title)
	{
		Log.d("lcw", "enableExtraBtn: in BaseTradeForm");
	}
	
	private void initPayTypeSelector()
	{
		payTypeList = (Spinner)findViewById(R.id.payType);
		if(TradeSession.getInstance()!= null)
		{
			// The spinner lists the session's TradeHandlers for this tab, labelled by their
			// toString. With no session the spinner has no adapter, so createSubForm returns
			// early.
			ArrayList<TradeHandler> handlers = TradeSession.getInstance().getTradeHandlers(getTradeTabId());
			ArrayAdapter<TradeHandler> adapter = new ArrayAdapter<TradeHandler>(this, android.R.layout.simple_spinner_item, handlers);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			payTypeList.setAdapter(adapter);
			payTypeList.setOnItemSelectedListener(this);
		}
		else
		{
			Log.e("lcw", "BaseTradeForm:initPaytypeSelector, TradeSession.getInstance() == null ???");
		}
	}
	
	private void selectPayTypeBySelectedStockItem(){
		if(getTradeTabId() == TradeMain.getTabIndex_정정())
		{
			// On the modify tab the check starts on. It is turned off when the stock came from a
			// page and its stored index differs from the current selection.
			setCheckOrderType(true);
		}
		
		StockData sd = TradeMain.getSelectedStockData();
		if(sd != null) {
			if(getTradeTabId() == TradeMain.getTabIndex_정정() && sd.getOrderNo() > 0) {
				// For an existing order, the button text is prefixed with the stock's buy/sell
				// value.
				setOrderBtnTxtEXT(sd.getValue("증권통거래모듈내부매수매도구분"));
			}
			String orderType = sd.getValue(TradeMain.orderType);
			if(orderType != null && orderType.length() == 1) {
				// The one-character value is used as a spinner index, e.g. "2" selects the third
				// entry, but only when the spinner has more than 2 entries.
				int selection = Integer.parseInt(sd.getValue(TradeMain.orderType));
				Log.d("lcw","BaseTradeForm: Auto paytype selection="+selection);
				if(selection < payTypeList.getCount()) {
					if(getTradeTabId() == TradeMain.getTabIndex_정정()) {
						if(sd.tartgetPage != TradeMain.NO_PAGE && selection != payTypeList.getSelectedItemPosition()){
							setCheckOrderType(false);
						}
					}
					payTypeList.setSelection(selection);
				}
			}
		}
	}
	
	public final String getStockCode() {	
		return TradeMain.getSelectedStockNo(); 
	}
	
	public final String getStockName() {
		// Reads the text that onResume last wrote, not the session.
		TextView companyname = (TextView)findViewById(R.id.companyName);
		return companyname.getText().toString();
	}
	
	public String getStockInfo(){
		TextView companyname = (TextView)findViewById(R.id.companyName);
		TextView companycode = ((TextView)findViewById(R.id.companyNo));
		// Produces text such as "ABC(123456)" from the two header views.
		return companyname.getText().toString()+"("+companycode.getText().toString()+")";
	}

	public final OrderOption getOrderOption(){
		// Null until initOrderOptions has bound the spinner.
		if(orderOptions==null){
			return null;
		}
		return (OrderOption)orderOptions.getSelectedItem();
	}

	protected void setPrice(int price){
		// 단축코드가 990000 이상이면 소숫점을 표시한다.
		if(price > 0)
		{
			SiseInfo sp = SiseAgent.getLastSisePacket();
			if(sp != null && sp.nCode >= 990000)
				edtPrice.setText(TradeMain.dfRate.format(price/100f));
			else
				edtPrice.setText(TradeMain.dfPrice.format(price));
		}
	}
	
	@Override
	public void onDateSet(DatePicker datePicker, int year, int month,
			int day) {
		// DatePicker months are zero-based, hence the +1. Month 0 and day 5 give "Y/01/05" for
		// year Y.
		TextView txtDate = (TextView)findViewById(callerDateDlg);
		if(txtDate!=null)
		txtDate.setText(year+"/"+Util.makeZeroFilledDigit(month+1, 2)+"/"+Util.makeZeroFilledDigit(day, 2));
	}
	
	protected void clearEdit()
	{
		clearEdit(true);
	}
	
	protected void clearEdit(boolean refresh)
	{
		edtAmount.setText(null);
		edtPrice.setText(null);
		// When refresh is true the price is refilled unforced, which succeeds because the field
		// was just emptied, subject to Globals.usePresetPrice.
		if(refresh)
			refreshEditPrice(TradeSession.getCurrentIntStockCode(), TradeSession.getCurrentPrice(), false);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids not handled here go to SecureAccountActivity.
		int id = v.getId();
		if(id == R.id.btnShowPossibleLoan) {
			if(!TextUtils.isEmpty(TradeApp.getPossLoanUrl()))
			{					
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TradeApp.getPossLoanUrl())));
			}
		} else if(id == R.id.edtAmount) {
			int p = Util.tryParseInt0(edtPrice.getText().toString());
			// Hands the current price and the quote source to the amount field through its tag and
			// setSiseInfo.
			edtAmount.setTag(p);
			edtAmount.setSiseInfo(SiseAgent.getInstance());
		} else if(id == R.id.btnOrder) {
			// Orders go out only after confirmAccount succeeds. The button is then blocked for one
			// second so a double tap cannot send a second order.
			if(confirmAccount()){
				// 1초 동안 중복 주문을 막는다
				if(handler != null && btnOrder != null){
					btnOrder.setClickable(false);
					handler.sendEmptyMessageDelayed(MSG_RELEASE_ORDERBTN, 1000);
				}
				
				orderHandler.processOrder(this);
			}
		} else if(id == R.id.date || id == R.id.reservStartDate || id == R.id.reservEndDate) {
			callerDateDlg = id;
			showDialog(DATE_DIALOG_ID);
		} else if(id == R.id.btnClear) {
			clearEdit(false);
		} else if(id == R.id.btnRate) {
			if(confirmAccount()){
				// The buy handler computes the maximum amount; other handlers open stock selection
				// instead.
				if(orderHandler instanceof MaesuHandler){
					orderHandler.maximizeOrderAmount(this);
				}else{
					orderHandler.selectStock(this);
				}
			}
		} else if(id == R.id.btnShowInfo || id == R.id.stockInfo) {
			orderHandler.selectStockForOrder(this);
			// Clears the fields without refilling the price.
			clearEdit(false);
		} else if(id == R.id.btnCurrentPrice) {
			setSelectedPrice(SiseAgent.getCurrentPrice());
		} else if(id == R.id.btnExtra) {
			TradeSession.getInstance().doExtraBtn();
		} else {
			super.onClick(v);			
		}
	}
	
	
	
	protected void initOrderPanel(){
		// Looks views up in the current layout, including the inflated sub-form. The amount,
		// price, current-price, order and rate views and both radio buttons are used without null
		// checks; the date, clear, reservation-date and extra views are optional.
		edtAmount= (StockCountEditText)findViewById(R.id.edtAmount);
		edtPrice = (StockPriceEditText)findViewById(R.id.edtPrice);
		edtDispWon = (EditText)findViewById(R.id.edtDispWon);

		btnCurrentPrice = (Button)findViewById(R.id.btnCurrentPrice);
		
		btnOrder = (Button)findViewById(R.id.btnOrder);
		btnCurrentPrice.setOnClickListener(this);
		btnOrder.setOnClickListener(this);
		
		btnRate = (Button)findViewById(R.id.btnRate);
		btnRate.setOnClickListener(this);
		
		View btn = findViewById(R.id.btnClear);
		if(btn != null)
			btn.setOnClickListener(this);
		
		edtDate = (EditText)findViewById(R.id.date);
		if(edtDate != null)
			edtDate.setOnClickListener(this);
		
		edtPrice.setOnFocusChangeListener(this);
		edtAmount.setOnFocusChangeListener(this);
		edtAmount.setOnClickListener(this);
		
		reservStartDate = (EditText)findViewById(R.id.reservStartDate);
		if(reservStartDate != null)
			reservStartDate.setOnClickListener(this);
		reservEndDate = (EditText)findViewById(R.id.reservEndDate);
		if(reservEndDate != null)
			reservEndDate.setOnClickListener(this);
			
		reservTypeRest = (RadioButton)findViewById(R.id.radioRestVol);
		reservTypeRest.setText("잔량");
		reservTypeAll = (RadioButton)findViewById(R.id.radioAllVol);
		reservTypeAll.setText("전량");
		View btnExtra = findViewById(R.id.btnExtra);
		if(btnExtra!=null)
			btnExtra.setOnClickListener(this);
	}
	
	protected void refreshEditPrice(int code, int nowVal, boolean force) {
		// Nothing happens when the quote is 0 or below, or when there is no price field. Without
		// force, a positive price already in the field is kept.
		if(nowVal <= 0) return;
		
		if(edtPrice == null)  return;
		
		int currPrice = Util.tryParseInt0(edtPrice.getText().toString());
		if(!force && currPrice > 0)  return;

		forcePresetPrice = false;
		// A remembered order-book price for the same stock takes precedence. For example,
		// tongSelectedStockCode 1234, code 1234 and tongSelectedHoga 5000 set the price to 5000
		// whatever nowVal is.
		if(TradeMain.tongSelectedStockCode > 0 
				&& TradeMain.tongSelectedStockCode == code
				&& TradeMain.tongSelectedHoga > 0){
			setPrice(TradeMain.tongSelectedHoga);
			initStockCount();
			return;
		}
		
		// Switching to another stock discards the remembered price.
		if(code > 0 && code != TradeMain.tongSelectedStockCode) {
			TradeMain.tongSelectedHoga = -1;
		}
		
		// The current price is written only when presetting is enabled and differs from the field.
		if(Globals.usePresetPrice && currPrice != nowVal) {
			setPrice(nowVal);
			initStockCount();	
		}
	}
	
	protected void initStockCount(){
		
		mlog.h("inu : initStockCount");
		// Amount equals saved money divided by the current price, floored. For example, 1,000,000
		// at 33,000 gives 30, and at 7,000 gives 142, which rounds down to 140.
		if(Globals.isSavedPrice 
				&& Util.tryParseLong0(Globals.savedPrice)>0
				&& TradeSession.getCurrentPrice()>0){
			
			long stockCount = 0;
			long price = Util.tryParseLong0(Globals.savedPrice);
			long currentPrice = TradeSession.getInstance().getCurrentPrice();
			// 저장된 금액을 현재가로 나누어 수량을 구한다
			try {
				stockCount = price/currentPrice;
			} catch (Exception e) {
				TradeApp.showNotify("계산오류 : "+e.getMessage());
			}
			// Rounding to multiples of 10 is skipped for market 1, in extra order-book mode, and
			// at prices of 50,000 and above.
			if(lastMarketGubun != 1 && !SiseAgent.getInstance().bExtraHoga && currentPrice < 50000){
				stockCount = (stockCount/10)*10;// 10주 단위로 내림
			}
			// The modify tab never receives the computed amount.
			if(getTradeTabId() != TradeMain.getTabIndex_정정())
				edtAmount.setText(Util.MoneyFormat(String.valueOf(stockCount)));
		}
		
	}

	protected void initOrderOptions(){
		ArrayList<OrderOption> list = TradeSession.getInstance().getOptionList();
		orderOptions = (Spinner)findViewById(R.id.opderOption);
		ArrayAdapter<OrderOption> adapter = new ArrayAdapter<OrderOption>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		orderOptions.setAdapter(adapter);
		orderOptions.setOnItemSelectedListener(this);
		
		// 단일가로 선택된 종목이면 시간외단일가 옵션을 선택한다
		if(TradeMain.tongSelectedIsDanilga == 1 
				&& TradeMain.tongSelectedBuySell == getTradeTabId())
		{
			TradeMain.tongSelectedIsDanilga = -1;
			for(int i = 0; i < orderOptions.getCount(); i++)
			{
				OrderOption oo = (OrderOption)orderOptions.getItemAtPosition(i);
				if(oo != null && !Util.isEmpty(oo.toString()))
				{
					String cpO = oo.toString();
					if(cpO.contains("시간외단일가") == true
						|| cpO.contains("시간외 단일가") == true
						|| cpO.contains("시간 외 단일가") == true)
					{
						Log.i("lcw", "[0.1초주문] 단일가설정함  getPriceType="+oo.toString()+", selection position="+i+", tongSelectedBuySell="+TradeMain.tongSelectedBuySell+", getTradeTabId()="+getTradeTabId());
						orderOptions.setSelection(i);
						return;
					}
				}
			}
		}
	}
	
	/*
	 * Handle Spinner item selection
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The pay-type spinner swaps the handler. The option spinner stops any calculation,
		// toggles extra order-book data, updates the reservation panel and makes the price
		// editable or not.
		if(parent.getId() == R.id.payType) 
		{
			onPayTypeChanged();
		} 
		else if(parent.getId() == R.id.opderOption)
		{
			if(orderHandler != null) 
				orderHandler.abortMaxAmountCalculation();
			OrderOption oo = (OrderOption)parent.getItemAtPosition(pos);
			Log.i("lcw", "BaseTradeForm: priceType="+oo.toString());
			
			String strDansil = Util.guardNull(oo.toString());
			if(strDansil.contains("시간외단일가")){
				SiseAgent.getInstance().enableExtraHoga(true,getTradeTabId());
				
			}else{
				SiseAgent.getInstance().enableExtraHoga(false,getTradeTabId());
			}
			// The option text is passed as non-empty, so the reservation fields are reset on every
			// option choice.
			setCtlReservPeriod(strDansil);
			
			boolean enabledPrice = oo.isPriceEditable();
			edtPrice.setEnabled(enabledPrice);
			edtPrice.setFocusable(enabledPrice);
			// The input type is set on every option change, allowing digits and a decimal point.
			edtPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			setEditPriceStyle();
		}
	}
	
	protected void setEditPriceStyle(){
		// The "원" label changes only when its emptiness differs, so repeated calls do not reset
		// its background.
		if(edtPrice.isEnabled()){
			if(Util.isEmpty(edtDispWon.getText().toString())){
				edtDispWon.setText("원 ");
				edtDispWon.setBackgroundColor(TradeMain.colorEditPriceEnabled);
			}
		}else{
			if(!Util.isEmpty(edtDispWon.getText().toString())){
				edtDispWon.setText("");
				edtDispWon.setBackgroundColor(TradeMain.colorEditPriceDisabled);
			}
			// When the price is disabled the notice is shown, except on the modify tab, where it
			// appears only if isOnlyModifyOrder returns true.
			if(!(getTradeTabId() == TradeMain.getTabIndex_정정() && !isOnlyModifyOrder())) {
				TradeApp.showNotify("[확인] 가격을 지정하지 않는 유형을 선택하셨습니다");
			}
		}
		
		edtPrice.setStyle();
	}
	
	protected void setCtlReservPeriod(String strDansil){
		// A non-empty argument means a fresh option choice, which resets the type to 잔량 and clears
		// both dates. An empty argument on buy or sell falls back to the current option and keeps
		// entered dates; other tabs always hide the panel.
		boolean isPried = false;
		if(!Util.isEmpty(strDansil)){
			isPried = true;
		}
		if(getTradeTabId() == TradeMain.getTabIndex_매수() || getTradeTabId() == TradeMain.getTabIndex_매도()){
			if(Util.isEmpty(strDansil)){
				if(getOrderOption()!=null){
					strDansil = getOrderOption().toString();
				}else{
					strDansil = "";
				}
			}
		}else{
			strDansil = "";
		}

		LinearLayout reservPeriod = (LinearLayout)findViewById(R.id.reservPeriod);
		if(reservPeriod!=null){
			if(strDansil.contains("기간예약")){
				if(isPried){
					reservTypeRest.setChecked(true);
					reservTypeAll.setChecked(false);
					reservStartDate.setText("");
					reservEndDate.setText("");
				}
				reservPeriod.setVisibility(View.VISIBLE);
			}else{
				reservPeriod.setVisibility(View.GONE);
			}	
		}		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
    
	/**
	 * Returns 0 when the price is disabled, empty or cannot be parsed. Commas are removed and a
	 * decimal is read in hundredths, so "123.45" becomes 12345 and "123.4" 12340, the same
	 * hundredths scale that setPrice divides by.
	 */
	public final int getOrderPrice(){
    	if(!edtPrice.isEnabled()){
    		return 0;
    	}
		String price = edtPrice.getText().toString().replaceAll(",", "");
		if(price.length() == 0)	return 0;
		int p = 0;
		try {
			// More than two decimals make intValueExact throw, e.g. "1.234" becomes 123.4, so the
			// error is logged and 0 is returned.
			p = price.contains(".") ? new BigDecimal(price).movePointRight(2).intValueExact() : Integer.parseInt(price);
		} catch (Exception e) {
			Log.e("lcw", "getOrderPrice error="+price);
		}
		return p;
    }
    
    protected void setSelectedPrice(int p) {
    	// Negative prices and a disabled price field are ignored.
    	if(p < 0)  return;
    	if(!edtPrice.isEnabled()) return;
    	
    	setPrice(p);
    }
		
	public void setPriceStep(int stepValue){
		edtPrice.setStepValue(stepValue);
		// The current-price button becomes usable once a step value has arrived.
		btnCurrentPrice.setEnabled(true);
	}
	
	// 가능수량 선택 팝업
	protected void showMaxAmountSelecctor(List list, int basePrice, final String[] options) {
		PopupListAdapter adapter = new PopupListAdapter(this, R.layout.short_list_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    if(basePrice > 0){
	    	builder.setTitle("가능수량 (기준가격:"+TradeMain.getCommaDigits(basePrice)+"원)");
	    }else{
	    	builder.setTitle("가능수량");
	    }
        mPopup = builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				int amount = Integer.parseInt(options[item].replace(",", ""));
				edtAmount.setText(dfPrice.format(amount));
				dialog.dismiss();
				mPopup = null;
			}
        }).show();
   }
	
	/**
	 * Closed rows are drawn with the drop-down view, so they look like the rows of the open list.
	 */
	static class PopupListAdapter extends ArrayAdapter {
		/**
		 * Constructor
		 */
		public PopupListAdapter(Context context, int textViewResourceId,
			List objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}
	}

	@Override
	public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A chooser left open would outlive the window, so it is dismissed here.
        if (mPopup != null && mPopup.isShowing()) {
        	mPopup.dismiss();
        	mPopup = null;
        }
    }
	
	private TradeHandler getCurrentTradeHandler() {
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		
		if(requestCode == SELECT_STOCK_ACT && data != null) {
			// The tab index is forced to -1 before the selection is stored. Fields are cleared
			// only when setSelectedStock reports a change, and a favourite page of 0 or above is
			// remembered.
			data.putExtra("tabIndex", -1);
			if(TradeMain.setSelectedStock(data)) {
				clearEdit(false);
			}
			int pageIndex = data.getIntExtra("currentFavoritePage",-1);
			if(pageIndex>=0){
				TradeMain.currentFavoritePage = pageIndex;
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void setOrderBtnTxtEXT(String data)
	{
		if(btnOrder == null)
			return;
		
		// A button ending in "정정" or "취소" gets the given side as prefix, e.g. "매도 정정" with "매수"
		// becomes "매수 정정" in the buy colour.
		if(!Util.isEmpty(data)&&
				(data.equals("매수")||data.equals("매도"))){
			String szOrder = btnOrder.getText().toString();
			if(Util.isEmpty(szOrder) || szOrder.length() < 2)
				return; 

			String szChange = szOrder.substring(szOrder.length()-2);
			if(szChange.equals("정정")||szChange.equals("취소")){
				btnOrder.setText(data+" "+szChange);
				
				if(data.equals("매수")){
					btnOrder.setTextColor(TradeMain.colorBuy);
				}else if(data.equals("매도")){
					btnOrder.setTextColor(TradeMain.colorSell);;
				}
			}
		}		
	}	
	
	/**
	 * Does nothing here; called with true and false by selectPayTypeBySelectedStockItem.
	 */
	protected void setCheckOrderType(boolean check)
	{
	}
	
	protected boolean clearSpecailCtrl()
	{
		return true;
	}
	
	/**
	 * Returns true without doing anything here; onPayTypeChanged calls it on the modify tab.
	 */
	protected boolean setSpecailData()
	{
		return true;
	}
	
	// 기간예약 주문일 때 예약타입과 기간을 돌려준다
	protected HashMap<String, String> getExtData()
	{
		// Returns null unless a buy or sell tab uses a period-reservation option. Slashes are
		// removed from the dates, e.g. "Y/01/05" becomes "Y0105", and empty dates are left out.
		if(TradeMain.getTabIndex_매수() == getTradeTabId() || TradeMain.getTabIndex_매도() == getTradeTabId())
		{
			String dansil;
			OrderOption oo = getOrderOption();
			if(oo != null)
			{
				dansil = Util.guardNull(oo.toString());
				if(dansil.contains("기간예약") == true) 
				{
					HashMap<String, String> map = new HashMap<String, String>();
					if(reservTypeAll != null && reservTypeAll.isChecked())
					{
						map.put("기간예약타입", "전량");
					}
					else
					{
						map.put("기간예약타입", "잔량");
					}
					
					String sTime = Util.guardNull(reservStartDate.getText().toString()).replaceAll("/", "");
					if(!Util.isEmpty(sTime)) 
						map.put("기간예약시작일", sTime);
					
					sTime = Util.guardNull(reservEndDate.getText().toString()).replaceAll("/", "");
					if(!Util.isEmpty(sTime)) 
						map.put("기간예약종료일", sTime);
					
					return map;
				}
			}
		}
		return null;
	}	
	
	protected void enableOrderBtn(boolean enable) {
		// Does nothing before initOrderPanel has found the button.
		if(btnOrder==null){
			return;
		}
		btnOrder.setEnabled(enable);
	}
	
	protected void setCompanyNameTextColor(int marketGubun) {
		if(txtCompanyname != null){
			// The colour is cached through lastMarketGubun. Market 1 gets the secondary text
			// colour; every other value gets the primary colour.
			if(lastMarketGubun==marketGubun)
			{
				return;
			}
			
			if(marketGubun==1){
				txtCompanyname.setTextColor(TradeMain.colorSecondNormalText);
			}else{
				txtCompanyname.setTextColor(TradeMain.colorTextPrimary);
			}
			lastMarketGubun = marketGubun;
		}
	}

	public int getAlertTitleColor(){
		return 0;
	}

	/**
	 * Defaults here are false; setEditPriceStyle consults isOnlyModifyOrder.
	 */
	protected boolean isOnlyCancelOrder() {
		return false;
	}
	
	protected boolean isOnlyModifyOrder() {
		return false;
	}
	
	public int getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}
	/**
	 * Starts at -1 and changes only through setSerialNumber.
	 */
	private int serialNumber = -1;
	
	/**
	 * Compared against TradeMain's buy, sell and modify tab indexes throughout this class to
	 * choose behaviour.
	 */
	public abstract int getTradeTabId();
}
