/*
 * Launches the activity under Robolectric to check what onCreate builds, that the launch
 * notification reaches the engine once, and which thread each queued event runs on.
 */
package com.velsavio.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.velsavio.AppProcess;
import com.velsavio.engine.Engine;
import com.velsavio.engine.Launcher;
import com.velsavio.input.MCKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VelsavioAndroidActivityTest {

	@Before
	public void setUp() throws Exception {
		AppProcess.fresh();
	}

	@Test
	public void launchHoldsTheKeyboardBarFullScreenAndDeliversThePayloadOnce() throws Exception {
		// The extra that a local notification's tap puts on the launch intent.
		ActivityController<VelsavioAndroidActivity> app =
				Launcher.launch(Launcher.launchIntent().putExtra("localNotification", "gift"));
		VelsavioAndroidActivity activity = app.get();

		assertSame(activity, Velsavio.getActivity());
		// The main layout is the content view itself.
		assertSame(activity.getMainLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// The keyboard bar is in the main layout from launch, with a Done button; the window is
		// full screen with no action bar.
		assertTrue(activity.getMainLayout().findViewById(R.id.edit_text) instanceof MCKeyboard.CustomEditText);
		assertEquals("Done", ((Button) activity.getMainLayout().findViewById(R.id.text_ok_button)).getText().toString());
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNull(activity.getActionBar());

		// Pausing and resuming must not deliver the launch extra again: after both, the engine has
		// recorded it exactly once.
		app.pause().resume();
		Launcher.settle();
		assertEquals(1, Collections.frequency(Engine.calls(), "onReceivedLocalNotification(gift, true)"));
	}

	@Test
	public void mainEventsRunInOrderOnTheEngineThreadAndUiEventsOnTheUiThread() throws Exception {
		Launcher.launch(Launcher.launchIntent());
		List<String> ran = new CopyOnWriteArrayList<String>();
		for (int i = 0; i < 3; i++) {
			final String event = "main" + i;
			// Each event records its name and its thread's name, so the list shows order and
			// thread together.
			Velsavio.queueEvent(ThreadingContext.Main, () -> ran.add(event + "@" + Thread.currentThread().getName()));
		}
		// True only when the event runs on the UI thread's looper.
		Velsavio.queueEvent(ThreadingContext.AndroidUi, () -> ran.add("ui@" + (Looper.myLooper() == Looper.getMainLooper())));
		Launcher.settle();
		// Main events keep their order on the single Main thread, and the UI event runs on the UI
		// thread.
		assertEquals(List.of("main0@Main", "main1@Main", "main2@Main", "ui@true"), ran);
	}
}
