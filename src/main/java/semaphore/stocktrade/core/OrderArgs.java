/*
 * Carries one order from the trade form to its handler. A new order has an OrderOption and no
 * orderInfo, while a correction or cancel, built by the StockData constructor, has orderInfo and
 * no option. Every constructor ends in the private one, and only tradeHandler and date can change
 * afterwards.
 */
package semaphore.stocktrade.core;

import java.util.HashMap;

import semaphore.stocktrade.ui.TradeHandler;

/**
 * One order as the form fills it in; orderInfo is the original order for a correction or cancel.
 */
public class OrderArgs {
    public TradeHandler tradeHandler;
    public final TradeAccount account;
    public final String stockNo;
    public final int amount;
    public final int price;
    public String date;
    public final StockData orderInfo;
    private final OrderOption option;

    public OrderArgs(TradeAccount account, OrderOption option, String stockNo, String stockName, int amount, int price, String date, HashMap<String, String> extData) {
        this(account, option, null, stockNo, amount, price);
        // Only this constructor sets date; the others leave it null.
        this.date = date;
    }

    public OrderArgs(TradeAccount account, OrderOption option, String stockNo, String stockName, int amount, int price, HashMap extData) {
        this(account, option, null, stockNo, amount, price);
    }

    public OrderArgs(TradeAccount account, StockData orderInfo, String stockNo, String stockName, int amount, int price, HashMap extData) {
        this(account, null, orderInfo, stockNo, amount, price);
    }

    /**
     * Shared by every public constructor; whichever of option and orderInfo is not given stays
     * null.
     */
    private OrderArgs(TradeAccount account, OrderOption option, StockData orderInfo, String stockNo, int amount, int price) {
        this.account = account;
        this.option = option;
        this.orderInfo = orderInfo;
        this.stockNo = stockNo;
        this.amount = amount;
        this.price = price;
    }

    public OrderOption getOption() {
        return option;
    }
}
