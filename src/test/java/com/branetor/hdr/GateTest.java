/*
 * Covers the licence gate that the launcher opens in front of MainScreen. Launching shows a splash
 * dialog. Declining forwards to a locked MainScreen with ads and an empty key, and later launches
 * then pass straight through. Installing opens the sign-up page and stores a "prompted" flag. When
 * the manager package and its content provider are present, an alert asks instead: its negative
 * button continues locked, while its positive button starts the manager's activity and leaves the
 * gate open until the user comes back. A key extra that cannot be decrypted leaves MainScreen
 * locked.
 */
package com.branetor.hdr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ixveza.IxveZaProvider;
import com.ixveza.library.IxveZaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The licence gate in front of the camera screen, and the licence check. */
@RunWith(RobolectricTestRunner.class)
public class GateTest extends App
{
	@Test
	public void launcherShowsTheDownloadSplash()
	{
		Activity gate = launch().get();
		assertTrue(gate instanceof IxveZaActivity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(splash());

		// an application that declares no meta-data of its own
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = null;
		// The splash must still appear when the package's metaData bundle is null.
		launch();
		assertNotNull(splash());
	}

	@Test
	public void declineOpensTheLockedCameraScreenAndIsRemembered()
	{
		Activity gate = launch().get();
		splash().decline();
		assertTrue(gate.isFinishing());
		Intent client = shadowOf(gate).peekNextStartedActivity();
		// Declining passes an empty key extra, and the camera screen then stays locked and shows
		// ads.
		assertEquals("", client.getStringExtra("ixveza_key"));
		next(gate, MainScreen.class);
		assertFalse(MainScreen.isUnlocked);
		assertTrue(MainScreen.ShowAd);

		// The decline is remembered, so a second launch finishes at once and forwards to
		// MainScreen without showing the splash.
		Activity second = launch().get();
		assertTrue(second.isFinishing());
		next(second, MainScreen.class);
	}

	@Test
	public void installOpensTheSignUpPage()
	{
		// Lets the intent for the sign-up URL start even though no activity on the host can
		// resolve it.
		shadowOf(app()).checkActivities(false);
		Activity gate = launch().get();
		splash().install();
		assertTrue(shadowOf(gate).getNextStartedActivity().getDataString().startsWith("http://www.member-signup.example/"));
		// The "prompted" flag lives in the "ixveZa" private preferences file.
		assertTrue(app().getSharedPreferences("ixveZa", Context.MODE_PRIVATE).getBoolean("prompted", false));
	}

	@Test
	public void managerWithoutLicencePromptsThenContinues()
	{
		// Installing a package under the manager's name and registering its provider under that
		// authority makes the gate ask with an alert instead of the splash.
		PackageInfo manager = new PackageInfo();
		manager.packageName = "com.ixveza";
		shadowOf(app().getPackageManager()).installPackage(manager);
		Robolectric.setupContentProvider(IxveZaProvider.class, "com.ixveza.IxveZaProvider");

		Activity gate = launch().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("IxveZa Subscription", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		next(gate, MainScreen.class);
		assertFalse(MainScreen.isUnlocked);

		// the manager is launched, and the gate asks again when the user comes back from it
		shadowOf(app()).checkActivities(false);
		// Relaunching asks again. The positive button starts ManagerActivity while the gate stays
		// open, and only after returnTo does the gate forward to MainScreen.
		ActivityController<? extends Activity> again = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(again.get().isFinishing());
		assertEquals("com.ixveza.ManagerActivity", shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
		next(returnTo(again), MainScreen.class);
	}

	@Test
	public void aKeyThatDoesNotDecryptIsRefused()
	{
		// The key extra is an arbitrary string that does not decrypt to a licence, so the screen
		// must fall back to the locked, ad-showing state.
		Intent intent = new Intent(app(), MainScreen.class).putExtra("ixveza_key", "bm90IGEgbGljZW5jZQ==");
		start(intent);
		assertFalse(MainScreen.isUnlocked);
		assertTrue(MainScreen.ShowAd);
	}
}
