/*
 * Builds the advanced settings screen and keeps it in step with MainScreen. onCreate seeds the
 * capture and noise choices from MainScreen, opens FolderPicker when save location value 2 is
 * chosen, hides the luma item when that feature is unavailable, and enables the shutter and geotag
 * items on unlocked builds. onResume reloads the save location from the default shared preferences
 * each time the screen comes back to the front.
 */
package com.branetor.hdr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class PreferencesAdvanced extends PreferenceActivity {
	public static final String SavePathPref = "savePathPref";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_advanced);

		ListPreference capturePref = (ListPreference) findPreference("capturePref");

		// Values are pushed from MainScreen each time the screen is created, replacing whatever
		// the list held.
		capturePref.setValue(MainScreen.CapturePreference);

		ListPreference noisePref = (ListPreference) findPreference("noisePref");

		noisePref.setValue(MainScreen.NoisePreference);

		ListPreference savePath = (ListPreference) findPreference("saveToPref");
		savePath
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// If the new value does not parse, v stays -1 and the picker is not
						// opened. If only the old value fails, the picker receives 0.
						int v = -1;
						int v_old = 0;
						try {
							v = Integer.parseInt(newValue.toString());
							v_old = Integer.parseInt(((ListPreference)preference).getValue());
						} catch (NumberFormatException nfe) {
						}
						if (v == 2) {
							Intent intent = new Intent(PreferencesAdvanced.this, FolderPicker.class);
							// The previous choice travels under SavePathPref, and the new value is
							// still accepted because true is returned.
							intent.putExtra(SavePathPref, v_old);
							startActivity(intent);
						}
						
						return true;
					}
				});
		if (!MainScreen.LumaAdaptationAvailable)
		{
			CheckBoxPreference lumaPref = (CheckBoxPreference) findPreference("lumaPref");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("device");
			mCategory.removePreference(lumaPref);
		}

		Preference aboutPref = findPreference("aboutPref");
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Toast.makeText(PreferencesAdvanced.this.getBaseContext(),
						R.string.about_msg, Toast.LENGTH_LONG).show();

				return true;
			}
		});

		if (MainScreen.isUnlocked) {
			Preference shutterSound = findPreference("shutterPref");
			shutterSound.setEnabled(true);

			Preference geotag = findPreference("geotaggingPref");
			geotag.setEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListPreference savePath = (ListPreference) findPreference("saveToPref");
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Falls back to "0" when nothing is stored under saveToPref.
		String path = sp.getString("saveToPref", "0");
		
		savePath.setValue(path);
	}
}
