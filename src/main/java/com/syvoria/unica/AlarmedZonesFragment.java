/*
 * Shows the strings in AppState.systemData.phoneNumbers as a list, one row per entry, each row's
 * info_tv text set to its string. The adapter wraps that list directly, so it reflects the list's
 * contents as of each redraw. onAttach checks that an Activity host implements the listener
 * interface, which declares no methods. onResume records this screen in AppState.currentPage.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

import java.util.ArrayList;

/**
 * Shows the list of alarmed zones.
 */
public class AlarmedZonesFragment extends ListFragment
		{
	/**
	 * Set in onAttach only when the host is an Activity; otherwise it stays null.
	 */
	private AlarmedZonesListener listener;

	// Container Activity must implement this interface
	public interface AlarmedZonesListener {
	}


	public AlarmedZonesFragment() {
		// Required empty public constructor
	}

	private class AlarmedZonesAdapter extends ArrayAdapter<String> {
		Context context;
		int layoutResId;
		ArrayList<String> items;

		/**
		 * One holder field shared by all rows; getView reassigns it on each call before use.
		 */
		AlarmedZoneViewHolder holder;

		AlarmedZonesAdapter(Context context,int layoutResourceId, ArrayList<String> data) {
			super(context, layoutResourceId, data);
			this.layoutResId = layoutResourceId;
			this.context = context;
			this.items = data;

		}

		private class AlarmedZoneViewHolder{
			TextView infoView;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled convertView already carries its holder as a tag, so only a newly inflated
			// row pays for findViewById.
			View row = convertView;
			if (row == null)
			{
				// The cast needs an Activity context; onCreate passes getActivity().
				row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
				holder = new AlarmedZoneViewHolder();
				holder.infoView = (TextView) row.findViewById(R.id.info_tv);
				row.setTag(holder);
			} else
			{
				holder = (AlarmedZoneViewHolder) row.getTag();
			}

			// The position must be within items, or get throws IndexOutOfBoundsException.
			holder.infoView.setText(items.get(position));
			return row;
		}

	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (AlarmedZonesListener) activity;

			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement AlarmedZonesListener");
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setListAdapter(new AlarmedZonesAdapter(getActivity(),
				R.layout.info_alarmed_zones_list_item, AppState.systemData.phoneNumbers));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		return inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
	}





	@Override
	public void onResume() {
		super.onResume();
		AppState.currentPage = Screen.INFO_ALARMED_ZONE;
	}

}
