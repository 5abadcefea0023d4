/*
 * Composable content lambda that renders one of two screens for an activity and its browser view
 * model. The composer comes in as the first invoke argument, and the second argument is ignored.
 * The screen field picks the screen, and each call passes fresh update flags before it returns the
 * shared unit result.
 */
package app.browser2;

import androidx.glance.appwidget.protobuf.ActivityContent;

import com.lanvaria.tornv2301860.model.BrowserViewModel;
import com.lanvaria.tornv2301860.ui.GeneralActivity;

import app.cloud.CommonHelpers;
import app.state.ComposerHelper;
import app.state.ComposerScope;

import core.UnitResult;

import functions.Function2;

public final class ActivityAction implements Function2 {
    public final int screen;
    public final BrowserViewModel viewModel;
    public final GeneralActivity activity;

    public ActivityAction(GeneralActivity generalActivity, BrowserViewModel browserViewModel, int changed, int screen) {
        this.screen = screen;
        this.activity = generalActivity;
        this.viewModel = browserViewModel;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ComposerScope composer = (ComposerScope) obj;
        // Only 0 selects the activity content. Any other value, such as 1, falls through to the
        // donator screen.
        switch (this.screen) {
            case 0:
                int update = ComposerHelper.getUpdateChangedFlags(1);
                ActivityContent.ActivityContent(this.activity, this.viewModel, composer, update);
                break;
            default:
                int update2 = ComposerHelper.getUpdateChangedFlags(1);
                CommonHelpers.DonatorScreen(this.activity, this.viewModel, composer, update2);
                break;
        }
        return UnitResult.INSTANCE;
    }
}
