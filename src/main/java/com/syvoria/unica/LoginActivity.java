package com.syvoria.unica;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvoria.mytertrais.R;

/**
 * Asks for the PIN that MainActivity passes as "loginpin" or, when the fingerprint option of the
 * settings is on and the device has an enrolled fingerprint, for a fingerprint. Either one
 * starts MainActivity again with "loginok".
 */
public class LoginActivity extends AppCompatActivity
{
	private String pin;
	private EditText pinText;
	private FingerprintAuthCallback fingerprintCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle(R.string.titLogin);
		// With no "loginpin" extra this is null, and the typed text, which is never null, then
		// never equals it.
		pin = getIntent().getStringExtra("loginpin");
		pinText = findViewById(R.id.login_pin);
		findViewById(R.id.login_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (pinText.getText().toString().equals(pin))
					onFingerprintAuthenticated();
				else
					Toast.makeText(LoginActivity.this, R.string.errDataPin, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Listening starts here and stops in onPause, so the sensor is held only while this page is in
	 * front. The option is read again on every resume, so a change in the settings applies the
	 * next time the page shows.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// "key_fingerprint" is the settings' fingerprint option (stored in "device_data_").
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| !getSharedPreferences("device_data_", Context.MODE_PRIVATE).getBoolean("key_fingerprint", false))
			return;
		// FingerprintManager exists only from API 23 (M), hence the version check above.
		FingerprintManager manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
		if (manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints())
		{
			fingerprintCallback = new FingerprintAuthCallback(this);
			fingerprintCallback.startListening(manager, null);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (fingerprintCallback != null)
		{
			fingerprintCallback.stopListening();
			// A new callback is made on each resume that listens, so this one is not reused.
			fingerprintCallback = null;
		}
	}

	/**
	 * Called for a recognised fingerprint and for the right PIN.
	 */
	public void onFingerprintAuthenticated()
	{
		// The PIN and the fingerprint both end here. finish() drops the login page, so Back does
		// not return to it.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("loginok", true);
		startActivity(intent);
		finish();
	}
}
