/*
 * No-argument callback that runs one navigation or dismissal step on the browser view model. The
 * action code given at construction chooses the step, and every branch returns the shared unit
 * result.
 */
package app.browser2;

import android.webkit.WebView;

import com.lanvaria.tornv2301860.model.BrowserViewModel;

import core.UnitResult;

import functions.Function0;

public final class BrowserNavAction implements Function0 {
    public final int action;
    public final BrowserViewModel viewModel;

    public BrowserNavAction(BrowserViewModel browserViewModel, int action) {
        this.action = action;
        this.viewModel = browserViewModel;
    }

    @Override
    public final Object invoke() {
        // Codes 0 and 1 both only hide the URL manager. Code 2 copies the current tab URL before
        // it hides the manager. Code 3 hides the bottom sheet, and code 4 hides the sheet and then
        // calls the view model's confirmation step.
        switch (this.action) {
            case 0:
                this.viewModel.hideUrlManager();
                return UnitResult.INSTANCE;
            case 1:
                this.viewModel.hideUrlManager();
                return UnitResult.INSTANCE;
            case 2:
                BrowserViewModel viewModel = this.viewModel;
                viewModel.copyCurrentTabUrl();
                viewModel.hideUrlManager();
                return UnitResult.INSTANCE;
            case 3:
                this.viewModel.hideBottomModalSheet();
                return UnitResult.INSTANCE;
            case 4:
                BrowserViewModel model = this.viewModel;
                model.hideBottomModalSheet();
                model.confirmSamsungInfo();
                return UnitResult.INSTANCE;
            default:
                // Any other code, such as 5, goes back one page in the current web view. When no
                // web view is set, nothing happens.
                WebView value = (WebView) this.viewModel.getCurrentWebView().getValue();
                if (value != null) {
                    value.goBack();
                }
                return UnitResult.INSTANCE;
        }
    }
}
