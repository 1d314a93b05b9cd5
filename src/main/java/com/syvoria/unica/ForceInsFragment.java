/*
 * Confirms a forced arming of one area while a countdown runs. The area and the timeout come from
 * the arguments or from saved state, and when the countdown ends the screen is closed with a
 * toast. The list shows the system's tags while it is busy, otherwise its phone numbers. Pressing
 * confirm while connected stops the countdown and asks for the area to be armed, and the time left
 * carries over through pause, resume and recreation.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

import java.util.Calendar;

/**
 * Schermata per ChiediConferma Forzatura
 * .
 */
public class ForceInsFragment extends ListFragment {

    //variabili differenti rispetto alla posizione dell'elenco
    private long timeoutSeconds=0;
    /**
     * Index into AppState.systemData.areas; it must be in range when the view is built.
     */
    private int area=0;

    /**
     * The host activity, cast in onAttach; it is asked for the connection state before arming.
     */
    private ForceInsListener listener;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * The moment the countdown started; it is set again each time onCreate runs.
     */
    private long startTimeSeconds;

    public interface ForceInsListener {
        ConnectionState connectionState();
    }

    @Override
    public void onAttach(Context a) {
        super.onAttach(a);
        if (a instanceof Activity) {
            Activity activity = (Activity) a;
            try {
                listener = (ForceInsListener) activity;
            } catch (ClassCastException co) {
                throw new ClassCastException(activity.toString() + " must implement ForceInsListener");
            }
        }
    }


    public ForceInsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeoutHandler = new Handler();
        if(savedInstanceState!=null){
            timeoutSeconds = savedInstanceState.getLong("time_out",0);
            area = savedInstanceState.getInt("area", 0);
        }else{
            Bundle args = getArguments();
            if (args != null){
                area = args.getInt("area", 0);
                // The timeout is read from the app state only when arguments exist; with neither
                // arguments nor saved state it stays 0 and the timeout fires at once.
                timeoutSeconds= AppState.forceInsValue;
            }
        }

        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getApplicationContext(),R.string.forceTimeOut,Toast.LENGTH_SHORT).show();
                if(getActivity()!=null)
                    getActivity().onBackPressed();

            }
        };

        // Whole seconds, matching timeoutSeconds.
        this.startTimeSeconds =Calendar.getInstance().getTimeInMillis()/1000;

        // This first post is replaced in onResume, which removes it and posts again with the time
        // left.
        timeoutHandler.postDelayed(timeoutRunnable, timeoutSeconds*1000);

        if(!AppState.systemData.busy)
            setListAdapter(new AnomaliesListFragment.AnomaliesAdapter(getActivity(), R.layout.anomalies_list_item,AppState.systemData.phoneNumbers));
        else
            setListAdapter(new AnomaliesListFragment.AnomaliesAdapter(getActivity(), R.layout.anomalies_list_item,AppState.systemData.tags));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        view = inflater.inflate(R.layout.force_fragment, container, false);
        ((TextView) view.findViewById(R.id.forceInsAreaTitle)).setText(AppState.systemData.areas[area].name);
        //Pulsante di conferma forzatura
        ((TextView) view.findViewById(R.id.forceInsButt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //controllo connessione esistente
                if(listener.connectionState()== ConnectionState.isConnected) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    // The timeout is cancelled first so the screen cannot close while the arming
                    // request is under way; the pending area index and both request fields are set
                    // before armArea is called.
                    AppState.pendingAreaIndex= area;
                    AppState.connect.ReqOrder = AppState.connect.auxText;
                    AppState.connect.ReqValue = AppState.connect.auxName;
                    AppState.connect.armArea();
                }
                else
                    Toast.makeText(getActivity().getApplicationContext(),R.string.comConnAbsent,Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        // The timeout is removed on pause and posted again on resume with the time left.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        timeoutHandler.removeCallbacks(timeoutRunnable);
        // Example: with a timeout of 60 and a resume 25 s after the start, the delay is
        // (60-25)*1000 = 35000 ms; once more time than the timeout has passed, the delay is
        // negative and the runnable runs as soon as possible.
        timeoutHandler.postDelayed(timeoutRunnable, (timeoutSeconds-(Calendar.getInstance().getTimeInMillis()/1000 - this.startTimeSeconds))*1000);
        AppState.currentPage=Screen.FORCE_INS;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        long now=Calendar.getInstance().getTimeInMillis()/1000;

        // Saves the time left, not the original timeout: 60 s with 20 s gone saves 40, and
        // onCreate restores that as the new timeout with a new start time.
        outState.putLong("time_out", timeoutSeconds-(now - this.startTimeSeconds));
        outState.putInt("area",area);
        super.onSaveInstanceState(outState);
    }


}
