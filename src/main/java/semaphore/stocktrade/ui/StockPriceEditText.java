/*
 * A price field that opens a calculator dialog instead of taking typed input. A touch on the
 * enabled field reloads the field's number and shows the dialog, which createCalc builds once and
 * which is then reused. Every button passes its label as the view tag to onClick, which runs a
 * small two-operand state machine over value, value2, secondValue, operator and lastOperator and
 * redraws the display through printValue. The enter key copies the formatted display back into the
 * field and closes the dialog, while setStepValue and setNoMinusValue tune the tick buttons and
 * sign handling.
 */
package semaphore.stocktrade.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.DecimalFormat;

import semaphore.stocktrade.tradecore.R;

public class StockPriceEditText extends EditText implements View.OnClickListener {

	Context context;
	/**
	 * Screen density from DisplayMetrics, used by dipToPixel.
	 */
	float density;
	int displayWidth;
	int displayHeight;
	private Button btTickUp;
	private Button btTickDown;

	Dialog calcDialog ;
	EditText etNumScreen;
	
	/**
	 * Whole numbers with thousands grouping, e.g. 12000 shows as "12,000"; the field receives this
	 * grouped text and openCalcurator strips the commas again.
	 */
	static final DecimalFormat dfPrice = new DecimalFormat("#,###");
	
	String calcuratorTitle = "숫자 입력기";
	
	/**
	 * value is the first or running operand and value2 the second; secondValue says which one keys
	 * edit, operator that an operator or = was just pressed so the next digit starts a new number,
	 * and lastOperator holds the pending operator or "=".
	 */
	long value = 0;
	long value2 = 0;
	boolean secondValue = false;
	boolean operator = false;
	String lastOperator = "";
	/**
	 * Amount added or subtracted by the tick buttons; 0 disables them.
	 */
	int stepValue = 0;
	/**
	 * When true, the enter key removes minus signs before writing the result into the field.
	 */
	boolean noMinus = true;
	
	public StockPriceEditText(Context context) {
		super(context);
		init(context);
	}

	public StockPriceEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StockPriceEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		displayWidth = windowManager.getDefaultDisplay().getWidth();
		displayHeight = windowManager.getDefaultDisplay().getHeight();
		
		
		setStyle();
		setTypeface(null, Typeface.BOLD);
		setTextScaleX(0.98f);
	}

	/**
	 * Reads the enabled state at the moment of the call and does not follow later changes by
	 * itself.
	 */
	public void setStyle() {
		if(this.isEnabled()) {
			this.setHint("단가");
			this.setTextColor(TradeMain.colorBlack);
			this.setBackgroundColor(TradeMain.colorEditPriceEnabled);
		} else {
			this.setHint("");
			this.setTextColor(TradeMain.colorTransText);
			this.setBackgroundColor(TradeMain.colorEditPriceDisabled);
		}

	}
	
	
	public void setCalcuratorTitle(String title) {
		this.calcuratorTitle = title;
	}
	
	public void setStepValue(int stepValue) {
		this.stepValue = stepValue;
		// The tick buttons exist only once the dialog has been built; before that, createCalc
		// applies the stored step.
		if(btTickUp != null && btTickDown != null) {
			if(stepValue == 0) {
				btTickUp.setEnabled(false);
				btTickDown.setEnabled(false);
			} else {
				btTickUp.setEnabled(true);
				btTickDown.setEnabled(true);
			}
		}
	}
	
	public void setNoMinusValue(boolean noMinus) {
		this.noMinus = noMinus;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Every touch is consumed, so touches never reach EditText's own handling; a disabled
		// field ignores them.
		if(this.isEnabled() == false) return true; 
		
		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			this.requestFocus();
			openCalcurator();
		}
		return true;
	}

	private void openCalcurator() {
		String str;
		// Grouping commas from an earlier entry are removed; text that still fails to parse, such
		// as a decimal, starts the calculator at 0.
		String text = this.getText().toString().replace(",", "");
		if(text.length() == 0) {
			str = "0";
		} else {
			str = text;
		}

		try {
			this.value = Long.parseLong(str);
		} catch(Exception e) {
			this.value = 0;
		}
		
		// The dialog is built once and reused. Each opening reloads value and drops any pending
		// second operand and operator, so the screen shows the field's value.
		value2 = 0;
		secondValue = false;
		operator = false;
		if(calcDialog == null) { 
			calcDialog = createCalc();
		}
		calcDialog.show();
		// printValue writes to etNumScreen, which createCalc creates, so the dialog must be built
		// first.
		printValue();
	}
	
	private int dipToPixel(double dip) {
		// E.g. density 2.0 turns 30 dip into 60 pixels; any fraction is truncated.
		return (int)(density * dip); 
	}


	private Dialog createCalc() {
		Dialog d = new Dialog(context);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout lMain = new LinearLayout(d.getContext());
		lMain.setLayoutParams(layoutParams);
		lMain.setOrientation(LinearLayout.VERTICAL);
		
		layoutParams = new LinearLayout.LayoutParams(
				displayWidth-dipToPixel(30), LinearLayout.LayoutParams.WRAP_CONTENT);
		
		etNumScreen = new EditText(d.getContext());
		layoutParams.setMargins(3, 0, 3, 3);
		
		etNumScreen.setLayoutParams(layoutParams);
		etNumScreen.setFocusable(false);
		etNumScreen.setGravity(Gravity.RIGHT);
		etNumScreen.setTextSize(24);
		etNumScreen.setSingleLine();
	
		// Called only after etNumScreen exists, since printValue writes to it.
		printValue();
		lMain.addView(etNumScreen);
		
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout lLine = new LinearLayout(d.getContext());
		lLine.setLayoutParams(layoutParams);
		lLine.setOrientation(LinearLayout.HORIZONTAL);
		
		for(int i=7; i<10; i++) {
			lLine.addView(createButton(d.getContext(), ""+i, 20, 0.2f, 0));
		}
		
		lLine.addView(createButton(d.getContext(), "/", 20, 0.2f, 0xffbecee0));
		lMain.addView(lLine);
		
		lLine = new LinearLayout(d.getContext());
		lLine.setLayoutParams(layoutParams);
		lLine.setOrientation(LinearLayout.HORIZONTAL);
		
		for(int i=4; i<7; i++) {
			lLine.addView(createButton(d.getContext(), ""+i, 20, 0.2f, 0));
		}
		lLine.addView(createButton(d.getContext(), "*", 20, 0.2f, 0xffbecee0));
		lMain.addView(lLine);
		
		lLine = new LinearLayout(d.getContext());
		lLine.setLayoutParams(layoutParams);
		lLine.setOrientation(LinearLayout.HORIZONTAL);
		
		for(int i=1; i<4; i++) {
			lLine.addView(createButton(d.getContext(), ""+i, 20, 0.2f, 0));
		}
		lLine.addView(createButton(d.getContext(), "-", 20, 0.2f, 0xffbecee0));
		lMain.addView(lLine);
		
		lLine = new LinearLayout(d.getContext());
		lLine.setLayoutParams(layoutParams);
		lLine.setOrientation(LinearLayout.HORIZONTAL);
		
		lLine.addView(createButton(d.getContext(), "0", 20, 0.2f, 0));
		lLine.addView(createButton(d.getContext(), "00", 20, 0.2f, 0));
		lLine.addView(createButton(d.getContext(), "000", 20, 0.2f, 0));
		
		lLine.addView(createButton(d.getContext(), "+", 20, 0.2f, 0xffbecee0));
		lMain.addView(lLine);
		
		lLine = new LinearLayout(d.getContext());
		lLine.setLayoutParams(layoutParams);
		lLine.setOrientation(LinearLayout.HORIZONTAL);
		
		btTickUp =  createButton(d.getContext(), "틱+", 20, 0.2f, 0xffbecee0);
		lLine.addView(btTickUp);
		btTickDown = createButton(d.getContext(), "틱-", 20, 0.2f, 0xffbecee0);
		// The tick buttons start disabled when no step was set before the dialog was built.
		if(stepValue == 0) {
			btTickUp.setEnabled(false);
			btTickDown.setEnabled(false);
		}
		lLine.addView(btTickDown );
		lLine.addView(createButton(d.getContext(), "=", 20, 0.2f, 0xffbecee0));
		lMain.addView(lLine);
		
		lLine = new LinearLayout(d.getContext());
		lLine.setLayoutParams(layoutParams);
		lLine.setOrientation(LinearLayout.HORIZONTAL);
		
		Button button = createButton(d.getContext(), "BS", 16, 0.2f, 0xfff5d1cc);
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left, 0, 0, 0);
		lLine.addView(button);
		button = createButton(d.getContext(), "지움", 16, 0.2f, 0xfff5d1cc);
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
		lLine.addView(button);
		button = createButton(d.getContext(), "입력", 16, 0.2f, 0xfff5d1cc);
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);;
		lLine.addView(button);
		
		lMain.addView(lLine);
		
		d.setContentView(lMain);
		
		// Chosen once here because the dialog is reused: the field's hint when set, else
		// calcuratorTitle.
		String hint = (String) this.getHint();
		if(hint != null && hint .length()>0) {
			d.setTitle(hint);
		} else {
			d.setTitle(calcuratorTitle);
		}
		
		return d;
	}

    private Button createButton(Context context, String label, int size, float weight, int colorFilter)
    {
		  Button current = new Button(context);
		  current.setTextSize(size);
		  current.setText(label);
		  // The label is also the tag that onClick dispatches on, so each button's text is its
		  // command.
		  current.setTag(label);
		  current.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
	      // A colour of 0 means no tint; other colours are multiplied into the default button
	      // background.
	      if(colorFilter!=0)
	    	  current.getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
	      
	      current.setOnClickListener(this);
	      return current;
    }

	//계산기
	@Override
	public void onClick(View v) {
		String key = (String)v.getTag();
		
		long operand;
		// Keys edit value until an operator is pressed, then value2.
		if(secondValue == false) {
			operand = this.value;
		} else {
			operand = this.value2;
		}
		
		// String comparison between "0" and "9" admits single digits and also "00" and "000".
		if(key.compareTo("0") >= 0 && key.compareTo("9") <= 0 || key.equals("00") || key.equals("000")) {
			// A digit right after an operator or = starts a new number.
			if(operator == true) operand = 0;
			// On a zero operand, zero keys do nothing and any other digit replaces it, so no
			// leading zeros appear.
			if(operand == 0) {
				if( !(key.equals("0") || key.equals("00") || key.equals("000")) ) 
					operand = Integer.parseInt(key);
			} else {
				// Appending: e.g. 12 with "000" becomes 12*10+0 = 120, then *100 = 12000; with
				// "00" it becomes 1200.
				operand = operand * 10 + Integer.parseInt(key);
				if(key.equals("00")) operand = operand * 10;
				else if(key.equals("000")) operand = operand * 100;
			}
			operator = false;
		} else if(key.equals("BS")) {
			// Drops the last digit by integer division, e.g. 1234 becomes 123.
			operand = operand/10;
		} else if(key.equals("지움")) {
			operand = 0;
		} else if(key.equals("/") || key.equals("*") || key.equals("+") || key.equals("-") ) {
			
			// A chained operator first folds the pending operation into value, e.g. 2 + 3 then *
			// shows 5 and waits for the next operand.
			if(secondValue == true) {
				operand = calc();
				secondValue = false;
			}
			
			operator = true; 
			this.lastOperator = key;
		} else if(key.equals("=") ) {
			// Trace: 2, +, 3, = gives calc() = 5, which is stored into value because secondValue
			// is cleared; value2 resets to 0 and the next digit starts a new first operand.
			if(secondValue == true) {
				operand = calc();
			}
			secondValue = false;
			value2 = 0;
			
			lastOperator = key;
			operator = true;
		} else if(key.equals("입력")) {
			String result = etNumScreen.getText().toString();
			// With noMinus, a negative result is written without its sign.
			if(result.startsWith("-") && noMinus ==true)
				result = result.replace("-", "");
			this.setText(result);
			calcDialog.dismiss();
		}else if(key.equals("틱-")) {
			operand -= stepValue;
		}else if(key.equals("틱+")) {
			operand += stepValue;
		}
		
		// Results of 10^13 or more are dropped and the operand keeps its previous value; negative
		// results are always stored.
		if(operand < 10000000000000l) {
			if(secondValue == false) {
				this.value = operand;
			} else {
				this.value2 = operand;
			}
		}
		printValue();
		
		// Setting secondValue after printValue keeps the first operand on screen just after an
		// operator, while the next key edits value2; after =, input stays on value.
		if(operator == true && !lastOperator.equals("=")) secondValue = true;
	}

	private long calc() {
		if(lastOperator.equals("/")) {
			// Division by zero gives 0 instead of throwing; other divisions truncate, e.g. 7/2 is
			// 3.
			if(!(value2 == 0)) {
				return value/value2;
			} else {
				return 0;
			}
		} else if(lastOperator.equals("*")) {
			return this.value * this.value2;
		} else if(lastOperator.equals("+")) {
			return this.value + this.value2;
		} else if(lastOperator.equals("-")) {
			return this.value - this.value2;
		} else {
			// onClick calls this only while secondValue is set, which needs an arithmetic
			// lastOperator, so "=" never reaches here from there.
			return 0;
		}
		
	}
	
	private void printValue() {
		if(secondValue == false) {
			// Shows whichever operand is being edited.
			etNumScreen.setText(dfPrice.format(value));
		} else {
			etNumScreen.setText(dfPrice.format(value2));
		}
	}
}
