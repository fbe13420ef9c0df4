/*
 * Keeps the activity in a static field, so any code can add listeners or queue events without
 * holding a reference to it.
 */
package com.velsavio.framework;

/**
 * Static access to the running VelsavioAndroidActivity, for code that is not handed it.
 */
public class Velsavio {

	private static VelsavioAndroidActivity activity = null;

	/**
	 * Called from onCreate; before that the field is null, and addListener and queueEvent throw
	 * NullPointerException.
	 */
	static void setActivity(VelsavioAndroidActivity activity) {
		Velsavio.activity = activity;
	}

	public static VelsavioAndroidActivity getActivity() {
		return activity;
	}

	public static void addListener(AbstractActivityListener listener) {
		activity.addListener(listener);
	}

	public static void queueEvent(ThreadingContext context, Runnable event) {
		activity.queueEvent(context, event);
	}
}
