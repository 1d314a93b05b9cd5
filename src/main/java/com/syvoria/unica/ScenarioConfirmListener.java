/*
 * Yes-button handler of the scenario confirmation dialog; runScenario still checks the connection
 * and the scenario state.
 */
package com.syvoria.unica;

import android.content.DialogInterface;

class ScenarioConfirmListener implements DialogInterface.OnClickListener {

    final ScenarioClickListener clickListener;

    ScenarioConfirmListener (ScenarioClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void onClick(DialogInterface dialog, int id) {
        clickListener.homeFragment.runScenario(clickListener.scenario);
    }
}
