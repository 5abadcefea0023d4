/*
 * Long-press listener that removes the tab at its fixed index from the view model. It returns true
 * so the long press counts as consumed.
 */
package app.browser2;

import android.view.View;

import com.lanvaria.tornv2301860.model.BrowserViewModel;

public final class TabCloseListener implements View.OnLongClickListener {
    public final BrowserViewModel viewModel;
    public final int tabIndex;

    public TabCloseListener(BrowserViewModel browserViewModel, int tabIndex) {
        this.viewModel = browserViewModel;
        this.tabIndex = tabIndex;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.viewModel.removeTab(this.tabIndex);
        return true;
    }
}
