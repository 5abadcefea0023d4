/*
 * Dialog button listener tied to one DonatorModel instance; each click forwards the dialog and
 * button index to that model's date settings handler.
 */
package com.lanvaria.tornv2301860.model;

import android.content.DialogInterface;

public final class DonatorPositiveListener implements DialogInterface.OnClickListener {
    public final DonatorModel donatorModel;

    public DonatorPositiveListener(DonatorModel donatorModel) {
        this.donatorModel = donatorModel;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.donatorModel.onDateSettingsClick(dialogInterface, which);
    }
}
