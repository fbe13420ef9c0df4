/*
 * Checks the newsfeed board by calling NewsfeedGUI's private static methods by name on the engine
 * thread, then reading the popup's views and the native calls that Engine records. Messages are
 * blank PNG images encoded in memory, so their pixel sizes are known exactly.
 */
package com.velsavio.newsfeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velsavio.AppProcess;
import com.velsavio.engine.Engine;
import com.velsavio.engine.Launcher;
import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.mcservices.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NewsfeedGUITest {

	/**
	 * Every close reports these two calls in this order, whatever closed the board.
	 */
	private static final List<String> CLOSED = List.of("MnewsfeedBoardWillDisappear()", "MnewsfeedBoardDidDisappear()");

	private ActivityController<VelsavioAndroidActivity> app;

	@Before
	public void setUp() throws Exception {
		AppProcess.fresh();
		app = Launcher.launch(Launcher.launchIntent());
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black RGB image of the given size, encoded as PNG through ImageIO.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static Object engineCalls(String method, Object... args) throws Exception {
		return AppProcess.call(NewsfeedGUI.class, method, args);
	}

	private static void preload(int id, byte[] image, boolean landscape, boolean hasUpsellLink, String label)
			throws Exception {
		// Preloading runs on the Main thread, where the engine would call it.
		AppProcess.onEngineThread(() -> {
			try {
				engineCalls("preloadMessage", id, image, landscape, hasUpsellLink, label);
			} catch (Exception e) {
				// Rethrown unchecked, because a Runnable cannot throw the checked exception.
				throw new AssertionError(e);
			}
		});
	}

	/** Preloads portrait messages of 200x100 pixels, each with an upsell link. */
	private static void preload(int... ids) throws Exception {
		for (int id : ids) {
			preload(id, png(200, 100), false, true, "BUY");
		}
	}

	private static void show(int... ids) throws Exception {
		NewsfeedGUI.showBoard(ids);
		Launcher.settle();
	}

	private static View board() {
		// The popup's content view; the popup field is null once the board has closed.
		return Newsfeed.instance().gui.popup.getContentView();
	}

	private static void click(int id) throws Exception {
		board().findViewById(id).performClick();
		Launcher.settle();
	}

	@Test
	public void preloadDecodesOncePerOrientationAndNoImageIsNotReady() throws Exception {
		// Message 1 is preloaded twice but reported loaded only once.
		preload(1, 1);
		// Makes decoding fail for message 2's three bytes; the message is still reported loaded
		// but is missing from the ready list.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		preload(2, new byte[] {1, 2, 3}, false, true, "BUY");
		Launcher.settle();
		assertEquals(List.of("MnewsfeedMessageLoaded(1)", "MnewsfeedMessageLoaded(2)"), Engine.calls());
		assertArrayEquals(new int[] {1}, (int[]) engineCalls("getLoadedMessages"));
	}

	@Test
	public void countListAndReadyFollowTheCurrentOrientation() throws Exception {
		preload(1);
		// Message 2 is landscape only, so only message 1 is counted and listed until the
		// qualifiers switch to landscape.
		preload(2, png(100, 200), true, true, "BUY");
		assertEquals(1, engineCalls("loadedMessagesCount"));
		assertArrayEquals(new int[] {1}, (int[]) engineCalls("getLoadedMessages"));
		assertEquals(true, engineCalls("hasReadyMessages"));

		// Switching to landscape changes the list without another preload.
		RuntimeEnvironment.setQualifiers("+land");
		assertArrayEquals(new int[] {2}, (int[]) engineCalls("getLoadedMessages"));
		engineCalls("clearNewsfeedMessages");
		assertEquals(0, engineCalls("loadedMessagesCount"));
		assertEquals(false, engineCalls("hasReadyMessages"));
	}

	@Test
	public void showBoardFitsTheBoardInTheDisplayAndTellsTheEngine() throws Exception {
		preload(1, png(200, 100), false, false, "BUY");
		preload(2, png(300, 400), false, true, "BUY");
		// An empty list and an unknown id show no board and leave popup null.
		show();
		show(9);
		Engine.clear();
		assertNull(Newsfeed.instance().gui.popup);

		show(1);
		PopupWindow popup = Newsfeed.instance().gui.popup;
		assertTrue(popup.isShowing());
		assertEquals(true, engineCalls("isShowingNews"));
		// 200x100 scaled to the 320 wide display, plus the frame, then kept within 94% of it.
		assertEquals(301, popup.getWidth());
		assertEquals(196, popup.getHeight());
		// Message 1 has no upsell link, so Get It Now is hidden; with only one message, next and
		// previous are hidden too.
		assertEquals(View.INVISIBLE, board().findViewById(R.id.newsfeed_button_get_it_now).getVisibility());
		assertEquals(View.INVISIBLE, board().findViewById(R.id.newsfeed_button_next).getVisibility());
		assertEquals(View.INVISIBLE, board().findViewById(R.id.newsfeed_button_prev).getVisibility());
		// The appear calls come before the first message's displayed call.
		assertEquals(List.of("MnewsfeedBoardWillAppear()", "MnewsfeedBoardDidAppear()", "MnewsfeedMessageDisplayed(1)"),
				Engine.calls());

		// Closed first, so the next show starts from no board.
		engineCalls("dismissNewsfeedBoard");
		show(2);
		// A tall message fills the display's height first; both sides are then kept within 94%.
		assertEquals(301, Newsfeed.instance().gui.popup.getWidth());
		assertEquals(419, Newsfeed.instance().gui.popup.getHeight());
		// Message 2 has an upsell link, so its button shows.
		assertEquals(View.VISIBLE, board().findViewById(R.id.newsfeed_button_get_it_now).getVisibility());
	}

	@Test
	public void nextAndPreviousWrapAroundTheShownMessages() throws Exception {
		preload(1, 2, 3);
		show(1, 2, 3);
		Engine.clear();
		// Starting from 1, previous wraps to 3 and next returns to 1; the buttons then go to 2,
		// back to 1, and wrap to 3.
		NewsfeedGUI.showPrevious();
		Launcher.settle();
		NewsfeedGUI.showNext();
		Launcher.settle();
		click(R.id.newsfeed_button_next);
		click(R.id.newsfeed_button_prev);
		click(R.id.newsfeed_button_prev);
		assertEquals(List.of("MnewsfeedMessageDisplayed(3)", "MnewsfeedMessageDisplayed(1)",
				"MnewsfeedMessageDisplayed(2)", "MnewsfeedMessageDisplayed(1)", "MnewsfeedMessageDisplayed(3)"),
				Engine.calls());
	}

	@Test
	public void getItNowAndTheImageReportTheShownMessage() throws Exception {
		preload(1, 2);
		show(1, 2);
		// Next moves to message 2, and both the button and a tap on the image report that message.
		NewsfeedGUI.showNext();
		Launcher.settle();
		Engine.clear();
		click(R.id.newsfeed_button_get_it_now);
		click(R.id.newsfeed_imageview_content);
		assertEquals(List.of("MnewsfeedMessageGetItPressed(2)", "MnewsfeedMessageGetItPressed(2)"), Engine.calls());
	}

	@Test
	public void closeButtonEngineCallAndActivityStopCloseTheBoard() throws Exception {
		preload(1);
		show(1);
		Engine.clear();
		// The close button, the engine's dismiss call and an activity stop each close the board.
		click(R.id.newsfeed_button_close);
		assertEquals(CLOSED, Engine.calls());
		assertEquals(false, engineCalls("isShowingNews"));

		show(1);
		Engine.clear();
		engineCalls("dismissNewsfeedBoard");
		Launcher.settle();
		assertEquals(CLOSED, Engine.calls());

		show(1);
		app.pause();
		Launcher.settle();
		// Cleared after the pause, so only what the stop reports is checked.
		Engine.clear();
		app.stop();
		Launcher.settle();
		assertEquals(CLOSED, Engine.calls());
		assertNull(Newsfeed.instance().gui.popup);
	}

	@Test
	public void pagingOntoARemovedMessageClosesTheBoard() throws Exception {
		preload(1, 2);
		show(1, 2);
		// Removes message 2 while it is in the shown list, and the count drops to 1.
		engineCalls("removeNewsfeedMessage", 2);
		assertEquals(1, engineCalls("loadedMessagesCount"));
		Engine.clear();
		// Paging onto the removed message closes the board instead of showing it.
		NewsfeedGUI.showNext();
		Launcher.settle();
		assertEquals(CLOSED, Engine.calls());
	}

	@Test
	public void aNewListWhileShownReusesTheBoardThatThenCloses() throws Exception {
		preload(1, 2);
		preload(3, png(300, 400), false, true, "BUY");
		show(1);
		PopupWindow shown = Newsfeed.instance().gui.popup;
		Engine.clear();
		show(2);
		// A second list while the board is up keeps the same PopupWindow and reports appear and
		// display again.
		assertSame(shown, Newsfeed.instance().gui.popup);
		assertEquals(List.of("MnewsfeedBoardWillAppear()", "MnewsfeedBoardDidAppear()", "MnewsfeedMessageDisplayed(2)"),
				Engine.calls());

		engineCalls("dismissNewsfeedBoard");
		Launcher.settle();
		assertFalse(shown.isShowing());

		// A list of another size takes the shown board to its size, and that board still closes.
		show(1);
		shown = Newsfeed.instance().gui.popup;
		// Message 3 is tall, so the board takes its 419-pixel height, and the dismiss still closes
		// the earlier popup object.
		show(3);
		assertEquals(true, engineCalls("isShowingNews"));
		assertEquals(419, Newsfeed.instance().gui.popup.getHeight());
		engineCalls("dismissNewsfeedBoard");
		Launcher.settle();
		assertFalse(shown.isShowing());
		assertNull(Newsfeed.instance().gui.popup);
	}

	@Test
	public void theLabelShrinksOnlyWhenWiderThanTheButton() throws Exception {
		preload(1);
		preload(2, png(200, 100), false, true, "x".repeat(160));
		show(1);
		TextView label = (TextView) board().findViewById(R.id.newsfeed_action_button_text);
		assertEquals("BUY", label.getText().toString());
		// A label that fits keeps size 18, and the middle image keeps its width of 100.
		assertEquals(18f, label.getTextSize(), 0f);
		assertEquals(100, board().findViewById(R.id.newsfeed_button_get_it_now_img_m).getLayoutParams().width);

		// Text is measured at one pixel a character here: 160 is wider than the 156 pixels left.
		show(2);
		// The middle image widens to the 156 pixels left, and both the label and its shadow shrink
		// to 17.5.
		assertEquals(156, board().findViewById(R.id.newsfeed_button_get_it_now_img_m).getLayoutParams().width);
		assertEquals(17.5f, label.getTextSize(), 0f);
		assertEquals(17.5f, ((TextView) board().findViewById(R.id.newsfeed_action_button_text_shadow)).getTextSize(), 0f);
	}
}
