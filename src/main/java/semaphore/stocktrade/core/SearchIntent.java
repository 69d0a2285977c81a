/*
 * Builds the screen-launch Intent for one search screen: it stores the title and request code as
 * extras and keeps a column layout that says how wide each field of a reply packet is and how to
 * format it. readColumns walks that layout in order, reading each column's bytes from a
 * PacketDecoder and putting the formatted text into a map keyed by column label. InputOption keeps
 * the user's picks for the optional inputs above the list (type, date range, two check boxes,
 * stock) in a key/value map, and isSelectCompleted checks those picks before a search.
 * setDynamicLabel keeps a second label array, parallel to header, so single columns can be shown
 * under a new name.
 */
package semaphore.stocktrade.core;

import android.app.Application;
import android.content.Intent;

import com.jaldevex.net.PacketDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Vector;

import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

/**
 * 화면정보를 관리하기 위한 Intent
 */
public class SearchIntent extends Intent {
	public static final String FIELDNAME_BUYSELLTYPE = "증권통거래모듈내부매수매도구분";
	public static final String FIELDNAME_DANILGA = "시간외단일가호가여부";
	public static final String FIELDVALUE_BUY = "매수";
	public static final String FIELDVALUE_NO = "NO";
	public static final String FIELDVALUE_SELL = "매도";
	public static final String FIELDVALUE_YES = "YES";
	public static final String IGNORE_TARGETPAGE = "타켓페이지설정무시";
	public static final String IGNORE_TARGETPAGE_NO = "NO";
	public static final String IGNORE_TARGETPAGE_YES = "YES";

	/**
	 * 수신 데이터의 열 정보
	 */
	protected static class ColumnInfo {
		/**
		 * length is the number of packet bytes this column takes up, and type picks the formatting
		 * branch in readColumns; label becomes the map key, so two columns with the same label
		 * overwrite each other.
		 */
		public final String label;
		public final int length;
		public final int type;
		public boolean showUpDownColor = false;

		/**
		 * The integer codes below are compared with == in readColumns, and any code without its
		 * own branch there is read as trimmed text and stored unchanged.
		 */
		public static final int TEXT = 0; // as is
		public static final int COMMA_DIGITS = 1; // remove front zero, and comma
		public static final int HIDDEN = 2; // not displayed
		public static final int PERCENTILE = 3; // 0.00%
		public static final int DATE = 4; // yyyy/MM/dd
		public static final int PERCENTILE_INT = 5; // 34%
		public static final int PERCENTILE_DIV = 6; // 34.01%
		public static final int NATIVE_INT32 = 7; // ntohl
		public static final int NATIVE_INT64 = 8; // ntohl
		public static final int NATIVE_LITTLE_INT32 = 9; // not ntohl
		public static final int NATIVE_LITTLE_INT64 = 10; // not ntohl
		public static final int NATIVE_DOUBLE64 = 11; // ntohl double
		public static final int PERCENTILE_INT_PURE = 12; // 34%, 0%는 그대로
		public static final int COMMA_DIGITS_DIV = 13; // value / 100
		public static final int COMMA_DIGITS_DIV_TRUNC = 14; // value / 100, 소수점 절삭
		public static final int TIME = 15; // 09:00:00
		public static final int NUMBER = 16; // number
		public static final int TIME6 = 17; // 090000
		public static final int COMMA_DIGITS_6 = 18; // 6자리까지 표시

		public ColumnInfo(String label, int length, int type) {
			this(label, length, type, false);
		}

		/**
		 * A column built only with a colour flag is read as plain TEXT.
		 */
		public ColumnInfo(String label, int length, boolean showUpDownColor) {
			this(label, length, TEXT, showUpDownColor);
		}

		public ColumnInfo(String label, int length) {
			this(label, length, TEXT, false);
		}

		public ColumnInfo(String label, int length, int type,
				boolean showUpDownColor) {
			this.label = label;
			this.length = length;
			this.type = type;
			this.showUpDownColor = showUpDownColor;
		}
	}

	// 상단에 추가로 입력 옵션을 표시 할 수 있도록 한다.
	public static class InputOption {
		public InputOption() {
		}

		// 입력 옵션 사용 여부
		boolean bEnable = false;
		// 묶음 SearchType*
		boolean bType = false;
		// 묶음 Date*
		boolean bDate = false;
		// 필요시 추가로 Checkbox등을 표시하고 싶을경우 사용
		boolean bExtLayer = false;
		// 필요시 종목 선택을 표시한다.
		boolean bJongmok = false;

		public String[] arrType = null;
		int defaultTypeIndex = 0;
		String defaultStartDate = "";
		String defaultEndDate = "";
		int maxDays = 0;

		/**
		 * Rebuilds the picks from the stored defaults. setItem ignores empty values, so an empty
		 * default date leaves its key absent and getItem then returns "".
		 */
		public void resetDefault() {
			if (selected == null) {
				selected = new HashMap<String, String>();
			}
			selected.clear();

			// getDefaultTypeIndex clamps a bad index to 0 first, so arrType cannot be indexed out
			// of range here.
			if (bType == true && arrType != null && arrType.length > 0) {
				setType(arrType[getDefaultTypeIndex()]);
			}

			if (bDate == true) {
				setStartDate(defaultStartDate);
				setEndDate(defaultEndDate);
			}

			if (bExtLayer == true) {
				setExtCheck1(defaultExtCheck1);
				setExtCheck2(defaultExtCheck2);
			}

			// Only the stock checkbox is reset; the selected stock itself is read back from
			// TradeMain.
			if (bJongmok == true) {
				bUseJongmokChoice = false;
			}
		}

		public void setEnable(boolean bEnable) {
			this.bEnable = bEnable;
		}

		public boolean isEnabled() {
			return bEnable;
		}

		/**
		 * A null or empty array turns the type picker off and keeps the old arrType; otherwise the
		 * default index is clamped and its entry is stored as the current pick.
		 */
		public void setDisplayType(String[] arrType, int defaultIndex) {
			if (arrType == null || arrType.length <= 0) {
				bType = false;
				return;
			}
			bType = true;
			this.arrType = arrType;
			if (arrType != null && arrType.length > 0) {
				setDefaultTypeIndex(defaultIndex);
				setType(this.arrType[getDefaultTypeIndex()]);
			}
			return;
		}

		public void setDisplayDate(String startDate, String endDate, int maxDays) {
			bDate = true;
			defaultStartDate = Util.guardNull(startDate);
			defaultEndDate = Util.guardNull(endDate);
			// A negative maxDays keeps the previous limit. A stored 0 turns off the range check in
			// isSelectCompleted, which tests maxDays > 0.
			if (maxDays >= 0) { // 0= no check.
				this.maxDays = maxDays;
			}

			setStartDate(defaultStartDate);
			setEndDate(defaultEndDate);
		}

		/**
		 * 추가 CheckBox는 둘중에 하나가 필요한 경우는 하나라도 지술 해 주세요. 필요 없는경우는 빈 문자열을
		 * 입력하면 됩니다.
		 */
		public void setDisplayExtLayer(String titleExtCheck1,
				boolean defaultExtCheck1, String titleExtCheck2,
				boolean defaultExtCheck2) {
			bExtLayer = true;
			// An empty title leaves that checkbox's title, default and value as they were, and
			// isDisplayedExtCheck1/2 report it hidden because they test the title.
			if (!Util.isEmpty(titleExtCheck1)) {
				this.titleExtCheck1 = titleExtCheck1;
				this.defaultExtCheck1 = defaultExtCheck1;
				this.valueExtCheck1 = defaultExtCheck1;
			}

			if (!Util.isEmpty(titleExtCheck2)) {
				this.titleExtCheck2 = titleExtCheck2;
				this.defaultExtCheck2 = defaultExtCheck2;
				this.valueExtCheck2 = defaultExtCheck2;
			}
		}

		public void setDisplayJongmok() {
			bJongmok = true;
		}

		public boolean isDisplayedType() {
			return bType;
		}

		public boolean isDisplayedDate() {
			return bDate;
		}

		public boolean isDisplayedExtLayer() {
			return bExtLayer;
		}

		public boolean isDisplayedExtCheck1() {
			return !Util.isEmpty(titleExtCheck1);
		}

		public boolean isDisplayedExtCheck2() {
			return !Util.isEmpty(titleExtCheck2);
		}

		public boolean isDisplayedJongmok() {
			return bJongmok;
		}

		/**
		 * True only when setDisplayJongmok was called and the checkbox was set through
		 * setCheckUseJongmokChoice.
		 */
		public boolean isUseJongmokChoice() {
			if (bJongmok == false) {
				return false;
			}
			return bUseJongmokChoice;
		}

		/**
		 * 사용자 선택값을 확인합니다. 문제가 없는 경우는 공집합("")를 되돌려줍니다.
		 */
		public String isSelectCompleted() {
			// The checks run in this order and return the first message that applies, so a caller
			// can show the result straight away; "" means either disabled or all picks valid.
			if (bEnable == false) {
				return "";
			}

			// An enabled option with no stored picks at all fails here, before the type and date
			// checks are reached.
			if (selected == null || selected.size() <= 0) {
				return "조회할 내용을 선택하세요";
			}

			if (bType == true && Util.isEmpty(getType())) {
				return "조회할 종류를 선택하세요";
			}

			if (bDate == true) {
				if (Util.isEmpty(getStartDate())
						|| Util.isEmpty(getEndDate())) {
					return "조회할 날짜를 선택하세요";
				} else {
					// 범위 체크
					int diff = Util.getDiffDays(getStartDate(), getEndDate());
					// A negative value from Util.getDiffDays is rejected; with maxDays 30, a value
					// of 31 returns the "최대조회기간은 30일입니다." message, while 30 passes.
					if (diff < 0) {
						return "날짜 선택이 잘못되었습니다.";
					}
					if (maxDays > 0 && diff > maxDays) {
						return "최대조회기간은 " + maxDays + "일입니다.";
					}
				}
			}

			// getJongmokCode swaps an invalid code for a fixed six-digit constant, so for the code
			// half of this test an empty selection does not show up as empty.
			if (isUseJongmokChoice() == true) {
				if (Util.isEmpty(getJongmokCode())
						|| Util.isEmpty(getJongmokName())) {
					return "조회할 종목을 선택하세요.";
				}
			}
			return "";
		}

		// 선택값 저장용 키
		public final static String KEY_SEARCH_TYPE = "KeySearchType";
		public final static String KEY_SEARCH_STARTDATE = "KeySearchStartDate";
		public final static String KEY_SEARCH_ENDDATE = "KeySearchEndDate";

		/**
		 * An empty name is ignored, so the previous type stays selected.
		 */
		public void setType(String typeName) {
			if (Util.isEmpty(typeName)) {
				return;
			}
			setItem(KEY_SEARCH_TYPE, typeName);
		}

		public String getType() {
			return getItem(KEY_SEARCH_TYPE);
		}

		/**
		 * Needs arrType to be set, since it reads arrType.length; any index outside 0..length-1
		 * becomes 0, for example index 5 with three types gives 0.
		 */
		public void setDefaultTypeIndex(int defaultTypeIndex) {
			if (defaultTypeIndex < 0 || defaultTypeIndex >= arrType.length) {
				this.defaultTypeIndex = 0;
			} else {
				this.defaultTypeIndex = defaultTypeIndex;
			}
		}

		public int getDefaultTypeIndex() {
			if (this.defaultTypeIndex < 0
					|| this.defaultTypeIndex >= arrType.length) {
				this.defaultTypeIndex = 0;
			}
			return this.defaultTypeIndex;
		}

		/**
		 * Only empty text or exactly 8 characters is passed on; any other length is dropped and
		 * the old date stays. Empty text is then also dropped by setItem.
		 */
		public void setStartDate(String date) {
			if (Util.isEmpty(date) == false && date.length() != 8) {
				return;
			}
			setItem(KEY_SEARCH_STARTDATE, date);
		}

		public String getStartDate() {
			return getItem(KEY_SEARCH_STARTDATE);
		}

		public void setEndDate(String date) {
			if (Util.isEmpty(date) == false && date.length() != 8) {
				return;
			}
			setItem(KEY_SEARCH_ENDDATE, date);
		}

		public String getEndDate() {
			return getItem(KEY_SEARCH_ENDDATE);
		}

		/**
		 * The stock is stored in TradeMain rather than in this option, and only when the code has
		 * exactly 6 characters and the name is non-empty.
		 */
		public void setJongmok(String code, String name) {
			if (Util.isEmpty(code) == false && code.length() == 6
					&& Util.isEmpty(name) == false) {
				TradeMain.setSelectedStock(code, Util.guardStockName(name));
			}
		}

		public String getJongmokCode() {
			// The code is read from TradeMain on every call, so it reflects the latest selection
			// made anywhere in the app.
			String code = Util.makeSimpleStockCode(TradeMain.getSelectedStockNo());
			if (Util.isEmpty(code) || code.length() != 6) {
				// 유효한 코드가 없으면 삼성전자 코드를 되돌려 줌.
				code = "005930";
			}
			return code;
		}

		public String getJongmokName() {
			String name = Util.tryTrim(TradeMain.getSelectedCompanyName());
			if (Util.isEmpty(name)) {
				// 종목명이 없으면 삼성전자를 되돌려 줌.
				name = "삼성전자";
			} else {
				name = Util.guardStockName(name);
			}
			return name;
		}

		HashMap<String, String> selected = new HashMap<String, String>();

		/**
		 * An empty key or value is ignored, so a pick cannot be cleared through this method; only
		 * resetDefault's clear removes entries.
		 */
		public void setItem(String key, String val) {
			if (Util.isEmpty(key) || Util.isEmpty(val)) {
				return;
			}
			if (selected == null) {
				return;
			}
			synchronized (selected) {
				if (selected.containsKey(key)) {
					selected.remove(key);
				}

				selected.put(key, val);
			}
		}

		public String getItem(String key) {
			if (Util.isEmpty(key)) {
				return "";
			}
			// A missing key gives "" rather than null, which is what the Util.isEmpty checks in
			// isSelectCompleted rely on.
			if (selected == null || selected.containsKey(key) == false) {
				return "";
			}

			synchronized (selected) {
				return selected.get(key);
			}
		}

		// 현재 종목 선택 기능을 사용 할 것인지 체크한다.
		boolean bUseJongmokChoice = false;

		/**
		 * Has an effect only together with setDisplayJongmok; see isUseJongmokChoice.
		 */
		public void setCheckUseJongmokChoice(boolean bCheck) {
			bUseJongmokChoice = bCheck;
		}

		// 추가된 checkbox 1
		String titleExtCheck1 = "";
		boolean defaultExtCheck1 = false;
		boolean valueExtCheck1 = false;

		public String getTitleExtCheck1() {
			return titleExtCheck1;
		}

		public boolean getExtCheck1() {
			return valueExtCheck1;
		}

		public void setExtCheck1(boolean value) {
			valueExtCheck1 = value;
		}

		String titleExtCheck2 = "";
		boolean defaultExtCheck2 = false;
		boolean valueExtCheck2 = false;

		public String getTitleExtCheck2() {
			return titleExtCheck2;
		}

		public boolean getExtCheck2() {
			return valueExtCheck2;
		}

		public void setExtCheck2(boolean value) {
			valueExtCheck2 = value;
		}
	}

	/**
	 * Index-aligned with header; "" marks a column that keeps its original name. It stays null
	 * until setDynamicLabel first runs.
	 */
	private String[] dynamicHeader = null; // dynamically hash 결과를 컨트롤 하기 위해,
	// dynamic header를 처리한다.

	public final String[] getFieldNames() {
		return header;
	}

	public final String[] getDynamicFieldNames() {
		return dynamicHeader;
	}

	/**
	 * Counts the renamed columns: the non-empty entries, or 0 before any rename.
	 */
	public int countDynamicFieldNames() {
		if (dynamicHeader == null || dynamicHeader.length <= 0) {
			return 0;
		}

		int count = 0;
		int num = dynamicHeader.length;
		for (int j = 0; j < num; j++) {
			if (Util.isEmpty(dynamicHeader[j])) {
				continue;
			}
			count++;
		}
		return count;
	}

	/**
	 * columnInfos drives packet reading and getTotalLength; header holds the display names and is
	 * built from columnInfos when the caller passes none.
	 */
	protected ColumnInfo[] columnInfos;
	public int targetPage;
	public boolean autoOrderTypeSelection = false;
	// 추가된 설정 기능
	public boolean enableAddFavlistMenu = false;
	public String titleHoldingVol = "";
	public String titleBuyAvgPrice = "";

	private String trCode; // 요청트랜젝션
	private String title; // 화면제목
	private String[] header; // 열 이름

	// 입력 옵션
	public InputOption topInputOption = new InputOption();

	/**
	 * Title-only form: trCode becomes "-1" and columnInfos and header stay null, so
	 * getTotalLength() and readColumns(recv) need a layout that this constructor never sets.
	 */
	protected SearchIntent(String title, Application app,
			Class className, String unused) {
		super(app, className);

		this.title = title;
		trCode = "-1";
		super.putExtra("title", title);
	}

	/**
	 * Uses TradeMain.NO_PAGE as the target page.
	 */
	protected SearchIntent(String title, String trCode, Application app,
			Class className, String[] header,
			ColumnInfo[] columnInfo) {
		super(app, className);
		init(title, trCode, app, className, header, columnInfo,
				TradeMain.NO_PAGE);
	}

	protected SearchIntent(String title, String trCode, Application app,
			Class className, String[] header,
			ColumnInfo[] columnInfo, int targetPage) {
		super(app, className);
		init(title, trCode, app, className, header, columnInfo, targetPage);
	}

	protected SearchIntent(String title, String trCode, Application app,
			Class className, String[] header,
			ColumnInfo[] columnInfo, int targetPage,
			boolean autoOrderTypeSelection) {
		super(app, className);
		this.autoOrderTypeSelection = autoOrderTypeSelection;
		init(title, trCode, app, className, header, columnInfo, targetPage);
	}

	protected void setAddFavlistMenu(boolean enableAddFavlistMenu,
			String titleHoldingVol, String titleBuyAvgPrice) {
		this.enableAddFavlistMenu = enableAddFavlistMenu;
		// The flag is always stored, but the two titles are replaced only when both are non-empty;
		// otherwise they keep their previous values.
		if (titleHoldingVol == null || titleHoldingVol.length() <= 0
				|| titleBuyAvgPrice == null || titleBuyAvgPrice.length() <= 0) {
			return;
		}
		this.titleHoldingVol = titleHoldingVol;
		this.titleBuyAvgPrice = titleBuyAvgPrice;
	}

	private void init(String title, String trCode, Application app,
			Class className, String[] header, ColumnInfo[] columnInfo,
			int targetPage) {
		this.targetPage = targetPage;
		this.title = title;
		columnInfos = columnInfo;
		this.trCode = trCode;
		// Builds header by walking columnInfo from the last entry to the first, skipping HIDDEN
		// columns, so the names come out in reverse. For example, columns A, B(HIDDEN), C give
		// header {C, A}.
		if (header == null && columnInfo != null) { // columnInfo로 부터 hashMap의 키를
														// 만듭니다.
			Vector<String> vect = new Vector<String>();
			int i = columnInfo.length;
			while (--i >= 0) {
				// hidden 데이터가 있다면 header정보를 만들지 않는다.
				if (columnInfo[i].type == ColumnInfo.HIDDEN) {
					continue;
				}
				vect.add(columnInfo[i].label);
			}

			header = new String[vect.size()];
			vect.copyInto(header);
		}

		// The extras carry the request code and the title to the started screen; the given header,
		// even null, is stored last.
		super.putExtra("trCode", trCode);
		super.putExtra("title", this.title);
		this.header = header;
	}

	public final String getTrCode() {
		return trCode;
	}

	public final String getTableName() {
		return title;
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Sums the byte widths of all columns, HIDDEN ones included, because they still take up space
	 * in the packet; widths 6, 10 and 8 give 24. Null entries are skipped, but a null array
	 * throws.
	 */
	public int getTotalLength() {
		int total = 0;
		for (int i = 0; i < columnInfos.length; i++) {
			if (columnInfos[i] != null) {
				total += columnInfos[i].length;
			}
		}
		return total;
	}

	/**
	 * Same sum for any layout, returning 0 for a null array.
	 */
	public static int getTotalLength(ColumnInfo[] columnInfos) {
		if (columnInfos == null) {
			return 0;
		}
		int total = 0;
		for (int i = 0; i < columnInfos.length; i++) {
			if (columnInfos[i] != null) {
				total += columnInfos[i].length;
			}
		}
		return total;
	}

	/**
	 * When one side is null the other array itself is returned, not a copy; otherwise a new array
	 * holds columnInfo1's entries followed by columnInfo2's.
	 */
	public static final ColumnInfo[] mergeColumnInfo(
			ColumnInfo[] columnInfo1, ColumnInfo[] columnInfo2) {
		if (columnInfo1 == null && columnInfo2 == null) {
			return null;
		} else if (columnInfo1 == null && columnInfo2 != null) {
			return columnInfo2;
		} else if (columnInfo1 != null && columnInfo2 == null) {
			return columnInfo1;
		}
		ColumnInfo[] columnInfoMerge = new ColumnInfo[columnInfo1.length
				+ columnInfo2.length];
		System.arraycopy(columnInfo1, 0, columnInfoMerge, 0,
				columnInfo1.length);
		System.arraycopy(columnInfo2, 0, columnInfoMerge, columnInfo1.length,
				columnInfo2.length);
		return columnInfoMerge;
	}

	/**
	 * Reads the first 8 bytes, big-endian by default as ByteBuffer is, or little-endian on
	 * request; fewer than 8 bytes throws BufferUnderflowException.
	 */
	public static long byte2Int64(byte[] data, boolean bLittleEndian) {
		ByteBuffer bbuf = ByteBuffer.wrap(data);
		if (bLittleEndian) { // little endian 여부
			bbuf.order(ByteOrder.LITTLE_ENDIAN);
		}
		return bbuf.getLong();

	}

	/**
	 * Same as byte2Int64 but reads the first 4 bytes into an int.
	 */
	public static int byte2Int32(byte[] data, boolean bLittleEndian) {
		ByteBuffer bbuf = ByteBuffer.wrap(data);
		if (bLittleEndian) { // little endian 여부
			bbuf.order(ByteOrder.LITTLE_ENDIAN);
		}
		return bbuf.getInt();
	}

	/**
	 * 패킷으로부터 데이터를 읽어 중복없는 hashMap을 만듭니다. 바이트 길이는 이미
	 * columnInfo에 되어있는 정보를 이용합니다.
	 */
	public HashMap<String, String> readColumns(PacketDecoder recv)
			throws IOException {
		// Uses the layout given at construction.
		return readColumns(recv, columnInfos);
	}

	/**
	 * 패킷으로부터 데이터를 읽어 중복없는 hashMap을 만듭니다.
	 */
	public HashMap<String, String> readColumns(PacketDecoder recv,
			ColumnInfo[] columnInfoSub) throws IOException {

		byte[] data;
		String text = "";
		HashMap<String, String> hash = new HashMap<String, String>();
		// Each column consumes its bytes in layout order whether or not it is stored, so the
		// layout must match the packet exactly or every later column shifts.
		for (int i = 0; i < columnInfoSub.length; ++i) {
			ColumnInfo ci = columnInfoSub[i];

			// Binary integer columns read ci.length bytes, but only the first 4 or 8 bytes are
			// decoded; any extra bytes are skipped, and a shorter width throws.
			if (ci.type == ColumnInfo.NATIVE_INT32
					|| ci.type == ColumnInfo.NATIVE_INT64
					|| ci.type == ColumnInfo.NATIVE_LITTLE_INT32
					|| ci.type == ColumnInfo.NATIVE_LITTLE_INT64) {
				long value = 0;
				data = recv.readBytes(ci.length);

				if (ci.type == ColumnInfo.NATIVE_INT32) {
					value = byte2Int32(data, false);
				} else if (ci.type == ColumnInfo.NATIVE_INT64) {
					value = byte2Int64(data, false);
				} else if (ci.type == ColumnInfo.NATIVE_LITTLE_INT32) {
					value = byte2Int32(data, true);
				} else if (ci.type == ColumnInfo.NATIVE_LITTLE_INT64) {
					value = byte2Int64(data, true);
				}

				// "0" is kept if formatting throws; the numeric value is otherwise shown with
				// TradeMain.getCommaDigits.
				text = "0";
				try {
					if (ci.type == ColumnInfo.NUMBER) {
						text = Util.tryTrim(String.valueOf(value));
					} else {
						text = Util.tryTrim(TradeMain.getCommaDigits(value));
					}
				} catch (Exception xe1) {
				}
				hash.put(ci.label, text);
			} else if (ci.type == ColumnInfo.NUMBER) {
				// The text is passed through Util.tryParseInt0 and back, so the stored value is
				// the decimal form of an int.
				text = String.valueOf(Util.tryParseInt0(recv.readByteString(ci.length)));
				hash.put(ci.label, text);
			} else if (ci.type == ColumnInfo.NATIVE_DOUBLE64) {
				// ci.length is not passed here; the number of bytes consumed is whatever
				// readDouble reads.
				double db = recv.readDouble();
				text = Double.toString(db);
				hash.put(ci.label, text);
			} else {
				// Every other type starts from the trimmed multibyte text of exactly ci.length
				// bytes. For the numeric cases below, empty text is treated as "0" and text that
				// fails both parses stays unchanged.
				text = Util.tryTrim(recv.readMBCS(ci.length));
				switch (ci.type) {
				// Tries a whole number first and then a double, each formatted by
				// TradeMain.getDecimal6Digits.
				case ColumnInfo.COMMA_DIGITS_6:
					if (text.length() == 0) {
						text = "0";
					}

					try {
						long j = 0;
						j = Long.parseLong(text);
						text = TradeMain.getDecimal6Digits(j);
					} catch (Exception e) {
						try {
							double value = Double.parseDouble(text);
							text = TradeMain.getDecimal6Digits(value);
						} catch (Exception ex) {
						}
					}
					break;

				case ColumnInfo.COMMA_DIGITS:

					if (text.length() == 0) {
						text = "0";
					}

					try {
						long j = 0;
						j = Long.parseLong(text);
						text = TradeMain.getCommaDigits(j);
					} catch (Exception e) {
						// Fractional values go to getPercentileDigits with no "%" appended, while
						// whole doubles such as "1500.0" are comma-formatted. For example,
						// "1234.5" gives getPercentileDigits(1234.5).
						try {
							double value = Double.parseDouble(text);
							long j = (long) value;
							if ((value - j) != 0) { // 소수점 표시
								text = TradeMain.getPercentileDigits(value);
							} else {
								text = TradeMain.getCommaDigits(value);
							}

						} catch (Exception ex) {
						}
					}

					break;

				// The value is scaled by 100 before "%" is appended: "0.0523" becomes
				// getPercentileDigits(5.23) + "%", and an integer "1" becomes
				// getPercentileDigits(100) + "%".
				case ColumnInfo.PERCENTILE:
					{
						if (text.length() == 0) {
							text = "0";
						}
	
						try {
							long j = Long.parseLong(text);
							text = TradeMain.getPercentileDigits(j * 100) + "%";
						} catch (Exception e) {
							try {
								double value = Double.parseDouble(text);
								text = TradeMain.getPercentileDigits(value * 100)
										+ "%";
							} catch (Exception xe0) {
							}
						}

						break;
					}
				// Inserts colons only when the text is longer than 6 characters, so "0930001"
				// gives "09:30:00" while a plain "093000" stays as it is; TIME6 below also accepts
				// exactly 6.
				case ColumnInfo.TIME: {
					if (text.length() > 6) {
						text = text.substring(0, 2) + ":" + text.substring(2, 4)
								+ ":" + text.substring(4, 6);
					}
					break;
				}
				// "093000" becomes "09:30:00"; anything after the sixth character is dropped.
				case ColumnInfo.TIME6: {
					if (text.length() >= 6) {
						text = text.substring(0, 2) + ":" + text.substring(2, 4)
								+ ":" + text.substring(4, 6);
					}
					break;
				}
				case ColumnInfo.PERCENTILE_INT:
				case ColumnInfo.PERCENTILE_INT_PURE:
					if (text.length() == 0) {
						text = "0";
					}

					try {
						long j = 0;
						j = Long.parseLong(text);
						text = TradeMain.getCommaDigits(j) + "%";
					} catch (Exception e) {
						try {
							double value = Double.parseDouble(text);
							text = TradeMain.getCommaDigits(value) + "%";
						} catch (Exception ex) {
						}
					}

					// For PERCENTILE_INT a result of exactly "0%" is shown as "100%";
					// PERCENTILE_INT_PURE keeps "0%".
					if (ci.type != ColumnInfo.PERCENTILE_INT_PURE
							&& text.equals("0%")) {
						text = "100%";
					}
					break;
				// Divides by 100 and appends "%": "3401" gives getPercentileDigits(34.01) + "%".
				case ColumnInfo.PERCENTILE_DIV:
					if (text.length() == 0) {
						text = "0";
					}

					try {
						long j = 0;
						j = Long.parseLong(text);
						text = TradeMain
								.getPercentileDigits((double) j / 100) + "%";
					} catch (Exception e) {
						try {
							double value = Double.parseDouble(text);
							text = TradeMain.getPercentileDigits(value / 100)
									+ "%";
						} catch (Exception ex) {
						}
					}

					break;
				// Same division with no "%": "12345" gives getPercentileDigits(123.45), and the
				// TRUNC variant then passes that text through Util.truncDecimalPlace.
				case ColumnInfo.COMMA_DIGITS_DIV:
				case ColumnInfo.COMMA_DIGITS_DIV_TRUNC:
					if (text.length() == 0) {
						text = "0";
					}

					try {
						long j = 0;
						j = Long.parseLong(text);
						text = TradeMain.getPercentileDigits((double) j / 100);
					} catch (Exception e) {
						try {
							double value = Double.parseDouble(text);
							text = TradeMain.getPercentileDigits(value / 100);
						} catch (Exception ex) {
						}
					}
					if (ci.type == ColumnInfo.COMMA_DIGITS_DIV_TRUNC) {
						text = Util.truncDecimalPlace(text);
					}

					break;
				// Only 8-character text is split 4/2/2 with slashes; any other length stays as
				// read.
				case ColumnInfo.DATE:
					if (text.length() == 8) {
						text = text.substring(0, 4) + "/" + text.substring(4, 6) + "/" + text.substring(6);
					}
					break;
				default:
					break;
				}
				// hidden 데이터는 hashMap에 넣지 않는다.
				if (ci.type != ColumnInfo.HIDDEN) {
					// HIDDEN columns were still read above to keep the byte position right; they
					// are just not stored.
					hash.put(ci.label, text);
				}
			}

			// 상승기호의 color체크 옵션이 걸려있다면, 상승기호 색을 변경할 수 있도록 처리한다.
			if (ci.showUpDownColor == true) {
				// Adds a second entry under label + "KeyShowUDColor" holding
				// TradeMain.getSignColor of the final text. This is done even for HIDDEN columns,
				// so the colour key can exist without its value key.
				String sign = TradeMain.getSignColor(text);
				hash.put(ci.label + "KeyShowUDColor", sign);
			}

		} // end for
		return hash;
	}

	/**
	 * 메시지 field를 dynamic하게 추가 합니다.
	 */
	public void setDynamicLabel(String org, String newLabel) {
		// Empty names or a missing header make this a no-op, so dynamicHeader stays null.
		if (Util.isEmpty(org) || Util.isEmpty(newLabel)) {
			return;
		}
		if (header == null || header.length <= 0) {
			return;
		}

		// 초기화를 위해 빈 공백으로 처리한다.
		if (dynamicHeader == null || dynamicHeader.length != header.length) {
			// The array is rebuilt, and all earlier renames are lost, whenever header's length no
			// longer matches.
			dynamicHeader = new String[header.length];
			for (int i = 0; i < dynamicHeader.length; i++) {
				dynamicHeader[i] = "";
			}
		}

		// Only the first column whose name equals org is renamed. For example, header {A, B} with
		// ("B", "X") gives dynamicHeader {"", "X"}; an org that matches nothing changes nothing.
		for (int i = 0; i < header.length; i++) {
			if (Util.isEmpty(header[i])) {
				continue;
			}
			if (header[i].equals(org) == false) {
				continue;
			}
			dynamicHeader[i] = newLabel;
			break;
		}
	}
}
