/*
 * Composable lambda that draws one toolbar item view for a given item, view model and text size,
 * taking the composer from its first argument.
 */
package app.browser2;

import com.lanvaria.tornv2301860.data.ToolbarItem;
import com.lanvaria.tornv2301860.model.BrowserViewModel;

import app.state.ComposerHelper;
import app.state.ComposerScope;

import core.UnitResult;

import functions.Function2;

import toolbar.ToolbarItemView;

public final class ToolbarItemAction implements Function2 {
    public final float textSize;
    public final ToolbarItem toolbarItem;
    public final BrowserViewModel viewModel;

    /**
     * The float argument becomes the text size that is passed on to the item view. The changed
     * flags given here are not kept, and each render asks for fresh flags.
     */
    public ToolbarItemAction(ToolbarItem toolbarItem, BrowserViewModel browserViewModel, float f, int changed) {
        this.toolbarItem = toolbarItem;
        this.viewModel = browserViewModel;
        this.textSize = f;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ComposerScope composer = (ComposerScope) obj;
        int changed = ComposerHelper.getUpdateChangedFlags(1);
        ToolbarItemView.ToolbarItemView(this.toolbarItem, this.viewModel, this.textSize, composer, changed);
        return UnitResult.INSTANCE;
    }
}
