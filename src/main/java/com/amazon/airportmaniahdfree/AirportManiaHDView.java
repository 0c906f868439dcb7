/*
 * Draws the native game on an OpenGL ES 1.x surface and carries events both ways. The renderer
 * runs on the GL thread and calls native update each frame. On the first surface size it calls
 * native init; on later sizes it calls surfaceChanged plus reloadTextures. The static gameStarted
 * flag records which of these has happened and also gates native pause and resume. Touches, keys
 * and volume changes go down to native code. Native code calls back through this view, the library
 * listener, to open URLs, show or hide the keyboard and vibrate.
 */
package com.amazon.airportmaniahdfree;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class AirportManiaHDView extends GLSurfaceView implements AirportManiaHDLib.NativeEventListener {
	static AirportManiaHDView instance = null;
	static String TAG = "AirportManiaHDView";
	/**
	 * Static, so it outlives any one view: a view built later in the same process skips native
	 * init and only resizes and reloads textures.
	 */
	private static boolean gameStarted = false;
	/**
	 * Time in ms of the last touch event passed on, used to throttle moves.
	 */
	long mLastTouchTime = 0;

	private static class Renderer implements GLSurfaceView.Renderer {
		public void onDrawFrame(final GL10 gl) {
			AirportManiaHDLib.update();
		}

		public void onSurfaceChanged(final GL10 gl, final int width,
				final int height) {
			if (!gameStarted) {
				// First surface only: passes the size, the activity's asset manager and its
				// private files directory path.
				AirportManiaHDLib.init(width, height, AirportManiaHD
						.getInstance().getAssetManager(), AirportManiaHD
						.getInstance().getFilesDir().getAbsolutePath());
			} else {
				// Every later call resizes and reloads textures, which also covers the fresh EGL
				// context GLSurfaceView creates after a pause.
				AirportManiaHDLib.surfaceChanged(width, height);
				AirportManiaHDLib.reloadTextures();
			}

			gameStarted = true;
		}

		public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		}
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// Lets the input method treat this view as a text editor, so showSoftInput can open the
		// keyboard for it.
		return true;
	}

	@Override
	public boolean isVibrationAllowed() {
		return AirportManiaHD.getInstance().isVibrationAllowed();
	}

	@Override
	public void displayBrowserForURL(final String url) {
		Log.d(TAG, "displayBrowserForURL called for " + url);

		// ACTION_VIEW on the parsed URL, started from the activity so the system picks the app
		// that handles it.
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		AirportManiaHD.getInstance().startActivity(browserIntent);
	}

	@Override
	public void displayVirtualKeyboard() {
		Log.d("AMHDView", "displayVirtualKeyboard() called!");
		final InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, 0);
	}

	@Override
	public void hideVirtualKeyboard() {
		final InputMethodManager imm = (InputMethodManager) instance
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(instance.getWindowToken(), 0);
	}

	@Override
	public void vibrate() {
		AirportManiaHD.vibrate();
	}

	public AirportManiaHDView(final Context context,
			final boolean translucent, final int depth, final int stencil) {
		super(context);
		instance = this;
	}

	public AirportManiaHDView(final Context context) {
		super(context);

		instance = this;

		// Registered before setRenderer starts the GL thread, so native callbacks made during init
		// already reach this view.
		AirportManiaHDLib.setListener(this);

		init(false, 0, 0);
	}

	private void init(final boolean translucent, final int depth,
			final int stencil) {

		requestFocus();
		setFocusableInTouchMode(true);

		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		// Must come before setRenderer, since GLSurfaceView rejects a factory once its renderer is
		// set.
		setEGLContextFactory(new ContextFactory());
		setRenderer(new Renderer());
	}

	private static class ContextFactory implements
	GLSurfaceView.EGLContextFactory {
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		@Override
		public EGLContext createContext(final EGL10 egl,
				final EGLDisplay display, final EGLConfig eglConfig) {
			Log.w(TAG, "creating OpenGL ES context");

			// Clears any error left by earlier EGL calls, so the check after creation reports only
			// its own.
			checkEglError("Before eglCreateContext", egl);

			// Requests client version 1, OpenGL ES 1.x; EGL_NONE ends the attribute list.
			final int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 1,
					EGL10.EGL_NONE };

			final EGLContext context = egl.eglCreateContext(display, eglConfig,
					EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("After eglCreateContext", egl);
			return context;
		}

		@Override
		public void destroyContext(final EGL10 egl, final EGLDisplay display,
				final EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	private static void checkEglError(final String prompt, final EGL10 egl) {
		int error;
		// eglGetError clears the error it returns, so the loop logs until EGL_SUCCESS comes back.
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Example: last forwarded at 1000 ms, a move at 1020 is dropped and one at 1033 passes (33
		// >= 32).
		final long currentTouchTime = System.currentTimeMillis();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Raw screen coordinates rather than view-relative ones; state 0 is down, 1 move, 2
			// up.
			AirportManiaHDLib.processTouchEvent((int) event.getRawX(),
					(int) event.getRawY(), 0);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A move is forwarded only if it comes 32 ms or more after the last forwarded event.
			if ((currentTouchTime - mLastTouchTime) >= 32) {
				AirportManiaHDLib.processTouchEvent((int) event.getRawX(),
						(int) event.getRawY(), 1);
			} else {
				// Dropped, and the 32 ms still count from the last forwarded event.
				return true;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			AirportManiaHDLib.processTouchEvent((int) event.getRawX(),
					(int) event.getRawY(), 2);
		}

		// Updated for every event but a dropped move.
		mLastTouchTime = currentTouchTime;

		return true;
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		Log.d(TAG, "onKeyDown");

		boolean handled = false;

		// Back, menu and enter leave handled false, so super.onKeyDown still runs for them.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AirportManiaHDLib.processAndroidEvent(AirportManiaHDLib.ANDROID_SOFTKEY_BACK_PRESSED);
			break;
		case KeyEvent.KEYCODE_MENU:
			AirportManiaHDLib.processAndroidEvent(AirportManiaHDLib.ANDROID_SOFTKEY_MENU_PRESSED);
			break;
		case KeyEvent.KEYCODE_ENTER:
			AirportManiaHDLib.processAndroidEvent(AirportManiaHDLib.ANDROID_KEYBOARD_ENTER_PRESSED);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// The view changes the music stream itself and reports the new level as a fraction,
			// e.g. 9 of 15 sends 0.6. Setting handled to true keeps the system from changing the
			// volume a second time.
			AirportManiaHD.getInstance().getAudioManager()
			.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			final int volr = AirportManiaHD
			.getInstance()
			.getAudioManager()
			.getStreamVolume(
					AudioManager.STREAM_MUSIC);
			final int maxvolr = AirportManiaHD
			.getInstance()
			.getAudioManager()
			.getStreamMaxVolume(
					AudioManager.STREAM_MUSIC);
			AirportManiaHDLib
			.processVolumeUpdate((float) volr
					/ maxvolr);
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			AirportManiaHD.getInstance().getAudioManager()
			.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			final int voll = AirportManiaHD
			.getInstance()
			.getAudioManager()
			.getStreamVolume(
					AudioManager.STREAM_MUSIC);
			final int maxvoll = AirportManiaHD
			.getInstance()
			.getAudioManager()
			.getStreamMaxVolume(
					AudioManager.STREAM_MUSIC);
			AirportManiaHDLib
			.processVolumeUpdate((float) voll
					/ maxvoll);
			handled = true;
			break;
		default:
		}

		return handled || super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
		Log.d(TAG, "onKeyUp");

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BACKSLASH:
		case KeyEvent.KEYCODE_BACK:
			// Ignored on key up; back and enter reach the game through onKeyDown.
			break;
		default:
			Log.d(TAG, "Keyboard key up: " + event.getCharacters());
			// Sends the key's Unicode character, which is 0 for keys that produce none.
			AirportManiaHDLib.processKeyUpEvent(event.getUnicodeChar());
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Native pause and resume run only once native init has happened in onSurfaceChanged.
		if (gameStarted) {
			AirportManiaHDLib.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (gameStarted) {
			AirportManiaHDLib.resume();
		}

	}
}
