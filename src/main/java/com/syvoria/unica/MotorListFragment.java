/*
 * Lists motor outputs in a list fragment titled with the motor command string. The rows come from
 * TaskFragment.findEntriesByType for MOTOR and are drawn by OutputListFragment's adapter. A tap is
 * handed to OutputListFragment.setupOutputRow, but only while the hosting activity, captured in
 * onAttach as OnMotorListListener, reports a connection.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

/**
 * Visualizza la lista dei motori.
 */
public class MotorListFragment extends ListFragment {

	public interface OnMotorListListener {
		public ConnectionState connectionState();
	}

	private OnMotorListListener listener;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			final Activity activity = (Activity) context;
			try {
				listener = (OnMotorListListener) activity;
			} catch (final ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnMotorListListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OutputListFragment.OutputListAdapter adapter = new OutputListFragment.OutputListAdapter(getActivity(), R.layout.output_list_item, TaskFragment.findEntriesByType(SystemData.EventType.MOTOR));
		setListAdapter(adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the alarmed-zones info layout and replaces only its title text.
		View v = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);

		TextView text = (TextView)v.findViewById(R.id.infoTitleInt);
		text.setText(R.string.cmdMotor);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		AppState.currentPage = Screen.MOTORS_LIST;
	}

	/**
	 * Click su una riga di elenco / lista.
	 * @param l ListView origine click
	 * @param v Vista riga cliccata
	 * @param p indice riga cliccata
	 * @param id id riga cliccata
	 */
	@Override
	public void onListItemClick(ListView l, View v, int p, long id) {
		
		ConnectionState state = listener.connectionState();
		if (state == ConnectionState.isConnected) {
			// Looks the motor entries up again, so p matches the adapter row only while that
			// lookup returns the same entries in the same order as in onCreate. The host must be a
			// MainActivity for this cast to succeed.
			OutputListFragment.setupOutputRow((MainActivity) getActivity(), v, p, l, TaskFragment.findEntriesByType(SystemData.EventType.MOTOR));
		} else {
			// Without a connection, the tap only shows a short notice and changes nothing.
			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
		}

	}
}
