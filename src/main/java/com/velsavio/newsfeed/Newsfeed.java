/*
 * Lazily creates one shared instance that holds a NewsfeedGUI and turns each board or message
 * event into a call to a native method. Each public method only queues a Runnable on the Main
 * thread. The native call therefore runs later on the engine's thread, in the order the events
 * were raised, whichever thread raised them.
 */
package com.velsavio.newsfeed;

import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;

/**
 * Holds the newsfeed board and passes its events on to the engine on the Main thread.
 */
public class Newsfeed {

	private static Newsfeed instance = null;

	public final NewsfeedGUI gui = new NewsfeedGUI();

	private Newsfeed() {
	}

	/**
	 * Synchronized, so two first callers on different threads cannot each create an instance.
	 */
	public static synchronized Newsfeed instance() {
		if (instance == null) {
			instance = new Newsfeed();
		}
		return instance;
	}

	/**
	 * messageID is final so the Runnable can capture it; the native method receives it unchanged.
	 */
	public void newsfeedMessageLoaded(final int messageID) {
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				MnewsfeedMessageLoaded(messageID);
			}
		});
	}

	public void newsfeedMessageDisplayed(final int messageID) {
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				MnewsfeedMessageDisplayed(messageID);
			}
		});
	}

	public void newsfeedMessageGetItPressed(final int messageID) {
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				MnewsfeedMessageGetItPressed(messageID);
			}
		});
	}

	public void newsfeedBoardWillAppear() {
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				MnewsfeedBoardWillAppear();
			}
		});
	}

	public void newsfeedBoardDidAppear() {
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				MnewsfeedBoardDidAppear();
			}
		});
	}

	public void newsfeedBoardWillDisappear() {
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				MnewsfeedBoardWillDisappear();
			}
		});
	}

	public void newsfeedBoardDidDisappear() {
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
			@Override
			public void run() {
				MnewsfeedBoardDidDisappear();
			}
		});
	}

	/**
	 * Implemented natively; within this class they are called only from the queued Runnables, so
	 * always on the Main thread.
	 */
	private static native void MnewsfeedMessageLoaded(int messageID);

	private static native void MnewsfeedMessageDisplayed(int messageID);

	private static native void MnewsfeedMessageGetItPressed(int messageID);

	private static native void MnewsfeedBoardWillAppear();

	private static native void MnewsfeedBoardDidAppear();

	private static native void MnewsfeedBoardWillDisappear();

	private static native void MnewsfeedBoardDidDisappear();
}
