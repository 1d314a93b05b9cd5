/*
 * Handles a tap on a bookmarked scenario button. If the scenario's alert preference is set, a
 * yes/no dialog showing its name must be confirmed first; otherwise the scenario is requested at
 * once.
 */
package com.syvoria.unica;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syvoria.mytertrais.R;

class ScenarioClickListener implements View.OnClickListener {

    final HomeFragment homeFragment;
    final SystemData.Scenario scenario;

    ScenarioClickListener (HomeFragment homeFragment, SystemData.Scenario scenario) {
        this.homeFragment = homeFragment;
        this.scenario = scenario;
    }

    public void onClick(View view) {

        // Keyed by scenario id, so this matches the AlertScenary preference that setAlertEnabled
        // writes for the same id.
        if (homeFragment.isAlertEnabled (SystemData.EventType.SCENARIO , scenario.id))  {
            AlertDialog.Builder builder = new AlertDialog.Builder(homeFragment.getActivity());
            builder.setMessage(scenario.name);
            builder.setTitle(R.string.confirm_action_simple)
                    .setPositiveButton(R.string.confirm_action_yes, new ScenarioConfirmListener(this))
                    .setNegativeButton(R.string.confirm_action_no, null);
            builder.create().show();
        }
        else
            homeFragment.runScenario (scenario);
    }
}
