/*
 * Coroutine body that sets the BrowserViewModel web view accessibility flag to the opposite of
 * settings.c(); invoke builds a fresh instance through create and runs invokeSuspend directly.
 */
package app.event;

import H9.y_2;

import Z.L0_2;

import com.lanvaria.tornv2301860.model.BrowserViewModel;

import g9.C_2;

public final class WebViewAccessibilityUpdate extends n9.i_2 implements v9.e_2 {
    public final BrowserViewModel browserViewModel;
    public final L0_2 settings;

    public WebViewAccessibilityUpdate(BrowserViewModel viewModel, L0_2 settings, l9.d_2 continuation) {
        super(2, continuation);
        this.browserViewModel = viewModel;
        this.settings = settings;
    }

    @Override 
    public final l9.d_2 create(Object value, l9.d_2 continuation) {
        return new WebViewAccessibilityUpdate(this.browserViewModel, this.settings, continuation);
    }

    @Override 
    public final Object invoke(Object value, Object obj) {
        // The scope argument is only cast; the new instance keeps the same view model and
        // settings.
        WebViewAccessibilityUpdate update = (WebViewAccessibilityUpdate) create((y_2) value, (l9.d_2) obj);
        C_2 unit = C_2.a;
        update.invokeSuspend(unit);
        return unit;
    }

    @Override 
    public final Object invokeSuspend(Object value) {
        m9.a_2 state = m9.a_2.COROUTINE_SUSPENDED;
        x9.a_2.D(value);
        // Inverted: c() returning true passes false, and false passes true.
        boolean flag = !this.settings.c();
        this.browserViewModel.setWebViewAccessibility(flag);
        return C_2.a;
    }
}
