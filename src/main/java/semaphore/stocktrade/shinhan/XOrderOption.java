/*
 * Holds a fixed catalogue of 20 order options, built once in the static block and handed out as
 * the same shared list by getOptionList. Each entry pairs a display label with a price-type code.
 * The conclusion type (IOC, FOK or normal) and the reservation flag are derived from substrings of
 * the label. Several labels share one price type and differ only in conclusion or reservation, for
 * example "지정가", "지정가(IOC)", "지정가(FOK)" and "지정가(예약)". The encoder reads getPriceType and
 * getConclusionType from whichever entry is chosen.
 */
package semaphore.stocktrade.shinhan;

import java.util.ArrayList;

import semaphore.stocktrade.core.OrderOption;

public class XOrderOption implements OrderOption {
	public static final int PRICE_지정가 = 0;
	public static final int PRICE_시장가 = 3;
	public static final int PRICE_조건부지정가 = 5;
	public static final int PRICE_장후시간외 = 99;
	public static final int PRICE_시간외단일가 = 96;
	public static final int PRICE_장전시간외 = 91;
	public static final int PRICE_최유리지정가 = 12;
	public static final int PRICE_최우선지정가 = 13;

	public static final int PRICE_자기주식 = 9;

	/**
	 * These are char values 0, 1 and 2, not the digit characters. getConclusionType returns them
	 * as int, so the encoder writes 0, 1 or 2.
	 */
	static final char 체결_NORMAL = 0;
	static final char 체결_IOC = 1;
	static final char 체결_FOK = 2;

	private static ArrayList<OrderOption> orderTypes = new ArrayList<OrderOption>();
	static {
		orderTypes.add(create("지정가", PRICE_지정가));
		orderTypes.add(create("시장가", PRICE_시장가));
		orderTypes.add(create("조건부지정가", PRICE_조건부지정가));
		orderTypes.add(create("장후시간외", PRICE_장후시간외));
		orderTypes.add(create("시간외단일가", PRICE_시간외단일가));
		orderTypes.add(create("장전시간외", PRICE_장전시간외));
		orderTypes.add(create("최유리지정가", PRICE_최유리지정가));
		orderTypes.add(create("최우선지정가", PRICE_최우선지정가));
		
		
		orderTypes.add(create("지정가(IOC)", PRICE_지정가));
		orderTypes.add(create("시장가(IOC)", PRICE_시장가));
		orderTypes.add(create("최유리지정가(IOC)", PRICE_최유리지정가));
		orderTypes.add(create("최우선지정가(IOC)", PRICE_최우선지정가));
		
		orderTypes.add(create("지정가(FOK)", PRICE_지정가));
		orderTypes.add(create("시장가(FOK)", PRICE_시장가));
		orderTypes.add(create("최유리지정가(FOK)", PRICE_최유리지정가));
		orderTypes.add(create("최우선지정가(FOK)", PRICE_최우선지정가));

		orderTypes.add(create("지정가(예약)", PRICE_지정가));
		orderTypes.add(create("시장가(예약)", PRICE_시장가));
		orderTypes.add(create("조건부지정가(예약)", PRICE_조건부지정가));
		orderTypes.add(create("장전시간외(예약)", PRICE_장전시간외));

	}

	private static XOrderOption create(String label, int priceType) {
		XOrderOption option = new XOrderOption();
		option.label = label;
		option.priceType = priceType;
		option.conclusion = option.getConclusionType(label);
		// For example, "시장가(예약)" gets true, while "시장가(IOC)" gets false.
		option.forReservation = label.contains("예약");
		
		return option;
	}

	private String label;
	private int priceType;
	private char conclusion;
	private boolean forReservation;

	public static ArrayList<OrderOption> getOptionList() {
		return orderTypes;
	}

	public XOrderOption() {
	}

	public int getPriceType() {
		return priceType;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String getPriceTypeLabel() {
		// Returns null for price type 지정가 and for the two named reservation labels. Otherwise it
		// returns the text before '('. For example, "시장가(IOC)" gives "시장가". A label with no '('
		// such as "시장가" gives null, because indexOf returns -1.
		if (priceType == PRICE_지정가 || label.equals("조건부지정가(예약)") 
				|| label.equals("보통(예약)")) {
			return null;
		}
		int index = label.indexOf('(');
		return index > 0 ? label.substring(0, index) : null;
	}

	public int getConclusionType() {
		return conclusion;
	}

	public boolean forReservation() {
		return forReservation;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public boolean isPriceEditable() {
		
		// The exact-label checks run before the price-type rule. Any other label falls through to
		// the price type: "지정가(FOK)" (0) is editable, while "최유리지정가" (12) and "시장가(IOC)" (3) are
		// not.
		if(getLabel().equals("조건부지정가(예약)"))
			return true;

		if(getLabel().equals("시장가"))
			return false;
		
		
		
		final int priceType = getPriceType();
		
		return priceType == PRICE_지정가 || priceType == PRICE_조건부지정가 || priceType == PRICE_시간외단일가;
	}

	/**
	 * IOC is tested before FOK. Labels containing neither, including every "(예약)" label, get
	 * 체결_NORMAL.
	 */
	private char getConclusionType(String label) {
		if (label.contains("IOC")) {
			return 체결_IOC;
		} else if (label.contains("FOK")) {
			return 체결_FOK;
		} else {
			return 체결_NORMAL;
		}
	}

}
