/*
 * Edits one device's settings, which live in a per-device preferences file named from the position
 * argument, and shows only the fields that fit the chosen model and communication type. onCreate
 * binds the preference manager to that file and rebuilds the screen from the stored model and
 * communication. When editing an existing device, it also seeds user and password from AppState
 * and snapshots the values into AppState.selectedDevice. While resumed, the fragment listens for
 * preference changes: it masks passwords in summaries and swaps the visible fields when a list
 * choice changes, and onStart and each list change refresh all summaries through updateSummaries.
 * validate checks the required fields for the current combination, and for a new Cloud device it
 * asks for a numeric code and hands registration to the host activity through DeviceEditListener.
 */
package com.syvoria.unica;

import static com.syvoria.common.CommonUtils.isEqual;
import static com.syvoria.common.CommonUtils.isOnline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.common.BaseFragment;
import com.syvoria.mytertrais.R;

/**
 * Registered as its own SharedPreferences listener on prefs, but only between onResume and
 * onPause.
 */
public class DeviceEditFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * True when a new device is being created rather than an existing one edited; it is read from
     * the "isadding" argument and decides both the screen layout in onCreate and the code prompt
     * for Cloud in validate.
     */
    public boolean isAdding;
    /**
     * Host activity, set in onAttach; validate's Cloud dialog calls it to show progress and start
     * registration.
     */
    private DeviceEditListener listener;
    /**
     * Device slot index from the "position" argument; it names the preferences file and is copied
     * into AppState fields.
     */
    private int position;
    /**
     * Kept so onCreate and updateSummaries can rebind it to the device file.
     */
    private PreferenceManager preferenceManager;
    /**
     * The device file's SharedPreferences, obtained in onCreate after the file name is set;
     * validate reads from it and the change listener is registered on it.
     */
    private SharedPreferences prefs;

    /**
     * The field preferences are held here because onCreate empties the screen, and
     * onSharedPreferenceChanged later adds and removes them by reference.
     */
    private EditTextPreference phoneNumberPref;
    private EditTextPreference ipPref;
    private EditTextPreference locIpPref;
    private EditTextPreference codePref;
    private EditTextPreference userPref;
    private EditTextPreference passwordPref;
    private ListPreference communicationPref;
    private ListPreference modelPref;

    /**
     * Refreshes each field's summary from the device file for slot pos, showing the hint string
     * from resources when a key has no stored value. For most fields a stored empty string shows
     * as an empty summary, because getString falls back only when the key is missing; user and
     * password instead treat empty as unset.
     */
    private void updateSummaries(int pos) {
        /*
         * next lines reset preference manager's default file then the
         * PreferenceManager reinitialized again which become associated to
         * current device specific file
         */
        String sPrefNameDataDevice = "device_data_" + pos;
        preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName(sPrefNameDataDevice);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        // Read through the manager after it is renamed, so the values come from device_data_<pos>.
        SharedPreferences sharedPrefs = preferenceManager
                .getSharedPreferences();

        // Looked up without a null check, so the device name preference must be on the screen
        // whenever this runs; onCreate always adds it.
        Preference connectionPref = findPreference(getString(R.string.keyDeviceName));
        connectionPref.setSummary(sharedPrefs.getString(
                getString(R.string.keyDeviceName),
                getString(R.string.sumDeviceName)));
        // The remaining lookups allow null because onCreate and the change listener leave some
        // fields off the screen.
        connectionPref = findPreference(getString(R.string.keyLocation));
        if (connectionPref != null)
            connectionPref.setSummary(sharedPrefs.getString(
                    getString(R.string.keyLocation),
                    getString(R.string.sumLocation)));
        connectionPref = findPreference(getString(R.string.keyCommunication));
        if (connectionPref != null)
            connectionPref.setSummary(sharedPrefs.getString(
                    getString(R.string.keyCommunication),
                    getString(R.string.sumCommunication)));
        connectionPref = findPreference(getString(R.string.keyModel));
        if (connectionPref != null)
            connectionPref.setSummary(sharedPrefs.getString(
                    getString(R.string.keyModel), getString(R.string.sumModel)));
        if (findPreference(getString(R.string.keyCode)) != null)
            findPreference(getString(R.string.keyCode)).setSummary(
                    sharedPrefs.getString(getString(R.string.keyCode),
                            getString(R.string.sumCode)));
        connectionPref = findPreference(getString(R.string.keyIP));
        if (connectionPref != null)
            connectionPref.setSummary(sharedPrefs.getString(
                    getString(R.string.keyIP),
                    getString(R.string.sumIP)));
        connectionPref = findPreference(getString(R.string.keyLocIP));
        if (connectionPref != null)
            connectionPref.setSummary(sharedPrefs.getString(
                    getString(R.string.keyLocIP),
                    getString(R.string.sumIP)));
        connectionPref = findPreference(getString(R.string.keyPhoneNumber));
        if (connectionPref != null)
            connectionPref.setSummary(sharedPrefs.getString(
                    getString(R.string.keyPhoneNumber),
                    getString(R.string.sumPhoneNumber)));
        connectionPref = findPreference(getString(R.string.keyUser));
        if (connectionPref != null) {
            String emptyUser = "";
            String user = sharedPrefs.getString(getString(R.string.keyUser), emptyUser);
            // An unset or empty user shows the hint instead of a blank summary.
            connectionPref.setSummary(isEqual(user, emptyUser) ? getString(R.string.sumUser) : user);
        }
        connectionPref = findPreference(getString(R.string.keyPassword));
        if (connectionPref != null) {
            String emptyPassword = "";
            String passw = sharedPrefs.getString(getString(R.string.keyPassword), emptyPassword);
            String s;
            if (isEqual(passw, emptyPassword)) s = getString(R.string.sumPassword);
            else {
                // A stored password is shown as one asterisk per character, so "abc1" becomes
                // "****"; an empty one shows the hint.
                StringBuilder sb = new StringBuilder(passw.length());
                for (int i = 0; i < passw.length(); i++) sb.append("*");
                s = sb.toString();
            }

            connectionPref.setSummary(s);
        }
    }

    /**
     * Checks the device file for the fields that the current communication and model require,
     * stops at the first missing one with a long toast whose text is that field's hint string, and
     * returns true only when the settings pass. It also has side effects: a valid Web device gets
     * its cloud device id cleared, and a new Cloud device opens a code dialog and returns false,
     * with registration continuing from the dialog's button.
     */
    public boolean validate() {

        String comm = prefs.getString(getString(R.string.keyCommunication), "");
        String model = prefs.getString(getString(R.string.keyModel), "");
        if (prefs.getString(getString(R.string.keyDeviceName), "").length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.sumDeviceName),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        // Tunnel needs only a user and a password; the model is not checked in this branch.
        if (comm.equals("Tunnel")) {
            if (prefs.getString(getString(R.string.keyUser), "").length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.sumUser),
                        Toast.LENGTH_LONG).show();
                return false;
            }
            if (prefs.getString(getString(R.string.keyPassword), "").length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.sumPassword),
                        Toast.LENGTH_LONG).show();
                return false;
            }

        } else {

            // Every device that does not use Tunnel must have a model.
            if (isEqual(model, "")) {
                Toast.makeText(getActivity(), getString(R.string.sumModel),
                    Toast.LENGTH_LONG).show();
                return false;
            }
            // These five models share one rule set, keyed by communication type.
            if (isEqual(model, "Unica") || isEqual(model, "Dogma") || isEqual(model, "Icon") || isEqual(model, "SELENE") || isEqual(model, "VEGA/HUB")) {
                switch (comm) {
                    // SMS requires phone number, user and password, checked in that order.
                    case "SMS":
                        if (prefs.getString(getString(R.string.keyPhoneNumber), "").length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumPhoneNumber),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(getString(R.string.keyUser), "").length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumUser),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(getString(R.string.keyPassword), "").length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumPassword),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        break;
                    // Web requires code, IP, user and password.
                    case "Web":
                        if (prefs.getString(getString(R.string.keyCode), "").length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumCode),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(getString(R.string.keyIP), "").length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumIP),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(getString(R.string.keyUser), "").length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumUser),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (prefs.getString(getString(R.string.keyPassword), "").length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumPassword),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        } else {
                            // Passing Web validation blanks the stored cloud device id, written
                            // with commit before true is returned.
                            prefs.edit().putString(getString(R.string.keyCloudIdDevice), "").commit();
                        }
                        break;
                    // Cloud requires code, user and password, but no IP.
                    case "Cloud":
                        if (prefs.getString(getString(R.string.keyCode), "").length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumCode),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        final String user = prefs.getString(getString(R.string.keyUser), "");
                        if (user.length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumUser),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        final String password = prefs.getString(getString(R.string.keyPassword), "");
                        if (password.length() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.sumPassword),
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // For a new device this branch never returns true: it shows a dialog for a
                        // numeric code and returns false, so the caller sees a failed check. An
                        // existing Cloud device passes here.
                        if (isAdding) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle(R.string.sumOTP);
                            final EditText input = new EditText(getActivity());
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            alertDialogBuilder.setView(input);
                            alertDialogBuilder.setPositiveButton(
                                    R.string.new_config_ok_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The dialog is closed first; the connectivity check
                                            // and registration then run from this click.
                                            dialog.cancel();
                                            final boolean isOnline = isOnline(getActivity());
                                            if (!isOnline) {
                                                Toast.makeText(getActivity(), R.string.noInternetConnection,
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                // AppState.registeringDeviceIndex is set before
                                                // registerCloud is called, so it already holds this
                                                // slot when the request starts.
                                                AppState.registeringDeviceIndex = position;
                                                listener.showProgress(getString(R.string.registratingCloud), 0, false, 0, 0);
                                                // The code is read when the button is pressed, while
                                                // user and password are the values captured when
                                                // validate ran.
                                                listener.registerCloud(input.getText().toString(), user, password);
                                            }
                                        }
                                    });
                            alertDialogBuilder.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                            return false;
                        }
                        break;
                    // This includes an empty communication value, which the change listener
                    // produces by removing the key when one of the five models is picked.
                    default:
                        Toast.makeText(getActivity(), getString(R.string.sumCommunication),
                                Toast.LENGTH_LONG).show();
                        return false;
                }
            } else if (isEqual(model, "One")) {
                // The model handled on its own needs a phone number and a password, but no user or
                // communication type.
                if (prefs.getString(getString(R.string.keyPhoneNumber), "")
                        .length() == 0) {
                    Toast.makeText(getActivity(),
                            getString(R.string.sumPhoneNumber),
                            Toast.LENGTH_LONG).show();
                    return false;
                }
                if (prefs.getString(getString(R.string.keyPassword), "")
                        .length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.sumPassword),
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        // Reached by Tunnel, by a passing combination, by an existing Cloud device, and by any
        // non-empty model outside the listed ones, which gets no further checks.
        return true;
    }

    /**
     * Binds the host as DeviceEditListener. A host Activity that does not implement it fails at
     * attach time with a ClassCastException, and a context that is not an Activity leaves listener
     * unset.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            Activity activ = (Activity) activity;
            try {
                this.listener = (DeviceEditListener) activ;
            } catch (final ClassCastException e) {
                throw new ClassCastException(activ.toString()
                        + " must implement OnDeviceEventListener");
            }
        }
    }

    /**
     * Reads the slot and mode from the arguments, binds the preferences to that slot's file, then
     * rebuilds the screen with only the fields that match the stored model and communication. If
     * the arguments are missing, position stays 0 and isAdding stays false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt("position");
            isAdding = args.getBoolean("isadding");
        }
        // Set on every create, including recreation with saved state.
        AppState.deviceIndex = position;
        /*
         * next lines reset preference manager's default file then the
         * PreferenceManager reinitialized again which become associated to
         * current device specific file
         */
        String sPrefNameDataDevice = "device_data_" + position;
        // For position 3 the file is device_data_3, opened in private mode.
        preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName(sPrefNameDataDevice);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        setLayout(R.layout.device_fragment);

        prefs = preferenceManager.getSharedPreferences();

        // The lookups happen after setLayout; each cast assumes its key maps to the stated
        // preference type, and a mismatch throws ClassCastException.
        final EditTextPreference deviceNamePref = (EditTextPreference) findPreference(getString(R.string.keyDeviceName));
        final EditTextPreference locationPref = (EditTextPreference) findPreference(getString(R.string.keyLocation));

        modelPref = (ListPreference) findPreference(getString(R.string.keyModel));

        communicationPref = (ListPreference) findPreference(getString(R.string.keyCommunication));

        phoneNumberPref = (EditTextPreference) findPreference(getString(R.string.keyPhoneNumber));
        ipPref = (EditTextPreference) findPreference(getString(R.string.keyIP));
        locIpPref = (EditTextPreference) findPreference(getString(R.string.keyLocIP));
        codePref = (EditTextPreference) findPreference(getString(R.string.keyCode));
        userPref = (EditTextPreference) findPreference(getString(R.string.keyUser));
        passwordPref = (EditTextPreference) findPreference(getString(R.string.keyPassword));
        // Under one specific application package name, the model list's entries and values are
        // replaced with an alternate array pair before the current value is read.
        String packageName = getActivity().getPackageName();
        if (packageName.equals("com.syvoria.bitronic")) {
            modelPref.setEntries(R.array.listModelOptionsBITRONIC);
            modelPref.setEntryValues(R.array.listModelValuesBITRONIC);
        }
        // Model and communication are read once here and decide which fields are added below;
        // later changes go through onSharedPreferenceChanged.
        String communication = communicationPref.getValue();
        String model = modelPref.getValue();
        // The screen with key screen_key is emptied and rebuilt. The name field always comes
        // first, and the removed preferences stay reachable through the fields above.
        final PreferenceScreen prefScreen = (PreferenceScreen) findPreference("screen_key");
        prefScreen.removeAll();
        prefScreen.addPreference(deviceNamePref);
        // case already registered
        if (!isAdding) {
            // An existing device keeps its model and communication fixed; only the other fields
            // can be changed.
            communicationPref.setEnabled(false);
            modelPref.setEnabled(false);
            // On a fresh start only, this copies the stored user and password into this device's
            // file and snapshots the current values into AppState.selectedDevice. On
            // recreation this is skipped, so edits in progress are not overwritten.
            if (savedInstanceState == null) {
                // The values are taken from AppState.userList and AppState.passwords with position
                // as the key, and each is committed to the device file.
                prefs.edit().putString(getString(R.string.keyUser), AppState.userList.get(position)).commit();
                prefs.edit().putString(getString(R.string.keyPassword), AppState.passwords.get(position)).commit();
                AppState.selectedDevice.deviceName = deviceNamePref.getText();
                AppState.selectedDevice.location = locationPref.getText();
                AppState.selectedDevice.model = modelPref.getValue();
                AppState.selectedDevice.communication = communicationPref.getValue();
                AppState.selectedDevice.phoneNumber = phoneNumberPref.getText();
                AppState.selectedDevice.ip = ipPref.getText();
                AppState.selectedDevice.locIp = locIpPref.getText();
                AppState.selectedDevice.code = codePref.getText();
                AppState.selectedDevice.user = userPref.getText();
                AppState.selectedDevice.password = passwordPref.getText();
            }
            // Tunnel devices show location, user and password only; the model field is left off.
            final boolean isTunnel = isEqual(communication, "Tunnel");
            prefScreen.addPreference(locationPref);
            if (isTunnel) {
                prefScreen.addPreference(userPref);
                prefScreen.addPreference(passwordPref);
            }// Tunnel
            else {
                prefScreen.addPreference(modelPref);
                if (isEqual(model, "One"))
                { // model ONE
                    prefScreen.addPreference(phoneNumberPref);
                    prefScreen.addPreference(passwordPref);
                }
                else {
                    // In edit mode a model outside the listed five and the one handled separately
                    // is overwritten in the file with the first listed value. The local model and
                    // communication read earlier are not updated, so the fields below follow the
                    // stored communication.
                    if (isEqual(model, "Unica") || isEqual(model, "Dogma") || isEqual(model, "Icon") || isEqual(model, "SELENE") || isEqual(model, "VEGA/HUB"))
                    {
                    } else {
                        SharedPreferences.Editor editor = preferenceManager.getSharedPreferences().edit();
                        editor.putString(getString(R.string.keyModel), "Unica");
                        editor.commit();
                    }

                    // The detail fields depend on communication. Web adds code, IP, local IP, user
                    // and password; Cloud adds the same without IP; SMS adds phone number, user
                    // and password. Any other value shows only the communication list.
                    prefScreen.addPreference(communicationPref);
                    if (isEqual(communication, "Web")) {
                        prefScreen.addPreference(codePref);
                        prefScreen.addPreference(ipPref);
                        prefScreen.addPreference(locIpPref);
                        prefScreen.addPreference(userPref);
                        prefScreen.addPreference(passwordPref);
                    }
                    if (isEqual(communication, "Cloud")) {
                        prefScreen.addPreference(codePref);
                        prefScreen.addPreference(locIpPref);
                        prefScreen.addPreference(userPref);
                        prefScreen.addPreference(passwordPref);
                    }
                    if (isEqual(communication, "SMS")) {
                        prefScreen.addPreference(phoneNumberPref);
                        prefScreen.addPreference(userPref);
                        prefScreen.addPreference(passwordPref);
                    }
                }
            }
        }
        // case adding
        else {
            // A new device always shows location and model. The separately handled model adds
            // phone number and password, and the five shared models add the communication list
            // with fields as in edit mode. Any other model value shows nothing further.
            prefScreen.addPreference(locationPref);
            prefScreen.addPreference(modelPref);
            // When adding, the fields follow the stored communication; a later choice changes
            // them through onSharedPreferenceChanged.
            if (isEqual(model, "One"))
            {
                prefScreen.addPreference(phoneNumberPref);
                prefScreen.addPreference(passwordPref);
            }

            if (isEqual(model, "Unica") || isEqual(model, "Dogma") || isEqual(model, "Icon") || isEqual(model, "SELENE") || isEqual(model, "VEGA/HUB"))
            {
                prefScreen.addPreference(communicationPref);
                if (isEqual(communication, "Web")) {
                    prefScreen.addPreference(codePref);
                    prefScreen.addPreference(ipPref);
                    prefScreen.addPreference(locIpPref);
                    prefScreen.addPreference(userPref);
                    prefScreen.addPreference(passwordPref);
                }
                if (isEqual(communication, "Cloud")) {
                    prefScreen.addPreference(codePref);
                    prefScreen.addPreference(locIpPref);
                    prefScreen.addPreference(userPref);
                    prefScreen.addPreference(passwordPref);
                }
                if (isEqual(communication, "SMS")) {
                    prefScreen.addPreference(phoneNumberPref);
                    prefScreen.addPreference(userPref);
                    prefScreen.addPreference(passwordPref);
                }
            }
        }

    }

    /**
     * Uses the base class view and only sets its background; a null view is returned unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            v.setBackgroundResource(R.drawable.back_shape);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the listener is active only while the
        // fragment is resumed and the commits in onCreate never reach it.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.NEW_EDIT_DEVICE;
        // Sets the current page marker before listening, each time the fragment resumes.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reacts to changes in the device file while resumed, but only for keys whose preference is
     * currently on the screen. A text field updates its own summary. A list field updates its
     * summary, shows or hides detail fields for the chosen value, commits, and then refreshes all
     * summaries.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
                                          String theKey) {
        final PreferenceScreen prefScreen = (PreferenceScreen) findPreference("screen_key");
        final Preference prefToTest = findPreference(theKey);
        if (prefToTest != null) {
            String summary = "";
            // The exact-class comparison means subclasses of EditTextPreference or ListPreference
            // are not handled.
            if (prefToTest.getClass() == EditTextPreference.class) {
                if (theKey.equals(getString(R.string.keyPassword))) {
                    // Password summaries are masked with one asterisk per stored character, so a
                    // six-character password shows as ******; other text fields show the stored
                    // value, or an empty summary if none is stored.
                    StringBuilder sb = new StringBuilder(sharedPrefs.getString(theKey, summary).length());
                    for (int i = 0; i < sharedPrefs.getString(theKey, summary).length(); i++) sb.append("*");
                    summary = sb.toString();
                } else summary = sharedPrefs.getString(theKey, summary);

                prefToTest.setSummary(summary);
            }
            // One switch serves both the model and the communication lists, matched on the chosen
            // value whichever list changed.
            if (prefToTest.getClass() == ListPreference.class) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                prefToTest.setSummary(sharedPrefs.getString(theKey, summary));
                // A value that matches no case, such as an empty one, only updates the summary.
                switch (sharedPrefs.getString(theKey, summary)) {
                    case "SMS":
                        prefScreen.addPreference(phoneNumberPref);
                        prefScreen.addPreference(userPref);
                        prefScreen.addPreference(passwordPref);
                        prefScreen.removePreference(ipPref);
                        prefScreen.removePreference(locIpPref);
                        prefScreen.removePreference(codePref);
                        break;
                    case "Web":
                        prefScreen.addPreference(codePref);
                        prefScreen.addPreference(ipPref);
                        prefScreen.addPreference(locIpPref);
                        prefScreen.addPreference(userPref);
                        prefScreen.addPreference(passwordPref);
                        prefScreen.removePreference(phoneNumberPref);
                        break;
                    case "Cloud":
                        prefScreen.addPreference(codePref);
                        prefScreen.addPreference(locIpPref);
                        prefScreen.addPreference(userPref);
                        prefScreen.addPreference(passwordPref);
                        prefScreen.removePreference(ipPref);
                        prefScreen.removePreference(phoneNumberPref);
                        break;
                    // This choice hides the communication list and every field except phone number
                    // and password, and removes the stored communication, which this model does
                    // not use.
                    case "One":
                        prefScreen.removePreference(communicationPref);
                        prefScreen.removePreference(codePref);
                        prefScreen.removePreference(ipPref);
                        prefScreen.removePreference(locIpPref);
                        prefScreen.removePreference(userPref);
                        prefScreen.addPreference(phoneNumberPref);
                        prefScreen.addPreference(passwordPref);
                        editor.remove(getString(R.string.keyCommunication));
                        break;

                    // Picking one of the five shared models shows the communication list and hides
                    // every detail field. The stored communication is removed, so a type must be
                    // chosen again, and validate rejects the empty value.
                    case "Icon":
                    case "VEGA/HUB":
                    case "SELENE":
                    case "Unica":
                    case "Dogma":
                        prefScreen.addPreference(communicationPref);
                        prefScreen.removePreference(codePref);
                        prefScreen.removePreference(phoneNumberPref);
                        prefScreen.removePreference(ipPref);
                        prefScreen.removePreference(locIpPref);
                        prefScreen.removePreference(userPref);
                        prefScreen.removePreference(passwordPref);
                        editor.remove(getString(R.string.keyCommunication));
                        break;
                }
                // The commit writes any removal queued above and otherwise changes nothing.
                // updateSummaries then rereads all summaries, so a cleared communication still on
                // the screen falls back to its hint.
                editor.commit();
                updateSummaries(position);
            }
        }
    }

    /**
     * Each start refreshes all summaries from the device file, after onCreate has built the
     * screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateSummaries(position);
    }

    /**
     * Implemented by the host activity, as onAttach requires; validate uses both methods when
     * registering a new Cloud device.
     */
    public interface DeviceEditListener {
        /**
         * Receives the typed code, the user and the password, in that order.
         */
        void registerCloud(String otpString, String userName, String passw);

        /**
         * validate calls this with style 0, not cancelable, and zero for both cancel values.
         */
        void showProgress(String text, int style, boolean cancelable, int cancelAction,
                          int cancelValue);
    }
}
