/*
 * Lists the alarm memory messages of one area, or of a global message buffer when the area index
 * is negative, and lets the user send a cancel request for that list. loadArea refills areaItems
 * from AppState.systemData and sets the title and the cancel button. onStart calls loadArea and
 * then installs an AreaAdapter over that same list, so setArea works only after onStart has run.
 * The index is kept in currentArea and is saved and restored under the key "currarea".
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

import java.util.ArrayList;
import java.util.Arrays;

public class MemAlarmAreaFragment extends ListFragment
{

	// Implemented by the host activity.
	public interface MemAlarmAreaListener {
		ConnectionState connectionState();
	}




	/**
	 * -1 selects the global buffer. It stays so only when onCreate finds neither saved state nor
	 * arguments, since a bundle without the key yields 0.
	 */
	private int currentArea = -1;
	/**
	 * The list handed to the adapter in onStart. loadArea clears and refills it in place.
	 */
	private ArrayList<String> areaItems = new ArrayList<>();


	// Class to make ListView items.
	private class AreaAdapter extends ArrayAdapter<String>
	{
		Context context;
		int layoutResId;
		ArrayList<String> items;
		ViewHolder holder;

		AreaAdapter(Context context, int layoutResourceId,
								  ArrayList<String> data) {
			super(context, layoutResourceId, data);
			this.layoutResId = layoutResourceId;
			this.context = context;
			this.items = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// A recycled row already carries its ViewHolder as its tag, so the label lookup runs
			// only when a row is first inflated.
			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResId, parent, false);
				holder = new ViewHolder();

				holder.label = row
						.findViewById(R.id.mem_al_area_item);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			holder.label.setText(items.get(position));


			return row;
		}

		class ViewHolder {
			TextView label;
		}
	}


	private MemAlarmAreaListener listener;

	// Load content section Area to item texts.
    private void loadArea(int n)
    {
    	TextView title = getActivity().findViewById(R.id.memAlarmAreaTitle);
		TextView cancBut = getActivity().findViewById(R.id.cancMemAl);

		areaItems.clear();
    	// Section name.
    	if(n>=0)
		{
			title.setText(getString(R.string.memAlarmTitle)+" - "+AppState.systemData.areas[n].name);
			// Only the first entryTime messages are listed: with entryTime 3 the list holds
			// messages[0] to messages[2]. subList throws if entryTime is negative or larger than
			// the array.
			areaItems.addAll(Arrays.asList(AppState.systemData.areas[n].messages).subList(0,AppState.systemData.areas[n].entryTime));
			// The tag is the area index plus one, so area 0 sends "1" and the global buffer below
			// sends "0".
			cancBut.setTag(n+1);
    	// Global buffer.
    	}
		else
    	{
    		title.setText(getString(R.string.memAlarmTitle)+" - "+getString(R.string.memAlarm24));
    		// Same cut as above, with readIndex as the count of buffer lines shown.
    		areaItems.addAll(Arrays.asList(AppState.systemData.messageBuffer.lines).subList(0,AppState.systemData.messageBuffer.readIndex));
			cancBut.setTag(0);
		}
		cancBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener.connectionState() == ConnectionState.isConnected){
					AppState.connect.ReqOrder = Integer.toString((int)v.getTag());
					AppState.connect.ReqValue = "";
					AppState.connect.cancMemArea();
				}else {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
    }


	// Set item to show.
	public void setArea(int n)
    {
    	// The adapter from onStart must exist here. loadArea edits areaItems directly, and that is
    	// the list the adapter shows, so notifyDataSetChanged is what makes the list redraw.
    	currentArea = n;

		// Clear display.
		((ArrayAdapter<?>) getListAdapter()).clear();

		// Load actual items.
		loadArea(n);

		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();

    }






	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		if(context instanceof Activity){
			Activity activity = (Activity) context;
			try{
				listener = (MemAlarmAreaListener) activity;
	        }catch(ClassCastException e){
	        	throw new ClassCastException(activity.toString() + " must implement MemAlarmAreaListener");
	        }
		}

	}


	@Override
	public void onCreate(@Nullable Bundle savedState) {
		super.onCreate(savedState);
		// Recover last state.
		if (savedState == null) {             	// Fall back to the arguments.
			savedState = getArguments();
			if (savedState == null) return;
		}
		currentArea = savedState.getInt("currarea", 0);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    return inflater.inflate(R.layout.mem_alarm_area_list_fragment, container, false);
	}



	// When the application returns to the front.
	@Override
	public void onResume()
    {
		super.onResume();
		AppState.currentPage = Screen.MEM_ALARM_AREA;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		outState.putInt("currarea", currentArea);
        super.onSaveInstanceState(outState);
    }



    @Override
	public void onStart()
	{
		super.onStart();
		// Load texts.
		loadArea(currentArea);

		// A new adapter is built on every start, over areaItems as already filled by the loadArea
		// call above.
		setListAdapter(new AreaAdapter(getActivity(),
						R.layout.mem_alarm_area_list_item, areaItems)
				);
	}


}
