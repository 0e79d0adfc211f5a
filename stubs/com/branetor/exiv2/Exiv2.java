/*
 * Stand-in for the app's native Exiv2 binding: writes the date, device and (when asked)
 * GPS tags into a JPEG through android.media.ExifInterface.
 */
package com.branetor.exiv2;

import android.media.ExifInterface;

import java.io.IOException;

public class Exiv2
{
	/** Returns 0 on success, -1 when the file cannot be read or written. */
	public static int writeGeoDataIntoImage(String path, boolean writeGeo, double latitude, double longitude,
			String dateTime, String make, String model)
	{
		try
		{
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
			exif.setAttribute(ExifInterface.TAG_MAKE, make);
			exif.setAttribute(ExifInterface.TAG_MODEL, model);
			if (writeGeo)
			{
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degrees(latitude));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degrees(longitude));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
			}
			exif.saveAttributes();
			return 0;
		} catch (IOException e)
		{
			return -1;
		}
	}

	/** EXIF's degrees, minutes, seconds as rationals. */
	private static String degrees(double value)
	{
		value = Math.abs(value);
		int d = (int) value;
		value = (value - d) * 60;
		int m = (int) value;
		return d + "/1," + m + "/1," + Math.round((value - m) * 60000) + "/1000";
	}
}
