/*
 * Holds the library's shared constants (the companion package name, the RSA algorithm names, the
 * content-provider URIs and the log tag), the result-code enum, and thin wrappers around
 * android.util.Log. Each wrapper asks Log.isLoggable for the tag before writing, so output for
 * each level can be switched through that tag's log property.
 */
package com.ixveza.library;

import android.net.Uri;
import android.util.Log;

public class AS {
	public static final String VERSION = "1.2.2";
	public static final String IXVEZA_PACKAGE = "com.ixveza";
	public static final String IXVEZA_REGISTER = "com.ixvezaLogin";
	public static final String KEY_FACTORY_ALGORITHM = "RSA";
	public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	public static final Uri CHECK_URI = Uri.parse("content://com.ixveza.IxveZaProvider/check");
	/**
	 * The calling package name is appended to SYNC_URI to look up that package's encrypted key row
	 * in the provider.
	 */
	public static final Uri SYNC_URI = Uri.parse("content://com.ixveza.IxveZaProvider/pname");
	public static final String TAG = "ASLib";

	/**
	 * Result codes of the IxveZa authorization check.
	 */
	public enum ApplicationErrorCode {
		/**
		 * IxveZa sets AUTHORIZED only after a decrypted key is unexpired and matches this device;
		 * NOT_INITIALIZED is its starting value.
		 */
		AUTHORIZED,
		NOT_INSTALLED,
		NOT_INITIALIZED,
		NOT_AUTHORIZED,
		IXVEZA_MISSING,
		INTERNAL_ERROR,
		SLOTS_FULL,
		/**
		 * Set when the user presses decline on the install splash page.
		 */
		DECLINED
		}

	/**
	 * The single-argument overloads write at their own level but are gated on INFO, while the
	 * Throwable overloads are gated on their matching level.
	 */
	public static void verbose(String msg) {
		if (Log.isLoggable(AS.TAG, Log.INFO))
			Log.v(AS.TAG, msg);
	}

	public static void debug(String msg) {
		if (Log.isLoggable(AS.TAG, Log.INFO))
			Log.d(AS.TAG, msg);
	}

	public static void info(String msg) {
		if (Log.isLoggable(AS.TAG, Log.INFO))
			Log.i(AS.TAG, msg);
	}

	public static void warn(String msg) {
		if (Log.isLoggable(AS.TAG, Log.WARN))
			Log.w(AS.TAG, msg);
	}

	public static void error(String msg) {
		if (Log.isLoggable(AS.TAG, Log.ERROR))
			Log.e(AS.TAG, msg);
	}

	public static void verbose(String msg, Throwable tr) {
		if (Log.isLoggable(AS.TAG, Log.VERBOSE))
			Log.v(AS.TAG, msg, tr);
	}

	public static void debug(String msg, Throwable tr) {
		if (Log.isLoggable(AS.TAG, Log.DEBUG))
			Log.d(AS.TAG, msg, tr);
	}

	public static void info(String msg, Throwable tr) {
		if (Log.isLoggable(AS.TAG, Log.INFO))
			Log.i(AS.TAG, msg, tr);
	}

	public static void warn(String msg, Throwable tr) {
		if (Log.isLoggable(AS.TAG, Log.WARN))
			Log.w(AS.TAG, msg, tr);
	}

	public static void error(String msg, Throwable tr) {
		if (Log.isLoggable(AS.TAG, Log.ERROR))
			Log.e(AS.TAG, msg, tr);
	}
}
