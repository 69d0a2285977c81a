package semaphore.stocktrade.ui;

import android.content.Intent;

import semaphore.stocktrade.core.OrderType;

/**
 * Correct/cancel handler: the order is built from the order picked on the correct tab.
 */
public class JungjungHandler extends TradeHandler {

    public JungjungHandler(Intent picker, OrderType orderType) {
        super(picker, orderType);
    }

    @Override
    public void processOrder(BaseTradeForm form) {
        sendOrderRequest(form, TradeMain.getSelectedStockData());
    }
}
