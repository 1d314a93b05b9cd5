/*
 * Shows an editable preference screen for a vigil name and phone number, stored in one shared
 * preferences file per device. onCreate binds the preference manager to that file before loading
 * the screen. onResume and onPause attach and detach the change listener, and every change, as
 * well as every start, refreshes the two summaries from the stored values.
 */
package com.syvoria.unica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvoria.common.BaseFragment;
import com.syvoria.mytertrais.R;

public class EditVigilPrefFragment extends BaseFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;

	/**
	 * Each summary shows the stored value, or the string resource when the key has no value yet; a
	 * preference that is missing from the screen is skipped.
	 */
	private void updateSummaries() {

		Preference pref = findPreference("vigil_name");

		if (pref != null) {
			pref.setSummary(prefs.getString("vigil_name",
					getString(R.string.sumButtonName)));
		}

		pref = findPreference("vigil_phone");

		if (pref != null) {
			pref.setSummary(prefs.getString("vigil_phone",
					getString(R.string.sumPhoneNumber)));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Gives one file per device: for example, deviceIndex 2 gives "device_data_2". The name
		// and mode are set before the preferences load, so the screen reads and writes that file.
		String prefMgrName = "device_data_" + AppState.deviceIndex;
		PreferenceManager prefMgr = getPreferenceManager();
		prefMgr.setSharedPreferencesName(prefMgrName);
		prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.layout.fragment_edit_vigil_pref);

		prefs = prefMgr.getSharedPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) {
			v.setBackgroundResource(R.drawable.back_shape);
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so changes are heard only while the fragment
		// is resumed.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.currentPage = Screen.EDIT_VIGIL;
		// Se state di preferenze cambia, allinea summary.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Callback se variano preferenze.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		updateSummaries();
	}

	/**
	 * Callback: fragment rivelato al pubblico.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateSummaries();
	}
}
