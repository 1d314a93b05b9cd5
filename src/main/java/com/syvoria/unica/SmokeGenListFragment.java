/*
 * Lists the outputs of the SMOKEGEN event type and lets the user act on them. onCreate builds an
 * OutputListAdapter over TaskFragment.findEntriesByType(SMOKEGEN), and onCreateView reuses the
 * alarmed-zones layout with a smoke title. A row click is passed to
 * OutputListFragment.setupOutputRow only while the host reports a live connection. The host must
 * implement SmokeGenListListener.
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

public class SmokeGenListFragment extends ListFragment {

    private SmokeGenListListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (SmokeGenListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement SmokeGenListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry list is fetched once for the adapter and fetched again on each click, so row
        // positions rely on both lookups returning entries in the same order.
        setListAdapter(new OutputListFragment.OutputListAdapter(getActivity(), R.layout.output_list_item, TaskFragment.findEntriesByType(SystemData.EventType.SMOKEGEN)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.infoTitleInt);
        // The shared layout's title view is relabelled with the smoke command text.
        title.setText(R.string.cmdSmoke);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.SMOKE_GEN_LIST;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Without a connection the click only shows a short toast and changes nothing.
        if (listener.connectionState() == ConnectionState.isConnected) {
            OutputListFragment.setupOutputRow((MainActivity) getActivity(), view, position, listView, TaskFragment.findEntriesByType(SystemData.EventType.SMOKEGEN));
        } else
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();

    }

    public interface SmokeGenListListener {
        /**
         * Queried on every row click to decide whether output commands may be sent.
         */
        ConnectionState connectionState();
    }

}
