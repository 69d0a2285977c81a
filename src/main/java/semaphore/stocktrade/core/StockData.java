/*
 * Holds one stock's result fields from a transaction as a key/value map, plus a separate map of
 * color values. The full constructor normalizes the stock number, passes the items and the color
 * map through TradeMain.filterItems, and asks the session for an order number. Values are read as
 * strings or as ints with commas and leading zeros removed. Order price and price type are not
 * stored here but are computed by the session from this object.
 */
package semaphore.stocktrade.core;

import java.util.HashMap;
import java.util.Map.Entry;

import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public class StockData {
    /**
     * Raw HashMap, so values may be any object; getValue converts them with toString.
     */
    private HashMap items;
    /**
     * Passed to TradeMain.filterItems in the constructor and read by getColorValue.
     */
    private HashMap<String, String> colorItems = new HashMap<String, String> ();

    private String stockNo;
    private String companyName;
    private String priceType;
    private String trCode;
    private int orderNo;

    public int tartgetPage;
    /**
     * Zero-length typed array that lets getEntries return an Entry[] of the right size.
     */
    Entry[] noEntries = new Entry[0];
    
    public StockData(String stockNo, String trCode, String companyName, HashMap items) {
        this.stockNo = Util.makeSimpleStockCode(stockNo);
        this.companyName = companyName;
        // items becomes the map returned by filterItems, not necessarily the map passed in.
        this.items = TradeMain.filterItems(items, colorItems);

        this.trCode = trCode;
        // Requires a live TradeSession; with none, getInstance would return null and this call
        // would throw.
        this.orderNo = TradeSession.getInstance().getOrderNo(this);
    }
    
    /**
     * Uses the given map as is: stockNo, trCode and the order number stay unset and the color map
     * stays empty.
     */
    public StockData(HashMap items) {
    	this.items = items;
    	this.companyName = "";
    }
    
    public final String getStockNo() {
        return Util.guardNull(this.stockNo);
    }
    
    public final String getCompanyName() {
        return this.companyName;
    }
    
    /**
     * A missing key or a null value both return null.
     */
    public final String getValue(String key) {
        Object o = this.items.get(key);
        return (o == null) ? null : o.toString();
    }
    
    public final void setValue(String key, String value) {
        this.items.put(key, value);
    }

    public final void setColorValue(String key, String value) {
        this.colorItems.put(key, value);
    }

    public final void removeValue(String key) {
        this.items.remove(key);
    }

    public final HashMap getItems() {
        return this.items;
    }

    /**
     * A null argument is ignored; when there are no items yet, the given map itself is adopted, so
     * later changes to it show through. Otherwise its entries overwrite existing keys.
     */
    public final void appendItems(HashMap newItems) {
        if(newItems==null)
        	return;

        HashMap oldItems = this.items;
        if(oldItems==null){
        	this.items = newItems;
        	return;
        }

        oldItems.putAll(newItems);
    }
    
    /**
     * Returns "" when there are no color values or the key is empty, but null when neither the key
     * nor its suffixed form is present.
     */
    public final String getColorValue(String key) {
        do {
            if (this.colorItems == null || this.colorItems.size() <= 0 || Util.isEmpty(key))
                break;

            String ret = this.colorItems.get(key);
            if (Util.isEmpty(ret))
                ret = this.colorItems.get(key + "KeyShowUDColor");  /*없으면 KeyShowUDColor 접미 키로 조회*/

            return ret;
        } while (false);

        return "";
    }

    /**
     * Any failure, including a missing key or non-numeric text, returns nValueWhenError.
     */
    public final int getIntValue(String key, int nValueWhenError)
    {
        int ret = nValueWhenError;
        try
        {
            String sValue = getValue(key);
            // Removes leading zeros but keeps a lone one: "000" becomes "0" and "001,234" becomes
            // "1,234", then 1234 after the commas go.
            sValue = sValue.replaceFirst("^0+(?!$)", "");                           
            sValue = sValue.replaceAll(",", "");
            
            ret = Integer.parseInt(sValue);
        }
        catch (Exception e)
        {
        }

    	return ret;
    }

    public String getTrCode() {
        return this.trCode;
    }
    
    public int getOrderNo() {
    	return this.orderNo;
    }

    public void clearOrderNo() {
    	this.orderNo = 0;
    }
    
    public int getOrderPrice() {
        return TradeSession.getInstance().getOrderPrice(this);
    }
    
    public String getPriceType() {
        return TradeSession.getInstance().getPriceType(this);
    }
    
    /**
     * Returns a new array on each call, so changing it does not change items; the entries
     * themselves are still the map's.
     */
    public Entry[] getEntries() {
        return (Entry[]) this.items.entrySet().toArray(this.noEntries);
    }
}
