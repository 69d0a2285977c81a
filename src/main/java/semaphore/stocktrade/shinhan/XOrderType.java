/*
 * Defines the order kinds the trade screens offer and turns each one into an encoded request plus
 * the TR code that should carry it. Each concrete kind stores a label and an action code, tells
 * the UI which fields are editable and what confirmation text to show, and in encodeOrderData
 * writes the order through the given XEncoder before returning a code from XPacket.
 * getTradeHandlers builds three handler lists on its first call, keyed by TradeMain tab index,
 * with each handler wrapping one of these order kinds. Later calls return the same cached lists.
 */
package semaphore.stocktrade.shinhan;

import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;

import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.ui.JungjungHandler;
import semaphore.stocktrade.ui.MaedoHandler;
import semaphore.stocktrade.ui.MaesuHandler;
import semaphore.stocktrade.ui.TradeHandler;
import semaphore.stocktrade.ui.TradeMain;

abstract public class XOrderType implements OrderType
{
	/**
	 * Credit type codes passed to XEncoder.encodeCreditData. The buy tab uses the 자기융자 and 유통융자
	 * codes and the sell tab uses the matching 상환 codes.
	 */
	public final static int CREDIT_유통융자 = 1;
	public final static int CREDIT_유통융자상환 = 2;
	public final static int CREDIT_자기융자 = 3;
	public final static int CREDIT_자기융자상환 = 4;

	/**
	 * Price-type codes for UpdateOrder, handed to encodeUpdateData. Only T_시장가정정 makes
	 * getPriceType report "시장가".
	 */
	final static char T_시장가정정 = '2';
	final static char T_주문취소 = (char)0;
	final static char T_원주문유지 = '1';

	/**
	 * Action codes. They are chars but are stored in the int action field, so '1' is held as 49,
	 * and comparisons against these constants still match through char widening.
	 */
	public final static char T_매도 = '1';
	public final static char T_매수 = '2';
	public final static char T_정정 = '3';
	public final static char T_취소 = '4';

	/**
	 * One list per tab, indexed by the TradeMain tab indices. It stays null until getTradeHandlers
	 * first runs.
	 */
	private static ArrayList<TradeHandler>[] tradeHandlerLists;
	private static Intent maesuInfoPage = new Intent("semaphore.stockguru.SelectStock");

	public String label;
	private int action;

	/**
	 * Implementations write the order into enc and return the XPacket TR code the request goes out
	 * under, or an empty string when no code fits the action.
	 */
	public  abstract String encodeOrderData(XEncoder enc, OrderArgs args) throws IOException;
	XOrderType (String label, int action)
	{
		this.label = label;
		this.action = action;
	}

	public String getLabel() { return label; }
	public String getPriceType() { return null; }
	
	/**
	 * A plain cast. An option of another type throws ClassCastException, while a null option comes
	 * back as null.
	 */
	final static XOrderOption getOption(OrderArgs args)
	{
		return (XOrderOption)args.getOption();
	}
	
	public boolean is자기융자상환() { return false; }

	public int getCreditType()
	{
		return 0;
	}	

	public boolean isCredit()
	{
		return false;
	}

	public String getOrderConfirmQuestion()
	{
		return "\n위 내용으로 주문하시겠습니까?";
	}

	public boolean isPriceEditable() { return true; }
	public int getAction() { return action; }

 	
	private static class CancelOrder extends XOrderType
	{
		/**
		 * The action is always T_취소, so only the label or the option tells a plain cancel from a
		 * reservation cancel.
		 */
		CancelOrder(String label) { super(label, T_취소); }

		public int getTrCode() { return 0; }
		public boolean isAmountEditable() { return true; }
		public boolean isPriceEditable() { return false; }
		public String getOrderConfirmQuestion()
		{
			return "\n 주문을 취소하시겠습니까?";
		}
		/**
		 * The label "예약 취소" forces the reservation path and returns TR_예약정정취소 (3044). "주문 취소" with
		 * a null or non-reservation option returns TR_정정취소 (3014). A null option is allowed here.
		 */
		public String encodeOrderData(XEncoder enc, OrderArgs args) throws IOException
		{
			XOrderOption opt = getOption(args);

			boolean forReserve = label.contains("예약") || (opt != null && opt.forReservation());
			enc.encodeCancelData(args, super.action, forReserve);
			return forReserve ? XPacket.TR_예약정정취소 : XPacket.TR_정정취소;
		}
	}

	private static class UpdateOrder extends XOrderType
	{
		/**
		 * Shadows the base action with the same value. getPriceType reads this copy, while the
		 * other methods read the base field.
		 */
		int action, priceType;
		UpdateOrder(String label,int action, int priceType)
		{
			super(label, action);
			this.action = action;
			this.priceType = priceType;
			
		}

		public int getTrCode() { return 0; }
		public boolean isPriceEditable() { return true; }
		public boolean isAmountEditable() { return true; }
		
		public String getPriceType() 
		{ 
			return action == T_정정 && priceType == T_시장가정정 ? "시장가" : null; 
		}
		
		public String getOrderConfirmQuestion()
		{
			// With action T_정정 the text asks to change the order; any other action asks to cancel
			// the quantity shown.
			return super.action == T_정정 ? "\n위의 내용으로 주문을 변경하시겠습니까?" : "\n위의 수량만큼 주문을 취소하시겠습니까?";
		}

		/**
		 * Always returns TR_정정취소 whatever the priceType, because the priceType goes into the
		 * encoded request instead.
		 */
		public String encodeOrderData(XEncoder enc, OrderArgs args) throws IOException
		{
			enc.encodeUpdateData(args, super.action, priceType);
			return XPacket.TR_정정취소;
		}
	}

	private static class CashOrder extends XOrderType
	{
		CashOrder (String label, int action)
		{
			super(label, action);
		}

		public int getTrCode() { return 0; }
		public boolean isAmountEditable() { return false; }

		/**
		 * The price is fixed only for a cancel action; buy and sell leave it editable.
		 */
		public boolean isPriceEditable()
		{
			return super.action != T_취소;
		}


		/**
		 * A label containing "예약" skips the option lookup by short-circuit; otherwise opt must be
		 * non-null. For example, "현금매수" with no reservation encodes trade data and returns 3012.
		 */
		public String encodeOrderData(XEncoder enc, OrderArgs args) throws IOException
		{
			XOrderOption opt = getOption(args);

			if (label.contains("예약") || opt.forReservation())
			{
				enc.encodeReservationData(args, super.action, -1);
				return XPacket.TR_예약매수매도;
			}
			else
			{
				enc.encodeTradeData(args, super.action, -1);
				// Buy and sell share TR_매수매도, and 정정 and 취소 share TR_정정취소. Any other action falls
				// through to the empty string below.
				switch (super.action)
				{
					case T_매도	 		:
					case T_매수			:	return XPacket.TR_매수매도;

					case T_정정		:
					case T_취소		:	return XPacket.TR_정정취소;
				}
			}
			return "";
		}

	}

	public static class CreditOrder extends XOrderType
	{
		int creditType;
		
		CreditOrder(String label, int action, int creditType)
		{
			super(label, action);
			this.creditType = creditType;
		}

		public int getCreditType() { return creditType; }

		/**
		 * Credit data is encoded before the TR is chosen, so the encoder is written even when the
		 * result is the empty string. A reservation returns TR_신용예약매수매도 for any action; otherwise
		 * only buy or sell yields TR_신용매수매도 (3016).
		 */
		public String encodeOrderData(XEncoder enc, OrderArgs args) throws IOException
		{
			XOrderOption opt = getOption(args);
			boolean reservation = label.contains("예약") || opt.forReservation();
			enc.encodeCreditData(args, super.action, creditType, reservation);

			if (reservation)
			{
				return XPacket.TR_신용예약매수매도;
			}
			else
			{
				switch (super.action)
				{
					case T_매도	 		:
					case T_매수			:	return XPacket.TR_신용매수매도;
				}
			}
			return "";
		}

		public int getTrCode() { return 0; }
		public boolean isAmountEditable() { return false; }
		public boolean is자기융자상환() { return true; }
		public boolean isCredit() { return true; }
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Shared TradeHandler
	///////////////////////////////////////////////////////////////////////////////////////////////////
	public static ArrayList<TradeHandler> getTradeHandlers(int tabIndex)
	{
		// Built only when the array is still null. Each handler pairs a page with one order kind,
		// and the strings given to the setters are field names that must stay exact, including the
		// CR LF inside "미체결\r\n수량".
		if (tradeHandlerLists == null)
		{
			tradeHandlerLists = new ArrayList[3];

			ArrayList<TradeHandler> buyHandler = new ArrayList<TradeHandler>();
			// Buy handlers pass 0 where the sell and update handlers pass an XSearchIntent page.
			buyHandler.add(new MaesuHandler(0, new CashOrder("현금매수", T_매수)));
			buyHandler.add(new MaesuHandler(0, new CreditOrder("자기융자", T_매수, CREDIT_자기융자)));
			buyHandler.add(new MaesuHandler(0, new CreditOrder("유통융자", T_매수, CREDIT_유통융자)));
			tradeHandlerLists[TradeMain.getTabIndex_매수()] = buyHandler;

			ArrayList<TradeHandler> sellHandler = new ArrayList<TradeHandler>();
			sellHandler.add(new MaedoHandler(XSearchIntent.보유잔고_page, new CashOrder("현금매도", T_매도))
					.setAmountFieldName("매도가능"));
			sellHandler.add(new MaedoHandler(XSearchIntent.신용보유잔고_page, new CreditOrder("자기융자", T_매도, CREDIT_자기융자상환))
					.setAmountFieldName("매도가능").setCreditDateFieldName("대출일"));
			sellHandler.add(new MaedoHandler(XSearchIntent.신용보유잔고_page, new CreditOrder("유통융자", T_매도, CREDIT_유통융자상환))
								    .setAmountFieldName("매도가능").setCreditDateFieldName("대출일"));
			tradeHandlerLists[TradeMain.getTabIndex_매도()] = sellHandler;

			ArrayList<TradeHandler> jungjungHandler = new ArrayList<TradeHandler>();
			jungjungHandler.add(new JungjungHandler(XSearchIntent.미체결내역_page, new UpdateOrder("주문 정정", T_정정, T_원주문유지))
								    .setAmountFieldName("미체결\r\n"+"수량")
								    .setPriceTypeFieldName("주문구분"));
			jungjungHandler.add(new JungjungHandler(XSearchIntent.미체결내역_page, new CancelOrder("주문 취소"))
								    .setAmountFieldName("미체결\r\n"+"수량"));
			jungjungHandler.add(new JungjungHandler(XSearchIntent.예약주문_page, new CancelOrder("예약 취소"))
								    .setAmountFieldName("주문수량"));

			// This is the list stored under the 정정 tab index. Its reservation-cancel entry also
			// sets "구분" as its credit-date field name.
			ArrayList<TradeHandler> cancelHandler = new ArrayList<TradeHandler>();
			cancelHandler.add(new JungjungHandler(XSearchIntent.미체결내역_page, new UpdateOrder("주문 정정", T_정정, T_원주문유지))
								    .setAmountFieldName("미체결\r\n"+"수량"));
			cancelHandler.add(new JungjungHandler(XSearchIntent.미체결내역_page, new CancelOrder("주문 취소"))
								    .setAmountFieldName("미체결\r\n"+"수량"));
			cancelHandler.add(new JungjungHandler(XSearchIntent.예약주문_page, new CancelOrder("예약 취소"))
								    .setAmountFieldName("주문수량")
								    .setCreditDateFieldName("구분"));
			tradeHandlerLists[TradeMain.getTabIndex_정정()] = cancelHandler;


		}

		// A tabIndex outside 0..2 throws ArrayIndexOutOfBoundsException.
		return tradeHandlerLists[tabIndex];
	}
}
