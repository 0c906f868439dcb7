/*
 * Hosts the game in one activity: onCreate stores itself in a static slot, collects the asset,
 * audio and vibration services, builds a sensor listener and sets a new AirportManiaHDView as
 * content. The view and its native callbacks reach these services through getInstance and the
 * static vibrate. Pause and resume pass on to the view and turn the orientation listener off and
 * on. As a result, device rotation flips the screen between the two landscape directions only
 * while the activity is in the foreground.
 */
package com.amazon.airportmaniahdfree;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.OrientationEventListener;

public class AirportManiaHD extends Activity {
	AirportManiaHDView view;
	AudioManager audioManager;
	static AirportManiaHD instance = null;
	static AssetManager assetManager = null;
	static OrientationEventListener mOrientationEventListener = null;
	static Vibrator vibrator = null;

	AudioManager getAudioManager() {
		return audioManager;
	}

	AssetManager getAssetManager() {
		return assetManager;
	}

	static AirportManiaHD getInstance() {
		return instance;
	}

	public boolean isVibrationAllowed() {
		return vibrator != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first so that getInstance is non-null for the view built below and for its renderer,
		// which reads the asset manager and files directory through it.
		instance = this;
		super.onCreate(savedInstanceState);

		assetManager = getAssets();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Without the VIBRATE permission vibrator stays null, so isVibrationAllowed returns false
		// and vibrate does nothing.
		if (checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}

		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation)  {
				if (orientation != ORIENTATION_UNKNOWN) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)  {
						// Rounds to the nearest quarter turn: 100 gives 145/90*90 = 90, reverse
						// landscape; 300 gives 270, landscape; 350 gives 360 % 360 = 0, which
						// matches neither branch and keeps the current orientation.
						int newOrientation = ((orientation + 45) / 90 * 90) % 360;
						if (newOrientation == 90)  {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
						else if (newOrientation == 270) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					}
				}
			}
		};

		view = new AirportManiaHDView(getApplication());
		setContentView(view);
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
		mOrientationEventListener.disable();

	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
		// When the sensor cannot report orientation, the listener is never enabled and rotation is
		// not followed. Otherwise it is on from resume to pause.
		if (mOrientationEventListener.canDetectOrientation())
			mOrientationEventListener.enable();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
	}

	public final static void vibrate() {
		if (vibrator != null) {
			// No delay, then 50 ms on. A repeat index of -1 plays it once.
			final long[] vibrationPattern = { 0, 50, 0 };
			vibrator.vibrate(vibrationPattern, -1);
		}

	}
}
