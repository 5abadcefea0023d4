/*
 * Defers one AdminViewModel call that needs an Android Context. invoke() runs loadWithContext for
 * mode 0 and openWithContext for any other mode, and returns that call's result.
 */
package com.lanvaria.tornv2301860.model;

import android.content.Context;

import functions.Function0;

public final class AdminContextProvider implements Function0 {
    // Selects which view model call invoke() makes.
    public final int mode;
    public final Context context;
    public final AdminViewModel viewModel;

    public AdminContextProvider(AdminViewModel adminViewModel, Context context, int mode) {
        this.mode = mode;
        this.viewModel = adminViewModel;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return AdminViewModel.loadWithContext(this.viewModel, this.context);
            default:
                return AdminViewModel.openWithContext(this.viewModel, this.context);
        }
    }
}
