/*
 * Shows a 70-unit progress indicator in TornColors.accent, centered on a clickable box with a
 * half-transparent black background. The stateless INSTANCE is invoked with a composer and a
 * changed-flags number. Unless it skips, it opens the box node, opens a column node inside it,
 * emits the indicator, then closes the column and the box in that order. Both nodes get the same
 * ordered setter sequence: measure policy, local map, key hash, key-hash action, then modifier.
 */
package app.callback;

import app.billing.Clickables;

import layout.Arrangements;
import layout.BoxMeasure;
import layout.ColumnMeasure;
import layout.ColumnPolicy;
import layout.HorizontalAlignElement;

import measure.MeasurePolicy;

import node.NodeAction;
import node.NodeFactory;
import node.NodeSetter;
import node.NodeSetters;

import actions.SimpleAction;

import app.ui.compose.Indicators;

import app.state.ComposeScope;
import app.state.BillingManager;
import app.state.ErrorRunnable;
import app.state.LocalMap;
import app.state.Tensor;
import app.state.TabState;

import app.theme.TornColors;

import common.UnitResult;

import functions.Callback;
import functions.Function0;

import graphics.Colors;
import graphics.Shapes;

import ui.Alignments;
import ui.EmptyModifier;
import ui.HorizontalAlignment;
import ui.MarkerElement;
import ui.Materializer;
import ui.Modifier;

public final class ComposableLayoutLambda implements Callback {
  /**
   * Holds no state, so one shared instance serves every call.
   */
  public static final ComposableLayoutLambda INSTANCE = new ComposableLayoutLambda();

  @Override
  public final Object invoke(Object p1, Object p2) {
    ComposeScope $composer = (ComposeScope)p1;
    // Skips only when the low two bits of the flags equal 2 and the composer reports it is
    // skipping; e.g. flags 6 gives 6 & 3 = 2 and may skip, while flags 7 gives 3 and always
    // composes.
    if((((Number)p2).intValue() & 3) == 2) {
      if(((TabState)$composer).isSkipping()) {
        ((TabState)$composer).skipToGroupEnd();
        return UnitResult.INSTANCE;
      }
    }
    Modifier fillModifier = androidx.compose.foundation.layout.b_2.c.then(new MarkerElement());
    TabState composerImpl = (TabState)$composer;
    Tensor applier = composerImpl.applier;
    // The group opened here is closed by end(false) a few lines below, so it brackets only the
    // remembered click callback.
    composerImpl.startReplaceGroup(285731803);
    Object remembered = composerImpl.rememberedValue();
    // A new SimpleAction(14) is built and stored only when the slot holds the EMPTY sentinel;
    // otherwise the stored object is reused as the click callback.
    if(remembered == BillingManager.EMPTY) {
      remembered = new SimpleAction(14);
      composerImpl.updateRememberedValue(remembered);
    }
    Function0 onClick = (Function0)remembered;
    composerImpl.end(false);
    // Clickable is layered onto the base modifier before the black background at alpha 0.5 on a
    // plain rectangle.
    Modifier boxModifier = Clickables.background(Clickables.clickable(fillModifier, false, null, onClick, 15), Colors.withAlpha(0.5f, Colors.BLACK), Shapes.RECTANGLE);
    MeasurePolicy boxPolicy = BoxMeasure.measurePolicy(Alignments.CENTER, false);
    long keyHash = composerImpl.compoundKeyHash;
    // Folds the 64-bit key hash into an int by XOR of its halves; e.g. 0x0000000100000002 gives 1
    // ^ 2 = 3.
    int compoundHash = (int)(keyHash ^ keyHash >>> 32);
    LocalMap localMap = composerImpl.currentLocalMap();
    Modifier materialized = Materializer.materialize($composer, boxModifier);
    NodeFactory factory = NodeSetters.CONSTRUCTOR;
    composerImpl.startReusableNode();
    // Creates a fresh node while inserting, otherwise reuses the existing one; either way the
    // setters below then apply to it.
    if(composerImpl.inserting) {
      composerImpl.createNode(factory);
    } else {
      composerImpl.useNode();
    }
    NodeSetter setMeasurePolicy = NodeSetters.SET_MEASURE_POLICY;
    ErrorRunnable.set($composer, boxPolicy, setMeasurePolicy);
    NodeSetter setLocalMap = NodeSetters.SET_LOCAL_MAP;
    ErrorRunnable.set($composer, localMap, setLocalMap);
    Integer hashValue = compoundHash;
    NodeSetter setKeyHash = NodeSetters.SET_COMPOSITE_KEY_HASH;
    ErrorRunnable.set($composer, hashValue, setKeyHash);
    NodeAction applyKeyHash = NodeSetters.APPLY_KEY_HASH;
    ErrorRunnable.applyAction($composer, applyKeyHash);
    NodeSetter setModifier = NodeSetters.SET_MODIFIER;
    ErrorRunnable.set($composer, materialized, setModifier);
    HorizontalAlignment centerHorizontally = Alignments.CENTER_HORIZONTALLY;
    // The column centers its children vertically by arrangement and horizontally by alignment.
    ColumnPolicy columnPolicy = ColumnMeasure.measurePolicy(Arrangements.CENTER, centerHorizontally, $composer, 48);
    long columnKeyHash = composerImpl.compoundKeyHash;
    int columnHash = (int)(columnKeyHash ^ columnKeyHash >>> 32);
    LocalMap columnLocalMap = composerImpl.currentLocalMap();
    EmptyModifier emptyModifier = EmptyModifier.INSTANCE;
    Modifier columnModifier = Materializer.materialize($composer, emptyModifier);
    composerImpl.startReusableNode();
    if(composerImpl.inserting) {
      composerImpl.createNode(factory);
    } else {
      composerImpl.useNode();
    }
    ErrorRunnable.set($composer, columnPolicy, setMeasurePolicy);
    ErrorRunnable.set($composer, columnLocalMap, setLocalMap);
    ErrorRunnable.set($composer, columnHash, setKeyHash);
    ErrorRunnable.applyAction($composer, applyKeyHash);
    ErrorRunnable.set($composer, columnModifier, setModifier);
    float size = 70;
    // Both wrapped modifier calls receive the same size of 70, and HorizontalAlignElement centers
    // the indicator within the column.
    Modifier indicatorModifier = androidx.compose.foundation.layout.b_2.c(androidx.compose.foundation.layout.b_2.k(emptyModifier, size), size).then(new HorizontalAlignElement(centerHorizontally));
    Indicators.progress(indicatorModifier, TornColors.accent, 3, 0L, 0, 0.0f, $composer, 432);
    // Closes the column node first, then the box node, matching the two startReusableNode calls in
    // reverse.
    composerImpl.end(true);
    composerImpl.end(true);
    return UnitResult.INSTANCE;
  }
}
