/*
 * Stand-in for the shared RotateImageView: an ImageView whose picture turns to follow the device
 * orientation.
 */
package com.branetor.googsharing;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView extends ImageView
{
	private int degrees = 0;

	public RotateImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** orientation: the device orientation in degrees, a multiple of 90. */
	public void setOrientation(int orientation)
	{
		int target = (360 - orientation % 360) % 360;
		if (target != degrees)
		{
			degrees = target;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();
		canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
