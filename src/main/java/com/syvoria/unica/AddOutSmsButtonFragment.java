/*
 * Edits the name, type and phone-number set of one outgoing-SMS button on a preference screen, and
 * keeps AppState.outSmsButton as the working copy. onCreate loads the preferences from that shared
 * object, or blanks them for a new button. onSharedPreferenceChanged copies each edit back into
 * the object, and updateSummaries rebuilds every summary from it. The change listener is
 * registered only between onResume and onPause, so values written during onCreate are not echoed
 * back. The number list is added to or removed from the screen depending on the selected type.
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

public class AddOutSmsButtonFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private EditTextPreference namePref;
    private ListPreference typePref;
    private MultiSelectListPreference numbersPref;
    private OutSmsButtonListener listener;

    /**
     * Reads AppState.outSmsButton rather than the preferences, so it must run after the shared
     * object is updated; an empty field falls back to its hint string.
     */
    private void updateSummaries() {
        if (AppState.outSmsButton.name.length() > 0)
            namePref.setSummary(AppState.outSmsButton.name);
        else
            namePref.setSummary(getString(R.string.sumButtonName));

        // For a set type, the summary is the list's display label for the current value rather
        // than the raw type string.
        if (AppState.outSmsButton.type.length() > 0)
            typePref.setSummary(typePref.getEntry());
        else
            typePref.setSummary(getString(R.string.sumHomeSmsButtonType));

        if (AppState.outSmsButton.phoneNumbers.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();

            for (CharSequence number : AppState.outSmsButton.phoneNumbers) {
                // Each number goes through Integer.parseInt before it is appended; with numbers
                // "2" and "5" the builder holds "2, 5, " in set iteration order.
                stringBuilder.append(Integer.parseInt(number.toString())).append(", ");
            }
            // Cuts the final ", " so "2, 5, " becomes "2, 5"; this is valid because the branch
            // runs only when the set has at least one number.
            stringBuilder.setLength(stringBuilder.length() - 2);
            numbersPref.setSummary(stringBuilder.toString());
        } else
            numbersPref.setSummary(getString(R.string.sumButtonNumbers));
    }

    public boolean isDataValid() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is cast to the listener; any other context leaves the listener
        // null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OutSmsButtonListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before the findPreference lookups below, which would
        // otherwise return null.
        addPreferencesFromResource(R.layout.fragment_add_out_sms_button);

        namePref = (EditTextPreference) findPreference(getString(R.string.keyOutSmsButtonName));
        typePref = (ListPreference) findPreference(getString(R.string.keyOutSmsButtonType));
        numbersPref = (MultiSelectListPreference) findPreference(getString(R.string.keyOutSmsButtonId));

        // selectedItem -1 means a new button; any other value means the preferences are prefilled
        // from the button being edited.
        if (AppState.selectedItem != -1) {
            namePref.setText(AppState.outSmsButton.name);
            typePref.setValue(AppState.outSmsButton.type);
            numbersPref.setValues(AppState.outSmsButton.phoneNumbers);
        } else {
            namePref.setText("");
            typePref.setValue("");
            numbersPref.setValues(new HashSet<>());
        }

        // The number list is hidden for the query type and for a button with no type yet; any
        // other type shows it.
        PreferenceScreen screen = (PreferenceScreen) findPreference("screen_add_button_out_sms");
        if (AppState.outSmsButton.type.equals("out_query") || AppState.outSmsButton.type.equals(""))
            screen.removePreference(numbersPref);
        else
            screen.addPreference(numbersPref);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null)
            view.setBackgroundResource(R.drawable.back_shape);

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
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // currentPage records the visible screen; the listener registered here mirrors edits into
        // AppState until onPause removes it.
        AppState.currentPage = Screen.ADD_OUT_SMS_BUTTON;
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key names a single preference, so at most one of these branches runs per change.
        if (key.equals(getString(R.string.keyOutSmsButtonName)))
            AppState.outSmsButton.name = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyOutSmsButtonType))) {
            AppState.outSmsButton.type = sharedPreferences.getString(key, "");

            PreferenceScreen screen = (PreferenceScreen) findPreference("screen_add_button_out_sms");
            // Here only the query type hides the numbers, unlike onCreate; switching to any other
            // value adds the list back.
            if (AppState.outSmsButton.type.equals("out_query"))
                screen.removePreference(numbersPref);
            else
                screen.addPreference(numbersPref);
        }
        if (key.equals(getString(R.string.keyOutSmsButtonId)))
            AppState.outSmsButton.phoneNumbers = sharedPreferences.getStringSet(key, new HashSet<>());

        // Runs for every key, including unrelated ones, so the summaries always follow the shared
        // object.
        updateSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the summaries each time the fragment starts, after onCreate has loaded the
        // values.
        updateSummaries();
    }

    public interface OutSmsButtonListener {

    }

}
