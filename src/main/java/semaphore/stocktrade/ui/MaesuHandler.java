/*
 * Order handler that computes the maximum order amount through TradeSession and picks stocks
 * through a separate activity. maximizeOrderAmount calls sendCalcAvailableReq, which sets a
 * pending flag, asks for the calculation with the form's handler as the reply target, and shows a
 * progress dialog. abortMaxAmountCalculation reads that flag and clears it. When the price is
 * editable but zero, the user is first asked to use the current price.
 */
package semaphore.stocktrade.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.sise.SiseAgent;

public class MaesuHandler extends TradeHandler {
    private int maxAmountType;
    private boolean doMaximizedOrderAmount;

    private final static int SELECT_STOCK_ACT = 34564;

    public MaesuHandler(int maxAmountType, OrderType maesuOrderType) {
        super(null, maesuOrderType);
        this.maxAmountType = maxAmountType;
    }

    public MaesuHandler(int maxAmountType, OrderType maesuOrderType, OrderType preShamhoOrderType) {
        super(null, maesuOrderType, preShamhoOrderType);
        this.maxAmountType = maxAmountType;
    }

    @Override
    void initOrderPanel(BaseTradeForm form) {
        super.initOrderPanel(form);
        // The date field is hidden only when the form has one.
        if (form.edtDate != null) form.edtDate.setVisibility(View.GONE);
        form.btnRate.setEnabled(true);
    }

    @Override
    public void selectStockForOrder(Activity form) {
        // Started for a result with request code SELECT_STOCK_ACT, passing the current favorite
        // page and, when an app instance exists, its package name.
        Intent iSelectStt = new Intent( "semaphore.stockguru.SelectStock");
        iSelectStt.putExtra("currentFavoritePage", TradeMain.currentFavoritePage);
        if (TradeApp.getInstance() != null)
            iSelectStt.putExtra("callerSemaTradeModulePackageName", TradeApp.getInstance().getPackageName());
        form.startActivityForResult(iSelectStt, SELECT_STOCK_ACT);
    }


    protected void sendCalcAvailableReq(int orderPrice, BaseTradeForm form) {
        doMaximizedOrderAmount = true;
        TradeSession.getInstance().calcMaxOrderAmount(orderPrice, form.getOrderOption(), getOrderType(), form.handler);
        TradeApp.showProgress(null, "매수 가능수량 조회 중입니다.", null);
    }

    @Override
    boolean abortMaxAmountCalculation() {
        // Test-and-clear: returns true at most once per request sent by sendCalcAvailableReq.
        boolean b = doMaximizedOrderAmount;
        doMaximizedOrderAmount = false;
        return b;
    }

    @Override
    void maximizeOrderAmount(final BaseTradeForm form) {
        final int orderPrice = form.getOrderPrice();
        // A zero price with a non-editable order option is sent unchanged, without asking.
        if (orderPrice == 0 && form.getOrderOption().isPriceEditable()) {
            final int currPrice = SiseAgent.getCurrentPrice();
            TradeApp.showConfirm("매수 가능 수량 조회", "가격이 설정되지 않았습니다\n 현재가(" + currPrice + "원)을 기준으로 계산하시겠습니까?", new TradeApp.ConfirmListener() {
                @Override
                public synchronized void onClick(DialogInterface dialog, int which) {
                    // The confirmed price is written into the form before the request, so both use
                    // the same value.
                    form.setPrice(currPrice);
                    sendCalcAvailableReq(currPrice, form);
                }
            });
        }
        else {
            sendCalcAvailableReq(orderPrice, form);
        }
    }

    @Override
    public void processOrder(BaseTradeForm form) {
        super.sendOrderRequest(form, null);
    }

    protected boolean hasFixedAmount() {return false;}
}
