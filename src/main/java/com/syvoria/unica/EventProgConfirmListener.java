/*
 * Positive-button handler of the event-program confirmation dialog; it runs the output held by the
 * click listener that opened the dialog.
 */
package com.syvoria.unica;

import android.content.DialogInterface;

class EventProgConfirmListener implements DialogInterface.OnClickListener {
    final EventProgClickListener clickListener;

    EventProgConfirmListener (EventProgClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void onClick(DialogInterface dialog, int id) {
        clickListener.homeFragment.runEventProg(clickListener.output);
    }
}
