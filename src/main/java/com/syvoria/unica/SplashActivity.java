package com.syvoria.unica;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * MainActivity opens it (for one package) when started without "skipsplash": it starts
 * MainActivity again with that extra and closes.
 */
public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		// Without this extra MainActivity opens the splash again; the extra ends that loop.
		intent.putExtra("skipsplash", true);
		startActivity(intent);
		finish();
	}
}
