/*
 * Stand-in for the IxveZa licence manager app's content provider (authority
 * com.ixveza.IxveZaProvider), a licence server: it always answers that there is no licence, an
 * empty cursor. A run installs it together with the package com.ixveza.
 */
package com.ixveza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class IxveZaProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return new MatrixCursor(new String[] { "key" });
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
