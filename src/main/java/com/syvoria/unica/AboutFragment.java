package com.syvoria.unica;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

/**
 * The About section of the navigation drawer: the app's name and version.
 */
public class AboutFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Showing the fragment then rebuilds the options menu, where MainActivity sets the title.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setTextSize(18);
		// The name is on one line and the version label with versionName on the next. The version
		// is empty if the package is not found.
		text.setText(CommonUtils.getAppName(getActivity()) + "\n" + getString(R.string.app_version) + " "
				+ CommonUtils.getAppVersion(getActivity()));
		return text;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Set on every resume so that currentPage follows the page shown.
		AppState.currentPage = Screen.ABOUT;
	}
}
