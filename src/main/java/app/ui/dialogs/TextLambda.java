/*
 * Two-argument callback that renders text in one of two layouts. The constructor overload fixes
 * mode: (String, boolean) gives 0, the sized text, and (boolean, String) gives 1, the full-width
 * text. invoke casts its second argument to an int of flags and passes it on together with the
 * scope.
 */
package app.ui.dialogs;

import app.ui.compose.TextComposable;

import app.state.ComposeScope;
import app.state.TabState;

import app.theme.TornColors;

import app.cloud.CommonHelpers;

import core.UnitResult;

import functions.Callback;

import modifier.EmptyModifier;
import modifier.UiModifier;

public final class TextLambda implements Callback {
    public final int mode;
    public final String text;
    public final boolean enabled;

    @Override
    public final Object invoke(Object scope, Object flags) {
        switch (mode) {
            case 0:
                renderSized((ComposeScope) scope, ((Number) flags).intValue());
                return UnitResult.INSTANCE;
            default:
                renderFullWidth((ComposeScope) scope, ((Number) flags).intValue());
                return UnitResult.INSTANCE;
        }
    }

    private void renderSized(ComposeScope scope, int flags) {
        // Rendering is skipped only when the low two bits of flags equal 2 and the scope reports
        // skipping. For example, flags 2 while skipping calls skipToGroupEnd, but flags 3 always
        // renders.
        if ((flags & 3) != 2 || !((TabState) scope).isSkipping()) {
            // The size argument is packInt(12) when enabled is true and packInt(14) otherwise,
            // with TornColors.textColor as the color.
            TextComposable.text(
                    text,
                    null,
                    TornColors.textColor,
                    CommonHelpers.packInt(enabled ? 12 : 14),
                    null,
                    0L,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    scope,
                    384,
                    0,
                    262122
            );
        } else {
            ((TabState) scope).skipToGroupEnd();
        }
    }

    private void renderFullWidth(ComposeScope scope, int flags) {
        if ((flags & 3) != 2 || !((TabState) scope).isSkipping()) {
            // In full-width mode, text is emitted only when enabled is false; when it is true,
            // nothing is drawn.
            if (!enabled) {
                UiModifier modifier = androidx.compose.foundation.layout.b_2.b(EmptyModifier.INSTANCE, 1.0f);
                TextComposable.text(
                        text,
                        modifier,
                        0L,
                        0L,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        scope,
                        48,
                        0,
                        262140
                );
            }
        } else {
            ((TabState) scope).skipToGroupEnd();
        }
    }

    public TextLambda(String text, boolean isCompose) {
        this.mode = 0;
        this.text = text;
        this.enabled = isCompose;
    }

    public TextLambda(boolean enabled, String text) {
        this.mode = 1;
        this.enabled = enabled;
        this.text = text;
    }
}
