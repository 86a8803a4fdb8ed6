/*
 * Runs a percentage and tip calculator on one screen. The calculator type stored in
 * SharedPreferences picks one of eight formulas, and calculateAnswer dispatches on it. Each
 * formula reads the input fields, computes with doubles, and writes the answer and an HTML
 * explanation; runs started by a button also add a history line to a private file. Input comes
 * from an in-app numpad whose buttons send key events to the focused field, with a click sound and
 * a preview popup on touch. The menu and horizontal flings both store a new type before
 * changeCalculatorType reads it back to relabel, swap layouts and recompute, while a preference
 * listener refreshes formats, flags and button placement.
 */
package com.pelvitix.android.percentcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;

/**
 * Acts as the touch listener for every numpad key, where onTouch plays the sound and shows the
 * preview. It is also the keyboard-detect listener of the root layout, which calls
 * onSoftKeyboardShown.
 */
public class PercentCalculator extends Activity implements RelativeLayoutDetectKB.Listener, OnTouchListener {

	/*
	 * Calculator variables
	 */
	private static final int CALCULATOR_PERCENTAGE = 0;
	/**
	 * Type codes stored under CALCULATOR_TYPE run from 0 to 7 with no gaps. The fling handler
	 * depends on this when it steps currentCalc by one, and calculateAnswer and
	 * changeCalculatorType each switch over all eight.
	 */
	private static final int CALCULATOR_DISCOUNT = 1;
	private static final int CALCULATOR_PERCENTAGE_INCREMENT = 2;
	private static final int CALCULATOR_PERCENT_OF = 3;
	private static final int CALCULATOR_BEFORE_DISCOUNT = 4;
	private static final int CALCULATOR_BEFORE_INCREMENT = 5;
	private static final int CALCULATOR_PERCENT_CHANGED = 6;
	private static final int CALCULATOR_TIP = 7;
	/**
	 * Preference key for the active calculator, stored as an int; readers default to
	 * CALCULATOR_DISCOUNT when it is absent.
	 */
	private static final String CALCULATOR_TYPE = "calculator_type_key";
	/**
	 * Holds the last tip percentage as the raw field text, written by calculateTip only while the
	 * remember-tip preference is on.
	 */
	private static final String TIP_PERCENT = "tip_percent_string";
	/**
	 * Last seen package versionCode, compared in versionCheck to choose between the update dialog
	 * and the first-run dialog.
	 */
	private static final String LAST_VERSION = "last_version_key";

	/**
	 * df formats answers with the user-chosen pattern, df2 echoes inputs with up to five decimals,
	 * and tipdf shows money amounts with up to two. setDecimalFormat rebuilds all three.
	 */
	private DecimalFormat df;
	private DecimalFormat df2;
	private DecimalFormat tipdf;

	/*
	 * Calculator Layout
	 */
	private LinearLayout mPercLayout;
	private LinearLayout mTipLayout;
	private AdView mAdView;
	private AdRequest mRequest;
	private NoImeEditText mFirstValue;
	private NoImeEditText mSecondValue;
	private NoImeEditText mAnswerValue;

	private TextView mFirstText;
	private TextView mSecondText;
	private Button clearButton;
	private Button calculateButton;
	private TextView mExplanationText;

	/**
	 * Tip form fields for bill amount, tip percent and number of people. The third gets the
	 * integer key listener because calculateTip parses it with Integer.parseInt.
	 */
	private NoImeEditText mTipFirstValue;
	private NoImeEditText mTipSecondValue;
	private NoImeEditText mTipThirdValue;

	private Button mTipClearButton;
	private Button mTipCalculateButton;

	private TextView mTipEach;
	private TextView mTipTotal;
	private TextView mTotalEach;
	private TextView mTotalTotal;

	private Button mBottomClearButton;
	private Button mBottomCalculateButton;

	/**
	 * Mirrors the stored calculator type so onFling can step it by one; changeCalculatorType keeps
	 * the two in sync.
	 */
	private int currentCalc; // calculator swipe variable
	private SharedPreferences pref;
	/**
	 * True until the first field click after launch or after a clear button, so that click selects
	 * the whole field for overtyping.
	 */
	private boolean firstRun = true;
	/**
	 * False until the first focus change on any input field. That first event is swallowed, so it
	 * neither shows nor hides the numpad.
	 */
	private boolean runOnce = false;

	/*
	 * Numpad Layout
	 */
	private LinearLayout mNumPad;

	private Button mNum1;
	private Button mNum2;
	private Button mNum3;
	private Button mNum4;
	private Button mNum5;
	private Button mNum6;
	private Button mNum7;
	private Button mNum8;
	private Button mNum9;
	private Button mNum0;
	private Button mNum00;

	private ImageButton mNumDel;
	private Button mNumDecimal;

	private ImageButton mNumClear;
	private ImageButton mNumNextDone;
	private ImageButton mNumBack;

	/**
	 * One popup is reused for every key preview. Its content is mTextPop, and onTouch recomputes
	 * its size and position on each ACTION_DOWN.
	 */
	private PopupWindow mPopupWindow;
	private RelativeLayoutDetectKB mainLayout;
	private TextView mTextPop;
	
	/**
	 * Enables opening history with the search key (see onKeyDown). saveHistory gates writeHistory,
	 * and turning it off deletes the file.
	 */
	private boolean quickHistory;	// History variables
	private boolean saveHistory;
	private ListView mListView;
	private Button mHistoryButtonClear;
	private Button mHistoryButtonClose;

	/**
	 * Records whether the slide-up has been started, so makeNumpadVisible does not restart it on
	 * every tap; hideNumpad sets it back to VIEW_GONE.
	 */
	private int viewState = VIEW_GONE;
	/**
	 * Reused output buffer for getLocationInWindow, which then holds the popup's top-left corner.
	 * It is a field so ACTION_MOVE can re-show the popup at the spot computed on ACTION_DOWN.
	 */
	private int[] location = { 50, 50 };
	private RelativeLayout mRelativeLayout;
	private ScrollView mScrollView;
	private static final int VIEW_VISIBLE = 1;
	private static final int VIEW_GONE = 2;

	/**
	 * Time of the previous field click in milliseconds, or -1 once a double tap has been used, so
	 * a third quick tap starts a new pair.
	 */
	private long lastPress = -1;
	/**
	 * Set only by the calculate buttons and cleared inside writeHistory. Recalculations caused by
	 * clearing, switching type or changing preferences therefore add no history line.
	 */
	private boolean isManualCalc = false;
	private boolean swipeSwitch; // preference variable

	/*
	 * Preference change Listener
	 */
	private OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
		// Each matching key re-reads its own preference from pref, which is the store this
		// listener is registered on. The listener is held in a field and registered at the end of
		// registerListeners.
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {

			// A new pattern needs both steps: first rebuild the formatters, then recompute so the
			// answer field shows the new format.
			if (getString(R.string.pref_decimal_format_key).equals(key)) {
				setDecimalFormat();
				calculateAnswer();
			}
			if (getString(R.string.pref_remember_tip_key).equals(key)) {
				// Switching remember-tip on starts the stored percentage at "0" rather than
				// keeping an older value.
				if (pref.getBoolean(key, true)) {
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(TIP_PERCENT, "0");
					editor.commit();
				}
			}
			if (getString(R.string.pref_swipe_to_switch_key).equals(key)) {
				if (pref.getBoolean(getString(R.string.pref_swipe_to_switch_key),
						true)) {
					swipeSwitch = true;
				} else {
					swipeSwitch = false;
				}
			}
			if (getString(R.string.pref_doubletap_history_key).equals(key)) {
				if (pref.getBoolean(getString(R.string.pref_doubletap_history_key),
						true)) {
					quickHistory = true;
				} else {
					quickHistory = false;
				}
			}
			// Turning history saving off deletes the stored file at once, not only future writes.
			if (getString(R.string.pref_save_history_key).equals(key)) {
				if (pref.getBoolean(getString(R.string.pref_save_history_key),
						true)) {
					saveHistory = true;
				} else {
					clearHistory();
					saveHistory = false;
				}
			}
			// Moves the calculate and clear buttons between top and bottom without restarting the
			// activity.
			if (getString(R.string.pref_bottombutton_key).equals(key)) {
				setChosenButtons();
			}
		}
	};

	// Translates the string from (#,#)double to (#.#)double for easy use by
	// calculator
	public static String formatForDouble(String s) {
		// Maps both '.' and ',' to '.', one character at a time, so Double.parseDouble accepts
		// either separator. For example, "12,5" becomes "12.5".
		String r = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '.' || s.charAt(i) == ',')
				r = r + ".";
			else
				r = r + s.charAt(i);
		}
		return r;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mPercLayout = (LinearLayout) findViewById(R.id.linear_perc_calc);
		mTipLayout = (LinearLayout) findViewById(R.id.linear_tip_calc);

		// The ad request is built and loaded once here; onSoftKeyboardShown later only toggles the
		// ad's visibility.
		mAdView = (AdView) findViewById(R.id.adView);
		mRequest = new AdRequest();
		mRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		mRequest.setTesting(false);
		mAdView.loadAd(mRequest);

		mFirstValue = (NoImeEditText) findViewById(R.id.first_value);
		mSecondValue = (NoImeEditText) findViewById(R.id.second_value);
		mAnswerValue = (NoImeEditText) findViewById(R.id.answer_value);

		mTipFirstValue = (NoImeEditText) findViewById(R.id.edittext_first_tip);
		mTipSecondValue = (NoImeEditText) findViewById(R.id.edittext_second_tip);
		mTipThirdValue = (NoImeEditText) findViewById(R.id.edittext_third_tip);

		// The two MyKeyListener instances differ only in their second constructor argument. The
		// one built with true goes on every field except the tip people count, which calculateTip
		// parses as an integer.
		MyKeyListener keyListener = new MyKeyListener(false, true);
		MyKeyListener integerKeyListener = new MyKeyListener(false, false);

		mFirstValue.setKeyListener(keyListener);
		mSecondValue.setKeyListener(keyListener);

		mTipFirstValue.setKeyListener(keyListener);
		mTipSecondValue.setKeyListener(keyListener);
		mTipThirdValue.setKeyListener(integerKeyListener);

		mFirstText = (TextView) findViewById(R.id.first_text);
		mSecondText = (TextView) findViewById(R.id.second_text);

		clearButton = (Button) findViewById(R.id.clear_button);
		calculateButton = (Button) findViewById(R.id.calculate_button);
		mTipClearButton = (Button) findViewById(R.id.button_clear_tip);
		mTipCalculateButton = (Button) findViewById(R.id.button_calculate_tip);
		mBottomClearButton = (Button) findViewById(R.id.clear_button2);
		mBottomCalculateButton = (Button) findViewById(R.id.calculate_button2);

		mExplanationText = (TextView) findViewById(R.id.explanation_text);

		mTipEach = (TextView) findViewById(R.id.textview_tip_each_answer);
		mTipTotal = (TextView) findViewById(R.id.textview_tip_total_answer);
		mTotalEach = (TextView) findViewById(R.id.textview_total_each_answer);
		mTotalTotal = (TextView) findViewById(R.id.textview_total_total_answer);

		mNumPad = (LinearLayout) findViewById(R.id.kb_layout);
		// The numpad starts hidden; the focus and click listeners show it and hideNumpad removes
		// it.
		mNumPad.setVisibility(View.GONE);

		mNum1 = (Button) findViewById(R.id.kb_number_1);
		mNum2 = (Button) findViewById(R.id.kb_number_2);
		mNum3 = (Button) findViewById(R.id.kb_number_3);
		mNum4 = (Button) findViewById(R.id.kb_number_4);
		mNum5 = (Button) findViewById(R.id.kb_number_5);
		mNum6 = (Button) findViewById(R.id.kb_number_6);
		mNum7 = (Button) findViewById(R.id.kb_number_7);
		mNum8 = (Button) findViewById(R.id.kb_number_8);
		mNum9 = (Button) findViewById(R.id.kb_number_9);
		mNum0 = (Button) findViewById(R.id.kb_number_0);
		mNum00 = (Button) findViewById(R.id.kb_number_00);

		mNumBack = (ImageButton) findViewById(R.id.kb_previous);
		mNumDel = (ImageButton) findViewById(R.id.kb_backspace);
		mNumDecimal = (Button) findViewById(R.id.kb_number_decimal);
		mNumClear = (ImageButton) findViewById(R.id.kb_clear);
		mNumNextDone = (ImageButton) findViewById(R.id.kb_next);

		mPopupWindow = new PopupWindow(getApplicationContext());
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mTextPop = (TextView) inflater.inflate(
				R.layout.keyboard_preview_layout, null);

		mPopupWindow.setContentView(mTextPop);

		// Must come after every findViewById above, since it attaches listeners to the numpad
		// buttons.
		setNumpadListeners();

		/*
		 * Set default preferences
		 */
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// pref must be set before versionCheck and setDecimalFormat, which both read it. df must
		// exist before the decimal key's label is taken from its separator, for example ',' in
		// locales that write 1,5.
		versionCheck();
		setDecimalFormat();
		mNumDecimal.setText(Character.toString(df.getDecimalFormatSymbols()
				.getDecimalSeparator()));

		// "255" means no default calculator was chosen. Any other value is parsed and overwrites
		// the stored type at every launch, so a chosen default wins over the calculator last used.
		String pref_default_calc = pref.getString(
				getString(R.string.pref_default_calculator_key), "255");
		if (!(pref_default_calc.equals("255"))) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(CALCULATOR_TYPE, Integer.parseInt(pref_default_calc));
			editor.commit();
		}

		// Runs after setDecimalFormat because it ends in calculateAnswer, which formats with df.
		changeCalculatorType();

		/*
		 * Swipe screen code
		 */
		gestureDetector = new GestureDetector(new MyGestureDetector());
		 gestureListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		mRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
		mScrollView = (ScrollView) findViewById(R.id.main_scroll_view);
		registerListeners();

		/*
		 * Initializing variables that are at preference screen
		 */
		mainLayout = (RelativeLayoutDetectKB) findViewById(R.id.main_relative_layout);
		// These reads set the startup values the same way the preference listener does. With
		// save-history off, the history file is also deleted at each launch.
		if (pref.getBoolean(getString(R.string.pref_swipe_to_switch_key),
				true)) {
			swipeSwitch = true;
		} else {
			swipeSwitch = false;
		}

		if (pref.getBoolean(getString(R.string.pref_doubletap_history_key),
				true)) {
			quickHistory = true;
		} else {
			quickHistory = false;
		}
		if (pref.getBoolean(getString(R.string.pref_save_history_key),
				true)) {
			saveHistory = true;
		} else {
			clearHistory();
			saveHistory = false;
		}
		
		mainLayout.setListener(this);
		
		// Field listeners and button placement are set last, once pref and the numpad exist.
		setNoImeListeners();
		setChosenButtons();
	}

	/**
	 * Bottom-buttons mode (default off) shows one shared row for both forms and hides the
	 * percentage and tip rows; off restores the per-form rows.
	 */
	protected void setChosenButtons() {
		if (pref.getBoolean(getString(R.string.pref_bottombutton_key),
				false)) {
			((LinearLayout) findViewById(R.id.bottombuttons)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.topbuttons)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.tipbuttons)).setVisibility(View.GONE);
		} else {
			((LinearLayout) findViewById(R.id.bottombuttons)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.topbuttons)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.tipbuttons)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both percentage fields and all three tip fields share one focus listener and one click
	 * listener.
	 */
	protected void setNoImeListeners() {
		OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// The two branches behave the same. Gaining focus shows the numpad and updates the
				// next/done icon, and losing it slides the numpad away, except for the very first
				// event, which only sets runOnce.
				if (v == mFirstValue || v == mSecondValue) {
					if (runOnce) {
						if (hasFocus) {
							makeNumpadVisible();
							checkNextButton(v);
						} else {
							hideNumpad();
						}
					} else {
						runOnce = true;
					}
				} else if (v == mTipFirstValue || v == mTipSecondValue
						|| v == mTipThirdValue) {
					if (runOnce) {
						if (hasFocus) {
							makeNumpadVisible();
							checkNextButton(v);
						} else {
							hideNumpad();
						}
					} else {
						runOnce = true;
					}
				}
			}
		};

		// Every click shows the numpad, including clicks on a field that already has focus, where
		// no focus event fires.
		OnClickListener mClickNoImeListener = new OnClickListener() {
			public void onClick(View v) {
				makeNumpadVisible();
				long thisTime = System.currentTimeMillis();
				// Two clicks less than 250 ms apart select the whole field. Clicks at 1000 and
				// 1200 ms differ by 200, so the text is selected and lastPress is reset to -1, and
				// a third tap does not count as another double.
				if ((thisTime - lastPress) < 250) {
					((NoImeEditText) v).selectAll();
					lastPress = -1;
				} else {
					lastPress = thisTime;
				}
				if (firstRun) {
					((NoImeEditText) v).selectAll();
					firstRun = false;
				}
				checkNextButton(v);
			}
		};
		mFirstValue.setOnFocusChangeListener(mFocusChangeListener);
		mFirstValue.setOnClickListener(mClickNoImeListener);
		mSecondValue.setOnFocusChangeListener(mFocusChangeListener);
		mSecondValue.setOnClickListener(mClickNoImeListener);
		mTipFirstValue.setOnFocusChangeListener(mFocusChangeListener);
		mTipFirstValue.setOnClickListener(mClickNoImeListener);
		mTipSecondValue.setOnFocusChangeListener(mFocusChangeListener);
		mTipSecondValue.setOnClickListener(mClickNoImeListener);
		mTipThirdValue.setOnFocusChangeListener(mFocusChangeListener);
		mTipThirdValue.setOnClickListener(mClickNoImeListener);

	}

	/**
	 * Visibility is set first. The slide-up runs only from VIEW_GONE and only if no animation is
	 * attached; otherwise the running one is cleared and viewState stays VIEW_GONE, so the next
	 * call can animate.
	 */
	protected void makeNumpadVisible() {
		mNumPad.setVisibility(View.VISIBLE);
		if (viewState == VIEW_GONE) {
			Animation animation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.slide_up);
			if (mNumPad.getAnimation() == null) {
				mNumPad.startAnimation(animation);
				viewState = VIEW_VISIBLE;
			} else
				mNumPad.clearAnimation();
		}
	}

	/**
	 * Does nothing unless the numpad is visible. viewState flips at once so a following
	 * makeNumpadVisible animates it back up. With no animation attached, the view stays visible
	 * until the slide-down ends; otherwise it is hidden immediately.
	 */
	protected void hideNumpad() {
		if (mNumPad.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.slide_down_out);
			viewState = VIEW_GONE;
			if (mNumPad.getAnimation() == null) {
				mNumPad.startAnimation(animation);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						mNumPad.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}

				});
			} else {

				mNumPad.clearAnimation();

				mNumPad.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * The last field of each form (second value, number of people) shows a return icon. This
	 * matches moveDownOne, which hides the numpad there instead of moving on.
	 */
	private void checkNextButton(View v) {
		if (v == mSecondValue || v == mTipThirdValue)
			mNumNextDone.setImageResource(R.drawable.sym_keyboard_return);
		else
			mNumNextDone.setImageResource(R.drawable.sym_keyboard_down);
	}

	/**
	 * Every key gets two listeners: this activity's onTouch for sound and preview, and an onClick
	 * that does the work. onTouch returns false, so the click still fires.
	 */
	protected void setNumpadListeners() {
		mNum1.setOnTouchListener(this);
		mNum2.setOnTouchListener(this);
		mNum3.setOnTouchListener(this);
		mNum4.setOnTouchListener(this);
		mNum5.setOnTouchListener(this);
		mNum6.setOnTouchListener(this);
		mNum7.setOnTouchListener(this);
		mNum8.setOnTouchListener(this);
		mNum9.setOnTouchListener(this);
		mNum0.setOnTouchListener(this);
		mNum00.setOnTouchListener(this);
		mNumDel.setOnTouchListener(this);
		mNumClear.setOnTouchListener(this);
		mNumDecimal.setOnTouchListener(this);
		mNumBack.setOnTouchListener(this);
		mNumNextDone.setOnTouchListener(this);

		// Each digit key sends a down/up pair through dispatchKeyEvent. The focused field receives
		// it like a hardware key, and its MyKeyListener decides whether to accept it.
		mNum1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_1);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_1);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});

		mNum2.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_2);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_2);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNum3.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_3);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_3);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNum4.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_4);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_4);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNum5.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_5);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_5);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNum6.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_6);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_6);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNum7.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_7);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_7);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNum8.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_8);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_8);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNum9.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_9);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_9);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNum0.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_0);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_0);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		// The double-zero key sends the same KEYCODE_0 pair twice, reusing the two event objects.
		mNum00.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_0);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_0);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);

			}
		});
		mNumDel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DEL);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_DEL);
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);
			}
		});
		// onCreate set this key's label to df's decimal separator, so the key sends PERIOD or
		// COMMA to match. With any other separator, the click sends nothing.
		mNumDecimal.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (mNumDecimal.getText().equals(".")) {
					KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_PERIOD);
					KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_PERIOD);
					dispatchKeyEvent(eventDown);
					dispatchKeyEvent(eventUp);
				} else if (mNumDecimal.getText().equals(",")) {
					KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_COMMA);
					KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_COMMA);
					dispatchKeyEvent(eventDown);
					dispatchKeyEvent(eventUp);
				}

			}
		});
		mNumClear.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				clearEditText();
			}
		});

		// Previous and next/done move focus through the active form's fields in order; see
		// moveUpOne and moveDownOne.
		mNumBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				moveUpOne();
			}
		});

		mNumNextDone.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				moveDownOne();
			}
		});
	}

	/**
	 * Steps focus back one field and selects its text; the first field of each form only reselects
	 * itself.
	 */
	protected void moveUpOne() {
		View currentFocus = getWindow().getCurrentFocus();
		if (currentFocus == mFirstValue) {
			mFirstValue.selectAll();
		} else if (currentFocus == mSecondValue) {
			mFirstValue.requestFocus();
			mFirstValue.selectAll();
		} else if (currentFocus == mTipFirstValue) {
			mTipFirstValue.selectAll();
		} else if (currentFocus == mTipSecondValue) {
			mTipFirstValue.requestFocus();
			mTipFirstValue.selectAll();
		} else if (currentFocus == mTipThirdValue) {
			mTipSecondValue.requestFocus();
			mTipSecondValue.selectAll();
		}

	}

	/**
	 * Steps focus forward one field with its text selected. From the last field of a form it hides
	 * the numpad instead, and with focus elsewhere nothing happens.
	 */
	protected void moveDownOne() {
		View currentFocus = getWindow().getCurrentFocus();
		if (currentFocus == mFirstValue) {
			mSecondValue.requestFocus();
			mSecondValue.selectAll();
		} else if (currentFocus == mSecondValue) {
			hideNumpad();
		} else if (currentFocus == mTipFirstValue) {
			mTipSecondValue.requestFocus();
			mTipSecondValue.selectAll();
		} else if (currentFocus == mTipSecondValue) {
			mTipThirdValue.requestFocus();
			mTipThirdValue.selectAll();
		} else if (currentFocus == mTipThirdValue) {
			hideNumpad();
		}
	}

	/**
	 * Resets only the focused field, and nothing is recalculated. The people count goes to "1"
	 * rather than "0" because calculateTip divides by it.
	 */
	protected void clearEditText() {
		if (mFirstValue.hasFocus()) {
			mFirstValue.setText("0");
			mFirstValue.selectAll();
		} else if (mSecondValue.hasFocus()) {
			mSecondValue.setText("0");
			mSecondValue.selectAll();
		} else if (mTipFirstValue.hasFocus()) {
			mTipFirstValue.setText("0");
			mTipFirstValue.selectAll();
		} else if (mTipSecondValue.hasFocus()) {
			mTipSecondValue.setText("0");
			mTipSecondValue.selectAll();
		} else if (mTipThirdValue.hasFocus()) {
			mTipThirdValue.setText("1");
			mTipThirdValue.selectAll();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called by the keyboard-detecting root layout. The ad is hidden while a soft keyboard is up
	 * and shown again when it goes away.
	 */
	public void onSoftKeyboardShown(boolean isShowing) {
		if (isShowing) {
			mAdView.setVisibility(View.GONE);
		} else {
			mAdView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Touches on the root layout and scroll view feed the gesture detector for swipes, so
	 * gestureListener must already be set by onCreate.
	 */
	protected void registerListeners() {
		mRelativeLayout.setOnTouchListener(gestureListener);
		mScrollView.setOnTouchListener(gestureListener);

		mBottomClearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The bottom row serves both forms, so it branches on the stored type. With tip
				// active it does what the tip clear button does; otherwise it does what the
				// percentage clear button does.
				if (pref.getInt(CALCULATOR_TYPE, CALCULATOR_DISCOUNT) == CALCULATOR_TIP) {
					mTipFirstValue.setText("0");
					setTip();
					mTipThirdValue.setText("0");
					calculateAnswer();
					hideNumpad();
					firstRun = true;
				} else {
					mFirstValue.setText("0");
					mSecondValue.setText("0");
					calculateAnswer();
					hideNumpad();
					firstRun = true;
				}

			}
		});

		clearButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Zeros both inputs and recomputes. isManualCalc stays false, so no history line
				// is written, and firstRun is set so the next tap selects the field.
				mFirstValue.setText("0");
				mSecondValue.setText("0");
				calculateAnswer();
				hideNumpad();
				firstRun = true;
			}
		});

		mBottomCalculateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The flag must be set before calculateAnswer, because writeHistory checks and
				// clears it during that call.
				isManualCalc = true;
				calculateAnswer();
				hideNumpad();
			}

		});

		calculateButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				isManualCalc = true;
				calculateAnswer();
				hideNumpad();
			}

		});

		mTipClearButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The tip percentage is not zeroed but restored by setTip, to the remembered value
				// or "0". The people count is set to "0", which calculateTip turns into "1".
				mTipFirstValue.setText("0");
				setTip();
				mTipThirdValue.setText("0");
				calculateAnswer();
				hideNumpad();
				firstRun = true;
			}
		});

		mTipCalculateButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				isManualCalc = true;
				calculateAnswer();
				hideNumpad();
			}

		});

		pref.registerOnSharedPreferenceChangeListener(prefListener);
	}

	/**
	 * Fills the tip percentage from the stored TIP_PERCENT text when remember-tip is on (default
	 * on), and with "0" otherwise.
	 */
	private void setTip() {
		if (pref.getBoolean(
				getString(R.string.pref_remember_tip_key), true)) {
			mTipSecondValue.setText(pref.getString(TIP_PERCENT, "0"));
		} else {
			mTipSecondValue.setText("0");
		}
	}

	/**
	 * Dispatches on the stored type, defaulting to discount when none is stored; a stored value
	 * outside 0 to 7 does nothing. Each formula method cleans its inputs, writes the answer and
	 * explanation, then calls writeHistory.
	 */
	private void calculateAnswer() {
		int calcType = pref.getInt(CALCULATOR_TYPE, CALCULATOR_DISCOUNT);
		switch (calcType) {
		case CALCULATOR_PERCENTAGE:
			calculatePercentage();
			break;
		case CALCULATOR_DISCOUNT:
			calculateDiscount();
			break;
		case CALCULATOR_PERCENTAGE_INCREMENT:
			calculatePercentIncrease();
			break;
		case CALCULATOR_PERCENT_OF:
			calculatePercentOf();
			break;
		case CALCULATOR_BEFORE_DISCOUNT:
			calculateBeforeDiscount();
			break;
		case CALCULATOR_BEFORE_INCREMENT:
			calculateBeforeIncrement();
			break;
		case CALCULATOR_PERCENT_CHANGED:
			calculatePercentChanged();
			break;
		case CALCULATOR_TIP:
			calculateTip();
			break;
		}
	}

	/**
	 * Empty text or a lone separator becomes "0". The text is written back even when unchanged, so
	 * the field always shows the value used.
	 */
	private String verifyEmptyValues(NoImeEditText mEditText) {
		String mString = mEditText.getText().toString();
		if (mString.equals("") || mString.equals(".") || mString.equals(","))
			mString = "0";
		mEditText.setText(mString);
		return mString;
	}

	/**
	 * Reduces x by y percent: 200 with 15 gives 200 - 30 = 170. The explanation uses df2 for the
	 * inputs and df for the result.
	 */
	private void calculateDiscount() {
		String x = verifyEmptyValues(mFirstValue);
		String y = verifyEmptyValues(mSecondValue);
		x = formatForDouble(x);
		y = formatForDouble(y);
		double fx = Double.parseDouble(x);
		double fy = Double.parseDouble(y);
		double fa = fx - (fx * fy / 100);
		mAnswerValue.setText(df.format(fa));
		mExplanationText.setText(Html.fromHtml("<b>" + df2.format(fx)
				+ "</b> after <b>" + df2.format(fy) + "%</b> discount is <b>"
				+ df.format(fa) + "</b>."));
		writeHistory("<font color='White'>Discount :</font> <b>"
				+ df2.format(fx) + "</b> after <b>" + df2.format(fy)
				+ "%</b> discount is <b>" + df.format(fa) + "</b>.");
	}

	/**
	 * y percent of x: 200 with 15 gives 30.
	 */
	private void calculatePercentage() {
		String x = verifyEmptyValues(mFirstValue);
		String y = verifyEmptyValues(mSecondValue);
		x = formatForDouble(x);
		y = formatForDouble(y);
		double fx = Double.parseDouble(x);
		double fy = Double.parseDouble(y);
		double fa = fx * fy / 100;
		mAnswerValue.setText(df.format(fa));
		mExplanationText.setText(Html.fromHtml("<b>" + df2.format(fy)
				+ "%</b> of <b>" + df2.format(fx) + "</b> is <b>"
				+ df.format(fa) + "</b>."));
		writeHistory("<font color='White'>Percentage :</font> <b>"
				+ df2.format(fy) + "%</b> of <b>" + df2.format(fx)
				+ "</b> is <b>" + df.format(fa) + "</b>.");
	}

	/**
	 * Raises x by y percent: 200 with 15 gives 200 + 30 = 230.
	 */
	private void calculatePercentIncrease() {
		String x = verifyEmptyValues(mFirstValue);
		String y = verifyEmptyValues(mSecondValue);
		x = formatForDouble(x);
		y = formatForDouble(y);
		double fx = Double.parseDouble(x);
		double fy = Double.parseDouble(y);
		double fa = fx + (fx * fy / 100);
		mAnswerValue.setText(df.format(fa));
		mExplanationText.setText(Html.fromHtml("<b>" + df2.format(fx)
				+ "</b> increased by <b>" + df2.format(fy) + "%</b> is <b>"
				+ df.format(fa) + "</b>."));
		writeHistory("<font color='White'>Increment :</font> <b>"
				+ df2.format(fx) + "</b> increased by <b>" + df2.format(fy)
				+ "%</b> is <b>" + df.format(fa) + "</b>.");
	}

	private void calculatePercentOf() {
		String x = verifyEmptyValues(mFirstValue);
		String y = verifyEmptyValues(mSecondValue);
		x = formatForDouble(x);
		y = formatForDouble(y);
		double fx = Double.parseDouble(x);
		double fy = Double.parseDouble(y);
		double fa;
		// x as a percent of y: part 30 and whole 120 give 25. A zero whole with a non-zero part
		// gives infinity. Equal values, including both zero, give 100 without dividing, which
		// avoids 0/0.
		if (fy == 0 && fx != 0)
			fa = Double.POSITIVE_INFINITY;
		else if (fx == fy)
			fa = 100;
		else
			fa = (fx / fy) * 100;
		mAnswerValue.setText(df.format(fa) + " %");
		mExplanationText.setText(Html.fromHtml("<b>" + df2.format(fx)
				+ "</b> is <b>" + df.format(fa) + "%</b> of <b>"
				+ df2.format(fy) + "</b>."));
		writeHistory("<font color='White'>Percent Of :</font> <b>"
				+ df2.format(fx) + "</b> is <b>" + df.format(fa)
				+ "%</b> of <b>" + df2.format(fy) + "</b>.");
	}

	private void calculateBeforeDiscount() {
		String x = verifyEmptyValues(mFirstValue);
		String y = verifyEmptyValues(mSecondValue);
		x = formatForDouble(x);
		y = formatForDouble(y);
		double fx = Double.parseDouble(x);
		double fy = Double.parseDouble(y);
		// Undoes a discount: 170 after 15% gives 170 / 0.85 = 200. At 100% the divisor is 0, so
		// the double result is infinite or NaN rather than an exception.
		double fa = fx / ((100 - fy) / 100);
		mAnswerValue.setText(df.format(fa));
		mExplanationText.setText(Html.fromHtml("<b>" + df2.format(fx)
				+ "</b> before <b>" + df2.format(fy) + "%</b> discount is <b>"
				+ df.format(fa) + "</b>."));
		writeHistory("<font color='White'>Before Discount :</font> <b>"
				+ df2.format(fx) + "</b> before <b>" + df2.format(fy)
				+ "%</b> discount is <b>" + df.format(fa) + "</b>.");
	}

	private void calculateBeforeIncrement() {
		String x = verifyEmptyValues(mFirstValue);
		String y = verifyEmptyValues(mSecondValue);
		x = formatForDouble(x);
		y = formatForDouble(y);
		double fx = Double.parseDouble(x);
		double fy = Double.parseDouble(y);
		// Undoes an increase: 230 after 15% gives 230 / 1.15 = 200.
		double fa = (fx) / ((100 + fy) / 100);
		mAnswerValue.setText(df.format(fa));
		mExplanationText.setText(Html.fromHtml("<b>" + df2.format(fx)
				+ "</b> before <b>" + df2.format(fy) + "%</b> increment is <b>"
				+ df.format(fa) + "</b>."));
		writeHistory("<font color='White'>Before Increment :</font> <b>"
				+ df2.format(fx) + "</b> before <b>" + df2.format(fy)
				+ "%</b> increment is <b>" + df.format(fa) + "</b>.");
	}

	private void calculatePercentChanged() {
		String x = verifyEmptyValues(mFirstValue);
		String y = verifyEmptyValues(mSecondValue);
		x = formatForDouble(x);
		y = formatForDouble(y);
		double fx = Double.parseDouble(x);
		double fy = Double.parseDouble(y);
		double fa;
		// Change from x to y as a percent of x: 80 to 100 gives (20 / 80) * 100 = 25. Zero to
		// non-zero gives infinity, and equal values give 0 without dividing.
		if (fx == 0 && fy != 0)
			fa = Double.POSITIVE_INFINITY;
		else if (fx == fy)
			fa = 0;
		else
			fa = ((fy - fx) / (fx)) * 100;
		// The sign chooses the prefix: zero shows "+/- ", positive gets an explicit "+", and
		// negative keeps the minus df already prints. For example, 100 to 80 shows -20.00 % with
		// the default pattern.
		if (fa == 0) {
			mAnswerValue.setText("+/- "
							+ df.format(fa) + " %");
			mExplanationText.setText(Html.fromHtml("From <b>"
					+ df2.format(fx) + "</b> to <b>" + df2.format(fy)
					+ "</b> is a change of <b>0%</b>."));
			writeHistory("<font color='White'>Percent Changed :</font> From <b>"
					+ df2.format(fx) + "</b> to <b>" + df2.format(fy)
					+ "</b> is a change of <b>0%</b>.");
		} else if (fa > 0) {
			mAnswerValue.setText("+" + df.format(fa) + " %");
			mExplanationText.setText(Html.fromHtml("From <b>"
					+ df2.format(fx) + "</b> to <b>" + df2.format(fy)
					+ "</b> is a change of <b>+" + df.format(fa)
					+ "%</b>."));
			writeHistory("<font color='White'>Percent Changed :</font> From <b>"
					+ df2.format(fx) + "</b> to <b>" + df2.format(fy)
					+ "</b> is a change of <b>+" + df.format(fa)
					+ "%</b>.");
		} else {
			mAnswerValue.setText(df.format(fa) + " %");
			mExplanationText.setText(Html.fromHtml("From <b>"
					+ df2.format(fx) + "</b> to <b>" + df2.format(fy)
					+ "</b> is a change of <b>" + df.format(fa)
					+ "%</b>."));
			writeHistory("<font color='White'>Percent Changed :</font> From <b>"
					+ df2.format(fx) + "</b> to <b>" + df2.format(fy)
					+ "</b> is a change of <b>" + df.format(fa)
					+ "%</b>.");
		}
	}

	/**
	 * Splits a bill with tip: bill 50, 20% tip and 4 people give tip 10, tip each 2.5, total 60
	 * and total each 15.
	 */
	private void calculateTip() {
		String x = verifyEmptyValues(mTipFirstValue);
		String y = verifyEmptyValues(mTipSecondValue);
		String z = mTipThirdValue.getText().toString();
		// A blank, all-zero or separator-only people count becomes "1", so the divisions below
		// never use zero. The cleaned value is written back to the field.
		if (z.equals("") || z.matches("0+") || z.equals(".") || z.equals(","))
			z = "1";
		x = formatForDouble(x);
		y = formatForDouble(y);
		z = formatForDouble(z);
		mTipThirdValue.setText(z);
		double fx = Double.parseDouble(x);
		double fy = Double.parseDouble(y);
		int fz = Integer.parseInt(z);

		double fTipAmount = (fx * fy / 100);
		double fTipEach = fTipAmount / fz;

		double fTotalAll = fx + fTipAmount;
		double fTotalEach = fTotalAll / fz;

		// The percentage text is stored on every tip run while remember-tip is on, so setTip can
		// restore it later.
		if (pref.getBoolean(
				getString(R.string.pref_remember_tip_key), true)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(TIP_PERCENT, mTipSecondValue.getText().toString());
			editor.commit();
		}

		mTipEach.setText(Html.fromHtml("<b>" + tipdf.format(fTipEach)
				+ "</b>"));
		mTipTotal.setText(Html.fromHtml("<b>" + tipdf.format(fTipAmount)
				+ "</b>"));
		mTotalEach.setText(Html.fromHtml("<b>" + tipdf.format(fTotalEach)
				+ "</b>"));
		mTotalTotal.setText(Html.fromHtml("<b>" + tipdf.format(fTotalAll)
				+ "</b>"));
		writeHistory("<font color='White'>Tip :</font> Bill Amount <b>"
				+ df2.format(fx) + "</b> with <b>" + df2.format(fy)
				+ "</b> tip is <b>" + tipdf.format(fTotalAll)
				+ "</b>.");
	}

	/**
	 * Records one line only for button-triggered runs with saving on, and clears isManualCalc
	 * first. It keeps at most 20 lines, newest last: with fewer than 20 it appends; otherwise it
	 * reads the file, drops the oldest line and rewrites.
	 */
	private void writeHistory(String history) {
		if (isManualCalc && saveHistory) {
			isManualCalc = false;
			int lineCount = 0;
			// Room for 21 lines, though at most 20 are written back.
			String[] historyArray = new String[21];
			int i;
			try {

				InputStream instream = openFileInput("historylist.txt");
				if (instream != null) {

					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line;

					while ((line = buffreader.readLine()) != null
							&& lineCount < 21) {
						historyArray[lineCount] = line;
						lineCount++;
					}
					// With 20 lines read (index 0 to 19), entries shift down by one, so index 0
					// holds the old second line and index 18 the old last. Index 19 is then
					// replaced by the new line below.
					if (lineCount > 19) {
						for (i = 0; i < 19; i++) {
							if (historyArray[i] != null)
								historyArray[i] = historyArray[i + 1];
						}
					}

					buffreader.close();
				}
				instream.close();

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			// A missing file leaves lineCount at 0, so the entry goes down the append branch,
			// which creates the file.
			try {
				// Uses the same threshold as the read. A full file is rewritten with MODE_PRIVATE,
				// replacing its contents, while a shorter one is appended to.
				if (lineCount > 19) {

					historyArray[19] = history;
					FileOutputStream fOut;
					fOut = openFileOutput("historylist.txt", MODE_PRIVATE);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					for (i = 0; i < 20; i++)
						osw.write(historyArray[i] + "\n");
					osw.flush();
					osw.close();
				} else {

					FileOutputStream fOut = openFileOutput("historylist.txt",
							Context.MODE_APPEND);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					osw.write(history + "\n");
					osw.flush();
					osw.close();
				}

			} catch (IOException e) {
			}
		}
	}

	/**
	 * Inserts each line at position 0, so the adapter lists the newest first. Lines are parsed as
	 * HTML to keep the bold and colour markup, and a missing file leaves the adapter empty.
	 */
	private void readHistory(final ArrayAdapter<Spanned> mAdapter) {
		try {

			InputStream instream = openFileInput("historylist.txt");
			if (instream != null) {

				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;

				while ((line = buffreader.readLine()) != null) {
					mAdapter.insert(Html.fromHtml(line), 0);
				}
			}

			instream.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

	}

	/**
	 * Builds a fresh dialog each time. The list is filled before the adapter is set and shows the
	 * empty view when there is no history.
	 */
	private void showHistoryList() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.historydialog);
		dialog.setTitle("History of Calculations");
		dialog.setCancelable(true);
		mListView = ((ListView) dialog.findViewById(R.id.history_list_listview));
		mHistoryButtonClear = ((Button) dialog
				.findViewById(R.id.history_clearbutton));
		mHistoryButtonClose = ((Button) dialog
				.findViewById(R.id.history_closebutton));

		final ArrayAdapter<Spanned> adapter = new ArrayAdapter<Spanned>(
				this, R.layout.history_row, R.id.history_row_text);
		readHistory(adapter);
		mListView.setEmptyView(dialog.findViewById(R.id.history_list_empty));
		mListView.setAdapter(adapter);
		mHistoryButtonClear.setOnClickListener(new OnClickListener() {

			// Clear deletes the file and empties the adapter, so the open list updates at once.
			public void onClick(View v) {
				clearHistory();
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
		});
		mHistoryButtonClose.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	
	}

	private void clearHistory() {
		deleteFile("historylist.txt");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_menu, menu);
		return true;

	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	/**
	 * Each calculator item stores its type and commits before calling changeCalculatorType, which
	 * reads the type back from pref rather than taking it as an argument.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		Intent i;
		SharedPreferences.Editor editor = pref.edit();
		switch (item.getItemId()) {
		case R.id.menu_preferences:
			i = new Intent(this, CalcPreferences.class);
			startActivity(i);
			return true;
		case R.id.menu_percentage:
			editor.putInt(CALCULATOR_TYPE, CALCULATOR_PERCENTAGE);
			editor.commit();
			changeCalculatorType();
			return true;
		case R.id.menu_discount:
			editor.putInt(CALCULATOR_TYPE, CALCULATOR_DISCOUNT);
			editor.commit();
			changeCalculatorType();
			return true;
		case R.id.menu_percentage_increment:
			editor.putInt(CALCULATOR_TYPE, CALCULATOR_PERCENTAGE_INCREMENT);
			editor.commit();
			changeCalculatorType();
			return true;
		case R.id.menu_percent_of:
			editor.putInt(CALCULATOR_TYPE, CALCULATOR_PERCENT_OF);
			editor.commit();
			changeCalculatorType();
			return true;
		case R.id.menu_before_discount:
			editor.putInt(CALCULATOR_TYPE, CALCULATOR_BEFORE_DISCOUNT);
			editor.commit();
			changeCalculatorType();
			return true;
		case R.id.menu_before_increment:
			editor.putInt(CALCULATOR_TYPE, CALCULATOR_BEFORE_INCREMENT);
			editor.commit();
			changeCalculatorType();
			return true;
		case R.id.menu_percent_changed:
			editor.putInt(CALCULATOR_TYPE, CALCULATOR_PERCENT_CHANGED);
			editor.commit();
			changeCalculatorType();
			return true;
		case R.id.menu_tip:
			editor.putInt(CALCULATOR_TYPE, CALCULATOR_TIP);
			editor.commit();
			changeCalculatorType();
			return true;
		case R.id.menu_history:
			showHistoryList();
			return true;
		// Asks first; on yes it opens the paid app's store listing through ACTION_VIEW, and cancel
		// just closes the dialog.
		case R.id.menu_getpaid:
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.remove_ads)
			.setMessage(R.string.remove_ads_message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {	
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://market.android.com/details?id=com.pelvitix.android.percentcalcpaid"));
					startActivity(intent);
				}

			})
			.setNegativeButton(R.string.cancel, null).show();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Relabels the two percentage fields for the stored type. The tip type has its own layout, so
	 * it only sets the title and restores the tip percent. It then swaps layouts, syncs
	 * currentCalc for swiping, recomputes without recording history, and hides the numpad.
	 */
	private void changeCalculatorType() {
		int calcType = pref.getInt(CALCULATOR_TYPE, CALCULATOR_DISCOUNT);
		switch (calcType) {
		case CALCULATOR_PERCENTAGE:
			mFirstText.setText("Value");
			mSecondText.setText("Percentage %");
			setTitle(R.string.calculate_percentage_title);
			break;
		case CALCULATOR_DISCOUNT:
			mFirstText.setText("Value");

			mSecondText.setText("Discount %");

			setTitle(R.string.calculate_discount_title);
			break;
		case CALCULATOR_PERCENTAGE_INCREMENT:
			mFirstText.setText("Value");

			mSecondText.setText("Increase By %");

			setTitle(R.string.calculate_increment_by_percentage_title);
			break;
		case CALCULATOR_PERCENT_OF:
			mFirstText.setText("Part Value");

			mSecondText.setText("Whole Value");

			setTitle(R.string.calculate_percent_of_title);
			break;
		case CALCULATOR_BEFORE_DISCOUNT:
			mFirstText.setText("Discounted Value");

			mSecondText.setText("Discount %");

			setTitle(R.string.calculate_before_discount_title);
			break;
		case CALCULATOR_BEFORE_INCREMENT:
			mFirstText.setText("Incremented Value");

			mSecondText.setText("Increment %");

			setTitle(R.string.calculate_before_increment_title);
			break;
		case CALCULATOR_PERCENT_CHANGED:
			mFirstText.setText("Original Value");

			mSecondText.setText("New Value");

			setTitle(R.string.calculate_percent_changed_title);
			break;
		case CALCULATOR_TIP:
			setTitle(R.string.calculate_tip_title);
			setTip();

			break;
		}

		changeLayout(calcType);

		currentCalc = calcType;
		calculateAnswer();
		hideNumpad();
	}

	private void changeLayout(int calcType) {
		if (calcType == CALCULATOR_TIP) {
			mPercLayout.setVisibility(View.GONE);
			mTipLayout.setVisibility(View.VISIBLE);
		} else {
			mTipLayout.setVisibility(View.GONE);
			mPercLayout.setVisibility(View.VISIBLE);
		}
	}

	// sets up decimal format from the preferences
	private void setDecimalFormat() {
		// The df pattern comes from the decimal-format preference, default "###,##0.00", so 1234.5
		// shows as 1,234.50 in an English locale; df2 and tipdf use fixed patterns. New instances
		// pick up the default locale's symbols.
		df = new DecimalFormat();
		df2 = new DecimalFormat("###,##0.#####");
		tipdf = new DecimalFormat("###,##0.##");
		df.applyPattern(pref.getString(
				getString(R.string.pref_decimal_format_key), "###,##0.00"));
	}

	/**
	 * A missing LAST_VERSION defaults to currentVersion + 1, which reads as a fresh install. With
	 * versionCode 10 the default is 11, and since 10 < 11, 10 is stored and the first-run dialog
	 * shows. A stored 10 with current 11 shows the update dialog, equal values show nothing, and a
	 * downgrade also takes the first-run path.
	 */
	private void versionCheck() {
		SharedPreferences.Editor editor = pref.edit();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int currentVersion = packageInfo.versionCode;
			int lastVersion = pref.getInt(LAST_VERSION, currentVersion+1);
			if (currentVersion > lastVersion) {
				editor.putInt(LAST_VERSION, currentVersion);
				editor.commit();
				createUpdateDialog();
			} else if (currentVersion < lastVersion) {
				editor.putInt(LAST_VERSION, currentVersion);
				editor.commit();
				createFirstTimeDialog();
			}

		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Information only; Ok just dismisses.
	 */
	private void createUpdateDialog() {
		new AlertDialog.Builder(this)
		.setTitle("PC+ Version 1.4.4")
		.setMessage("Hello and thank you for downloading the latest version of Percent Calculator +.\n\n"
				+"New in this version:\n"
				+"Added the option to move the calculate and clear buttons to the bottom. "
				+"Access this setting by pressing Menu > Settings > Bottom Buttons.)\n\n"
				+"Have a nice day!"
				)
		.setPositiveButton("Ok", null).show();
	}

	/**
	 * Information only, shown by versionCheck when no stored version is newer than the stored one;
	 * Ok dismisses.
	 */
	private void createFirstTimeDialog() {
		new AlertDialog.Builder(this)
		.setTitle("PC+ Version 1.4.4")
		.setMessage("Hello and thank you for downloading Percent Calculator +.\n\n"
				+"Please check the calculator's settings screen (Press Menu > Settings) for more advanced features.\n\n"
				+"Have a nice day!"
				)
		.setPositiveButton("Ok", null).show();
	}

	/**
	 * Back first closes the numpad and consumes the key. Search opens history when quickHistory is
	 * on, and other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (mNumPad.getVisibility() == View.VISIBLE)) {
			hideNumpad();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH && quickHistory) {
			showHistoryList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Always returns false, so the button still gets the touch and its click listener runs.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Volume comes from an int preference in percent, default 30, scaled to 0.30 for
			// playSoundEffect. The navigation keys use the return sound.
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			int volInt = pref.getInt(
					getString(R.string.pref_volume_key), 30);
			float vol = (float) (volInt * .01);
			if (v == mNumBack || v == mNumNextDone)
				am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, vol);
			else
				am.playSoundEffect(AudioManager.FX_KEY_CLICK, vol);

			// Only character keys get a preview. The popup is twice the key height and sits above
			// the key: a key at y = 600 and 80 px tall gives height 160 and y = 600 - (160 + 40) =
			// 400. The 00 key's preview is 1.25 times wider, so an 80 px key gives 100.
			if (!(v == mNumBack || v == mNumNextDone || v == mNumClear
					|| v == mNumDel)) {
				v.getLocationInWindow(location);
				mPopupWindow.setHeight(v.getHeight() + v.getHeight());
				location[1] -= (mPopupWindow.getHeight() + (v.getHeight() / 2));
				Button mPopText = (Button) findViewById(v.getId());
				mTextPop.setText(mPopText.getText());
				if (mTextPop.getText().equals("00"))
					mPopupWindow.setWidth((int) (v.getWidth() * 1.25));
				else
					mPopupWindow.setWidth(v.getWidth());

					mPopupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY,
							location[0], location[1]);				
				// Pressed state is set here so the ACTION_MOVE case can check isPressed.
				v.setPressed(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			break;
		// While moving, the preview follows the key's pressed state: it reappears at the saved
		// location when the key is pressed and is dismissed once the finger has left it.
		case MotionEvent.ACTION_MOVE:
			if (v == mNumBack || v == mNumNextDone || v == mNumClear
					|| v == mNumDel) {

			} else {
				if (v.isPressed()) {
					if (!mPopupWindow.isShowing()) {
						mPopupWindow.showAtLocation(mainLayout,
								Gravity.NO_GRAVITY, location[0], location[1]);

					}
				} else {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}
			}
		}
		return false;
	}

	/** Swipe stuff *****************************************************/
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Fling thresholds in pixels and pixels per second. A fling must stay within 250 px vertically
	 * and travel over 120 px horizontally at more than 200 px/s.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/**
	 * Turns horizontal flings on the root layout or scroll view into steps through the calculator
	 * types.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Any exception, for example from a null start event, is swallowed and the fling is
			// ignored.
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// Swiping stops at CALCULATOR_TIP going forward and at CALCULATOR_PERCENTAGE going
					// back, with no wrap-around. This relies on the type constants running
					// contiguously from 0 to 7.
					if (currentCalc < CALCULATOR_TIP&& swipeSwitch) {
						// The type is stored before the animation starts. changeCalculatorType
						// runs only when the slide-out ends, and then the layout slides in from
						// the other side.
						currentCalc++;
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt(CALCULATOR_TYPE, currentCalc);
						editor.commit();
						Animation animation = AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.slide_out_left);
						
						animation.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								final Animation animation2 = AnimationUtils.loadAnimation(
										getApplicationContext(),
										R.anim.slide_in_right);
								changeCalculatorType();
								mRelativeLayout.startAnimation(animation2);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						mRelativeLayout.startAnimation(animation);

					}
					// left to right swipe
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Mirror of the forward case, stopping at the percentage calculator.
					if (currentCalc > CALCULATOR_PERCENTAGE && swipeSwitch) {
						currentCalc--;
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt(CALCULATOR_TYPE, currentCalc);
						editor.commit();
						Animation animation = AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.slide_out_right);
						animation.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								final Animation animation2 = AnimationUtils.loadAnimation(
										getApplicationContext(),
										R.anim.slide_in_left);
								changeCalculatorType();
								mRelativeLayout.startAnimation(animation2);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						mRelativeLayout.startAnimation(animation);

					}

				}
			} catch (Exception e) {
			}
			// Returning false lets the touch go on to other handlers.
			return false;

		}

		/**
		 * Returning true on down is needed for the detector to keep tracking and later report the
		 * fling.
		 */
		@Override
		public boolean onDown(MotionEvent evt) {
			return true;
		}
	}

}
