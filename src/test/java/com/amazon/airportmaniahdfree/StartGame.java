/*
 * Launches the game, echoes every log line to standard output, and plays a surface creation, a
 * 1280 x 800 surface change and three frames, asserting nothing.
 */
package com.amazon.airportmaniahdfree;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: opens the package's launcher activity under Robolectric, then plays the GL thread
 * of a device, a 1280 x 800 surface and a few frames. Run with mvn -q test -Dtest=StartGame.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		// Echoing logs as they are written shows each engine call in the console.
		ShadowLog.stream = System.out;
		final GLSurfaceView.Renderer renderer = AirportManiaHDTest.renderer(AirportManiaHDTest.launch().get());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 800);
		for (int frame = 0; frame < 3; frame++) {
			renderer.onDrawFrame(null);
		}
	}
}
