/*
 * Drives the package's launcher activity under Robolectric and checks what reaches the native
 * engine by reading the messages logged under the airportmaniahd tag, which engine() gathers in
 * call order. launch() clears the static gameStarted flag before building the activity, so each
 * test begins with an unstarted game. renderer() pulls the view's renderer by reflection so a test
 * can play the GL thread's surface and frame callbacks itself, and engineCalls() invokes
 * AirportManiaHDLib's private static methods by name to play calls coming from the engine. Tests
 * that read static fields, such as vibrator, reset them before launching.
 */
package com.amazon.airportmaniahdfree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** What the game does, each through the app as Android joins it; the engine's calls are read from its log. */
@RunWith(RobolectricTestRunner.class)
public class AirportManiaHDTest {

	/** Opens the package's launcher activity as the launcher does, with no game started yet. */
	@SuppressWarnings("unchecked")
	static ActivityController<AirportManiaHD> launch() throws Exception {
		// gameStarted is static, so a true value left by an earlier launch would carry over; the
		// tests expect the first surface change to log init and pause or resume before it to reach
		// nothing, and both depend on it starting false.
		field(AirportManiaHDView.class, "gameStarted").set(null, false);
		final Context context = RuntimeEnvironment.getApplication();
		// The activity class comes from the manifest's launcher intent rather than being named, so
		// if the launcher entry stops pointing at AirportManiaHD, the unchecked cast fails only
		// where a caller assigns get() to AirportManiaHD.
		final Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		final Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so the returned game is
		// already resumed.
		return (ActivityController<AirportManiaHD>) Robolectric.buildActivity(activity, intent).setup();
	}

	/** The renderer that the GL thread of a device would call. */
	static GLSurfaceView.Renderer renderer(final AirportManiaHD game) throws Exception {
		// mRenderer is GLSurfaceView's private field holding the renderer given to setRenderer;
		// reading it lets a test call the renderer directly on the test thread.
		return (GLSurfaceView.Renderer) field(GLSurfaceView.class, "mRenderer").get(game.view);
	}

	/**
	 * Looks only at fields declared on the given type, not inherited ones, throwing
	 * NoSuchFieldException when the name is absent, and lifts access checks so private and static
	 * fields can be read and set.
	 */
	static Field field(final Class<?> type, final String name) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Plays a call of the engine into the bridge's private forwarders. */
	static Object engineCalls(final String name, final Object... args) throws Exception {
		// Matches by name alone and takes the first hit; getDeclaredMethods has no set order, so
		// with overloads the choice is unspecified, and get() throws NoSuchElementException when
		// no method has the name.
		final Method forwarder = Arrays.stream(AirportManiaHDLib.class.getDeclaredMethods())
				.filter(method -> method.getName().equals(name)).findFirst().get();
		forwarder.setAccessible(true);
		// The null receiver works because the forwarders are static; the arguments must match the
		// parameters in number and type, and a boolean result comes back boxed, which is why tests
		// compare it with true or false.
		return forwarder.invoke(null, args);
	}

	/** What reached the engine stand-in since the log was last cleared. */
	static List<String> engine() {
		// A test that calls ShadowLog.clear() counts only what reaches the engine after that
		// point.
		return ShadowLog.getLogsForTag("airportmaniahd").stream().map(item -> item.msg)
				.collect(Collectors.toList());
	}

	static void touch(final AirportManiaHDView view, final int action, final int x, final int y) {
		// Down time, event time and meta state are all 0; the expected strings show x and y
		// arriving unchanged with the action 0, 1 or 2 for down, move and up.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static boolean key(final AirportManiaHDView view, final int action, final int keyCode) {
		// The returned flag is whether the view consumed the event.
		return view.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	@Test
	public void launcherStartsTheGameAndDrawsFrames() throws Exception {
		final AirportManiaHD game = launch().get();
		assertTrue(game.getApplication() instanceof AirportManiaHDFREEApp);
		// Starting the application installs ACRA's reporter as the default uncaught exception
		// handler.
		assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());

		renderer(game).onSurfaceCreated(null, null);
		renderer(game).onSurfaceChanged(null, 1280, 800);
		renderer(game).onDrawFrame(null);
		// The init message carries the surface size, assets=yes and the absolute files directory;
		// the frame after it logs update.
		assertEquals(asList("init 1280 800 assets=yes " + game.getFilesDir().getAbsolutePath(), "update"),
				engine());
	}

	@Test
	public void crashReportsUseTheFormKey() {
		assertEquals("YOUR_ACRA_FORM_KEY", ACRA.getConfig().formKey());
		assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void laterSurfaceResizesAndReloadsTextures() throws Exception {
		final AirportManiaHD game = launch().get();
		renderer(game).onSurfaceChanged(null, 1280, 800);
		ShadowLog.clear();
		// With the game already started, a second change logs surfaceChanged with the new size
		// followed by reloadTextures, and no init.
		renderer(game).onSurfaceChanged(null, 800, 1280);
		assertEquals(asList("surfaceChanged 800 1280", "reloadTextures"), engine());
	}

	@Test
	public void touchesReachTheEngine() throws Exception {
		final AirportManiaHDView view = launch().get().view;
		touch(view, MotionEvent.ACTION_DOWN, 10, 20);
		// Backdating the last touch by 32 ms lets the move through the throttle; the down before
		// it is sent without any such wait.
		view.mLastTouchTime = System.currentTimeMillis() - 32;
		touch(view, MotionEvent.ACTION_MOVE, 30, 40);
		touch(view, MotionEvent.ACTION_UP, 50, 60);
		assertEquals(asList("processTouchEvent 10 20 0", "processTouchEvent 30 40 1",
				"processTouchEvent 50 60 2"), engine());
	}

	@Test
	public void quickMovesAreThrottledButUpsAlwaysSent() throws Exception {
		final AirportManiaHDView view = launch().get().view;
		// With the last touch 10 ms ago the first move is dropped, the move after a 25 ms sleep is
		// sent, and the up is sent at once.
		view.mLastTouchTime = System.currentTimeMillis() - 10;
		touch(view, MotionEvent.ACTION_MOVE, 30, 40);
		Thread.sleep(25);
		touch(view, MotionEvent.ACTION_MOVE, 35, 45);
		touch(view, MotionEvent.ACTION_UP, 50, 60);
		assertEquals(asList("processTouchEvent 35 45 1", "processTouchEvent 50 60 2"), engine());
	}

	/** A game with the music at 5 and a clickable view, which View.onKeyDown presses for enter or center. */
	static AirportManiaHD keyGame() throws Exception {
		final AirportManiaHD game = launch().get();
		// Music at 5 makes volume up and down report levels 6 and 4.
		game.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		game.view.setClickable(true);
		return game;
	}

	static String volume(final AirportManiaHD game, final int level) {
		// Divides the level by the stream's maximum and prints four decimals under Locale.ROOT so
		// a comma locale cannot change the text; if the maximum were 15, level 6 would give
		// processVolumeUpdate 0.4000.
		return String.format(Locale.ROOT, "processVolumeUpdate %.4f",
				(float) level / game.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void keysDownReachTheEngineAndTheVolume() throws Exception {
		final AirportManiaHD game = keyGame();
		// Back and menu are forwarded as events 2 and 3 yet return false, so the view does not
		// consume them.
		assertFalse(key(game.view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(key(game.view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Enter is forwarded as event 0 and also consumed by the view, which presses it.
		assertTrue(key(game.view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(game.view.isPressed());
		// Volume up raises the music stream by one step and reports the new fraction.
		assertTrue(key(game.view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(asList("processAndroidEvent 2", "processAndroidEvent 3", "processAndroidEvent 0",
				volume(game, 6)), engine());
	}

	@Test
	public void volumeDownAndUnhandledKeysDown() throws Exception {
		final AirportManiaHD game = keyGame();
		// Volume down reports only the lowered fraction, and center sends nothing while still
		// pressing the view.
		assertTrue(key(game.view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(key(game.view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(game.view.isPressed());
		assertEquals(asList(volume(game, 4)), engine());
	}

	@Test
	public void typedCharactersReachTheEngine() throws Exception {
		final AirportManiaHDView view = launch().get().view;
		// On key up the key's character is sent as its code, 97 for the A key.
		assertTrue(key(view, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(asList("processKeyUpEvent 97"), engine());
	}

	@Test
	public void ignoredKeysUpSendNothing() throws Exception {
		final AirportManiaHDView view = launch().get().view;
		for (final int keyCode : new int[] { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER,
				KeyEvent.KEYCODE_BACKSLASH, KeyEvent.KEYCODE_BACK }) {
			// Each of these is consumed on key up without anything reaching the engine.
			assertTrue(key(view, KeyEvent.ACTION_UP, keyCode));
		}
		assertEquals(asList(), engine());
	}

	@Test
	public void pauseAndResumeReachTheStartedEngine() throws Exception {
		final ActivityController<AirportManiaHD> controller = launch();
		renderer(controller.get()).onSurfaceChanged(null, 1280, 800);
		ShadowLog.clear();
		// Once the first surface change has started the engine, each lifecycle step logs exactly
		// one call.
		controller.pause().resume();
		assertEquals(asList("pause", "resume"), engine());
	}

	@Test
	public void pauseAndResumeBeforeTheFirstSurfaceReachNothing() throws Exception {
		// With no surface change yet the engine was never started, so pause and resume forward
		// nothing.
		launch().pause().resume();
		assertEquals(asList(), engine());
	}

	@Test
	public void sensorTurnsTheScreenToLandscapes() throws Exception {
		final ShadowSensorManager sensors = shadowOf(
				RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		// The accelerometer is added before launch because OrientationEventListener looks up the
		// sensor when it is constructed.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		final ActivityController<AirportManiaHD> controller = launch();
		final AirportManiaHD game = controller.get();
		controller.pause();
		// Pausing unregisters the orientation listener from the sensor manager and resuming
		// registers it again.
		assertTrue(sensors.getListeners().isEmpty());
		controller.resume();
		assertEquals(1, sensors.getListeners().size());
		// The listener is a static field; angle 100 requests reverse landscape and 300 requests
		// landscape.
		AirportManiaHD.mOrientationEventListener.onOrientationChanged(100);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
		AirportManiaHD.mOrientationEventListener.onOrientationChanged(300);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
	}

	@Test
	public void otherAnglesKeepTheOrientation() throws Exception {
		final AirportManiaHD game = launch().get();
		game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// None of these angles changes the requested orientation, so the portrait set just before
		// stays.
		for (final int angle : new int[] { 350, 180, OrientationEventListener.ORIENTATION_UNKNOWN }) {
			AirportManiaHD.mOrientationEventListener.onOrientationChanged(angle);
		}
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
	}

	@Test
	public void engineOpensAUrlInTheBrowser() throws Exception {
		final AirportManiaHD game = launch().get();
		// The forwarder starts an ACTION_VIEW intent for the address, which the shadow records
		// instead of opening a browser.
		engineCalls("displayBrowserForURL", "https://example.com/games");
		final Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.com/games"), browser.getData());
	}

	@Test
	public void engineShowsAndHidesTheKeyboard() throws Exception {
		final AirportManiaHD game = launch().get();
		final InputMethodManager imm = game.getSystemService(InputMethodManager.class);
		// The view reports itself as a text editor, which the keyboard calls below work with.
		assertTrue(game.view.onCheckIsTextEditor());
		engineCalls("displayVirtualKeyboard");
		assertTrue(shadowOf(imm).isSoftInputVisible());
		engineCalls("hideVirtualKeyboard");
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void engineVibratesWithThePermission() throws Exception {
		// vibrator is a static field, so it is cleared before launch to keep a value set in an
		// earlier test out of this one.
		AirportManiaHD.vibrator = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
		final AirportManiaHD game = launch().get();
		engineCalls("vibrate");
		final Vibrator vibrator = game.getSystemService(Vibrator.class);
		// The pattern waits 0 ms, vibrates 50 ms and waits 0 ms, and repeat -1 plays it once.
		assertArrayEquals(new long[] { 0, 50, 0 }, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
		assertEquals(true, engineCalls("isVibrationAllowed"));
	}

	@Test
	public void noVibrationWithoutThePermissionOrAListener() throws Exception {
		AirportManiaHD.vibrator = null;
		final AirportManiaHD game = launch().get();
		// Without the VIBRATE permission, vibrate leaves the vibrator untouched and
		// isVibrationAllowed answers false.
		engineCalls("vibrate");
		assertNull(shadowOf(game.getSystemService(Vibrator.class)).getPattern());
		assertEquals(false, engineCalls("isVibrationAllowed"));

		// With the listener cleared, isVibrationAllowed still answers false rather than failing.
		AirportManiaHDLib.setListener(null);
		assertEquals(false, engineCalls("isVibrationAllowed"));
	}

	@Test
	public void contextFactoryAsksForVersionOneAndLogsEveryEglError() throws Exception {
		final GLSurfaceView.EGLContextFactory factory = (GLSurfaceView.EGLContextFactory) field(
				GLSurfaceView.class, "mEGLContextFactory").get(launch().get().view);
		// Queued eglGetError answers, two errors then success before creation and one error then
		// success after, so the factory must read errors until success on each side.
		final ArrayDeque<Integer> errors = new ArrayDeque<>(asList(0x3001, 0x3002, EGL10.EGL_SUCCESS,
				0x3003, EGL10.EGL_SUCCESS));
		final List<Object[]> calls = new ArrayList<>();
		final EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
				new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
					if (method.getName().equals("eglGetError")) {
						return errors.pop();
					}
					calls.add(args);
					// Every other EGL call is recorded with its arguments; eglCreateContext
					// returns EGL_NO_CONTEXT and the rest return true.
					return method.getName().equals("eglCreateContext") ? EGL10.EGL_NO_CONTEXT : true;
				});

		final EGLContext context = factory.createContext(egl, null, null);
		factory.destroyContext(egl, null, context);

		// The first recorded call is eglCreateContext, whose fourth argument is the attribute list
		// ending in EGL_NONE.
		assertArrayEquals(new int[] { 0x3098, 1, EGL10.EGL_NONE }, (int[]) calls.get(0)[3]);
		// destroyContext is given, as its second argument, the same context that createContext
		// returned.
		assertSame(context, calls.get(1)[1]);
		// Only ERROR entries under the view's tag are compared, each naming its phase and the
		// error code in hex.
		assertEquals(asList("Before eglCreateContext: EGL error: 0x3001",
				"Before eglCreateContext: EGL error: 0x3002", "After eglCreateContext: EGL error: 0x3003"),
				ShadowLog.getLogsForTag("AirportManiaHDView").stream().filter(item -> item.type == Log.ERROR)
						.map(item -> item.msg).collect(Collectors.toList()));
	}
}
