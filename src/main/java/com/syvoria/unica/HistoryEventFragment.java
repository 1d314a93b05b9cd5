/*
 * Shows the shared event log `AppState.systemData.events` as a paged list. Entries whose id is -1
 * are hidden, and an entry whose id is -2 is drawn as a loading row. Scrolling to the last row
 * asks the connection for the next page, but only when the previous page brought exactly 10 events
 * and fewer than 200 are loaded. `refresh()` then redraws the list and clears `loading` so another
 * page can be requested. Tapping an event that has photos opens the photo page and requests its
 * first image. The scroll position and the count at the last request survive recreation through
 * the saved-state bundle.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;
import com.syvoria.unica.SystemData.LogEntry;

import java.util.ArrayList;

/**
 * Fragment corrispondente alla pagine di visualizzazione della lista degli eventi di sistema
 */
public class HistoryEventFragment extends ListFragment {

    /**
     * Index of the first visible row. It is taken in `onPause`, put back in `onResume`, and kept
     * in the bundle under "positionlv".
     */
    private int listPosition;
    /**
     * `eventCount` at the moment of the last page request. If `eventCount - previousCount` is 10,
     * the last page was full. For example, 20 - 10 = 10 allows another request, while 17 - 10 = 7
     * stops paging.
     */
    private int previousCount;
    /**
     * True from view creation until `onResume`, and from a page request until `refresh()`. It
     * stops `onScroll`, which fires repeatedly at the bottom, from sending the same request twice.
     */
    private boolean loading;

    private HistoryEventListener listener;
    private Handler handler;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public HistoryEventFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here with a clear message, rather than
        // later on the first scroll or tap.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (HistoryEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement HistoryEventListener");
            }
        }
    }

    // ripristina posizione della lista e conteggio eventi salvati
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the same keys that `onSaveInstanceState` writes.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("positionlv", 0);
            previousCount = savedInstanceState.getInt("oldcountlv", 0);
        } else {
            listPosition = 0;
            previousCount = 0;
        }
        handler = new Handler();
    }

    // Viene chiamata per creare la view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.his_event_list_fragment, container, false);

        // Blocks page requests from scroll callbacks fired while the list is first laid out;
        // `onResume` clears it.
        loading = true;
        return v;
    }

    // Chiamata quando il fragment è visibile all'utente, quando l'utente ritorna a questo fragment dopo un pause (riportato in foreground o un precedente fragment torna in foreground)
    // questo metodo viene sempre invocato dopo il create o il restart
    @Override
    public void onStart() {
        super.onStart();
        // Runs before the adapter is set, so any loading marker it places is already in the list
        // when rows are first drawn.
        updateTitle();
        // The adapter wraps the shared events list itself, so changes to it appear after
        // `notifyDataSetChanged`.
        setListAdapter(new HistoryEventAdapter(getActivity(), R.layout.his_event_list_item, AppState.systemData.events));
        getListView().setDividerHeight(1);



        // quando l'utente raggiunge la fine della lista viene richiesta la pagina successiva di eventi (fino a 200)
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Conditions: the last row is visible, the list is not empty, the last page was
                // full, no request is pending, and fewer than 200 are loaded. For example,
                // `eventCount` 30 and `previousCount` 20 send a request, and `previousCount`
                // becomes 30.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && AppState.systemData.eventCount - previousCount == 10 && loading == false && AppState.systemData.eventCount < 200) {
                    if (listener.connectionState() == ConnectionState.isConnected) {
                        loading = true;
                        previousCount = AppState.systemData.eventCount;
                        // With this set, `updateTitle` stops rewriting the title on later
                        // refreshes.
                        AppState.systemData.eventsOverflow = true;
                        // The request fields are filled before `historyRequestNext` is called.
                        AppState.connect.ReqOrder = TaskFragment.historyNextOrder;
                        AppState.connect.ReqValue = "";
                        AppState.connect.historyRequestNext();
                    } else
                        Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    // chiamata quando l'utente lascia questo fragment
    @Override
    public void onPause() {
        super.onPause();
        // Saved here so `onResume` and `onSaveInstanceState` can use it.
        listPosition = getListView().getFirstVisiblePosition();
    }

    // chiamata quando un fragment precedente in cima allo stack viene chiuso e il fragment corrente ritorna al top. si tratta di un momento successivo al resume
    @Override
    public void onResume() {
        super.onResume();
        getListView().setSelection(listPosition);
        // Paging becomes possible only once the fragment is in the foreground.
        loading = false;
        AppState.currentPage = Screen.HIS_EVENT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in `onCreate`.
        outState.putInt("positionlv", listPosition);
        outState.putInt("oldcountlv", previousCount);
        super.onSaveInstanceState(outState);
    }

    // viene eseguita alla detach del fragment
    @Override
    public void onDetach() {
        AppState.systemData.active = true;
        super.onDetach();
    }


    /**
     * Exposes only entries whose id is not -1, and maps each list position to its index in the
     * full events list.
     */
    private class HistoryEventAdapter extends ArrayAdapter<LogEntry> {
        Context context;
        ArrayList<LogEntry> events;
        int layoutId;

        private HistoryEventAdapter(Context c, int id, ArrayList<LogEntry> items) {
            super(c, id, items);
            this.layoutId = id;
            this.context = c;
            this.events = items;
        }

        /**
         * A full scan on every call; `getCount` depends on it.
         */
        private int countHidden () // conta quanti eventi nascosti ci sono con ID=-1 nella lista
        {
            int count = 0;
            for( int i = 0; i < events.size(); i++ )
                if(events.get(i).id == -1)
                    count++;
            return count;
        }

        /**
         * Counts entries 0 through n inclusive, so n must be below `events.size()`.
         */
        private int countHiddenUpTo (int n) // conta quanti eventi nascosti ci sono con ID=-1 fino alla n-esima posizione (inclusa) nella lista
        {
            int count = 0;
            for( int i = 0; i <= n; i++ )
                if(events.get(i).id == -1)
                    count++;
            return count;
        }

        /**
         * Starts from the hidden entries up to the same raw index, then steps forward, counting
         * each extra -1 met on the way. Example: ids [5,-1,7,-1,-1,9] and position 2 give
         * hidden=1. Steps land on indexes 3(-1), 4(-1) and 5(9), so the method returns 5.
         */
        private int toRawPosition(int scheduledListPosition)  // traduce la posizione nella lista corriposndente solo agli eventi validi alla posizione nella lista preparata per il listview
        {
            int hidden;
            int pos = 0;
            hidden = countHiddenUpTo(scheduledListPosition);
            for (int i = 0; i < hidden; i++) {
                pos++;
                if (events.get(pos + scheduledListPosition).id == -1)
                    i--;
            }
            return scheduledListPosition + pos;
        }

        @Override
        public int getCount() {
            // Hidden entries are left out, so the `ListView` never asks for them.
            return events.size() - countHidden();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) { //call when a list item is visible on screen
            View row = convertView;
            final HistoryEventViewHolder holder;
            int rawPosition = toRawPosition(position);

            // A new row finds its child views once and stores them in the tag; a recycled row
            // reads them back.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutId, parent, false);
                holder = new HistoryEventViewHolder();
                holder.timeView = row.findViewById(R.id.his_time_event_item);
                holder.nameView = row.findViewById(R.id.his_name_event_item);
                holder.areaView = row.findViewById(R.id.his_area_event_item);
                holder.zoneView = row.findViewById(R.id.his_zone_event_item);
                holder.photoView = row.findViewById(R.id.his_foto);
                holder.progressView = row.findViewById(R.id.llHeaderProgress);
                holder.eventView = row.findViewById(R.id.llEvent);
                row.setTag(holder);
            } else {
                holder = (HistoryEventViewHolder) row.getTag();
            }

            // The loading row, like the event fields below, is read with rawPosition.
            if (events.get(rawPosition).id == -2) {
                // The entry marked -2 by `updateTitle` shows only the progress layout.
                holder.progressView.setVisibility(View.VISIBLE);
                holder.eventView.setVisibility(View.GONE);
                holder.photoView.setVisibility(View.GONE);
                // A tag of -1 makes `onListItemClick` ignore taps on this row.
                holder.photoView.setTag(-1);
            } else {
                holder.progressView.setVisibility(View.GONE);
                holder.eventView.setVisibility(View.VISIBLE);
                holder.timeView.setText(events.get(rawPosition).description);
                holder.nameView.setText(events.get(rawPosition).source);
                holder.areaView.setText(events.get(rawPosition).detail);
                holder.zoneView.setText(events.get(rawPosition).extra);
                // A positive `time` means the event has photos. The tag then carries the event id
                // used for the image request.
                if(events.get(rawPosition).time > 0){
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoView.setTag(events.get(rawPosition).id);
                }else { // se non ho foto
                    // `INVISIBLE` keeps the icon's space so row layouts stay aligned.
                    holder.photoView.setVisibility(View.INVISIBLE);
                    holder.photoView.setTag(-1);
                }
            }

            return row;
        }

        /**
         * Holds the child views of one row so `getView` does not search for them again.
         */
        private class HistoryEventViewHolder //classe per la view holder
        {
            TextView timeView;
            TextView nameView;
            TextView areaView;
            TextView zoneView;
            ImageView photoView;
            LinearLayout progressView;
            LinearLayout eventView;
        }

    }

    /**
     * Implemented by the host activity. It reports the connection state and opens other pages.
     */
    public interface HistoryEventListener
    {
        ConnectionState connectionState();

        void openPage(Screen p,Bundle bundle);
    }

    // aggiorna il titolo della schermata
    private void updateTitle() {
        // The title is set only until the first next-page request. "S" and "C" pick fixed labels,
        // and any other value is a 1-based area index: "3" reads `areas[2]`. A non-number shows a
        // toast and "Area ?".
        if (!AppState.systemData.eventsOverflow) {
            TextView t = getActivity().findViewById(R.id.hisEventTitle);
            switch (AppState.historyKind) {
                case "S":
                    t.setText(getString(R.string.hisEventTitle)+" - "+getString(R.string.history_system));
                    break;
                case "C":
                    t.setText(getString(R.string.hisEventTitle)+" - "+getString(R.string.history_complete));
                    break;
                default:
                    String areaName;
                    try {
                        areaName = AppState.systemData.areas[Integer.parseInt(AppState.historyKind) - 1].name; // recupero il nome dell'area
                        t.setText(getString(R.string.hisEventTitle)+" - "+areaName);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity().getApplicationContext(), "Error, area id is not a number", Toast.LENGTH_SHORT).show();
                        t.setText("Area ?");
                    }
                    break;
            }
        }

        // When the list holds more entries than `eventCount`, the last page was full and the
        // connection is up, the entry at index `eventCount` becomes the loading row. Example: size
        // 21, `eventCount` 20, `previousCount` 10 marks `events[20]`.
        if (AppState.systemData.eventCount < AppState.systemData.events.size()) {
            if (AppState.systemData.eventCount - previousCount == 10) {
                if (this.listener.connectionState() == ConnectionState.isConnected) {
                    AppState.systemData.events.get(AppState.systemData.eventCount).id = -2;
                }
            }
        }
    }

    /**
     * Re-titles and redraws the list. Clearing `loading` allows the next page request.
     */
    public void refresh() {
        updateTitle();
        ((ArrayAdapter<LogEntry>) getListAdapter()).notifyDataSetChanged();
        loading = false;
    }

    /**
     * `clear` empties the list behind the adapter, which is the shared events list.
     * `previousCount` returns to 0 so paging starts over.
     */
    public void reload() {
        ((ArrayAdapter<LogEntry>) getListAdapter()).clear();
        previousCount = 0;
        updateTitle();
        ((ArrayAdapter<LogEntry>) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int p, long id) { //Call when click on a list elem
        // The photo icon's tag holds the event id when the event has photos; the zone text is
        // passed on with the selection.
        ImageView photo = v.findViewById(R.id.his_foto);
        TextView zone = v.findViewById(R.id.his_zone_event_item);
        if ((int) photo.getTag() >= 0) // in tag ho l'id se esiste una foto, -1 altrimenti
        {
            if (this.listener.connectionState() == ConnectionState.isConnected) {
                int i = (int)photo.getTag();
                TaskFragment.setDeviceSelection(i,-1,1,zone.getText().toString());
                // the photo pages: the event's photos (time holds their count), files <row>_<event id>
                TaskFragment.totPhotoNum = ((LogEntry) l.getItemAtPosition(p)).time;
                // Photo numbering starts at 1. The file path below uses the same 1 and the event
                // id.
                TaskFragment.photoId = 1;
                TaskFragment.photoSubId = TaskFragment.imageFileId = i;
                // The photo page opens before the first image request is sent.
                this.listener.openPage(Screen.PHOTO,null);
                AppState.connect.ReqOrder = Integer.toString(i);
                AppState.connect.ReqValue = "";
                AppState.connect.FilePathImage = AppState.photoDir + "1_" + TaskFragment.imageFileId + "_base64.bin";
                AppState.connect.historyRequestImage();
                AppState.connect.imageCounter = 1;
            } else
                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }
}
