/*
 * Defers a push action on AdminViewModel using a stored PushNotifier: mode 0 goes to sendPush and
 * any other mode goes to schedulePush.
 */
package com.lanvaria.tornv2301860.model;

import app.core.PushNotifier;

import functions.Function0;

public final class AdminRequestProvider implements Function0 {
    // Selects which view model call invoke() makes.
    public final int mode;
    /**
     * Holds the notifier passed to the constructor; both branches hand it to the view model
     * unchanged.
     */
    public final PushNotifier request;
    public final AdminViewModel viewModel;

    public AdminRequestProvider(AdminViewModel adminViewModel, PushNotifier notifier, int mode) {
        this.mode = mode;
        this.viewModel = adminViewModel;
        this.request = notifier;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return AdminViewModel.sendPush(this.viewModel, this.request);
            default:
                return AdminViewModel.schedulePush(this.viewModel, this.request);
        }
    }
}
