/*
 * Stand-in for the shared camera Util: rounds a sensor orientation to the nearest quarter turn.
 */
package com.branetor.googsharing;

import android.view.OrientationEventListener;

public class Util
{
	private static final int ORIENTATION_HYSTERESIS = 5;

	/**
	 * Returns orientation rounded to 0, 90, 180 or 270. The previous value is kept until the
	 * orientation is more than 45 + ORIENTATION_HYSTERESIS degrees away from it.
	 */
	public static int roundOrientation(int orientation, int orientationHistory)
	{
		boolean changeOrientation = false;
		if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN)
			changeOrientation = true;
		else
		{
			int dist = Math.abs(orientation - orientationHistory);
			dist = Math.min(dist, 360 - dist);
			changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
		}
		if (changeOrientation)
			return ((orientation + 45) / 90 * 90) % 360;
		return orientationHistory;
	}
}
