/*
 * Screens a proposed stock order against money-amount and share-quantity thresholds and, when one
 * is crossed, fills the static title, msg, ref and logType outputs for the caller to show.
 * setWarningOrderNoti chooses which of the two tiers, suspend and warning, are active. check first
 * calls adjustBaseData, which may raise the price bases once per process, then reset clears the
 * previous result. The suspend tier is tested before the warning tier, and the first threshold
 * crossed sets the outputs and returns true. All state is static and shared by every caller, and
 * Order keeps one pending order the same way.
 */
package semaphore.stocktrade.core;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.ui.BaseTradeForm;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public final class WarningChecker
{

	public final static int T_매수 = 0;
	public final static int T_매도 = 1;

	/**
	 * The warning tier is used only when bWarningOrderNoti is set and the suspend tier only when
	 * bSuspendOrderNoti is set; when b수량조건해제 is true, check skips the quantity tests in both
	 * tiers.
	 */
	static boolean bWarningOrderNoti = false;
	static boolean bSuspendOrderNoti = false;
	static boolean bForceSuspend = false;		// 실제 주문 거절 여부
	static boolean b수량조건해제 = false;
	
	public static final float WAmountBaseRate = 0.01f;	// 1%
	public static final float SAmountBaseRate = 0.03f;	// 3%
	public static final String StrWAmountBaseRate = "1%";
	public static final String StrSAmountBaseRate = "3%";
	/**
	 * Raised by adjustBaseData, which also rebuilds StrWPriceBase and StrSPriceBase so the
	 * displayed text matches; 1500000000 formats as "15억원".
	 */
	public static long WPriceBase  = 1500000000L;	// 15억원
	public static long SPriceBase  = 3000000000L;	// 30억원
	public static String StrWPriceBase = getStrPriceBase(WPriceBase);
	public static String StrSPriceBase = getStrPriceBase(SPriceBase);
	public static String 계좌소유구분 = "개인";

	/**
	 * Latch set only after a run of adjustBaseData that reaches its end, so early returns leave it
	 * false and a later call tries again.
	 */
	public static boolean checkFinishedAdjustBaseData=false;
	
	//--- OUTPUT ---//
	public static SpannableStringBuilder title;
	public static SpannableStringBuilder msg;
	public static SpannableStringBuilder prompt;
	public static SpannableStringBuilder ref;
	/**
	 * 4 means no threshold crossed, 5 a warning-tier hit and 6 a suspend-tier hit.
	 */
	public static int logType = 4;
	//-----------------------------------

	public static String LOGPRE = "[WarningChecker]";

	public WarningChecker() { }

	public static void setWarningOrderNoti () {
		// Enables both tiers without forcing rejection.
		setWarningOrderNoti(true, true, false);
	}
	
	public static void setWarningOrderNoti (boolean bWarning, boolean bSuspend, boolean bForcing) {
		bWarningOrderNoti = bWarning;
		bSuspendOrderNoti = bSuspend;
		bForceSuspend = bForcing;
		// The three-argument form always switches the quantity tests back on.
		b수량조건해제 = false;
	}
	
	public static void setWarningOrderNoti (boolean bWarning, boolean bSuspend, boolean bForcing, boolean b수량조건해제) {
		bWarningOrderNoti = bWarning;
		bSuspendOrderNoti = bSuspend;
		bForceSuspend = bForcing;
		WarningChecker.b수량조건해제 = b수량조건해제;
	}
	
	public static boolean isEnabled() {
		return bWarningOrderNoti || bSuspendOrderNoti;
	}
	
	public static boolean isForceSuspend() {
		// Forcing only counts while the suspend tier is enabled.
		return bSuspendOrderNoti && bForceSuspend;
	}
	
	public static void reset()
	{
		title = null;
		msg = null;
		prompt = null;
		ref = null;
		logType = 4;
	}
	
	// 접속시각이 기준일 이전이거나 kb 인 경우 기준값 상향
	public static void adjustBaseData() {
		if (checkFinishedAdjustBaseData)
			return;			

		if (TradeApp.dConnTime == null)
			return;
		try {
			Calendar cal = Calendar.getInstance(); 
			cal.clear(); 
			cal.set(2015, 5, 13);				
			Date baseDate = cal.getTime();
			if (baseDate==null)
				return;
			
			// An earlier connection time or a matching agent name raises the bases to 20억원 and
			// 50억원.
			if (TradeApp.dConnTime.compareTo(baseDate) < 0 || TradeApp.AgentName.equals("kb"))
			{
				WPriceBase  = 2000000000L;	// 20억원
				SPriceBase  = 5000000000L;	// 50억원
				
				StrWPriceBase = getStrPriceBase(WPriceBase);
				StrSPriceBase = getStrPriceBase(SPriceBase);
				
				Log.d("lcw", "주문착오 기준값 변경(과거데이터) StrWPriceBase=" + StrWPriceBase + ", StrSPriceBase=" + StrSPriceBase);
			}
		} catch (Exception e) {
			Log.e("lcw", "WarningChecker : setWaringOrderNoti exception!");
			// The latch stays false here, so the next check retries the adjustment.
			return;
		}
		
		checkFinishedAdjustBaseData = true;
	}


	/**
	 * 체크설정에 따른 조건검사
	 * @param orderAmount 주문수량(1주이상)
	 * @param xPrice 가격(주식당)
	 * @param priceType 0: 상한가, 1 : 하한가, 그외 : 현재가
	 * @param bUseXPrice 주어진 가격 사용 여부
	 * @return 경고 메세지 필요여부. 결과 true 일때 메세지를 띄운다.
	 */
	public static boolean check(int orderAmount, int xPrice, int priceType, boolean bUseXPrice)
	{
		adjustBaseData();
		// Clearing the outputs first means a false return leaves title, msg, prompt and ref null.
		reset();

		if (!isEnabled()) {		
			Log.d("lcw", LOGPRE + "체크설정 disable 경고체크 skip");
			return false;
		}

		if (orderAmount <= 0) {
			Log.e("lcw", LOGPRE + "주문수량 오류. 경고체크 skip! amount=" + orderAmount);
			return false;
		}

		long price = 0;
		String orderPriceAt = "";

		// Without a usable given price, the session price is taken by priceType (2, 3 and any
		// other value all fall back to the current price), and the non-empty orderPriceAt marks
		// the total as an estimate.
		if (!bUseXPrice || xPrice <= 0)
		{

			switch (priceType) {
			case 0:
				price = TradeSession.getSanghangPrice();
				orderPriceAt = "(상한가)";
				break;
			case 1:
				price = TradeSession.getHahanPrice();
				orderPriceAt = "(하한가)";
				break;
			case 2 :
			case 3 :
			default:
				price = TradeSession.getCurrentPrice();
				orderPriceAt = "(현재가)";
				break;
			}
		} else
			price = xPrice;

		if (price <= 0) {
			Log.e("lcw", LOGPRE + "주문단가 오류. 경고체크 skip! price=" + price);
			return false;
		}

		// Because price is long, the int amount is widened before multiplying; 100000 won x 50000
		// shares gives 5000000000, which fits.
		long orderPrice = price * orderAmount;	// 주문가격(금액)

		// Only logged: execution continues, the amount tests need orderPrice > 0 and are skipped,
		// and the quantity tests still run.
		if (orderPrice <= 0) {
			Log.e("lcw", LOGPRE + "주문금액 오류 orderPrice=" + orderPrice + ", price=" + price + ", amount=" + orderAmount);
		}

		String orderPriceStr = TradeMain.getCommaDigits(orderPrice)+ "원";
		String orderAmountStr = TradeMain.getCommaDigits(orderAmount)+ "주";
		String strExplainOrderPrice = TradeMain.getCommaDigits(price)+ "원" + orderPriceAt + " x " + orderAmountStr;  
		TradeApp.slog(LOGPRE + "strExplainOrderPrice=", strExplainOrderPrice + ", totalPrice=" + orderPrice);


		String orderPriceMsg = "";

		if (Util.isEmpty(orderPriceAt))
			orderPriceMsg = "※ 주문금액 = " + strExplainOrderPrice;
		else
			orderPriceMsg = "※ 주문금액[추정치] = " + strExplainOrderPrice;

		// 상장수식수 구하기
		int capitalCount = TradeSession.getCapitalStockCount();
		// Also only logged; a non-positive count makes wab and sab non-positive, so the > 0 guards
		// skip the quantity tests.
		if (capitalCount <= 0) {
			Log.e("lcw", LOGPRE + "상장수식수 에러. 상장주식수/발행주식수에 의한 주문제한 체크 skip. capitalCount=" + capitalCount);
		}


		// The product is computed in float and truncated; 1000000 listed shares give wab 10000 and
		// sab 30000.
		long wab = (long)(capitalCount * WAmountBaseRate);	// 1%에 해당하는 수량
		long sab = (long)(capitalCount * SAmountBaseRate);	// 3% 기준 수량
		
		TradeApp.slog(LOGPRE+" wab=", wab+", sab="+sab+", capital="+capitalCount);

		// 주문금액 및 주문제한 조건 체크
		if (bSuspendOrderNoti) {
			// 주문금액 기준 체크
			if (orderPrice > 0 && orderPrice > SPriceBase)
			{
				// This agent gets plain text with no spans and no ref, and bForceSuspend does not
				// change its message.
				if ( TradeApp.AgentName.equals("hana") ) {
					msg = new SpannableStringBuilder("주문금액이 " + StrSPriceBase + "을 초과하는 이상주문입니다.\n\n주문처리하시겠습니까?");
					title = new SpannableStringBuilder("주문착오방지_보류확인(" + 계좌소유구분 + ")" );
				}
				else {
					msg = new SpannableStringBuilder("주문금액["+ orderPriceStr + "]이 " + StrSPriceBase + "을 초과합니다.");
					// Offset 5 skips the five characters of "주문금액[", so the colour and bold cover
					// exactly orderPriceStr.
					msg.setSpan(new ForegroundColorSpan(0xFFFFFFAA), 5, orderPriceStr.length()+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					msg.setSpan(new StyleSpan(Typeface.BOLD), 5, orderPriceStr.length()+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (bForceSuspend) {
						title = new SpannableStringBuilder("보류기준 주문불가");					
						msg.append("\n\n주문금액이 " + StrSPriceBase + " 이하가 되도록 분할주문하십시요.\n" );
					} else {
						title = new SpannableStringBuilder("보류기준 주문확인");
						msg.append("\n\n주문을 진행 하시겠습니까?\n([확인]시 주문확인창 계속)\n" );
					}
					// Bolds the first six characters of the title.
					title.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ref = new SpannableStringBuilder(orderPriceMsg);
					
				}
				logType = 6;
				return true;
			}

			// 주문수량 기준 체크
			if (!b수량조건해제 && sab > 0 && orderAmount > sab) { 
				msg = new SpannableStringBuilder("주문수량["+ orderAmountStr + "]이 발행주식수 3%를 초과합니다.");
				if (bForceSuspend) {
					title = new SpannableStringBuilder("보류기준 주문불가");				
					msg.append("\n\n주문수량이 상장주식 3%[" + TradeMain.getCommaDigits(sab) + "주]이하가 되도록 분할주문하십시요.\n" );
				} else {
					title = new SpannableStringBuilder("보류기준 주문확인");
					msg.append("\n\n주문을 진행 하시겠습니까?\n([확인]시 주문확인창 계속)\n" );
				}
				title.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				logType = 6;
				return true;
			}
		}

		if (bWarningOrderNoti) {
			// 주문금액 기준 체크
			if (orderPrice > 0 && orderPrice > WPriceBase && orderPrice <= SPriceBase)
			{
				if ( TradeApp.AgentName.equals("hana") ) {
					title = new SpannableStringBuilder("주문착오방지_경고확인(" + 계좌소유구분 + ")" );
					title.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					msg = new SpannableStringBuilder("주문금액이" + StrWPriceBase + "을 초과하는 이상주문입니다.\n\n주문처리하시겠습니까?");
				}
				else {
					title = new SpannableStringBuilder("경고기준 주문확인");
					title.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					msg = new SpannableStringBuilder("주문금액["+ orderPriceStr + "]이 " + StrWPriceBase + "을 초과합니다.\n\n주문을 진행 하시겠습니까?\n([확인]시 주문확인창 계속)\n" );
					msg.setSpan(new ForegroundColorSpan(0xFFFFFFAA), 5, orderPriceStr.length()+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					msg.setSpan(new StyleSpan(Typeface.BOLD), 5, orderPriceStr.length()+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ref = new SpannableStringBuilder(orderPriceMsg);
				}
				logType = 5;
				return true;
			}

			// 주문수량 기준 체크
			if (!b수량조건해제 && wab > 0 && sab > 0 && orderAmount > wab && orderAmount <= sab) {
				title = new SpannableStringBuilder("경고기준 주문확인");
				title.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				msg = new SpannableStringBuilder("주문수량["+ orderAmountStr + "]이 발행주식수 1%를 초과합니다.\n\n주문을 진행 하시겠습니까?\n([확인]시 주문확인창 계속)\n" );
				logType = 5;
				return true;
			}
		}

		// No threshold crossed, so the outputs stay null and logType stays 4.
		return false;
	}

	/**
	 * 경고기준값
	 */
	public static String getStrPriceBase(long price)
	{
		// Below one 억 the raw won value is shown; above it, integer division truncates, so
		// 2500000000 gives "25억원" and 150000000 gives "1억원".
		if (price < 100000000) {
			return String.valueOf(price)+"원";
		} else{
			return String.valueOf(price/100000000)+"억원";
		}
	}

	/**
	 * Static holder for a single pending order; each call to set replaces all six fields, so only
	 * the latest order is kept.
	 */
	public static class Order
	{
		public static BaseTradeForm form;
		public static OrderArgs orderArgs;
		public static String orderOption = "";
		public static int amount; 		// 주문수량
		public static int price;   		// 주문가격
		public static boolean isFloatPrice; 	// 주문가격설정방식
		
		public static void set
		(
			BaseTradeForm form,
			OrderArgs orderArgs,
			String orderOption, 
			int amount, 
			int price, 
			boolean isFloatPrice)
		{
			Order.form = form;
			Order.orderArgs = orderArgs;
			Order.orderOption = Util.guardNull(orderOption);
			Order.amount = amount;
			Order.price = price;
			Order.isFloatPrice = isFloatPrice;
		}
		
	}
}
