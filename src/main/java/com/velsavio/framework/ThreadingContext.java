/*
 * Names the two threads that queueEvent can post a Runnable to.
 */
package com.velsavio.framework;

/**
 * Where a queued event runs: Main is the engine's own thread, AndroidUi the activity's UI thread.
 */
public enum ThreadingContext {
	Main,
	AndroidUi
}
