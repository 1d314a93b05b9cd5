/*
 * Shows the anomaly message strings held in AppState.systemData.messages. onCreate wraps that
 * shared list in AnomaliesAdapter, and onCreateView supplies the fragment's own layout. The
 * adapter inflates one row per message and caches the row's TextView in a holder stored in the
 * row's tag. The host activity must implement AnomaliesEventListener.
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

public class AnomaliesListFragment extends ListFragment {

    private AnomaliesEventListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (AnomaliesEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement AnomaliesEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built once over the shared list; later changes to that list appear only
        // after the adapter is notified.
        setListAdapter(new AnomaliesAdapter(getActivity(), R.layout.anomalies_list_item, AppState.systemData.messages));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment binds the adapter to the list view with id android.R.id.list inside this
        // layout.
        View view = inflater.inflate(R.layout.anomalies_list_fragment, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.ANOMALIES;
    }

    public interface AnomaliesEventListener {

    }

    public static class AnomaliesAdapter extends ArrayAdapter<String> {

        Context context;
        int layoutRes;
        ArrayList<String> items;
        /**
         * Scratch reference that each getView call reassigns; it carries no state from one row to
         * the next.
         */
        AnomalyViewHolder holder;

        public AnomaliesAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.layoutRes = textViewResourceId;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled row already carries its holder in the tag, so only new rows are inflated
            // and looked up.
            if (view == null) {

                // The context must be an Activity: the constructor accepts any Context, but this
                // cast does not.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutRes, parent, false);
                holder = new AnomalyViewHolder();

                holder.labelView = (TextView) view.findViewById(R.id.anom_tv);
                view.setTag(holder);

            } else {
                holder = (AnomalyViewHolder) view.getTag();
            }

            // position indexes the same list the adapter was built with, so the row text and the
            // adapter's count stay in step.
            holder.labelView.setText(items.get(position));

            return view;
        }

        class AnomalyViewHolder {
            TextView labelView;
        }
    }

}
