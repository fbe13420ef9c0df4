/*
 * Records each call to the shadowed native methods of the keyboard, notification and newsfeed
 * classes as a line such as MkeyboardHeightChanged(0.0, 300.0), in the order heard; calls()
 * returns a copy of that list, and clear() empties it and sets closeOnAction back to true.
 */
package com.velsavio.engine;

import com.velsavio.input.MCKeyboard;
import com.velsavio.newsfeed.Newsfeed;
import com.velsavio.notifications.MCNotification;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's native (C++) side, which is not rebuilt: Robolectric shadows,
 * registered in robolectric.properties, implement the Java classes' native methods. Every call is
 * recorded with its arguments and printed. MkeyboardInputActionPressed answers closeOnAction:
 * true (close the bar) unless a test's own call sets it.
 */
public final class Engine {

	private static final List<String> calls = new ArrayList<String>();

	public static volatile boolean closeOnAction = true;

	private Engine() {
	}

	static synchronized void hear(String method, Object... args) {
		StringBuilder call = new StringBuilder(method).append('(');
		for (int i = 0; i < args.length; i++) {
			call.append(i == 0 ? "" : ", ").append(args[i]);
		}
		calls.add(call.append(')').toString());
		System.out.println("engine heard " + call);
	}

	/** Every call heard since the last clear, oldest first. */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	public static synchronized void clear() {
		calls.clear();
		closeOnAction = true;
	}

	@Implements(MCKeyboard.class)
	public static class Keyboard {
		@Implementation
		protected static void MkeyboardInputResponse(String text) {
			hear("MkeyboardInputResponse", text);
		}

		@Implementation
		protected static boolean MkeyboardInputActionPressed(String text) {
			hear("MkeyboardInputActionPressed", text);
			return closeOnAction;
		}

		@Implementation
		protected static void MkeyboardInputCanceled(String text) {
			hear("MkeyboardInputCanceled", text);
		}

		@Implementation
		protected static void MkeyboardInputClosed(String text) {
			hear("MkeyboardInputClosed", text);
		}

		@Implementation
		protected static void MkeyboardHeightChanged(float from, float to) {
			hear("MkeyboardHeightChanged", from, to);
		}
	}

	@Implements(MCNotification.class)
	public static class Notifications {
		@Implementation
		protected static void onReceivedLocalNotification(String message, boolean wasOpenedByUser) {
			hear("onReceivedLocalNotification", message, wasOpenedByUser);
		}

		@Implementation
		protected static void onReceivedPushNotification(String message, boolean wasOpenedByUser) {
			hear("onReceivedPushNotification", message, wasOpenedByUser);
		}
	}

	@Implements(Newsfeed.class)
	public static class News {
		@Implementation
		protected static void MnewsfeedMessageLoaded(int messageID) {
			hear("MnewsfeedMessageLoaded", messageID);
		}

		@Implementation
		protected static void MnewsfeedMessageDisplayed(int messageID) {
			hear("MnewsfeedMessageDisplayed", messageID);
		}

		@Implementation
		protected static void MnewsfeedMessageGetItPressed(int messageID) {
			hear("MnewsfeedMessageGetItPressed", messageID);
		}

		@Implementation
		protected static void MnewsfeedBoardWillAppear() {
			hear("MnewsfeedBoardWillAppear");
		}

		@Implementation
		protected static void MnewsfeedBoardDidAppear() {
			hear("MnewsfeedBoardDidAppear");
		}

		@Implementation
		protected static void MnewsfeedBoardWillDisappear() {
			hear("MnewsfeedBoardWillDisappear");
		}

		@Implementation
		protected static void MnewsfeedBoardDidDisappear() {
			hear("MnewsfeedBoardDidDisappear");
		}
	}
}
