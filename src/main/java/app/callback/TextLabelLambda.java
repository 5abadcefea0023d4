/*
 * Renders the stored text in its colour inside a pair of nested rows. The outer row is padded 16
 * by 16, given a shadow with a rounded(7) shape, and lays out with space-between and vertical
 * centering. Its only child is an inner row on a black rectangle, starting at top-left, that holds
 * the text padded 15 by 10. The nodes open outer then inner and close in reverse, and each gets
 * measure policy, local map, key hash, key-hash action and modifier in that order.
 */
package app.callback;

import graphics.Colors;
import graphics.Shapes;

import layout.Arrangements;
import layout.Paddings;
import layout.RowMeasure;
import layout.RowPolicy;

import node.NodeAction;
import node.NodeFactory;
import node.NodeSetter;
import node.NodeSetters;

import app.billing.Clickables;

import app.ui.compose.Texts;

import app.state.ComposeScope;
import app.state.ErrorRunnable;
import app.state.LocalMap;
import app.state.TabState;

import common.UnitResult;

import draw.Shadows;

import functions.Callback;

import shapes.RoundedShapes;

import ui.Alignments;
import ui.EmptyModifier;
import ui.Materializer;
import ui.Modifier;
import ui.VerticalAlignment;

public final class TextLabelLambda implements Callback {
  public final String text;
  /**
   * Colour as a packed long, passed straight to Texts.text.
   */
  public final long color;

  public TextLabelLambda(String text, long color) {
    this.text = text;
    this.color = color;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    ComposeScope $composer = (ComposeScope)p1;
    // Same early exit as the other callbacks: low two bits equal to 2 plus a skipping composer
    // returns before any node is touched.
    if((((Number)p2).intValue() & 3) == 2) {
      if(((TabState)$composer).isSkipping()) {
        ((TabState)$composer).skipToGroupEnd();
        return UnitResult.INSTANCE;
      }
    }
    float padding = 16;
    EmptyModifier emptyModifier = EmptyModifier.INSTANCE;
    Modifier cardModifier = Shadows.shadow(Paddings.padding(emptyModifier, padding, padding), 4, RoundedShapes.rounded(7), true, 24);
    VerticalAlignment centerVertically = Alignments.CENTER_VERTICALLY;
    RowPolicy rowPolicy = RowMeasure.measurePolicy(Arrangements.SPACE_BETWEEN, centerVertically, $composer, 54);
    TabState composerImpl = (TabState)$composer;
    long keyHash = composerImpl.compoundKeyHash;
    // XOR of the key hash's upper and lower 32 bits, truncated to int; a hash of
    // 0x0000000500000005 folds to 0.
    int compoundHash = (int)(keyHash ^ keyHash >>> 32);
    LocalMap localMap = composerImpl.currentLocalMap();
    Modifier materialized = Materializer.materialize($composer, cardModifier);
    NodeFactory factory = NodeSetters.CONSTRUCTOR;
    composerImpl.startReusableNode();
    // Inserting builds a new node from the shared factory; otherwise the existing node is reused
    // and only the setters run.
    if(composerImpl.inserting) {
      composerImpl.createNode(factory);
    } else {
      composerImpl.useNode();
    }
    NodeSetter setMeasurePolicy = NodeSetters.SET_MEASURE_POLICY;
    ErrorRunnable.set($composer, rowPolicy, setMeasurePolicy);
    NodeSetter setLocalMap = NodeSetters.SET_LOCAL_MAP;
    ErrorRunnable.set($composer, localMap, setLocalMap);
    Integer hashValue = compoundHash;
    NodeSetter setKeyHash = NodeSetters.SET_COMPOSITE_KEY_HASH;
    ErrorRunnable.set($composer, hashValue, setKeyHash);
    NodeAction applyKeyHash = NodeSetters.APPLY_KEY_HASH;
    ErrorRunnable.applyAction($composer, applyKeyHash);
    NodeSetter setModifier = NodeSetters.SET_MODIFIER;
    ErrorRunnable.set($composer, materialized, setModifier);
    // The inner row's background is opaque black on a plain rectangle, behind the padded text.
    Modifier innerModifier = Clickables.background(emptyModifier, Colors.BLACK, Shapes.RECTANGLE);
    RowPolicy innerPolicy = RowMeasure.measurePolicy(Arrangements.START, Alignments.TOP, $composer, 0);
    long innerKeyHash = composerImpl.compoundKeyHash;
    int innerHash = (int)(innerKeyHash ^ innerKeyHash >>> 32);
    LocalMap innerLocalMap = composerImpl.currentLocalMap();
    Modifier innerMaterialized = Materializer.materialize($composer, innerModifier);
    composerImpl.startReusableNode();
    if(composerImpl.inserting) {
      composerImpl.createNode(factory);
    } else {
      composerImpl.useNode();
    }
    ErrorRunnable.set($composer, innerPolicy, setMeasurePolicy);
    ErrorRunnable.set($composer, innerLocalMap, setLocalMap);
    ErrorRunnable.set($composer, innerHash, setKeyHash);
    ErrorRunnable.applyAction($composer, applyKeyHash);
    ErrorRunnable.set($composer, innerMaterialized, setModifier);
    Modifier textModifier = Paddings.padding(emptyModifier, 15, 10);
    // The text gets the 15 by 10 padding modifier and the stored colour; the remaining style
    // arguments are passed as zero, null or false.
    Texts.text(this.text, textModifier, this.color, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, $composer, 48, 0, 262136);
    // Closes the inner row, then the outer row.
    composerImpl.end(true);
    composerImpl.end(true);
    return UnitResult.INSTANCE;
  }
}
