package ru.BririVan.NovaTester;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences screen; its keys are the ones readPreferences reads from the default
 * SharedPreferences.
 */
public class MyPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
	}
}
