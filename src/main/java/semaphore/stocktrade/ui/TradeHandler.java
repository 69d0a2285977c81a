/*
 * Validates a stock order typed into a trade form, runs an optional order-error check, shows an
 * order confirmation dialog, and hands the order to the trade session. Subclasses implement
 * processOrder, and the chained setters name the StockData fields that supply the maximum amount,
 * price type and credit date for the selected stock. The form is stored in the public field form
 * by initForm or initOrderPanel, and the confirm listener later reads it back through
 * args.tradeHandler. For cash or credit buy orders, a background task fetches the stock's risk
 * flags and shows an alert while the confirmation is open.
 */
package semaphore.stocktrade.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.OrderOption;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.core.WarningChecker;
import semaphore.stocktrade.util.Util;

/**
 * Handler for one order type. The field-name setters configure optional features; a null field
 * name makes the matching getter return null.
 */
public abstract class TradeHandler { 
	
	/**
	 * One intent object is reused for every picker launch, so selectStockForOrder overwrites its
	 * extras each time.
	 */
	private Intent stockPicker;
	private OrderType orderType;
	/**
	 * Set only by the three-argument constructor. It is sent in place of orderType for trade code
	 * 4030 when the form has no serial number.
	 */
	private OrderType orderType2;
	
	private String amountFieldName;
    private String priceTypeFieldName;
    private String creditDateFieldName;
    private String extraFilterFieldName = null;
    private String extraFilterString = null;
    /**
     * Written by _sendOrderRequest just before the risk task starts, then read by that task on its
     * background thread.
     */
    private String riskStockCode = "";
    
    // processOrder 함수 호출 시 주문폼을 기억해 두고 있다가, 주문전송에 사용.
    public BaseTradeForm form;
	
	TradeHandler(Intent stockPicker, OrderType orderType) {
		this.stockPicker = stockPicker;
		this.orderType = orderType;
	}
	
	TradeHandler(Intent stockPicker, OrderType orderType, OrderType orderType2) {
		this.stockPicker = stockPicker;
		this.orderType = orderType;
		this.orderType2 = orderType2;
	}
	
	/**
	 * Each setter returns this so configuration calls can be chained.
	 */
	public TradeHandler setAmountFieldName(String fieldName) {
		amountFieldName = fieldName;
		return this;
	}
	
	public TradeHandler setPriceTypeFieldName(String fieldName) {
		priceTypeFieldName = fieldName;
		return this;
	}
	
	public TradeHandler setCreditDateFieldName(String fieldName) {
		creditDateFieldName = fieldName;
		return this;
	}
	
	public TradeHandler setExtraFilter(String extraFilterFieldName, String extraFilterString) {
		this.extraFilterFieldName = extraFilterFieldName;
		this.extraFilterString = extraFilterString;
		return this;
	}
	
	public abstract void processOrder(BaseTradeForm form);

	@Override
	public String toString() {
		// The label doubles as the text that _sendOrderRequest compares against "현금매수" and "신용매수"
		// to decide whether to start the risk lookup.
		return orderType.getLabel();
	}

	public Intent getStockPicker() {
		return stockPicker;
	}
	
	public void selectStock(final BaseTradeForm form) {
		// After the user confirms, the picker is opened with the form itself as the launching
		// activity.
		TradeApp.showConfirm("보유 주식 선택", "보유 주식을 선택하십시오.", new TradeApp.ConfirmListener() {
			@Override
			public synchronized void onClick(DialogInterface dialog, int which) {
				selectStockForOrder(form);
			}
		});
	}

	public void selectStockForOrder(Activity activity) {
		stockPicker.putExtra("showDetailOnClick", false);
		stockPicker.putExtra("fromOrderTab", true);
		stockPicker.putExtra("extraFilterFieldName", extraFilterFieldName);
		stockPicker.putExtra("extraFilterString", extraFilterString);
		// The session records the intent before launch; the result comes back to the activity
		// under request code SELECT_STOCK_ACT.
		TradeSession.getInstance().setCurrentSearchIntent(stockPicker);
		activity.startActivityForResult(stockPicker, BaseTradeForm.SELECT_STOCK_ACT);
	}

	public OrderType getOrderType() {
		return orderType;
	}
	
	public OrderType getOrderType2() {
		return orderType2;
	}

	/**
	 * Reads the amount field as an int, passing 0 as the fallback, and formats it with dfPrice, so
	 * the text may contain grouping commas. sendOrderRequest strips those commas when it reads the
	 * amount back.
	 */
	public String getMaxOrderAmount() {
		if (amountFieldName == null) return null;
		StockData stockData = TradeMain.getSelectedStockData();
		if (stockData == null) return null;
		int val = stockData.getIntValue(amountFieldName, 0);
		return TradeMain.dfPrice.format(val);
	}
	
	/**
	 * Returns null when no field is configured, no stock is selected, or the field has no value;
	 * otherwise slashes are removed, so "12/34" becomes "1234".
	 */
	public String getCreditDate() {
		if (creditDateFieldName == null) return null;
		StockData stockData = TradeMain.getSelectedStockData();
		if (stockData == null) return null;
		String creditDate = stockData.getValue(creditDateFieldName);
		if (creditDate == null) return null;
		// '/'제거
		return creditDate.replace("/", "");
	}

	public String getPriceType() {
		if (priceTypeFieldName == null) return null;
		StockData stockData = TradeMain.getSelectedStockData();
		if (stockData == null) return null;
		return stockData.getValue(priceTypeFieldName);
	}
	
	/**
	 * @param form 아래가 정상일때는 NULL이 아니어야 한다. 
	 * 				1. 일반적으로 가능한 주문탭의 주문에 대해 
	 * 				2. 정정주문탭에서 StockData가 NULL이 아닌 정정주문.
	 * @param selectedOrder 정정 주문을 할수 있는경우는 이 값이 NULL이 아닌경우.
	 */
	protected void sendOrderRequest(BaseTradeForm form, StockData selectedOrder) {
		// A form is always required, and a correction-tab order also needs the original order.
		// Either missing only logs and returns.
		if (form == null || (form.getTradeTabId() == TradeMain.getTabIndex_정정() && selectedOrder == null)) {
			Log.e("lcw", "sendOrderRequest : 주문 form is null 또는 정정 주문정보 is null. skip.");
			return;
		}
		
        String orderOptionStr = "";
        
        // 주문수량
		int orderAmount = 0;
		{
			// Commas are removed because the field may hold a formatted maximum, e.g. "1,200"
			// parses to 1200. Empty text leaves the amount at 0, which the check below rejects.
			String amountStr = form.edtAmount.getText().toString().replace(",", "");
			if (amountStr == null || amountStr.length() <= 0) {
				orderAmount = 0;
			} else {
				try {
					orderAmount = Integer.parseInt(amountStr);
				} catch (Exception e) {
					TradeApp.showAlert("주문", "주문수량을 확인해주세요");
					return;
				}
			}
			if (orderAmount <= 0) {
				TradeApp.showAlert("주문", "주문수량을 입력하세요");
				return;
			}
		}
		
		boolean isFloatPrice = false;
		// 주문가격
		int price = 0;
		// A disabled price field skips price parsing, so price stays 0 and no positivity check is
		// made.
		if (form.edtPrice.isEnabled()) {
			isFloatPrice = false;
			String priceStr = form.edtPrice.getText().toString().replaceAll(",", "");
			// A decimal price is sent in hundredths without the point, and isFloatPrice marks it.
			// For example, "12.34" becomes 1234 and "12.3" 1230, and the confirmation shows
			// 1234/100 = 12.34. A price finer than hundredths is refused like unreadable text.
			if (priceStr.contains(".")) {
				isFloatPrice = true;
			}
			try {
				price = isFloatPrice ? new BigDecimal(priceStr).movePointRight(2).intValueExact() : Integer.parseInt(priceStr);
			} catch (Exception e) {
				TradeApp.showAlert("주문", "주문가격을 확인해주세요");
				return;
			}
			// Applies to both whole prices and decimal prices after they are scaled to hundredths.
			if (price <= 0) {
				TradeApp.showAlert("주문", "주문가격을 입력하세요");
				return;
			}
			
		}

		TradeAccount selectedAccount = form.getSelectedAccount();
		
		OrderArgs args = null;
		// A null selectedOrder means a new order built from the form's option; otherwise this is a
		// correction of selectedOrder.
		if (selectedOrder == null) {
			OrderOption orderOption = form.getOrderOption();
			orderOptionStr = (orderOption == null) ? "" : Util.guardNull(orderOption.toString());
			HashMap<String, String> extData = form.getExtData();
			// A period reservation needs extData with at least three entries that reservString can
			// format. The formatted text is appended to orderOptionStr, so it appears in the
			// confirmation price line.
			if (orderOptionStr.contains("기간예약")) {
				if (extData == null || extData.size() < 3) {
					TradeApp.showAlert("기간예약", "예약할 기간을 선택해주세요.");
					return;
				}
				String reserveStr = reservString(extData);
				if (Util.isEmpty(reserveStr)) {
					TradeApp.showAlert("기간예약", "예약할 기간을 선택해주세요.");
					return;
				}
				orderOptionStr += reserveStr;
			}
			// When the form has a date field, its text without slashes is passed as an extra
			// argument.
			if (form.edtDate != null) {
				String date = form.edtDate.getText().toString().replaceAll("/", "");
				args = new OrderArgs(selectedAccount, orderOption, form.getStockCode(), form.getStockName(), orderAmount, price, date, extData);
			} else {
				args = new OrderArgs(selectedAccount, orderOption, form.getStockCode(), form.getStockName(), orderAmount, price, extData);
			}
		} else {
			// A correction passes the original order where a new order passes its option, with no
			// extData.
			args = new OrderArgs(selectedAccount, selectedOrder, form.getStockCode(), form.getStockName(), orderAmount, price, null);
		}

		// 주문오류 체크
		if (WarningChecker.isEnabled() 
				&& (form.getTradeTabId() != TradeMain.getTabIndex_정정() || form.isOnlyModifyOrder())) {
			// The side passed to the check is buy on the buy tab and sell on any other
			// non-correction tab. On the correction tab it comes from the original order's
			// buy/sell field, and selectedOrder is non-null there because of the guard above. The
			// last argument is true when the form has no order option.
			boolean chk =  WarningChecker.check(
					orderAmount, 
					price, 
					form.getTradeTabId() == TradeMain.getTabIndex_매수() ? WarningChecker.T_매수 : (
					form.getTradeTabId() != TradeMain.getTabIndex_정정() ? 
					WarningChecker.T_매도 : (Util.guardNull(selectedOrder.getValue("증권통거래모듈내부매수매도구분")).equals("매수") ? WarningChecker.T_매수 : WarningChecker.T_매도)),
					form.getOrderOption() == null ? true : form.getOrderOption().isPriceEditable()
					);
			// A false result means no warning was raised, and the order goes straight to
			// confirmation.
			if (!chk) {
				_sendOrderRequest(form, args, orderOptionStr, orderAmount, price, isFloatPrice);
			} else {
				TradeApp.slog(WarningChecker.LOGPRE + "주문오류체크 결과. title=", WarningChecker.title + ", msg=" + WarningChecker.msg
						 + ", isForceSuspend()=" + WarningChecker.isForceSuspend() + ", logType=" + WarningChecker.logType);
				// Log type 6 with forced suspension shows the warning with a null listener, so
				// this path never sends the order.
				if (WarningChecker.logType == 6 && WarningChecker.isForceSuspend()) {
					TradeApp.showConfirmCustom(WarningChecker.title, WarningChecker.msg, null, null, WarningChecker.ref, null, true, WarningChecker.logType);
				} else {
					TradeApp.ConfirmListener listener = new TradeApp.ConfirmListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_sendOrderRequest(WarningChecker.Order.form, WarningChecker.Order.orderArgs, WarningChecker.Order.orderOption, 
									WarningChecker.Order.amount, WarningChecker.Order.price, WarningChecker.Order.isFloatPrice);
						}
					};
					// The pending order is stored in WarningChecker.Order before the dialog opens.
					// The listener reads these shared values instead of captured locals, so a
					// later set call replaces what gets sent.
					WarningChecker.Order.set(form, args, orderOptionStr, orderAmount, price, isFloatPrice);
					// Both branches show the same warning and listener; only the button labels
					// differ.
					if (TradeApp.AgentName.equals("hana")) {
						TradeApp.showConfirmCustomAndBtnText(WarningChecker.title, WarningChecker.msg, null, null, WarningChecker.ref, listener, false, WarningChecker.logType, "예", "아니오");		
					} else {
						TradeApp.showConfirmCustom(WarningChecker.title, WarningChecker.msg, null, null, WarningChecker.ref, listener, false, WarningChecker.logType);		
					}
				}
			}
		} else {
			_sendOrderRequest(form, args, orderOptionStr, orderAmount, price, isFloatPrice);
		}

	}

	/**
	 * 주문확인창을 띄우고, 확인 시 주문을 전송한다.
	 * @param isFloatPrice 가격이 소수점 입력(100배 정수)인 경우 true.
	 */
	private void _sendOrderRequest(BaseTradeForm form, final OrderArgs args, String orderOptionStr, int orderAmount, int price, boolean isFloatPrice) {
        // Builds the confirmation text from the arguments and then either sends immediately or
        // waits for the user's confirmation.
        if (form == null || args == null) {
			Log.e("lcw", "_sendOrderRequest : 주문 form is null 또는 args is null. skip.");
        	return;
        }
        // The risk lookup runs in parallel with the confirmation dialog, so its alert can appear
        // while the dialog is open.
        if (toString().equals("현금매수") || toString().equals("신용매수")){
        	// 매수 주문이면 종목의 투자위험 정보를 조회해 알림
        	riskStockCode = String.valueOf(StockCodeMng.convertIntStockCode(form.getStockCode()));
            new getRiskCode().execute();
        }
        String msg;
		
		String orderConfirmQuestion = orderType.getOrderConfirmQuestion();
		String pricetypeStr = orderType.getPriceType();
		
		String priceStr;
		// With no fixed price type, the numeric price is shown followed by the bracketed option
		// text. Otherwise only the order type's price-type text is shown.
		if (pricetypeStr == null) {
			if (isFloatPrice) {
				// A decimal price is stored in hundredths, so 1234 is shown as dfRate of 12.34. A
				// whole price uses dfPrice followed by the won unit.
				priceStr = "\n가격: " + TradeMain.dfRate.format(price/100.0f);	
			} else {
				priceStr = "\n가격: " + TradeMain.dfPrice.format(price) + " 원";
			}
			if (!Util.isEmpty(orderOptionStr)) {
				priceStr += "[" + orderOptionStr + "]";
			}
		} else {
			priceStr = "\n가격: " + pricetypeStr;
		}
		String accountStr = "계좌 " + form.getSelectedAccount().toString();
		msg = "종목: " + form.getStockInfo() + "\n수량: " + TradeMain.dfPrice.format(orderAmount) + " 주";

		String title = "";
		if (!Util.isEmpty(orderType.getLabel())) {
			title = "[" + orderType.getLabel() + "]";
		}
		
		// The listener reaches the form through args.tradeHandler.form, which is the field set by
		// initForm or initOrderPanel, not the parameter.
		args.tradeHandler = this;
		final TradeSession session = TradeSession.getInstance();
		// Trade code 4030 changes both the order type sent by the listener and whether a dialog is
		// shown at all.
		final int trCode = args.tradeHandler.orderType.getTrCode();
		Log.d("kym", "TrCode : "+trCode);
		TradeApp.ConfirmListener listener = new TradeApp.ConfirmListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 일련번호가 없는 대주 주문은 처음 누른 버튼 정보가 아닌 orderType2로 보냄.
				if (trCode == 4030 && args.tradeHandler.form.getSerialNumber() == -1) {
					session.sendOrderRequest(args, getOrderType2());
					// A progress dialog opens after the send, while the serial number is being
					// queried.
					TradeApp.showProgress(null, "대주일련번호 조회 중입니다.", null);
				} else {
					session.sendOrderRequest(args, getOrderType());
				}
			}
		};

		// Only the bracketed label is colored and bolded. With an empty label, title is "" and
		// both spans cover zero characters.
		SpannableStringBuilder spanTitle = new SpannableStringBuilder(title + " 주문확인");
		spanTitle.setSpan(new ForegroundColorSpan(form.getAlertTitleColor()), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableStringBuilder spanPrice = new SpannableStringBuilder(msg + priceStr);
		// The price line runs from the end of msg to the end of the combined text. It is drawn in
		// opaque color 0xFFFFFFAA and bold.
		spanPrice.setSpan(new ForegroundColorSpan(0xFFFFFFAA), msg.length(), msg.length() + priceStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanPrice.setSpan(new StyleSpan(Typeface.BOLD), msg.length(), msg.length() + priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableStringBuilder spanAccount = !Util.isEmpty(accountStr) ? new SpannableStringBuilder(accountStr)  : null;
		SpannableStringBuilder spanOrderConfirmQuestion = !Util.isEmpty(orderConfirmQuestion) ? new SpannableStringBuilder(orderConfirmQuestion)  : null;
		SpannableStringBuilder spanAddMsg = !Util.isEmpty("") ? new SpannableStringBuilder("")  : null;

		// 일련번호가 있는 대주 주문은 확인창 없이 바로 전송
		if (trCode == 4030 && args.tradeHandler.form.getSerialNumber() != -1) { 
			session.sendOrderRequest(args, getOrderType());
		} else {	
			TradeApp.showConfirmCustom(spanTitle, spanAccount, spanPrice, spanOrderConfirmQuestion, spanAddMsg, listener);	
		}		
	}
	
		/**
		 * Requires a type plus start and end dates of at least eight characters each. Characters
		 * 0–4, 4–6 and 6–8 are split by slashes, so "12345678" becomes "1234/56/78". A type
		 * containing "잔량" is labeled 잔량; any other type is labeled 전량.
		 */
		String reservString(HashMap<String,String> data) {
			if (data != null && data.size() > 0) {
				String tstr = Util.guardNull(data.get("기간예약타입"));
				String beg = Util.guardNull(data.get("기간예약시작일"));
				String end = Util.guardNull(data.get("기간예약종료일"));
				if (Util.isEmpty(tstr) || Util.isEmpty(beg) || beg.length() < 8 || Util.isEmpty(end) || end.length() < 8) {
					return "";
				} else {
					tstr = tstr.contains("잔량") ? ", 종류: 잔량" : ", 종류: 전량";
					return tstr + ", 기간: " + beg.substring(0, 4) + "/" + beg.substring(4, 6) + "/" + beg.substring(6, 8)
					+ " ~ " + end.substring(0, 4) + "/" + end.substring(4, 6) + "/" + end.substring(6, 8);
				}
			} else {
				return "";
			}
		}

		/**
		 * 화면 폼 변수 초기화
		 */
		void initForm(BaseTradeForm form) {
			this.form = form;
		}
		
	  /**
	   * 주문패널 초기화
	   */
		void initOrderPanel(BaseTradeForm form) {
	    	// 화면 폼변수 초기화
			this.form = form;
	    	
	        // Only forms with a date field get it, set to today's date in BaseTradeForm.dfDate
	        // format.
	        if (form.edtDate != null) {
	        	Date today = Calendar.getInstance().getTime();
	        	form.edtDate.setText(BaseTradeForm.dfDate.format(today));
	        }
		}

	  /**
	   * 주문가능수량 셋팅
	   */
		void maximizeOrderAmount(BaseTradeForm form) {
			// A null result means no amount field is configured or no stock is selected, and the
			// amount field is then left as it is.
			String maxOrderAmountStr = getMaxOrderAmount();
			if (maxOrderAmountStr != null) {
				Log.i("lcw", "TradeHandler: maximizeOrderAmount=" + maxOrderAmountStr);
				form.edtAmount.setText(maxOrderAmountStr);	// 주문가능수량 셋팅
			}
		}

		/**
	   * 주문가능수량 셋팅
	   */
		void setOrderAmount(BaseTradeForm form) {
			// Performs exactly the same steps as maximizeOrderAmount.
			String amtStr = getMaxOrderAmount();
			if (amtStr != null) {
				Log.i("lcw", "TradeHandler: maximizeOrderAmount=" + amtStr);
				form.edtAmount.setText(amtStr);	// 주문가능수량 셋팅
			}
		}

		/**
		 * Returns false in this class; subclasses can override it.
		 */
		boolean abortMaxAmountCalculation() {
			return false;
		}
		
		// 종목 투자위험 정보 조회
		private class getRiskCode extends AsyncTask{
			/**
			 * Set in doInBackground for the risk-flag request.
			 */
			URL url = null;
			
			private String line;
			private String receiveMsg;

			/**
			 * Returns "" for an empty code before connecting. Otherwise it makes one request,
			 * joins all response lines into one string and splits it on commas. Indexes 1 to 6
			 * hold the flags described beside each token.
			 */
			@Override
			protected Object doInBackground(Object[] objects) {
				try{
					StringBuilder urlBuilder = new StringBuilder("https://stockinfo.example/mobilestock/corpinfo/stockcodevent.aspx?code=");
					urlBuilder.append(riskStockCode);

					if(TextUtils.isEmpty(riskStockCode)){ return ""; }

					//URL설정
					url = new URL(semaphore.stocklib.Etc.serviceUrl(urlBuilder.toString()));
					//접속
					HttpURLConnection conn	 =	(HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					// Any response other than 200 is only logged, and no alert is shown.
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
						BufferedReader reader	 =	new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
						StringBuffer buffer		 =	new StringBuffer();
						while((line = reader.readLine())!=null){
							buffer.append(line);
						}
						receiveMsg = buffer.toString();
						Log.i("receiveMsg : ",receiveMsg);
						if(!TextUtils.isEmpty(receiveMsg))
						{
							// A body with fewer than seven fields throws an index exception that
							// lands in the last catch, which only logs.
							String[] token    = receiveMsg.split(",");

							String siseInfo	  = token[0];
							String TradeStop  = token[1]; //거래정지종목 플래그 (Y:거래정지)
							String Management = token[2]; //관리종목 플래그 (Y:관리종목)
							String marketWarn = token[3]; //시장경보코드 (00:해당사항없음, 01:투자주의, 02:투자경고, 03:투자위험)
							String etfYn	  = token[4]; //투자유의종목(ETF, ETN) 플래그 (Y:해당)
							String shortedYn  = token[5]; //단기과열종목 플래그 (0:일반종목, 그 외:단기과열종목)
							String cleanUp	  = token[6]; //정리매매 플래그 (Y:정리매매종목)

							String tradeStopMsg	  = "";
							String managementMsg	  = "";


							if(TradeStop.trim().equals("Y")){
								tradeStopMsg = "거래정지종목";
							}
							if(Management.trim().equals("Y")){
								managementMsg = "관리종목";
							}
							// Codes 00 to 03 map to labels. Any other code is kept as its raw text
							// and appears in the alert as it is.
							if(marketWarn.trim().equals("00")){
								marketWarn = "";
							}else if(marketWarn.trim().equals("01")){
								marketWarn = "시장경보종목(투자주의)";
							}else if(marketWarn.trim().equals("02")){
								marketWarn = "시장경보종목(투자경고)";
							}else if(marketWarn.trim().equals("03")){
								marketWarn = "시장경보종목(투자위험)";
							}
							if(etfYn.trim().equals("Y")){
								etfYn = "투자유의종목(ETF, ETN)";
							}else{
								etfYn = "";
							}
							// Only "0" means an ordinary stock; any other value, blank included,
							// adds the short-term overheating label.
							if(shortedYn.trim().equals("0")){
								shortedYn = "";
							}else{
								shortedYn = "단기과열종목";
							}if(cleanUp.trim().equals("Y")){
								cleanUp = "정리매매종목";
							}else{
								cleanUp = "";
							}
							// Each label is followed by ", ", and the last two characters are cut
							// off when the alert is built. A stock with no flag gets no alert.
							StringBuilder riskMsg = new StringBuilder();
							if(!tradeStopMsg.equals("")){
								riskMsg.append(tradeStopMsg + ", ");
							}
							if(!managementMsg.equals("")){
								riskMsg.append(managementMsg + ", ");
							}

							if(!marketWarn.equals("")){
								riskMsg.append(marketWarn + ", ");
							}
							if(!etfYn.equals("")){
								riskMsg.append(etfYn  + ", ");
							}
							if(!shortedYn.equals("")){
								riskMsg.append(shortedYn + ", ");
							}
							if(!cleanUp.equals("")){
								riskMsg.append(cleanUp +", ");
							}
							// For example, with the trade-stop and management flags set, the alert
							// begins "거래정지종목, 관리종목" once the trailing ", " is removed.
							if(riskMsg.length() > 0)
								TradeApp.showAlert("투자위험고지",riskMsg.toString().substring(0,(riskMsg.toString().length()-2)) +"\n(으)로 지정된 종목입니다. 투자에 유의하시기 바랍니다.");
						}
						reader.close();

					}else{
						Log.i("통신 결과", conn.getResponseCode()+"에러");
					}
				}
				catch(MalformedURLException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}catch(Exception e)
				{
					Log.e("투기과열종목","투기과열종목_ERROR");
				}
				// Returns the raw body, or null when the request failed before a body was read.
				return receiveMsg;
			}
		}
}
