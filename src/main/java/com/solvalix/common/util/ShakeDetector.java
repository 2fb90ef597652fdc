/*
 * start registers this object for accelerometer readings at UI rate and stop unregisters it.
 * Between the two calls, onSensorChanged turns each reading into a magnitude in units of gravity
 * and calls the listener. mLastShakeTime is the only state kept between events.
 */
package com.solvalix.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer while started and tells its listener of each shake: an
 * acceleration past SHAKE_THRESHOLD times gravity, at most one per SHAKE_PAUSE_MS.
 */
public class ShakeDetector implements SensorEventListener {
	private static final float SHAKE_THRESHOLD = 2.5f;
	private static final long SHAKE_PAUSE_MS = 1000;

	private final SensorManager mSensorManager;
	private final OnShakeListener mListener;
	/**
	 * Starting one pause in the past lets the first shake fire even when elapsedRealtime is still
	 * under 1000.
	 */
	private long mLastShakeTime = -SHAKE_PAUSE_MS;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeDetector(Context context, OnShakeListener listener) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mListener = listener;
	}

	public void start() {
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The magnitude includes gravity, so a phone at rest reads about 1; values (0, 0, 29.4)
		// give about 3.0, which counts as a shake.
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.elapsedRealtime();
		// The time test keeps one long shake, which yields many readings over the threshold, from
		// firing more than once a second.
		if (g > SHAKE_THRESHOLD && now - mLastShakeTime >= SHAKE_PAUSE_MS) {
			mLastShakeTime = now;
			mListener.onShake();
		}
	}

	/**
	 * Accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
