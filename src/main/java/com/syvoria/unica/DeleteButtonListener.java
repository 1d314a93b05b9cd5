/*
 * Handles a row's delete button. It keeps the fragment, adapter, device and row position captured
 * when the row was bound, and shows a confirmation dialog. ConfirmDeleteListener, wired to the OK
 * button, reads these fields to send the unregister request, while Cancel only closes the dialog.
 */
package com.syvoria.unica;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syvoria.mytertrais.R;

class DeleteButtonListener implements View.OnClickListener {

    final AccountListFragment fragment;
    final AccountListFragment.AccountAdapter adapter;
    final DeviceDetail device;
    final int position;

    DeleteButtonListener(
        AccountListFragment fragment,
        AccountListFragment.AccountAdapter adapter,
        DeviceDetail device,
        int position
    ) {
        this.fragment =  fragment;
        this.adapter = adapter;
        this.device = device;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(adapter.getContext());
        dialogBuilder.setMessage(R.string.errDeleteEmailConfirm);
        dialogBuilder.setPositiveButton(R.string.ok, new ConfirmDeleteListener(this));
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        Dialog dialog = dialogBuilder.create();
        // A touch outside the dialog does not dismiss it, so only the buttons or the back key
        // close it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }
}
