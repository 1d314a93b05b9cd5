/*
 * Handles a tap on a bookmarked event-program button. If the per-device alert preference for that
 * program number is on, it asks for confirmation first; otherwise it starts the program straight
 * away through the fragment.
 */
package com.syvoria.unica;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syvoria.mytertrais.R;

class EventProgClickListener implements View.OnClickListener {

    final HomeFragment homeFragment;
    final SystemData.Output output;

    EventProgClickListener (HomeFragment homeFragment, SystemData.Output output) {
        this.homeFragment = homeFragment;
        this.output = output;
    }

    public void onClick(View view) {
        // Declining the dialog does nothing. Only the positive button, through
        // EventProgConfirmListener, reaches runEventProg.
        if (homeFragment.isAlertEnabled (SystemData.EventType.EVPROG  , output.number))  {
            AlertDialog.Builder builder = new AlertDialog.Builder(homeFragment.getActivity());
            builder.setMessage(output.text);
            builder.setTitle(R.string.confirm_action_simple)
                    .setPositiveButton(R.string.confirm_action_yes, new EventProgConfirmListener(this))
                    .setNegativeButton(R.string.confirm_action_no, null);
            builder.create().show();
        }
        else
            homeFragment.runEventProg (output);
    }
}
