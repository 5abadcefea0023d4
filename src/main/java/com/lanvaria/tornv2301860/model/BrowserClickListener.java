/*
 * Click listener bound to a BrowserViewModel and an InputDialog. The mode picks confirm for 0,
 * cancel for 1 and neutral for anything else, and the clicked view is passed on along with both.
 */
package com.lanvaria.tornv2301860.model;

import android.view.View;

import ui.dialog.InputDialog;

public final class BrowserClickListener implements View.OnClickListener {
    // Selects which click handler onClick() calls.
    public final int mode;
    /**
     * Holds the dialog passed at construction, so each listener instance acts only on that dialog.
     */
    public final InputDialog source;
    public final BrowserViewModel viewModel;

    public BrowserClickListener(BrowserViewModel browserViewModel, InputDialog inputDialog, int mode) {
        this.mode = mode;
        this.viewModel = browserViewModel;
        this.source = inputDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                BrowserViewModel.onConfirmClick(this.viewModel, this.source, view);
                return;
            case 1:
                BrowserViewModel.onCancelClick(this.viewModel, this.source, view);
                return;
            default:
                BrowserViewModel.onNeutralClick(this.viewModel, this.source, view);
                return;
        }
    }
}
