/*
 * Stateless dialog button listener that forwards the dialog and the clicked button index to
 * DonatorModel's static dismiss handler.
 */
package com.lanvaria.tornv2301860.model;

import android.content.DialogInterface;

public final class DonatorDialogListener implements DialogInterface.OnClickListener {
    public DonatorDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        DonatorModel.onAlertDismissClick(dialogInterface, which);
    }
}
