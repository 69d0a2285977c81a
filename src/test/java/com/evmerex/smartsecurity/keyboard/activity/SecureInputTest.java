/*
 * Drives the secure keypad screen with touch events under Robolectric and checks that the typed
 * text comes back to the caller as an activity result. It is tested both when SecureInput is
 * started directly and when the demo screen Main starts it from its password field. typeAndEnter
 * builds the activity from whatever intent it is given and takes the keyboard as the last child of
 * its holder. It taps keys at computed positions and requires the activity to be finishing. The
 * two tests then read the result code and the planPassword extra from the activity's shadow.
 */
package com.evmerex.smartsecurity.keyboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evmerex.smartsecurity.keyboard.R;
import com.evmerex.smartsecurity.keyboard.lib.SecureKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureInputTest {

	/** Taps key (col, row) of the default layout: rows of ten keys, five rows for the first set. */
	static void tap(SecureKeyboard kb, float col, int row) {
		// Aims at the centre of the cell. On a 1000 by 500 keyboard, col 0 and row 1 give x = 0.5
		// * 1000 / 10 = 50 and y = 1.5 * 500 / 5 = 150. A fractional col such as 0.5 hits a key
		// that sits half a cell to the right.
		float x = (col + 0.5f) * kb.getWidth() / 10, y = (row + 0.5f) * kb.getHeight() / 5;
		long t = SystemClock.uptimeMillis();
		kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events share one down time, and the up event comes 50 ms later with no move in
		// between, so they form one tap at a fixed point.
		kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Types "q1Q" (q, 1, the set switch, shifted Q) and enter on a started SecureInput. */
	static ShadowActivity typeAndEnter(Intent intent) {
		ActivityController<SecureInput> c = Robolectric.buildActivity(SecureInput.class, intent).setup();
		// Idling runs the posted layout work so the keyboard has a size before any tap. Otherwise
		// every computed coordinate would be 0, which the check below guards against.
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout holder = c.get().findViewById(R.id.llKeyboardHolder);
		SecureKeyboard kb = (SecureKeyboard) holder.getChildAt(holder.getChildCount() - 1);
		assertTrue(kb.getWidth() > 0 && kb.getHeight() > 0);
		tap(kb, 0, 1);
		tap(kb, 0, 0);
		tap(kb, 0.5f, 4);
		// Lets the key-set switch take effect before the next taps, which land on the same cells
		// of the new set.
		shadowOf(Looper.getMainLooper()).idle();
		tap(kb, 0, 1);
		tap(kb, 9, 4);
		assertTrue(c.get().isFinishing());
		return shadowOf(c.get());
	}

	@Test
	public void typedTextReturnsToCaller() {
		Intent intent = new Intent().putExtra("title", "T").putExtra("keySets", "");
		ShadowActivity sa = typeAndEnter(intent);
		// Result code 1 with the planPassword extra is the contract that callers such as Main
		// read.
		assertEquals(1, sa.getResultCode());
		assertEquals("q1Q", sa.getResultIntent().getStringExtra("planPassword"));
	}

	@Test
	public void demoScreenFillsItsField() {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		EditText field = c.get().findViewById(R.id.etNumPassword);
		field.performClick();
		// Clicking the field must start the keypad. Its intent is reused so that receiveResult
		// delivers the keypad's result to Main for that same request.
		Intent started = shadowOf(c.get()).getNextStartedActivity();
		ShadowActivity input = typeAndEnter(started);
		shadowOf(c.get()).receiveResult(started, input.getResultCode(), input.getResultIntent());
		assertEquals("q1Q", field.getText().toString());
	}
}
