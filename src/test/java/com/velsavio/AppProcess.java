/*
 * Test helper that resets the project's static fields by reflection, posts calls to the engine's
 * Main thread, and invokes private static methods by name.
 */
package com.velsavio;

import com.velsavio.engine.Engine;
import com.velsavio.engine.Launcher;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;
import com.velsavio.input.MCKeyboard;
import com.velsavio.newsfeed.Newsfeed;
import com.velsavio.notifications.MCNotification;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * What a new process and JNI give the engine in a real app: Robolectric keeps the project's static
 * state from test to test, so each test starts from fresh statics; private static methods are
 * called by name, as JNI calls them, and the engine calls from its own thread.
 */
public final class AppProcess {

	public static void fresh() throws Exception {
		set(MCKeyboard.class, "instance", null);
		set(MCKeyboard.class, "mTextBarView", null);
		set(Newsfeed.class, "instance", null);
		set(MCNotification.class, "gcmId", "");
		set(MCNotification.class, "gcmRegistered", false);
		Engine.clear();
	}

	/** Calls into the Java side from the engine's Main thread, then lets both threads settle. */
	public static void onEngineThread(Runnable call) throws Exception {
		// Goes through the activity, so an activity must already have been launched.
		Velsavio.queueEvent(ThreadingContext.Main, call);
		Launcher.settle();
	}

	/**
	 * Static fields only: null is passed as the target object.
	 */
	public static void set(Class<?> owner, String field, Object value) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Object call(Class<?> owner, String method, Object... args) throws Exception {
		for (Method m : owner.getDeclaredMethods()) {
			// Matches on name and argument count only, so among overloads with the same count,
			// whichever one getDeclaredMethods lists first is invoked. Boxed arguments fill
			// primitive parameters.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		// Reached when no declared method, public or private, has that name and count.
		throw new NoSuchMethodException(method);
	}
}
