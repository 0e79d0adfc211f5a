package com.branetor.hdr;

import android.graphics.drawable.Drawable;

/**
 * One tone control of the adjustments screen. Its value runs from 0 to range in steps of step;
 * the slider shows value / step out of range / step.
 */
public class Adjustment
{
	private final int code;
	private final String title;
	private int value;
	private final int step;
	private final int range;
	private final Drawable icon;

	public Adjustment(int code, String title, int value, int step, int range, Drawable icon)
	{
		this.code = code;
		this.title = title;
		this.value = value;
		this.step = step;
		this.range = range;
		this.icon = icon;
	}

	public int getCode()
	{
		return code;
	}

	public String getTitle()
	{
		return title;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public int getProgress()
	{
		return value / step;
	}

	public int getProgressMax()
	{
		return range / step;
	}

	public void onProgressChanged(int progress)
	{
		value = progress * step;
	}
}
