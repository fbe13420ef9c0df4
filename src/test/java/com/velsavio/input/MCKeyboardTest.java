/*
 * Drives the input bar through MCKeyboard's static calls in a 320-pixel-wide window and checks
 * both the views and the native calls that Engine records. Setting the display height moves the
 * bottom of the visible frame, as a rising or falling soft keyboard would. Calls are followed by
 * settle, so the work they queue has run before the asserts.
 */
package com.velsavio.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.velsavio.AppProcess;
import com.velsavio.engine.Engine;
import com.velsavio.engine.Launcher;
import com.velsavio.framework.R;
import com.velsavio.framework.VelsavioAndroidActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MCKeyboardTest {

	/** The bar's place with the 320x470 window's visible frame cut to 270 by the keyboard. */
	private static final String SHOWN = "MkeyboardHeightChanged(0.0, 0.5744681)";

	private ActivityController<VelsavioAndroidActivity> app;
	private EditText edit;
	private View bar;

	@Before
	public void setUp() throws Exception {
		AppProcess.fresh();
		app = Launcher.launch(Launcher.launchIntent());
		edit = app.get().findViewById(R.id.edit_text);
		bar = (View) edit.getParent();
		keyboardFrameBottom(270);
		// The engine allows the bar and the dismiss button, as a game does at start.
		MCKeyboard.setShowInputBar(true);
		MCKeyboard.setDismissButtonEnabled(true);
		MCKeyboard.setCancelOnEmptyText(true);
		Launcher.settle();
	}

	/** The soft keyboard cuts the window's visible frame at this bottom; 470 is no cut. */
	private static void keyboardFrameBottom(int bottom) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(bottom);
	}

	private void show(String text) throws Exception {
		AppProcess.onEngineThread(() -> MCKeyboard.keyboardInput_Show(text));
		// Clears the recorded calls, so a test sees only what follows the show.
		Engine.clear();
	}

	private RelativeLayout.LayoutParams place() {
		// The width is 320 while the bar is shown and 0 while it is hidden, and the tests use it
		// as the bar's visibility.
		return (RelativeLayout.LayoutParams) bar.getLayoutParams();
	}

	private boolean softInputShown() {
		return shadowOf((InputMethodManager) app.get().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showPlacesTheBarAboveTheKeyboardWithTheCaretAtTheEnd() throws Exception {
		AppProcess.onEngineThread(() -> MCKeyboard.keyboardInput_Show("hello"));

		assertEquals("hello", MCKeyboard.getText());
		assertEquals(5, MCKeyboard.getCaretPosition());
		assertEquals(320, place().width);
		// The bar's bottom edge meets the frame bottom at 270.
		assertEquals(270 - bar.getHeight(), place().topMargin);
		assertTrue(softInputShown());
		assertEquals(List.of("MkeyboardInputResponse(hello)", SHOWN), Engine.calls());

		// Shown again while the soft keyboard is up, it stays up.
		AppProcess.onEngineThread(() -> MCKeyboard.keyboardInput_Show("hello"));
		assertTrue(softInputShown());
	}

	@Test
	public void lockedMaxLengthCutsTypingAndTypingReportsTheWholeText() throws Exception {
		MCKeyboard.keyboardInput_Show_withMaxLengthLocked("ab", 4);
		Launcher.settle();
		Engine.clear();

		// With a locked limit of 4, appending four characters to ab keeps only c and d: abcd.
		edit.append("cdef");
		Launcher.settle();
		assertEquals("abcd", MCKeyboard.getText());
		// One response carries the whole text, not just the appended part.
		assertEquals(List.of("MkeyboardInputResponse(abcd)"), Engine.calls());

		// A second show with the same settings leaves the soft keyboard up.
		MCKeyboard.keyboardInput_Show_withMaxLengthLocked("ab", 4);
		Launcher.settle();
		assertTrue(softInputShown());
	}

	@Test
	public void doneClosesOnlyWhenTheEngineSaysSo() throws Exception {
		show("hi");
		// With closeOnAction false, the engine keeps the bar open after the Done press, so the
		// width stays 320.
		Engine.closeOnAction = false;
		app.get().findViewById(R.id.text_ok_button).performClick();
		Launcher.settle();
		assertEquals(List.of("MkeyboardInputActionPressed(hi)"), Engine.calls());
		assertEquals(320, place().width);

		Engine.clear();
		app.get().findViewById(R.id.text_ok_button).performClick();
		Launcher.settle();
		// After Engine.clear, the second press closes the bar, reporting the action and then the
		// close with the text.
		assertEquals(List.of("MkeyboardInputActionPressed(hi)", "MkeyboardInputClosed(hi)"), Engine.calls());
		assertEquals(0, place().width);
		assertFalse(softInputShown());
	}

	@Test
	public void imeActionOnEmptyTextCancelsFirstOnlyWhenCancelOnEmptyIsSet() throws Exception {
		show("");
		// With empty text and cancel-on-empty set, the action is followed by a cancel and then the
		// close.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Launcher.settle();
		assertEquals(List.of("MkeyboardInputActionPressed()", "MkeyboardInputCanceled()", "MkeyboardInputClosed()"),
				Engine.calls());

		MCKeyboard.setCancelOnEmptyText(false);
		show("");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Launcher.settle();
		// Without cancel-on-empty, the cancel is skipped and only the action and the close remain.
		assertEquals(List.of("MkeyboardInputActionPressed()", "MkeyboardInputClosed()"), Engine.calls());
	}

	@Test
	public void tapOutsideAndBackCancelWhileTheKeyboardIsUp() throws Exception {
		show("x");
		// The dismiss button is the first child of the main layout and is visible only while the
		// bar is up.
		View dismiss = app.get().getMainLayout().getChildAt(0);
		assertEquals(View.VISIBLE, dismiss.getVisibility());
		dismiss.performClick();
		Launcher.settle();
		assertEquals(List.of("MkeyboardInputCanceled(x)"), Engine.calls());
		assertEquals(0, place().width);
		assertEquals(View.GONE, dismiss.getVisibility());
		// With the bar hidden, Back is not consumed.
		assertFalse(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		show("y");
		// While the bar is up, Back is consumed and cancels with the current text.
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Launcher.settle();
		assertEquals(List.of("MkeyboardInputCanceled(y)"), Engine.calls());
		assertEquals(0, place().width);
	}

	@Test
	public void hideAndPauseReportTheHeightChangeAndHideTheSoftKeyboard() throws Exception {
		show("x");
		AppProcess.onEngineThread(MCKeyboard::keyboardInput_Hide);
		// Hiding reports 0.5744681 to 0.0 and closes the soft keyboard.
		assertEquals(List.of("MkeyboardHeightChanged(0.5744681, 0.0)"), Engine.calls());
		assertFalse(softInputShown());

		show("x");
		// Pausing the activity hides the bar with the same report as an engine hide.
		app.pause();
		Launcher.settle();
		assertEquals(List.of("MkeyboardHeightChanged(0.5744681, 0.0)"), Engine.calls());
		assertFalse(softInputShown());
	}

	@Test
	public void configurationIsSeenOnTheViews() throws Exception {
		MCKeyboard.setKeyboardInputSingleLine(1);
		MCKeyboard.setInputBackgroundColorRGBA(1, 2, 3, 255);
		MCKeyboard.setInputTextColorRGBA(4, 5, 6, 255);
		MCKeyboard.setKeyboardInputText("abc");
		MCKeyboard.setImeOptions(EditorInfo.IME_ACTION_GO);
		// Flags (0, 1, 1) give plain text with auto-correct and auto-complete; (0, 0, 0) below
		// gives visible-password text, and (1, 1, 1) elsewhere gives password text.
		MCKeyboard.setKeyboardInputTextType(0, 1, 1);
		MCKeyboard.setCaretPosition(1);
		Launcher.settle();
		assertEquals(1, edit.getMaxLines());
		assertEquals(Color.rgb(1, 2, 3), ((ColorDrawable) edit.getBackground()).getColor());
		assertEquals(Color.rgb(4, 5, 6), edit.getCurrentTextColor());
		assertEquals("abc", MCKeyboard.getText());
		assertEquals(EditorInfo.IME_ACTION_GO, edit.getImeOptions());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, edit.getInputType());
		assertEquals(1, MCKeyboard.getCaretPosition());

		MCKeyboard.setKeyboardInputSingleLine(0);
		MCKeyboard.setKeyboardInputStyle(Color.BLACK, Color.WHITE, 20f);
		MCKeyboard.setKeyboardInputTextType(0, 0, 0);
		// 9 is past the end of abc, so the caret stays at 1.
		MCKeyboard.setCaretPosition(9);
		Launcher.settle();
		// Turning single line off gives a limit of 100 lines.
		assertEquals(100, edit.getMaxLines());
		assertEquals(Color.BLACK, ((ColorDrawable) edit.getBackground()).getColor());
		assertEquals(Color.WHITE, edit.getCurrentTextColor());
		assertEquals(20f, edit.getTextSize(), 0f);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, edit.getInputType());
		assertEquals(1, MCKeyboard.getCaretPosition());
	}

	@Test
	public void visibleAndVisibleDelayedShowAndHideTheBarAndDismissButton() throws Exception {
		View dismiss = app.get().getMainLayout().getChildAt(0);
		MCKeyboard.setKeyboardInputVisible(1);
		Launcher.settle();
		assertEquals(320, place().width);
		assertEquals(View.VISIBLE, dismiss.getVisibility());

		// Hides after a 500 ms delay: the bar stays until the main looper's clock advances by 500
		// ms.
		MCKeyboard.setKeyboardInputVisibleDelayed(0, 500);
		Launcher.settle();
		assertEquals(320, place().width);
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		Launcher.settle();
		assertEquals(0, place().width);
		assertEquals(View.GONE, dismiss.getVisibility());
	}

	@Test
	public void passwordKeepsTheBarHiddenUntilShowInputBar() throws Exception {
		MCKeyboard.setKeyboardInputTextType(1, 1, 1);
		show("secret");
		// A password type keeps the bar hidden, at width 0, until setShowInputBar(true) is called
		// again.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		assertEquals(0, place().width);

		MCKeyboard.setShowInputBar(true);
		show("secret");
		assertEquals(320, place().width);
	}

	@Test
	public void maxLengthCountsASurrogatePairOnceAndNeverSplitsIt() throws Exception {
		MCKeyboard.setKeyboardInputMaxLength(3);
		Launcher.settle();
		edit.setText("ab");
		// With a limit of 3 code points, ab plus the emoji fill it; the emoji counts once though
		// it is two chars, so c is dropped.
		edit.append("\uD83D\uDE00c");
		assertEquals("ab\uD83D\uDE00", MCKeyboard.getText());

		edit.getText().delete(0, 1);
		// Index 2 of b and the emoji falls between the emoji's two halves, so the insert is
		// refused and the text stays the same.
		edit.getText().insert(2, "x");
		assertEquals("b\uD83D\uDE00", MCKeyboard.getText());
		// Index 3 is after the pair and within the limit, so x is kept.
		edit.getText().insert(3, "x");
		assertEquals("b\uD83D\uDE00x", MCKeyboard.getText());
	}

	@Test
	public void positionGivesTheBarItsSizeAndPlace() throws Exception {
		// The margins come out as 100 - 0.5 * 120 = 40 and 200 - 1 * 40 = 160: the point less the
		// anchor fraction of the size.
		MCKeyboard.setKeyboardInputPosition(100, 200, 120, 40, 0.5f, 1f);
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(120, place().width);
		assertEquals(40, place().height);
		assertEquals(40, place().leftMargin);
		assertEquals(160, place().topMargin);
	}

	@Test
	public void eachLayoutPassReplacesTheBarAboveTheKeyboard() throws Exception {
		show("x");
		// After the show the frame bottom rises to 300; a new layout pass moves the bar and
		// reports 300 / 470.
		keyboardFrameBottom(300);
		app.get().getMainLayout().requestLayout();
		Launcher.settle();
		assertEquals(300 - bar.getHeight(), place().topMargin);
		assertEquals(List.of("MkeyboardHeightChanged(0.0, " + 300f / 470f + ")"), Engine.calls());
	}

	@Test
	public void retriesWaitForTheKeyboardThenAssumeAFloatingOne() throws Exception {
		// The keyboard is not up at the show; retries keep checking and place the bar once the
		// frame drops to 270 about 300 ms later.
		keyboardFrameBottom(470);
		show("x");
		Thread.sleep(300);
		keyboardFrameBottom(270);
		Thread.sleep(1000);
		Launcher.settle();
		assertEquals(270 - bar.getHeight(), place().topMargin);
		// Only the height change is expected, because show cleared the text response.
		assertEquals(List.of(SHOWN), Engine.calls());

		Engine.clear();
		keyboardFrameBottom(470);
		app.get().getMainLayout().requestLayout();
		Launcher.settle();
		assertEquals(List.of(), Engine.calls());
		Thread.sleep(1500);
		Launcher.settle();
		// Once the retries run out, about 1.5 s later, the bar goes to the bottom at 470 and
		// reports 1.0, the case taken as a floating keyboard.
		assertEquals(470 - bar.getHeight(), place().topMargin);
		assertEquals(List.of("MkeyboardHeightChanged(0.0, 1.0)"), Engine.calls());
		// Each retry timer's thread ends once it has fired.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) {
				thread.join(2000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
		keyboardFrameBottom(270);
		Thread.sleep(300);
	}
}
