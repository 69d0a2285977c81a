/*
 * Buy variant of BaseTradeForm, giving one sub-layout for every order type, the buy tab index and
 * a red alert title.
 */
package semaphore.stocktrade.ui;

import android.graphics.Color;

import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.tradecore.R;

/**
 * Form for buy orders.
 */
public class MaesuForm extends BaseTradeForm
{
	@Override
	protected int getSubFormId(OrderType orderType)
	{
		return R.layout.maesu_sub;
	}

	@Override
	protected void initOrderPanel()
	{
		// The base panel is set up first, then the order options on top of it.
		super.initOrderPanel();
		initOrderOptions();
	}

	@Override
	public int getTradeTabId()
	{
		return TradeMain.getTabIndex_매수();
	}

	@Override
	public int getAlertTitleColor(){
		return Color.rgb(255, 80, 80);
	}
}
