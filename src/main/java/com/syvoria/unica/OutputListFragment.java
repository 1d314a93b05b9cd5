/*
 * Lists the controllable outputs and sends commands for them over the connection in AppState.
 * OutputListAdapter builds one row per entry, turning entries marked changed into section headers.
 * It tags each output row's text view with its Output and, for motors, with a collapsed flag. A
 * click, allowed only while connected, goes to setupOutputRow, which acts on the row according to
 * the output's type. updateOutputImage later redraws one output's lamp from the stored state.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import java.util.ArrayList;

/**
 * Elenco delle uscite comandabili.
 */
public class OutputListFragment extends ListFragment {

    /**
     * The host activity, cast in onAttach; it is checked for a live connection on every click.
     */
    private OutputListener listener;

    public interface OutputListener{
        ConnectionState connectionState();
    }

    /**
     * Only the positive button sends anything: the output number goes into ReqOrder, ReqValue is
     * left empty, then changeSmoke runs and the progress display is shown; the negative button
     * just dismisses.
     */
    static void showSmokeConfirmDialog(final MainActivity activ, final int nOut, String titol) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        AppState.connect.ReqOrder = Integer.toString(nOut);
                        AppState.connect.ReqValue = "";
                        AppState.connect.changeSmoke();

                        activ.showProgress("", 0, false, 4, 0);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activ);
        // The title is the output's own text on one line with the fixed confirmation title below
        // it.
        builder.setTitle(titol+"\n"+ activ.getString(R.string.titleSmokeConfirm));
        builder.setMessage(activ.getString(R.string.confirm_action_simple)).setPositiveButton(activ.getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(activ.getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Acts on the clicked row for the output at position in output. Position must index the same
     * list the adapter shows, and row must be a view built by OutputListAdapter so that the ids
     * and tags read here exist.
     */
    public static void setupOutputRow(final MainActivity activity, View row, int position, ListView lv, ArrayList<SystemData.Output> output) {
        final TextView commandText;
        final ImageView commandImage;

        final SystemData.Output item;

        commandText = (TextView) row.findViewById(R.id.out_text_view);
        commandImage = (ImageView) row.findViewById(R.id.command_expand);
        LinearLayout commandButtonsT = (LinearLayout) row.findViewById(R.id.motor_buttons_ll);

        item=output.get(position);

        // Section headers have changed set and none of the views looked up above, so nothing is
        // done for them.
        if(item.changed)
            return;
        switch (item.type) {
            case OUT:
                // A plain output is toggled: OUT_OFF sends value 1 and OUT_ON sends 0, while any
                // other state sends nothing; no progress display is shown for this case.
                switch (item.state) {
                    case OUT_OFF:
                        AppState.connect.ReqOrder = Integer.toString(item.number);
                        AppState.connect.ReqValue = String.valueOf(1);
                        AppState.connect.changeOutput();
                        break;
                    case OUT_ON:
                        AppState.connect.ReqOrder = Integer.toString(item.number);
                        AppState.connect.ReqValue = String.valueOf(0);
                        AppState.connect.changeOutput();
                        break;
                }
                break;

            case MOTOR:

                // This Boolean tag is set by getView and tells whether the motor row is collapsed;
                // it must be present before the row is clicked.
                if((Boolean)commandText.getTag(R.string.motor_item_collapsed)) {
                    commandImage.setImageResource(R.drawable.ic_expand_arrow_top);
                    commandText.setTag(R.string.motor_item_collapsed, false);
                    commandButtonsT.setVisibility(View.VISIBLE);

                    AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT
                    );
                    row.setLayoutParams(param);
                    // force view to be laid out again
                    row.requestLayout();

                    // The button listeners are bound each time the row expands; each sends the
                    // motor's number with 0 for close, 1 for open and 2 for partial open.
                    ImageView mButtClose = (ImageView) row.findViewById(R.id.mot_butt_close);
                    ImageView mButtOpen = (ImageView) row.findViewById(R.id.mot_butt_open);
                    ImageView mButtOpenPa = (ImageView) row.findViewById(R.id.mot_butt_open_partial);
                    mButtClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppState.connect.ReqOrder = Integer.toString(item.number);
                            AppState.connect.ReqValue = String.valueOf(0);
                            AppState.connect.changeMotore();

                            activity.showProgress("", 0, false, 4, 0);
                        }
                    });
                    mButtOpen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppState.connect.ReqOrder = Integer.toString(item.number);
                            AppState.connect.ReqValue = String.valueOf(1);
                            AppState.connect.changeMotore();

                            activity.showProgress("", 0, false, 4, 0);
                        }
                    });
                    mButtOpenPa.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppState.connect.ReqOrder = Integer.toString(item.number);
                            AppState.connect.ReqValue = String.valueOf(2);
                            AppState.connect.changeMotore();

                            activity.showProgress("", 0, false, 4, 0);
                        }
                    });

                    // Selects the expanded row so the list scrolls to it.
                    lv.setSelection(position);

                } else {
                    // Collapsing only hides the buttons and sets the tag back; the listeners bound
                    // earlier stay on the hidden views.
                    commandImage.setImageResource(R.drawable.ic_expand_arrow);
                    commandText.setTag(R.string.motor_item_collapsed, true);
                    commandButtonsT.setVisibility(View.GONE);

                    AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT
                    );
                    row.setLayoutParams(param);
                    // force view to be laid out again
                    row.requestLayout();
                }
                break;
            case EVPROG:
                // A programmed event takes no value, so ReqValue is empty.
                AppState.connect.ReqOrder = Integer.toString(item.number);
                AppState.connect.ReqValue = "";
                AppState.connect.changeEvProg();

                activity.showProgress("", 0, false, 4, 0);
                break;
            case SMOKEGEN:
                showSmokeConfirmDialog(activity,item.number,item.text);// richiedo la conferma, all'interno invio il messaggio
                break;
        }
    }

    /**
     * Looks only at the rows now on screen; an output scrolled out of view is skipped here and
     * gets its image when its row is built again.
     */
    public void updateOutputImage(int nOut){

        for(int i=0; i < getListView().getChildCount(); i++) {

            View row = getListView().getChildAt(i);
            final ImageView imageV = (ImageView) row.findViewById(R.id.out_image_view);
            final TextView textV = (TextView) row.findViewById(R.id.out_text_view);


            // Section header rows have no out_text_view, so textV is null and they are skipped.
            if(textV!=null) {
                if (((SystemData.Output) textV.getTag()).type==SystemData.EventType.OUT&&((SystemData.Output) textV.getTag()).number == nOut){
                    // The image follows the state stored in systemData, not the row's tag: OUT_OFF
                    // gives the off lamp and any other state the on lamp; the loop stops at the
                    // first match.
                    imageV.setImageResource(AppState.systemData.findOutput(nOut,SystemData.EventType.OUT).state == SystemData.OutputState.OUT_OFF ? R.drawable.ic_lampa_spenta : R.drawable.ic_lampa_accesa);
                    break;
                }

            }
        }
    }


    /**
     * Builds rows from items, which also gives getCount.
     */
    public static class OutputListAdapter extends ArrayAdapter<SystemData.Output> {
        int layoutResourceId;
        Context context;
        ArrayList<SystemData.Output> items;

        OutputListAdapter(Context context, int layoutResourceId, ArrayList<SystemData.Output> items){
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public View getView(int viewPosition, View convertView, ViewGroup parent) {
            // The context must be an Activity for this cast.
            LayoutInflater vi = ((Activity)context).getLayoutInflater();
            View row;

            // Entries with changed set are shown as section headers holding only their text.
            if(items.get(viewPosition).changed) {
                row = vi.inflate(R.layout.layout_section, parent, false);
                TextView tv=(TextView)row.findViewById(R.id.tvSectionTitle);
                tv.setText(items.get(viewPosition).text);
            } else {
                // A new row is inflated on every call and convertView is not reused, so the
                // collapsed tag checked below is always absent and every motor row starts
                // collapsed.
                row = vi.inflate(layoutResourceId, parent, false);

                com.syvoria.unica.SystemData.Output item;
                item=items.get(viewPosition);
                ImageView imageView = (ImageView) row.findViewById(R.id.out_image_view);

                TextView commandText = (TextView) row.findViewById(R.id.out_text_view);

                ImageView commandImage = (ImageView) row.findViewById(R.id.command_expand);
                LinearLayout commandButtons = (LinearLayout) row.findViewById(R.id.motor_buttons_ll);


                // The tag without a key holds the Output itself; updateOutputImage reads it back
                // to find the row for an output number.
                commandText.setTag(items.get(viewPosition));

                commandText.setText(item.text);

                switch (items.get(viewPosition).type) {
                    case OUT:
                        commandButtons.setVisibility(View.GONE);
                        commandImage.setVisibility(View.GONE);

                        // States other than OUT_OFF and OUT_ON leave the image as the layout sets
                        // it.
                        switch (item.state) {
                            case OUT_OFF:
                                imageView.setImageResource(R.drawable.ic_lampa_spenta);
                                break;
                            case OUT_ON:
                                imageView.setImageResource(R.drawable.ic_lampa_accesa);
                                break;
                        }
                        break;

                    case MOTOR:
                        // Motor rows keep the expand arrow and the button strip as the layout sets
                        // them; setupOutputRow shows and hides the strip.
                        imageView.setVisibility(View.GONE);
                        if (commandText.getTag(R.string.motor_item_collapsed)==null)
                            commandText.setTag(R.string.motor_item_collapsed, true);
                        break;

                    case EVPROG:
                    case SMOKEGEN:
                        commandButtons.setVisibility(View.GONE);
                        commandImage.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                        break;
                }
            }

            return row;
        }
    }



    public OutputListFragment() {
    }

    @Override
    public void onAttach(Context a) {
        super.onAttach(a);
        if (a instanceof Activity) {
            Activity activity = (Activity) a;
            try {
                listener = (OutputListener) activity;
            } catch (ClassCastException co) {
                throw new ClassCastException(activity.toString() + " must implement OutputListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list comes from TaskFragment for the OUT type; onListItemClick fetches it again and
        // indexes it by position.
        setListAdapter(new OutputListAdapter(getActivity(), R.layout.output_list_item, TaskFragment.findEntriesByType(SystemData.EventType.OUT)));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses a layout whose title view is set to the outputs label.
        View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);

        ((TextView)view.findViewById(R.id.infoTitleInt)).setText(R.string.cmdOutputs);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current page each time it comes to the front.
        AppState.currentPage=Screen.OUTPUTS_LIST;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	//controllo connessione esistente
        if(listener.connectionState()== ConnectionState.isConnected) {
            // The list is fetched again here instead of taken from the adapter, so it must keep
            // the same order for position to match.
            setupOutputRow((MainActivity) getActivity(), v, position, l, TaskFragment.findEntriesByType(SystemData.EventType.OUT));
        }
        else
            Toast.makeText(getActivity().getApplicationContext(),R.string.comConnAbsent,Toast.LENGTH_SHORT).show();

    }

}
