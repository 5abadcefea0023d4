/*
 * Zero-argument action that runs one AppViewModel operation chosen by mode. Modes 0 to 6 in turn
 * report a bug, copy device info, clear the cache, show the cookie consent dialog, show the logout
 * confirmation, update for the zoom level and hide the dialog.
 */
package app.ui.dialogs;

import com.lanvaria.tornv2301860.model.AppViewModel;

import app.browser3.AppHelper;

import compat.CompatActivity;

import core.UnitResult;

import functions.Function0;

public final class ViewModelAction implements Function0 {
    public final int mode;
    public final AppViewModel viewModel;

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                viewModel.reportBug();
                break;
            case 1:
                viewModel.copyDeviceInfo();
                break;
            case 2:
                viewModel.clearCache();
                break;
            case 3:
                viewModel.showCookieConsentDialog();
                break;
            case 4:
                viewModel.showLogoutConfirmationDialog();
                break;
            case 5:
                viewModel.updateViewRegardingZoomLevel();
                break;
            case 6:
                viewModel.hideTornDialog();
                break;
            case 7:
                // Mode 7 logs out first and then vibrates the activity fetched after logout.
                viewModel.logout();
                CompatActivity activity = viewModel.getActivity();
                AppHelper.vibrate(activity);
                break;
            default:
                // Any mode outside 0 to 7 acts like mode 6 and then also vibrates the activity.
                viewModel.hideTornDialog();
                activity = viewModel.getActivity();
                AppHelper.vibrate(activity);
                break;
        }
        return UnitResult.INSTANCE;
    }

    public ViewModelAction(AppViewModel viewModel, int mode) {
        this.mode = mode;
        this.viewModel = viewModel;
    }
}
