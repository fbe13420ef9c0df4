/*
 * Runs a text input bar and the soft keyboard over the activity's main layout, and relays what the
 * user types to native code. init builds two views once: a transparent dismiss button that fills
 * the layout, and an inflated bar holding an edit field and a done button. It also wires the
 * listeners, so text changes, done presses, editor actions, dismiss taps and the back key are all
 * forwarded to the native methods on the Main queue. A global layout listener reruns
 * displayTextBar on every layout pass, which compares the window's visible frame with the main
 * layout to place the bar just above the keyboard. When the keyboard has not yet shrunk the frame,
 * it retries through timers and delayedDisplayTextBar. All state is static and every other method
 * uses the activity and views that init stores, while a bar width of 0 marks the bar as hidden
 * throughout.
 */
package com.velsavio.input;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.framework.R;
import com.velsavio.framework.ThreadingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MCKeyboard extends AbstractActivityListener {

	/**
	 * Read only by init: when true the bar is made visible there, and the single-line setting
	 * below is applied only when this is false.
	 */
	public static boolean mSHOW_KEYBOARD_INPUT = false;
	public static boolean mKEYBOARD_INPUT_SINGLE_LINE = false;
	/**
	 * Read only by init: when true the show flags are cleared and displayTextBar runs, so the bar
	 * starts hidden.
	 */
	public static boolean mKEYBOARD_INPUT_HIDE = true;

	/**
	 * When false, init sets the bar's width to 0, which every placement method treats as the
	 * hidden state.
	 */
	public static boolean mKEYBOARD_OVERRIDE_VISIBILITY = false;

	/**
	 * When false, init gives the field the no-fullscreen and done IME options.
	 */
	public static boolean mKEYBOARD_FULLSCREEN = true;

	/**
	 * Created during class initialization, so it posts to the looper of the thread that first
	 * loads the class; only setKeyboardInputVisibleDelayed uses it.
	 */
	private static Handler 							mKeyboardHandler 				= new Handler();
	private static CustomEditText 					mEditText 						= null;
	private static final String 					TAG 							= MCKeyboard.class.getSimpleName();
	private static Button 							mDismissButton 					= null;
	private static MCKeyboard 						instance 						= null;
	private static VelsavioAndroidActivity 			activity 						= null;
	private static final TextConfiguration 			mTextConfiguration 				= new TextConfiguration();
	/**
	 * Counts sleeps in delayedDisplayTextBar; with 8 retries of 100 ms the wait is about 800 ms
	 * after the first 100 ms timer before a floating keyboard is assumed.
	 */
	private static int 								mCurrentNumberOfDelayedDisplayRetries = 0;
	private static int								mMaxNumberOfDelayedDisplayRetries = 8;
	private static int 								mWaitingTimeBetweenRetries 		= 100;
	private static int 								mFadeInDuration 				= 250;
	/**
	 * A value of -1 in this field or the next means no frame is being ignored; displayTextBar sets
	 * and clears both together.
	 */
	private static int 								mWidthToIgnore 					= -1;
	private static int 								mHeightToIgnore 				= -1;

	private static View 							mTextBarView 					= null;
	private static Button 							mTextDoneButton 				= null;
	/**
	 * Set by the show and hide methods; it gates the back-key handling in CustomEditText and the
	 * fade-in in ActualShowTextBar.
	 */
	private static boolean 							mKeyboardIsVisible 				= false;
	/**
	 * Pending one-shot retry timers from displayTextBar, kept so HideEverything can cancel them
	 * before they reposition a hidden bar.
	 */
	private static List<Timer> timers;

	private MCKeyboard() {
	}
	static {
		timers = Collections.synchronizedList(new ArrayList<Timer>());
	}

	static public void init(final VelsavioAndroidActivity activity) {

		// Only the first call stores the activity; later calls with another activity keep the
		// first one.
		if (instance == null) {
			instance = new MCKeyboard();
			MCKeyboard.activity = activity;
		}

		// The guard makes view creation and listener wiring happen once, even if init is called
		// again.
		if (mTextBarView == null) {
			Log.d(TAG, "Creating EditText");
			// The button fills the main layout and is added before the bar, so the bar is drawn
			// above it; a tap anywhere else hides everything and reports a cancel.
			mDismissButton = new Button(activity);
			LinearLayout.LayoutParams dismissButtonParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			mDismissButton.setLayoutParams(dismissButtonParams);
			mDismissButton.setVisibility(View.GONE);
			mDismissButton.setBackgroundColor(Color.TRANSPARENT);
			mDismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "mDismissButton.onClick");
					HideEverything();
					MCKeyboard.activity.queueEvent(ThreadingContext.Main, new Runnable() {
						@Override
						public void run() {
							// The text is read when the queued runnable runs, after HideEverything
							// has already hidden the bar.
							MkeyboardInputCanceled(mEditText.getText()
									.toString());
						}
					});
				}
			});
			activity.getMainLayout().addView(mDismissButton);
			final View decorView = MCKeyboard.activity.getWindow().getDecorView();

			// The bar is inflated without attaching and then added, and later code casts its
			// params to RelativeLayout.LayoutParams, so the main layout has to supply that params
			// type.
			mTextBarView = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.text_bar, activity.getMainLayout(), false);
			activity.getMainLayout().addView(mTextBarView);

			mTextDoneButton = mTextBarView
					.findViewById(R.id.text_ok_button);
			// The layout's field must be a CustomEditText, because the field type forces that cast
			// here.
			mEditText = mTextBarView
					.findViewById(R.id.edit_text);

			if (mKEYBOARD_INPUT_HIDE) {
				mTextConfiguration.mShowInputBar = false;
				mTextConfiguration.mDismissButtonEnabled = false;
				displayTextBar();
			}

			// Every layout pass, including those caused by the keyboard opening or closing and by
			// the bar's own setLayoutParams calls, reruns the placement logic.
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							displayTextBar();
						}
					});

			mEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Each change sends the whole current text, not the changed range, to native
					// code.
					MCKeyboard.activity.queueEvent(ThreadingContext.Main,
							new Runnable() {
								@Override
								public void run() {
									MkeyboardInputResponse(mEditText
											.getText().toString());
								}
							});
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			mTextDoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "OnClickListener");
					MCKeyboard.activity.queueEvent(ThreadingContext.Main,
							new Runnable() {
								@Override
								public void run() {
									// Native code is asked first, a cancel is then sent if the
									// field is empty and mCancelOnEmpty is set, and only a true
									// answer hides the views and reports a close.
									boolean closeKeyboardByServer = MkeyboardInputActionPressed(mEditText
											.getText().toString());
									if (mTextConfiguration.mCancelOnEmpty
											&& mEditText.getText()
													.toString().isEmpty()) {
										MkeyboardInputCanceled(mEditText
												.getText().toString());
									}
									if (closeKeyboardByServer) {
										HideEverything();
										MkeyboardInputClosed(mEditText
												.getText().toString());
									}
								}
							});
				}
			});

			mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, final int actionId,
						final KeyEvent event) {
					MCKeyboard.activity.queueEvent(ThreadingContext.Main,
							new Runnable() {
								@Override
								public void run() {
									boolean closeKeyboardByServer = MkeyboardInputActionPressed(mEditText
											.getText().toString());
									if (mTextConfiguration.mCancelOnEmpty
											&& mEditText.getText()
													.toString().isEmpty()) {
										MkeyboardInputCanceled(mEditText
												.getText().toString());
									}
									if (closeKeyboardByServer) {
										// A close is reported whenever native code returns true,
										// but the views are hidden only for done, go, next or an
										// Enter key event; other actions leave the bar and
										// keyboard up.
										if (actionId == EditorInfo.IME_ACTION_DONE
												|| actionId == EditorInfo.IME_ACTION_GO
												|| (event != null && event
														.getKeyCode() == KeyEvent.KEYCODE_ENTER)
												|| actionId == EditorInfo.IME_ACTION_NEXT) {
											HideEverything();
										}
										MkeyboardInputClosed(mEditText
												.getText().toString());
									}
								}
							});
					// Returning true consumes the action, so the field's own default handling for
					// it does not run.
					return true;
				}
			});

			if (mKEYBOARD_OVERRIDE_VISIBILITY == false) {
				mTextBarView.getLayoutParams().width = 0;
			}
			if (mSHOW_KEYBOARD_INPUT) {
				mTextBarView.setVisibility(View.VISIBLE);
			} else if (mKEYBOARD_INPUT_SINGLE_LINE) {
				mEditText.setMaxLines(1);
			}
			if (!mKEYBOARD_FULLSCREEN) {
				mEditText
						.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
			}
			// Registering the instance lets onPause hide the keyboard when the activity pauses.
			activity.addListener(instance);
		}
	}

	// Waits for the keyboard to shrink the visible frame; after the maximum number of retries a floating keyboard is assumed.
	public static synchronized void delayedDisplayTextBar() {
		Log.d(TAG,
				String.format("delayedDisplayTextBar %d",
						mCurrentNumberOfDelayedDisplayRetries));
		// Runs on a Timer thread, first reached 100 ms after displayTextBar found the visible
		// frame still at full height.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextBarView
				.getLayoutParams();
		final Rect r = new Rect();
		activity.getMainLayout().getWindowVisibleDisplayFrame(r);

		// The bar is already shown and the keyboard has shrunk the frame, so only the counter
		// needs resetting.
		if ((params.width != 0)
				&& (r.bottom) != activity.getMainLayout().getHeight()) {
			mCurrentNumberOfDelayedDisplayRetries = 0;
		} else {
			// The frame has shrunk, so the bar is moved only when its top or width no longer
			// matches the frame.
			if (r.bottom != activity.getMainLayout().getHeight()) {
				if (params.topMargin != (r.bottom - mTextBarView.getHeight())
						|| params.width != r.width()) {
					ActualShowTextBar();
				}
				mCurrentNumberOfDelayedDisplayRetries = 0;
			} else if (mCurrentNumberOfDelayedDisplayRetries == mMaxNumberOfDelayedDisplayRetries) {
				Log.d(TAG, "Floating Keyboard assumed!");
				if (params.topMargin != (r.bottom - mTextBarView.getHeight())
						|| params.width != r.width()) {
					ActualShowTextBar();
				}
				mCurrentNumberOfDelayedDisplayRetries = 0;
			} else {
				try {
					// The counter is raised in finally before the recursive call, which is what
					// lets it reach the maximum; the recursion goes at most 9 calls deep.
					Thread.sleep(mWaitingTimeBetweenRetries);
				} catch (Exception ex) {
					return;
				} finally {
					mCurrentNumberOfDelayedDisplayRetries++;
					delayedDisplayTextBar();
				}
			}
		}
	}

	public static void ActualShowTextBar() {
		Log.d(TAG, "ActualShowTextBar");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextBarView
				.getLayoutParams();
		Rect r = new Rect();
		activity.getMainLayout().getWindowVisibleDisplayFrame(r);

		// Example: with a frame bottom of 1200 and a bar height of 100 the top margin is 1100, so
		// the bar sits directly on the keyboard.
		params.topMargin = r.bottom - mTextBarView.getHeight();
		params.width = r.width();

		// The params object is changed on the calling thread, and it takes effect only when the UI
		// queue applies it.
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				mTextBarView.setLayoutParams(params);
				// The fade runs only when the bar is fully opaque and the keyboard is flagged
				// visible.
				if (mTextBarView.getAlpha() == 1f
						&& mKeyboardIsVisible) {
					Animation a = new AlphaAnimation(0.00f, 1.00f);
					a.setDuration(mFadeInDuration);
					mTextBarView.setAnimation(a);
					Log.d(TAG, "mTextBarView SHOW - FADE IN START");
				}
			}
		});

		activity.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				// Reports the keyboard edge as a fraction of the layout height: with a layout of
				// 2000 and a frame bottom of 1200 native code gets 0 to 0.6.
				MkeyboardHeightChanged(
						0f,
						(float) r.bottom
								/ activity.getMainLayout()
										.getHeight());
			}
		});
	}

	public static void HideTextBarOnly() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextBarView
				.getLayoutParams();
		// Skipping an already-hidden bar avoids a setLayoutParams call, and with it a layout pass
		// that would rerun displayTextBar.
		if (params.width != 0) {
			mTextBarView.clearAnimation();
			Log.d(TAG, "mTextBarView HIDE");
			params.topMargin = 0;
			params.width = 0;
			mTextBarView.setLayoutParams(params);
		}
	}

	public static void HideEverything() {
		Log.d(TAG, "HideEverything");
		// Clearing both flags first makes the queued displayTextBar pass hide the bar and the
		// dismiss button.
		mTextConfiguration.mShowInputBar = false;
		mTextConfiguration.mDismissButtonEnabled = false;
		// The lock is held while iterating because the synchronized list locks only single calls,
		// and a timer added mid-loop would otherwise race the iteration.
		synchronized (timers) {
			for (Timer t : timers) {
				t.cancel();
				t.purge();
			}
			timers.clear();
		}
		displayTextBar();
		final InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the bar's window token, so the keyboard is hidden for the window holding the bar.
		imm.hideSoftInputFromWindow(mTextBarView.getWindowToken(), 0);
		mKeyboardIsVisible = false;
	}

	public static void displayTextBar() {
		Log.d(TAG, "displayTextBar");
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// Each view appears only when its show flag and its can-show flag are both true;
				// the setters keep these as separate pairs.
				if (mTextConfiguration.mDismissButtonEnabled
						&& mTextConfiguration.mCanShowDismissButtonEnabled) {
					mDismissButton.setVisibility(View.VISIBLE);
					mDismissButton.setEnabled(true);
				} else {
					mDismissButton.setVisibility(View.GONE);
					mDismissButton.setEnabled(false);
				}

				if (mTextConfiguration.mShowInputBar
						&& mTextConfiguration.mCanShowInputBar) {
					Rect r = new Rect();
					activity.getMainLayout()
							.getWindowVisibleDisplayFrame(r);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextBarView
							.getLayoutParams();
					int screenHeight = activity.getMainLayout()
							.getHeight();
					int barHeight = mTextBarView.getHeight();

					Log.d(TAG, String.format(
							"r.bottom %d, r.top %d, r.left %d, r.right %d, r.width %d",
							r.bottom, r.top, r.left, r.right, r.width()));
					Log.d(TAG,
							String.format(
									"OLD params.topMargin %d, params.bottomMargin %d, params.leftMargin %d, params.rightMargin %d params.width %d",
									params.topMargin, params.bottomMargin,
									params.leftMargin, params.rightMargin,
									params.width));
					Log.d(TAG, String.format(
							"screen height: %d, barHeight: %d",
							screenHeight, barHeight));

					// A frame recorded below is skipped while either its bottom or its width
					// repeats, which stops the layout pass caused by hiding the bar from reacting
					// to itself.
					if ((mHeightToIgnore != -1)
							&& (mWidthToIgnore != -1)
							&& ((r.bottom == mHeightToIgnore) || (r.width() == mWidthToIgnore))) {
						Log.d(TAG, String.format(
								"IGNORING - mHeightToIgnore %d, mWidthToIgnore %d",
								mHeightToIgnore, mWidthToIgnore));
					} else {
						// This branch covers a visible bar that is not resting at the bottom of
						// the layout.
						if (params.topMargin != (screenHeight - barHeight)
								&& params.width != 0) {
							// When the frame's width has changed to the full layout width, the
							// frame is recorded for ignoring and the bar is hidden.
							if ((r.width() != params.width)
									&& r.width() == activity
											.getMainLayout().getWidth()) {
								mWidthToIgnore = r.width();
								mHeightToIgnore = r.bottom;
								Log.d(TAG,
										String.format(
												"SETTING INGNORE DIMENSIONS- mHeightToIgnore %d, mWidthToIgnore %d",
												mHeightToIgnore,
												mWidthToIgnore));
								HideTextBarOnly();
							}
							else {
								mWidthToIgnore = -1;
								mHeightToIgnore = -1;

								// A frame bottom below the layout height means the keyboard takes
								// space, and the bar is then moved there.
								if (r.bottom != screenHeight) {
									if (params.topMargin != (r.bottom - barHeight)
											|| params.width != r.width()) {
										// A shown bar in the wrong place is hidden first; the
										// relayout this causes reruns displayTextBar, which then
										// finds width 0 and shows the bar at the new position.
										if (params.width == 0) {
											ActualShowTextBar();
										} else {
											HideTextBarOnly();
										}
									}
								} else {
									// The frame is still full height, so the keyboard may not have
									// resized the window yet, and the check is repeated after 100
									// ms on a timer thread.
									final Timer retryTimer = new Timer();
									retryTimer.schedule(
											new TimerTask() {
												@Override
												public void run() {
													MCKeyboard.delayedDisplayTextBar();
													// Each timer runs its task once and then cancels
													// itself, ending its thread.
													retryTimer.cancel();
												}
											}, mWaitingTimeBetweenRetries);
									timers.add(retryTimer);
								}
							}
						} else {
							// This branch covers a hidden bar or one already at the bottom; it
							// clears any ignored frame and uses the same placement steps.
							mWidthToIgnore = -1;
							mHeightToIgnore = -1;
							if (r.bottom != screenHeight) {
								if (params.topMargin != (r.bottom - barHeight)
										|| params.width != r.width()) {
									if (params.width == 0) {
										ActualShowTextBar();
									} else {
										HideTextBarOnly();
									}
								}
							} else {
								final Timer retryTimer = new Timer();
								retryTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										MCKeyboard.delayedDisplayTextBar();
										retryTimer.cancel();
									}
								}, mWaitingTimeBetweenRetries);
								timers.add(retryTimer);
							}
						}
					}
				} else {
					// Either flag being false keeps the bar hidden, even if the keyboard is open.
					HideTextBarOnly();
				}
			}
		});
	}

	static public void setShowInputBar(final boolean toShow) {
		Log.d(TAG, String.format("setShowInputBar show: %b", toShow));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// Setting both flags lets this override the can-show flag that a password input
				// type cleared.
				mTextConfiguration.mShowInputBar = toShow;
				mTextConfiguration.mCanShowInputBar = toShow;
			}
		});
	}

	public static void setCancelOnEmptyText(final boolean cancel) {
		Log.d(TAG, String.format("setCancelOnEmptyText cancel: %b", cancel));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// Read by the done and editor-action handlers to decide whether an empty field
				// also reports a cancel.
				mTextConfiguration.mCancelOnEmpty = cancel;
			}
		});
	}

	public static void setDismissButtonEnabled(final boolean enabled) {
		Log.d(TAG, String.format("setDismissButtonEnabled enabled: %b", enabled));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// Both flags change together here, while setKeyboardInputVisible and the show
				// methods change only the show flag.
				mTextConfiguration.mCanShowDismissButtonEnabled = enabled;
				mTextConfiguration.mDismissButtonEnabled = enabled;
			}
		});
	}

	public static void setInputBackgroundColorRGBA(final int r, final int g,
			final int b, final int a) {
		Log.d(TAG,
				String.format(
						"setInputBackgroundColorRGBA r: %d   g: %d   b: %d   a: %d",
						r, g, b, a));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// Color.argb takes alpha first, so the arguments are reordered from the method's
				// r, g, b, a order.
				mEditText.setBackgroundColor(Color.argb(a, r, g, b));
			}
		});
	}

	public static void setInputTextColorRGBA(final int r, final int g,
			final int b, final int a) {
		Log.d(TAG, String.format(
				"setInputTextColorRGBA r: %d   g: %d   b: %d   a: %d", r, g, b,
				a));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				mEditText.setTextColor(Color.argb(a, r, g, b));
			}
		});
	}

	public static void setKeyboardInputStyle(final int backgroundColor,
			final int textColor, final float textSize) {
		Log.d(TAG, String.format(
				"setKeyboardInputStylebackground: %d   text: %d   size: %f ",
				backgroundColor, textColor, textSize));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// The colours are packed ints applied as given, and the text size uses the default
				// scaled-pixel unit of setTextSize.
				mEditText.setBackgroundColor(backgroundColor);
				mEditText.setTextColor(textColor);
				mEditText.setTextSize(textSize);
			}
		});
	}

	public static void setKeyboardInputPosition(final float x, final float y,
			final float width, final float height, final float anchorX,
			final float anchorY) {
		Log.d(TAG,
				String.format(
						"setKeyboardInputPosition x:%f  y:%f  width:%f  height:%f anchorX:%f anchorY:%f",
						x, y, width, height, anchorX, anchorY));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				float barHeight = height;
				// A height of 0 keeps the bar's current measured height.
				if (height == 0.f) {
					barHeight = mTextBarView.getHeight();
				}
				// New params replace the inflated ones, so any layout rules they held are dropped.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int) width, (int) barHeight);
				// The anchor point is placed at x, y: with x 500, width 400 and anchorX 0.5 the
				// left margin is 300.
				params.leftMargin = (int) (x - width * anchorX);
				params.topMargin = (int) (y - anchorY * barHeight);
				mTextBarView.setLayoutParams(params);
			}
		});
	}

	public static void setKeyboardInputText(final String text) {
		Log.d(TAG, String.format("setKeyboardInputText text: %s", text));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				mEditText.setText(text);
			}
		});
	}

	public static void setKeyboardInputTextType(final int password,
			final int autoCorrect, final int autoComplete) {
		Log.d(TAG, String.format(
				"setKeyboardInputTextType: password %d,  autoCorrect %d autoComplete %d",
				password, autoCorrect, autoComplete));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// A password type also clears mCanShowInputBar, so the bar stays hidden until
				// setShowInputBar(true) sets it again.
				if (password == 1) {
					mTextConfiguration.mTextType = (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					mTextConfiguration.mCanShowInputBar = false;
				} else {
					// Only when both flags are 0 is the visible-password variation used; any other
					// values fall back to plain text.
					if (autoCorrect == 0 && autoComplete == 0) {
						mTextConfiguration.mTextType = (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
					} else {
						mTextConfiguration.mTextType = (InputType.TYPE_CLASS_TEXT);
					}

					// Only the value 1 adds a flag: password 0, autoCorrect 1, autoComplete 0
					// gives plain text with the auto-correct flag.
					if (autoCorrect == 1) {
						mTextConfiguration.mTextType = (mTextConfiguration.mTextType | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
					}

					if (autoComplete == 1) {
						mTextConfiguration.mTextType = (mTextConfiguration.mTextType | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
					}

				}
				mEditText.setInputType(mTextConfiguration.mTextType);
				// The placement is rerun after the input type changes, because the can-show flag
				// may have changed.
				displayTextBar();
			}
		});
	}

	public static void setKeyboardInputMaxLength(final int maxLength) {
		Log.d(TAG, String.format("setKeyboardInputMaxLength: %d", maxLength));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// The single-element array replaces every filter on the field, including a
				// LengthFilter set by keyboardInput_Show_withMaxLengthLocked.
				InputFilter[] inputFilters = new InputFilter[1];
				// Length limit that does not count high surrogates, so a surrogate pair counts as one character.
				inputFilters[0] = new InputFilter() {
					private final int mMax = maxLength;

					@Override
					public CharSequence filter(CharSequence source, int sstart,
							int send, Spanned dest, int dstart,
							int dend) {
						// An edit that starts just after a high surrogate, or replaces a range
						// ending in one, is rejected by returning the replaced text, so no pair is
						// split.
						if ((dstart > 0 && Character.isHighSurrogate(dest.charAt(dstart - 1)))
								|| (dend > dstart && Character.isHighSurrogate(dest.charAt(dend - 1)))) {
							return dest.subSequence(dstart, dend);
						} else {
							// Counts the characters that remain outside the replaced range,
							// skipping high surrogates.
							int filteredLen = 0;
							for (int i = 0; i < dstart; i++) {
								if (!Character.isHighSurrogate(dest.charAt(i))) {
									filteredLen++;
								}
							}
							for (int i = dend; i < dest.length(); i++) {
								if (!Character.isHighSurrogate(dest.charAt(i))) {
									filteredLen++;
								}
							}
							// Returning an empty string discards the whole insertion once the
							// limit is already reached.
							if (filteredLen >= mMax) {
								return "";
							} else {
								// Example: with max 5, appending "xyz" to "abcd" counts 4, then x
								// brings it to 5, so only "x" is kept.
								for (int i = sstart; i < send; i++) {
									if (!Character.isHighSurrogate(source
											.charAt(i))) {
										filteredLen++;
										if (filteredLen >= mMax) {
											return source
													.subSequence(sstart, i + 1);
										}
									}
								}
								// Null accepts the source unchanged.
								return null;
							}
						}
					}
				};
				mEditText.setFilters(inputFilters);
			}
		});
	}

	public static void setKeyboardInputSingleLine(final int singleLine) {
		Log.d(TAG, String.format("setKeyboardInputSingleLine %d", singleLine));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// Any value other than 1 allows up to 100 lines.
				mEditText.setMaxLines((singleLine == 1) ? 1 : 100);
			}
		});
	}

	public static void setKeyboardInputVisible(final int visible) {
		Log.d(TAG, String.format("setKeyboardInputVisible visible: %d", visible));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// Only 0 hides; every other value shows the bar and dismiss button and marks the
				// keyboard visible.
				if (visible == 0) {
					mTextConfiguration.mShowInputBar = false;
					mTextConfiguration.mDismissButtonEnabled = false;
					mKeyboardIsVisible = false;
				} else {
					mTextConfiguration.mShowInputBar = true;
					mTextConfiguration.mDismissButtonEnabled = true;
					mKeyboardIsVisible = true;
				}
				displayTextBar();
			}
		});
	}

	public static void keyboardInput_Show(final String text) {
		Log.d(TAG, String.format("keyboardInput_Show  text: %s", text));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// The text is set before the bar is placed and the keyboard requested, and the
				// caret is moved to its end at the close.
				mEditText.setText(text);
				mTextConfiguration.mShowInputBar = true;
				mTextConfiguration.mDismissButtonEnabled = true;
				displayTextBar();
				// Showing leaves an open keyboard open, where a toggle would close it. It needs the
				// field focused.
				mEditText.requestFocus();
				final InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
				mKeyboardIsVisible = true;
				mEditText.setSelection(mEditText.getText().length());

			}
		});
	}

	public static void keyboardInput_Show_withMaxLengthLocked(
			final String text, final int maxChars) {
		Log.d(TAG, String.format(
				"keyboardInput_Show_withMaxLengthLocked text: %s  maxLength: %d",
				text, maxChars));

		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				mEditText.setText(text);

				mTextConfiguration.mShowInputBar = true;
				mTextConfiguration.mDismissButtonEnabled = true;
				displayTextBar();

				// LengthFilter counts UTF-16 units, unlike the surrogate-aware filter it replaces,
				// and text set earlier in this runnable was not checked by it.
				InputFilter[] inputFilters = new InputFilter[] { new InputFilter.LengthFilter(
						maxChars) };
				mEditText.setFilters(inputFilters);

				mEditText.requestFocus();
				final InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
				mKeyboardIsVisible = true;
				mEditText.setSelection(mEditText.getText().length());
			}
		});
	}

	public static void keyboardInput_Hide() {
		Log.d(TAG, "keyboardInput_Hide");
		Rect r = new Rect();
		activity.getMainLayout().getWindowVisibleDisplayFrame(r);
		// The start fraction is measured on the calling thread: a frame bottom of 1200 in a 2000
		// layout reports 0.6 down to 0.
		final float startPercentage = (float) r.bottom
				/ activity.getMainLayout().getHeight();
		// The height change is queued before the keyboard is hidden.
		activity.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				MkeyboardHeightChanged(startPercentage, 0f);
			}
		});
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				final InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTextBarView.getWindowToken(),
						0);
				mKeyboardIsVisible = false;
			}
		});
	}

	public static void setImeOptions(final int imeOptions) {
		Log.d(TAG, String.format("setImeOptions: %d", imeOptions));
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				mEditText.setImeOptions(imeOptions);
			}
		});
	}

	public static void setCaretPosition(final int position) {
		activity.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				try {
					// Positions past the text length make setSelection throw, and the exception is
					// caught and only logged.
					mEditText.setSelection(position);
					Log.d("KeyboardInput",
							String.format("setCaretPosition position: %d",
									position));
				} catch (IndexOutOfBoundsException e) {
					Log.e("KeyboardInput",
							String.format(
									"Exception on setCaretPosition position: %d",
									position), e);
				}
			}
		});

	}

	public static int getCaretPosition() {
		// Reads the field directly, so a setCaretPosition still waiting on the UI queue is not
		// reflected yet.
		int toRet = mEditText.getSelectionStart();
		Log.d(TAG, String.format("getCaretPosition position: %d", toRet));
		return toRet;
	}

	public static void setKeyboardInputVisibleDelayed(final int visible,
			int delayMs) {
		Log.d(TAG,
				String.format(
						"setKeyboardInputVisibleDelayed visible: %d  delay: %d",
						visible, delayMs));
		// The delay applies before setKeyboardInputVisible queues its own work onto the UI queue.
		mKeyboardHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setKeyboardInputVisible(visible);
			}
		}, delayMs);
	}

	/**
	 * Native callbacks, each called from a runnable on the Main queue.
	 */
	private static native void MkeyboardInputResponse(String text);

	/**
	 * A true result tells the done and editor-action handlers to close the input.
	 */
	private static native boolean MkeyboardInputActionPressed(String text);

	private static native void MkeyboardInputCanceled(String text);

	private static native void MkeyboardInputClosed(String text);

	/**
	 * Both arguments are fractions of the main layout height, with 0 standing for no keyboard.
	 */
	private static native void MkeyboardHeightChanged(float from, float to);

	public static MCKeyboard getInstance() {
		return instance;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hiding on pause also reports the keyboard height dropping to 0.
		keyboardInput_Hide();
	}

	public static String getText() {
		return mEditText.getText().toString();
	}

	/**
	 * The edit field type the layout must use, so the back key can be caught before the input
	 * method handles it.
	 */
	public static class CustomEditText extends EditText {

		public CustomEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			boolean toRet = false;
			Log.d(TAG,
					String.format("KEY: %d  MCKeyboard.mKeyboardIsVisible %b",
							keyCode, MCKeyboard.mKeyboardIsVisible));
			// The back key is taken only while the keyboard is flagged visible; otherwise false
			// lets normal handling go on.
			if (MCKeyboard.mKeyboardIsVisible) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Log.d(TAG, "back key pressed");
					MCKeyboard.HideEverything();
					activity.queueEvent(ThreadingContext.Main, new Runnable() {
						@Override
						public void run() {
							MkeyboardInputCanceled(mEditText.getText()
									.toString());
						}
					});
					// Consuming the key stops the input method from also handling it.
					toRet = true;
				}
			}
			return toRet;
		}
	}

	/**
	 * Holds pairs of flags: a show flag for the current request and a can-show flag that permits
	 * it, and displayTextBar needs both true.
	 */
	static class TextConfiguration {
		public boolean 							mCanShowInputBar 				= false;
		public boolean 							mShowInputBar 					= false;
		/**
		 * The default type is the visible-password text variation, the same value
		 * setKeyboardInputTextType picks when autoCorrect and autoComplete are both 0.
		 */
		public int 									mTextType 									= (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		public boolean 							mCancelOnEmpty 					= true;
		public boolean 							mDismissButtonEnabled 			= false;
		public boolean 							mCanShowDismissButtonEnabled 	= false;
	}
}
