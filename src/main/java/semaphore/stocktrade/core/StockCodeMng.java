/*
 * Keeps a two-way mapping between public stock codes and internal integer codes, filled from
 * comma-separated lines. setStockCodeList rebuilds both maps and stamps lastUpdated, and
 * checkDownloaded uses that stamp to decide whether the list is fresh. The lookup methods return 0
 * or "" when the maps are unusable. The convert methods fall back to parsing or formatting the
 * code itself when no mapping exists.
 */
package semaphore.stocktrade.core;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import semaphore.stocktrade.util.Util;

public class StockCodeMng {
	private static final String TAG = "lcwStockCodeMng";
    public static final String stockCodeConvertURL = "https://stockinfo.example/mobilestock/corpinfo/StockCodeConvert.aspx";
    public static final String stockMngURL = "https://stockinfo.example/mobilestock/corpinfo/stockcodespecial.aspx";
    /**
     * Both patterns are used by checkDownloaded to parse lastUpdated, the date-only one as a
     * fallback and also to compare calendar days.
     */
    static DateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
    static DateFormat dfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * The two maps are inverses: public code to internal code, and internal code, as a string, to
     * public code.
     */
    static Hashtable<String, String> stockCodeListToInt = new Hashtable<String, String>();
    static Hashtable<String, String> stockCodeListToPub = new Hashtable<String, String>();

    /**
     * Empty until a list has been loaded; checkDownloaded treats empty as not downloaded.
     */
    static String lastUpdated = "";
    /**
     * Each line is "internal,public[,...]"; lines that are empty, have fewer than two columns, or
     * have an internal code of 0 or less are skipped. For example "1234, 005930" maps "1234" and
     * the normalized public code to each other.
     */
    public static void setStockCodeList(ArrayList<String> list) {
        if (list == null || list.size() <= 0) {
            Log.e(TAG, "setStockCodeList : data=" + (list == null ? "is null" : "size is 0"));
        }

        if (stockCodeListToInt == null) {
            Log.e(TAG, "setStockCodeList : stockCodeList is null");
        }

        // A null list throws inside the loop after both maps were cleared; the catch leaves them
        // empty and lastUpdated unchanged.
        try {
            int ind = 0;

            // Clearing both maps under one lock keeps readers that lock on the same map from
            // seeing a half-built pair.
            synchronized (stockCodeListToInt) {
                stockCodeListToInt.clear();
                stockCodeListToPub.clear();

                for (String s : list) {
                    if (Util.isEmpty(s)) {
                        Log.i(TAG, "stockcode error line=" + ind + ", data is empty!!!");
                        continue;
                    }

                    String[] cols = s.split(",");
                    if (cols.length < 2) {
                        Log.i(TAG, "stockcode error=(" + s + ") line=" + ind);
                        Log.i(TAG, "stockcode error line=" + ind);
                        continue;
                    }

                    ind++;
                    Integer iCode = Util.tryParseInt0(Util.tryTrim(cols[0]));
                    if (iCode <= 0)
                        continue;

                    // The public code is normalized the same way getIntCode normalizes its input,
                    // so lookups match stored keys.
                    String pub = Util.makeSimpleStockCode(Util.tryTrim(cols[1]));
                    Log.i(TAG, "pubStockCode(공용)=" + pub + ", stockCode(내부사용)=" + iCode);
                    stockCodeListToInt.put(pub, iCode + "");
                    stockCodeListToPub.put("" + iCode, pub);
                }
            }

            lastUpdated = dfDateTime.format(new Date());
        } catch (Exception e) {
            Log.i(TAG, "setStockCodeList() : stock list downloading error:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Unequal sizes also count as empty: two lines with the same public code but different
     * internal codes leave the maps mismatched, and every lookup then returns 0 or "".
     */
    public static boolean isEmpty() {
        if (stockCodeListToInt == null || stockCodeListToInt.size() <= 0
                || stockCodeListToPub == null || stockCodeListToPub.size() <= 0
                || stockCodeListToInt.size() != stockCodeListToPub.size())
            return true;
        return false;
    }

    public static int getIntCode(String s) {
        if (isEmpty())
            return 0;
        if (Util.isEmpty(s))
            return 0;

        // The input is normalized before lookup, so differently formatted forms of one code find
        // the same entry.
        String pub = Util.makeSimpleStockCode(s);
        if (stockCodeListToInt.containsKey(pub)) {
            return Util.tryParseInt0(stockCodeListToInt.get(pub));
        }

        return 0;
    }

    /**
     * Codes of 0 or less and unknown codes return "", never null.
     */
    public static String getPubCode(int iCode) {
        if (isEmpty())
            return "";
        if (iCode <= 0)
            return "";

        String sCode = iCode + "";
        if (stockCodeListToPub.containsKey(sCode)) {
            return Util.makeSimpleStockCode(stockCodeListToPub.get(sCode));
        }

        return "";
    }

    /**
     * True only if the list was loaded today and either it is still before 09:00 or the load was
     * at or after 09:00. Loaded at 08:30 and checked at 10:00 gives false, so one reload happens
     * after the market opens; loaded yesterday always gives false.
     */
    public static boolean checkDownloaded() {
        if (isEmpty() || Util.isEmpty(lastUpdated))
            return false;

        Date dLast = null;
        try {
            dLast = dfDateTime.parse(lastUpdated);
        } catch (ParseException e1) {
            try {
                dLast = dfDate.parse(lastUpdated);
            } catch (ParseException e2) {
            }
        }

        // A stamp that matches neither pattern is treated as not downloaded.
        if (dLast == null)
            return false;

        Date dNow = Calendar.getInstance().getTime();
        if (dfDate.format(dLast).compareTo(dfDate.format(dNow)) == 0) {
            int hNow = dNow.getHours();
            int hLast = dLast.getHours();

            // 오늘날짜 이면서 9시 이전에는 스킵. 장 시작 후에는 한번 다시 다운로드.
            if (hNow < 9 || hLast >= 9)
                return true;
        }

        return false;
    }

    /**
     * Invalid codes give 0. A valid code with no mapping is parsed as a number, so "1234" without
     * an entry yields 1234.
     */
    public static int convertIntStockCode(String stockCode) {
        if (!Util.isValidStockNo(stockCode))
            return 0;

        int iCode = StockCodeMng.getIntCode(stockCode);
        if (iCode <= 0) {
            iCode = Util.tryParseInt0(stockCode);
        }

        return iCode;
    }

    /**
     * Without a mapping the number itself is formatted as a code, so a value never yields ""
     * unless it is 0 or less.
     */
    public static String convertStrStockCode(int stockCode) {
        if (stockCode <= 0)
            return "";

        String sCode = getPubCode(stockCode);
        if (Util.isEmpty(sCode)) {
            sCode = Util.makeSimpleStockCode(stockCode + "");
        }

        return sCode;
    }
}
