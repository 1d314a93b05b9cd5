package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

/**
 * The panel's GSM page: signal level, remaining credit and remaining days, as the panel last
 * reported them (Connect.setStatoGsm, setCreditoResiduo, setGiorniRimanenti).
 */
public class GsmFragment extends ListFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reuses the alarmed-zones layout and changes only its title.
		View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
		((TextView) view.findViewById(R.id.infoTitleInt)).setText(R.string.barGsm);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppState.currentPage = Screen.GSM;

		// GSM_1 is no signal and GSM_2..GSM_6 are levels 1..5 (HomeFragment's GSM icons).
		SystemData.GsmState gsm = AppState.systemData.gsmState;
		// The level is code minus 1, so code 4 gives "3/5". An unknown state or no icon shows "-".
		String level = (gsm == null || gsm == SystemData.GsmState.GSM_NO_ICON) ? null : (gsm.getCode() - 1) + "/5";
		String[] rows = {
				row(R.string.gsmLabelSignalLevel, level),
				row(R.string.gsmLabelRemainingCredit, AppState.systemData.remainingCredit),
				row(R.string.gsmLabelDaysAfter, AppState.systemData.remainingDays)};
		// The rows are rebuilt on each resume from the panel's last reported values.
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}

	private String row(int label, String value)
	{
		// A null or empty value shows "-".
		return getString(label) + ": " + (value == null || value.isEmpty() ? "-" : value);
	}
}
