/*
 * One UnaryFunction type whose mode, fixed at construction, picks one of many separate lambdas.
 * They cover JSON descriptor setup and entry formatting, string helpers for key=value lines,
 * packing of 2D offsets, navigation and semantics setters, indicator keyframes, SQLite readers and
 * name=value pairs. Each branch casts its argument to the type it expects, so a mismatched
 * argument throws ClassCastException.
 */
package app.json

import androidx.lifecycle.W_2
import animation.HttpStatus
import app.billing.IndexedFactory
import app.serial.kinds.SerialDescriptorBuilder
import com.lanvaria.tornv2301860.database.dao.BrowserHistoryDao_Impl
import functions.UnaryFunction
import geometry.PackedOffset
import indicators.IndicatorEasings
import indicators.IndicatorStyle
import indicators.IndicatorTokens
import jsonparser.QuoteWriter
import kotlinx.serialization.json.JsonElement
import logging.AppLogger
import motion.KeyframeTimeline
import motion.Vector2
import navigation.NavNode
import navigation.NavOptionsSpec
import params.NameValuePair
import semantics.SemanticsKeys
import semantics.SemanticsProps
import semantics.SemanticsScope
import sqlite.SqlConnection
import sqlite.SqlStatement
import viewmodel.ExtrasBundle
import viewmodels.StateHolderViewModel

class JsonLambda(@JvmField val mode: Int) : UnaryFunction {

    override fun invoke(arg: Any?): Any? {
        // Modes outside 0 to 28 fall through to the browser history query on a SqlConnection.
        return when (mode) {
            // Registers the five JSON element kinds by name in this order, each descriptor
            // deferred behind an IndexedFactory numbered 15 to 19.
            0 -> {
                val builder = arg as SerialDescriptorBuilder
                SerialDescriptorBuilder.element(builder, "JsonPrimitive", DeferredDescriptor(IndexedFactory(15)))
                SerialDescriptorBuilder.element(builder, "JsonNull", DeferredDescriptor(IndexedFactory(16)))
                SerialDescriptorBuilder.element(builder, "JsonLiteral", DeferredDescriptor(IndexedFactory(17)))
                SerialDescriptorBuilder.element(builder, "JsonObject", DeferredDescriptor(IndexedFactory(18)))
                SerialDescriptorBuilder.element(builder, "JsonArray", DeferredDescriptor(IndexedFactory(19)))
                Unit
            }
            1 -> {
                // Renders the entry as the key written by QuoteWriter.printQuoted, a colon, then
                // the value's toString.
                val entry = arg as Map.Entry<*, *>
                val key = entry.key as String
                val value = entry.value as JsonElement
                val builder = StringBuilder()
                QuoteWriter.printQuoted(key, builder)
                builder.append(':').append(value).toString()
            }
            2 -> {
                AppLogger.log(arrayOfNulls<Any>(0))
                Unit
            }
            3 -> (arg as String).trim()
            4 -> {
                val line = arg as String
                // Case-sensitive: true for text such as "at x=1", which starts with "at" and
                // contains "=".
                line.startsWith("at", false) && line.contains("=", false)
            }
            5 -> {
                val value = arg as String
                // Keeps the part after the first '=', or the whole text when there is none:
                // "a=b=c" gives "b=c", and "abc" stays "abc".
                value.substringAfter("=", value)
            }
            6 -> {
                // x comes from the high 32 bits and y from the low 32 bits as float bit patterns.
                // The mask clears both sign bits first, so the sign does not change the
                // unspecified check.
                val offset = arg as PackedOffset
                val packed = offset.packedValue
                // 0x7FC000007FC00000 marks an unspecified offset
                if ((0x7fffffff7fffffffL and packed) != 9205357640488583168L) {
                    Vector2(Float.fromBits((packed shr 32).toInt()), Float.fromBits((0xffffffffL and offset.packedValue).toInt()))
                } else {
                    HttpStatus.UNSPECIFIED
                }
            }
            7 -> {
                val vector = arg as Vector2
                val x = vector.x
                val y = vector.y
                val high = x.toRawBits().toLong()
                // The inverse of mode 6: y's bits are masked to 32 bits so that a negative y
                // cannot sign-extend over x in the high half.
                val packed = (y.toRawBits().toLong() and 0xffffffffL) or (high shl 32)
                PackedOffset(packed)
            }
            8 -> StateHolderViewModel(W_2.b(arg as ExtrasBundle))
            9 -> {
                (arg as NavOptionsSpec).singleTop = true
                Unit
            }
            10 -> {
                val node = arg as NavNode
                val parent = node.parent
                // Returns the parent only when this node is its start destination, otherwise null.
                if (parent != null && parent.startDestination.id == node.key.id) parent else null
            }
            11 -> {
                val node = arg as NavNode
                val parent = node.parent
                if (parent != null && parent.startDestination.id == node.key.id) parent else null
            }
            12 -> (arg as NavNode).key.id
            13 -> true
            14 -> {
                SemanticsProps.setRole(arg as SemanticsScope, 0)
                Unit
            }
            15 -> true
            16 -> true
            17 -> Unit
            18 -> Unit
            19 -> {
                val timeline = arg as KeyframeTimeline
                // Mode 19 starts at 0 with the HEAD easing and reaches 290 at time 666 of the 1332
                // duration. Mode 20 holds 0 until 666, then eases to 290 at the end.
                timeline.durationMillis = 1332
                timeline.at(0, 0.0f).easing = IndicatorEasings.HEAD
                timeline.at(666, 290.0f)
                Unit
            }
            20 -> {
                val timeline = arg as KeyframeTimeline
                timeline.durationMillis = 1332
                timeline.at(666, 0.0f).easing = IndicatorEasings.HEAD
                timeline.at(timeline.durationMillis, 290.0f)
                Unit
            }
            21 -> {
                (arg as SemanticsScope).set(SemanticsKeys.SELECTED, true)
                Unit
            }
            22 -> IndicatorStyle(IndicatorTokens.DEFAULT)
            // Scales by 0.7, so 10f gives 7f.
            23 -> (arg as Float) * 0.7f
            24 -> Unit
            25 -> (arg as SqlStatement).step()
            26 -> {
                // Reads column 0 of each row as an Int until step returns false; with no rows the
                // list is empty.
                val statement = arg as SqlStatement
                buildList {
                    while (statement.step()) {
                        add(statement.getLong(0).toInt())
                    }
                }
            }
            27 -> {
                // The chain continues only while next is another NameValuePair; anything else ends
                // it with null.
                val next = (arg as NameValuePair).next
                if (next is NameValuePair) next else null
            }
            28 -> {
                val pair = arg as NameValuePair
                pair.name + "=" + pair.value
            }
            else -> BrowserHistoryDao_Impl.queryHistory(arg as SqlConnection)
        }
    }
}
