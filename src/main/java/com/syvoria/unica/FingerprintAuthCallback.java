/*
 * Runs one fingerprint scan at a time for LoginActivity and reports the outcome there.
 * startListening begins a scan under a fresh CancellationSignal, and stopListening cancels it. The
 * callbacks show toasts, or on a match call back into the activity. The cancelled flag is shared
 * between stopListening and onAuthenticationError, so a stop the user asked for is not shown as an
 * error.
 */
package com.syvoria.unica;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syvoria.mytertrais.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private LoginActivity activity;

    private CancellationSignal cancellationSignal;

    /**
     * Konstruktor für das Callback-Objekt. Erhält eine Referenz auf das LoginActivity um Informationen zurück zu
     * liefern via UI.
     *
     * @param activity Die Login-Activity
     */
    public FingerprintAuthCallback(LoginActivity activity) {
        this.activity = activity;
    }

    private boolean cancelled;

    public void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // The flag and signal are reset before the permission check, so a later stopListening
        // cancels this signal even when no scan was started.
        cancelled = false;
        cancellationSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }

    public void stopListening() {
        cancelled = true;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) { // if cancelled, do not give error
            Toast.makeText(activity, activity.getString(R.string.fingAuthError) + " " + errString,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A fingerprint was read but did not match; no state changes here, and the scan keeps
        // listening.
        Toast.makeText(activity, activity.getString(R.string.fingAuthFailed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(activity, activity.getString(R.string.fingAuthHelp) + helpString, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
         // Only success hands control back to the activity; the other callbacks at most show a
         // toast.
         activity.onFingerprintAuthenticated();
    }
}
