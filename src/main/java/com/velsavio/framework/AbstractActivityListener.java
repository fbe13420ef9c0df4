/*
 * Base for objects that follow the activity's start, stop, pause, resume and new-intent callbacks;
 * subclasses override only what they need.
 */
package com.velsavio.framework;

import android.content.Intent;

/**
 * Receives the lifecycle of the VelsavioAndroidActivity it is added to. Each method does nothing
 * unless overridden.
 */
public abstract class AbstractActivityListener {

	public void onStart() {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onNewIntent(Intent intent) {
	}
}
