/*
 * Draws a touch keypad on one view and reports key codes to a listener. setKeys fills the key
 * sets. layoutKeys turns the current set into parallel label, code and rectangle lists sized to
 * the view. onDraw paints from those lists, and onTouchEvent hit-tests them when the finger lifts.
 * Layout is redone when the size changes and when the current set changes, because the row count
 * depends on how many keys the set has.
 */
package com.evmerex.smartsecurity.keyboard.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A keypad drawn on one view: the keys of the current key set in rows of ten, then a row of
 * switch (next set, code 12), space (32), backspace (8) and enter (10). A touch on a character
 * key reports that character.
 */
public class SecureKeyboard extends View {
	public interface KeyEventListener {
		void KeyEventOccurred(int keyCode);
	}

	/**
	 * Three built-in sets used when setKeys is given none; each character becomes one key.
	 */
	static final String[] DEFAULT_SETS = { "1234567890qwertyuiopasdfghjklzxcvbnm",
			"1234567890QWERTYUIOPASDFGHJKLZXCVBNM", "!@#$%^&*()-_=+[]{};:,.<>/?~" };
	static final int COLS = 10;
	/**
	 * Code reported by the switch key. It is below 32, so onDraw colours it as a control key.
	 */
	static final int SWITCH = 12;

	/**
	 * labels, codes and rects are parallel: index i of each describes the same key, and layoutKeys
	 * rebuilds all three together.
	 */
	private final ArrayList<ArrayList<String>> sets = new ArrayList<ArrayList<String>>();
	private final ArrayList<String> labels = new ArrayList<String>();
	private final ArrayList<Integer> codes = new ArrayList<Integer>();
	private final ArrayList<RectF> rects = new ArrayList<RectF>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	/**
	 * Index into sets of the key set on screen; setKeys resets it to 0.
	 */
	private int current;
	private KeyEventListener listener;

	public SecureKeyboard(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(18 * density);
		setBackgroundColor(Color.rgb(60, 60, 70));
		// Installs the default sets. Width and height are still 0 here, so every rectangle is
		// empty until onSizeChanged lays the keys out again.
		setKeys(null, false);
	}

	/** Lays out the non-empty keys of each set given; with none, the default digits, letters and symbols. */
	public void setKeys(ArrayList<ArrayList<String>> keySets, boolean unused) {
		// Null and empty keys are dropped, and so is any set left with no keys, so every kept set
		// has at least one key and charAt(0) in layoutKeys has a character to read.
		sets.clear();
		if (keySets != null) {
			for (ArrayList<String> set : keySets) {
				ArrayList<String> keys = new ArrayList<String>();
				for (String key : set) {
					if (key != null && key.length() > 0) keys.add(key);
				}
				if (!keys.isEmpty()) sets.add(keys);
			}
		}
		// Falls back to the defaults when keySets is null or every set in it ended up empty.
		if (sets.isEmpty()) {
			for (String set : DEFAULT_SETS) {
				ArrayList<String> keys = new ArrayList<String>();
				for (char c : set.toCharArray()) keys.add(String.valueOf(c));
				sets.add(keys);
			}
		}
		current = 0;
		// requestLayout lets onMeasure pick a height for the new row count, while layoutKeys lays
		// the keys out at once using the current size.
		requestLayout();
		layoutKeys();
	}

	public void setKeyEventListener(KeyEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Rows of ten needed for the keys, rounded up, plus the control row: 36 keys give 4 + 1 = 5
	 * rows, and 27 keys give 3 + 1 = 4.
	 */
	private int rows() {
		return (sets.get(current).size() + COLS - 1) / COLS + 1;
	}

	private void layoutKeys() {
		labels.clear();
		codes.clear();
		rects.clear();
		// Each column is a tenth of the width, and each row an equal share of the height.
		float w = getWidth() / (float) COLS, h = getHeight() / (float) rows();
		ArrayList<String> keys = sets.get(current);
		for (int i = 0; i < keys.size(); i++) {
			// Key i goes to column i % 10 and row i / 10. Its code is the first character of its
			// label, so a longer label reports only that character.
			add(keys.get(i), keys.get(i).charAt(0), (i % COLS) * w, (i / COLS) * h, w, h);
		}
		float y = (rows() - 1) * h;
		float x = 0;
		// The switch key takes the first two columns only when there is another set to switch to.
		// Space then spans 6w - 2w = 4w; without a switch key it spans 6w.
		if (sets.size() > 1) {
			add("⇄", SWITCH, x, y, 2 * w, h);
			x += 2 * w;
		}
		add("␣", 32, x, y, 6 * w - x, h);
		add("←", 8, 6 * w, y, 2 * w, h);
		add("⏎", 10, 8 * w, y, 2 * w, h);
		invalidate();
	}

	private void add(String label, int code, float x, float y, float w, float h) {
		labels.add(label);
		codes.add(code);
		rects.add(new RectF(x, y, x + w, y + h));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes all the width offered and asks for 48 dp per row; resolveSize then applies the
		// parent's height spec.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize((int) (rows() * 48 * density), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		layoutKeys();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 2 dp inset on every side of a key leaves gaps between neighbours; the corner radius is
		// twice that.
		float m = 2 * density;
		for (int i = 0; i < rects.size(); i++) {
			RectF r = rects.get(i);
			// Codes below 32 (switch, backspace, enter) get the blue tint. Character keys and
			// space, 32 and up, get the light fill.
			paint.setColor(codes.get(i) < 32 ? Color.rgb(150, 170, 200) : Color.rgb(235, 235, 240));
			canvas.drawRoundRect(r.left + m, r.top + m, r.right - m, r.bottom - m, m * 2, m * 2, paint);
			paint.setColor(Color.BLACK);
			// Subtracting half of ascent plus descent centres the text vertically on the key.
			canvas.drawText(labels.get(i), r.centerX(), r.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Other events are consumed without action, so the view keeps receiving the gesture. A key
		// fires only on the up event, at the point where the finger lifts.
		if (event.getAction() != MotionEvent.ACTION_UP) return true;
		for (int i = 0; i < rects.size(); i++) {
			if (rects.get(i).contains(event.getX(), event.getY())) {
				int code = codes.get(i);
				// Switching moves to the next set, wrapping to the first, and lays the keys out
				// again before the listener is called, so the listener also receives code 12.
				if (code == SWITCH) {
					current = (current + 1) % sets.size();
					requestLayout();
					layoutKeys();
				}
				if (listener != null) listener.KeyEventOccurred(code);
				return true;
			}
		}
		// Touches outside every key are consumed as well.
		return true;
	}
}
