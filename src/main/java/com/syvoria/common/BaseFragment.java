package com.syvoria.common;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's settings screens: an androidx Fragment that shows an android.preference
 * screen in a ListView, as the framework's PreferenceFragment does for framework fragments.
 * Preferences read and write the SharedPreferences that getPreferenceManager() names.
 */
public class BaseFragment extends Fragment {

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
        // a fragment shown again is created again: its screen is inflated anew, not added to
        preferenceScreen = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        // Only preferences added between onCreate and this point are shown, and a later add does
        // not rebind the list.
        if (preferenceScreen != null)
            preferenceScreen.bind(list);
        return list;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * Inflates the preference XML into this screen, adding to what an earlier call inflated.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Needs onCreate to have run first. Passing the current screen makes the XML add to it,
        // and null makes a new screen.
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
    }

    /** Same as addPreferencesFromResource. */
    public void setLayout(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }

    public Preference findPreference(CharSequence key) {
        // Returns null until a resource has been added, or when no preference has that key.
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }
}
