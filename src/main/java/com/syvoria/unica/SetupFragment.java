/*
 * Drives the settings screen backed by the "device_data_" preference file: language, PIN, the
 * fingerprint option and the video-account entries. onCreate points the preference manager at that
 * file before inflating, wires the reload and PIN handlers, and removes the fingerprint entry when
 * no sensor is found. onResume registers the change listener and refreshes the account entries,
 * and onStart writes the language summary. Static helpers collect a registration e-mail through
 * dialogs and pass it to a PhoneListPresenter, whose replies return through onResult. Account
 * reloads and page changes are delegated to the host through SetupListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.common.BaseFragment;
import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

import java.util.Locale;

public class SetupFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, PhoneListPresenter.ResultCallback {

    private PreferenceManager preferenceManager;
    private SharedPreferences prefs;
    private SetupListener listener;
    private Preference accountListPref;
    private PhoneListPresenter netRequester;
    private Preference reloadPref;

    /**
     * Builds a modal e-mail prompt. The OK handler strips spaces, validates the address, checks
     * connectivity and then picks the request by role. A tenant invite goes through
     * sendRegistrationEmailByInstaller with the granting account and the selected index. Any other
     * role sets stepIndex to -4 and calls sendRegistrationEmail. Invalid input or no network only
     * shows a toast and changes no state.
     */
    public static void showEmailDialog(final Context context, final PhoneListPresenter requester, int message, final String role, final String tenantGrantingAccount) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Every space is removed, not just leading and trailing ones, before validation.
                String value = input.getText().toString().replace(" ", "");
                if (isValidEmail(value)) {
                    if (CommonUtils.isNetworkAvailable(context)) {
                        if (role.equals("tenant")) {
                            requester.sendRegistrationEmailByInstaller(tenantGrantingAccount, value, role, AppState.instance.selectedIndex);
                        } else {
                            AppState.instance.stepIndex = -4;
                            requester.sendRegistrationEmail(value, role);
                        }
                    } else
                        Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, R.string.wrongEmailFormat, Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNeutralButton(R.string.cancel, null);

        Dialog dialog = alert.create();
        // Touches outside the dialog do not dismiss it; only OK or Cancel close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Maps a language code to its display name; a code that is not listed, such as "pt", falls
     * through the default label into the English case.
     */
    private String languageName(String code) {
        int languageCode;
        switch (code) {
            default:
            case "en":
                languageCode = R.string.langEng;
                break;
            case "de":
                languageCode = R.string.langDe;
                break;
            case "it":
                languageCode = R.string.langIt;
                break;
            case "fr":
                languageCode = R.string.langFr;
                break;
            case "es":
                languageCode = R.string.langEs;
                break;
        }
        return getString(languageCode);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern is applied.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Both choices reuse the same prompt text and pass an empty granting account, so neither
     * reaches the tenant branch. Only the role differs: "owner" for a new account and "user" for
     * an existing one.
     */
    public static void showAccountRoleDialog(final Context context, final PhoneListPresenter requester) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.titAccountSelectRole);

        alert.setPositiveButton(R.string.titAccountSelectNew, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showEmailDialog(context, requester, R.string.titAccountVideoNew, "owner", "");
            }
        });

        alert.setNegativeButton(R.string.titAccountSelectExisting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showEmailDialog(context, requester, R.string.titAccountVideoNew, "user", "");
            }
        });

        alert.setNeutralButton(R.string.cancel, null);

        Dialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Shows the account list only on API 26+ when VideoAccountManager.videoAccountsEnabled is set. Reload is
     * shown only if that list has accounts; otherwise it is removed.
     */
    public void updateAccountList() {
        accountListPref = findPreference("key_account_list");
        PreferenceCategory category = (PreferenceCategory) findPreference("video_category");

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && VideoAccountManager.videoAccountsEnabled) {

            // The click handler is attached again on each call and replaces the earlier one.
            accountListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    listener.openPage(Screen.VIDEO_ACCOUNT_LIST, null);
                    return true;
                }
            });

            // se la lista è vuota non mostrare il bottone Reload
            if (AppState.instance.accounts.size() != 0) {
                category.addPreference(reloadPref);
                // Returning here skips the removal below. That removal runs both when accounts are
                // disabled and when the list is empty.
                return;
            }
        } else
            category.removePreference(accountListPref);

        category.removePreference(reloadPref);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (SetupListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnSetupListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceManager = getPreferenceManager();
        // The file name and mode must be set before addPreferencesFromResource, so the inflated
        // preferences read and write that file. prefs is fetched afterwards for the same reason.
        preferenceManager.setSharedPreferencesName("device_data_");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        netRequester = new PhoneListPresenter(this);

        addPreferencesFromResource(R.layout.setup_fragment);

        prefs = preferenceManager.getSharedPreferences();

        reloadPref = findPreference("key_reload_list");
        reloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (CommonUtils.isNetworkAvailable(getContext())) {

                    // riavvia la procedura degli account dal primo passo
                    listener.showProgress("", 0, false, 0, 0);
                    AppState.instance.loadFromCache = true;
                    AppState.instance.pendingRemovals.clear();
                    AppState.instance.stepIndex = 0;
                    listener.setupStep(AppState.instance.stepIndex);

                } else
                    Toast.makeText(getContext(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();

                // Returning false reports the click as not consumed.
                return false;
            }
        });

        TokenEditTextPreference pinPref = (TokenEditTextPreference) findPreference(getString(R.string.keyPin));
        // The summary shows one asterisk per PIN character, so a four-digit PIN reads "****"; the
        // PIN itself is never displayed.
        StringBuilder masked = new StringBuilder(AppState.connect.Pin.length());
        for (int i = 0; i < AppState.connect.Pin.length(); i++)
            masked.append("*");
        pinPref.setSummary(masked.toString());
        pinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String hiddenPin = newValue.toString();
                AppState.connect.Pin = hiddenPin;
                SharedPreferences deviceDataPrefs = getActivity().getSharedPreferences("device_data_", Context.MODE_PRIVATE);
                // Only the PIN length is stored, under "userlen", and commit writes it
                // synchronously.
                deviceDataPrefs.edit().putInt("userlen", AppState.connect.Pin.length()).commit();
                // The PIN is applied straight to AppState.connect and TokMode is reset to -1.
                AppState.connect.TokMode = -1;
                AppState.connect.PinBB = AppState.connect.jstrToC(AppState.connect.Pin);
                AppState.connect.Gm8Crypt();

                // re-mask pin
                StringBuilder maskedPin = new StringBuilder(hiddenPin.length());
                for (int i = 0; i < hiddenPin.length(); i++)
                    maskedPin.append("*");
                preference.setSummary(maskedPin.toString());
                // Returning false stops the preference from saving newValue, so the PIN text is
                // not persisted by this preference.
                return false;
            }
        });

        boolean hasFingerprint = false;

        // Fingerprint hardware is queried only on API 23 and later; older devices and devices
        // without a sensor lose the fingerprint entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected())
                hasFingerprint = true;
        }

        if (!hasFingerprint) {
            Preference fingerprintPref = findPreference("key_fingerprint");
            PreferenceCategory category = (PreferenceCategory) findPreference("general_category");
            category.removePreference(fingerprintPref);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Declares that this fragment adds items to the options menu.
        setHasOptionsMenu(true);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null)
            view.setBackgroundResource(R.drawable.back_shape);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.SETTINGS;
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Account visibility is recomputed on every resume, so an account list loaded elsewhere
        // appears when the user returns.
        updateAccountList();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if (null != pref) {
            // This is an exact class comparison: only a plain ListPreference is treated as the
            // language choice, and a subclass would be ignored. The new locale is applied, and the
            // summary shows its display name.
            if (pref.getClass() == ListPreference.class) {
                Locale locale = MainActivity.loadLocale(sharedPreferences, key);
                MainActivity.setAppLocale(locale, getActivity().getBaseContext());
                pref.setSummary(languageName(sharedPreferences.getString(key, "")));
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // prefs is refreshed from the manager before reading; with no saved language, the code
        // "en" gives the English label.
        prefs = preferenceManager.getSharedPreferences();
        String locale = prefs.getString(getString(R.string.keyLanguage), "en");
        String localeName = languageName(locale);
        findPreference(getString(R.string.keyLanguage)).setSummary(localeName);
    }

    @Override
    public void onResult(String result, String resultType, String requestType, int index, String error) {
        // Replies are forwarded with the host cast to MainActivity, so this fragment must be
        // hosted by that activity.
        PhoneListPresenter.handleKeymasterResponse(netRequester, result, resultType, requestType, index, (MainActivity) getActivity(), "", error);
    }

    /**
     * Host contract: openPage switches screens (here, the video-account list), showProgress shows
     * a progress indicator, and setupStep runs one step of the account procedure by index.
     */
    public interface SetupListener {
        void openPage(Screen screen, Bundle bundle);

        void showProgress(String message, int style, boolean cancelable, int cancelAction, int cancelValue);

        boolean setupStep(int accountIndex);
    }

}
