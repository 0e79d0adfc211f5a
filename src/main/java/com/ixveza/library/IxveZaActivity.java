/*
 * Gateway activity that runs before a client activity. init reads this activity's clientActivity
 * meta-data and the app's promptAlways flag, then either shows the download splash or marks the
 * user as prompted. onResume then reads this package's key from the companion's provider, starts
 * the client activity with the key in the ixveza_key extra, and finishes. The key is passed on
 * without being decrypted here; IxveZa.validate reads that same extra.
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
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class IxveZaActivity extends Activity {
	Dialog mDialog;
	/**
	 * Class name of the activity to launch, taken from this activity's clientActivity meta-data.
	 */
	private String activity = "";
	private boolean promptAlways = false;
	private boolean showOnce = false;
	/**
	 * Gates checkAuth in onResume. It becomes true when the companion is installed, when the user
	 * was prompted before and promptAlways is off, or when a splash button is pressed.
	 */
	private boolean prompted = false;
	final Handler handler = new Handler();

	/*
	 * this is how we handle a user's response to the launch-IxveZa prompt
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
				startActivity(intent);
			} else
				onResume();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();

		AS.debug("onResume");

		// Posted to the handler so the check runs on the main thread after onResume returns.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (prompted) {
					checkAuth();
				}
			}
		});
	}

	/**
	 * Launches the client by class name within this package, then finishes so Back does not return
	 * here.
	 */
	private void startClientActivity(String key) {
		AS.debug("startClientActivity");
		Intent intent = new Intent();
		intent.setClassName(this, activity);
		intent.putExtra("ixveza_key", key);
		startActivity(intent);

		finish();
	}

	private boolean init() {
		boolean z = true;
		try {
			ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			activity = String.valueOf(activityInfo.metaData.get("clientActivity"));

			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// Only meta-data whose text is "true", in any case, turns this on; a missing entry
			// becomes "null", which gives false.
			promptAlways = ai.metaData != null && Boolean.valueOf(String.valueOf(ai.metaData.get("promptAlways")));

		} catch (PackageManager.NameNotFoundException e) {
			AS.error("NameNotFound: " + e.toString());
			return false;
		} catch (IllegalArgumentException e) {
			AS.error("Argument Exception: " + e.toString());
			return false;
		}

		AS.debug("Ixveza Activity Init.");
		if (!ixveZaInstalled()) {
			boolean installPrompted = getSharedPreferences("ixveZa", Context.MODE_PRIVATE).getBoolean("prompted",
					false);
			// Example: with the companion absent, the preference set and promptAlways false,
			// prompted becomes true and no splash shows; with promptAlways true, the splash shows
			// on every launch.
			if ((installPrompted || prompted) && !promptAlways) {
				prompted = true;
			} else {
				AS.debug("IxvezaActivity: Prompting for Download");
				promptForDownload();
			}
		} else {
			prompted = true;
		}
		return z;
	}

	/**
	 * Check to see if user is authorized and hand the result to the client
	 * activity.
	 */
	private void checkAuth() {
		AS.debug("Auth Check");

		// check provider for authKey
		String authKey = "";

		AS.debug("package: " + getPackageName());
		Uri ixveZa = Uri.withAppendedPath(AS.SYNC_URI, getPackageName());
		Cursor cur = managedQuery(ixveZa, null, null, null, null);
		// A null cursor shows the download splash, and the code then falls through to start the
		// client with an empty key.
		if (cur == null) {
			promptForDownload();
		} else if (cur.moveToFirst()) {
			authKey = cur.getString(0);
		} else {
			// The first empty result shows the launch prompt and waits; once showOnce is set, an
			// empty result starts the client with an empty key.
			if (!showOnce) {
				promptToLaunchIxveZa();
				showOnce = !showOnce;
				return;
			}
		}

		// Put authKey in extras and start next activity.
		AS.debug("authKey=" + authKey);
		startClientActivity(authKey);
	}

	public void promptToLaunchIxveZa() {
		AlertDialog promptIxveZa = new AlertDialog.Builder(this).setTitle("IxveZa Subscription")
				.setMessage("There was an issue authenticating this application, you should launch IxveZa to verify your account.")
				.setPositiveButton("IxveZa", btnOnClick).setNegativeButton("Continue", btnOnClick).create();
		promptIxveZa.show();
	}

	public boolean ixveZaInstalled() {
		boolean installed = false;
		try {
			getPackageManager().getPackageInfo(AS.IXVEZA_PACKAGE, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	public void promptForDownload() {
		// Dismisses any earlier splash so only one is showing.
		if (mDialog != null)
			mDialog.dismiss();
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

		SplashView sv = new SplashView(this);

		mDialog.setContentView(sv);
		mDialog.show();
	}

	public class SplashView extends WebView {
		private final String url = "file:///android_asset/index.html";
		/**
		 * Only the one-argument constructor sets this, and set_prompted and install both use it.
		 */
		Context mContext = null;

		public SplashView(Context context) {
			super(context);
			mContext = context;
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

		private void set_prompted() {
			SharedPreferences settings = mContext.getSharedPreferences("ixveZa", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prompted", true);
			editor.commit();
			// Also sets the activity's prompted flag, so the next onResume runs checkAuth.
			prompted = true;
		}

		public void init() {
			WebSettings settings = getSettings();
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
			 * Leaves the splash open. Because prompted is set, returning from the browser resumes
			 * this activity into checkAuth.
			 */
			public void install() {
				AS.debug("install from js interface");
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://www.member-signup.example/mobile/join_now/?referrer=" + mContext.getPackageName()));
				mContext.startActivity(intent);

				set_prompted();
			}

			/**
			 * Closes the splash and goes straight to the client activity with an empty key.
			 */
			public void decline() {
				AS.debug("decline from js interface");
				set_prompted();
				mDialog.cancel();
				String authKey = "";
				startClientActivity(authKey);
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
