/*
 * Checks the free build's banners and the upgrade setting against the store links. Banners are
 * started directly, with the KACBI extra choosing which layout shows. A store link is checked
 * through the no-market dialog while nothing can open it, and through the next started activity's
 * URL once a fake store is registered. Setting the installer to the Amazon store switches the link
 * from the market scheme to the Amazon web address.
 */
package com.branetor.hdr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The banners of the free build and the store links. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest extends App
{
	/** The banner that maintainAds starts. */
	private static ActivityAds banner(int id)
	{
		// Starts the banner directly, with the id under the KACBI extra.
		return (ActivityAds) start(new Intent(app(), ActivityAds.class).putExtra("KACBI", id)).get();
	}

	private static void assertNoMarketDialog(Activity screen)
	{
		// The dialog is recognised by its title.
		assertEquals(screen.getString(R.string.no_market_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void withoutAStoreTheDownloadButtonTellsThereIsNone()
	{
		ActivityAds abc = banner(2);
		abc.findViewById(R.id.processing_bannerABC_buttondownload).performClick();
		assertNoMarketDialog(abc);
		// The banner closes even when the store could not be opened.
		assertTrue(abc.isFinishing());

		ActivityAds skipped = banner(2);
		skipped.findViewById(R.id.processing_bannerABC_buttonskip).performClick();
		assertTrue(skipped.isFinishing());
		// Skip closes the banner and starts nothing.
		assertNull(shadowOf(skipped).getNextStartedActivity());
	}

	@Test
	public void theBannerIdChoosesTheBanner()
	{
		assertEquals(View.VISIBLE, banner(0).findViewById(R.id.linearLayoutBannerPlus).getVisibility());
		assertEquals(View.VISIBLE, banner(1).findViewById(R.id.linearLayoutBannerBranetorProducts).getVisibility());
		assertEquals(View.VISIBLE, banner(2).findViewById(R.id.linearLayoutBannerABC).getVisibility());

		// Set only around the banner's creation; the button is still visible afterwards.
		MainScreen.canDisableBanner = true; // not an Amazon build
		ActivityAds plus = banner(0);
		MainScreen.canDisableBanner = false;
		View adFree = plus.findViewById(R.id.processing_banner1_buttonadfree);
		assertEquals(View.VISIBLE, adFree.getVisibility());
		adFree.performClick();
		// Ad-free sets wantDisableBanner and closes the banner; the flag is reset here because
		// App.reset does not clear it.
		assertTrue(MainScreen.wantDisableBanner && plus.isFinishing());
		MainScreen.wantDisableBanner = false;
	}

	@Test
	public void upgradeOpensThePlusStorePageOrTellsThereIsNoStore()
	{
		Preferences settings = (Preferences) start(new Intent(app(), Preferences.class)).get();
		tap(settings, "upgradePref");
		assertNoMarketDialog(settings);
		// Upgrade also closes the settings screen after showing the dialog.
		assertTrue(settings.isFinishing());

		ShadowPackageManager packages = shadowOf(app().getPackageManager());
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
		// Registers a fake store that accepts view intents for the market and http schemes, so the
		// store links resolve.
		packages.addActivityIfNotPresent(store);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("market");
		links.addDataScheme("http");
		packages.addIntentFilterForActivity(store, links);

		ActivityAds plus = banner(0);
		plus.findViewById(R.id.processing_banner1_buttonbuy).performClick();
		assertEquals("market://details?id=com.branetor.hdr_plus", shadowOf(plus).getNextStartedActivity().getDataString());
		ActivityAds abc = banner(2);
		abc.findViewById(R.id.abc_banner_pic).performClick();
		assertEquals("market://details?id=com.branetor.opencam", shadowOf(abc).getNextStartedActivity().getDataString());

		// Marks the app as installed by the Amazon store, so IsAmazon is true.
		app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.amazon.venezia");
		ActivityAds amazon = banner(0);
		amazon.findViewById(R.id.processing_banner1_buttonbuy).performClick();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.branetor.hdr_plus", shadowOf(amazon).getNextStartedActivity().getDataString());
	}
}
