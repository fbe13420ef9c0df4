package com.velsavio.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.VelsavioAndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Android's launcher, with Robolectric as the device: it starts the app as a tap on
 * its icon does (the manifest's launcher intent) and the engine stand-in prints what it hears.
 * mvn -q test -Dtest=Launcher [-DlocalNotification=PAYLOAD]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** The launcher intent, as Android's launcher makes it from the manifest. */
	public static Intent launchIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Starts the activity that the intent names, through create, start and resume. */
	@SuppressWarnings("unchecked")
	public static ActivityController<VelsavioAndroidActivity> launch(Intent intent) throws Exception {
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<VelsavioAndroidActivity> controller =
				(ActivityController<VelsavioAndroidActivity>) Robolectric.buildActivity(activity, intent).setup();
		settle();
		return controller;
	}

	/**
	 * Lets the engine's Main thread and the UI thread run what they have queued, in turns; fails
	 * rather than hangs when the UI thread keeps queueing work (such as layout passes without end).
	 */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			CountDownLatch ran = new CountDownLatch(1);
			Velsavio.queueEvent(ThreadingContext.Main, ran::countDown);
			ran.await(10, TimeUnit.SECONDS);
			ShadowLooper ui = shadowOf(Looper.getMainLooper());
			for (int tasks = 0; !ui.isIdle(); tasks++) {
				if (tasks == 1000) {
					throw new AssertionError("the UI thread never settles: 1000 tasks and more keep coming");
				}
				ui.runOneTask();
			}
		}
	}

	@Test
	public void launch() throws Exception {
		Intent intent = launchIntent();
		if (System.getProperty("localNotification") != null) {
			intent.putExtra("localNotification", System.getProperty("localNotification"));
		}
		launch(intent);
		System.out.println("launched " + Velsavio.getActivity() + "; the engine heard " + Engine.calls());
	}
}
