/*
 * Order form for correcting or canceling an existing order, built on BaseTradeForm with its own
 * sub-layout, button style and order-number field. The order button stays disabled until onResume
 * finds a selected stock with a nonzero order number, and then the order number, amount and price
 * are filled in. On an order type change, onPayTypeChanged relabels the button with the label's
 * last two characters. If the label's first two characters differ from those saved by
 * setSpecailData, it also clears the order number and edits. isOnlyModifyOrder and
 * isOnlyCancelOrder read that button text back.
 */
package semaphore.stocktrade.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.mlog;

public class JungjungForm extends BaseTradeForm
{
	private String oldOrderTypeLabel = "";
	private String maxAmount;
	private boolean doCheckOrderType = true;
	private TextView orderNo;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Both gradient stops are the same color, so the background is solid.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF98B166, 0xFF98B166});
		View bg = findViewById(R.id.canvas);
		bg.setBackgroundDrawable(gradient);
		
	}
	@Override
	protected int getSubFormId(OrderType orderType)
	{
		// 정정 주문용 하위 layout
		return R.layout.jungjung_sub;
	}
	
	@Override
	protected void initOrderPanel()
	{
		super.initOrderPanel();
		btnOrder.setBackgroundResource(R.drawable.btn_jungjung_shape);
		btnOrder.setTextColor(Color.WHITE);
		btnOrder.setEnabled(false);
		orderNo = (TextView)findViewById(R.id.orderNo);
		// Tapping the order number reopens stock selection through onClick.
		orderNo.setOnClickListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		StockData stockData = TradeMain.getSelectedStockData();
		if(stockData == null || stockData.getOrderNo() == 0)
		{
			btnOrder.setEnabled(false);
			orderNo.setText(null);
			clearEdit(false);
			return;
		}
		btnOrder.setEnabled(true);
		// Amount defaults to the handler's maximum order amount, and price to the original order
		// price.
		edtAmount.setText(orderHandler.getMaxOrderAmount());
		orderNo.setText(""+stockData.getOrderNo());
		TradeApp.slog("JungJungForm orderNo set=",""+stockData.getOrderNo());
		
		setPrice(stockData.getOrderPrice());

	}

	
	@Override
	protected void onPayTypeChanged()
	{
		mlog.h("dev : onPayTypeChanged 정정");
		super.onPayTypeChanged();
		
		String label = orderHandler.getOrderType().getLabel();
		// For example, a label ending in 취소 gives the button text 취소.
		btnOrder.setText( label.substring(label.length() - 2 ) );
		btnOrder.setTextColor(Color.WHITE);
		StockData stockData = TradeMain.getSelectedStockData();
		if( stockData  != null ){
			// The label comparison runs when checking is on, when the stock's page is NO_PAGE, or
			// when the stock has no orderType value.
			if( doCheckOrderType || stockData.tartgetPage == TradeMain.NO_PAGE || stockData.getValue(TradeMain.orderType) == null  ){
				if(  label != null &&  oldOrderTypeLabel != null ) {
					if( label.length() >= 2 && oldOrderTypeLabel.length() >= 2 ) {
						// 정정 or  취소 변경  //ex) 지정가 재분류 정정 <-> 지정가 재분류 취소 
						if( !(label.substring(0,2)).intern().equals((oldOrderTypeLabel.substring(0,2))) )//  stockData 초기화 해주기. 
						{
							stockData.clearOrderNo();
							orderNo.setText(null); 
							super.clearEdit();
							Log.d("trace", "JungJungForm orderNo, price, vol cleared");
						}
					}
				}
			}
			// The button text is refined from the stock's 증권통거래모듈내부매수매도구분 value only when an order
			// number is both shown and stored.
			if( orderNo != null && !Util.isEmpty(orderNo.getText().toString()) &&stockData.getOrderNo() > 0)
			{
				setOrderBtnTxtEXT(stockData.getValue("증권통거래모듈내부매수매도구분"));
			}	
			// Resetting the page means later calls also take the comparison path above.
			stockData.tartgetPage = TradeMain.NO_PAGE;
		} else {
			// 현재 선택된 종목이 없을때 ( 고정 화면 ) 
			orderNo.setText(null);
			Log.d("trace","JungJungForm orderNo clear2");
			// The flag limits initStockCount to the first call made with no stock selected and an
			// empty price field.
			if( !isSettedStockCount_JungJung && Util.isEmpty(edtPrice.getText().toString())){ //최초 1번만.....
				mlog.h("dev : onPayTypeChanged initStockCount 정정 처음한번");
				initStockCount();  
				isSettedStockCount_JungJung = true;
			}
		}

		

		boolean priceEditable = orderHandler.getOrderType().isPriceEditable(); 
		edtPrice.setEnabled(priceEditable);
		edtPrice.setFocusable(priceEditable);
		setEditPriceStyle();
		 
		edtAmount.setEnabled(orderHandler.getOrderType().isAmountEditable());
		// Checking is turned back on after every call, so a setCheckOrderType(false) made
		// beforehand covers only one change.
		setCheckOrderType(true); // 초기화
	}
	
	public void onClick(View v)
	{
		int id = v.getId();
		if( id == R.id.orderNo)
		{
			orderHandler.selectStockForOrder(this);
			clearEdit(false);
		}
		else
			super.onClick(v);
	}
	
	
	/**
	 * Saves the current non-empty order type label as the base that onPayTypeChanged compares
	 * against; returns false only when there is no handler.
	 */
	protected boolean setSpecailData() // for 정정
	{
		if( orderHandler == null )
			return false;
		
		OrderType orderType = orderHandler.getOrderType();
		
		if( orderType != null )
		{
			String label = orderType.getLabel();
			if( label != null && label.length() > 0)
				oldOrderTypeLabel = orderType.getLabel();
		}
		
		return true;
	}
	
	protected boolean clearSpecailCtrl()
	{
		// order no, price for insert 주문 
		orderNo.setText(null);
		return true;
	}
	
	protected void setCheckOrderType(boolean doCheckOrderType){
		 this.doCheckOrderType = doCheckOrderType;
	}
	
	@Override
	public int getTradeTabId()
	{
		return TradeMain.getTabIndex_정정();
	}
	@Override
	protected boolean isOnlyModifyOrder() {
		// True when the button text, which onPayTypeChanged sets from the order type label,
		// contains 정정.
		String orderTypeLable =  Util.guardNull( btnOrder.getText().toString() );
		if( orderTypeLable.contains("정정") )
			return true;
		return false;
	}
	@Override
	protected boolean isOnlyCancelOrder() {
		String orderTypeLable = Util.guardNull( btnOrder.getText().toString() );
		if( orderTypeLable.contains("취소") )
			return true;
		return false;
	}
	@Override
	public int getAlertTitleColor(){
		return Color.rgb(0, 200, 0);
	}
}
