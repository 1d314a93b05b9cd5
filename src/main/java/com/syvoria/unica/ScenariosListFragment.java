/*
 * Lists the scenarios in `AppState.systemData.scenarios`. Each row shows a play or stop icon, a
 * countdown while the scenario runs, and bookmark and alert checkboxes whose state lives in
 * `HomeFragment`. When connected, tapping an idle scenario sends a start request with value 0.
 * Tapping a running one asks for confirmation and then sends value 1. `refreshCountdowns` and
 * `refreshScenarioStates` update visible rows in place, finding each row's scenario through the
 * tag on its name view. A cancelled state also notifies the host activity.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.ReverseChronometer;
import com.syvoria.mytertrais.R;
import com.syvoria.unica.SystemData.EventType;
import com.syvoria.unica.SystemData.Scenario;
import com.syvoria.unica.SystemData.ScenarioState;

import java.util.ArrayList;
import java.util.Calendar;

public class ScenariosListFragment extends ListFragment {

    /**
     * The host activity, cast in `onAttach`.
     */
    private ScenariosListener listener;

    /**
     * Only the positive button acts. It sends the stop request for `sid` and shows the activity's
     * progress indicator. The negative button just closes the dialog.
     */
    static void showStopConfirmation(final MainActivity activity, final int sid, String name) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AppState.connect.ReqOrder = Integer.toString(sid);
                        AppState.connect.ReqValue = String.valueOf(1);
                        AppState.connect.changeScenari();
                        activity.showProgress("", 0, false, 0, 0);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(name);
        builder.setMessage(activity.getString(R.string.titleStopScenariConfirm))
                .setPositiveButton(activity.getString(R.string.confirm_action_yes), clickListener)
                .setNegativeButton(activity.getString(R.string.confirm_action_no), clickListener).show();
    }

    /**
     * Only idle and running scenarios react to a tap; other states do nothing.
     */
    public static void onScenarioClicked(MainActivity activity, View view, int position, ListView lv, ArrayList<Scenario> scenarios) {
        Scenario scenario = scenarios.get(position);

        if (scenario.state == ScenarioState.SCENARIO_RIPOSO) {
            AppState.connect.ReqOrder = Integer.toString(scenario.id);
            AppState.connect.ReqValue = String.valueOf(0);
            AppState.connect.changeScenari();
        } else if (scenario.state == ScenarioState.SCENARIO_ESECUZIONE) {
            showStopConfirmation(activity, scenario.id, scenario.name);
        }
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ScenariosListFragment() {
    }



    // Viene chiamata per creare la view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        // The layout's title view is reused to show the scenarios heading.
        TextView title = v.findViewById(R.id.infoTitleInt);
        title.setText(R.string.cmdScenarios);
        return v;
    }

    // Chiamata alla creazione del fragment: imposta l'adapter della lista
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps the shared scenarios list, so list changes show in its rows.
        setListAdapter(new ScenarioAdapter(getActivity(), R.layout.scenario_list_item, AppState.systemData.scenarios));
    }

    // chiamata quando il fragment viene mostrato all'utente
    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.SCENARIOS_LIST;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // A host that does not implement the listener fails here with a message naming the
                // activity.
                listener = (ScenariosListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement ScenariosListener");
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int p, long id) { //Call when click on a list elem
        // No request is sent while disconnected; the user sees a toast instead.
        if (this.listener.connectionState() == ConnectionState.isConnected) {
            onScenarioClicked((MainActivity) getActivity(), v, p, l, AppState.systemData.scenarios);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Remaining time is `value - (now - timestamp)`, all in seconds and clamped at 0. For example,
     * a value of 120 started 45 s ago leaves 75; started 200 s ago it leaves 0.
     */
    private void startCountdown(ReverseChronometer countdown, Scenario sce)
    {
        long duration = sce.value;

        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        long passedTime = currentTime - sce.timestamp;
        long remainingTime = duration - passedTime;
        if (remainingTime < 0) {
            remainingTime = 0;
        }

        countdown.reset();
        countdown.setOverallDuration(remainingTime);
        countdown.setExtendedFormat(false);
        countdown.setWarningDuration(0);
        countdown.setTextColor(Color.WHITE);
        countdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        countdown.run();
    }

    /**
     * Only rows currently on screen are checked. The one whose tagged scenario matches `sId` gets
     * its countdown restarted.
     */
    public void refreshCountdowns(int sId)
    {
        for ( int i = 0; i < getListView().getChildCount(); i ++ ) {
            View v = getListView().getChildAt(i);
            TextView text = v.findViewById(R.id.sce_text_view);
            if (text != null) {
                Scenario currentScene = (Scenario)text.getTag();

                if (currentScene.id == sId) {
                    ReverseChronometer count = v.findViewById(R.id.sce_count_text_view);
                    startCountdown(count, currentScene);
                }
            }
        }
    }

    /**
     * The state comes from `findScenario(sID)`, while matching rows are found by the scenario in
     * the name view's tag. The running case leaves the text and countdown unchanged, since
     * `refreshCountdowns` restarts the countdown separately. Finished and cancelled states hide
     * the play icon and show a result in green or red. Cancelled also notifies the listener once
     * per matching visible row.
     */
    public void refreshScenarioStates(int sID) {
        for ( int i = 0; i < getListView().getChildCount(); i ++ ) {
            Scenario sce = AppState.systemData.findScenario(sID);
            View row = getListView().getChildAt(i);

            ImageView playPause = row.findViewById(R.id.sce_play_image_view);
            TextView sceName = row.findViewById(R.id.sce_text_view);
            ReverseChronometer count = row.findViewById(R.id.sce_count_text_view);
            TextView result = row.findViewById(R.id.sce_result_view);

            if (sceName != null) {
                Scenario currentScene = (Scenario)sceName.getTag();

                if (currentScene.id == sID) {
                    switch (sce.state) {
                        case SCENARIO_RIPOSO:
                            playPause.setImageResource(R.drawable.ic_play_symb);
                            playPause.setVisibility(View.VISIBLE);
                            sceName.setTextColor(Color.WHITE);
                            sceName.setText(currentScene.name);
                            count.setVisibility(View.INVISIBLE);
                            result.setVisibility(View.GONE);
                            break;

                        case SCENARIO_ESECUZIONE:
                            playPause.setImageResource(R.drawable.ic_stop_symb);
                            playPause.setVisibility(View.VISIBLE);
                            sceName.setTextColor(Color.WHITE);
                            count.setVisibility(View.VISIBLE);
                            result.setVisibility(View.GONE);
                            break;

                        case SCENARIO_ESEGUITO:
                            playPause.setVisibility(View.INVISIBLE);
                            // ARGB colours: opaque green for executed, opaque red below for
                            // cancelled.
                            result.setTextColor(0xff04d811);
                            result.setText(R.string.msgExecutedScenario);
                            count.setVisibility(View.GONE);
                            result.setVisibility(View.VISIBLE);
                            break;

                        case SCENARIO_ANNULLATO:
                            playPause.setVisibility(View.INVISIBLE);
                            result.setTextColor(0xffc90000);
                            result.setText(R.string.msgCancelledScenario);
                            count.setVisibility(View.GONE);
                            result.setVisibility(View.VISIBLE);
                            listener.onScenarioCancelled();
                            break;
                    }
                }
            }
        }
    }

    public interface ScenariosListener
    {
        ConnectionState connectionState();

        void onScenarioCancelled();
    }

    /**
     * `getView` inflates a new row on every call, so each row gets fresh listeners and its own
     * countdown.
     */
    public class ScenarioAdapter extends ArrayAdapter<Scenario> {
        Context context;
        ArrayList<Scenario> scenarios;
        int layoutId;

        ScenarioAdapter(Context c, int id, ArrayList<Scenario> items) {
            super(c, id, items);
            this.layoutId = id;
            this.context = c;
            this.scenarios = items;
        }


        @Override
        public int getCount() {
            return scenarios.size();
        }

        /**
         * Reads the checkbox state after the click and stores it in `HomeFragment` under the
         * scenario type and id.
         */
        private void onPreferredChanged(Scenario scenario, View v)
        {
            boolean isChecked = ((CheckBox) v).isChecked();
            HomeFragment homeFragment = ((MainActivity) requireActivity()).homeFragment;
            homeFragment.setBookmarkEnabled(EventType.SCENARIO, scenario.id, isChecked);
        }

        /**
         * Same pattern as the bookmark, for the alert flag.
         */
        private void onAlertChanged(Scenario scenario, View v)
        {
            boolean isChecked = ((CheckBox) v).isChecked();
            HomeFragment homeFragment = ((MainActivity) requireActivity()).homeFragment;
            homeFragment.setAlertEnabled(EventType.SCENARIO, scenario.id, isChecked);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) { //call when a list item is visible on screen
            View row;

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);

            Scenario scenario = scenarios.get(position);

            TextView sceName = row.findViewById(R.id.sce_text_view);
            ImageView playPause = row.findViewById(R.id.sce_play_image_view);
            ReverseChronometer count = row.findViewById(R.id.sce_count_text_view);

            if (sceName != null) {
                // Memorizzo lo scenario in tag
                sceName.setTag(scenario);

                // The colour and play icon are reset first. Only idle and running states set the
                // icon and text here; the other states keep the layout defaults.
                sceName.setTextColor(Color.WHITE);
                playPause.setVisibility(View.VISIBLE);
                switch (scenario.state) {
                    case SCENARIO_RIPOSO:
                        playPause.setImageResource(R.drawable.ic_play_symb);
                        sceName.setText(scenario.name);
                        count.setVisibility(View.INVISIBLE);
                        break;

                    case SCENARIO_ESECUZIONE:
                        playPause.setImageResource(R.drawable.ic_stop_symb);
                        sceName.setText(R.string.msgRunningScenario);
                        count.setVisibility(View.VISIBLE);
                        // The countdown starts from the time left, not the full duration, so a row
                        // rebuilt later shows the correct remaining time.
                        startCountdown(count, scenario);
                        break;
                }
            }

            // Both checkboxes start from the state stored in `HomeFragment`, and each click writes
            // the new state back.
            HomeFragment homeFragment = ((MainActivity) requireActivity()).homeFragment;
            boolean isBookmarked = homeFragment.isBookmarkEnabled(EventType.SCENARIO, scenario.id);
            final CheckBox preferred = row.findViewById(R.id.btn_sce_prefer);
            preferred.setChecked(isBookmarked);
            preferred.setOnClickListener(v -> onPreferredChanged(scenario, v));

            boolean isAlerted = homeFragment.isAlertEnabled(EventType.SCENARIO, scenario.id);
            final CheckBox alerted = row.findViewById(R.id.btn_sce_alert_prefer);
            alerted.setChecked(isAlerted);
            alerted.setOnClickListener(v -> onAlertChanged(scenario, v));
            return row;
        }

    }

}
