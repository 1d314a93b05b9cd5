/*
 * Handles the OK button of the delete confirmation built by DeleteButtonListener. When a network
 * is available it asks the fragment's presenter to unregister the device by name, passing the row
 * position. Otherwise it shows a no-connection toast.
 */
package com.syvoria.unica;

import android.content.DialogInterface;
import android.widget.Toast;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final DeleteButtonListener deleteListener;

    ConfirmDeleteListener(
        DeleteButtonListener deleteListener
    ) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (CommonUtils.isNetworkAvailable(deleteListener.adapter.getContext())) {
            deleteListener.fragment.accountPresenter.unregisterDevice(deleteListener.device.deviceName, deleteListener.position);
        } else {
            Toast toast = Toast.makeText(deleteListener.fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
