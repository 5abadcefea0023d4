/*
 * Routes one shared two-argument callback type to many small bodies, picked by an integer case
 * index fixed at construction. Cases 0 to 2 and 12 hand a cancellation signal and an action to a
 * controller's reviewCancellation. Cases 4 to 11 ask a ViewState for one intrinsic size. Most
 * later cases turn a text-styling value into a saveable form: either one primitive, or a list
 * whose parts go through Savers.save under the SaverScope passed as the first argument. Every
 * branch casts its arguments without checking, so an argument of the wrong type fails with
 * ClassCastException.
 */
package androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential

import android.os.CancellationSignal

import androidx.credentials.playservices.controllers.ResponseUtils
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.glance.appwidget.protobuf.j0_2

import collections.CollectionUtils

import core.LogMessage
import core.UnitResult

import font.FontStyle
import font.FontSynthesis
import font.FontWeight

import functional.Action
import functional.Callback

import geometry.Offset

import graphics.Color
import graphics.Shadow

import layout.ViewState

import runtime.Composer
import runtime.RecomposeFlags

import saveable.SaverScope

import strings.StringUtils2

import style.BaselineShift
import style.Hyphens
import style.TextAlign
import style.TextDecoration
import style.TextDirection
import style.TextGeometricTransform
import style.TextIndent

import text.LabeledValue
import text.Savers
import text.TaggedValue
import text.TextLocale
import text.TextRange

import unit.TextUnit
import unit.TextUnitType

import java.util.Locale

/** Bodies of several small two-argument lambdas, chosen by [caseIndex]. */
class DigitalCredentialLambdaDispatcher : Callback<Any?, Any?, Any?> {
   /**
    * Selects the branch that invoke runs. It is set once by a constructor and cannot change
    * afterwards.
    */
   @JvmField
   val caseIndex: Int

   // The single-argument form always selects case 3.
   constructor(index: Int) {
      caseIndex = 3
   }

   /**
    * Any index not matched below, including a negative one, falls to the else branch that saves a
    * TextUnit.
    */
   override fun invoke(first: Any?, second: Any?): Any? {
      return when (caseIndex) {
         0 -> CreateDigitalCredentialController.reviewCancellation(
            first as CancellationSignal,
            second as Action<UnitResult>
         )
         1 -> CreatePasswordCredentialController.reviewCancellation(
            first as CancellationSignal,
            second as Action<UnitResult>
         )
         2 -> CreatePublicKeyCredentialController.reviewCancellation(
            first as CancellationSignal,
            second as Action<UnitResult>
         )
         // Passes the composer along with the changed-flags value built from 1, then returns
         // UnitResult so the callback yields Unit instead of the call's own result.
         3 -> {
            val composer = first as Composer
            j0_2.b(composer, RecomposeFlags.updateChangedFlags(1))
            UnitResult
         }
         // Cases 4 to 11 each call one of the four intrinsic-size queries, passing the Int as the
         // given size. Each query appears twice across the eight indices, so changing one index
         // does not change its twin.
         4 -> (first as ViewState).maxIntrinsicHeight(second as Int)
         5 -> (first as ViewState).minIntrinsicHeight(second as Int)
         6 -> (first as ViewState).minIntrinsicWidth(second as Int)
         7 -> (first as ViewState).maxIntrinsicWidth(second as Int)
         8 -> (first as ViewState).maxIntrinsicWidth(second as Int)
         9 -> (first as ViewState).minIntrinsicHeight(second as Int)
         10 -> (first as ViewState).maxIntrinsicHeight(second as Int)
         11 -> (first as ViewState).minIntrinsicWidth(second as Int)
         12 -> ResponseUtils.Companion.reviewCancellation(
            first as CancellationSignal,
            second as Action<UnitResult>
         )
         // Lowercases both the item's label and the query with the default locale before the
         // contains check, so the test ignores case. For example, a label "Wi-Fi" and a query "WI"
         // are compared as "wi-fi" and "wi".
         13 -> {
            val item = first as LogMessage<*, *>
            val query = second as String
            val label = item.label as String
            val locale = Locale.getDefault()
            val lowerLabel = label.lowercase(locale)
            val queryLocale = Locale.getDefault()
            val lowerQuery = query.lowercase(queryLocale)
            StringUtils2.contains(lowerLabel, lowerQuery, false)
         }
         14 -> {
            val scope = first as SaverScope
            val tagged = second as TaggedValue
            // Stores the tag first and the saved value second, so anything restoring this list
            // depends on that slot order.
            CollectionUtils.arrayListOf(tagged.tag, Savers.save(tagged.value, Savers.taggedValueSaver, scope))
         }
         15 -> (second as TextDecoration).mask
         16 -> {
            val transform = second as TextGeometricTransform
            CollectionUtils.arrayListOf(transform.scaleX, transform.skewX)
         }
         17 -> {
            val scope = first as SaverScope
            val indent = second as TextIndent
            // Wraps each indent length in a TextUnit and saves it with the same TextUnit saver,
            // giving a first-line, rest-line pair.
            val firstLine = TextUnit(indent.firstLine)
            val saver = Savers.textUnitSaver
            val savedFirstLine = Savers.save(firstLine, saver, scope)
            CollectionUtils.arrayListOf(savedFirstLine, Savers.save(TextUnit(indent.restLine), saver, scope))
         }
         18 -> (second as FontWeight).weight
         19 -> {
            val scope = first as SaverScope
            val labeled = second as LabeledValue
            CollectionUtils.arrayListOf(labeled.label, Savers.save(labeled.value, Savers.labeledValueSaver, scope))
         }
         20 -> (second as TextAlign).value
         21 -> {
            val scope = first as SaverScope
            val list = second as List<*>
            // Presizes the result to the list's size and saves each element as a TextLocale,
            // keeping the input order.
            val saved = ArrayList<Any?>(list.size)
            val size = list.size
            for (index in 0 until size) {
               saved.add(Savers.save(list[index] as TextLocale, Savers.localeSaver, scope))
            }
            saved
         }
         22 -> {
            val range = second as TextRange
            // Splits the packed range into its high and low 32-bit halves. For example,
            // packedValue 0x0000000300000007 gives the list [3, 7].
            CollectionUtils.arrayListOf((range.packedValue shr 32).toInt(), (range.packedValue and 0xffffffffL).toInt())
         }
         23 -> {
            val scope = first as SaverScope
            val shadow = second as Shadow
            val color = shadow.color
            val savedColor = Savers.save(Color(color), Savers.colorSaver, scope)
            val offset = shadow.offset
            // Produces a three-slot list: the saved color, the saved offset, and the blur radius
            // stored as it is.
            CollectionUtils.arrayListOf(savedColor, Savers.save(Offset(offset), Savers.offsetSaver, scope), shadow.blurRadius)
         }
         24 -> (second as BaselineShift).multiplier
         25 -> (second as TextDirection).value
         26 -> (second as Hyphens).value
         27 -> (second as FontStyle).value
         28 -> (second as FontSynthesis).value
         else -> {
            val scope = first as SaverScope
            val textUnit = second as TextUnit?
            val unspecified = TextUnit.Unspecified
            val saved: Any?
            if (textUnit != null && TextUnit.packedEquals(textUnit.packedValue, unspecified)) {
               saved = false
            } else {
               // Otherwise the packed value is split into its numeric value and its unit type, and
               // only the type goes through a further saver.
               val value = TextUnit.valueOf(textUnit!!.packedValue)
               val type = TextUnit.typeOf(textUnit.packedValue)
               saved = CollectionUtils.arrayListOf(value, Savers.save(TextUnitType(type), Savers.textUnitTypeSaver, scope))
            }
            saved
         }
      }
   }

   /**
    * The Byte is ignored. It only gives this constructor a signature distinct from the single-Int
    * one, which would otherwise clash.
    */
   constructor(caseIndex: Int, marker: Byte) {
      this.caseIndex = caseIndex
   }
}
