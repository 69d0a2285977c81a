/*
 * Builds fixed-width order request bodies by writing space-padded text fields and fixed-width
 * digit fields in a set order, through the inherited writeBytes and writeDigits. Each encode
 * method starts with the same head: 11-byte account number, 2-byte rms type and the 128-byte plain
 * password. It then writes a one-digit action code, the "A"-prefixed stock code, 10-digit amount
 * and price, and a method-specific tail. The instance field strangeHogaYN is shared state that
 * most encoders write as a one-byte flag near the end, so it must be set before encoding. Field
 * order and widths matter because every later byte lands at a position that depends on all earlier
 * ones.
 */
package semaphore.stocktrade.shinhan;

import android.text.TextUtils;
import android.util.Log;

import com.jaldevex.net.PacketEncoder;

import java.io.IOException;

import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.mlog;

public class XEncoder extends PacketEncoder {
	public static byte[] tradePassword_enc;
	public static String tradePassword="";
	/**
	 * Starts as "N". The trade, credit, cancel and update encoders write it as a one-byte field.
	 * The reservation encoder writes a blank there instead, so this value has no effect on
	 * reservation bodies.
	 */
	public String strangeHogaYN="N";
	 
	public void setStrangeHogaYN(String strangeHogaYN) {
		 this.strangeHogaYN = strangeHogaYN;
	}
	public String getStrangeHogaYN() {
		 return strangeHogaYN;
	}
	/**
	 * Writes the short account block: the account number in 11 bytes and the password in 8 bytes.
	 * Every encode method below gives the password 128 bytes instead.
	 */
	public void write(TradeAccount account) throws IOException {
		writeBytes(account.getAccountNo(), ' ', 11);
		writeBytes(account.getPlainPassword(), ' ', 8);
	}
	/**
	 * XORs every byte except the last and stores the result in the last slot, so callers must
	 * leave a trailing byte free. Example: {0x01, 0x03, 0x00} becomes {0x01, 0x03, 0x02}. On an
	 * empty array, indexing length - 1 throws ArrayIndexOutOfBoundsException.
	 */
	static void fillCheckSumInEnd(byte[] packet) {
		byte checkSum = 0;
		for (int i = 0; i < packet.length - 1; i++) {
			checkSum ^= packet[i];
		}
		packet[packet.length - 1] = checkSum;
	}
	/**
	 * Writes the query body and returns the request code that the caller must send with it. The
	 * credit digit is the order's credit type only when order.isCredit() is true, and 0 otherwise.
	 */
	final String encodeMaxAmountCalcRequest(String brwStockCode, int orderPrice, XOrderType order, TradeAccount account, XOrderOption xoption) throws IOException {
		Log.i("lcw", "encodeMaxAmountCalcRequest");
		final String basicStockCode = Util.makeSimpleStockCode(brwStockCode);
		int credit = order.isCredit() ? order.getCreditType() : 0;

		writeBytes(account.getAccountNo(), ' ', 11);
		writeBytes(account.getRmsType(), ' ', 2);
		writeBytes(account.getPlainPassword(), ' ', 128);
		writeBytes("A" + basicStockCode, ' ', 12);
		writeDigits(xoption.getPriceType(), 2, true);
		writeDigits(orderPrice, 8, false);
		writeDigits(credit, 1, false);
		// request code of the max orderable amount query
		return "5023";
	}
	/**
	 * Writes the same bytes as the four-argument overload called with its flag set to false.
	 */
	final void encodeTradeData(OrderArgs args, int action, int 신용구분) throws IOException{
		encodeTradeData(args, action, 신용구분, false);
	}
	/**
	 * Uses the same layout as the plain trade body up to the strangeHogaYN flag. It then adds an
	 * 8-byte date and a one-digit 신용구분.
	 */
	final void encodeCreditData(OrderArgs args, int action, int 신용구분,boolean 잔고비중) throws IOException {
		
		Log.i("lcw", "주문 : 신용 매수/매도");
		
		String basicStockCode = Util.makeSimpleStockCode(args.stockNo);
		
		XOrderOption xoption = (XOrderOption) args.getOption();
		
		String date = Util.getKSTNowDateYYYYMMDD();
		Log.d("lcw", "Util.getKSTNowDateYYYYMMDD()="+date);
		
		writeBytes(args.account.getAccountNo(), ' ', 11);
		writeBytes(args.account.getRmsType(), ' ', 2);
		
		writeBytes(args.account.getPlainPassword(), ' ', 128);
		
		// Only T_매수 writes 2 and only T_매도 writes 1. Any other value writes no byte, so every later
		// field shifts by one.
		if(action == XOrderType.T_매수){
			writeDigits(2 , 1, false);
		}else if(action == XOrderType.T_매도){
			writeDigits(1 , 1, false);
		}
		
		
		// The stock code gets an "A" prefix and is padded with spaces to 12 bytes, the same as in
		// every other body here.
		writeBytes("A"+basicStockCode, ' ', 12);
		writeDigits(args.amount, 10, false);
		writeDigits(args.price, 10, false);
		writeDigits(xoption.getPriceType(), 2, true);
		writeDigits(xoption.getConclusionType(), 1, false);
		mlog.l("sh = "+getStrangeHogaYN());
		writeBytes(getStrangeHogaYN(), ' ', 1);
		// T_매도 sends the date carried in args. Everything else sends today's KST date as yyyyMMdd.
		if(action == XOrderType.T_매도){
			writeBytes(args.date , ' ', 8);
		}else{
			writeBytes(date , ' ', 8);
		}
		
		writeDigits(신용구분 , 1, false);
		
		// With 잔고비중 set, two '0' digits are appended, so the body is two bytes longer than without
		// it.
		if(잔고비중){
			Log.i("lcw", "주문 : 신용 예약 매수/매도");
			writeDigits(0 , 1, false);
			writeDigits(0 , 1, false);
		}
		
			
	}
	/**
	 * Uses the same head and order fields as the trade body. In the tail, two zero digits come
	 * before the one-byte field, and that byte is always a blank rather than strangeHogaYN.
	 */
	final void encodeReservationData(OrderArgs args, int action, int 신용구분 ) throws IOException{
		Log.i("lcw", "주문 : 예약 현물매수/매도");
		String basicStockCode = Util.makeSimpleStockCode(args.stockNo);
		XOrderOption xoption = (XOrderOption) args.getOption();
		
		writeBytes(args.account.getAccountNo(), ' ', 11);
		writeBytes(args.account.getRmsType(), ' ', 2);
		writeBytes(args.account.getPlainPassword(), ' ', 128);
		
		if(action == XOrderType.T_매수){
			writeDigits(2 , 1, false);
		}else if(action == XOrderType.T_매도){
			writeDigits(1 , 1, false);
		}
		
		writeBytes("A"+basicStockCode, ' ', 12);
		writeDigits(args.amount, 10, false);
		writeDigits(args.price, 10, false);
		writeDigits(xoption.getPriceType(), 2, true);
		writeDigits(xoption.getConclusionType(), 1, false);
		
		
		writeDigits(0 , 1, false);
		writeDigits(0 , 1, false);
		
		mlog.l("sh = "+getStrangeHogaYN());
		writeBytes(" ", ' ', 1);
	}
	
	final void encodeTradeData(OrderArgs args, int action, int 신용구분,boolean 잔량예약여부) throws IOException{
		Log.i("lcw", "주문 : 매수/매도");
		String basicStockCode = Util.makeSimpleStockCode(args.stockNo);
		XOrderOption xoption = (XOrderOption) args.getOption();
		
		writeBytes(args.account.getAccountNo(), ' ', 11);
		writeBytes(args.account.getRmsType(), ' ', 2);
		writeBytes(args.account.getPlainPassword(), ' ', 128);
		
		if(action == XOrderType.T_매수){
			writeDigits(2 , 1, false);
		}else if(action == XOrderType.T_매도){
			writeDigits(1 , 1, false);
		}
		
		writeBytes("A"+basicStockCode, ' ', 12);
		
		writeDigits(args.amount, 10, false);
		writeDigits(args.price, 10, false);
		
		writeDigits(xoption.getPriceType(), 2, true);
		
		writeDigits(xoption.getConclusionType(), 1, false);
		mlog.l("sh = "+getStrangeHogaYN());

		writeBytes(getStrangeHogaYN(), ' ', 1);
	}
	/**
	 * With 잔량예약 set, it hands off to the two-argument overload, whose tail is wider. Otherwise the
	 * amendment/cancel body ends with: the session's 2-byte price type, a zero digit, a 10-digit
	 * order number and the flag.
	 */
	final void encodeCancelData(OrderArgs args, int action, boolean 잔량예약) throws IOException {
		
		if(잔량예약){
			encodeCancelData(args, action);
			return;
		}
		Log.d("lcw", "주문취소는 이곳으로");
		
		String basicStockCode = Util.makeSimpleStockCode(args.stockNo);
		XOrderOption xoption = (XOrderOption) args.getOption();
		
		
		
		writeBytes(args.account.getAccountNo(), ' ', 11);
		writeBytes(args.account.getRmsType(), ' ', 2);
		writeBytes(args.account.getPlainPassword(), ' ', 128);
		
		// Only T_정정 writes 3 and only T_취소 writes 4. Any other value writes no byte.
		if(action == XOrderType.T_정정){
			writeDigits(3 , 1, false);
		}else if(action == XOrderType.T_취소){
			writeDigits(4 , 1, false);
		}
		
		
		writeBytes("A"+ basicStockCode, ' ', 12);
		writeDigits(args.amount, 10, false);
		writeDigits(args.price, 10, false);
		// The price type comes from session data rather than from the order option, and it is
		// written as text. A null or empty value is passed as "" so that writeBytes still gets a
		// string.
		String priceType = XSession.getStockDataValue("주문구분");
		
		writeBytes(TextUtils.isEmpty(priceType)? "" : priceType,' ', 2);
		writeDigits(0 , 1, false);
		
		writeDigits(args.orderInfo.getOrderNo(), 10, false);
		mlog.l("sh = "+getStrangeHogaYN());
		writeBytes(getStrangeHogaYN(),' ', 1);
	}
	/**
	 * Produces the same bytes as encodeCancelData(args, action, false). Only the log message
	 * differs.
	 */
	final void encodeUpdateData(OrderArgs args, int action, int 신용구분 ) throws IOException {
		
		
		Log.d("lcw", "주문정정은 이곳으로");
		
		String basicStockCode = Util.makeSimpleStockCode(args.stockNo);
		XOrderOption xoption = (XOrderOption) args.getOption();
		
		
		
		writeBytes(args.account.getAccountNo(), ' ', 11);
		writeBytes(args.account.getRmsType(), ' ', 2);
		writeBytes(args.account.getPlainPassword(), ' ', 128);
		
		if(action == XOrderType.T_정정){
			writeDigits(3 , 1, false);
		}else if(action == XOrderType.T_취소){
			writeDigits(4 , 1, false);
		}
		
		writeBytes("A"+basicStockCode, ' ', 12);
		writeDigits(args.amount, 10, false);
		writeDigits(args.price, 10, false);
		String priceType = XSession.getStockDataValue("주문구분");
		writeBytes(TextUtils.isEmpty(priceType)? "" : priceType,' ', 2);
		writeDigits(0 , 1, false);
		
		writeDigits(args.orderInfo.getOrderNo(), 10, false);
		mlog.l("sh = "+getStrangeHogaYN());
		writeBytes(getStrangeHogaYN(), ' ', 1);
	}
	/**
	 * Writes three zero digits instead of one and widens the order number to 18 digits. After the
	 * price, this tail is 24 bytes (2+1+1+1+18+1), against 14 (2+1+10+1) in the non-reservation
	 * body.
	 */
	final void encodeCancelData(OrderArgs args, int action) throws IOException {
		
		Log.d("lcw", "예약 주문취소는 이곳으로");
		
		String basicStockCode = Util.makeSimpleStockCode(args.stockNo);
		XOrderOption xoption = (XOrderOption) args.getOption();
		
		
		
		writeBytes(args.account.getAccountNo(), ' ', 11);
		writeBytes(args.account.getRmsType(), ' ', 2);
		writeBytes(args.account.getPlainPassword(), ' ', 128);
		
		if(action == XOrderType.T_정정){
			writeDigits(3 , 1, false);
		}else if(action == XOrderType.T_취소){
			writeDigits(4 , 1, false);
		}
		
		writeBytes("A"+ basicStockCode, ' ', 12);
		writeDigits(args.amount, 10, false);
		writeDigits(args.price, 10, false);
		String priceType = XSession.getStockDataValue("주문구분");
		
		
		writeBytes(TextUtils.isEmpty(priceType)? "" : priceType,' ', 2);
		writeDigits(0 , 1, false);
		
		writeDigits(0 , 1, false);
		
		writeDigits(0 , 1, false);
		
		writeDigits(args.orderInfo.getOrderNo(), 18, false);
		
		mlog.l("sh = "+getStrangeHogaYN());
		writeBytes(getStrangeHogaYN(), ' ', 1);
	}
	
	// maps an order option price type to the code used in the packet
	int getChangedPriceType(int param) {
		int result = param;
		// Maps 0 to 1, 3 to 5 and 5 to 6. Every other input is returned unchanged: for example, 12
		// stays 12 and 99 stays 99.
		switch(param){
			case 0:
				result = 1;
				break;
			case 3:
				result = 5;
				break;
			case 5:
				result = 6;
				break;
		}
		return result;
	}
}
