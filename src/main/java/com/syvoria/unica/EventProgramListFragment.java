/*
 * Shows the event-program entries that TaskFragment.findEntriesByType returns for EVPROG, each
 * drawn as a section heading or as a row with bookmark and alert checkboxes. The host activity
 * must implement ConnectionStateProvider, and a tapped row is forwarded to
 * OutputListFragment.setupOutputRow only while connected. The row checkboxes read and write their
 * state through MainActivity's homeFragment, so the host is also cast to MainActivity.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

import java.util.ArrayList;

public class EventProgramListFragment extends ListFragment {

    /**
     * Set in onAttach; onListItemClick queries it before each tap is handled.
     */
    private ConnectionStateProvider listener;

    /**
     * A host Activity that does not implement ConnectionStateProvider fails with
     * ClassCastException at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (ConnectionStateProvider) activity;
            } catch (final ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement ConnectionStateProvider");
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The entry list is fetched once here and held by the adapter; it is not refreshed on
        // resume.
        EventListAdapter theAdapter = new EventListAdapter(getActivity(),
                R.layout.event_prog_list_item, TaskFragment.findEntriesByType(SystemData.EventType.EVPROG));
        setListAdapter(theAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, and its infoTitleInt view gets the
        // event-program title.
        View v = inflater.inflate(
                R.layout.info_alarmed_zones_fragment, container, false);
        TextView thisTitle = (TextView) v
                .findViewById(R.id.infoTitleInt);
        thisTitle.setText(R.string.cmdEvProg);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the current page on each resume.
        AppState.currentPage = Screen.EV_PROG_LIST;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap is handled only when the state equals isConnected; otherwise a short toast appears
        // and nothing else happens. The handler passes a freshly fetched entry list along with the
        // tapped position.
        if (listener.connectionState() == ConnectionState.isConnected) {
            OutputListFragment.setupOutputRow(((MainActivity) getActivity()), v, position, l, TaskFragment.findEntriesByType(SystemData.EventType.EVPROG));
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }

    public interface ConnectionStateProvider {
        ConnectionState connectionState();
    }

    /**
     * Builds a new view for every call without reusing convertView.
     */
    public class EventListAdapter extends ArrayAdapter<SystemData.Output> {

        Context context;
        ArrayList<SystemData.Output> items;
        int layoutResId;

        EventListAdapter(Context context, int textViewResourceId,
                         ArrayList<SystemData.Output> objects) {
            super(context, textViewResourceId, objects);
            layoutResId = textViewResourceId;
            this.context = context;
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Entries with changed set become a section heading that shows only their text; all
            // others get the item layout with checkboxes.
            if (items.get(position).changed) {
                row = inflater.inflate(R.layout.layout_section, parent, false);
                TextView tvSection = row.findViewById(R.id.tvSectionTitle);
                tvSection.setText(items.get(position).text);
            } else {
                row = inflater.inflate(layoutResId, parent, false);
                final TextView listItemText = row.findViewById(R.id.out_text_view);
                listItemText.setTag(items.get(position));
                listItemText.setText(items.get(position).text);
                // The bookmark and alert states are looked up by EVPROG type and the entry's
                // number, and each click writes the checkbox's new state back the same way.
                boolean isBM = ((MainActivity) requireActivity()).homeFragment.isBookmarkEnabled(SystemData.EventType.EVPROG, items.get(position).number);
                CheckBox selectPreferredBox = row.findViewById(R.id.btn_sce_prefer);
                selectPreferredBox.setChecked(isBM);
                selectPreferredBox.setOnClickListener(v -> {
                    ((MainActivity) requireActivity()).homeFragment.setBookmarkEnabled(SystemData.EventType.EVPROG, items.get(position).number, ((CheckBox) v).isChecked());
                });
                boolean alertIsActive = ((MainActivity) requireActivity()).homeFragment.isAlertEnabled(SystemData.EventType.EVPROG, items.get(position).number);
                CheckBox alertBox = row.findViewById(R.id.btn_sce_alert_prefer);
                alertBox.setChecked(alertIsActive);
                alertBox.setOnClickListener(v -> {
                    ((MainActivity) requireActivity()).homeFragment.setAlertEnabled(SystemData.EventType.EVPROG, items.get(position).number, ((CheckBox) v).isChecked());
                });
            }
            return row;
        }

        @Override
        public int getCount() {
            // The count comes from the list given to the constructor.
            return items.size();
        }

    }
}
