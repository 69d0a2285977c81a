/*
 * Static helpers for a stock-trading Android app: normalizing stock codes into a six-digit form
 * with or without an "A" prefix, parsing loosely formatted numbers, formatting and comparing
 * yyyyMMdd-style date strings (several in the Asia/Seoul zone), hex dumps for logging, IP and MAC
 * address lookup with a 12-digit IP form, a per-install random ID kept in a file, and bit-flag
 * arithmetic. Many methods turn null or empty input into "" or a sentinel instead of throwing. The
 * stock-code helpers form a chain: makeFullStockCode calls makeSimpleStockCode, which gates its
 * rewriting on isValidStockNo, which ends in chkStockCode. The tryParse methods share ERR_INTVAL
 * as their failure value, which the *0 variants map to zero.
 */
package semaphore.stocktrade.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.w3c.dom.NodeList;

import semaphore.stockclient.TongSeed;
import semaphore.stocklib.Etc;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.ui.TradeMain;

public class Util
{
	/**
	 * Padding source for makeZeroFilledDigit; it holds 22 zeros, so a width needing more than 22
	 * padding characters makes substring throw.
	 */
	private static final String zeros = "0000000000000000000000";

	/*==============================
	 *=== 종목중복제거를 위해 규칙으로 생산된 종목코드값 ===
		 1) 앞에 A는 붙어 있든 없든 똑같은 종목으로 취급
		 2) 종목코드 앞에 0은 붙어있든 없든 똑같은 종목으로 취급
		 3) 종목코드 길이가 6보다 작으면 6이 될 때까지 0으로 채움.
	 *==============================*/
	public static String makeFullStockCode(String szStockNo)
	{
		// Null or empty input gives "" rather than a bare "A". Example: "5930" becomes "005930" in
		// makeSimpleStockCode and then "A005930"; "A005930" gives the same "A005930".
		return (szStockNo != null && szStockNo.length() > 0) ? "A" + makeSimpleStockCode(szStockNo) : "";
	}

	public static String makeSimpleStockCode(String szStockNo)
	{
		String szRet;
		if (szStockNo != null && szStockNo.length() > 0)
		{
			// Only one leading "A" is removed.
			if(szStockNo.startsWith("A"))
				szRet = szStockNo.substring(1);
			else
				szRet = szStockNo;

			// A code that fails the check is returned as it stands, after losing its "A", with no
			// zero stripping or padding; for example "000000" is returned unchanged because it has
			// no non-zero digit.
			if (!isValidStockNo(szRet))
				return szRet;

			// Counts the leading zeros. The bound nCount < length below keeps at least one
			// character when the string is all zeros.
			int nCount = 0;
			for (; nCount < szRet.length(); nCount++)
			{
				if (szRet.charAt(nCount) != '0')
					break;
			}

			if (nCount > 0 && nCount < szRet.length())
				szRet = szRet.substring(nCount);

			// Pads back to six characters. Since the string here has at least one character, at
			// most five zeros are taken from the 12-zero constant. Example: "5930" has no leading
			// zeros and gets two, giving "005930".
			if (szRet.length() < 6)
			{
				int nZeroCount = 6 - szRet.length();
				String szZeros = "000000000000".substring(0, nZeroCount);
				szRet = szZeros + szRet;
			}
		}
		else
			szRet = "";

		return szRet;
	}

	/**
	 * Same result as makeSimpleStockCode, but leading zeros are stripped before the "A". So
	 * "00A123" becomes "A123", then "123", passes the check and is padded to "000123", while
	 * makeSimpleStockCode("00A123") fails the check on the "A" and returns "00A123" untouched.
	 */
	public static String makeSimpleStockCodeAfterRemoveZero(String szStockNo)
	{
		String szRet;
		if (szStockNo != null && szStockNo.length() > 0)
		{
			int nCount = 0;
			for (; nCount < szStockNo.length(); nCount++)
			{
				if (szStockNo.charAt(nCount) != '0')
					break;
			}

			if (nCount > 0 && nCount < szStockNo.length())
				szRet = szStockNo.substring(nCount); // 0 제거 후 A 떼내기
			else
				szRet = szStockNo;

			if(szRet.startsWith("A"))
				szRet = szRet.substring(1);

			// Unlike makeSimpleStockCode, the leading-zero strip above runs even when the code
			// later fails this check.
			if (!isValidStockNo(szRet))
				return szRet;

			if (szRet.length() < 6)
			{
				int nZeroCount = 6 - szRet.length();
				String szZeros = "000000000000".substring(0, nZeroCount);
				szRet = szZeros + szRet;
			}
		}
		else
			szRet = "";

		return szRet;
	}

	/**
	 * Upper limit that chkStockCode applies to the code after isValidStockNo has removed its
	 * zeros.
	 */
	public static final int MAXSIZE_STOCKCODE = 6;

	/**
	 * Removes one leading marker character (* / # + - &) from a stock name; only the first is
	 * dropped, so "**X" becomes "*X", and a name that is just one marker becomes "". Null or empty
	 * gives "".
	 */
	public static String guardStockName(String szStockNm)
	{
		String szRet;
		if (szStockNm != null && szStockNm.length() > 0)
		{
			boolean bNeedRemove = false;
			if (szStockNm.startsWith("*") ||
				szStockNm.startsWith("/") ||
				szStockNm.startsWith("#") ||
				szStockNm.startsWith("+") ||
				szStockNm.startsWith("-") ||
				szStockNm.startsWith("&"))
				bNeedRemove = true;

			if (bNeedRemove)
			{
				if (szStockNm.length() > 1)
					szRet = szStockNm.substring(1);
				else
				{
		 			szRet = "";
	 			}
			}
 			else
			{
				szRet = szStockNm;
			}
		}
		else
			szRet = "";

		return szRet;
	}

	/**
	 * Valid means something remains after removing one leading "A" and every '0', and that
	 * remainder passes chkStockCode.
	 */
	public static boolean isValidStockNo(String szStockNo)
	{
		if (szStockNo == null || szStockNo.length() <= 0)
			return false;

		String szRetStockNo = null;
		if(szStockNo.startsWith("A"))
			szRetStockNo = szStockNo.substring(1);
		else
			szRetStockNo = szStockNo;

		// Every zero is removed, not only leading ones, so the six-character limit counts non-zero
		// characters only: "1020304050" reduces to "12345" and passes, while "1234567" stays seven
		// long and fails.
		String szStockNoTemp = szRetStockNo.replace("0", "");
		if(szStockNoTemp.length() <= 0)
			return false;

		return chkStockCode(szStockNoTemp);
	}

	/**
	 * Left-pads the decimal text to the given width and never truncates: (7, 2) gives "07", (123,
	 * 2) gives "123".
	 */
	public static String makeZeroFilledDigit(int value, int zerFillCount)
	{
		String szValue = Integer.toString(value);
		int nZero = zerFillCount - szValue.length();
		if (nZero > 0)
		{
			szValue = zeros.substring(0, nZero) + szValue;
			return szValue;
		}
		else
			return szValue;
	}

	/**
	 * Drops everything from the first '.': "123.45" gives "123", text with no point is returned
	 * unchanged, and a leading point such as ".5" gives "".
	 */
	public static String truncDecimalPlace(String szVal)
	{
		if (szVal == null || szVal.length() <= 0)
			return "";

		int nPoint = szVal.indexOf('.');
		if (nPoint == 0)
			return "";

		if (nPoint > 0 && nPoint < szVal.length())
			szVal = szVal.substring(0, nPoint);

		return szVal;
	}

	/**
	 * Concatenates the values of all nodes in order; null input gives "", and an exception
	 * part-way also gives "" rather than the partial text.
	 */
	public static String safeGetNodeValue(NodeList nodes)
	{
		String szValue = "";
		if (nodes == null)
			return szValue;

		try
		{
			for(int n=0; n<nodes.getLength(); n++)
			{
				szValue += nodes.item(n).getNodeValue();
			}
		}
		catch(Exception e)
		{
			return "";
		}

		return szValue;
	}

	/**
	 * Failure value of the tryParse methods. Input that really holds -99999999 is
	 * indistinguishable from a failure, and the *0 variants turn both into zero.
	 */
	public static final int ERR_INTVAL = -99999999;
	/**
	 * Eight zeros, which chkDateYYYYMMDD treats as no date.
	 */
	public static final String STR_Emtpy날짜 = "00000000";

	/**
	 * Keeps only the characters Character.isDigit accepts, in order: "1,234.5" gives "12345". Null
	 * or empty gives "".
	 */
	public static String getOnlyNumberString(String data)
	{
		if (data == null || data.length() <= 0)
			return "";

	    StringBuffer only_number = new StringBuffer();
	    for(int i=0; i<data.length(); i++)
	    {
	      char c = data.charAt(i);
	      if(Character.isDigit(c))
	    	  only_number.append(c);
		}

		return only_number.toString();
	}

	/**
	 * ASCII letters, plus any character Character.isDigit accepts as a digit.
	 */
	public static boolean isAlphabetORNumber(char ch)
	{
	  if(Character.isDigit(ch) ||	(ch >= 'A' && ch <= 'Z') ||	(ch >= 'a' && ch <= 'z'))
		  return true;

	  return false;
	}

	/**
	 * The year is not padded: makeDate(1867, 5, 3) gives "18670503".
	 */
	public static String makeDate(int year, int month, int day)
	{
		// Month and day are padded to two digits by makeZeroFilledDigit; none of the three values
		// is range-checked.
		String szDt = year + makeZeroFilledDigit(month, 2) + makeZeroFilledDigit(day, 2);
		return szDt;
	}

	// 날짜를 18670503에서 1867/05/03 모양으로 바꿈.
	public static String makeDateFormat(String szDate)
	{
		// Anything that is not exactly eight characters, null included, is returned unchanged.
		if (isEmpty(szDate) || szDate.length() != 8)
			return szDate;

		String szYearMonthDay = szDate.substring(0, 4) + "/" + szDate.substring(4, 6) + "/" + szDate.substring(6, 8);
		return szYearMonthDay;
	}

	// 날짜를 18670503140501에서 1867/05/03 14:05:01 모양으로 바꿈.
	public static String makeDateTimeFormat(String szDate)
	{
		// Same rule as makeDateFormat, with a required length of 14.
		if (isEmpty(szDate) || szDate.length() != 14)
			return szDate;

		String szYearMonthDay = szDate.substring(0, 4) + "/" + szDate.substring(4, 6) + "/" + szDate.substring(6, 8)
				+ " " + szDate.substring(8, 10) + ":" + szDate.substring(10, 12) + ":" + szDate.substring(12, 14);
		return szYearMonthDay;
	}

	// 날짜1 (날짜2)에 대한 일수를 계산해서 반환
	public static int getDiffDays(String szDepDt, String szArrDt) // (szArrDt) - (szDepDt)
	{
		// Returns szArrDt minus szDepDt in whole days, negative when the arrival is earlier;
		// inputs not exactly eight characters give ERR_INTVAL.
		if (isEmpty(szDepDt) || isEmpty(szArrDt) || szDepDt.length() != 8 || szArrDt.length() != 8)
			return ERR_INTVAL;

		SimpleDateFormat simpleDateFormat = null;
		Date d1 = null, d2 = null;
		int nDiffDays = 0;
		// The parser runs in its default lenient mode and default time zone, so out-of-range
		// fields roll over rather than failing; text that is not a number still throws
		// ParseException and yields ERR_INTVAL.
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try
		{
			d1 = simpleDateFormat.parse(szDepDt.substring(0, 4) + "-" + szDepDt.substring(4, 6) + "-" + szDepDt.substring(6, 8));
			d2 = simpleDateFormat.parse(szArrDt.substring(0, 4) + "-" + szArrDt.substring(4, 6) + "-" + szArrDt.substring(6, 8));

			long finish = d2.getTime();
			long start = d1.getTime();
			// Both dates are parsed at midnight, so a three-day gap is 259,200,000 ms, and
			// dividing by 86,400,000 (1000*60*60*24) gives 3; the long division truncates toward
			// zero.
			long diffDays = (finish - start) / (1000 * 60 * 60 * 24);

			nDiffDays = (int)diffDays;
		}
		catch(ParseException pe)
		{
			pe.printStackTrace();
			nDiffDays = ERR_INTVAL;
		}

		return nDiffDays;
	}

	/**
	 * Produces the 14-character yyyyMMddHHmmss form in the device default time zone; null gives
	 * "".
	 */
	public static String convertDateToString(Date date)
	{
		if (date == null)
			return "";

		String szRet = "";
		try
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			szRet = simpleDateFormat.format(date);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return szRet;
	}

	/**
	 * Strips spaces, dots, colons, slashes, dashes and commas, so "1867/05/03 14:05:01" becomes
	 * "18670503140501"; anything not exactly 14 characters afterwards gives null, and a parse
	 * failure also gives null.
	 */
	public static Date convertStringToDate(String szDate)
	{
		if (szDate == null || szDate.length() <= 0)
			return null;

		String szTemp = szDate;
		szTemp = szTemp.replace(" ", "");
		szTemp = szTemp.replace(".", "");
		szTemp = szTemp.replace(":", "");
		szTemp = szTemp.replace("/", "");
		szTemp = szTemp.replace("-", "");
		szTemp = szTemp.replace(",", "");

		if (szTemp.length() != 14)
			return null;

		Date dateRet;
		try
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			dateRet = simpleDateFormat.parse(szTemp);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			dateRet = null;
		}

		return dateRet;
	}

	/**
	 * The eight-character minimum is checked before stripping '/', '-' and spaces, and exactly
	 * eight must remain: "1867-05-03" gives "18670503"; a string with a time part left over gives
	 * "".
	 */
	public static String getDateYYYYMMDD(String szYMD)
	{
		if (szYMD == null || szYMD.length() < 8)
			return "";

		String szRet = null;
		szRet = szYMD.replace("/", "");
		szRet = szRet.replace("-", "");
		szRet = szRet.replace(" ", "");
		if (szRet == null || szRet.length() != 8)
			return "";

		return szRet;
	}

	/**
	 * Shared by the KST helpers, getKSNow and getKSDate so their output does not depend on the
	 * device time zone.
	 */
	public static final TimeZone SeoulTimeZone = TimeZone.getTimeZone("Asia/Seoul"); // GMT+09:00

	/**
	 * Despite the name, the result is the 19-character "yyyy-MM-dd HH:mm:ss" form with separators,
	 * taken in Seoul time.
	 */
	public static String getKSTNowDateYYYYMMDDHHmmss()
	{
		try
		{
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(SeoulTimeZone);     //한국시간대 설정
			String szDate = sdf.format(now);
			return szDate;
		}
		catch(Exception e)
		{
			return "";
		}
	}

	/**
	 * Eight-digit current date in Seoul time; any exception gives "".
	 */
	public static String getKSTNowDateYYYYMMDD()
	{
		try
		{
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			sdf.setTimeZone(SeoulTimeZone);     //한국시간대 설정
			String szDate = sdf.format(now);
			return szDate;
		}
		catch(Exception e)
		{
			return "";
		}
	}

	/**
	 * Six-digit current time of day in Seoul time, 24-hour clock.
	 */
	public static String getKSTNowDateHHmmss()
	{
		try
		{
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
			sdf.setTimeZone(SeoulTimeZone);     //한국시간대 설정
			String szDate = sdf.format(now);
			return szDate;
		}
		catch(Exception e)
		{
			return "";
		}
	}

	/**
	 * True when getDateYYYYMMDD leaves exactly eight characters that are not all zeros; digits and
	 * calendar values are not checked, so "abcdefgh" passes.
	 */
	public static boolean chkDateYYYYMMDD(String szYYYYMMDD)
	{
		if (szYYYYMMDD == null || szYYYYMMDD.length() <= 0)
			return false;

		String szRet = getDateYYYYMMDD(szYYYYMMDD);
		if (szRet == null || szRet.length() <= 0 || szRet.equals("") || szRet.equals(STR_Emtpy날짜))
			return false;

		return true;
	}

	/**
	 * Today shifted by iAddDays in the device default zone, as yyyyMMdd; negative values go back,
	 * and Calendar carries month and year boundaries.
	 */
	public static String getAddDays(int iAddDays)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		if(iAddDays == 0)
		{
			date = Calendar.getInstance().getTime();
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, iAddDays);
			date = cal.getTime();
		}

		return dateFormat.format(date);
	}

    /**
     * Formats bytes as "[ 0a ff]". Prefixing "0" and keeping the last two characters gives two
     * digits in every case: 10 gives "0a", -1 gives "ffffffff" and keeps "ff", and 0x1f gives
     * "01f" and keeps "1f". Null and empty both give "[]".
     */
    public static String toHexaString(byte[] data)
    {
    	if (data == null)
    		return "[]";
    	if (data.length == 0)
    		return "[]";

        StringBuilder strbuf = new StringBuilder(data.length * 3 + 2);
        strbuf.append('[');
        for (int i = 0; i < data.length; i++) {
            strbuf.append(" ");
            String hex = "0"+Integer.toHexString(data[i]);
            strbuf.append(hex.substring(hex.length() - 2));
        }
        return strbuf.append(']').toString();
    }

    /**
     * Uses "(" and ")" as the brackets.
     */
    public static String toHexaString0x(int data)
    {
    	return toHexaString0x(data, "(", ")");
    }

    public static String toHexaString0x(int data, String szLeftParenthese, String szRightParenthese)
    {
    	// Keeps only the low eight bits: 0x1234 prints as "(0x34)".
    	byte bt = (byte)(data & 0xFF);
    	return toHexaString0x(bt, szLeftParenthese, szRightParenthese);
    }

    public static String toHexaString0x(byte data)
    {
    	return toHexaString0x(data, "(", ")");
    }

    public static String toHexaString0x(byte data, String szLeftParenthese, String szRightParenthese)
    {
    	// Null brackets count as empty strings.
    	if (szLeftParenthese == null)
    		szLeftParenthese = "";
    	if (szRightParenthese == null)
    		szRightParenthese = "";

        StringBuilder strbuf = new StringBuilder(3 + szLeftParenthese.length() + szRightParenthese.length());
        try
        {
            strbuf.append(szLeftParenthese+"0x");
            // Same two-digit trick as toHexaString, so -1 prints as "0xff".
            String hex = "0"+Integer.toHexString(data);
            strbuf.append(hex.substring(hex.length() - 2));
            strbuf.append(szRightParenthese);
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}

        return strbuf.toString();
    }

    /**
     * Prints each char code as " 0xNN" in uppercase inside brackets: "AB" gives "[ 0x41 0x42]".
     * Codes above 0xFF print with more digits. Null or empty is returned as it is.
     */
    public static String toHexaString0x(String szData)
    {
        if(szData == null || szData.length() <= 0)
        	return szData;

        String szReg = "[";
        for(int n=0; n<szData.length(); n++)
            szReg += String.format(" 0x%02X", (int)szData.charAt(n));

        return szReg + "]";    	
    }

    /**
     * Converts hex text to bytes, two characters per byte: "0aff" gives {10, -1}. An odd trailing
     * character is ignored, and any pair that is not hex gives null.
     */
    public static byte[] hexToString(String szData)
    {
        if (szData == null || szData.length() <= 0)
            return null;

        try
		{
			int nSize = szData.length() / 2;
			byte[] btBuff = new byte[nSize];
			for (int n = 0; n < nSize; n++)
			{
				btBuff[n] = (byte)Integer.parseInt(szData.substring(n * 2, n * 2 + 2), 16);
			}

			return btBuff;
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}

        return null;
    }

    /**
     * Logs the bytes in chunks of nEachPrint (1024 when zero or less), each tagged with a chunk
     * index and a 1-based start offset. Example: 2500 bytes in chunks of 1024 log offsets 1, 1025
     * and 2049, the last chunk holding 452 bytes.
     */
    public static void safeByteLog(String szTag, byte[] btData, int nEachPrint)
    {
    	int nPrint = (nEachPrint > 0) ? nEachPrint : (1024);

    	int nLine = 0 ;
    	for(int n=0; n<btData.length; n+=nPrint)
    	{
			// Shrinks only the final chunk; the loop ends right after it.
			if (btData.length - n < nPrint)
				nPrint = btData.length - n;

			byte[] btTp = new byte[nPrint];

			System.arraycopy(btData, n, btTp, 0, nPrint);
			Log.d("trade", szTag + " <line"+nLine+":" + (n + 1) + ">" + Util.toHexaString(btTp));
			nLine++;
    	}
    }

    /**
     * True only for a whole number strictly above zero.
     */
    public static boolean chkPlus(String szValue)
    {
    	return chkValue(szValue, 0);
    }

    /**
     * Commas, percent signs and spaces are removed before parsing, so "1,200" passes 0; decimals
     * such as "1.5" fail to parse and give false.
     */
    public static boolean chkValue(String szData, int nChkValue)
    {
        if (szData == null || szData.length() <= 0)
            return false;

		try
		{
			String szTrim = szData;
			szTrim = szTrim.replace(",", "");
			szTrim = szTrim.replace("%", "");
			szTrim = szTrim.replace(" ", "");

			if (szTrim.length() <= 0)
				return false;

			int nRet = Integer.parseInt(szTrim);
			if (nRet > nChkValue)
				return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

        return false;
    }

    /**
     * Same as tryParseInt, but failure gives 0.
     */
    public static int tryParseInt0(String szValue)
    {
    	int nValue = tryParseInt(szValue);
    	if(nValue == Util.ERR_INTVAL)
    		return 0;

    	return nValue;
    }

    /**
     * Removes commas, percent signs, spaces and plus signs, so "+1,234%" gives 1234 and "-12"
     * stays negative. Decimals, values outside the int range and text that strips to nothing give
     * ERR_INTVAL.
     */
    public static int tryParseInt(String szValue)
    {
        if (szValue == null || szValue.length() <= 0)
            return Util.ERR_INTVAL;

		int nRet = Util.ERR_INTVAL;
		try
		{
			String szTrim = szValue;
			szTrim = szTrim.replace(",", "");
			szTrim = szTrim.replace("%", "");
			szTrim = szTrim.replace(" ", "");
			szTrim = szTrim.replace("+", "");

			if (szTrim.length() <= 0)
				nRet = Util.ERR_INTVAL;
			else
				nRet = Integer.parseInt(szTrim);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			nRet = Util.ERR_INTVAL;
		}

        return nRet;
    }

    /**
     * Long counterpart of tryParseInt0.
     */
    public static long tryParseLong0(String szValue)
    {
    	long nValue = tryParseLong(szValue);
    	if(nValue == Util.ERR_INTVAL)
    		return 0;

    	return nValue;
    }

    /**
     * Same stripping as tryParseInt, but parsed as a long, so larger amounts fit.
     */
    public static long tryParseLong(String szValue)
    {
        if (szValue == null || szValue.length() <= 0)
            return Util.ERR_INTVAL;

        long nRet = Util.ERR_INTVAL;
		try
		{
			String szTrim = szValue;
			szTrim = szTrim.replace(",", "");
			szTrim = szTrim.replace("%", "");
			szTrim = szTrim.replace(" ", "");
			szTrim = szTrim.replace("+", "");

			if (szTrim.length() <= 0)
				nRet = Util.ERR_INTVAL;
			else
				nRet = Long.parseLong(szTrim);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			nRet = Util.ERR_INTVAL;
		}

        return nRet;
    }

    public static float tryParseFloat0(String szValue)
    {
    	float nValue = tryParseFloat(szValue);
    	// The int sentinel is converted to float for the comparison, matching the value
    	// tryParseFloat stores on failure.
    	if(nValue == Util.ERR_INTVAL)
    		return 0.0f;

    	return nValue;
    }

    /**
     * Same stripping as tryParseInt; Float.parseFloat also accepts decimals and exponents such as
     * "1.5" and "1e3".
     */
    public static float tryParseFloat(String szValue)
    {
        if (szValue == null || szValue.length() <= 0)
            return Util.ERR_INTVAL;

        float nRet = Util.ERR_INTVAL;
		try
		{
			String szTrim = szValue;
			szTrim = szTrim.replace(",", "");
			szTrim = szTrim.replace("%", "");
			szTrim = szTrim.replace(" ", "");
			szTrim = szTrim.replace("+", "");

			if (szTrim.length() <= 0)
				nRet = Util.ERR_INTVAL;
			else
				nRet = Float.parseFloat(szTrim);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			nRet = Util.ERR_INTVAL;
		}

        return nRet;
    }

    /**
     * Double counterpart with no zero-defaulting variant; failure gives -99999999.0.
     */
    public static double tryParseDouble(String szValue)
    {
        if (szValue == null || szValue.length() <= 0)
            return Util.ERR_INTVAL;

        double nRet = Util.ERR_INTVAL;
		try
		{
			String szTrim = szValue;
			szTrim = szTrim.replace(",", "");
			szTrim = szTrim.replace("%", "");
			szTrim = szTrim.replace(" ", "");
			szTrim = szTrim.replace("+", "");

			if (szTrim.length() <= 0)
				nRet = Util.ERR_INTVAL;
			else
				nRet = Double.parseDouble(szTrim);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			nRet = Util.ERR_INTVAL;
		}

        return nRet;
    }

    /**
     * Null gives ""; otherwise String.trim removes every leading and trailing character up to
     * U+0020.
     */
    public static String tryTrim(String szData)
    {
    	String szRet = "";
        if (szData != null && szData.length() > 0)
        	szRet = szData.trim();

        return szRet;
    }

    public static String tryLeftTrim(String szData)
    {
    	String szRet = "";
        if (szData != null && szData.length() > 0)
        {
	    	try
	    	{
	    		// The regex \s matches ASCII whitespace only, unlike trim.
	    		szRet = szData.replaceAll("^\\s+", ""); // left trim
	    	}
	    	catch (Exception e)
	    	{
	    		szRet = szData;
			}
        }

        return szRet;
    }

    public static String tryBothTrim(String szData)
    {
    	String szRet = "";
        if (szData != null && szData.length() > 0)
        {
        	try
        	{
        		// Trims both ends with the same ASCII whitespace class.
        		szRet = szData.replaceAll("^\\s+|\\s+$", ""); // both trim
        	}
        	catch(Exception e)
        	{
        		szRet = szData;
        	}
        }

        return szRet;
    }

    /**
     * A begin at or past the end gives "" instead of throwing.
     */
    public static String trySubstring(String szData, int nBegin)
    {
    	String szRet = "";
        if (szData == null || szData.length() <= 0)
        {
        }
        else if (nBegin >= szData.length())
        {
        }
        else
        {
        	szRet = szData.substring(nBegin);
        }

        return szRet;
    }

    /**
     * The end is clamped to the length: ("abcdef", 2, 100) gives "cdef"; a begin at or past the
     * clamped end gives "".
     */
    public static String trySubstring(String szData, int nBegin, int nEnd)
    {
    	String szRet = "";
        if (szData == null || szData.length() <= 0)
        {
        }
        else if (nBegin >= Math.min(nEnd, szData.length()))
        {
        }
        else
        	szRet = szData.substring(nBegin, Math.min(nEnd, szData.length()));

        return szRet;
    }

    /**
     * Uses the default locale; null gives "".
     */
    public static String tryToUpperCase(String szData)
    {
    	String szRet = "";
        if (szData != null && szData.length() > 0)
        	szRet = szData.toUpperCase();

        return szRet;
    }

    public static String tryToLowerCase(String szData)
    {
    	String szRet = "";
        if (szData != null && szData.length() > 0)
        	szRet = szData.toLowerCase();

        return szRet;
    }

	/**
	 * No trimming, so a string of spaces is not empty.
	 */
	public static boolean isEmpty(String szData)
	{
		if (szData == null || szData.length() <= 0)
			return true;

		return false;
	}

    /**
     * Null becomes ""; anything else is returned as it is.
     */
    public static String guardNull(String szData)
    {
    	String szRet = "";
        if (szData != null && szData.length() > 0)
        	szRet = szData;

        return szRet;
    }

    /**
     * Null gives ""; otherwise commas are removed, so "1,234" gives "1234".
     */
    public static String guardNullExceptComma(String szData)
    {
    	String szRet = "";
        if (szData == null || szData.length() <= 0)
        {
        }
        else
        {
            szRet = szData.replace(",", "");
        }

        return szRet;
    }

	/**
	 * True for one to six characters whose first character lies between '0' and ';' in character
	 * order; the remaining characters are not examined, so "1ABCDE" passes.
	 */
	public static boolean chkStockCode(String szStockNo)
	{
		boolean bRet = false;
		if (szStockNo == null || szStockNo.length() <= 0)
		{
			bRet = false;
		}
		else if(szStockNo.length() > Util.MAXSIZE_STOCKCODE)
		{
			bRet = false;
		}
		else
		{
			char digit1 = szStockNo.charAt(0);
			if (digit1 >= '0' && digit1 <= ';')
				bRet = true;
		}

		if (bRet == false)
			return false;

		return true;
	}

    /**
     * With Ispure true dataSize must be at least checkMinSize, otherwise strictly greater: (10,
     * 10, true) passes, (10, 10, false) fails. A failure is logged and reported through the return
     * value, not thrown.
     */
    public static boolean sizeAssert(int dataSize, int checkMinSize, boolean Ispure, String szTag)
    {
    	boolean retFlag = true;
    	if(Ispure)
    	{
    		if(dataSize < checkMinSize)
    			retFlag = false;
    	}
    	else
    	{
    		if(dataSize <= checkMinSize)
    			retFlag = false;
    	}

    	if(!retFlag)
    		android.util.Log.e("trade", "[Assert Error:"+Ispure+"] " + szTag + ": dataSize="+dataSize+", checkMinSize="+checkMinSize);

    	return retFlag;
    }

    /**
     * Unlike sizeAssert, a mismatch throws, so the calling read stops.
     */
    public static void sizeEqualAssert(int checkSize, int dataSize, String szTag) throws IOException
    {
    	if(checkSize != dataSize)
    	{
    		throw new IOException("[Assert Equal Size Error]" + szTag +": checkSize="+checkSize+", dataSize="+dataSize);
    	}
    }

	/**
	 * Cuts text to a byte budget counting chars below 256 as one and all others as two. "abcdef"
	 * with 3 ends at n=2 with nPrint 0 and keeps three chars, "abc"; "가나다abc" with 5 drops to -1
	 * on the third Hangul char and keeps "가나".
	 */
	public static String safeStrCut(String szText, int nCutByte)
	{
		if (szText == null || szText.length() <= 0)
			return "";

		if (nCutByte <= 0)
			return szText;

		try
		{
			// The early return uses getBytes with the platform default charset, which can count
			// more bytes than the loop below does.
			byte[] btTemp = szText.getBytes();
			if (btTemp == null || btTemp.length <= nCutByte)
				return szText;

			char[] charText = szText.toCharArray();
			if (charText == null || charText.length <= 0)
				return szText;

			int nPrint = nCutByte;
			int n = 0;
			for (; n < charText.length; n++)
			{
				// 한글이면 2바이트^, 아닌 문자면 1바이트
				if (charText[n] < 256)
					nPrint--;
				else
					nPrint -= 2;

				if (nPrint <= 0)
					break;
			}

			// When the budget lands exactly on zero, the char that used it up is kept (n + 1).
			int nSafeLength = (nPrint < 0) ? n : n + 1; // 한도에 걸친 한글은 의미 없으므로 한글자 더 삭제
			if (nSafeLength < charText.length)
			{
				char[] charSafe = new char[nSafeLength];
				System.arraycopy(charText, 0, charSafe, 0, nSafeLength);
				return new String(charSafe);
			}

			return szText;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return szText;
	}

	/**
	 * Blank input becomes "0". A whole number goes to TradeMain.getCommaDigits as a long;
	 * otherwise a value with a fractional part goes to getPercentileDigits and a whole value such
	 * as "12.0" to the double overload. Text that parses as neither is returned trimmed.
	 */
	public static String MoneyFormat(String szData)
	{
		String szNum;
		szNum = szData;

		if(szNum.trim().length() == 0)
			szNum = "0";

		try
		{
			long nSrc = Long.parseLong(szNum);
			szNum = TradeMain.getCommaDigits(nSrc);
		}
		catch (Exception e)
		{
			try
			{
				Double dbSrc = Double.parseDouble(szNum);
				double dbX = dbSrc;
				dbX -= dbSrc.longValue();
				if(dbX != 0)
					szNum = TradeMain.getPercentileDigits(dbSrc);
				else
					szNum = TradeMain.getCommaDigits(dbSrc.doubleValue());
			}
			catch (Exception ex)
			{
			}
		}

		return szNum.trim();
	}

    /**
     * Uses the local address unless it is empty or loopback, and then asks the network service in
     * getPublicIP. fIs12 false gives the 12-digit form, so loopback is "127000000001"; true gives
     * dotted text.
     */
    public static String getClientIP(boolean fIs12)
    {
    	String szZeroIP = !fIs12 ? "127000000001" : "127.0.0.1";
    	String szPrivateIP = getPrivateIP(fIs12);
    	if (isEmpty(szPrivateIP) || szPrivateIP.equals(szZeroIP))
    		return getPublicIP(fIs12);

    	return szPrivateIP;
    }

    public static String getPrivateIP(boolean fIs12)
    {
    	String szZeroIP = !fIs12 ? "127000000001" : "127.0.0.1";
    	String szIP;
    	String[] szField;
    	try
    	{
    		// Any failure or an address without four dot-separated fields, for example an IPv6
    		// one, gives the loopback default.
    		szIP = InetAddress.getLocalHost().getHostAddress();
    		szField = guardNull(szIP).split("\\.");
    		if(isEmpty(szIP) || szField == null)
    			return szZeroIP;
    		if(szField.length != 4)
    			return szZeroIP;
    	}
    	catch (Exception e)
    	{
    		return szZeroIP;
    	}

    	if (!fIs12)
    		return String.format("%03d%03d%03d%03d", Integer.parseInt(szField[0]), Integer.parseInt(szField[1]), Integer.parseInt(szField[2]), Integer.parseInt(szField[3]));
   		else
   			return szIP;
    }

    public static String getPublicIP(boolean fIs12)
    {
    	String szZeroIP = !fIs12 ? "127000000001" : "127.0.0.1";
		String szIP;
		String[] szField;

		try
		{
			// The address is the body of the reply from Etc.uploadHttpData; it must split into
			// exactly four dot-separated fields.
			szIP = Etc.uploadHttpData("https://mobilestock.example/mobilestock/PubIPAddress.aspx", null);
    		szField = guardNull(szIP).split("\\.");
    		if(isEmpty(szIP) || szField == null)
    			return szZeroIP;
    		if(szField.length != 4)
    			return szZeroIP;
		}
		catch (Exception e)
    	{
    		return szZeroIP;
    	}

    	if (!fIs12)
    	{
    		try
    		{
    			// A non-numeric field in the reply falls back to the loopback default.
    			return String.format("%03d%03d%03d%03d", Integer.parseInt(szField[0]), Integer.parseInt(szField[1]), Integer.parseInt(szField[2]), Integer.parseInt(szField[3]));
    		}
    		catch (NumberFormatException e)
    		{
    			return szZeroIP;
    		}
    	}
   		else
   			return szIP;
	}

    /**
     * Applies the same four-field check and formatting to a caller-supplied address.
     */
    public static String getIPFormat(String ip, boolean fIs12)
    {
    	String szZeroIP = !fIs12 ? "127000000001" : "127.0.0.1";
		String szIP;
		String[] szField;

		try
		{
			szIP = ip;
    		szField = guardNull(szIP).split("\\.");
    		if(isEmpty(szIP) || szField == null)
    			return szZeroIP;
    		if(szField.length != 4)
    			return szZeroIP;
		}
		catch (Exception e)
    	{
    		return szZeroIP;
    	}

    	if (!fIs12)
    		return String.format("%03d%03d%03d%03d", Integer.parseInt(szField[0]), Integer.parseInt(szField[1]), Integer.parseInt(szField[2]), Integer.parseInt(szField[3]));
   		else
   			return szIP;
	}

    /**
     * With four numeric fields each is padded to three digits and the result cut to 12 characters;
     * otherwise the input minus its dots, cut to 12, is returned, so a three-field "1.2.3" gives
     * "123".
     */
    public static String convertDotIPTo12Format(String szIP)
    {
    	String szRet = ""; // 조건이 안 맞아도 점을 뺀 값을 12자리로 잘라서 반환
    	String szIP12Digit;
    	if(szIP != null && szIP.length() > 0)
    	{
    		szRet = szIP.replace(".", "");
    		if(szRet != null && szRet.length() > 12)
    			szRet = szRet.substring(0, 12);

			String[] szField;

			try
    		{
        		szField = guardNull(szIP).split("\\.");
        		if(szField == null || szField.length != 4)
        			return szRet;
        		szIP12Digit = String.format("%03d%03d%03d%03d", Integer.parseInt(szField[0]), Integer.parseInt(szField[1]), Integer.parseInt(szField[2]), Integer.parseInt(szField[3]));
    		}
    		catch (Exception e)
        	{
				if(szRet != null && szRet.length() > 12)
					szRet = szRet.substring(0, 12);
        		return szRet;
        	}
    		if(szIP12Digit != null && szIP12Digit.length() > 12)
				szIP12Digit = szIP12Digit.substring(0, 12);

    		return szIP12Digit;
    	}

    	return szRet;
    }

	public static String getMACAddress(Activity activity, boolean isNoAddress)
	{
		String address;
		try
		{
			android.content.Context context = activity;
			// With no Activity, the context comes from TradeApp's application handler.
			if(activity == null)
				context = TradeApp.getAppHandler().getActivity();

			WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Any failure, including a missing service or connection info, ends in "".
			address = guardNull(wifiService.getConnectionInfo().getMacAddress());
		}
		catch(Exception e)
		{
			android.util.Log.e("trade", "Exception! " + e.getMessage());
			e.printStackTrace();
			address = "";
		}

		// Removing separators turns colon-separated text into bare hex digits.
		if(isNoAddress)
			address = address.replace(":", "").replace("-", "").replace(".", "");

		if(address.endsWith("020000000000")) // 안드로이드에서 MAC주소를 가져올 수 없을 때의 값
			address = "";

		return address;
	}

	/**
	 * Scans the network interfaces for the one named wlan0 (any case) and formats its hardware
	 * address as uppercase hex pairs joined by ':'; %02X prints a negative byte as two digits, so
	 * -1 becomes "FF". No such interface, a null address or an exception gives "".
	 */
	public static String getMACAddress(boolean isNoAddress)
	{
		String interfaceName = "wlan0";
		String address;

		try
		{
			ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				if (!intf.getName().equalsIgnoreCase(interfaceName))
					continue;

				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";

				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				// Removes the trailing ':' added after the last pair.
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				address = buf.toString();

				if(isNoAddress)
					address = address.replace(":", "").replace("-", "").replace(".", "");

				if(address.endsWith("020000000000")) // 안드로이드에서 MAC주소를 가져올 수 없을 때의 값
					address = "";

				return address;
			}
		}
		catch(Exception e)
		{
    		android.util.Log.e("trade", "getMACAddress Exception! " + e.getMessage());
    		e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns a random ID kept in an INSTALLATION file in the app's files directory; the first
	 * call creates it, so later calls return the same value while the file exists. Any I/O failure
	 * gives "".
	 */
	public static String getUUID(Context context)
	{
		String sID = "";
		File installation = new File(context.getFilesDir(), "INSTALLATION");
		try
		{
			// The file must be written before it is read on the first call.
			if (!installation.exists())
				writeInstallationFile(installation);

			sID = readInstallationFile(installation);
		}
		catch(Exception e)
		{
			sID = "";
		}

		return sID;
	}

	public static String readInstallationFile(File installation) throws IOException
	{
	    RandomAccessFile f = new RandomAccessFile(installation, "r");
	    // Reads the whole file in one pass; the length is cast to int.
	    byte[] bytes = new byte[(int) f.length()];
	    f.readFully(bytes);
	    f.close();

	    return new String(bytes);
	}

	/**
	 * Overwrites any existing file with a new random UUID string in the default charset.
	 */
	public static void writeInstallationFile(File installation) throws IOException
	{
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * Returns the byte as 0 to 255, so -1 gives 255, the same value as data & 0xff.
	 */
	public static int getUnsignedByte(byte data)
	{
		int value = data;

		try
		{
	        ByteBuffer buf = ByteBuffer.allocate(1);
	        buf.put(data);
	        ((Buffer)buf).position(0);

	        value = buf.get() & 0xff;
		}
		catch (Exception e)
		{
		}

        return value;
    }

	/**
	 * Encodes in EUC-KR; if the charset is unsupported the result is null.
	 */
	public static byte[] getBytes(String szOri)
	{
		try
		{
			return szOri.getBytes("euc-kr");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] combine(byte[] one, byte[] two)
	{
		// When the first array is null, the second array itself is returned, not a copy.
		if(one == null)
			return two;

	    byte[] combined = new byte[one.length + two.length];
	    System.arraycopy(one,0,combined,0         ,one.length);
	    System.arraycopy(two,0,combined,one.length,two.length);
	    return combined;
	}

	/**
	 * Splits by character count into pieces of 3072 characters; a 7000-character message gives
	 * pieces of 3072, 3072 and 856. An empty message gives one empty string.
	 */
	public static ArrayList<String> split1024byte(String msg)
	{
		final int maxByte = 1024 * 3; //	Korean is 3bytes
		ArrayList<String> sndData = new ArrayList<String>();
		boolean fLast = false;
		int nStart = 0;
		while (!fLast)
		{
			int nEnd = nStart + maxByte;
			if(nEnd > msg.length())
			{
				nEnd = msg.length();
				fLast = true;
			}

			sndData.add(msg.substring(nStart, nEnd));
			nStart = nEnd;
		}

		return sndData;
	}

	public static void myLog(String szTag, ArrayList<String> sndData)
	{
		// The tag line is written again before every piece.
		for (String msg : sndData)
		{
			mlog.h("Snd:" + szTag);
			mlog.h("sndData=[" + msg + "]");
		}
	}

	public static Date getKSNow()
	{
		// The returned Date is the current instant; the zone set on the Calendar does not change
		// it.
		Calendar cal = Calendar.getInstance(SeoulTimeZone);
		return cal.getTime();
	}

	/**
	 * Builds a Date from Seoul wall-clock fields; month is 1-based and turned into Calendar's
	 * 0-based form. Zero or negative year, month or day, or negative time fields give null.
	 */
	public static Date getKSDate(int year, int month, int day, int hour, int min, int sec)
	{
		if(year <= 0 || month <= 0 || day <= 0 || hour < 0 || min < 0 || sec < 0)
			return null;

		Calendar cal = Calendar.getInstance(SeoulTimeZone);
		cal.set(year, month - 1, day, hour, min, sec);
		// Clears the milliseconds left from the current time, so equal inputs give equal Dates.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static String readStockCodeConvetURL(String szCode, String szGubun)
	{
		// An empty code gives null; an empty szGubun returns the code as passed, without adding
		// the "A".
		if(isEmpty(szCode))
			return null;

		if(isEmpty(szGubun))
			return szCode;

		String szRet = null;
		String szCodeForSend = makeFullStockCode(szCode);
		String address = "https://mobilestock.example/mobilestock/corpinfo/StockCodeConvert.aspx?code=" + szCodeForSend;
		BufferedReader br = null;

		try
		{
			// The request goes to the address returned by Etc.serviceUrl for the conversion URL.
			URLConnection connection = new URL(Etc.serviceUrl(address)).openConnection();
			br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			szRet = br.readLine(); // 첫 줄만 읽는다.

			br.close();
		}
		catch(Exception e)
		{
			android.util.Log.i("trade", "stock list downloading error:" + e.toString());

			e.printStackTrace();
		}
		finally
		{
			// The finally also closes the reader when opening the connection or reading fails.
			app.Util.close(br);
		}

		if(!isEmpty(szRet))
		{
			// The first reply line is comma-separated, and long, normal and short pick fields 1, 2
			// and 3. An empty reply, a failed download, a reply without the field or any other
			// szGubun gives the A-prefixed code.
			String[] szField = szRet.split(",");
			try
			{
				if(szGubun.equalsIgnoreCase("long"))
					szRet = szField[1];
				else if(szGubun.equalsIgnoreCase("normal"))
					szRet = szField[2];
				else if(szGubun.equalsIgnoreCase("short"))
					szRet = szField[3];
				else
					szRet = szCodeForSend;
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				szRet = szCodeForSend;
			}
		}
		else
			szRet = szCodeForSend;

		return szRet;
	}

	static public int getTextColorByBackgroundColor(int iColor)
	{
		int iRed = Color.red(iColor);
		int iGreen = Color.green(iColor);
		int iBlue = Color.blue(iColor);
		// Weights the channels 299, 587 and 114 per thousand. Yellow (255, 255, 0) gives (76245 +
		// 149685) / 1000 = 225, so the text is black; blue (0, 0, 255) gives 29070 / 1000 = 29, so
		// the text is white.
		int iAVg = (Math.round(iRed * 299) + Math.round(iGreen * 587) + Math.round(iBlue*114))/1000;
		return iAVg >= 128 ? Color.BLACK : Color.WHITE;
	}

	static public int getSoftButtonsBarSizePort(Activity activity)
	{
	    // getRealMetrics is only available with API 17 and +
	    if (Build.VERSION.SDK_INT >= 17)
	    {
	        DisplayMetrics metrics = new DisplayMetrics();
	        // getMetrics gives the height apps can use and getRealMetrics the full display height;
	        // the difference is the bar's height, and 0 when there is none.
	        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        int usableHeight = metrics.heightPixels;
	        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	        int realHeight = metrics.heightPixels;
	        if (realHeight > usableHeight)
	            return realHeight - usableHeight;
	        else
	            return 0;
	    }

	    return 0;
	}

    /**
     * Returns the TongSeed.Enc result when it is non-empty. If it is empty or throws, the original
     * text comes back when isReturnOri is true and "" otherwise. Empty input gives "".
     */
    public static String getEncByTongSeed(String szData, boolean isReturnOri)
    {
        if (isEmpty(szData))
            return "";

        String szRet = "";
        try
		{
        	szRet = TongSeed.Enc(guardNull(szData));
		}
        catch(Exception e)
        {
        }

        if(!isEmpty(szRet))
            return szRet;

        if(isReturnOri)
            return szData;

        return "";
    }

    /**
     * Skips every NUL char, not only trailing ones: {'a', '\0', 'b'} gives "ab".
     */
    public static String getCharToString(char[] CharArray)
	{
		String szRet = "";
		for(int n=0; n<CharArray.length; n++)
		{
			if(CharArray[n] == '\0')
				continue;

			szRet += Character.toString(CharArray[n]);
		}

		return szRet;
	}

	/**
	 * Treats the byte as unsigned: (byte)0x80 gives 128.
	 */
	public static int byteToIntFlags(byte btData)
	{
		return 0x00FF & btData;
	}

	/**
	 * Sets the bits of iChk: 0b0101 with 0b0010 gives 0b0111.
	 */
	public static int setFlags(int iData, int iChk)
	{
		return iData | iChk;
	}

	/**
	 * True when any bit of iChk is set in iData, not only when all are.
	 */
	public static boolean isSettedFlag(int iData, int iChk)
	{
		return (iData & iChk) != 0;
	}

	/**
	 * Clears the bits of iChk: 0b0111 without 0b0011 gives 0b0100.
	 */
	public static int clearFlags(int iData, int iChk)
	{
		return iData & (~iChk);
	}

	/**
	 * Returns 0 whatever the input.
	 */
	public static int clearAllFlags(int iData)
	{
		return 0;
	}

	/**
	 * Keeps only the low 16 bits: 0x12345 gives 0x2345.
	 */
	public static int getSmallRequestCode(int iData)
	{
		return iData & 0x0000FFFF;
	}
}
