/*
 * Describes six account lookup pages: 체결내역, 미체결내역, 보유잔고, 신용보유잔고, 예약주문 and 예수금. Each page pairs a
 * transaction code with a fixed column layout. parseResult pulls each record through
 * readStockData. That method reads the columns with the superclass readColumns, adds fields that
 * depend on the transaction code, checks the stock name and code, and wraps the row in a
 * StockData. getSearchItems builds the pages and caches them in a shared static array, and
 * findIntent searches that array, so getSearchItems must run before any lookup.
 */
package semaphore.stocktrade.shinhan;

import android.app.Application;
import android.util.Log;

import com.jaldevex.net.PacketDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

/**
 * Each instance is one lookup page; the static fields below hold the instances that getSearchItems
 * creates.
 */
public class XSearchIntent extends SearchIntent
{
	/**
	 * Column names used as value-map keys; each must match a column name exactly, including the
	 * "\r\n" inside STR_미체결수량.
	 */
	public static final String STR_매도매수유형명 = "구분";
	public static final String STR_매매구분명 = "매매구분명";
	public static final String STR_매입가 = "평균단가";
	public static final String STR_미체결내역 = "미체결내역";
	public static final String STR_미체결수량 = "미체결\r\n수량";
	public static final String STR_보유수량 = "잔고수량";
	public static final String STR_보유잔고 = "보유잔고";
	public static final String STR_신용구분코드 = "신용구분";
	public static final String STR_신용대출일 = "대출일";
	public static final String STR_신용보유잔고 = "신용보유잔고";
	public static final String STR_예약번호 = "예약번호";
	public static final String STR_예약수량 = "주문수량";
	public static final String STR_종목명 = "종목명";
	public static final String STR_종목코드 = "종목코드";
	public static final String STR_주문가능수량 = "매도가능";
	public static final String STR_주문구분코드 = "주문구분";
	public static final String STR_주문번호 = "주문번호";
	public static final String STR_체결내역 = "체결내역";

	/**
	 * Cleared whenever makeNewSessionId starts a new session; otherwise only set and read through
	 * these accessors.
	 */
	private byte[] seqCode;
	public final byte[] getSeqCode() {
		return seqCode;	
	}
	public final void setSeqCode(byte[] seqCode) {
		this.seqCode = seqCode;
	}
	
	/**
	 * Null until getSearchItems first runs; findIntent reads it without a null check.
	 */
	private static XSearchIntent[] searchItems;
	
	static XSearchIntent 체결내역_page;
	static XSearchIntent 미체결내역_page;
	static XSearchIntent 보유잔고_page;
	static XSearchIntent 신용보유잔고_page;
	static XSearchIntent 예약주문_page;
	static XSearchIntent 예수금_page;
	
	/**
	 * Each entry gives a column name and width to ColumnInfo through the Column and Digits
	 * helpers; this table and 미체결목록 are identical, since both pages use code 3433.
	 */
	private static final ColumnInfo[] 전체체결목록 = new ColumnInfo[] {
		Column("종목코드", 12),
		Column("종목명", 40),
		Column("체결량", 12),
		Digits("체결단가", 12),
		Column("미체결\r\n수량", 12),
		Column("매매구분명", 10),
		Column("주문수량", 12),
		Digits("주문단가", 12),
		Column("주문번호", 10),
		Column("원주문번호", 10),
		Column("주문시간", 8),
		Column("체결시간", 8),
		Column("매매유형", 20),
		Digits("주문구분", 2),
		Digits("신용구분", 2),
		Column("신용구분명", 10),
		Column("대출일", 8),
	};
	
	/**
	 * Lists every column except 종목코드 and 종목명; it is passed to the constructor as the page header.
	 */
	private static final String[] 전체체결목록_header = new String[] {	// 체결내역
		"체결량",
		"체결단가",
		"미체결\r\n수량",
		"매매구분명",
		"주문수량",
		"주문단가",
		"주문번호",
		"원주문번호",
		"주문시간",
		"체결시간",
		"매매유형",
		"주문구분",
		"신용구분",
		"신용구분명",
		"대출일",
	};
	
	private static final ColumnInfo[] 미체결목록 = new ColumnInfo[] {
		Column("종목코드", 12),
		Column("종목명", 40),
		Column("체결량", 12),
		Digits("체결단가", 12),
		Column("미체결\r\n수량", 12),
		Column("매매구분명", 10),
		Column("주문수량", 12),
		Digits("주문단가", 12),
		Column("주문번호", 10),
		Column("원주문번호", 10),
		Column("주문시간", 8),
		Column("체결시간", 8),
		Column("매매유형", 20),
		Digits("주문구분", 2),
		Digits("신용구분", 2),
		Column("신용구분명", 10),
		Column("대출일", 8),
	};
	
	private static final String[] 미체결목록_header = new String[] {	// 미체결내역
		"체결량",
		"체결단가",
		"미체결\r\n수량",
		"매매구분명",
		"주문수량",
		"주문단가",
		"주문번호",
		"원주문번호",
		"주문시간",
		"체결시간",
		"매매유형",
		"주문구분",
		"신용구분",
		"신용구분명",
		"대출일",
	};
	
	/**
	 * 평가금액 and 손익률 pass true as the direction flag to their helpers.
	 */
	private static final ColumnInfo [] 보유잔고 = new ColumnInfo [] {
		Column("종목코드", 12),
		Column("종목명", 40),
		Column("잔고수량", 12),
		Column("매도가능", 12),
		Column("미체결수량", 12),
		Digits("매입가격", 12),
		Digits("평균단가", 12),
		Digits("현재가", 12),
		Digits("평가금액", 12, true),
		
		Column("손익구분", 1),
		Digits("미실현손익금", 12),
		PercentIntPure("손익률", 12, true),
	};
	
	/**
	 * Puts 평가금액 and 손익률 first, in a different order from the column table.
	 */
	private static final String[] 보유잔고_header = new String[] {
		"평가금액",
		"손익률",
		
		"잔고수량",
		"매도가능",
		"미체결수량",
		"매입가격",
		"평균단가",
		"현재가",
		"손익구분",
		"미실현손익금",
	};
	
	/**
	 * Unlike the other pages, this header repeats every column name, including 종목코드 and 종목명.
	 */
	private static final ColumnInfo[] 예약주문목록 = new ColumnInfo[] {
			Column("종목코드A", 1),
			Column("종목코드", 11),
			Column("상품코드", 2),
			Column("종목명", 20),
			Column("주문수량", 12),
			Column("예약단가", 12),
			Column("매매구분명", 10),
			Column("주문구분", 2),
			Column("취소여부", 10),
			Column("예약번호", 6),
			Column("예약일", 10),
			Column("예약시간", 8),
			Column("에러메시지", 120),
			Column("예약수량문자", 12),
			Column("예약단가문자", 12),
			Column("대출일문자열", 10),
	};
		
	private static final String[] 예약주문목록_header = new String[] {
			"종목코드A",
			"종목코드",
			"상품코드",
			"종목명",
			"주문수량",
			"예약단가",
			"매매구분명",
			"주문구분",			
			"취소여부",
			"예약번호",
			"예약일",
			"예약시간",
			"에러메시지",
			"예약수량문자",
			"예약단가문자",
			"대출일문자열",
	};
	
	/**
	 * Every name carries a two-digit prefix and a "|" separator, e.g. "03|예수금".
	 */
	private static final ColumnInfo[] 예수금 = new ColumnInfo[] {
		Column("01|계좌 번호", 11),
		Column("02|계좌 상품 코드", 2),
		
		Digits("03|예수금", 12),
		Digits("04|D+1 예수금", 12),
		Digits("05|D+2 예수금", 12),
		Digits("06|인출가능금", 12),
		Digits("07|대용금", 12),
		
		Digits("08|현금증거금", 12),
		Digits("09|대용증거금", 12),
		Digits("10|현금 100%\t", 12),
		Digits("11|최대매수가능", 12),
		Digits("12|미수금액(익반대금액)", 12),
		
		Column("13|계좌 번호", 11),
		Column("14|계좌 상품 코드", 2),
		Digits("15|신용예수금", 12),
		Digits("16|현금증거금", 12),
		
		Digits("17|대용증거금", 12),
		Digits("18|출금가능금액", 12),
		Digits("19|신용가능금액", 12),
		Digits("20|융자금액", 12),
		Digits("21|미수금액(익반대금액)", 12),
		
		Column("22|담보부족", 12),
		Column("23|현담보율", 12),
		Digits("24|대용금", 12),
		
		Digits("25|주문현금", 12),
		Column("26|주문대용", 12),
		Column("27|대주담보", 12),
	};
	
	/**
	 * Empty, so the 예수금 page passes no header names.
	 */
	private static final String[] 예수금_header = new String[] {
	};
	
	private static final ColumnInfo[] 신용보유잔고 = new ColumnInfo[] {
		Column("종목코드", 12),
		Column("종목명", 20),
		Column("잔고수량", 12),
		Column("매도가능", 12),
		Column("신용구분", 1),
		Column("신용구분(공백)", 1),
		Column("신용구분명", 20),
		Digits("평균단가", 12),
		Digits("현재가", 12),
		Digits("평가금액", 12),
		Column("손익구분", 1),
		Digits("미실현손익금", 12),
		PercentIntPure("손익률", 12, true),
		Column("융자금", 12),
		Column("대출일", 8),
		Column("만기일", 8),
		Column("신용이자", 12),
	};
	
	private static final String[] 신용보유잔고_header = new String[] {
		"잔고수량",
		"매도가능",
		"신용구분",
		"신용구분(공백)",
		"신용구분명",
		"평균단가", 
		"현재가", 
		"평가금액", 
		"손익구분",
		"미실현손익금",
		"손익률",
		"융자금",
		"대출일",
		"만기일",
		"신용이자",
	};
	
	/**
	 * Private, so getSearchItems is the only place pages are created.
	 */
	private XSearchIntent(final String name, final String trCode, final Application app, final Class pageClass, String[] header, ColumnInfo[] columns, int orderMenuIndex, final boolean hasCurrPrice)
	{
		super(name, trCode, app, pageClass, header, columns, orderMenuIndex, hasCurrPrice);
	}
	private int sessionId;
	/**
	 * Starts a new session by dropping the stored seqCode and advancing the counter; from a fresh
	 * instance the first call returns 1 and the next returns 2.
	 */
	public int makeNewSessionId()
	{
		seqCode = null;
		sessionId++;
		return sessionId;
	}
	public int getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Parses the code as an int and replaces it with a label, e.g. "03" parses to 3 and becomes
	 * 시장가. Codes not listed become an empty string. A missing or non-numeric value makes parseInt
	 * throw, so the method returns early and leaves the map unchanged.
	 */
	private void CodeToString_주문구분(HashMap<String, String> values)
	{
			int code = 0;
			String label = "";
			try
			{
				code = Integer.parseInt(values.get("주문구분"));
				switch ( code )
				{
				case 0: label = "지정가";break;
				case 3: label = "시장가";break;
				case 5: label = "조건부지정가";break;
				case 9: label = "자사주";break;
				case 91: label = "장개시전시간외종가";break;
				case 96: label = "시간외단일가";break;
				case 99: label = "시간외종가";break;
				case 12: label = "최유리지정가";break;
				case 13: label = "최우선지정가";break;
				default: label = "";break;
				}
			}
			catch ( Exception e )
			{ 
				return; 
			}
			
			values.put("주문구분", label);
	}
	
		/**
		 * Same pattern for codes 2, 3 and 5; any other number is replaced by an empty label.
		 */
		private void CodeToString_손익구분(HashMap<String, String> values)
	{
			int code = 0;
			String label = "";
			try
			{
				code = Integer.parseInt(values.get("손익구분"));
				switch ( code )
				{
				case 2: label = "플러스";break;
				case 3: label = "보합";break;
				case 5: label = "마이너스";break;
				default: label = "";break;
				}
			}
			catch ( Exception e )
			{ 
				return; 
			}
			
			values.put("손익구분", label);
	}
		/**
		 * Same pattern for 신용구분; a value that fails to parse stays in the map unchanged.
		 */
		private void CodeToString_신용구분(HashMap<String, String> values)
	{
			int code = 0;
			String label = "";
			try
			{
				code = Integer.parseInt(values.get("신용구분"));
				switch ( code )
				{
				case 0: label = "보통";break;
				case 1: label = "유통융자매수";break;
				case 3: label = "자기융자매수";break;
				case 5: label = "유통대주매도";break;
				case 7: label = "자기대주매도";break;
				case 11: label = "유통융자매도상환";break;
				case 33: label = "자기융자매도상환";break;
				case 55: label = "유통대주매수상환";break;
				case 77: label = "자기대주매수상환";break;
				default: label = "";break;
				}
			}
			catch ( Exception e )
			{ 
				return; 
			}
			
			values.put("신용구분", label);
	}
	
	/**
	 * Returns null to drop a record. The one exception is a 3351 holding with an invalid code,
	 * which still becomes a row.
	 */
	private StockData readStockData(final PacketDecoder reader) throws IOException {
		HashMap<String, String> values = super.readColumns(reader);

		// The first branch selects the extra fields by transaction code. Codes 1131 and 3433 set
		// orderType, while 3351 rewrites the 손익구분 code as a label.
		if(getTrCode().equals("1131"))	// 예약주문
    	{
			values.put(TradeMain.orderType, "2");
    	}
		else if(getTrCode().equals("3351"))	// 보유잔고
		{
			CodeToString_손익구분(values);
			
		}
		else if(getTrCode().equals("3433"))	// 체결내역, 미체결내역
    	{
			values.put(TradeMain.orderType, "0");
    		// 매수 is tested before 매도, so a name containing both is marked 매수. A name containing
    		// neither adds no marker.
    		String buyOrSell = Util.tryTrim(values.get("매매구분명"));
    		if(buyOrSell.contains("매수"))
    		{
    			values.put("증권통거래모듈내부매수매도구분", "매수");
    		}
    		else if(buyOrSell.contains("매도"))
    		{
    			values.put("증권통거래모듈내부매수매도구분", "매도");
    		}
    	}
		else if(getTrCode().equals("3340"))	// 예수금
		{
			
		}
		

		if(getTrCode() == "3433"){
			CodeToString_주문구분( values);
			CodeToString_신용구분( values);
		}
 
		
		{
	        // Drops any record whose 종목명 is blank after trimming, before any code checks run.
	        String stockName = values.get("종목명");
	        stockName = stockName.trim();
	        if (stockName.length() == 0) {
	        	return null;
	        }
		}
		 
		{
	        final String stockName = values.get("종목명").trim();
	        String stockCode = values.get("종목코드");
	        // Also drops a record whose stock code is empty, logging both values.
	        if (Util.isEmpty(stockName)  || Util.isEmpty(stockCode) ) {
	        	Log.e("lcw", "WRONG stockCode 또는 stockName is Empty! companyName=" + stockName + ", orgStockCode=" + stockCode);
	        	return null;
	        }
	        // Validation runs on the simplified code, but the log also prints the original value,
	        // which is still in the map.
	        stockCode = Util.makeSimpleStockCode(stockCode);	// 종목코드 간단한 형태로 변환.
	        if (Util.isValidStockNo(stockCode) == false) {
	        	Log.e("lcw", "WRONG invalid stockno: companyName=" + stockName + ", stockCode=" + stockCode + ", orgStockCode=" + values.get("종목코드"));
	        	// Holdings keep an untradeable stock as a row under code "0", with a message in
	        	// orderType. Other pages drop the record.
	        	if(getTrCode().equals("3351"))
	    		{
	    			values.put(TradeMain.orderType, "증권통에서 거래할 수 없는 종목입니다.");
	    			return new StockData("0", getTrCode(), stockName, values);
	    		}
	        	else
	        		return null;
	        }
	        // Replaces the original code in the map with its simplified form, so later users see
	        // only the simplified code.
	        values.put("종목코드", stockCode);
        	
        	if(getTrCode().equals("3351"))	// 보유잔고
			{
    			values.put(TradeMain.orderType, "0");
			}
        	// A 신용구분명 of 자기융자 maps to orderType "1" and 유통융자 maps to "2"; any other name leaves
        	// orderType unset.
        	if(getTrCode().equals("3352"))	// 신용보유잔고
        	{
		        final String creditName = values.get("신용구분명").trim();
		        if(creditName.equals("자기융자"))
		        {
		        	values.put(TradeMain.orderType, "1");
		        }
	        	else if(creditName.equals("유통융자"))
	        		values.put(TradeMain.orderType, "2");
        	}
		        
			return new StockData(stockCode, getTrCode(), stockName, values);
		}
	}
	
	/**
	 * Reads exactly recordCount records in order, even when some are dropped, so the reader moves
	 * past every record. With a count of 0 it returns an empty array.
	 */
	public StockData[] parseResult(final PacketDecoder reader, int recordCount, int found_trCode) throws IOException {
		ArrayList<StockData> list = new ArrayList<StockData>();
		for (int i = 0; i < recordCount; ++i) {
			final StockData stock = readStockData(reader);
			if (stock != null) {
				list.add(stock);
			}
		}
		final StockData[] result = new StockData[list.size()];
		list.toArray(result);
		return result;
	}

    /**
     * The helpers below differ only in the fixed type number they pass to ColumnInfo, plus the
     * direction flag for the three-argument forms.
     */
    private static ColumnInfo Column(final String name, final int size) {
        return new ColumnInfo(name, size);
    }

    private static ColumnInfo Hidden(final String name, final int size) {
        return new ColumnInfo(name, size, 2);
    }

    private static ColumnInfo Digits(final String name, final int size) {
        return new ColumnInfo(name, size, 1);
    }

    private static ColumnInfo Date(final String name, final int size) {
        return new ColumnInfo(name, size, 4);
    }

    private static ColumnInfo Percent(final String name, final int size) {
        return new ColumnInfo(name, size, 3);
    }
    
    private static ColumnInfo PercentDiv(final String name, final int size) {
        return new ColumnInfo(name, size, 6);
    }
    
    private static ColumnInfo PercentInt(final String name, final int size) {
        return new ColumnInfo(name, size, 5);
    }
    /**
     * Passes type 12 together with the direction flag.
     */
    private static ColumnInfo PercentIntPure(final String name, final int size, final boolean leftDirection) {
        return new ColumnInfo(name, size, 12, leftDirection);
    }
  

    private static ColumnInfo Digits(final String name, final int size, final boolean leftDirection) {
        return new ColumnInfo(name, size, 1, leftDirection);
    }
    private static ColumnInfo PercentileInt(final String name, final int size, final boolean leftDirection) {
        return new ColumnInfo(name, size, 5, leftDirection);
    }
    
	/**
	 * Builds the six pages once and also stores each in its static field. Later calls with the
	 * same chart page class return the cached array; another class rebuilds it.
	 */
	public static XSearchIntent[] getSearchItems(final Application app, final Class chartPageClass, Class depositPageClass) {
		boolean isFirstSearchItems = false;
        // Only the first page's component class is compared with chartPageClass. A new
        // depositPageClass alone returns the old cache with its old deposit page.
        if (searchItems == null || !searchItems[0].getComponent().getClassName().equals(chartPageClass.getName())) {
        	isFirstSearchItems = true;
        }
        if (isFirstSearchItems == false) return searchItems;
        
		// Each element is also assigned to its static field. Both 3433 pages are built with the
		// same code but different tables and tab indexes.
		final XSearchIntent[] contents = new XSearchIntent[] {
				체결내역_page = new XSearchIntent("체결내역", "3433", app, chartPageClass, 전체체결목록_header, 전체체결목록, TradeMain.NO_PAGE, false),
				미체결내역_page = new XSearchIntent("미체결내역", "3433", app, chartPageClass, 미체결목록_header, 미체결목록, TradeMain.getTabIndex_정정(), false),
				보유잔고_page = new XSearchIntent("보유잔고", "3351", app, chartPageClass, 보유잔고_header, 보유잔고, TradeMain.getTabIndex_매도(), true),
				신용보유잔고_page = new XSearchIntent("신용보유잔고", "3352", app, chartPageClass, 신용보유잔고_header, 신용보유잔고, TradeMain.getTabIndex_매도(), true),
				예약주문_page = new XSearchIntent("예약주문", "1131", app, chartPageClass, 예약주문목록_header, 예약주문목록, TradeMain.getTabIndex_정정(), false),
				예수금_page = new XSearchIntent("예수금", "3340", app, depositPageClass, 예수금_header, 예수금, TradeMain.NO_PAGE, false),
				};
		searchItems = contents;
		// Turns on the favourites menu only for the two holdings pages. 보유잔고 names its quantity
		// and price columns, while 신용보유잔고 passes empty names.
		for ( XSearchIntent intent : searchItems )
		{
			if( intent == null ) continue;
			if(intent.getTableName().equals("보유잔고")){
				intent.setAddFavlistMenu(true, "잔고수량", "평균단가");
			}else if(intent.getTableName().equals("신용보유잔고")){
				intent.setAddFavlistMenu(true, "","");
			}
		}
		
		return contents;
	}
	

	/**
	 * Scans from the last page backwards and returns the first code match. For "3433" that is
	 * 미체결내역 at index 1, never 체결내역 at index 0. An unknown code returns null.
	 */
	public static XSearchIntent findIntent(String trCode) {
        for (int i = searchItems.length; --i >= 0;) {
            if (searchItems[i].getTrCode().equals(trCode)) {
            	return searchItems[i];
            }
        }
        return null;
	}
}
