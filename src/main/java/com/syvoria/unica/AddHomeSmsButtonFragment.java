/*
 * Edits the name, type and areas of the home SMS button kept in AppState.homeSmsButton through a
 * preference screen. onCreate loads the preferences from that object, or blanks them when
 * AppState.selectedItem is -1, and drops the areas entry for the "One" model. While the fragment
 * is resumed, each shared-preference change is copied back into AppState.homeSmsButton and the
 * summaries are redrawn. Listening starts in onResume and stops in onPause.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvoria.common.BaseFragment;
import com.syvoria.mytertrais.R;

import java.util.HashSet;

public class AddHomeSmsButtonFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private EditTextPreference namePreference;
    private ListPreference typePreference;
    private MultiSelectListPreference areasPreference;

    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods.
     */
    private FragmentInteractionListener listener;

    public interface FragmentInteractionListener {

    }

    /**
     * Summaries come from AppState.homeSmsButton rather than from the preferences, so they show
     * what has been copied into that object.
     */
    private void updateSummaries() {

        if (AppState.homeSmsButton.buttonName.length() > 0) {
            namePreference.setSummary(AppState.homeSmsButton.buttonName);
        } else {
            namePreference.setSummary(getString(R.string.sumButtonName));
        }

        if (AppState.homeSmsButton.buttonType.length() > 0) {
            // getEntry gives the display label of the chosen type value instead of the stored
            // value.
            typePreference.setSummary(typePreference.getEntry());
        } else {
            typePreference.setSummary(getString(R.string.sumHomeSmsButtonType));
        }

        if (AppState.homeSmsButton.buttonAreas.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for( CharSequence a : AppState.homeSmsButton.buttonAreas) {
                // Each area must be integer text: "03" prints as 3, and non-numeric text throws
                // NumberFormatException. Order follows the set's iteration.
                sb.append(Integer.parseInt(a.toString()));
                sb.append(", ");
            }
            // Trims the trailing ", ", for example turning "1, 3, " into "1, 3". size() > 0
            // guarantees at least one append, so the length is never cut below zero.
            sb.setLength(sb.length() - 2);
            areasPreference.setSummary(sb.toString());
        } else {
            areasPreference.setSummary(getString(R.string.textSelectArea));
        }
    }

    /**
     * Always reports the data as valid.
     */
    public boolean isDataValid() {
        return true;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an Activity context is cast, so any other Context leaves listener null.
        if (activity instanceof Activity){
            Activity a = (Activity) activity;
            try {
                listener = (FragmentInteractionListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before the findPreference lookups below can find them.
        addPreferencesFromResource(R.layout.fragment_add_home_sms_button);

        namePreference = (EditTextPreference)
            findPreference(getString(R.string.keyHomeSmsButtonName));
        typePreference = (ListPreference)
            findPreference(getString(R.string.keyHomeSmsButtonType));
        areasPreference = (MultiSelectListPreference)
            findPreference(getString(R.string.keyHomeSmsButtonAreas));

        // Removing areas setting for the "One" model
        if (AppState.model != null && AppState.model.equals("One")) {
            PreferenceScreen preferenceScreen =
                (PreferenceScreen) findPreference("screen_add_button_home_sms");
            // areasPreference is still kept and still gets summaries after it is removed from the
            // screen.
            preferenceScreen.removePreference(areasPreference);
        }

        // These setters run before onResume registers the change listener, so the values written
        // here do not call back into onSharedPreferenceChanged.
        if (AppState.selectedItem != -1) {
            namePreference.setText(AppState.homeSmsButton.buttonName);
            typePreference.setValue(AppState.homeSmsButton.buttonType);
            areasPreference.setValues(AppState.homeSmsButton.buttonAreas);
        } else {
            namePreference.setText("");
            typePreference.setValue("");
            areasPreference.setValues(new HashSet<>());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // super may return no view, so the background is set only when one exists.
        if (view != null) {
            view.setBackgroundResource(R.drawable.back_shape);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no changes are copied into AppState while
        // paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.ADD_HOME_SMS_BUTTON;
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The three checks are independent, and a change to any other key still redraws the
        // summaries.
        if (key.equals(getString(R.string.keyHomeSmsButtonName))) {
            AppState.homeSmsButton.buttonName = sp.getString(key, "");
        }

        if (key.equals(getString(R.string.keyHomeSmsButtonType))) {
            AppState.homeSmsButton.buttonType = sp.getString(key, "");
        }

        if (key.equals(getString(R.string.keyHomeSmsButtonAreas))) {
            // The returned set is stored directly as buttonAreas.
            AppState.homeSmsButton.buttonAreas = sp.getStringSet(key, new HashSet<String>());
        }

        updateSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Draws the summaries once before onResume starts listening for changes.
        updateSummaries();
    }

}
