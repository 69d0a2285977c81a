/*
 * A numeric EditText that, when touched, opens a keypad dialog for entering a share count in one
 * of three modes: a direct quantity, a total amount divided by the unit price, or a preset amount
 * kept in preferences. The unit price comes from the view's tag, or from TradeSession's current
 * price when the tag is missing or not positive. Each mode keeps its own pair of operand
 * registers, while the operator flag and last operator are shared by all three. onClick routes
 * every keypad tap to the handler for the active mode, which updates a register and calls
 * printValue. printValue writes into that mode's input field, whose TextWatcher recomputes the
 * derived result, and the confirm button copies that result back into this view and saves the
 * preset setting.
 */
package semaphore.stocktrade.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.text.DecimalFormat;

import semaphore.stocktrade.Globals;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.sise.SiseAgent;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.mlog;

public class StockCountEditText extends EditText implements View.OnClickListener {   
	/**
	 * Shared formatter that groups thousands, for example 1234567 becomes "1,234,567"; used for
	 * the unit-price labels and for every register printValue displays.
	 */
	static final DecimalFormat dfPrice 		= new DecimalFormat("#,###");

    int presetPrice = 0;
    
    Context context;
    float density;
    int displayWidth;
    int displayHeight;
    
    private Button btStateAmount;
    private Button btStatePrice;
    private Button btStateSetting;
    
    /**
     * ARGB colours applied with PorterDuff MULTIPLY over the default button background, so they
     * tint it rather than replace it.
     */
    int blueButtonColor = 0xffbecee0;
    int redButtonColor = 0xfff5d1cc;
    int defaultButtonColor = 0xffdddddd;
    
    /**
     * Active keypad mode; it decides which handler onClick calls and which panel and input field
     * printValue and setInputState touch.
     */
    InputState inputState = InputState.AMOUNT;
    
    String calcuratorTitle = "숫자 입력기";
	/**
	 * Unit price in effect while the dialog is open; refreshed from the tag by openCalcurator and
	 * used as the multiplier or divisor by all three TextWatchers.
	 */
	long onePrice = 0;
	boolean isKosdaq = false;
	boolean isDanilga = false;

    Dialog calcDialog;
	
    LinearLayout llAmount;
    LinearLayout llPrice;
    LinearLayout llSetting;

    TextView etAmountOnePrice;
    EditText etAmountInput;	
    TextView etAmountPriceResult;
	private Button btTickUp;
	private Button btTickDown;
    
    TextView etPriceOnePrice;
    EditText etPriceAmountInput;    
    TextView etPriceAmountResult;
    
    CheckBox chkSettingPrice;
    EditText etSettingPrice;
    TextView etSettingAmountResult;
    
    Button thoundID;
    Button fiveHundredID;
    Button hundreadID;
    Button tenID;
    
	ImageButton imbBtnUp;
	ImageButton imbBtnDown;

	/**
	 * Each mode has two registers: the first operand, and the second operand that receives keypad
	 * edits only while the matching secondValue flag is true, that is, between an arithmetic
	 * operator and the next operator or "=".
	 */
	long valueAmount = 0;
    long value2Amount = 0;
    boolean secondValueAmount = false;
    
    long valuePrice = 0;
    long value2Price = 0;
    boolean secondValuePrice = false;

    long valueSetting = 0;
    long value2Setting = 0;
    boolean secondValueSetting = false;

    /**
     * Shared by all three modes. operator is true right after an operator or "=", so the next
     * digit starts a fresh number at 0; lastOperator is the pending operation calc applies.
     */
    boolean operator = false;
    String lastOperator = "";
    
    SiseAgent siseAgent = null;
    
    /**
     * Amount added or subtracted by the tick tags; zero disables both tick buttons.
     */
    int stepValue = 0;
    public void setCalcuratorTitle(String title)
    {
    	calcuratorTitle = title;
    }
    
    /**
     * The null check lets this be called before the dialog exists; the step is stored either way
     * and applies the next time a tick tag is handled.
     */
    public void setStepValue(int step)
    {
    	stepValue = step;
    	if (btTickUp != null && btTickDown != null) {
	    	if ( stepValue == 0)
	    	{
	    		btTickUp.setEnabled(false);
	    		btTickDown.setEnabled(false);
	    	}
	    	else
	    	{
	    		btTickUp.setEnabled(true);
	    		btTickDown.setEnabled(true);
	    	}
    	}
    }
    
    /**
     * When true, confirming strips every minus sign from the text written back into this view, so
     * a negative result such as "-1,500" is stored as "1,500".
     */
    boolean noMinus = true;
    public void setNoMinusValue(boolean noMinusPar)
    {
    	noMinus = noMinusPar;
    }
    
	public StockCountEditText(Context context) {
		super(context);
		init(context);
	}

	public StockCountEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public StockCountEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init(context);
	}
		
	/**
	 * Caches screen density for dipToPixel and the display size; needs a Context whose
	 * WINDOW_SERVICE is a WindowManager.
	 */
	private void init(Context context) 
	{
		this.context = context;

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;		
		
		displayWidth = wm.getDefaultDisplay().getWidth();
		displayHeight = wm.getDefaultDisplay().getHeight();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {	
		// A disabled field consumes the touch without opening the keypad, so neither the soft
		// keyboard nor the dialog appears.
		if (this.isEnabled() == false)
			return true;
		
		// Opens on ACTION_DOWN only, so one tap opens one dialog; the method still returns false,
		// leaving the later events of the gesture to other handlers.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			this.performClick();
			this.requestFocus();
			openCalcurator();
		}
		return false;
	}
	
	/**
	 * Every open starts from cleared registers, then seeds only the quantity register from the
	 * current text, so the price and setting registers start at 0 unless createCalc2 loads a saved
	 * setting.
	 */
	private void openCalcurator() {		
		valueAmount = 0;
	    value2Amount = 0;
	    secondValueAmount = false;
	    
	    valuePrice = 0;
	    value2Price = 0;
	    secondValuePrice = false;

	    valueSetting = 0;
	    value2Setting = 0;
	    secondValueSetting = false;
		
		String strOnePrice = "";

		// The tag carries the unit price, possibly comma-grouped such as "12,500", which becomes
		// 12500 once commas are removed.
		if (this.getTag() == null)
			strOnePrice = "";
		else
			strOnePrice = this.getTag().toString().replace(",","");        	
		
		String strStockCnt = "";
		if (this.getText() != null)
			strStockCnt = this.getText().toString().replace(",","");
		
		if (strOnePrice.length() == 0)
			strOnePrice = "0";
		
		onePrice = Util.tryParseLong0(strOnePrice);
		valueAmount = Util.tryParseLong0(strStockCnt);
		
		// Falls back to the session's current price and writes it into the tag, so later opens
		// reuse that price without showing the notice again.
		if (onePrice <= 0)
		{
			TradeApp.showNotify("단가를 현재가(" + makeStringComma(String.valueOf(TradeSession.getCurrentPrice())) + ") 로 설정하였습니다.");
			this.setTag(TradeSession.getCurrentPrice());
			
			onePrice = TradeSession.getCurrentPrice();
		}	        
		
		// A new Dialog is built on each open; the view fields below are rebound to it, and the
		// handlers only ever reach the most recently opened dialog.
		calcDialog = this.createCalc2();	        
		calcDialog.show();		
	}

	/**
	 * Truncates toward zero: 10 dip at density 1.5 gives 15 pixels, and 0.5 dip at density 1.5
	 * gives 0.
	 */
	private int dipToPixel(double dip)
	{
		return (int)(dip * density);
	}
		
	/**
	 * Builds the keypad: looks up the three mode panels, attaches the watchers that derive
	 * results, appends five rows of buttons, then selects the mode from the hint and restores the
	 * saved setting amount.
	 */
	private Dialog createCalc2()
	{
		final Dialog popup= new Dialog(context);
		popup.getWindow();
		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		popup.setContentView(R.layout.calc2);
		
		LinearLayout ll =  (LinearLayout)popup.findViewById(R.id.ll);		
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		
		btStateAmount = (Button)popup.findViewById(R.id.btStateAmount);
		btStatePrice = (Button)popup.findViewById(R.id.btStatePrice);
		btStateSetting = (Button)popup.findViewById(R.id.btStateSetting);

		btStateAmount.setOnClickListener(this);
		btStatePrice.setOnClickListener(this);
		btStateSetting.setOnClickListener(this);
		
		llAmount = (LinearLayout)popup.findViewById(R.id.llAmount);
		llPrice = (LinearLayout)popup.findViewById(R.id.llPrice);
		llSetting = (LinearLayout)popup.findViewById(R.id.llSetting);

		etAmountOnePrice = (TextView)popup.findViewById(R.id.etAmountOnePrice);
		etAmountOnePrice.setOnClickListener(this);		
		etAmountPriceResult = (TextView)popup.findViewById(R.id.etAmountPriceResult);

		imbBtnUp = (ImageButton) popup.findViewById(R.id.imbBtnUp);
		imbBtnUp.setTag("imbBtnUp");
		imbBtnUp.setOnClickListener(this);
		imbBtnDown = (ImageButton) popup.findViewById(R.id.imbBtnDown);
		imbBtnDown.setTag("imbBtnDown");
		imbBtnDown.setOnClickListener(this);
		
		etAmountInput = (EditText)popup.findViewById(R.id.etAmountInput);
		// Quantity mode: the result shows quantity times unit price, for example 10 shares at
		// 12500 gives "125,000"; the last shown string is cached so the label is only set when it
		// changes.
		etAmountInput.addTextChangedListener(new TextWatcher() {
			
			String strCollectAmount = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				long inputAmt = Util.tryParseLong0(etAmountInput.getText().toString().replace(",",""));
				long totAmount = inputAmt * onePrice;
				
				String strAmount = makeStringComma(String.valueOf(totAmount));
				if (strAmount.equals(strCollectAmount) == false)
				{
					strCollectAmount = strAmount;
					etAmountPriceResult.setText(strCollectAmount);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		etPriceOnePrice = (TextView)popup.findViewById(R.id.etPriceOnePrice);
		etPriceAmountInput = (EditText)popup.findViewById(R.id.etPriceAmountInput);
		etPriceAmountInput.addTextChangedListener(new TextWatcher() {
			
			String strCollectAmount = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				long inputAmt = Util.tryParseLong0(etPriceAmountInput.getText().toString().replace(",",""));
				
				long amount = 0;
				try
				{
					// Price mode divides the typed total by the unit price with integer division,
					// so 100000 at 30000 gives 3; when onePrice is 0 the ArithmeticException is
					// caught, a notice is shown and the result becomes "0".
					amount = inputAmt / onePrice;
				}
				catch(Exception e)
				{
					TradeApp.showNotify("계산오류 : " + e.getMessage());
				}
				
				String strAmount = makeStringComma(String.valueOf(amount));
				if (strAmount.equals(strCollectAmount) == false)
				{
					strCollectAmount = strAmount;
					etPriceAmountResult.setText(strCollectAmount);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		etPriceAmountResult = (TextView)popup.findViewById(R.id.etPriceAmountResult);
				
		chkSettingPrice = (CheckBox)popup.findViewById(R.id.chkSettingPrice);
		etSettingPrice = (EditText)popup.findViewById(R.id.etSettingPrice);
		etSettingPrice.addTextChangedListener(new TextWatcher() {
			
			String strCollectAmount = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				long inputAmt = Util.tryParseLong0(etSettingPrice.getText().toString().replace(",",""));
				mlog.h("calc i="+ inputAmt);
				long amount = 0;
				try
				{
					// Same integer division as the price watcher, applied to the preset amount
					// typed in the setting panel.
					amount = inputAmt / onePrice; 
					mlog.h("calc onePrice="+ onePrice);
					
				}
				catch(Exception e)
				{
					TradeApp.showNotify("계산오류 : " + e.getMessage());
				}
				
				String strAmount = makeStringComma(String.valueOf(amount));
				if (strAmount.equals(strCollectAmount) == false)
				{
					strCollectAmount = strAmount;
					etSettingAmountResult.setText(strCollectAmount);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		etSettingAmountResult = (TextView)popup.findViewById(R.id.etSettingAmountResult);
						
		// Every row shares the same fill-width params; the buttons size by layout weight, 0.2 per
		// digit key and 0.3 for the increment key, so the first four rows each total 0.9.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout llRow1 = new LinearLayout(popup.getContext());
		llRow1.setLayoutParams(lp);
		llRow1.setOrientation(LinearLayout.HORIZONTAL);
		for(int i=7;i<10;++i)
        {
			llRow1.addView(createButton(popup.getContext(), "" + i, 20, 0.2f, 0));
        }
		// Only the four increment keys get ids, so they can be fetched again below and relabelled
		// per mode; their tags stay as the text given here.
		llRow1.addView(createButton(popup.getContext(), "천", 15, 0.3f, blueButtonColor, R.id.thoundID));
		ll.addView(llRow1);
				
		LinearLayout llRow2 = new LinearLayout(popup.getContext());
		llRow2.setLayoutParams(lp);
		llRow2.setOrientation(LinearLayout.HORIZONTAL);
		for(int i=4;i<7;++i)
		{
			llRow2.addView(createButton(popup.getContext(), "" + i, 20, 0.2f, 0));
		}
		llRow2.addView(createButton(popup.getContext(), "오백", 15, 0.3f, blueButtonColor, R.id.fiveHundredID));
		ll.addView(llRow2);
		
		LinearLayout llRow3 = new LinearLayout(popup.getContext());
		llRow3.setLayoutParams(lp);
		llRow3.setOrientation(LinearLayout.HORIZONTAL);
		for(int i=1;i<4;++i)
		{
			llRow3.addView(createButton(popup.getContext(), "" + i, 20, 0.2f, 0));
		}
		llRow3.addView(createButton(popup.getContext(), "백", 15, 0.3f, blueButtonColor, R.id.hundreadID));
		ll.addView(llRow3);
		
		LinearLayout llRow4 = new LinearLayout(popup.getContext());
		llRow4.setLayoutParams(lp);
		llRow4.setOrientation(LinearLayout.HORIZONTAL);
		llRow4.addView(createButton(popup.getContext(), "0", 20, 0.2f, 0));
		llRow4.addView(createButton(popup.getContext(), "00", 20, 0.2f, 0));
		llRow4.addView(createButton(popup.getContext(), "000", 20, 0.2f, 0));
		llRow4.addView(createButton(popup.getContext(), "십", 15, 0.3f, blueButtonColor, R.id.tenID));
		ll.addView(llRow4);
		
		LinearLayout llRow5 = new LinearLayout(popup.getContext());
		llRow5.setLayoutParams(lp);
		llRow5.setOrientation(LinearLayout.HORIZONTAL);
		// BS, 지움 and 입력 are matched by tag in the handlers: BS drops the last digit, 지움 sets the
		// register to 0, and 입력 confirms and closes the dialog.
		Button bsBtn = createButton(popup.getContext(), "BS", 16, 0.2f, redButtonColor);
		bsBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left, 0, 0, 0);
		llRow5.addView(bsBtn);
		Button delBtn = createButton(popup.getContext(), "지움", 16, 0.2f, redButtonColor);
		delBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
		llRow5.addView(delBtn);
		Button okBtn = createButton(popup.getContext(), "입력", 16, 0.2f, redButtonColor);
		okBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
		llRow5.addView(okBtn);
		
		ll.addView(llRow5);

		// These lookups must come before setInputState below, which relabels the four buttons
		// through these fields.
		this.thoundID = (Button)popup.findViewById(R.id.thoundID); 
		this.fiveHundredID = (Button)popup.findViewById(R.id.fiveHundredID);
		this.hundreadID = (Button)popup.findViewById(R.id.hundreadID);
		this.tenID = (Button)popup.findViewById(R.id.tenID);

		// The hint selects the starting mode: "수량" gives quantity, "단가" gives price, and any other
		// non-empty hint gives setting; with no hint, no mode is applied here and inputState keeps
		// its last value.
		String hint = (String)this.getHint();
		if (hint != null && hint.length() > 0)
		{
			if (hint.equals("수량"))
			{
				setInputState(InputState.AMOUNT);
			}
			else if (hint.equals("단가"))
			{
				setInputState(InputState.PRICE);
			}
			else 
			{
				setInputState(InputState.SETTING);
			}
		}
		
		// When a preset is saved, it is placed in the setting field and its share count is
		// computed right away at the current unit price, so the result is shown even if the
		// setting panel is not the one selected.
		chkSettingPrice.setChecked(Globals.isSavedPrice);
		if (Globals.isSavedPrice)
		{
			valueSetting = Util.tryParseLong0(Globals.savedPrice);
			etSettingPrice.setText(makeStringComma(Globals.savedPrice));
			
			String strCollectAmount = "";
			long inputAmt = Util.tryParseLong0(etSettingPrice.getText().toString().replace(",",""));
			long amount = 0;
			try
			{
				amount = inputAmt / onePrice;
			}
			catch(Exception e)
			{
				TradeApp.showNotify("계산오류 : " + e.getMessage());
			}			
			
			strCollectAmount = makeStringComma(String.valueOf(amount));
			etSettingAmountResult.setText(strCollectAmount);
		}
		else
		{
			etSettingPrice.setText("");
		}
		
		return popup;
	}
	
	/**
	 * Tints the active tab blue with white text and the others grey, shows one panel, relabels the
	 * increment keys and reprints the mode's register.
	 */
	void setInputState(InputState state)
	{
		inputState = state;
		
		if (inputState == InputState.AMOUNT)
		{
			btStateAmount.getBackground().setColorFilter(blueButtonColor, PorterDuff.Mode.MULTIPLY);
			btStatePrice.getBackground().setColorFilter(defaultButtonColor, PorterDuff.Mode.MULTIPLY);
			btStateSetting.getBackground().setColorFilter(defaultButtonColor, PorterDuff.Mode.MULTIPLY);
			
			btStateAmount.setTextColor(Color.WHITE);
			btStatePrice.setTextColor(Color.GRAY);
			btStateSetting.setTextColor(Color.GRAY);
		
			llAmount.setVisibility(View.VISIBLE);
			llPrice.setVisibility(View.GONE);
			llSetting.setVisibility(View.GONE);

			// Only the label text changes; the tag set in createButton stays the same, so the
			// handlers still match these keys by their original tags.
			this.thoundID.setText("+1,000");
			this.fiveHundredID.setText("+500");
			this.hundreadID.setText("+100");
			this.tenID.setText("+10");
			
			etAmountOnePrice.setText(StockCountEditText.dfPrice.format(onePrice));
			this.printValue();			
		}
		else if (inputState == InputState.PRICE)
		{
			btStateAmount.getBackground().setColorFilter(defaultButtonColor, PorterDuff.Mode.MULTIPLY);
			btStatePrice.getBackground().setColorFilter(blueButtonColor, PorterDuff.Mode.MULTIPLY);
			btStateSetting.getBackground().setColorFilter(defaultButtonColor, PorterDuff.Mode.MULTIPLY);
			
			btStateAmount.setTextColor(Color.GRAY);
			btStatePrice.setTextColor(Color.WHITE);
			btStateSetting.setTextColor(Color.GRAY);
		
			llAmount.setVisibility(View.GONE);
			llPrice.setVisibility(View.VISIBLE);
			llSetting.setVisibility(View.GONE);

			// In price and setting modes the same four keys add 10,000,000, 5,000,000, 1,000,000
			// and 100,000 in the handlers, matching these labels.
			this.thoundID.setText("+천만");
			this.fiveHundredID.setText("+오백만");
			this.hundreadID.setText("+백만");
			this.tenID.setText("+십만");

			etPriceOnePrice.setText(StockCountEditText.dfPrice.format(onePrice));
			this.printValue();			
		}
		else if (inputState == InputState.SETTING)
		{
			btStateAmount.getBackground().setColorFilter(defaultButtonColor, PorterDuff.Mode.MULTIPLY);
			btStatePrice.getBackground().setColorFilter(defaultButtonColor, PorterDuff.Mode.MULTIPLY);
			btStateSetting.getBackground().setColorFilter(blueButtonColor, PorterDuff.Mode.MULTIPLY);
			
			btStateAmount.setTextColor(Color.GRAY);
			btStatePrice.setTextColor(Color.GRAY);
			btStateSetting.setTextColor(Color.WHITE);
		
			llAmount.setVisibility(View.GONE);
			llPrice.setVisibility(View.GONE);
			llSetting.setVisibility(View.VISIBLE);

			this.thoundID.setText("+천만");
			this.fiveHundredID.setText("+오백만");
			this.hundreadID.setText("+백만");
			this.tenID.setText("+십만");

			this.printValue();			
		}
	}
	
	private Button createButton(Context context, String text, int textSize, float percent, int buttonColor)
	{
		return createButton(context, text, textSize, percent, buttonColor, null);
	}
	
	/**
	 * The tag is the button text and is how onClick identifies the key; a width of 0 with a weight
	 * makes the row split its width by weight, and a colour of 0 leaves the default background
	 * untouched.
	 */
	private Button createButton(Context context, String text, int textSize, float percent, int buttonColor, Integer id)
	{
		Button btn = new Button(context);
		if (id != null)
		{
			btn.setId(id);
		}
		btn.setTextSize(textSize);
		btn.setText(text);
		btn.setTag(text);
		btn.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, percent));
		if (buttonColor != 0)
		{
			btn.getBackground().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
		}
		btn.setOnClickListener(this);
		
		return btn;
	}
	
	/**
	 * Tapping the unit-price label in quantity mode closes the dialog without writing anything
	 * back. Any other view is identified by its tag, with a null or empty tag treated as "".
	 */
	@Override
	public void onClick(View v) 
	{
		String tag = "";
		if (v.getId() == R.id.etAmountOnePrice)
		{
			if( calcDialog != null ) {
				calcDialog.dismiss();
			}
			return;
		}
		
		tag = (String)v.getTag();
				
		if( TextUtils.isEmpty( tag ) ) {
			tag = "";
		}

		// After a tab switch the same tag still goes to the newly selected mode's handler, where
		// it matches no key, so the effect is just a reprint of that mode's register.
		if (tag.equals("btStateAmount"))
		{
			setInputState(InputState.AMOUNT);
		}
		else if (tag.equals("btStatePrice"))
		{
			setInputState(InputState.PRICE);
		}
		else if (tag.equals("btStateSetting"))
		{
			setInputState(InputState.SETTING);
		}		
		
		// Separate ifs, but no handler changes inputState, so exactly one handler runs per click.
		if (inputState == InputState.AMOUNT)
			handleCalcButtonsAmount(tag);
		if (inputState == InputState.PRICE)
			handleCalcButtonsPrice(tag);
		if (inputState == InputState.SETTING)
			handleCalcButtonsSetting(tag);
    }

    /**
     * Quantity-mode keypad logic: works on a copy of the active register, applies the key, writes
     * the copy back if it is below 10^13, reprints, and then switches to the second operand once
     * an operator other than "=" has been pressed.
     */
    void handleCalcButtonsAmount(String tag) {    	
        long value = 0;
        if (secondValueAmount)
        	value = value2Amount;
        else
        	value = valueAmount;
        
        // Lexicographic test: any tag from "0" through "9" passes, and so do "00" and "000"; an
        // empty tag fails because it sorts before "0".
        if ((tag.compareTo("0") >= 0 && tag.compareTo("9") <= 0) || tag.equals("00") || tag.equals("000") ) {
            if (operator)
            	value = 0;
            // Leading zeros are dropped: from 0, the keys "0", "00" and "000" keep the value at 0,
            // and any other digit becomes the value.
            if (value == 0){
                if (!tag.equals("0") && !tag.equals("00") && !tag.equals("000"))
                	value = Integer.parseInt(tag);
            }
            else
            {
                // Integer.parseInt of "00" or "000" is 0, so the extra multiplications append the
                // remaining zeros: 12 with "00" gives 120 then 1200, and with "000" gives 120 then
                // 12000.
                value = value * 10 + Integer.parseInt(tag);
                if (tag.equals("00"))
                	value *= 10;
                else if (tag.equals("000"))
                	value *= 100;
            }
            operator = false;
        }
        else
        {
        	// The increment keys add to the current operand; the image arrows step by one, and
        	// downCount never goes below 0.
        	if (tag.equals("천")) value += 1000;
        	else if (tag.equals("오백")) value += 500;
        	else if (tag.equals("백")) value += 100;
        	else if (tag.equals("십")) value += 10;
        	else if (tag.equals("imbBtnUp")) value = upCount(value);
        	else if (tag.equals("imbBtnDown")) value = downCount(value);
        	else if (tag.equals("BS")) value = value / 10;        		
        	else if (tag.equals("지움")) value = 0;        		
        	else if (tag.equals("/") || tag.equals("*") || tag.equals("+") || tag.equals("-"))
        	{
        		// calc must run before lastOperator is replaced, so chaining 12 + 3 then "*" first
        		// yields 15 with "+", then records "*" for the next operand.
        		if (secondValueAmount)
            	{
            		value = calc(valueAmount, value2Amount);
            		secondValueAmount = false;
            	}
        		operator = true;
                lastOperator = tag;
        	}
        	else if (tag.equals("="))
        	{
        		if (secondValueAmount)
            	{
            		value = calc(valueAmount, value2Amount);
            	}
        		secondValueAmount = false;
        		value2Amount = 0;
        		lastOperator = tag;
                operator = true;        		
        	}
        	else if( tag.equals( "입력" ) ) {
        		// Quantity mode reads the typed quantity itself, while price and setting modes
        		// read the derived share count; this branch and its copies in the other handlers
        		// check all three states.
        		String value_ = "";
        		if( inputState == InputState.AMOUNT ) value_= etAmountInput.getText().toString();
        		if( inputState == InputState.PRICE ) value_= etPriceAmountResult.getText().toString();
        		if( inputState == InputState.SETTING ) value_= etSettingAmountResult.getText().toString();
        		
        		// noMinus 설정 시 음수 부호 제거
        		if (value_.startsWith("-") && noMinus )
        		{
        			this.setText( value_.replace("-", "") );	
        		}
        		else
        		{
        			this.setText( value_ );	
        		}
        		savePref();
        		
        		calcDialog.dismiss();
        	}
        	else if( tag.equals("틱-")) {        		
        		// Tick steps are not clamped, so repeated 틱- can take the operand below zero.
        		value -= stepValue;
        	}
        	else if( tag.equals("틱+")) {
        		value += stepValue;
        	}
        }
        
        // Values of 10^13 or more are discarded and the register keeps its previous value;
        // negative values are still stored.
        if (value < 10000000000000L)
        {
        	if (secondValueAmount)
        		value2Amount = value;
        	else
        		valueAmount = value;
        }
        
        printValue();

        // Trace for 12 + 3 =: "+" stores 12 and sets this flag, "3" goes into the second register,
        // and "=" computes calc(12, 3) = 15, clears the flag and stores 15 as the first operand.
        if (operator && !lastOperator.equals("=")) {
        	secondValueAmount = true;
        }
    }    
    
    /**
     * Same register and operator flow as handleCalcButtonsAmount, applied to the total amount
     * typed in price mode; the increment keys are scaled for money and the arrow keys are not
     * handled here.
     */
    void handleCalcButtonsPrice(String tag) {    	
        long value = 0;
        if (secondValuePrice)
        	value = value2Price;
        else
        	value = valuePrice;
        
        if ((tag.compareTo("0") >= 0 && tag.compareTo("9") <= 0) || tag.equals("00") || tag.equals("000") ) {
            if (operator)
            	value = 0;
            if (value == 0){
                if (!tag.equals("0") && !tag.equals("00") && !tag.equals("000"))
                	value = Integer.parseInt(tag);
            }
            else
            {
                value = value * 10 + Integer.parseInt(tag);
                if (tag.equals("00"))
                	value *= 10;
                else if (tag.equals("000"))
                	value *= 100;
            }
            operator = false;
        }
        else
        {
        	if (tag.equals("천")) value += 10000000;
        	else if (tag.equals("오백")) value += 5000000;
        	else if (tag.equals("백")) value += 1000000;
        	else if (tag.equals("십")) value += 100000;
        	else if (tag.equals("BS")) value = value / 10;        		
        	else if (tag.equals("지움")) value = 0;        		
        	else if (tag.equals("/") || tag.equals("*") || tag.equals("+") || tag.equals("-"))
        	{
        		if (secondValuePrice)
            	{
            		value = calc(valuePrice, value2Price);
            		secondValuePrice = false;
            	}
        		operator = true;
                lastOperator = tag;
        	}
        	else if (tag.equals("="))
        	{
        		if (secondValuePrice)
            	{
            		value = calc(valuePrice, value2Price);
            	}
        		secondValuePrice = false;
        		value2Price = 0;
        		lastOperator = tag;
                operator = true;        		
        	}
        	else if( tag.equals( "입력" ) ) {
        		String value_ = "";
        		if( inputState == InputState.AMOUNT ) value_= etAmountInput.getText().toString();
        		if( inputState == InputState.PRICE ) value_= etPriceAmountResult.getText().toString();
        		if( inputState == InputState.SETTING ) value_= etSettingAmountResult.getText().toString();
        		
        		// noMinus 설정 시 음수 부호 제거
        		if (value_.startsWith("-") && noMinus)
        		{
        			this.setText( value_.replace("-", "") );	
        		}
        		else
        		{
        			this.setText( value_ );	
        		}
        		savePref();
        		calcDialog.dismiss();
        	}
        	else if( tag.equals("틱-")) {        		
        		value -= stepValue;
        	}
        	else if( tag.equals("틱+")) {
        		value += stepValue;
        	}
        }
        
        if (value < 10000000000000L)
        {
	        if (secondValuePrice)
	    		value2Price = value;
	    	else
	    		valuePrice = value;
        }
        
        printValue();

        if (operator && !lastOperator.equals("=")) {
        	secondValuePrice = true;
        }
    }
    
    /**
     * Same flow as the price handler, applied to the preset amount in setting mode; savePref on
     * confirm stores this panel's amount text and checkbox state.
     */
    void handleCalcButtonsSetting(String tag) {    	
        long value = 0;
        if (secondValueSetting)
        	value = value2Setting;
        else
        	value = valueSetting;
        
        if ((tag.compareTo("0") >= 0 && tag.compareTo("9") <= 0) || tag.equals("00") || tag.equals("000") ) {
            if (operator)
            	value = 0;
            if (value == 0){
                if (!tag.equals("0") && !tag.equals("00") && !tag.equals("000"))
                	value = Integer.parseInt(tag);
            }
            else
            {
                value = value * 10 + Integer.parseInt(tag);
                if (tag.equals("00"))
                	value *= 10;
                else if (tag.equals("000"))
                	value *= 100;
            }
            operator = false;
        }
        else
        {
        	if (tag.equals("천")) value += 10000000;
        	else if (tag.equals("오백")) value += 5000000;
        	else if (tag.equals("백")) value += 1000000;
        	else if (tag.equals("십")) value += 100000;
        	else if (tag.equals("BS")) value = value / 10;        		
        	else if (tag.equals("지움")) value = 0;        		
        	else if (tag.equals("/") || tag.equals("*") || tag.equals("+") || tag.equals("-"))
        	{
        		if (secondValueSetting)
            	{
            		value = calc(valueSetting, value2Setting);
            		secondValueSetting = false;
            	}
        		operator = true;
                lastOperator = tag;
        	}
        	else if (tag.equals("="))
        	{
        		if (secondValueSetting)
            	{
            		value = calc(valueSetting, value2Setting);
            	}
        		secondValueSetting = false;
        		value2Setting = 0;
        		lastOperator = tag;
                operator = true;        		
        	}
        	else if( tag.equals( "입력" ) ) {
        		String value_ = "";
        		if( inputState == InputState.AMOUNT ) value_= etAmountInput.getText().toString();
        		if( inputState == InputState.PRICE ) value_= etPriceAmountResult.getText().toString();
        		if( inputState == InputState.SETTING ) value_= etSettingAmountResult.getText().toString();

        		// noMinus 설정 시 음수 부호 제거
        		if (value_.startsWith("-") && noMinus)
        		{
        			this.setText( value_.replace("-", "") );	
        		}
        		else
        		{
        			this.setText( value_ );	
        		}
        		savePref();
        		calcDialog.dismiss();
        	}
        	else if( tag.equals("틱-")) {        		
        		value -= stepValue;
        	}
        	else if( tag.equals("틱+")) {
        		value += stepValue;
        	}
        }
        
        if (value < 10000000000000L)
        {
        	if (secondValueSetting)
	    		value2Setting = value;
	    	else
	    		valueSetting = value;
        }
        
        printValue();

        if (operator && !lastOperator.equals("=")) {
        	secondValueSetting = true;
        }
    }
            
    /**
     * Applies lastOperator to A and B; division is integer division, so 7 / 2 gives 3, dividing by
     * 0 gives 0, and any other operator string, including "=", gives 0.
     */
    private long calc(long A, long B)
    {
		if (lastOperator.equals("/"))
        {
			if (B == 0)
			{
				return 0;
			}
        		
			return A / B;
        }
        else if (lastOperator.equals("*")) return A * B;
        else if (lastOperator.equals("+")) return A + B;
        else if (lastOperator.equals("-")) return A - B;    		
    	return 0;
    }

    /**
     * Setting the text fires the mode's TextWatcher, so this also refreshes the derived result;
     * the cursor is then moved to the end so further typing appends.
     */
    private void printValue()
    {
    	if (inputState == InputState.AMOUNT)
    	{
    		if (secondValueAmount)
        		etAmountInput.setText(StockCountEditText.dfPrice.format(value2Amount));
        	else
        			etAmountInput.setText(StockCountEditText.dfPrice.format(valueAmount));
    		Editable txt = etAmountInput.getText(); Selection.setSelection(txt, txt.length());
    	}
    	if (inputState == InputState.PRICE)
    	{
    		if (secondValuePrice)
    			etPriceAmountInput.setText(StockCountEditText.dfPrice.format(value2Price));
        	else
        		etPriceAmountInput.setText(StockCountEditText.dfPrice.format(valuePrice));
    		Editable txt = etPriceAmountInput.getText(); Selection.setSelection(txt, txt.length());
    	}
    	if (inputState == InputState.SETTING)
    	{
    		if (secondValueSetting)
        		etSettingPrice.setText(StockCountEditText.dfPrice.format(value2Setting));
        	else
        		etSettingPrice.setText(StockCountEditText.dfPrice.format(valueSetting));
    		Editable txt = etSettingPrice.getText(); Selection.setSelection(txt, txt.length());
    	}    		
    }
    
    /**
     * One constant per panel: quantity entry, total amount converted to a share count, and a
     * preset amount converted to a share count.
     */
    enum InputState
    {
    	AMOUNT,
    	PRICE,
    	SETTING
    }

    /**
     * Strips any commas, parses with Util.tryParseLong0 and regroups, so "1234567" and "1,234,567"
     * both give "1,234,567"; an empty string stays empty.
     */
    public String makeStringComma(String str) 
	{
		if (str.length() == 0)
			return "";

		str = str.replace(",", "");
		long value = Util.tryParseLong0(str);

		DecimalFormat df = new DecimalFormat("###,###");
		return df.format(value);
	}
    
    /**
     * Stores the preset checkbox and amount in the default SharedPreferences; when unchecked the
     * amount is stored as an empty string.
     */
    void savePref()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		
		boolean isSavedPrice = this.chkSettingPrice.isChecked();
		// The stored amount is the displayed text, including its grouping commas.
		String price = this.etSettingPrice.getText().toString();
		
		ed.putBoolean("isSavedPrice", isSavedPrice);
		
		if (isSavedPrice)
			ed.putString("savedPrice", price);
		else
			ed.putString("savedPrice", "");
		
		// commit writes synchronously, so the values are in preferences before
		// Globals.setGlobalsFromPref runs.
		ed.commit();

		Globals.setGlobalsFromPref(context, 3);
	}

	/**
	 * A null agent is ignored and keeps the previous flags; the market flag is read from
	 * SiseAgent's static last packet, not from the agent passed in.
	 */
	public void setSiseInfo(SiseAgent siseAgent) {
		mlog.h("setSiseInfo");
		
		if (siseAgent == null) return;
		
		this.siseAgent = siseAgent;
		mlog.h("setSiseInfo siseInfo.bExtraHoga=" + this.siseAgent.bExtraHoga);
		mlog.h("setSiseInfo getLastSisePacket().marketGubun=" + SiseAgent.getLastSisePacket().marketGubun);		
		this.isDanilga = siseAgent.bExtraHoga;
		// isKosdaq is true only when marketGubun equals 1.
		this.isKosdaq = SiseAgent.getLastSisePacket().marketGubun==1;
	}
    
    
	/**
	 * Decrements by one and clamps at 0, so 0 stays 0 and 1 becomes 0.
	 */
	long downCount(long value)	{
		value -= 1;
		if( value <= 0 ) {
			value = 0;
		}
		return value;
	}
	
	/**
	 * No upper bound here; the caller's 10^13 check decides whether the result is stored.
	 */
	long upCount(long value){
		value += 1;
		return value;
	}
}
