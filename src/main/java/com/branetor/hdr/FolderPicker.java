/*
 * Shows one folder at a time as a list. show fills names with the folder's visible subfolders,
 * sorted, and puts an up entry at position 0 whenever the folder is not the storage root.
 * onListItemClick uses the same position rule to choose between going up and going down. current
 * is the state shared by the list and the Use button, so the folder on screen when the button is
 * tapped is the one that is stored.
 */
package com.branetor.hdr;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user browse the folders of external storage and choose the one photos are saved to.
 * Choosing stores savePathPref and saveToPref "2"; Back puts saveToPref back to the value passed
 * in the savePathPref extra.
 */
public class FolderPicker extends ListActivity implements View.OnClickListener
{
	/**
	 * The browsing top; it gets no up entry, so the user cannot climb above it.
	 */
	private File root;
	private File current;
	/**
	 * Backs the adapter and is indexed by list position in onListItemClick, so its order must
	 * match the rows shown.
	 */
	private final ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderpicker);
		findViewById(R.id.folderpicker_use).setOnClickListener(this);
		root = Environment.getExternalStorageDirectory();
		show(root);
	}

	private void show(File dir)
	{
		current = dir;
		((TextView) findViewById(R.id.folderpicker_path)).setText(dir.getAbsolutePath());
		names.clear();
		if (!dir.equals(root))
			names.add(getString(R.string.folder_up));
		File[] files = dir.listFiles();
		// listFiles gives null when the folder cannot be listed; the list then holds only the up
		// entry, or nothing at the root.
		if (files != null)
		{
			// File sorts by path name, so subfolders appear in name order.
			Arrays.sort(files);
			for (File f : files)
				if (f.isDirectory() && !f.isHidden())
					names.add(f.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Position 0 means up only below the root; at the root, row 0 is the first subfolder.
		if (position == 0 && !current.equals(root))
			show(current.getParentFile());
		else
			show(new File(current, names.get(position)));
	}

	public void onClick(View v)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(Preferences.SavePathPref, current.getAbsolutePath())
				.putString("saveToPref", "2").commit();
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Stores the int extra read under PreferencesAdvanced.SavePathPref as a string, or "0"
		// when the extra is absent.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("saveToPref", String.valueOf(getIntent().getIntExtra(PreferencesAdvanced.SavePathPref, 0))).commit();
		super.onBackPressed();
	}
}
