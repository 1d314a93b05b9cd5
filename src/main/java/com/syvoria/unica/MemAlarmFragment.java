/*
 * Builds the alarm memory screen: one general memory button and 15 area rows, each shown, hidden
 * or labelled from the area access state in AppState.systemData. Buttons that have something to
 * show open the memory-alarm page through the hosting activity. That activity must implement
 * OnMemAlarmEventListener and is captured in onAttach. The view is wired once, in onCreateView,
 * from the data present at that moment.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

public class MemAlarmFragment extends Fragment {
	
	public interface OnMemAlarmEventListener {
		public void openPage(Screen screen, Bundle params);
	}
	
	private OnMemAlarmEventListener listener;
	
	private void bindAlarmAreas(View v) {
		
		
		// Attiva il bottone ed espone camera solo se c'è qualcosa in memoria.
		ImageView camAreaIV = (ImageView) v.findViewById(R.id.cam_area24);
		// A readIndex above 0 means the buffer holds entries. Only then does the area24 button get
		// a click handler, and that handler asks for currarea -1 rather than an area number.
		if (AppState.systemData.messageBuffer.readIndex > 0) {
			// attiva il bottone memoria
			Button buttonMemArea = (Button) v.findViewById(R.id.area24);
			buttonMemArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle params = new Bundle();
					params.putInt("currarea", -1);
					listener.openPage(Screen.MEM_ALARM_AREA, params);
				}
			});
			
			camAreaIV.setVisibility(View.VISIBLE);
			
		} else {
			// elimina il bottone memoria
			camAreaIV.setVisibility(View.GONE);
		}

		// Covers areas 0 to 14. The layout must define the row, button, divider and camera ids for
		// each area, built by appending the index: for example, i = 3 gives "mem_alarm_area3" and
		// "mem_alarm_area3d". The areas array must hold at least 15 entries.
		for (int i = 0; i < 15; i++) {

			final String rlMemAlarmID = "rl_mem_alarm_area" + i;
			final RelativeLayout rlMemAlarmArea = (RelativeLayout) v
					.findViewById(CommonUtils.getResourceId(getActivity(), rlMemAlarmID, "id"));
			
			final String alarmID = "mem_alarm_area" + i;
			final Button areaButton = (Button) v.findViewById(CommonUtils.getResourceId(getActivity(), alarmID, "id"));
			final String dividerID = alarmID + "d";
			View divider = v.findViewById(CommonUtils.getResourceId(getActivity(), dividerID, "id"));
			
			final String camAreaID = "cam_mem_alarm_area" + i;
			ImageView camMemAreaIV = (ImageView) v.findViewById(CommonUtils.getResourceId(getActivity(), camAreaID, "id"));
			
			switch (AppState.systemData.areas[i].accessState) {
			case AREA_ACCESS_NO:
				/*
				 * nasconde l'area.
				 */
				rlMemAlarmArea.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
				break;
			case AREA_ACCESS_YES:
				rlMemAlarmArea.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
				areaButton.setText(AppState.systemData.areas[i].name);
				break;
			// Any other access state leaves the row and divider as the layout defines them and
			// leaves the button text unchanged.
			default:
				break;
			}

			// imposta l'area come tag
			areaButton.setTag(i);

			// ha videocamere?
			if (AppState.systemData.areas[i].entryTime > 0) {
				
				areaButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads back the index stored with setTag above, so the opened page gets
						// the area that was clicked.
						Integer areaNumber = (Integer) v.getTag();
						
						Bundle params = new Bundle();
						params.putInt("currarea", areaNumber);
						listener.openPage(Screen.MEM_ALARM_AREA, params);
					}
				});
				
				camMemAreaIV.setVisibility(View.VISIBLE);
			} else {
				camMemAreaIV.setVisibility(View.GONE);
			}
		}
	}
    
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		// A context that is not an Activity leaves listener unset.
		if(context instanceof Activity){
			final Activity activity = (Activity) context;
			try {
				listener = (OnMemAlarmEventListener) activity;
			} catch (final ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnMemAlarmEventListener");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.mem_alarm_fragment, container, false);
				
		bindAlarmAreas(v);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		AppState.currentPage = Screen.MEM_ALARM;
	}
}
