/*
 * Sell variant of BaseTradeForm, giving one sub-layout for every order type, the sell tab index
 * and a blue alert title.
 */
package semaphore.stocktrade.ui;

import android.graphics.Color;

import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.tradecore.R;

/**
 * Form for sell orders.
 */
public class MaedoForm extends BaseTradeForm
{
	@Override
	protected int getSubFormId(OrderType orderType)
	{
		return R.layout.maedo_sub;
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
		return TradeMain.getTabIndex_매도();
	}

	@Override
	public int getAlertTitleColor(){
		return Color.rgb(100, 140, 255);
	}
}
