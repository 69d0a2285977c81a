/*
 * Order handler whose behavior branches on the order type's 자기융자상환 flag, read once at
 * construction: with the flag set, the base panel setup is skipped and initForm fills a date
 * field. When no stock is selected, maximizing the amount asks the user to pick one first.
 */
package semaphore.stocktrade.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.mlog;

public class MaedoHandler extends TradeHandler {
    private boolean 자기융자상환;

    public MaedoHandler(Intent intent, OrderType orderType) {
        super(intent, orderType);
        자기융자상환 = orderType.is자기융자상환();
    }

    @Override
    protected void initOrderPanel(final BaseTradeForm form) {
        if (!자기융자상환) {
            super.initOrderPanel(form);
        }
        form.btnRate.setEnabled(true);
    }

    @Override
    void maximizeOrderAmount(final BaseTradeForm form) {
        if (TradeMain.getSelectedStockData() == null) {
            // Confirming the dialog starts stock selection instead of computing the amount.
            TradeApp.showConfirm("보유 주식 선택", "보유 주식을 선택하십시오.", new TradeApp.ConfirmListener() {
                @Override
                public synchronized void onClick(DialogInterface dialog, int which) {
                    selectStockForOrder(form);
                }
            });
        } else {
            super.maximizeOrderAmount(form);
        }
    }

    @Override
    public void processOrder(final BaseTradeForm form) {
        super.sendOrderRequest(form, null);
    }


    @Override
    void initForm(BaseTradeForm form) {
        if (TradeMain.getSelectedStockData() == null) return;
        maximizeOrderAmount(form);
        mlog.l("MaedoHandler: initForm: 자기융자상환=" + 자기융자상환);
        if (자기융자상환) {
            String date = getCreditDate();
            // An 8-character credit date is split 4/2/2 with slashes; any other value, null
            // included, falls back to today's date formatted by BaseTradeForm.dfDate.
            if (date != null && date.length() == 8) {
                date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
            }
            else date = null;
            EditText edtDate = (EditText)form.findViewById(R.id.date);
            // The date is written only when the form has a field with id date.
            if (edtDate != null) {
                if (date == null) {
                    Calendar c = Calendar.getInstance();
                    date = BaseTradeForm.dfDate.format(c.getTime());
                    edtDate.setText(date);
                }
                else edtDate.setText(date);
            }
        }
    }
}
