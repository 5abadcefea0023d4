/*
 * Pointer input handler that starts gesture detection with two callbacks. The callbacks are built
 * from the shared pointer state, refresh state and browser view model, and detection runs as a
 * suspending call through the given continuation.
 */
package app.browser2;

import pointer.PointerInputScope;

import gestures.PointerCallback;

import app.ui.PointerGestures;

import input.PointerState;

import app.state.RefreshState;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import com.lanvaria.tornv2301860.model.BrowserViewModel;

import coroutine.CoroutineState;

import continuation.Continuation;

import core.UnitResult;

public final class PointerInputAction implements PointerInputEventHandler {
    public final BrowserViewModel viewModel;
    public final RefreshState refreshState;
    public final PointerState pointerState;

    public PointerInputAction(PointerState pointerState, RefreshState refreshState, BrowserViewModel browserViewModel) {
        this.pointerState = pointerState;
        this.refreshState = refreshState;
        this.viewModel = browserViewModel;
    }

    @Override
    public final Object invoke(PointerInputScope pointerInputScope, Continuation continuation) {
        Object result;
        result = PointerGestures.detect(pointerInputScope, new PointerCallback(27, this.pointerState, this.refreshState), null, new PointerCallback(28, this.viewModel, this.pointerState), continuation, 5);
        // If detection suspended, the suspended marker is passed back so the caller suspends as
        // well. Otherwise the handler completes with the unit result.
        return result == CoroutineState.COROUTINE_SUSPENDED ? result : UnitResult.INSTANCE;
    }
}
