/*
 * Builds the main settings screen from an XML resource, then fills or prunes its items from static
 * MainScreen state. Resolution choices come from parallel name, index and megapixel lists, and
 * picking one above a memory-based limit sets MainScreen.userInsists. Camera choices come from the
 * device camera list, and picking a different camera closes the screen. The upgrade, flash and
 * advanced items are enabled, trimmed or linked according to MainScreen.isUnlocked and flash
 * support.
 */
package com.branetor.hdr;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import java.util.LinkedList;

public class Preferences extends PreferenceActivity {
	public static final String SavePathPref = "savePathPref";

	private CharSequence[] entries; 
	private CharSequence[] entryValues;
	
	/**
	 * Megapixel limit compared with ResolutionsMPixList entries; it is computed once per onCreate.
	 */
	private long maxMpix;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		
		// Maximum Java heap, minus native heap in use, minus a 1000000 margin, divided by 3. For
		// example, maxMemory 64000000 with 12000000 native bytes gives
		// (64000000-12000000-1000000)/3 = 17000000.
		maxMpix = (long)((Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize() - 1000000) / 3);
		
		if(MainScreen.ResolutionsIdxesList != null)
		{
			// Names and index strings are parallel lists: entry i shows name i and stores index i.
			entries = MainScreen.ResolutionsNamesList.toArray(new CharSequence[MainScreen.ResolutionsNamesList.size()]);
			entryValues = MainScreen.ResolutionsIdxesList.toArray(new CharSequence[MainScreen.ResolutionsIdxesList.size()]);
				
			ListPreference lp = (ListPreference) findPreference("imageSizePref");
			lp.setEntries(entries);
			lp.setEntryValues(entryValues);
				
			// Linear search for the entry whose index equals MainScreen.CapIdx; if none matches,
			// idx ends at the list size and the list keeps its stored value.
			int idx = 0;
			while(idx < MainScreen.ResolutionsIdxesList.size())
				if(Integer.parseInt(MainScreen.ResolutionsIdxesList.get(idx)) == MainScreen.CapIdx)
					break;
				else
					idx++;
			
			if (idx < MainScreen.ResolutionsIdxesList.size())
				lp.setValueIndex(idx);
			
			
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Maps the chosen index string back to its list position and checks that
					// position's megapixel count. Returning true lets the change be saved in every
					// case; the flag only records that an oversized size was picked.
					int value = Integer.parseInt(newValue.toString());
					int idx = 0;
					while(idx < MainScreen.ResolutionsMPixList.size())
						if(Integer.parseInt(MainScreen.ResolutionsIdxesList.get(idx)) == value)
							break;
						else
							idx++;
					
					if (idx < MainScreen.ResolutionsMPixList.size() && MainScreen.ResolutionsMPixList.get(idx) > maxMpix)
						MainScreen.userInsists = true;
					
					return true;
				}
			});
		}	
			
			
		ListPreference camLP = (ListPreference) findPreference("cameraIdxPref");

		// The camera list needs the GINGERBREAD camera APIs and at least one camera; otherwise the
		// item is removed from main_settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() >= 1)
		{
			LinkedList<String> cameras = new LinkedList<String>();
			LinkedList<String> camerasIdx = new LinkedList<String>();

			int front_count = 0;
			int back_count = 0;
	
			int cameraCount = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int camIdx = 0; camIdx < cameraCount; camIdx++)
			{
				Camera.getCameraInfo(camIdx, cameraInfo);
				
				String cameraTitle;
				
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					front_count++;
					// Titles are numbered per facing: the first back camera gets the plain label,
					// and the second gets "2" appended.
					cameraTitle = getResources().getString(R.string.camera_frontfacing) + (front_count > 1 ? String.valueOf(front_count) : "");
				}
				else
				{
					back_count++;
					cameraTitle = getResources().getString(R.string.camera_backfacing) + (back_count > 1 ? String.valueOf(back_count) : "");
				}
	
				// Each stored value is the hardware camera index as a string.
				camerasIdx.add(String.valueOf(camIdx));
				cameras.add(cameraTitle);
			}

			camLP.setEntries(cameras.toArray(new CharSequence[cameras.size()]));
			camLP.setEntryValues(camerasIdx.toArray(new CharSequence[camerasIdx.size()]));

			camLP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					int value = Integer.parseInt(newValue.toString());
					// MainScreen.CameraIndex holds the current camera as a string. A different
					// choice closes the screen, and the new value is still saved because true is
					// returned.
					int currentValue = Integer.parseInt(MainScreen.CameraIndex);
					
					if (value != currentValue)
					{
						finish();
					}
					return true;
				}
			});
				
		}
		else
		{
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("main_settings");
			mCategory.removePreference(camLP);
		}
		
		Preference upgradePref = findPreference("upgradePref");
		// Unlocked builds grey out the upgrade item, but its click handler is attached either way.
		if (MainScreen.isUnlocked)
		{
			upgradePref.setEnabled(false);
		}
		upgradePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						MainScreen.CallStore(Preferences.this);
						Preferences.this.finish();
						return true;
					}
				});

		// Flash choices are enabled only on unlocked builds. Entry 0 is kept whenever the item
		// stays. Entry 1 is dropped without auto and entry 2 is dropped without on, and with
		// neither the whole item is removed.
		if (MainScreen.isUnlocked) {
			ListPreference flashPreference = (ListPreference) findPreference("flashPref");
			flashPreference.setEnabled(true);
			if(!MainScreen.FlashAvailableAuto && !MainScreen.FlashAvailableOn)
			{
				PreferenceCategory mCategory = (PreferenceCategory) findPreference("main_settings");
				mCategory.removePreference(flashPreference);
			}
			else if (!MainScreen.FlashAvailableAuto)
			{
				flashPreference.setEntries(new CharSequence[] {flashPreference.getEntries()[0], flashPreference.getEntries()[2]});
				flashPreference.setEntryValues(new CharSequence[] {flashPreference.getEntryValues()[0], flashPreference.getEntryValues()[2]});
			}
			else if (!MainScreen.FlashAvailableOn)
			{
				flashPreference.setEntries(new CharSequence[] {flashPreference.getEntries()[0], flashPreference.getEntries()[1]});
				flashPreference.setEntryValues(new CharSequence[] {flashPreference.getEntryValues()[0], flashPreference.getEntryValues()[1]});
			}
		}

		Preference advancedPref = findPreference("advancedPref");
		advancedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Preferences.this, PreferencesAdvanced.class));
				return true;
			}
		});
	}
}
