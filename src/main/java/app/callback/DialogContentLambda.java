/*
 * Captures the arguments of one of two dialog composables and replays them when invoked with a
 * composer. The constructor used fixes branch: the DialogContent form sets 0 and calls
 * DialogComposables.ContentDialog, and the Modifier form sets 1 and calls I_2.c.
 */
package app.callback;

import androidx.room.I_2;

import com.lanvaria.tornv2301860.data.DialogContent;

import app.state.ComposeScope;
import app.state.ErrorRunnable;

import common.UnitResult;

import functions.Callback;
import functions.FlowCollector;
import functions.Function0;

import ui.Modifier;
import ui.dialog.DialogComposables;

public final class DialogContentLambda implements Callback {
  /**
   * owner and extra are typed Object because branch 0 stores a DialogContent and a String in them,
   * while branch 1 stores a Modifier and a Function0; invoke casts them back according to branch.
   */
  public final Object owner;
  public final String label;
  public final FlowCollector onDismiss;
  public final Object extra;
  public final FlowCollector onSecondary;
  public final Function0 onPrimary;
  public final int branch;

  public DialogContentLambda(DialogContent owner, String label, FlowCollector onDismiss, String extra, FlowCollector onSecondary, Function0 onPrimary, int changed) {
    this.branch = 0;
    this.owner = owner;
    this.label = label;
    this.onDismiss = onDismiss;
    this.extra = extra;
    this.onSecondary = onSecondary;
    this.onPrimary = onPrimary;
  }

  public DialogContentLambda(Modifier owner, String label, Function0 onPrimary, Function0 extra, FlowCollector onDismiss, FlowCollector onSecondary, int changed) {
    this.branch = 1;
    this.owner = owner;
    this.label = label;
    this.onPrimary = onPrimary;
    this.extra = extra;
    this.onDismiss = onDismiss;
    this.onSecondary = onSecondary;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    switch(this.branch) {
      case 0: {
        ComposeScope composer = (ComposeScope)p1;
        int changed = ErrorRunnable.updateChangedFlags(1);
        DialogComposables.ContentDialog((DialogContent)this.owner, this.label, this.onDismiss, (String)this.extra, this.onSecondary, this.onPrimary, composer, changed);
        break;
      }
      // Any branch other than 0 takes this path, and only the Modifier constructor sets up fields
      // for it.
      default: {
        ComposeScope composer = (ComposeScope)p1;
        int changed = ErrorRunnable.updateChangedFlags(385);
        I_2.c((Modifier)this.owner, this.label, this.onPrimary, (Function0)this.extra, this.onDismiss, this.onSecondary, composer, changed);
        break;
      }
    }
    return UnitResult.INSTANCE;
  }
}
