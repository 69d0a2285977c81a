/*
 * Feeds an Android list with the latest quote packet from SiseAgent: one row per entry of its hoga
 * array, plus a first row for sangHanGa and a last row for haHanGa. refreshData reloads the
 * packet; on its first call, which the constructor makes, it also schedules a one-time scroll
 * message. setSiseData stores the current and previous-day prices that getView uses to color each
 * price and to frame the row whose price equals the current one. Row views are recycled through a
 * ViewHolder kept in each view's tag.
 */
package semaphore.stocktrade.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import semaphore.stocklib.BorderShape;
import semaphore.stocktrade.core.HogaInfo;
import semaphore.stocktrade.sise.HogaInfoList;
import semaphore.stocktrade.sise.SiseAgent;
import semaphore.stocktrade.sise.SiseInfo;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

public class HogaListAdapter extends BaseAdapter {
	private HogaInfoList hogaInfo;
	private HogaInfo hogas[];
	private LayoutInflater layoutInflater;
	private static HogaInfo dummy = new HogaInfo(0, 0, false); // null 방지를 위한 dummy
	private int nowValue;
	private int lastDayPrice;
	/**
	 * Shared by every instance and every row; with SRC mode the filter color set in the static
	 * block replaces the shape's own color.
	 */
	private static Drawable nowValueBorder;
	/**
	 * Gets only the first scroll message, because refreshData clears it after sending.
	 */
	private Handler layoutObserver;
	
	static {
        BorderShape shape = new BorderShape();
        nowValueBorder = new ShapeDrawable(shape);
        nowValueBorder.setColorFilter(0xC0FFFF00, PorterDuff.Mode.SRC);
	}

	public HogaListAdapter(Handler layoutDoneListener, LayoutInflater layoutInflater) {
		this.layoutInflater = layoutInflater;
		layoutObserver = layoutDoneListener;
        refreshData();
	}
	
	public void refreshData()
	{
		hogaInfo = SiseAgent.getLastHogaPacket();
		hogas = hogaInfo.getHogaList();
		notifyDataSetChanged();
		
		if( layoutObserver != null )
		{
			// Delayed by 500 ms; nulling the field afterwards limits this message to the first
			// refresh.
			layoutObserver.sendEmptyMessageDelayed(BaseTradeForm.LISTVIEW_SCROLL, 500);
			layoutObserver = null;
		}
	}

	@Override
	public int getCount() {
		return hogas.length + 2;// 상한가, 하한가 행 포함
	}

	@Override
	public Object getItem(int position) {
		if (position == 0)
			return hogaInfo.sangHanGa;
		else if (position == hogas.length + 1)
			return hogaInfo.haHanGa;
		else
			return hogas[position - 1];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder;
		if (convertView == null) {
			// inflate layout
			convertView = layoutInflater.inflate(R.layout.hogarow, parent,
					false);

			// set viewholder
			vHolder = new ViewHolder();
			vHolder.llHogaRow = (LinearLayout) convertView
					.findViewById(R.id.hogaRow);
			vHolder.tvHogaPrice = (TextView) convertView
					.findViewById(R.id.price);
			vHolder.tvHogaVolume = (TextView) convertView
					.findViewById(R.id.amount);
			vHolder.llDivider = (LinearLayout) convertView
					.findViewById(R.id.llDivider);
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		// Rows below position hogas.length / 2 + 1 get one base color and the rest another, with
		// alpha lowered by 0x0A per step from the middle: position 0 gives 0x80 - 10 * 0x0A =
		// 0x1C, position 10 gives 0x80, and the lower branch is back at 0x80 on position 11.
		if( hogas == null )
			return convertView;
		// set row background color
		if (position < hogas.length / 2 + 1) {
			// 매수영역
			vHolder.llHogaRow.setBackgroundColor(0x8065A0E1 - 0xa000000 * (10 - position));
		} else {
			// 매도 영역
			vHolder.llHogaRow.setBackgroundColor(0x80D68B80 - 0xa000000 * (position - 11));
		}

		// 호가값이 표기될 ROW별로 고유값을 가지도록 함
		int price;
		String amount;
		// The two boundary rows show a label instead of a volume; any other position p shows
		// hogas[p - 1] with its amount comma-grouped.
		if (position == 0) {
			price = hogaInfo.sangHanGa.getPrice();
			amount = "상한가";
		} else if (position == hogas.length + 1) {
			price = hogaInfo.haHanGa.getPrice();
			amount = "하한가";
		} else {
			HogaInfo hoga = hogas[position - 1];
			price = hoga.getPrice();
			amount = TradeMain.getCommaDigits(hoga.getAmount());
		}
		// set Divider
		if (position == 10 || position == 0 || position == 20) {
			// Dividers appear only at positions 0, 10 and 20, dark gray at the ends and black in
			// the middle.
			vHolder.llDivider.setVisibility(View.VISIBLE);
			if (position == 0 || position == 20)
				vHolder.llDivider.setBackgroundColor(Color.DKGRAY);
			else
				vHolder.llDivider.setBackgroundColor(Color.BLACK);
		} else
			vHolder.llDivider.setVisibility(View.GONE);

		// draw showing point 
		if (price == nowValue)
			vHolder.tvHogaPrice.setBackgroundDrawable(nowValueBorder);
		else
			vHolder.tvHogaPrice.setBackgroundDrawable(null);

		// set string font size
		if (price >= 10000000)
			vHolder.tvHogaPrice.setTextScaleX(0.84f);
		else if (price >= 1000000)
			vHolder.tvHogaPrice.setTextScaleX(0.92f);
		else
			vHolder.tvHogaPrice.setTextScaleX(1f);
		// Long numbers are squeezed: a price of 1,000,000 or more scales to 0.92 and 10,000,000 or
		// more to 0.84; a volume string like "1,234,567" (9 characters) scales to 0.92, and 10 or
		// more characters to 0.84.
		if (Util.guardNull(amount).length() >= 10)
			vHolder.tvHogaVolume.setTextScaleX(0.84f);
		else if (Util.guardNull(amount).length() >= 9)
			vHolder.tvHogaVolume.setTextScaleX(0.92f);
		else
			vHolder.tvHogaVolume.setTextScaleX(1f);

		if (price < getLastDayPrice())
			vHolder.tvHogaPrice.setTextColor(TradeMain.colorDown);
		else if (price > getLastDayPrice())
			vHolder.tvHogaPrice.setTextColor(TradeMain.colorUp);
		else
			vHolder.tvHogaPrice.setTextColor(TradeMain.colorEven);
		vHolder.tvHogaVolume.setTextColor(TradeMain.colorEven);
		// A non-positive price marks an empty level, and both cells are left blank.
		if( price > 0 )
		{
			vHolder.tvHogaVolume.setText(amount);
			SiseInfo lastSisePacket = SiseAgent.getLastSisePacket();
			// With an nCode of 990000 or more the raw price is read as hundredths, so 12345 goes
			// to getPercentileDigits as 123.45.
			if(lastSisePacket != null && lastSisePacket.nCode >= 990000)
				vHolder.tvHogaPrice.setText(TradeMain.getPercentileDigits(price/100f));
			else
				vHolder.tvHogaPrice.setText(TradeMain.getCommaDigits(price));
		}
		else
		{
			vHolder.tvHogaVolume.setText(null);
			vHolder.tvHogaPrice.setText(null);
		}

		return convertView;
	}

	private class ViewHolder {
		LinearLayout llHogaRow;
		TextView tvHogaPrice;
		TextView tvHogaVolume;
		LinearLayout llDivider;
	}

	/**
	 * Redraws only when either price changed; returns sangHanGa's price, or 0 when no packet is
	 * loaded.
	 */
	public int setSiseData(int nowValue, int lastDayPrice) {
		boolean isUpdate = false;
		if( this.lastDayPrice != lastDayPrice )
		{
			this.lastDayPrice = lastDayPrice;
			isUpdate = true;
		}
		if( this.nowValue != nowValue )
		{
			this.nowValue = nowValue;
			isUpdate = true;
		}
		
		if( isUpdate )
			notifyDataSetChanged();		
		return hogaInfo != null ? hogaInfo.sangHanGa.getPrice() : 0;
	}

	private int getLastDayPrice() {
		return lastDayPrice;
	}

}
