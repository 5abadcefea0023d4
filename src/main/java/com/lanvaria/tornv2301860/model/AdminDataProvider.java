/*
 * Turns one of six no-argument AdminViewModel actions into a deferred Function0, chosen by mode: 0
 * fetch, 1 refresh, 2 reload, 3 clear, 4 reset, and load for anything else.
 */
package com.lanvaria.tornv2301860.model;

import functions.Function0;

public final class AdminDataProvider implements Function0 {
    // Selects which view model call invoke() makes.
    public final int mode;
    public final AdminViewModel viewModel;

    public AdminDataProvider(AdminViewModel adminViewModel, int mode) {
        this.mode = mode;
        this.viewModel = adminViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return AdminViewModel.fetchData(this.viewModel);
            case 1:
                return AdminViewModel.refreshData(this.viewModel);
            case 2:
                return AdminViewModel.reloadData(this.viewModel);
            case 3:
                return AdminViewModel.clearData(this.viewModel);
            case 4:
                return AdminViewModel.resetData(this.viewModel);
            // Mode 5 and every value outside 0 to 4, negatives included, reach loadData.
            default:
                return AdminViewModel.loadData(this.viewModel);
        }
    }
}
