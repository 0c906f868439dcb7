/*
 * Bridges Java and the native game library, which the static block loads when the class is first
 * used. Java reaches the native side through the native methods. The native side calls back
 * through the private static methods. Each of these forwards to the one listener set with
 * setListener, and does nothing (or returns false) while none is set.
 */
package com.amazon.airportmaniahdfree;

import android.content.res.AssetManager;

public class AirportManiaHDLib {

	static {
		System.loadLibrary("airportmaniahd");
	}

	// Keys
	static final int ANDROID_KEYBOARD_ENTER_PRESSED  = 0;
	static final int ANDROID_SOFTKEYBOARD_DISMISSED  = 1;
	static final int ANDROID_SOFTKEY_BACK_PRESSED    = 2;
	static final int ANDROID_SOFTKEY_MENU_PRESSED    = 3;

	public interface NativeEventListener {
		void displayBrowserForURL(String url);
		void displayVirtualKeyboard();
		void hideVirtualKeyboard();
		void vibrate();
		boolean isVibrationAllowed();
	}

	/**
	 * One listener for the whole process; a later setListener replaces the earlier one.
	 */
	private static NativeEventListener listener = null;

	public static void setListener(final NativeEventListener eventListener) {
		listener = eventListener;
	}

	/**
	 * Private, so it is reachable only from inside this class or from native code through JNI.
	 */
	private static void displayBrowserForURL(final String url) {
		if (listener != null) {
			listener.displayBrowserForURL(url);
		}
	}

	private static void displayVirtualKeyboard() {
		if (listener != null) {
			listener.displayVirtualKeyboard();
		}
	}

	private static void hideVirtualKeyboard() {
		if (listener != null) {
			listener.hideVirtualKeyboard();
		}
	}

	private static void vibrate() {
		if (listener != null) {
			listener.vibrate();
		}
	}

	private static boolean isVibrationAllowed() {
		if (listener != null) {
			return listener.isVibrationAllowed();
		}
		return false;
	}

	public static native void resume();
	public static native int init(final int width, final int height,
			final AssetManager assetManager, final String cachePath);
	public static native void surfaceChanged(final int width, final int height);
	public static native void update();
	public static native void pause();
	public static native void processTouchEvent(final int x, final int y,
			final int state);
	public static native void processAndroidEvent(final int key);
	/**
	 * Volume as a fraction of the stream maximum, from 0 to 1.
	 */
	public static native void processVolumeUpdate(final float vol);
	public static native void reloadTextures();
	public static native void processKeyUpEvent(final int key);
}
