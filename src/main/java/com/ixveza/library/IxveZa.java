/*
 * Checks a license key delivered by a companion app. The constructor reads an RSA public key from
 * the app's manifest meta-data. checkAuth then asks the companion's content provider for this
 * package's Base64 RSA-encrypted key, while validate reads the same key from the launching
 * intent's ixveza_key extra. Both decrypt it, parse it into ResponseData, and accept it only if
 * its timestamp is still in the future and its deviceID equals the MD5 of IMEI plus Wi-Fi MAC.
 * last_error is shared state: once it holds INTERNAL_ERROR, later checkAuth calls return false at
 * once.
 */
package com.ixveza.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixveza.library.AS.ApplicationErrorCode;
import com.util.Base64;
import com.util.Base64DecoderException;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class IxveZa {
	/**
	 * Used both as a Context for system services and as the Activity whose launching intent
	 * validate reads.
	 */
	private Activity mContext;
	/**
	 * Set once by init; it stays null if the manifest lookup threw NameNotFound.
	 */
	private PublicKey ixveZaKey = null;
	/**
	 * Starts as NOT_INITIALIZED; INTERNAL_ERROR here short-circuits checkAuth.
	 */
	private ApplicationErrorCode last_error = ApplicationErrorCode.NOT_INITIALIZED;
	public static final String PROVIDER_NAME = "com.ixveza.IxveZaProvider";
	/**
	 * Limits the launch-companion prompt in checkAuth to the first empty provider result for this
	 * instance.
	 */
	private boolean showOnce = false;
	/**
	 * Assigned only by promptForDownload and cancelled from JsInterface.
	 */
	private Dialog mDialog;

	/**
	 * Shared by both prompt buttons. Only the positive button acts, opening the companion's
	 * ManagerActivity in a new task; the negative button just lets the dialog close.
	 */
	DialogInterface.OnClickListener btnOnClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// this is the IxveZa Button
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(AS.IXVEZA_PACKAGE, AS.IXVEZA_PACKAGE + ".ManagerActivity"));
				intent.addCategory("android.intent.category.LAUNCHER");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}
	};

	/**
	 * Default Constructor Takes activity so we can start IxveZa
	 */
	public IxveZa(Activity ctx) {
		mContext = ctx;
		init();
	}

	/**
	 * String.valueOf turns a missing IxveZaKey entry into the text "null". That text then fails
	 * Base64 decoding or key parsing, and both failures reach this method as
	 * IllegalArgumentException.
	 */
	private void init() {
		try {

			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			String key_string = String.valueOf(ai.metaData.get("IxveZaKey"));

			// Create publickey from encoded string
			ixveZaKey = generatePublicKey(key_string);
		} catch (PackageManager.NameNotFoundException e) {
			// NameNotFound leaves last_error unchanged, whereas a bad key marks it INTERNAL_ERROR.
			AS.error("NameNotFound: " + e.toString());
		} catch (IllegalArgumentException e) {
			AS.error("Argument Exception: " + e.toString());
			last_error = ApplicationErrorCode.INTERNAL_ERROR;
		}
	}

	public ApplicationErrorCode getLastError() {
		return last_error;
	}

	/**
	 * Decodes Base64 into X.509 encoded bytes and builds an RSA PublicKey. Decode and spec
	 * failures are rethrown as IllegalArgumentException so init can catch both in one place, and a
	 * missing RSA provider becomes a RuntimeException.
	 */
	private PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(AS.KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// This won't happen in an ideal world.
			// Nonetheless, let's fail cleanly
			throw new RuntimeException(e);
		} catch (Base64DecoderException e) {
			AS.error("Could not decode from Base64.");
			throw new IllegalArgumentException(e);
		} catch (InvalidKeySpecException e) {
			AS.error("Invalid key specification.");
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Concatenates IMEI and Wi-Fi MAC, hashes the result with MD5 and returns 32 uppercase hex
	 * digits, which must equal the deviceID inside the decrypted key. A null IMEI or MAC is
	 * concatenated as the text "null".
	 */
	public String getDeviceId() {

		// get the device imei, requires the READ_PHONE_STATE permission.
		TelephonyManager TelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String m_szImei = TelephonyMgr.getDeviceId();

		// and mac address
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();

		// Get Our unique id.. IMEI and Mac Address.
		String m_szLongID = m_szImei + m_szWLANMAC;

		// get md5 hash
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		// get md5 bytes
		byte p_md5Data[] = m.digest();

		// create a hex string from md5
		String deviceID = new String();
		int b;
		for (int i = 0; i < p_md5Data.length; i++) {
			b = (int) p_md5Data[i] & 0xFF;
			// Pads bytes below 0x10 so that each byte yields two digits. For example, 0x0A becomes
			// "0a" rather than "a", keeping the ID at 32 characters before it is upper-cased.
			if (b <= 0xF) {
				deviceID = deviceID + "0";
			}

			deviceID = deviceID + Integer.toHexString(b);
		}
		deviceID = deviceID.toUpperCase();
		AS.debug("generated deviceID: " + deviceID);

		return deviceID;
	}

	/**
	 * Check to see if user is authorized.
	 * 
	 * @return true for success, false for failure
	 */
	public boolean checkAuth() {
		return checkAuth(false);
	}

	/**
	 * Validate IxveZa license from the launching intent's extras.
	 * 
	 * 
	 * @return true for success, false for failure
	 */
	public boolean validate() {
		AS.debug("Auth Check");

		boolean valid = false;

		// Computed first so the decrypted deviceID can be compared with this device's ID.
		String deviceID = getDeviceId();
		
		// get encrypted data from extras
		String authKey = mContext.getIntent().getStringExtra("ixveza_key");
		
		// A missing or empty extra returns false without touching last_error.
		if ( (authKey != null) && (authKey.length() > 0) ){
			// get authKey
			AS.debug("authKey: " + authKey);
	
			try {
				// Setup Cipher for RSA
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, ixveZaKey);
	
				// Decrypt authKey
				byte[] decryptedText = cipher.doFinal(Base64.decode(authKey));
				// The plaintext is decoded as UTF-8 and parsed; the timestamp and deviceID fields
				// it yields drive the checks below.
				ResponseData data = ResponseData.parse(new String(decryptedText, "UTF8"));
	
				AS.debug("timestamp:" + data.timestamp);
				AS.debug("current time: " + (System.currentTimeMillis() / 1000));
	
				// Verify time & id
				if (data.timestamp > (System.currentTimeMillis() / 1000)) {
					AS.debug("data.deviceID=" + data.deviceID);
					AS.debug("deviceID=" + deviceID);
	
					if (data.deviceID.compareTo(deviceID) == 0) {
						// We have the proper device ID if this succeeded..
						valid = true;
					}
				}
			} catch (java.security.NoSuchAlgorithmException e) {
				// This won't happen in an ideal world.
				// Nonetheless, let's fail cleanly
				throw new RuntimeException(e);
			} catch (java.security.InvalidKeyException e) {
				AS.error("Invalid public key.");
				last_error = ApplicationErrorCode.INTERNAL_ERROR;
			} catch (javax.crypto.NoSuchPaddingException e) {
				AS.verbose("BadPadding.");
				last_error = ApplicationErrorCode.INTERNAL_ERROR;
			} catch (javax.crypto.IllegalBlockSizeException e) {
				AS.verbose("IllegalBlockSize.");
				last_error = ApplicationErrorCode.INTERNAL_ERROR;
			} catch (javax.crypto.BadPaddingException e) {
				AS.verbose("BadPadding.");
				last_error = ApplicationErrorCode.INTERNAL_ERROR;
			} catch (Base64DecoderException e) {
				AS.verbose("DecoderException.");
				last_error = ApplicationErrorCode.INTERNAL_ERROR;
			} catch (UnsupportedEncodingException e) {
				last_error = ApplicationErrorCode.INTERNAL_ERROR;
			}
		}
		// validate never sets AUTHORIZED; its caller learns the outcome only from this return
		// value.
		return valid;
	}
	
	/**
	 * Check to see if user is authorized.
	 * 
	 * @return true for success, false for failure
	 */
	private boolean checkAuth(boolean can_wait) {
		AS.debug("Auth Check");

		// already init'd error.. get out..
		if (last_error == ApplicationErrorCode.INTERNAL_ERROR) {
			return false;
		}

		// Check to make sure ixveza is installed
		if (!ixveZaInstalled()) {
			// Returns false without changing last_error when the companion package is not
			// installed.
			return false;
		}

		String deviceID = getDeviceId();

		// check provider for authKey
		String authKey = "";
		ApplicationErrorCode ret_code = ApplicationErrorCode.NOT_AUTHORIZED;

		// get encrypted data for this package from the provider
		Uri ixveZa = Uri.withAppendedPath(AS.SYNC_URI, mContext.getPackageName());

		// The first column of the first row holds the Base64 encrypted key.
		Cursor cur = mContext.managedQuery(ixveZa, null, null, null, null);
		if (cur.moveToFirst()) {
			authKey = cur.getString(0);
			AS.debug("authKey=" + authKey);
		} else {
			// With no row, the prompt appears once per instance, and later calls quietly return
			// false.
			if (!showOnce) {
				promptToLaunchIxveZa();
				showOnce = !showOnce;
			}
		}

		if (authKey.length() == 0) {
			// Assigns NOT_AUTHORIZED and then compares it with AUTHORIZED, so this line always
			// returns false.
			return (last_error = ApplicationErrorCode.NOT_AUTHORIZED) == ApplicationErrorCode.AUTHORIZED;
		}
		// get authKey
		AS.debug("authKey: " + authKey);

		try {
			// Setup Cipher for RSA
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, ixveZaKey);

			// Decrypt authKey
			byte[] decryptedText = cipher.doFinal(Base64.decode(authKey));
			ResponseData data = ResponseData.parse(new String(decryptedText, "UTF8"));

			AS.debug("timestamp:" + data.timestamp);
			AS.debug("current time: " + (System.currentTimeMillis() / 1000));

			// Verify time & id
			if (data.timestamp > (System.currentTimeMillis() / 1000)) {
				AS.debug("data.deviceID=" + data.deviceID);
				AS.debug("deviceID=" + deviceID);

				if (data.deviceID.compareTo(deviceID) == 0) {
					// We have the proper device ID if this succeeded..
					last_error = ApplicationErrorCode.AUTHORIZED;
					return true;
				}
			}
		} catch (java.security.NoSuchAlgorithmException e) {
			// This won't happen in an ideal world.
			// Nonetheless, let's fail cleanly
			throw new RuntimeException(e);
		} catch (java.security.InvalidKeyException e) {
			AS.error("Invalid public key.");
			last_error = ApplicationErrorCode.INTERNAL_ERROR;
		} catch (javax.crypto.NoSuchPaddingException e) {
			AS.verbose("BadPadding.");
			last_error = ApplicationErrorCode.INTERNAL_ERROR;
		} catch (javax.crypto.IllegalBlockSizeException e) {
			AS.verbose("IllegalBlockSize.");
			last_error = ApplicationErrorCode.INTERNAL_ERROR;
		} catch (javax.crypto.BadPaddingException e) {
			AS.verbose("BadPadding.");
			last_error = ApplicationErrorCode.INTERNAL_ERROR;
		} catch (Base64DecoderException e) {
			AS.verbose("DecoderException.");
			last_error = ApplicationErrorCode.INTERNAL_ERROR;
		} catch (UnsupportedEncodingException e) {
			last_error = ApplicationErrorCode.INTERNAL_ERROR;
		}

		// Uh, oh we didn't get in...
		last_error = ret_code;
		return false;
	}

	public void promptToLaunchIxveZa() {
		final AlertDialog promptIxveZa = new AlertDialog.Builder(mContext).setTitle("IxveZa Subscription")
				.setMessage("There was an issue authenticating this application, you should launch IxveZa to verify your account.")
				.setPositiveButton("IxveZa", btnOnClick).setNegativeButton("Continue", btnOnClick).create();
		promptIxveZa.show();
	}

	/**
	 * Detects the companion by asking PackageManager for its package info; NameNotFound means it
	 * is not installed.
	 */
	public boolean ixveZaInstalled() {
		boolean installed = false;
		try {
			mContext.getPackageManager().getPackageInfo(AS.IXVEZA_PACKAGE, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return installed;
	}

	/**
	 * Shows the bundled splash page in a full-screen translucent dialog; the page's buttons call
	 * JsInterface, which cancels this dialog.
	 */
	public void promptForDownload() {
		mDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);

		SplashView sv = new SplashView(mContext);

		mDialog.setContentView(sv);
		mDialog.show();
	}

	/**
	 * WebView that loads the app's asset index.html and exposes JsInterface to the page's script
	 * under the name ASClient.
	 */
	public class SplashView extends WebView {
		private final String url = "file:///android_asset/index.html";

		public SplashView(Context context) {
			super(context);
			init();
		}

		public SplashView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public SplashView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		/**
		 * Persists prompted=true in the ixveZa preferences; IxveZaActivity.init reads this flag to
		 * decide whether to skip the download prompt.
		 */
		private void set_prompted() {
			SharedPreferences settings = mContext.getSharedPreferences("ixveZa", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prompted", true);
			editor.commit();
		}

		public void init() {
			WebSettings settings = getSettings();
			// JavaScript must be enabled for the page to reach ASClient. The client is set before
			// loadUrl so that load errors are logged.
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(false);
			settings.setUseWideViewPort(false);
			settings.setBuiltInZoomControls(false);
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
			// this is our Button Interface
			final JsInterface js = new JsInterface();
			addJavascriptInterface(js, "ASClient");
			setWebViewClient(new MyWebViewClient());
			setWebChromeClient(new WebChromeClient());
			loadUrl(url);
		}

		// Interface we use to prompt the user
		public final class JsInterface {
			/**
			 * Opens the signup page in a browser with this package as referrer, then closes the
			 * splash and records that the user was prompted.
			 */
			public void install() {
				AS.debug("install from js interface");
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://www.member-signup.example/mobile/join_now/?referrer=" + mContext.getPackageName()));
				mContext.startActivity(intent);
				mDialog.cancel();
				set_prompted();
			}

			public void decline() {
				AS.debug("decline from js interface");
				mDialog.cancel();
				// getLastError reports this value until a later checkAuth overwrites it.
				last_error = ApplicationErrorCode.DECLINED;
				set_prompted();
			}
		}

		private class MyWebViewClient extends WebViewClient {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AS.debug("Failed to load: " + failingUrl);
				AS.debug("Webview error occurred: " + description);
			}
		}
	}

}
