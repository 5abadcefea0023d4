/*
 * Callback that takes a boxed Boolean and applies it to one of seven AppViewModel toggles picked
 * by mode, from toggleOption for 0 through toggleState for 5, with toggleFlag for anything else.
 * The view model method's result is returned.
 */
package com.lanvaria.tornv2301860.model;

import functions.FlowCollector;

public final class AppFlagSetter implements FlowCollector {
    // Selects which flag invoke() sets.
    public final int mode;
    public final AppViewModel viewModel;

    public AppFlagSetter(AppViewModel appViewModel, int mode) {
        this.mode = mode;
        this.viewModel = appViewModel;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        // Unboxing happens before the switch, so whatever the mode, a null argument throws
        // NullPointerException and a non-Boolean throws ClassCastException.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        switch (mode) {
            case 0:
                return AppViewModel.toggleOption(this.viewModel, booleanValue);
            case 1:
                return AppViewModel.toggleSetting(this.viewModel, booleanValue);
            case 2:
                return AppViewModel.toggleMode(this.viewModel, booleanValue);
            case 3:
                return AppViewModel.toggleFeature(this.viewModel, booleanValue);
            case 4:
                return AppViewModel.togglePreference(this.viewModel, booleanValue);
            case 5:
                return AppViewModel.toggleState(this.viewModel, booleanValue);
            // Mode 6 and any out-of-range value land here.
            default:
                return AppViewModel.toggleFlag(this.viewModel, booleanValue);
        }
    }
}
