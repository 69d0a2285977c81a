package semaphore.stocktrade.sise;

import android.util.Log;

import com.jaldevex.net.PacketInputStream;

import java.io.IOException;

import semaphore.stocktrade.util.Util;

public class SiseInfo {
	
	public int nCode;
	public final int updownState;
	public final int updownVal;
	public final int nowValue;
	public final int startValue;
	public final int highValue;
	public final int lowValue;
	public final int sellHoga;
	public final int buyHoga;
	public final int totalVolume;
	public final byte[] totalPrice;
	public final int capitalstock;
	public final int GB_chegyulGa;
	public final int transTime;
	public final int buymoment;
	public final int selmoment;
	public int tradeVolume;
	public int marketType;				// 일본주식 장종류 (Common.MARKET_TYPE_XXXX)
	public int marketStateGubunCode;	// 일본주식 장상태 구분코드(Common.MARKET_STATE_GUBUN_XXX)
	public int priceLimitStep;			// 현재 호가의 호가 한도단계
	public int exFlags;					// 전략종목(bit1) & 물량진행(bit2) 여부 : Const.EXFLAGS_STRATEGY_STOCK & GETTING_STOCK

	public final int lastDayPrice;	// 전일종가
	public final float changeRate;	// 전일대비 등락율
	public final int marketGubun;

	/**
	 * All price fields are zero, so lastDayPrice is 0 and changeRate is 0/0, which is NaN.
	 */
	SiseInfo() {
		updownState = updownVal = nowValue = startValue = highValue = lowValue = sellHoga = buyHoga = totalVolume =  capitalstock = GB_chegyulGa
				= transTime = buymoment = selmoment = marketGubun = 0;
		totalPrice = null;
		
		int direct = getUpdownDirection();
		lastDayPrice = nowValue - updownVal * direct;
		changeRate = updownVal * 100.0f / lastDayPrice * direct;
	}
	
	/**
	 * Reads exactly 140 bytes in this fixed order. Adding, removing or reordering a read shifts
	 * every later field.
	 */
	SiseInfo(PacketInputStream in) throws IOException
	{	
		in.readInt_LE();//signiture 먹이기
		nCode = in.readInt_LE();
		
		updownState = in.readInt_LE();// 상승하락상태(상승2,보합3,하락4,상한1,하한5)
		updownVal = in.readInt_LE();//전일비가격	
		nowValue = in.readInt_LE();	//현재가
		startValue = in.readInt_LE(); //당일시가	
		highValue = in.readInt_LE();	//당일고가
		lowValue = in.readInt_LE();		//당일저가
		sellHoga = in.readInt_LE();		//매도호가
		buyHoga = in.readInt_LE();
		totalVolume = in.readInt_LE();	//거래량
		//조원달러,천만원,조,천만엔(?) 단위
		//조(조) : 4바이트.
		//조원 : 4바이트.(소수점 4자리)
		//천만달러,천만엔(?) : 4바이트.
		//천만위안 : 4바이트.
		totalPrice = in.readBytes(16);
		
		capitalstock = in.readInt_LE();//상장주식
		if(capitalstock <= 0)
			Log.e("lcw", "sise. 상장주식 수 에러!. nCode="+nCode+", capitalstock="+capitalstock);
		
		GB_chegyulGa = in.readInt_LE();//체결가격
		transTime = in.readInt_LE();	//체결시간(초)

		buymoment = in.readInt_LE(); //호가매도잔량		
		selmoment = in.readInt_LE(); //호가매수잔량
		
		tradeVolume = in.readInt_LE();	// 체결수량
		marketType = in.readInt_LE();	// 장 종류(주식:T+CC, 선물:KOSPI/KOSDAQ, 해외선물:대소문자 TKM, 일본주식:반기,성장,유동성공급,유동성확보)
		marketStateGubunCode = in.readInt_LE();	// 일본주식 장상태 구분코드
		//알수없뜸. 1바이트 지우기
		in.skipBytes(1);

		// bit0 : VI발동여부
		// bit1 : VI발동 결과. 1=정적발동,0=동적발동. * bit0 : 1 일때만 유효.
		// bit2, 3 : 단일가 종료예상시분(H:M) (HH:MM)(xx, 매칭, 휴식)
		// bit4~7 : 예약
		priceLimitStep = Util.byteToIntFlags( in.readByte() );
		
		// 알수없뜸. 42바이트 지우기
		in.skipBytes(42);
		
		marketGubun = in.read();
		if( isNotAvailableMarket() ){
			Log.i("lcw", "sise info : isNotAvailableMarket!!! nCode="+nCode+", marketGubun="+marketGubunString()+"("+marketGubun+")" );
		}

		// x << 1 :bit1 : 임의종료여부 (1이면 단일가 1호가 상하한 - BEP상하한)
		in.skipBytes(2);
		
		exFlags = Util.byteToIntFlags( in.readByte() );	// 전략종목(bit1) & 물량진행(bit2) 여부
		
		// 계산할 수 없는 항목은 마지막에 계산하자.
		int direct = getUpdownDirection();
		// For nowValue 10500, updownVal 500 and a rising state, lastDayPrice is 10000 and
		// changeRate is 5.0. A falling state with nowValue 9500 gives 10000 and -5.0. A flat state
		// gives lastDayPrice equal to nowValue and a rate of 0. A zero lastDayPrice makes the rate
		// infinite or NaN.
		lastDayPrice = nowValue - updownVal * direct;
		changeRate = updownVal * 100.0f / lastDayPrice * direct;

    }	
	/**
	 * States below UPDOWN_BOHAP, including 0, count as rising. States above it count as falling.
	 */
	public final int getUpdownDirection() {
		if (updownState < UPDOWN_BOHAP)
			return 1;

		if (updownState > UPDOWN_BOHAP)
			return -1;

		return 0;
	}
	// 주식 장코드는 00과 01만 유효다. (00호 거래소, 01호 코스닥 매매 주문가능)
	public boolean isNotAvailableMarket(){
		// Only codes 0 and 1 are accepted. Index, futures, 99 and any unknown code all count as
		// unavailable.
		return !( marketGubun==MARKET_GUBUN_KOSPI || marketGubun==MARKET_GUBUN_KOSDAQ );
	}
	public String marketGubunString(){
		String marketStr = "";
		switch( marketGubun ){
		case MARKET_GUBUN_KOSPI:	// 코스피
			marketStr = "거래소";
			break;
		case MARKET_GUBUN_KOSDAQ:	// 코스닥
			marketStr = "코스닥";
			break;
		case 2:						// 지수
			marketStr = "지수";
			break;
		case 3:						// 선물
			marketStr = "선물";
			break;
		case 99:					// 지원하지 않는 종목
			marketStr = "지원하지 않는 종목코드";
			break;
		default :
			marketStr = "알수 없는 시장구분";
		}
		return marketStr + "(" + marketGubun + ")";
	}

	
	public final static int UPDOWN_SANGHAN = 1;	// 상한가
	public final static int UPDOWN_UP = 2;		// 상승
	public final static int UPDOWN_BOHAP = 3;	// 보합
	public final static int UPDOWN_DOWN = 4;	// 하락
	public final static int UPDOWN_HAHAN = 5;	// 하한가
	
	// 시장 구분
	public final static int MARKET_GUBUN_KOSPI = 0;		// 코스피
	public final static int MARKET_GUBUN_KOSDAQ = 1;	// 코스닥
	
	public void setStockCodeOnlyResetData( int nStockCode){
		this.nCode = nStockCode;
	}
}
