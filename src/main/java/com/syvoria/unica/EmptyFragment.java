/*
 * Shows a placeholder page. Each time it starts, it sets the info bar text to the select-device
 * prompt when AppState.userList has entries and clears it otherwise. On resume it records
 * Screen.EMPTY as the current page in AppState.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.mytertrais.R;

public class EmptyFragment extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.empty_fragment, container, false);
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        AppState.currentPage = Screen.EMPTY;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start so the hint follows changes to AppState.userList between visits.
        updateNoDevicesText();
    }

    public void updateNoDevicesText() {
        // The view is looked up in the host activity, not in this fragment's own view, so
        // idNoDevices must belong to the activity layout.
        TextView tv = getActivity().findViewById(R.id.idNoDevices);

        //messaggio della barra informativa
        if (AppState.userList.size() > 0) {
            tv.setText(R.string.selectDevice);
        } else {
            tv.setText("");
        }
    }
}
