/*
 * Decides, from static MainScreen state and a random draw, whether to open a full-screen
 * promotional banner, and then draws that banner. maintainAds is the static entry point. It picks
 * a banner number and puts it as an int extra on an Intent aimed at this class, and onCreate reads
 * that number back to choose one of four layouts. Installed-package checks suppress banners for
 * apps already on the device. Click handlers either launch a store page through an ACTION_VIEW
 * intent or simply finish the activity. The only state kept across calls is the static firstTime
 * flag and the shared random source.
 */
package com.branetor.hdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityAds extends Activity
{
	/**
	 * Intent extra key that carries the banner number from maintainAds to onCreate; if the two
	 * sides used different keys, onCreate would read the default 0 every time.
	 */
	private final static String ACTIVITY_PARAMETER_BANNERID = "KACBI"; //KEY
	// 0 - Plus level with limited time offer
	// 1 - Branetor products
	// 2 - ABC
	
	private static boolean firstTime = true;
	
	/**
	 * Shared by every call to maintainAds and used only to draw r.
	 */
	private static final SecureRandom random = new SecureRandom();
	
	/**
	 * Returns true if either of two packages is installed. getInstallerPackageName throws
	 * IllegalArgumentException for a package that is not installed, so a miss on the first name
	 * falls through to the second, and only two misses give false. The returned installer name is
	 * ignored.
	 */
	private static final boolean isPixFixInstalled(Activity act)
	{
		try
		{
			act.getPackageManager().getInstallerPackageName("com.branetor.night");
		} catch (IllegalArgumentException e)
		{
			try
			{
				act.getPackageManager().getInstallerPackageName("com.branetor.night_plus");
			} catch (IllegalArgumentException e1)
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Opens the store listing for the second package probed above, with the URI form chosen by
	 * MainScreen.IsAmazon. If no activity can handle the intent, startActivity throws
	 * ActivityNotFoundException and a dialog with a do-nothing OK button is shown instead.
	 */
	private static void CallStoreForPixFix(Activity act)
	{		
		try
		{				
			Intent marketintent = new Intent(Intent.ACTION_VIEW);
			
			if(MainScreen.IsAmazon(act))
				marketintent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.branetor.night_plus"));
			else
				marketintent.setData(Uri.parse("market://details?id=com.branetor.night_plus"));			
			act.startActivity(marketintent);				
		} catch (ActivityNotFoundException e)
		{
			AlertDialog adNoMarket = new AlertDialog.Builder(act)
			.setTitle(R.string.no_marketpf_title)
			.setMessage(R.string.no_marketpf_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				// Nothing to do on OK, because an AlertDialog dismisses itself after a
				// positive-button click.
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			})
			.create();
			adNoMarket.show();
		}
	}
	
	/**
	 * Same two-step probe as isPixFixInstalled, using the two panorama package names.
	 */
	private static final boolean isHDPanoramaInstalled(Activity act)
	{
		try
		{
			act.getPackageManager().getInstallerPackageName("com.branetor.panorama.smoothpanorama_free");
		} catch (IllegalArgumentException e)
		{
			try
			{
				act.getPackageManager().getInstallerPackageName("com.branetor.panorama.smoothpanorama");
			} catch (IllegalArgumentException e1)
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Links only to the _free package, with the same store choice and fallback dialog as
	 * CallStoreForPixFix.
	 */
	private static void CallStoreForHDPanorama(Activity act)
	{		
		try
		{				
			Intent marketintent = new Intent(Intent.ACTION_VIEW);
			
			if(MainScreen.IsAmazon(act))
				marketintent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.branetor.panorama.smoothpanorama_free"));
			else
				marketintent.setData(Uri.parse("market://details?id=com.branetor.panorama.smoothpanorama_free"));			
			act.startActivity(marketintent);				
		} catch (ActivityNotFoundException e)
		{
			AlertDialog adNoMarket = new AlertDialog.Builder(act)
			.setTitle(R.string.no_marketpf_title)
			.setMessage(R.string.no_marketpf_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			})
			.create();
			adNoMarket.show();
		}
	}

	/**
	 * Only com.branetor.opencam is checked here. The unlocked package is checked separately
	 * below.
	 */
	public static final boolean isABCInstalled(Activity act)
	{
		// Starts true and is cleared only when the lookup throws, which means the package is
		// absent.
		boolean BranetorCameraInstalled = true;
		try
		{
			act.getPackageManager().getInstallerPackageName("com.branetor.opencam");
		} catch (IllegalArgumentException e)
		{
			BranetorCameraInstalled = false;
		}
		return BranetorCameraInstalled;
	}

	/**
	 * maintainAds treats either this package or the one in isABCInstalled as enough to skip every
	 * banner.
	 */
	public static final boolean isABCUnlockedInstalled(Activity act)
	{
		boolean BranetorCameraInstalled = true;
		try
		{
			act.getPackageManager().getInstallerPackageName("com.branetor.opencam_plus");
		} catch (IllegalArgumentException e)
		{
			BranetorCameraInstalled = false;
		}
		return BranetorCameraInstalled;
	}

	/**
	 * Unlike the other store launchers, this one uses a market: URI regardless of
	 * MainScreen.IsAmazon, and its fallback dialog uses the no_market strings.
	 */
	public static void CallStoreForABC(Activity act)
	{
		try
		{
			Intent marketintent = new Intent(Intent.ACTION_VIEW);
			marketintent.setData(Uri.parse("market://details?id=com.branetor.opencam"));
			act.startActivity(marketintent);
		} catch (ActivityNotFoundException e)
		{
			AlertDialog adNoMarket = new AlertDialog.Builder(act)
			.setTitle(R.string.no_market_title)
			.setMessage(R.string.no_market_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			})
			.create();
			adNoMarket.show();
		}
	}
	
	public static final void maintainAds(Activity activity)
	{
		// No banner is shown when MainScreen.ShowAd is false or either ABC package is installed.
		if (MainScreen.ShowAd && !(isABCInstalled(activity) || isABCUnlockedInstalled(activity)))
		{
			int r = random.nextInt(1000);
			// The first call in the process draws from 0..299 instead of 0..999, so it always
			// lands inside the first threshold below; firstTime is static, so it resets only when
			// the class is loaded again.
			if (firstTime)
			{
				r = random.nextInt(300);
				firstTime = false;
			}
			
			// On ICE_CREAM_SANDWICH and newer, banner 2 is the only choice: r <= 300 passes for
			// 301 of the 1000 values, about 30%, and for every first-call draw.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if (r <= 300)
				{
					Intent i = new Intent(activity, ActivityAds.class);
					i.putExtra(ACTIVITY_PARAMETER_BANNERID, 2);
					activity.startActivity(i);
				}
			}
			else
			{
				// On older releases, r from 0 to 400 gives banner 0 (401 of 1000 values). r from
				// 401 to 600 gives banner 1 unless both the PixFix and the HDPanorama checks
				// report installed. Higher values show nothing. A first-call r is below 300, so it
				// gets banner 0.
				if (r <= 400)
				{
					Intent i = new Intent(activity, ActivityAds.class);
					i.putExtra(ACTIVITY_PARAMETER_BANNERID, 0);
					activity.startActivity(i);
				}
				else if (r <= 600 && !(isPixFixInstalled(activity) && isHDPanoramaInstalled(activity)))
				{
					Intent i = new Intent(activity, ActivityAds.class);
					i.putExtra(ACTIVITY_PARAMETER_BANNERID, 1);
					activity.startActivity(i);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A missing key yields 0, and any value other than 1 or 2 also falls to the default
		// branch.
		int bannerID = getIntent().getExtras().getInt(ACTIVITY_PARAMETER_BANNERID, 0);
		
		switch (bannerID)
		{
			case 1:
			{
				showBannerBranetorProducts();
				break;
			}
			case 2:
			{
				showBannerABC();
				break;
			}
			default:
			{
				// Banner 0 picks its layout by comparing the current time with a fixed expiry
				// calendar: after it, the regular Plus banner; on or before it, the limited-time
				// variant.
				Calendar cal = new GregorianCalendar();
				Calendar exp = new GregorianCalendar(2013, 4, 11);
				
				if (cal.after(exp))
					showBannerPlus();
				else
					showBannerPlusLimitedTime();
				
				break;
			}
		}
	}
	
	private void showBannerPlusLimitedTime()
	{
		setContentView(R.layout.ads_plus_limited);

		// This layout wires only a buy button, which opens the store through MainScreen.CallStore.
		View buttonBuy = findViewById(R.id.banner_limitedupgrade_buttonbuy);
		buttonBuy.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MainScreen.CallStore(ActivityAds.this);
				
				// finish() runs right after the store activity is requested, so leaving the store
				// does not return to this banner.
				finish();
			}
		});
	}
	
	private void showBannerPlus()
	{
		setContentView(R.layout.ads_plus);

		View buttonBuy = findViewById(R.id.processing_banner1_buttonbuy);
		buttonBuy.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MainScreen.CallStore(ActivityAds.this);
				
				finish();
			}
		});

		// When the condition fails, the ad-free button is hidden with GONE, so it takes no space
		// in the layout.
		if (MainScreen.canDisableBanner && !MainScreen.IsAmazon(ActivityAds.this))//for amazon disable banner feature disabled
		{
			View previewSaveAdFree = findViewById(R.id.processing_banner1_buttonadfree);
			previewSaveAdFree.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Only sets a static flag in MainScreen before closing; nothing in this class
					// reads it.
					MainScreen.wantDisableBanner = true;
					finish();
				}
			});
		} else
		{
			View previewSaveAdFree = findViewById(R.id.processing_banner1_buttonadfree);
			previewSaveAdFree.setVisibility(View.GONE);
		}
		View buttonSkip = findViewById(R.id.processing_banner1_buttonskip);
		buttonSkip.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// The banner container is made visible only after every button on it has its handler.
		View layoutBannerPlus = findViewById(R.id.linearLayoutBannerPlus);
		layoutBannerPlus.setVisibility(View.VISIBLE);
	}
	
	private void showBannerBranetorProducts()
	{
		setContentView(R.layout.ads_branetor);

		// Each of the two images opens a different store listing and then closes the banner.
		View vpf_banner_pic = findViewById(R.id.pf_banner_pic);
		vpf_banner_pic.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CallStoreForPixFix(ActivityAds.this);
				
				finish();
			}
		});

		View vhdpanorama_banner_pic = findViewById(R.id.hdpanorama_banner_pic);
		vhdpanorama_banner_pic.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CallStoreForHDPanorama(ActivityAds.this);

				finish();
			}
		});

		View buttonSkip = findViewById(R.id.processing_bannerBranetorProducts_buttonskip);
		buttonSkip.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		View linearLayoutBannerBranetorProducts = findViewById(R.id.linearLayoutBannerBranetorProducts);
		linearLayoutBannerBranetorProducts.setVisibility(View.VISIBLE);
	}
	
	private void showBannerABC()
	{
		setContentView(R.layout.ads_abc);

		// Both the image and the download button open the same listing through CallStoreForABC.
		View vabc_banner_pic = findViewById(R.id.abc_banner_pic);
		vabc_banner_pic.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CallStoreForABC(ActivityAds.this);
				finish();
			}
		});

		View buttonSkip = findViewById(R.id.processing_bannerABC_buttonskip);
		buttonSkip.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		View buttonDL = findViewById(R.id.processing_bannerABC_buttondownload);
		buttonDL.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CallStoreForABC(ActivityAds.this);
				finish();
			}
		});

		View layoutBannerABC = findViewById(R.id.linearLayoutBannerABC);
		layoutBannerABC.setVisibility(View.VISIBLE);
	}
}
