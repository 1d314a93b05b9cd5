/*
 * Edits one phone button's name, mail number and zone number on a preference screen, and mirrors
 * the changes into the shared AppState.phoneButton. onCreate fills the mail-number choices
 * according to the stored device model, then prefills the fields or blanks them.
 * onSharedPreferenceChanged copies each edited key back into AppState.phoneButton and refreshes
 * all summaries from it. The change listener exists only from onResume to onPause. isDataValid
 * checks the shared object, not the preferences, and reports each missing field with a toast.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syvoria.common.BaseFragment;
import com.syvoria.mytertrais.R;

public class AddPhoneButtonFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private AddPhoneButtonListener listener;

    /**
     * Summaries come from AppState.phoneButton, and an empty field shows its hint instead; for
     * example, an unset zone shows the sumButtonZoneNumber text.
     */
    private void updateSummaries() {
        if (AppState.phoneButton.name.length() > 0)
            findPreference(getString(R.string.keyButtonName)).setSummary(AppState.phoneButton.name);
        else
            findPreference(getString(R.string.keyButtonName)).setSummary(getString(R.string.sumButtonName));

        if (AppState.phoneButton.mailNumber.length() > 0)
            findPreference(getString(R.string.keyButtonMailNumber)).setSummary(AppState.phoneButton.mailNumber);
        else
            findPreference(getString(R.string.keyButtonMailNumber)).setSummary(getString(R.string.sumButtonMailNumber));

        if (AppState.phoneButton.zoneNumber.length() > 0)
            findPreference(getString(R.string.keyButtonZoneNumber)).setSummary(AppState.phoneButton.zoneNumber);
        else
            findPreference(getString(R.string.keyButtonZoneNumber)).setSummary(getString(R.string.sumButtonZoneNumber));
    }

    /**
     * Both fields are checked independently so each missing one gets its own toast: with both
     * empty, two toasts appear and false is returned. The name is not required. An attached
     * activity is needed for the toast context.
     */
    public boolean isDataValid() {
        boolean valid = true;

        if (AppState.phoneButton.zoneNumber.length() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonZoneNumber), Toast.LENGTH_LONG).show();
            valid = false;
        }
        if (AppState.phoneButton.mailNumber.length() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.sumButtonMailNumber), Toast.LENGTH_LONG).show();
            valid = false;
        }

        return valid;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement AddPhoneButtonListener fails here with ClassCastException
        // at attach time, not on first use.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (AddPhoneButtonListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating first lets the three findPreference casts below resolve.
        addPreferencesFromResource(R.layout.fragment_add_phone_button);

        EditTextPreference buttonName = (EditTextPreference) findPreference(getString(R.string.keyButtonName));
        ListPreference mailNumber = (ListPreference) findPreference(getString(R.string.keyButtonMailNumber));
        EditTextPreference zoneNumber = (EditTextPreference) findPreference(getString(R.string.keyButtonZoneNumber));

        // The model is read from the per-device file "device_data_" plus the deviceIndex.
        SharedPreferences prefs = getActivity().getSharedPreferences("device_data_" + AppState.deviceIndex, Context.MODE_PRIVATE);
        CharSequence[] entries, entryValues;
        // Model "One" offers mail numbers 1 to 4. Any other model, including a missing value read
        // as "", offers 1 to 8. Labels and stored values are the same digit strings.
        if (prefs.getString(getString(R.string.keyModel), "").equals("One")) {
            entries = new CharSequence[]{"1", "2", "3", "4"};
            entryValues = new CharSequence[]{"1", "2", "3", "4"};
        } else {
            entries = new CharSequence[]{"1", "2", "3", "4", "5", "6", "7", "8"};
            entryValues = new CharSequence[]{"1", "2", "3", "4", "5", "6", "7", "8"};
        }
        mailNumber.setEntries(entries);
        mailNumber.setEntryValues(entryValues);

        // selectedItem -1 means a new button. Otherwise the form is prefilled from the button being
        // edited, and a mail number outside the list has no matching entry.
        if (AppState.selectedItem != -1) {
            buttonName.setText(AppState.phoneButton.name);
            mailNumber.setValue(AppState.phoneButton.mailNumber);
            zoneNumber.setText(AppState.phoneButton.zoneNumber);
        } else {
            // default values
            buttonName.setText("");
            // Blank values are written as well, so a new button does not inherit the preference
            // values left from an earlier button.
            mailNumber.setValue("");
            zoneNumber.setText("");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The superclass may return no view, so the background is set only when one exists.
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
        AppState.currentPage = Screen.ADD_PHOTO_BUTTON;
        // The mirror listener is registered only while the fragment is resumed, so changes made
        // while paused never reach AppState.phoneButton.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key updates only its matching field; an unrelated key leaves the object as it is
        // but still refreshes the summaries.
        if (key.equals(getString(R.string.keyButtonName)))
            AppState.phoneButton.name = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyButtonMailNumber)))
            AppState.phoneButton.mailNumber = sharedPreferences.getString(key, "");
        if (key.equals(getString(R.string.keyButtonZoneNumber)))
            AppState.phoneButton.zoneNumber = sharedPreferences.getString(key, "");

        updateSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so the summaries are correct before the change listener is
        // registered.
        updateSummaries();
    }

    /**
     * The host activity must implement this interface; it declares no methods.
     */
    public interface AddPhoneButtonListener {

    }

}
