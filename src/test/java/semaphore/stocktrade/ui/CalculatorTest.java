/*
 * Drives the calculator dialogs that StockPriceEditText and StockCountEditText open on a
 * touch-down, clicking dialog views found by their tag strings. The count test sets
 * Globals.isSavedPrice and Globals.savedPrice, so tearDown restores the default flag and empties
 * the saved price.
 */
package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import semaphore.stocktrade.Globals;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A tag with no matching view makes findViewWithTag return null, and the click then throws.
	 */
	private static void press(Dialog d, String... keys) {
		for (String k : keys)
			d.getWindow().getDecorView().findViewWithTag(k).performClick();
	}

	@After
	public void tearDown() {
		Globals.isSavedPrice = Globals.defaultIsSavedPrice;
		Globals.savedPrice = "";
	}

	private static MotionEvent down() {
		// A touch-down at (0, 0) is enough to make the field open its calculator dialog.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
	}

	@Test
	public void priceCalculatorStepsByTickComputesAndWritesBackWithoutMinus() {
		StockPriceEditText p = new StockPriceEditText(activity);
		p.setText("12,500");
		p.setStepValue(50);
		p.onTouchEvent(down());
		// With step 50, two presses take 12,500 to 12,600.
		press(p.calcDialog, "틱+", "틱+");
		assertEquals("12,600", p.etNumScreen.getText().toString());
		press(p.calcDialog, "지움", "7", "*", "3", "=");
		assertEquals("21", p.etNumScreen.getText().toString());
		// Dividing by zero shows 0 rather than failing.
		press(p.calcDialog, "/", "0", "=");
		assertEquals("0", p.etNumScreen.getText().toString());
		// 5 − 8 gives −3, but only 3 is written back to the field, without the minus sign.
		press(p.calcDialog, "5", "-", "8", "=", "입력");
		assertEquals("3", p.getText().toString());
	}

	@Test
	public void priceCalculatorReopensOnTheFieldValueAfterAnOperator() {
		StockPriceEditText p = new StockPriceEditText(activity);
		p.setText("12,500");
		p.onTouchEvent(down());
		press(p.calcDialog, "+", "입력");
		// Reopening after an operator and the enter key must show the field's value again, not a
		// pending result.
		p.onTouchEvent(down());
		assertEquals("12,500", p.etNumScreen.getText().toString());
	}

	@Test
	public void countCalculatorConvertsBetweenSharesAndMoney() {
		Globals.isSavedPrice = true;
		Globals.savedPrice = "1,230,000";
		StockCountEditText c = new StockCountEditText(activity);
		c.setHint("수량");
		c.setTag(12300);
		c.setText("15");
		c.onTouchEvent(down());
		// Tag 12300 is the unit price: 15 × 12,300 = 184,500.
		assertEquals("184,500", c.etAmountPriceResult.getText().toString());
		assertEquals("100", c.etSettingAmountResult.getText().toString());
		press(c.calcDialog, "백", "imbBtnDown");
		// 1,402,200 / 12,300 = 114 shares after the two presses.
		assertEquals("1,402,200", c.etAmountPriceResult.getText().toString());
		press(c.calcDialog, "btStatePrice", "1", "000", "000");
		// 1,000,000 / 12,300 = 81.3, shown truncated as 81 shares.
		assertEquals("81", c.etPriceAmountResult.getText().toString());
		press(c.calcDialog, "입력");
		assertEquals("81", c.getText().toString());
	}
}
