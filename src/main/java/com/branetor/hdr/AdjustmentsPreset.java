package com.branetor.hdr;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A named set of adjustment values, held as code/value pairs, with its thumbnail.
 */
public class AdjustmentsPreset
{
	private final String title;
	private Bitmap thumbnail;
	private final Integer[] sets;

	public AdjustmentsPreset(String title, Bitmap thumbnail, Integer... sets)
	{
		this.title = title;
		this.thumbnail = thumbnail;
		this.sets = sets;
	}

	public int getSetsCount()
	{
		return sets.length / 2;
	}

	public int getSetId(int i)
	{
		return sets[i * 2];
	}

	public int getSetValue(int i)
	{
		return sets[i * 2 + 1];
	}

	/** Takes the current value of each adjustment whose code the preset holds. */
	public void saveSets(ArrayList<Adjustment> adjustments)
	{
		for (int i = 0; i < getSetsCount(); i++)
			for (Adjustment adj : adjustments)
				if (adj.getCode() == getSetId(i))
					sets[i * 2 + 1] = adj.getValue();
	}

	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
