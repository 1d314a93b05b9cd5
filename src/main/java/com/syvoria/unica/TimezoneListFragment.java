/*
 * Shows a single-choice list of one hundred time zone names read from string resources, with the
 * row given by the "areaIndex" argument checked on resume. Tapping a row reports its position, as
 * a string, to the host activity through OnTimezoneSelectedListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

import java.util.ArrayList;
import java.util.List;

public class TimezoneListFragment extends ListFragment {

    List<String> timezones;
	private String areaIndex;
	private OnTimezoneSelectedListener listener;
	private TimezoneAdapter adapter;
	

	public interface OnTimezoneSelectedListener {
	    void onTimezoneSelected(String timezoneIndex);
	}
	 
	@Override
	public void onAttach(Context activity) {
	    super.onAttach(activity);
	    // Only Activity hosts are cast; any other context leaves the listener null.
	    if (activity instanceof Activity){
	        try {
	            listener = (OnTimezoneSelectedListener) activity;
	        } catch (ClassCastException e) {
		        throw new ClassCastException(activity.toString() + " must implement OnDeviceVideoAuthListListener");
	        }
	    }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		timezones = new ArrayList<String>();
        Bundle args = getArguments();
        if (args != null) {
			// Defaults to "0"; onResume parses it as an int to pick the checked row.
			areaIndex = args.getString("areaIndex", "0");
			String str;
 			// Row i shows the string resource named "tz" + i, so list positions match the numbers
 			// in the resource names; without arguments the list stays empty.
 			for (int i = 0; i < 100; i++) {
 				str = "tz"+i;
 				int id = CommonUtils.getResourceId(str, R.string.class);
 				timezones.add(getString(id));
 			}
        }

        adapter = new TimezoneAdapter(
        		getActivity(),
        		R.layout.timezone_list_item,
        		timezones);

        setListAdapter(adapter);
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentArea = inflater.inflate(R.layout.timezone_list_fragment, container, false);
		return contentArea;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Records the current screen in app-wide state each time the fragment resumes.
		AppState.currentPage = Screen.TIME_ZONE_LIST;
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setItemChecked(Integer.parseInt(areaIndex), true);
	}


	private class TimezoneAdapter extends ArrayAdapter<String> {

	    int itemLayoutRes;
	    Context context;
	    List<String> items;

	    public TimezoneAdapter(Context context, int resource, List<String> items) {
	    	super(context, resource, items);

	    	itemLayoutRes = resource;
	    	this.context = context;
	    	this.items = items;
		}

	    /**
	     * label caches the row's TextView so recycled rows skip findViewById; text keeps the shown
	     * name.
	     */
	    class ViewHolder {
	    	TextView label;
	    	String text;
	    }

	    @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

	    	final ViewHolder holder;
	    	if (convertView == null) {
	    		convertView = ((Activity)context).getLayoutInflater().inflate(itemLayoutRes, parent, false);
	    		
	    		holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.firstLine);
                convertView.setTag(holder);
            } else {
            	// Recycled rows already carry their holder as the view tag.
            	holder = (ViewHolder) convertView.getTag();
            }

            final String zoneName = items.get(position);
        	holder.label.setText(zoneName);
        	holder.text = zoneName;

        	return convertView;
	    }
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Row 5 reports "5", the same numbering used by areaIndex.
		listener.onTimezoneSelected(String.valueOf(position));
	}
}
