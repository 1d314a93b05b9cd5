/*
 * Builds the utility page. refresh hides rows whose feature flags in AppState.systemData are off,
 * sets icons and labels from the cached active flags, and gives each row a click handler that
 * issues a command. Each command uses the same shared fields: ReqOrder is cleared, the argument
 * goes into ReqValue, and then one AppState.connect method is called, which the existing comments
 * describe as sending the command and waiting for its ack, so ReqValue must be set before that
 * call. The host activity supplies the OnUtilityListener in onAttach, and the handlers use it for
 * the connection check, page navigation and progress display. The keypad-code restore, keypad-code
 * delete and tag removal first ask through a yes/no dialog.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.mytertrais.R;

public class UtilityFragment extends Fragment {
    /**
     * Holds the first password entry between the two password dialogs; the confirmation dialog
     * compares its own entry against this value.
     */
    private String newPassword;
    /**
     * Set from the host activity in onAttach; every row handler built in refresh calls it, so it
     * must be set before any row is clicked.
     */
    private OnUtilityListener listener;

    /**
     * Opens a yes/no dialog; only Yes clears the request fields and calls setLocUsrTastDefault,
     * and No just lets the dialog close.
     */
    private void confirmRestoreDefault() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Both shared request fields are overwritten so nothing left by an earlier
                        // command remains in them when the call runs.
                        AppState.connect.ReqOrder = "";
                        AppState.connect.ReqValue = "";
                        AppState.connect.setLocUsrTastDefault();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tast_default)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)
                .show();
    }
    /**
     * Same confirmation flow as confirmRestoreDefault, but Yes ends in setLocUsrTastDelete.
     */
    private void confirmDeleteTask() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        AppState.connect.ReqOrder = "";
                        AppState.connect.ReqValue = "";
                        AppState.connect.setLocUsrTastDelete();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tast_delete)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)
                .show();
    }
    /**
     * Reached from the tag row only while tagActive is true; Yes sends ReqValue "0" through
     * setLocUsrTagSet, the same method the tag row calls with "1" to add a tag.
     */
    private void confirmTagDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        AppState.connect.ReqOrder = "";
                        AppState.connect.ReqValue = "0";
                        AppState.connect.setLocUsrTagSet();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog title is util_tag_del, the same string the tag row shows as its label while a
        // tag is active.
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tag_del)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)
                .show();
    }

    /**
     * Re-applies AppState.systemData to the page: it hides disabled rows, attaches new click
     * listeners and updates icons and labels. With a null rootView it searches the activity's
     * whole window and returns silently if the fragment has no activity. onCreateView passes the
     * freshly inflated root because that view is not yet attached to the window.
     */
    public void refresh(View rootView){
        View rv;
        if(rootView == null){
            Activity a = getActivity();
            if(a == null)
                return;

            // findViewById on the decor view returns the first match in the whole window, so these
            // ids need to be unique among everything the activity shows.
            rv = a.getWindow().getDecorView();
        }
        else{
            rv = rootView;
        }

        // Every view is looked up again on each call; the final locals are captured by the click
        // listeners created below.
        final LinearLayout llSetUser = (LinearLayout) rv.findViewById(R.id.llUtilSetUser);
        final LinearLayout llSetPassword = (LinearLayout) rv.findViewById(R.id.llUtilSetPw);
        final LinearLayout llManageUsers = (LinearLayout) rv.findViewById(R.id.llManageUsers);
        final LinearLayout llMaint = (LinearLayout) rv.findViewById(R.id.llManut);
        final LinearLayout llSensorWalk = (LinearLayout) rv.findViewById(R.id.llTestSensor);
        final LinearLayout llSiren = (LinearLayout) rv.findViewById(R.id.llTestSiren);
        final LinearLayout llLocalUserTastDefault = (LinearLayout) rv.findViewById(R.id.llLocUsrTastDeafult);
        final LinearLayout llLocalUserTastDelete = (LinearLayout) rv.findViewById(R.id.llLocUsrTastDelete);
        final LinearLayout llLocalUserRadiocomSet = (LinearLayout) rv.findViewById(R.id.llRadioCom);
        final LinearLayout llLocalUserTag = (LinearLayout) rv.findViewById(R.id.llTag);
        final LinearLayout llLocalUserOnDemand = (LinearLayout) rv.findViewById(R.id.llOnDemand);
        final TextView tvTag = (TextView) rv.findViewById(R.id.utilTagTv);
        final TextView tvRadiocom = (TextView) rv.findViewById(R.id.utilRadioComTv);
        final View llSetUserSep = rv.findViewById(R.id.llUtilSetUserSep);
        final View llSetPasswordSep = rv.findViewById(R.id.llUtilSetPwSep);
        final View llManageUsersSep = rv.findViewById(R.id.llManageUsersSep);
        final View llLocalUserTastDefaultSep = rv.findViewById(R.id.llUtilTastDefaultSep);
        final View llLocalUserTastDeleteSep = rv.findViewById(R.id.llUtilTastDeleteSep);
        final View llMaintSep = rv.findViewById(R.id.llManutSep);
        final View llSensorWalkSep = rv.findViewById(R.id.llTestSensorSep);
        final View llSirenSep = rv.findViewById(R.id.llTestSirenSep);
        final View llLocalUserRadiocomSetSep = rv.findViewById(R.id.llRadioComSep);
        final View llLocalUserOnDemandSep = rv.findViewById(R.id.llOnDemandSep);
        final ImageView maintImg = rv.findViewById(R.id.utilManutImg);
        final ImageView sensorWalkImg = rv.findViewById(R.id.utilTestSensorImg);
        final ImageView tagImg = rv.findViewById(R.id.utilTagImg);
        final ImageView radiocomImg = rv.findViewById(R.id.utilRadioComImg);
        final ImageView onDemandImg = rv.findViewById(R.id.utilOnDemandImg);

        // Rows are only ever set to GONE here and never made visible again, so a feature enabled
        // after the view was built stays hidden until the view is re-created.
        if(AppState.systemData.users.isEmpty()){
            llManageUsers.setVisibility(View.GONE);
            llManageUsersSep.setVisibility(View.GONE);
        }
        // One flag controls both the user-name row and the password row, along with their
        // separators.
        if(!AppState.systemData.userPasswordEnabled){
            llSetUser.setVisibility(View.GONE);
            llSetPassword.setVisibility(View.GONE);
            llSetUserSep.setVisibility(View.GONE);
            llSetPasswordSep.setVisibility(View.GONE);
        }
        // keypadCodeEnabled controls both the restore-default row and the delete row.
        if(!AppState.systemData.keypadCodeEnabled){
            llLocalUserTastDefault.setVisibility(View.GONE);
            llLocalUserTastDelete.setVisibility(View.GONE);
            llLocalUserTastDefaultSep.setVisibility(View.GONE);
            llLocalUserTastDeleteSep.setVisibility(View.GONE);
        }
        if(!AppState.systemData.radiocomEnabled){
            llLocalUserRadiocomSet.setVisibility(View.GONE);
            llLocalUserRadiocomSetSep.setVisibility(View.GONE);
        }
        if(!AppState.systemData.maintenanceEnabled) {
            llMaint.setVisibility(View.GONE);
            llMaintSep.setVisibility(View.GONE);
        }
        if(!AppState.systemData.sensorWalkEnabled) {
            llSensorWalk.setVisibility(View.GONE);
            llSensorWalkSep.setVisibility(View.GONE);
        }
        if(!AppState.systemData.sirenTestEnabled) {
            llSiren.setVisibility(View.GONE);
            llSirenSep.setVisibility(View.GONE);
        }
        if(!AppState.systemData.onDemandEnabled) {
            llLocalUserOnDemand.setVisibility(View.GONE);
            llLocalUserOnDemandSep.setVisibility(View.GONE);
        }


        //regola lo stato e gli eventi click per la riga user
        llSetUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connection guard repeated in every command row: unless the state is exactly
                // isConnected, a short toast is shown and nothing is sent.
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Single text dialog; OK sends whatever was typed through setUserNameInDevice, and
                // an empty field is sent as an empty string.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.util_set_user);

                // Set up the input
                final EditText input = new EditText(getActivity());
                // Specify the type of input expected
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String origValue = input.getText().toString();

                        //carica i parametri del cmd
                        AppState.connect.ReqOrder = "";
                        AppState.connect.ReqValue = origValue;

                        //invia cmd e attende ack
                        AppState.connect.setUserNameInDevice();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        /*
         * Evento: utente vuole memorizzare una nuova password di accesso.
         *
         */
        llSetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password entry takes two dialogs: the first stores its text in newPassword, its
                // OK opens the second, and only a matching second entry is sent through
                // setUserPwInDevice.
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.util_set_pw);

                // Set up the input
                final EditText input = new EditText(getActivity());
                input.setTransformationMethod(PasswordTransformationMethod.getInstance()); //mask password
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored in the field so the nested confirmation listener below can
                        // compare against it after this dialog closes.
                        newPassword = input.getText().toString();

                        // The second dialog is built inside the first one's OK handler, so the two
                        // steps always run in order. The inner input shadows the outer one, so the
                        // check below reads only the confirmation entry.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.util_reset_pw);

                        // Set up the input
                        final EditText input = new EditText(getActivity());
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance()); //mask password
                        builder.setView(input);

                            // Set up the buttons
                        builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String origValue = input.getText().toString();

                                // Example: "abc" then "abc" sends "abc"; "abc" then "abd" shows
                                // only the toast, and the user must start again from the first
                                // dialog. Two empty entries also match and send "".
                                if(origValue.equals(newPassword)){
                                    //carica i parametri del cmd
                                    AppState.connect.ReqOrder = "";
                                    AppState.connect.ReqValue = origValue;

                                    //invia cmd e attende ack
                                    AppState.connect.setUserPwInDevice();
                                }
                                else{
                                    Toast.makeText(getActivity(), R.string.util_not_match_pw, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        /*
         * Evento: utente vuole apre le gestione utenti.
         *
         */
        llManageUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user list through the host with no arguments; this is the only row
                // handler that does not check the connection first.
                listener.openPage(Screen.USERS_LIST, null);
            }
        });

        /*
         * Evento: utente vuole abilitare/disabilitare la manutenzione.
         *
         */
        llMaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                //carica i parametri del cmd
                AppState.connect.ReqOrder = "";

                // Toggle: the value sent is the opposite of the cached state, e.g. maintActive
                // true sends "0". The icon updates only when refresh runs again after the
                // device state changes.
                if(AppState.systemData.maintActive)
                    AppState.connect.ReqValue = String.valueOf(0);
                else
                    AppState.connect.ReqValue = String.valueOf(1);

                //invia cmd e attende ack
                AppState.connect.setTestManut();
            }
        });

        /*
         * Evento: utente vuole abilitare/disabilitare il sensor walk.
         *
         */
        llSensorWalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                //carica i parametri del cmd
                AppState.connect.ReqOrder = "";

                // Same inverted toggle as maintenance, based on sensorWalkActive.
                if(AppState.systemData.sensorWalkActive)
                    AppState.connect.ReqValue = String.valueOf(0);
                else
                    AppState.connect.ReqValue = String.valueOf(1);

                //invia cmd e attende ack
                AppState.connect.setTestSensorWalk();
            }
        });

        /*
         * Evento: utente vuole testare la sirena.
         *
         */
        llSiren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                //carica i parametri del cmd
                AppState.connect.ReqOrder = "";
                // The siren test is sent with an empty ReqValue.
                AppState.connect.ReqValue = "";

                //invia cmd e attende ack
                AppState.connect.setTestSiren();
            }
        });

        /*
         * Evento: utente vuole ripristinare i parametri di default
         *
         */
        llLocalUserTastDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The connection is checked only here, before the dialog opens; the Yes handler in
                // confirmRestoreDefault sends without checking again.
                confirmRestoreDefault();
            }
        });

        /*
         * Evento: utente vuole cancellare i parametri
         *
         */
        llLocalUserTastDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                confirmDeleteTask();
            }
        });

        /*
         * Evento: utente vuole abilitare/disabilitare il radiocomando
         *
         */
        llLocalUserRadiocomSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                //carica i parametri del cmd
                AppState.connect.ReqOrder = "";

                // Inverted toggle on radiocomActive: while active it sends "0". The label set at
                // the end of refresh matches this, reading util_radiocom_disabil while active.
                if(AppState.systemData.radiocomActive)
                    AppState.connect.ReqValue = "0";
                else
                    AppState.connect.ReqValue = "1";

                //invia cmd e attende ack
                AppState.connect.setLocUsrRadiocomSet();
            }
        });

        /*
         * Evento: utente vuole abilitare/disabilitare il on demand
         *
         */
        llLocalUserOnDemand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                //carica i parametri del cmd
                AppState.connect.ReqOrder = "";

                // Same inverted toggle on onDemandActive; the icon changes only when refresh runs
                // again after the cached flag has changed.
                if (AppState.systemData.onDemandActive)
                    AppState.connect.ReqValue = "0";
                else
                    AppState.connect.ReqValue = "1";

                //invia cmd e attende ack
                AppState.connect.setLocUsrOnDemandSet();
            }
        });

        /*
         * Evento: aggiungo/rimuovo tag
         *
         */
        llLocalUserTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() != ConnectionState.isConnected){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The tag toggle is asymmetric: removal asks for confirmation and sends "0", while
                // adding sends "1" at once, with a progress message from the host.
                if(AppState.systemData.tagActive){
                    confirmTagDelete();
                }
                else {
                    AppState.connect.ReqOrder = "";
                    AppState.connect.ReqValue = "1";

                    // Progress is shown before the command call, so it is already on screen while
                    // the add runs; the trailing arguments are passed unchanged to the host's
                    // showProgress.
                    listener.showProgress(getString(R.string.util_tag_add_box), 0, false, 1, 0);
                    AppState.connect.setLocUsrTagSet();
                }
            }
        });


        //regola stato manutenzione
        if(AppState.systemData.maintActive)
            maintImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            maintImg.setImageResource(R.drawable.ic_stato_zona_aperto);

        //regola stato sensor walk
        if(AppState.systemData.sensorWalkActive)
            sensorWalkImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            sensorWalkImg.setImageResource(R.drawable.ic_stato_zona_aperto);

        //regola stato on demand
        if(AppState.systemData.onDemandActive) {
            // As with the maintenance and sensor walk icons above, an active flag selects
            // ic_stato_zona_chiuso and an inactive one selects ic_stato_zona_aperto. Calling
            // refresh again after the cached flags change is what updates these icons.
            onDemandImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        }
        else {
            onDemandImg.setImageResource(R.drawable.ic_stato_zona_aperto);
        }

        //regola stato tag
        if(AppState.systemData.tagActive) {
            // While a tag is active the row offers removal, so its label switches to util_tag_del;
            // otherwise it offers util_tag_add.
            tagImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
            tvTag.setText(R.string.util_tag_del);
        }
        else {
            tagImg.setImageResource(R.drawable.ic_stato_zona_aperto);
            tvTag.setText(R.string.util_tag_add);
        }

        //regola stato radiocomando
        if(AppState.systemData.radiocomActive) {
            radiocomImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
            tvRadiocom.setText(R.string.util_radiocom_disabil);
        }
        else{
            radiocomImg.setImageResource(R.drawable.ic_stato_zona_aperto);
            tvRadiocom.setText(R.string.util_radiocom_abil);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is taken only from an Activity context. A host that does not implement
        // OnUtilityListener fails here with a ClassCastException that names the activity, instead
        // of failing later on a click. With any other context the listener stays unset.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                listener = (OnUtilityListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnUtilityListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared title view is set first, then refresh runs on the root before it is returned,
        // so rows and listeners are ready the first time the page appears.
        View rootView = inflater.inflate(R.layout.fragment_utility, container, false);
        TextView title = rootView.findViewById(R.id.infoTitleInt);
        title.setText(R.string.barUtility);

        refresh(rootView);

        return rootView;
    }
    @Override
    public void onResume(){
        super.onResume();
        // Records this page in AppState.currentPage each time the fragment resumes, as
        // EmptyFragment does with Screen.EMPTY.
        AppState.currentPage = Screen.UTILITY;
    }

    // Callbacks the host activity must provide
    public interface OnUtilityListener {
        /**
         * In this class it is called only by the tag-add path, with a message resolved from
         * resources.
         */
        void showProgress(String msg, int style, boolean cancelable, int cancelAction, int cancelValue);
        /**
         * Called by the manage-users row with Screen.USERS_LIST and a null Bundle.
         */
        void openPage(Screen page, Bundle args);
        /**
         * Checked by every command row; anything other than ConnectionState.isConnected blocks the
         * command with a toast.
         */
        ConnectionState connectionState();
    }
}
