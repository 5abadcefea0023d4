/*
 * Wraps one of ten no-argument BrowserViewModel calls as a deferred Function0, chosen by modes 0
 * to 8 in order: load page, reload page, refresh state, update state, show menu, hide menu, open
 * panel, close panel and clear state. Every other value resets the state.
 */
package com.lanvaria.tornv2301860.model;

import functions.Function0;

public final class BrowserDataProvider implements Function0 {
    // Selects which view model call invoke() makes.
    public final int mode;
    public final BrowserViewModel viewModel;

    public BrowserDataProvider(BrowserViewModel browserViewModel, int mode) {
        this.mode = mode;
        this.viewModel = browserViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return BrowserViewModel.loadPage(this.viewModel);
            case 1:
                return BrowserViewModel.reloadPage(this.viewModel);
            case 2:
                return BrowserViewModel.refreshState(this.viewModel);
            case 3:
                return BrowserViewModel.updateState(this.viewModel);
            case 4:
                return BrowserViewModel.showMenu(this.viewModel);
            case 5:
                return BrowserViewModel.hideMenu(this.viewModel);
            case 6:
                return BrowserViewModel.openPanel(this.viewModel);
            case 7:
                return BrowserViewModel.closePanel(this.viewModel);
            case 8:
                return BrowserViewModel.clearState(this.viewModel);
            // Mode 9 and any value above 8 or below 0 reach resetState, so an unexpected mode
            // silently resets.
            default:
                return BrowserViewModel.resetState(this.viewModel);
        }
    }
}
