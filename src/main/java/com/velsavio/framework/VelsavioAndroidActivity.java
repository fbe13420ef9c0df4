/*
 * Sets a full-screen RelativeLayout as the content view and starts a HandlerThread named Main. It
 * keeps one Handler on that thread's looper and one on the UI looper, and queueEvent posts to one
 * of them. Each lifecycle callback calls super first, then every listener in the order the
 * listeners were added. Listeners are held in a CopyOnWriteArrayList, so a listener added during a
 * callback leaves that loop's snapshot unchanged.
 */
package com.velsavio.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsavio.input.MCKeyboard;
import com.velsavio.notifications.MCNotification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's activity: a full-screen main layout, the engine's Main thread, and the lifecycle
 * passed on to every added listener.
 */
public class VelsavioAndroidActivity extends Activity {

	private final List<AbstractActivityListener> listeners = new CopyOnWriteArrayList<AbstractActivityListener>();
	private RelativeLayout mainLayout;
	private Handler mainHandler;
	private Handler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainLayout = new RelativeLayout(this);
		setContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The engine's Main thread runs its queued events in order.
		HandlerThread mainThread = new HandlerThread("Main");
		mainThread.start();
		mainHandler = new Handler(mainThread.getLooper());
		uiHandler = new Handler(Looper.getMainLooper());

		// From here on Velsavio.getActivity() returns this activity, before the keyboard and
		// notifications are initialized.
		Velsavio.setActivity(this);
		MCKeyboard.init(this);
		// The launch intent goes to notifications; the activity test expects its localNotification
		// extra to reach the engine exactly once.
		MCNotification.init(getIntent());
	}

	public RelativeLayout getMainLayout() {
		return mainLayout;
	}

	public void addListener(AbstractActivityListener listener) {
		listeners.add(listener);
	}

	/**
	 * Any context other than Main, null included, goes to the UI thread. A call made before
	 * onCreate finds null handlers and throws. Events posted to one handler run in the order they
	 * were posted.
	 */
	public void queueEvent(ThreadingContext context, Runnable event) {
		(context == ThreadingContext.Main ? mainHandler : uiHandler).post(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (AbstractActivityListener listener : listeners) {
			listener.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (AbstractActivityListener listener : listeners) {
			listener.onStop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (AbstractActivityListener listener : listeners) {
			listener.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (AbstractActivityListener listener : listeners) {
			listener.onResume();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (AbstractActivityListener listener : listeners) {
			listener.onNewIntent(intent);
		}
	}
}
