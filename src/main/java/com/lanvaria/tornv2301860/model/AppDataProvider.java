/*
 * Wraps one of six no-argument AppViewModel loaders as a deferred Function0, chosen by mode: 0
 * settings, 1 profile, 2 theme, 3 state, 4 config, and status for anything else.
 */
package com.lanvaria.tornv2301860.model;

import functions.Function0;

public final class AppDataProvider implements Function0 {
    // Selects which view model call invoke() makes.
    public final int mode;
    public final AppViewModel viewModel;

    public AppDataProvider(AppViewModel appViewModel, int mode) {
        this.mode = mode;
        this.viewModel = appViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return AppViewModel.loadSettings(this.viewModel);
            case 1:
                return AppViewModel.loadProfile(this.viewModel);
            case 2:
                return AppViewModel.loadTheme(this.viewModel);
            case 3:
                return AppViewModel.loadState(this.viewModel);
            case 4:
                return AppViewModel.loadConfig(this.viewModel);
            // Mode 5 and any value outside 0 to 4, negatives included, load the status.
            default:
                return AppViewModel.loadStatus(this.viewModel);
        }
    }
}
