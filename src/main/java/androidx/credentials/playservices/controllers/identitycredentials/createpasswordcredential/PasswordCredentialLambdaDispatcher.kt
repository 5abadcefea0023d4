/*
 * Routes one shared one-argument callback type to many small bodies, picked by caseIndex and bound
 * to a target object captured at construction. Each branch casts target and the argument to the
 * types it needs. It then does one of three things: forward to a controller or helper, change
 * state held by the target, or build a value such as a clip path, a semantics description or a
 * debug string. Branches that only act return UnitResult, and the others return what they compute.
 * The snapshot-observer and recomposer branches hold the target's own lock while they update it.
 */
package androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential

import accessibility.AccessibilityValue

import android.graphics.Path
import android.graphics.RectF

import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.room.F_2
import androidx.room.y_2

import animation.AnimationState
import animation.Converters

import callbacks.ListenerDisposer
import callbacks.ListenerHolder

import collections.BaseCollection
import collections.BaseMap

import com.lanvaria.tornv2301860.data.SettingsItem

import core.UnitResult

import coroutines.Cancellations

import draw.CacheDrawScope

import drawing.DrawCallback

import errors.UnmatchedBranchException

import focus.FocusState
import focus.FocusStateImpl

import font.FontResolver
import font.TypefaceRequest

import functional.Callback
import functional.SingleArgCallback

import graphics.GenericOutline
import graphics.Paths
import graphics.RectangleOutline
import graphics.RoundedOutline

import handlers.EnabledToggle

import identity.CredentialResult

import input.CommitTextCommand
import input.DeleteAllCommand
import input.DeleteSurroundingTextCommand
import input.DeleteSurroundingTextInCodePointsCommand
import input.EditCommand
import input.FinishComposingTextCommand
import input.SetComposingRegionCommand
import input.SetComposingTextCommand
import input.SetSelectionCommand

import kotlin.jvm.internal.z_2

import lifecycle.LifecycleSource

import material.ShapeDefaults
import material.Shapes
import material.ThemedShapeNode

import misc.Holder
import misc.Texts

import navigation.BackStackCallback

import node.NodeLocals

import runtime.ComposeToken
import runtime.Composition
import runtime.Recomposer
import runtime.RecomposerState
import runtime.RuntimeChecks
import runtime.SnapshotFlowManager

import saveable.SaveableHolder

import scatter.MutableScatterSet
import scatter.ObjectIntMap
import scatter.ScatterSets

import screens.SearchFieldState

import semantics.SemanticsProperties
import semantics.SemanticsReceiver

import snapshot.SnapshotObserver

import sqlite.SupportDatabase

import tasks.CompletionCallback

import tokens.ShapeTokens

import unit.BuilderUtils
import unit.Dp

import util.CommonUtils

/** Bodies of several small one-argument lambdas, chosen by [caseIndex] and bound to [target]. */
class PasswordCredentialLambdaDispatcher : SingleArgCallback<Any?, Any?> {
   /**
    * Selects the branch in invoke. It is fixed at construction.
    */
   @JvmField
   val caseIndex: Int

   /**
    * The receiver the selected branch works on. Its required type depends on caseIndex, and a
    * mismatch surfaces as ClassCastException only when invoke runs.
    */
   @JvmField
   val target: Any?

   constructor(target: Any?, caseIndex: Int) {
      this.caseIndex = caseIndex
      this.target = target
   }

   /**
    * Records a read of value in the observer's current scope, under observer.lock. The per-scope
    * read map is created on first use and stored both as currentScopeReads and in scopeToValues,
    * so later reads in the same scope reuse it. currentMap and currentScope must be non-null, or
    * the !! throws.
    */
   private fun recordObservedRead(value: Any?): Any {
      val observer = target as SnapshotObserver
      synchronized(observer.lock) {
         val scopeMap = observer.currentMap!!
         val scope = scopeMap.currentScope!!
         val token = scopeMap.currentToken
         var scopeReads = scopeMap.currentScopeReads
         if (scopeReads == null) {
            scopeReads = ObjectIntMap()
            scopeMap.currentScopeReads = scopeReads
            scopeMap.scopeToValues.set(scope, scopeReads)
         }
         scopeMap.recordRead(value, token, scope, scopeReads)
      }
      return UnitResult
   }

   /**
    * Any index above 19 falls to the else branch, which reports an animation frame to a target
    * callback.
    */
   override fun invoke(argument: Any?): Any? {
      return when (caseIndex) {
         0 -> CreatePasswordCredentialController.handleCreateResult(
            target as CreatePasswordCredentialController,
            argument as CredentialResult
         )
         1 -> CreatePublicKeyCredentialController.handleCreateResult(
            target as CreatePublicKeyCredentialController,
            argument as CredentialResult
         )
         // Stores the opened database in the tracker's h field and returns Unit.
         2 -> {
            val tracker = target as y_2
            val database = argument as SupportDatabase
            tracker.h = database
            UnitResult
         }
         3 -> {
            val roomDatabase = target as F_2
            val config = argument as androidx.room.a_2
            roomDatabase.createOpenHelper(config)
         }
         // Builds the semantics description from the title plus " Enabled" or " Disabled". For
         // example, a setting titled Sound that is on is described from "Sound" and " Enabled".
         4 -> {
            val item = target as SettingsItem
            val receiver = argument as SemanticsReceiver
            val setting = item.setting
            SemanticsProperties.setDescription(receiver, Texts.join(item.title, if (setting) " Enabled" else " Disabled"))
            UnitResult
         }
         // Turns on both held listeners before returning a ListenerDisposer tied to the lifecycle
         // source and this holder.
         5 -> {
            val holder: Holder = target as ListenerHolder
            val source = argument as LifecycleSource
            (holder.first as BackStackCallback).setEnabled(true)
            (holder.second as EnabledToggle).setEnabled(true)
            ListenerDisposer(source, holder, 0)
         }
         // The stroke width in pixels is the density times the border's Dp value. For example, a
         // density of 2 and a 1.5 dp border give 3. With no shape set on the node, the themed
         // default shape is used.
         6 -> {
            val node = target as ThemedShapeNode
            val scope = argument as CacheDrawScope
            val borderWidth = (node.borderWidthState.current() as Dp).value
            val strokeWidth = scope.density * borderWidth
            val outlinePath = Paths.newPath()
            val shape = node.shape
            val outline = (shape ?: ShapeDefaults.fromToken(
               NodeLocals.currentValueOf(node, ShapeDefaults.localShapes) as Shapes,
               ShapeTokens.defaultShape
            )).createOutline(scope.cacheParams.packedSize(), scope.cacheParams.layoutDirection, scope)
            // Only rectangle, rounded and generic outlines are handled. Any other outline type
            // throws UnmatchedBranchException.
            if (outline is RectangleOutline) {
               CommonUtils.addRectangle(outlinePath, outline.rect)
            } else if (outline is RoundedOutline) {
               CommonUtils.addRoundedRectangle(outlinePath, outline.roundRect)
            } else {
               if (outline !is GenericOutline) {
                  throw UnmatchedBranchException()
               }
               CommonUtils.addOutlinePath(outlinePath, outline.path)
            }
            // The clip rectangle's top is the low 32-bit half of the packed size minus the stroke
            // width, its right edge is the high half, and its bottom is the low half. For example,
            // halves of 100f and 40f with a 3 px stroke give a rectangle at left 0, top 37, right
            // 100, bottom 40.
            val clipPath = Paths.newPath()
            val top = java.lang.Float.intBitsToFloat((scope.cacheParams.packedSize() and 0xffffffffL).toInt()) - strokeWidth
            val right = java.lang.Float.intBitsToFloat((scope.cacheParams.packedSize() shr 32).toInt())
            val bottom = java.lang.Float.intBitsToFloat((0xffffffffL and scope.cacheParams.packedSize()).toInt())
            if (0.0f.isNaN() || top.isNaN() || right.isNaN() || bottom.isNaN()) {
               Paths.reportError("Invalid rectangle, make sure no value is NaN")
            }
            // The rectangle is created on first use and then reused through the path's rectF
            // field.
            if (clipPath.rectF == null) {
               clipPath.rectF = RectF()
            }
            val rect = clipPath.rectF!!
            rect.set(0.0f, top, right, bottom)
            val androidPath = clipPath.internalPath
            androidPath.addRect(clipPath.rectF!!, Path.Direction.CCW)
            val combinedPath = Paths.newPath()
            combinedPath.op(clipPath, outlinePath, 1)
            // Combines the clip rectangle with the outline path and registers a draw callback that
            // uses the result together with the node.
            scope.onDraw(DrawCallback(20, combinedPath, node))
         }
         // Mirrors whether focus is held into the search field's focused state.
         7 -> {
            val state = target as SearchFieldState
            val focusState = argument as FocusState
            val focused = (focusState as FocusStateImpl).hasFocus()
            state.focused.value = focused
            UnitResult
         }
         // Cases 8 and 9 return the target itself after checking that it has the named type.
         8 -> target as PlayerConfig
         9 -> target as ImageLoader
         10 -> {
            (target as Composition).recordReadOf(argument)
            UnitResult
         }
         // Closes the recomposer under stateLock. If a runner job exists, the state moves to
         // ShuttingDown, the job is cancelled with a cancellation that wraps the cause, pending
         // work is dropped, and a completion callback finishes the shutdown. Otherwise the
         // cancellation is kept as closeCause and the state goes straight to ShutDown.
         11 -> {
            val recomposer = target as Recomposer
            val cause = argument as Throwable?
            val cancellation = Cancellations.create("Recomposer effect job completed", cause)
            synchronized(recomposer.stateLock) {
               val runnerJob = recomposer.runnerJob
               if (runnerJob != null) {
                  recomposer.stateFlow.updateState(null, RecomposerState.ShuttingDown)
                  runnerJob.cancel(cancellation)
                  recomposer.workContinuation = null
                  runnerJob.invokeOnCompletion(CompletionCallback(4, recomposer, cause))
               } else {
                  recomposer.closeCause = cancellation
                  recomposer.stateFlow.updateState(null, RecomposerState.ShutDown)
               }
            }
            UnitResult
         }
         // Tracks watched objects cheaply. The first object is kept alone, the second promotes
         // both into a set, and later ones are added to that set. For example, reads of A, B and C
         // leave sole A, then the set {A, B}, then {A, B, C}.
         12 -> {
            val manager = target as SnapshotFlowManager
            val channel = manager.channel!!
            if (manager.channel != channel) {
               RuntimeChecks.fail("Requested a SingleSubscriptionSnapshotFlowManager to manage multiple subscriptions")
            }
            val watchSet = manager.workingWatchSet
            val soleObject = manager.workingSoleWatchedObject
            if (watchSet == null) {
               if (soleObject == null) {
                  manager.workingSoleWatchedObject = argument
               } else {
                  val emptySet = ScatterSets.emptySet
                  val newSet = MutableScatterSet<Any?>()
                  newSet.add(soleObject)
                  newSet.add(argument)
                  manager.workingWatchSet = newSet
                  manager.workingSoleWatchedObject = null
               }
            } else {
               // Exactly one of the sole object and the set may be non-null at a time.
               if (soleObject != null) {
                  RuntimeChecks.fail("workingSoleWatchedObject must be null when workingWatchSet is non-null")
               }
               watchSet.add(argument)
            }
            UnitResult
         }
         13 -> {
            val value = target as AccessibilityValue
            val receiver = argument as SemanticsReceiver
            SemanticsProperties.setAccessibilityValue(receiver, value)
            UnitResult
         }
         // Uses the "(this Collection)" text for an element that is the collection itself, so
         // toString does not recurse into itself.
         14 -> if (argument === target as BaseCollection<*>) "(this Collection)" else argument.toString()
         15 -> {
            val map = target as BaseMap<*, *>
            val entry = argument as Map.Entry<*, *>
            val builder = StringBuilder()
            val key = entry.key
            // Keys and values that are the map itself print as "(this Map)" for the same reason,
            // in the form key=value.
            val keyPart = builder.append(if (key === map) "(this Map)" else key.toString()).append('=')
            val value = entry.value
            keyPart.append(if (value !== map) value.toString() else "(this Map)").toString()
         }
         // Resolves a copy of the request with the same weight, style, synthesis and cache key but
         // a null first field, and returns the resolved value.
         16 -> {
            val resolver = target as FontResolver
            val request = argument as TypefaceRequest
            val fontWeight = request.fontWeight
            val fontStyle = request.fontStyle
            val fontSynthesis = request.fontSynthesis
            val cacheKey = request.cacheKey
            resolver.resolve(TypefaceRequest(null, fontWeight, fontStyle, fontSynthesis, cacheKey)).value
         }
         17 -> {
            val current = target as EditCommand
            val command = argument as EditCommand
            // Each line starts with " > " when the command is the current one and three spaces
            // otherwise, so the lines stay aligned.
            val builder = BuilderUtils.startBuilder(if (current === command) " > " else "   ")
            val description: String
            // Commit and set-composing commands report only the text length and the cursor
            // position, not the text itself.
            if (command is CommitTextCommand) {
               val commandBuilder = StringBuilder("CommitTextCommand(text.length=")
               commandBuilder.append(command.annotatedText.text.length)
               commandBuilder.append(", newCursorPosition=")
               val cursorPosition = command.newCursorPosition
               description = CommonUtils.appendIntAndChar(commandBuilder, cursorPosition, ')')
            } else if (command !is SetComposingTextCommand) {
               if (command is SetSelectionCommand) {
                  description = command.toString()
               } else if (command is DeleteSurroundingTextCommand) {
                  description = command.toString()
               } else if (command is DeleteSurroundingTextInCodePointsCommand) {
                  description = command.toString()
               } else if (command is SetComposingRegionCommand) {
                  description = command.toString()
               } else if (command is FinishComposingTextCommand) {
                  description = "FinishComposingTextCommand()"
               } else if (command is DeleteAllCommand) {
                  description = "DeleteAllCommand()"
               } else {
                  // A command of any other type is named by its class, or "{anonymous
                  // EditCommand}" when the class has no name.
                  val className = z_2.a(command.javaClass).d()
                  description = "Unknown EditCommand: " + (className ?: "{anonymous EditCommand}")
               }
            } else {
               val commandBuilder = StringBuilder("SetComposingTextCommand(text.length=")
               commandBuilder.append(command.annotatedText.text.length)
               commandBuilder.append(", newCursorPosition=")
               val cursorPosition = command.newCursorPosition
               description = CommonUtils.appendIntAndChar(commandBuilder, cursorPosition, ')')
            }
            builder.append(description).toString()
         }
         18 -> {
            // With no validator set, every value counts as saveable.
            val validator = (target as SaveableHolder).validator
            if (validator != null) validator.canBeSaved(argument) else true
         }
         19 -> recordObservedRead(argument)
         else -> {
            val callback = target as Callback<Any?, Any?, Any?>
            val converter = Converters.floatConverter
            val state = argument as AnimationState
            callback.invoke(state.valueState.value, converter.convertFromVector.invoke(state.velocityVector))
            UnitResult
         }
      }
   }

   /**
    * Fixes the case to 17, the edit-command description branch. The session argument is not
    * stored.
    */
   constructor(target: EditCommand, session: ComposeToken) {
      caseIndex = 17
      this.target = target
   }
}
