/*
 * Coroutine body that brings the tab pager and the view model in line with the index held in a
 * shared refresh state. It scrolls the pager first, then records the selected tab, then refreshes
 * the close button. It reads the index from the state again for each step.
 */
package app.browser2;

import pager.TabsPagerState;

import com.lanvaria.tornv2301860.model.BrowserViewModel;

import app.state.ObservableValue;
import app.state.RefreshState;

import coroutines.internal.SuspendLambda;

import continuation.Continuation;

import coroutine.CoroutineState;

import logging.AppLogger;

import applog.AppLoggerHolder;

import results.CoroutineResults;

import core.UnitResult;

import functions.Function2;

public final class TabSyncCoroutine extends SuspendLambda implements Function2 {
    public final RefreshState index;
    public final TabsPagerState pagerState;
    public final BrowserViewModel viewModel;


    public TabSyncCoroutine(TabsPagerState tabsPagerState, BrowserViewModel browserViewModel, RefreshState refreshState, Continuation continuation) {
         super(2, continuation);
        this.pagerState = tabsPagerState;
        this.viewModel = browserViewModel;
        this.index = refreshState;
    }

    /**
     * Builds a fresh instance bound to the given continuation, carrying over the same pager, view
     * model and state. The invoke method runs its body on this copy.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        BrowserViewModel browserViewModel = this.viewModel;
        RefreshState refreshState = this.index;
        return new TabSyncCoroutine(this.pagerState, browserViewModel, refreshState, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs the body at once on the new copy and returns unit whatever the body returns.
        TabSyncCoroutine lambda = (TabSyncCoroutine) create(obj, (Continuation) obj2);
        UnitResult unit = UnitResult.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        // Checks the incoming resume value before any UI work is done.
        CoroutineResults.throwOnFailure(obj);
        AppLogger logger = AppLoggerHolder.LOGGER;
        ObservableValue index = this.index;
        ((Number) index.getValue()).intValue();
        Object[] objArr = new Object[0];
        AppLogger.log(objArr);
        // Example: with the state holding 3, the pager animates to page 3, and the view model then
        // marks tab 3 as selected.
        this.pagerState.animateScrollTo(((Number) index.getValue()).intValue(), false);
        this.viewModel.updateSelectedTabIndex(((Number) index.getValue()).intValue());
        this.viewModel.updateCloseButton();
        return UnitResult.INSTANCE;
    }
}
