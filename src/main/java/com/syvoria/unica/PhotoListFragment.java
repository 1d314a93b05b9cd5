package com.syvoria.unica;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

import java.util.ArrayList;

/**
 * Lists the accessible zones that have a camera. A tap asks the panel for a new photo from that
 * zone's camera and opens the photo page, which shows it when Connect reports it ready.
 */
public class PhotoListFragment extends ListFragment
{
	/**
	 * Implemented by the host activity, which onAttach casts to it.
	 */
	public interface PhotoListListener
	{
		ConnectionState connectionState();
		void openPage(Screen page, Bundle bundle);
		void deleteTempPhotos();
	}

	private PhotoListListener listener;
	// the 0-based zone index of each row
	private final ArrayList<Integer> zoneIndexes = new ArrayList<>();

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		listener = (PhotoListListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
		((TextView) view.findViewById(R.id.infoTitleInt)).setText(R.string.barPhoto);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppState.currentPage = Screen.PHOTO_LIST;

		// The same zones MainActivity.getManageableCount counts.
		zoneIndexes.clear();
		ArrayList<String> labels = new ArrayList<>();
		// Rebuilt on every resume, so the rows follow any change of camera or access since the
		// last visit.
		for (int i = 0; i < AppState.systemData.zones.size(); i++)
		{
			SystemData.Zone zone = AppState.systemData.zones.get(i);
			if (zone.camera == SystemData.CameraState.CAMERA_YES && zone.access == SystemData.ZoneAccessState.ZONE_ACCESS_SI)
			{
				zoneIndexes.add(i);
				labels.add(zone.label);
			}
		}
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Without a connection nothing is requested and no page opens.
		if (listener.connectionState() != ConnectionState.isConnected)
		{
			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
			return;
		}
		// Panel zones are 1-based: list index 4 is zone 5.
		int zoneNumber = zoneIndexes.get(position) + 1;

		// A new capture: the old photo files go, and the photo page has one page (row 1) whose
		// file, without a sub-id, is named after photoIndex.
		listener.deleteTempPhotos();
		TaskFragment.message = AppState.systemData.zones.get(zoneNumber - 1).label;
		TaskFragment.totPhotoNum = 1;
		TaskFragment.photoId = 1;
		TaskFragment.photoSubId = -1;
		TaskFragment.photoIndex = zoneNumber;
		// The photo page opens before the request is sent and shows the TaskFragment values set
		// just above.
		listener.openPage(Screen.PHOTO, null);

		// The zone number goes as text, e.g. "5".
		AppState.connect.ReqOrder = Integer.toString(zoneNumber);
		AppState.connect.ReqValue = "";
		// For example, zone 5 writes photoDir + "5_base64.bin".
		AppState.connect.FilePathImage = AppState.photoDir + zoneNumber + "_base64.bin";
		AppState.connect.requestImmImage2();
		// Row 1 is downloading, so the photo page shows progress until Connect reports it ready.
		AppState.connect.imageCounter = 1;
	}
}
