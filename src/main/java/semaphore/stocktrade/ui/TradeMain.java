/*
 * Runs the trading screen as a tab activity with four tabs (MaesuForm, MaedoForm, JungjungForm and
 * SearchChoiceForm) and keeps process-wide static state that those forms and other screens read
 * and write: the selected stock, the selected hoga, tab order and up/down colours. Callers set the
 * stock and the target tab through setSelectedStock(Intent), selectStockData or setNewTabIndex,
 * and onResume then switches to that tab and records it in aliveTabIndex. Each tab change updates
 * TAB_NAME, may clear tongSelectedHoga and, unless the program caused the change, clears the order
 * type on the selected StockData. Static helpers format numbers, split up/down colour keys out of
 * server maps and pick sign, VI and limit-step colours.
 */
package semaphore.stocktrade.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

public class TradeMain extends TabActivity {

	/**
	 * These start far below zero, so the tongSelectedHoga > 0 check in onCreate fails until a
	 * caller stores a real hoga; a switch between tabs sets it to -1.
	 */
	public static int tongSelectedHoga = -99999999;
	public static int tongSelectedIsDanilga = -99999999;
	public static int tongSelectedStockCode = -99999999;	
	/**
	 * onCreate uses this as the starting tab when a hoga is selected, so it must hold a valid tab
	 * position.
	 */
	public static int tongSelectedBuySell = 0;
	
	public static final String PRICETYPE_DANILGA = "시간외단일가";
	
	public static final String TAG_SHOWUPDOWNCOLOR = "KeyShowUDColor";
	public static final String SIGN_UP = "UP";
	public static final String SIGN_DOWN = "DOWN";
	public static final String SIGN_EVEN = "EVEN";
	
	
	/**
	 * Pads to six digits, for example 660 becomes "000660"; these formatters are shared by every
	 * caller and, as java.text formats, are not synchronized.
	 */
	public static final DecimalFormat dfZeroFill = new DecimalFormat("000000");
	/**
	 * dfPrice keeps at most two fraction digits and drops trailing zeros: 1234567 gives
	 * "1,234,567" and 0.5 gives ".5". dfRate always shows two decimals and a leading zero, so 0.5
	 * gives "0.50".
	 */
	public static final DecimalFormat dfPrice = new DecimalFormat("#,###.##");
	public static final DecimalFormat dfRate = new DecimalFormat("#,##0.00");
	public static final DecimalFormat dfDecimal6 = new DecimalFormat("#,###.######");
	public static final SimpleDateFormat dfDate = new SimpleDateFormat("yy/MM/dd");
	
	
	// 다른 시세화면에서 이동시 적용될 UpDown 색상들
	public static int colorDown = 0xff7070ff;
	/**
	 * Unlike the constants below, colorUp and colorDown can be replaced by
	 * setSelectedStock(Intent) with the colorUp and colorDown extras.
	 */
	public static int colorUp = 0xffff5050;
	public static int colorEven = 0xfff4f4f4;
	public static int colorNone = 0xffaaaaaa;
	public static int colorBuy = 0xff8e1616;
	public static int colorSell = 0xff131366;
	public static int colorTextPrimary = 0xfff4f4f4;
	public static int colorSecondNormalText = 0xff60da4b;
	
	public static final int colorCurrentPrice = 0xffeb65c4;
	public static final int colorEstimatedPrice = 0xff808000;
	public static final int colorPriceChanged = 0xc0ffff00;
	/**
	 * This is an alias, so it always equals colorEstimatedPrice.
	 */
	public static final int colorHighlight = colorEstimatedPrice;
	public static final int colorEditPriceDisabled = 0xaa999999;
	public static final int colorEditPriceEnabled = 0xffffffaa;	
	
	public static final int colorIlbongCenter = 0xfff4f4f4;
	
	/**
	 * A colour int of 0 has zero alpha, so it draws nothing and leaves the background transparent.
	 */
	public static final int colorNormalBackground = 0;
	public static final int colorTransText = 0x00ffffff;
	
	public static final int colorWhite = 0xffffffff;
	public static final int colorLightGray = 0xffcccccc;
	public static final int colorDarkGray = 0xff333333;
	
	public static final int colorBlack = 0xff000000;

	public static final int colorError = 0xff9f2c2c;
	public static final int colorWarn = 0xffc87422;
	public static final int colorErrorDark = 0xff772121;
	public static final int colorWarnDark = 0xff714213;
	
	public static final int colorGray = 0xff666666;
	public static final int colorMA5 = 0xffdb1bb4;
	public static final int colorMA20 = 0xffefae00;
	public static final int colorMA60 = 0xff0c9b3a;
	
	
	/**
	 * These are separate bits that setExFlags tests, so both can be set at once (0xC0).
	 */
	public static int EX_FLAG_SVI = 0x80;
	public static int EX_FLAG_DVI = 0x40;
	/**
	 * setNewTabIndex sets this flag, and onTabChanged reads it once and clears it.
	 */
	private static boolean bProgIndexChange;
	
	// tab 목록의 index에 해당하는 tab에서 구분함
	private static int tabRealIndex_매수 = 0;
	/**
	 * setUserTabIndex swaps these two values, and onCreate adds the tabs in that order, so the
	 * swap has to happen before the activity is created.
	 */
	private static int tabRealIndex_매도 = 1;
	public static final int TAB_FIXIDX_매수 = 0;  // 실제로는 usertabindex를 구해서 사용
	public static final int TAB_FIXIDX_매도 = 1;
	/**
	 * The 정정 and 조회 tabs are always added third and fourth, so their positions stay fixed whatever
	 * order the first two have.
	 */
	public static final int TAB_FIXIDX_정정 = 2;
	public static final int TAB_FIXIDX_조회 = 3;
	
	public static String TAB_NAME ="";
	
	Bundle savedInstanceState;

	private TabHost tabHost;
	private static StockData selectedStockData;
	/**
	 * This is the pending tab for onResume, and -1 means none. As a static int it starts at 0, so
	 * the first resume selects position 0 unless a caller has set it.
	 */
	private static int initialTabIndex;
	private static String stockNo = "000660";
	private static String companyName = "하이닉스";
	private static boolean possloan;
	public static int NO_PAGE = -1;
	public static int currentFavoritePage;
	
	public static String orderType = "orderType";
	
	/**
	 * Only onResume sets this to a tab; onCreate and onDestroy reset it to -1, which means no tab
	 * has been selected yet.
	 */
	private static int aliveTabIndex = -1;
	
	static public int getTabIndex_매수()
	{
		return tabRealIndex_매수; 
	}
	public static int getTabIndex_매도()
	{
		return tabRealIndex_매도;
	}
	
	public static int getTabIndex_정정()
	{
		return TAB_FIXIDX_정정;
	}
	
	public static int getTabIndex_조회()
	{
		return TAB_FIXIDX_조회;
	} 	
		
	/**
	 * Builds the tabs in the order set by setUserTabIndex and installs the listener first, so the
	 * tab selected while tabs are being added already gets its indicator.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_tab);
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {		
				int tabIndex = -1;
				// Each tab's id is the label passed to addTab, so matching by substring works, for
				// example "정정/취소" matches "정정". An id that matches none leaves tabIndex at -1 and
				// the background unchanged.
				String tabName = Util.guardNull(tabId);
				if (tabName.contains("매수"))				
				{
					tabIndex = getTabIndex_매수();
					changeTabBackground(R.drawable.tab_indicator_masu, R.drawable.tab_underline_theme);
				} else if (tabName.contains("매도")) 
				{
					tabIndex = getTabIndex_매도();
					changeTabBackground(R.drawable.tab_indicator_mado, R.drawable.tab_underline_theme);
				} else if (tabName.contains("정정"))  
				{
					tabIndex = getTabIndex_정정();
					changeTabBackground(R.drawable.tab_indicator_jungjung, R.drawable.tab_underline_theme);
				} else if (tabName.contains("조회")) 
				{
					tabIndex = getTabIndex_조회();
					changeTabBackground(R.drawable.tab_indicator_search, R.drawable.tab_underline_theme);
				}
			
				TAB_NAME = tabName;
				
				// Compares with the tab that onResume last selected. Nothing else updates
				// aliveTabIndex, so any move away from that tab clears the hoga.
				if (tabIndex >= 0 && aliveTabIndex >= 0
				      && tabIndex != aliveTabIndex)
				{
					// 호가버튼을 선택했다가 탭을 이동할 경우 선택상태를 해제한다.
					tongSelectedHoga = -1;
				}
				TradeMain.this.onTabChanged(tabId);
			}
		});

		// The position of each tab must equal what getTabIndex_매수/매도 return. After
		// setUserTabIndex(true), 매수 is 1, so 매도 goes in first at position 0.
		if (getTabIndex_매수() == TAB_FIXIDX_매수)
		{
			addTab("매수", MaesuForm.class, R.drawable.tradebuy);  // 순서 중요
			addTab("매도", MaedoForm.class, R.drawable.tradesell);
		} else
		{
			addTab("매도", MaedoForm.class, R.drawable.tradesell);
			addTab("매수", MaesuForm.class, R.drawable.tradebuy);
		}
		
		addTab("정정/취소", JungjungForm.class, R.drawable.trademodify);
		addTab("조회", SearchChoiceForm.class, R.drawable.tradereport);
		
		// Paints whichever tab is current after the adds, using the indicator that matches the
		// label added at position 0.
		if (getTabIndex_매수() == TAB_FIXIDX_매수)
		{
			changeTabBackground(R.drawable.tab_indicator_masu, R.drawable.tab_underline_theme);
		} else
		{
			changeTabBackground(R.drawable.tab_indicator_mado, R.drawable.tab_underline_theme);
		}
		
		
		// When a hoga was chosen on another screen, the screen opens on the tab stored in
		// tongSelectedBuySell.
		if (tongSelectedHoga > 0) {
			initialTabIndex = tongSelectedBuySell;
		}
		
		
		// This keeps tab events fired before onResume from comparing against an old screen's
		// index.
		aliveTabIndex = -1;

		tabHost.getTabWidget().setDividerDrawable(null);
	}

	@Override
	protected void onResume() {
		Log.i("lcw", "+++TradeMain onResume: initialTabIndex=" + initialTabIndex);
		super.onResume();
		
		// The pending index is used once and then set back to -1, so later resumes keep the tab
		// the user is on.
		if (initialTabIndex >= 0) {
			tabHost.setCurrentTab(initialTabIndex);
			aliveTabIndex = initialTabIndex;
			initialTabIndex = -1;
		}
	}
	
	/**
	 * setUserTabIndex 
	 * @param buymasuDefault - true 이면 매도 탭이 먼저, false 이면 매수 탭이 먼저
	 */
	public static void setUserTabIndex(boolean buymasuDefault)
	{
		// A value of true puts 매도 at position 0 and 매수 at position 1, and false restores the
		// default order.
		if (buymasuDefault)
		{
			tabRealIndex_매수 = 1;
			tabRealIndex_매도 = 0;
		} else
		{
			tabRealIndex_매수 = 0;
			tabRealIndex_매도 = 1;
		}
	}

	/**
	 * Marks the next tab change as coming from the program, so onTabChanged keeps the order type
	 * on the selected StockData.
	 */
	public static void setNewTabIndex(int newInitialTabIndex) {
		initialTabIndex = newInitialTabIndex;
		bProgIndexChange = true; // 사용자의 클릭이 아닌 프로그램에 의한 탭이동임.
	}
	
	
	public static int getAliveTabIndex() {
		return aliveTabIndex;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logout returns result 999 to the caller and finishes. Reconnect asks the session to exit
		// and then ends the whole process.
		if (item.getItemId() == R.id.logout) {
			setResult(999);
			TradeSession.getInstance().doLogout(false);
			Log.d("lcw", "TradeMain, onOptionsItemSelected, finish()");
			finish();
			return true;
		} else if (item.getItemId() == R.id.reconnect) {
			TradeSession.getInstance().doExitProgram();
			System.runFinalization();
			System.exit(0);
			return true;
		} else if (item.getItemId() == R.id.sendLog) {
			TradeApp.sendLogFile(TradeMain.this.getClass().getName());
			return true;
		} else if (item.getItemId() == R.id.settings) {
			Intent intent = new Intent(this, Preferences.class);
			startActivityForResult(intent, 0);
			return true;
		}
		return false;
	}

	public void onBackPressed() {
		Log.d("lcw", "TradeMain, onBackPressed, finish()");
		finish();
	}

	/**
	 * The label is used both as the tab tag, which the change listener matches, and as the
	 * indicator text.
	 */
	private void addTab(String label, Class<?> activityClass, int drawableId) {
		TabHost.TabSpec spec = tabHost.newTabSpec(label);
		View tabIndicator = createTabView(tabHost.getContext(), label, drawableId);
		spec.setIndicator(tabIndicator);
		Intent tradeIntent = new Intent(this, activityClass);
		spec.setContent(tradeIntent);
		tabHost.addTab(spec);
	}
	
	/**
	 * Inflates tabs_bg with no parent and sets only its text.
	 */
	private static View createTabView(final Context context, String name, int drawableId) 
	{
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(name);
        return view;
	}
	
	  
	public void onDestroy() {
		super.onDestroy();
		Log.i("lcw", "+++TradeMain-onDestroy  aliveTabIndex = " + aliveTabIndex);
		aliveTabIndex = -1;
	}

	/**
	 * These delegate to the shared formatters above, so every screen shows numbers the same way.
	 */
	public static String getCommaDigits(long price) {

		return dfPrice.format(price);
	}
	
	public static String getCommaDigits(double price) {

		return dfPrice.format(price);
	}

	public static String getPercentileDigits(double price) {

		return dfRate.format(price);
	}

	public static String getDecimal6Digits(double price) {

		return dfDecimal6.format(price);
	}
	

	/**
	 * A null argument clears only selectedStockData and keeps the last stockNo and companyName.
	 * Otherwise the tab named by tartgetPage is queued as a program move.
	 */
	public static void selectStockData(StockData stockData) {
		if (stockData == null) {
			selectedStockData = null;
			return;
		}

		setNewTabIndex(stockData.tartgetPage);
		selectedStockData = stockData;
		
		// If the number fails Util.isValidStockNo, the StockData is still stored but stockNo,
		// companyName and possloan keep their old values.
		if (selectedStockData != null && Util.isValidStockNo(stockData.getStockNo())) {
			stockNo = selectedStockData.getStockNo();
			companyName = selectedStockData.getCompanyName();
			checkPossLoanJongmok();
		}
	}

	public static StockData getSelectedStockData() {
		return selectedStockData;
	}

	public static String getSelectedStockNo() {
		return stockNo;
	}

	public static String getSelectedCompanyName() {
		return companyName;
	}

	/**
	 * Clears selectedStockData so getSelectedStockData does not return an object for a different
	 * stock than stockNo.
	 */
	public static void setSelectedStock(String stockNo, String companyName) {
		TradeMain.stockNo = Util.makeSimpleStockCode(stockNo);
		TradeMain.companyName = companyName;
		selectedStockData = null;
		checkPossLoanJongmok();
	}

	/**
	 * Always overwrites initialTabIndex, with -1 when the extra is missing, so onResume then keeps
	 * the current tab. Returns true only for a stockCode above 0 with a non-null companyName; for
	 * example, 660 with a name is converted by StockCodeMng and selected.
	 */
	public static boolean setSelectedStock(Intent it) {
		initialTabIndex = it.getIntExtra("tabIndex", -1);
		
		int intstockCode = it.getIntExtra("stockCode", -1);
		String strCompanyName = it.getStringExtra("companyName");
		int tmpFavoritePage = it.getIntExtra("currentFavoritePage", -1);
		int newUp = it.getIntExtra("colorUp", -1);
		if (newUp != -1)
			colorUp = newUp;

		int newDown = it.getIntExtra("colorDown", -1);

		if (newDown != -1)
			colorDown = newDown;
		
		if (tmpFavoritePage >= 0)
		{
			currentFavoritePage = tmpFavoritePage;
		}
		
		boolean ok = intstockCode > 0 && strCompanyName != null;

		if (ok) {
			if (ok) {
				setSelectedStock(StockCodeMng.convertStrStockCode(intstockCode), 
						         strCompanyName);
			}
		}
		
		return ok;
	}

	public void onTabChanged(String tabId) {
		Log.d("lcw", "onTabChanged=" + tabId);
		
		this.TAB_NAME = tabId;
		
		// A tab the user clicks clears any order type left on the stock, while a tab the program
		// switched to keeps it. The flag is reset after every event.
		if (!bProgIndexChange) {
			StockData stockData = TradeMain.getSelectedStockData();
			if (stockData != null) {
				stockData.setValue(orderType, null);
			}
		}
		bProgIndexChange = false;
	}

	public static boolean getPossLoan() {
		return possloan;
	}

	public static void checkPossLoanJongmok() {
		// When TradeApp.checkPossLoan() is false, possloan keeps its previous value.
		if (!TradeApp.checkPossLoan())
			return;

		possloan = isLoanJongmok(stockNo);
	}

	static boolean isLoanJongmok(String stockNo) {
		return false;
	}

	/**
	 * filterItems : 서버에서 받은 상승/하락 코드정보를 item 에서 빼주고, ud 에 넣는다. 
	 */
	public static HashMap filterItems(HashMap items, HashMap<String, String> ud) 
	{
		String fk;
		String sv;
		// A null or empty map is returned as is, not copied. Otherwise a new map comes back and ud
		// is filled in place. For example, {"price":"1,000","priceKeyShowUDColor":"UP"} gives
		// {"price":"1,000"} and adds "price"→"UP" to ud, while empty colour values are dropped.
		if (items == null || items.size() <= 0) return items;
		HashMap newItems = new HashMap();
		
		try {
			for (Iterator itr = items.keySet().iterator(); itr.hasNext();)
			{
				// 서버에서 받은 값의 키가 KeyShowUDColor 로 끝나는 값은 ud 에 넣는다 (색상구분)
				fk = (String)itr.next();
				sv = (String)items.get(fk);
				if (!fk.endsWith(TAG_SHOWUPDOWNCOLOR))
				{
					newItems.put(fk, sv);
				} else
				{
					if (!Util.isEmpty(sv))
					{
						// KeyShowUDColor 를 뗀 값의 key 값을 추출하여 ud 에 넣는다.
						ud.put(fk.replace(TAG_SHOWUPDOWNCOLOR,  "") ,sv);
					}
				}
			}
		} catch (Exception e)
		{
			Log.e("lcw", "Exception! filterItems()");
		}
		
		return newItems;
	}
	
	/**
	 * getSignColor함수 : 값이 + 이면 UP, - 이면 "DOWN", 0 이면 "EVEN", 0보다 작으면 "DOWN" 을 리턴
	 * UD정보가 따로 안내려오는 코드에서 해당 필드값으로 UD판단하여 색상구분할 때 사용함
	 */
	public static String getSignColor(String sValue)
	{
		// These locals shadow the class constants with the same text.
		final String SIGN_DOWN = "DOWN";
		final String SIGN_UP = "UP";
		final String SIGN_EVEN = "EVEN";
		String ret = SIGN_EVEN;
		if (sValue != null && sValue.length() > 0)
		{
			try
			{
				// Strips formatting before parsing. For example, "-1,200" becomes "-1200", which
				// gives DOWN, and "+3.5%" fails the int parse and falls to Double, which gives UP.
				sValue = sValue.replace(",", "").replace("%", "").replace(" ", "").replace("\\.", "");
				
				if (sValue.length() <= 0) return ret;
				
				boolean overflow = false;
				try {
					int nValue = Integer.parseInt(sValue);
					if (nValue > 0)
					{
						ret = SIGN_UP;
					} else if (nValue < 0)
					{
						ret = SIGN_DOWN;
					}
				} catch (Exception e)
				{
					overflow = true;
				}
				// The Double path handles decimals and values outside int range. Text that neither
				// parser accepts leaves EVEN through the outer catch.
				if (overflow)
				{
					double nValue = Double.parseDouble(sValue);
					if (nValue > 0)
					{
						ret = SIGN_UP;
					} else if (nValue < 0)
					{
						ret = SIGN_DOWN;
					}					
				}
			} catch (Exception e)
			{
			}
			
		}
		return ret;
	}
	
	public static void setExFlags(TextView etPrice, int exflags) 
	{
		if (etPrice == null) return;
		
		final int VISIBLE = 1;
		final int INVISIBLE = 0;
		
		// The update is skipped only when the flags are 0 and the view is already not VISIBLE.
		int wantVis = exflags != 0 ? VISIBLE : INVISIBLE;
		int currentVis = etPrice.getVisibility() == View.VISIBLE ? VISIBLE : INVISIBLE;
		if (wantVis != INVISIBLE || wantVis != currentVis) {
			if (wantVis == INVISIBLE) {
				etPrice.setVisibility(View.GONE);
			} else {
				// 0xC0 selects vibg_both and 0x80 selects vibg_static. 0x40 or any other non-zero
				// value selects vibg_dynamic.
				if (Util.isSettedFlag(exflags, EX_FLAG_SVI) 
					  && Util.isSettedFlag(exflags, EX_FLAG_DVI)) {
					etPrice.setBackgroundResource(R.drawable.vibg_both);
				} else if (Util.isSettedFlag(exflags, EX_FLAG_SVI)) {
					etPrice.setBackgroundResource(R.drawable.vibg_static);
				} else {
					etPrice.setBackgroundResource(R.drawable.vibg_dynamic);
				}
				etPrice.setVisibility(View.VISIBLE);
			}
			etPrice.invalidate();
		}
	}
	
	/**
	 * The current tab gets drawableId and every other tab gets tab_underline_theme, so this must
	 * run after the current tab has changed.
	 */
	void changeTabBackground(int drawableId, int underlineDrawableId)
	{
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); ++i)
		{
			if (i == tabHost.getCurrentTab())
				 tabHost.getTabWidget().getChildAt(i).setBackgroundResource(drawableId);
			else
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_underline_theme);
		}
	}

	
	/**
	 * getPriceLimitStepColor() 상하한 레벨에 맞는 색상을 리턴
	 */
	public static int getPriceLimitStepColor(int upDownStep) {
		// Step 2 maps to the dark warning colour and step 3 to the dark error colour, while any
		// other value, including 0 and 1, gives the transparent background.
		switch (upDownStep)
		{
		case 2:
			return colorWarnDark;
		case 3:
			return colorErrorDark;
		case 0:
		case 1:
			return colorNormalBackground;
		}
		return colorNormalBackground;
	}
}
