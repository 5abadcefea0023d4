/*
 * Shows the feedback hint of the stored DialogContent as text, passing zero or null for every
 * other text argument. Both branch values run identical code, so branch does not change the
 * result. Each path may return early without emitting any text.
 */
package app.callback;

import com.lanvaria.tornv2301860.data.DialogContent;

import app.state.ComposeScope;
import app.state.TabState;
import app.ui.compose.Texts;

import common.UnitResult;

import functions.Callback;

public final class FeedbackHintLambda implements Callback {
  public final DialogContent content;
  public final int branch;

  public FeedbackHintLambda(DialogContent content, int branch) {
    this.branch = branch;
    this.content = content;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    switch(this.branch) {
      case 0: {
        ComposeScope $composer = (ComposeScope)p1;
        // Returns early only when the flags' low two bits equal 2 and the composer is skipping;
        // flags 2 qualifies, while flags 0 or 1 always render.
        if((((Number)p2).intValue() & 3) == 2) {
          if(((TabState)$composer).isSkipping()) {
            ((TabState)$composer).skipToGroupEnd();
            return UnitResult.INSTANCE;
          }
        }
        Texts.text(this.content.getFeedbackHint(), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, $composer, 0, 0, 262142);
        break;
      }
      default: {
        ComposeScope $composer = (ComposeScope)p1;
        if((((Number)p2).intValue() & 3) == 2) {
          if(((TabState)$composer).isSkipping()) {
            ((TabState)$composer).skipToGroupEnd();
            return UnitResult.INSTANCE;
          }
        }
        Texts.text(this.content.getFeedbackHint(), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, $composer, 0, 0, 262142);
        break;
      }
    }
    return UnitResult.INSTANCE;
  }
}
