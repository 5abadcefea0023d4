/*
 * Collects standalone helpers used across the app. Typed readers pull values, lists and maps out
 * of Gson JsonObjects and write values back. Other helpers cover bit packing of float pairs and
 * little-endian integers, a Poly1305 tag, SQLite index and foreign-key readers, API-level-gated
 * Android view and Handler shims, and a few Compose screens. The JSON getters go through get(key)
 * plus an AppHelpers converter, so absent keys and unconvertible values both give null, and the
 * OrDefault, OrEmpty and OrThrow variants build on the OrNull ones. Event persistence is a pair:
 * persistEvents writes one serialized object to a private file, and loadPersistedEvents reads it
 * back and deletes the file.
 */
package app.util2

import android.content.ComponentName
import android.content.Context
import android.database.SQLException
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.LongSparseArray
import android.view.View
import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.appwidget.protobuf.j0_2
import app.browser2.BrowserNavAction
import app.errors.ValueError
import app.features.FeatureKey
import app.features.FeatureRegistry
import app.helpers.AppHelpers
import app.logging.AppLog
import app.maps.MapUtils
import app.reports.ReportData
import app.reports.ReportType
import app.sdk.AppContext
import app.sdk.SdkSettings
import app.services.ServiceKind
import app.session.SessionInfo
import app.shared.SharedUtils
import app.ui.compose.BrowserScaffold
import app.ui.compose.BrowserScreenContent
import app.ui.compose.ScreenCallback
import app.util.ExecutorHolder
import app.widget3.WidgetHelper
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import org.json.JSONArray
import p.b1_2
import p.d1_2
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectOutputStream
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.util.Arrays
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Set after the first attempt to load ThemedResourceCache, whether or not it succeeded, so a
 * missing class is looked up and logged only once.
 */
@JvmField
var classLookupDone = false

@JvmField
var cachedField: Field? = null

@JvmField
var cachedFlag = false

/**
 * Gates recordFeatureUsage: while false, that function returns at once and records nothing.
 */
@JvmField
var debugLogging: Boolean = false

@JvmField
var fieldHolder: Field? = null

/**
 * Plays the role of classLookupDone for the mUnthemedEntries field, and is also set on failure so
 * the lookup is not repeated.
 */
@JvmField
var fieldLookupDone = false

@JvmField
var spareFlag = false

/**
 * Null until found, and stays null when the class does not exist, which turns
 * clearThemedResourceCache into a no-op.
 */
@JvmField
var themedResourceCacheClass: Class<*>? = null

@JvmField
var unthemedEntriesField: Field? = null

/** True when the byte is not a UTF-8 continuation byte. */
fun isUtf8LeadByte(value: Byte): Boolean {
    // Continuation bytes 0x80..0xBF are -128..-65 as signed bytes, so anything above -65 passes,
    // meaning ASCII 0x00..0x7F and 0xC0..0xFF.
    return value > -65
}

fun equalsLong(first: Long, second: Long): Boolean {
    return first == second
}

fun clampRange(value: Int, min: Int): Int {
    // The upper bound is fixed at 1073741823, so only a min above it is rejected; otherwise value
    // is clamped into [min, 1073741823], e.g. clampRange(5, 10) gives 10.
    if (min > 1073741823) {
        throw IllegalArgumentException(h9.n_2.B("min (%s) must be less than or equal to max (%s)", min, 1073741823))
    }
    return Math.min(Math.max(value, min), 1073741823)
}

fun cornerRadiusToString(packed: Long): String {
    // The high 32 bits hold the x radius and the low 32 bits the y radius as raw float bits. Equal
    // halves print once as circular; otherwise both are printed, x first.
    return if (Float.fromBits((packed shr 32).toInt()) == Float.fromBits((packed and 4294967295L).toInt())) {
        "CornerRadius.circular(" + j0_2.F(Float.fromBits((packed shr 32).toInt())) + ")"
    } else {
        "CornerRadius.elliptical(" + j0_2.F(Float.fromBits((packed shr 32).toInt())) + ", " + j0_2.F(Float.fromBits((packed and 4294967295L).toInt())) + ")"
    }
}

/**
 * Keeps the object's entry order. Each value goes through AppHelpers.asJsonArrayOrNull and is
 * handed with its key to MapUtils.putIfNotNull.
 */
fun JsonObject.getJsonArrayMap(): LinkedHashMap<String, JsonArray> {
    val map = LinkedHashMap<String, JsonArray>()
    for (entry in entrySet()) {
        MapUtils.putIfNotNull(map, entry.key, AppHelpers.asJsonArrayOrNull(entry.value))
    }
    return map
}

fun expectedValueError(jsonObject: JsonObject, typeName: String?, key: String?): String {
    // Prints the whole object through its toString, e.g. Expected String value with key=name in
    // {"id":1}.
    return "Expected " + typeName + " value with key=" + key + " in " + jsonObject + "."
}

fun readUnsignedIntLE(offset: Int, bytes: ByteArray): Long {
    // Reads four bytes from offset as an unsigned little-endian value, e.g. bytes 01 02 03 04 give
    // 0x04030201. Masking with 255 stops negative bytes from sign-extending, and offset + 3 must
    // lie inside the array.
    val high = (bytes[offset + 3].toLong() and 255) shl 24
    return ((bytes[offset + 2].toLong() and 255) shl 16) or high or ((bytes[offset + 1].toLong() and 255) shl 8) or (bytes[offset].toLong() and 255)
}

fun writeIntLE(bytes: ByteArray, value: Long, offset: Int) {
    var remaining = value
    // Writes the low 32 bits of value least significant byte first, the inverse of
    // readUnsignedIntLE; any higher bits of value are dropped.
    for (index in 0..3) {
        bytes[index + offset] = (remaining and 255).toByte()
        remaining = remaining shr 8
    }
}

/** Poly1305 one-time authenticator over [data] with a 32-byte [key]. */
fun poly1305Mac(key: ByteArray, data: ByteArray): ByteArray {
    if (key.size != 32) {
        throw IllegalArgumentException("The key length in bytes must be 32.")
    }
    // r is read as five 26-bit limbs from overlapping 4-byte windows at offsets 0, 3, 6, 9 and 12,
    // shifted by 0, 2, 4, 6 and 8 bits. The masks also apply the standard Poly1305 clamping of r.
    val r0 = readUnsignedIntLE(0, key) and 0x3ffffffL
    val r1 = (readUnsignedIntLE(3, key) shr 2) and 0x3ffff03L
    val r2 = (readUnsignedIntLE(6, key) shr 4) and 0x3ffc0ffL
    val r3 = (readUnsignedIntLE(9, key) shr 6) and 0x3f03fffL
    val r4 = (readUnsignedIntLE(12, key) shr 8) and 0xfffffL
    // Multiplying by 5 folds products above 2^130 back down, since 2^130 is congruent to 5 modulo
    // the prime 2^130 - 5.
    val s1 = r1 * 5L
    val s2 = r2 * 5L
    val s3 = r3 * 5L
    val s4 = r4 * 5L
    // Holds one 16-byte chunk plus one extra byte for the appended 1, and is reused for every
    // chunk.
    val block = ByteArray(17)
    var h1 = 0L
    var h2 = 0L
    var h3 = 0L
    var h4 = 0L
    var h0 = 0L
    var offset = 0
    // Each pass adds one chunk to the accumulator h, then multiplies by r modulo 2^130 - 5. Empty
    // data skips the loop and leaves h at zero, so the tag is just key bytes 16..31.
    while (offset < data.size) {
        val length = Math.min(16, data.size - offset)
        System.arraycopy(data, offset, block, 0, length)
        // The 1 placed after the message bytes encodes the chunk length. For a full chunk it lands
        // in block[16] and contributes 2^128 through the shl 24 into the top limb.
        block[length] = 1
        // A short final chunk needs its tail zeroed, because block still holds bytes of the
        // previous chunk. A 5-byte chunk, for example, gets data in 0..4, a 1 at index 5 and zeros
        // at 6..16.
        if (length != 16) {
            Arrays.fill(block, length + 1, 17, 0.toByte())
        }
        val b0 = h0 + (readUnsignedIntLE(0, block) and 0x3ffffffL)
        val b1 = h1 + ((readUnsignedIntLE(3, block) shr 2) and 0x3ffffffL)
        val b2 = h2 + ((readUnsignedIntLE(6, block) shr 4) and 0x3ffffffL)
        val b3 = h3 + ((readUnsignedIntLE(9, block) shr 6) and 0x3ffffffL)
        val b4 = h4 + (((readUnsignedIntLE(12, block) shr 8) and 0x3ffffffL) or (block[16].toInt() shl 24).toLong())
        // Schoolbook product of h and r in limbs, with the overflow of each lower limb carried up
        // by shifting 26 bits. Inputs stay near 2^27 and the s values near 2^29, so every sum fits
        // in a signed Long.
        val d0 = b4 * s1 + (b3 * s2 + (b2 * s3 + (b1 * s4 + b0 * r0)))
        val d1 = b4 * s2 + (b3 * s3 + (b2 * s4 + (b1 * r0 + b0 * r1))) + (d0 shr 26)
        val d2 = b4 * s3 + (b3 * s4 + (b2 * r0 + (b1 * r1 + b0 * r2))) + (d1 shr 26)
        val d3 = b4 * s4 + (b3 * r0 + (b2 * r1 + (b1 * r2 + b0 * r3))) + (d2 shr 26)
        val d4 = b4 * r0 + (b3 * r1 + (b2 * r2 + (b1 * r3 + b0 * r4))) + (d3 shr 26)
        h4 = d4 and 0x3ffffffL
        // The carry out of the top limb is worth 2^130, so it re-enters at limb 0 multiplied by 5.
        val carry = (d4 shr 26) * 5L + (d0 and 0x3ffffffL)
        offset += 16
        h2 = d2 and 0x3ffffffL
        h3 = d3 and 0x3ffffffL
        h0 = carry and 0x3ffffffL
        h1 = (d1 and 0x3ffffffL) + (carry shr 26)
    }
    // Propagates the remaining carries through all limbs before the final reduction against the
    // prime.
    val a2 = h2 + (h1 shr 26)
    val n2 = a2 and 0x3ffffffL
    val a3 = h3 + (a2 shr 26)
    val n3 = a3 and 0x3ffffffL
    val a4 = h4 + (a3 shr 26)
    val n4 = a4 and 0x3ffffffL
    val a0 = (a4 shr 26) * 5L + h0
    val n0 = a0 and 0x3ffffffL
    val n1 = (h1 and 0x3ffffffL) + (a0 shr 26)
    // compute h + 5 - 2^130 and pick it when it does not go negative
    val g0 = n0 + 5L
    val g1 = n1 + (g0 shr 26)
    val g2 = n2 + (g1 shr 26)
    val g3 = n3 + (g2 shr 26)
    val g4 = n4 + (g3 shr 26) - 67108864L
    // keepMask is all ones when g4 went negative, meaning h was already below the prime, and all
    // zeros otherwise. Choosing by masks instead of branching keeps the selection free of
    // data-dependent jumps.
    val keepMask = g4 shr 63
    val takeMask = keepMask.inv()
    val k1 = (n1 and keepMask) or (g1 and 0x3ffffffL and takeMask)
    val k2 = (n2 and keepMask) or (g2 and 0x3ffffffL and takeMask)
    val k3 = (n3 and keepMask) or (g3 and 0x3ffffffL and takeMask)
    // Packs the 26-bit limbs into four 32-bit words and adds s from key bytes 16..31, passing each
    // word's carry (shr 32) to the next. The last word is masked, so the sum wraps modulo 2^128.
    val out0 = readUnsignedIntLE(16, key) + (((n0 and keepMask) or (g0 and 0x3ffffffL and takeMask) or (k1 shl 26)) and 0xffffffffL)
    val out1 = readUnsignedIntLE(20, key) + (((k1 shr 6) or (k2 shl 20)) and 0xffffffffL) + (out0 shr 32)
    val out2 = readUnsignedIntLE(24, key) + (((k2 shr 12) or (k3 shl 14)) and 0xffffffffL) + (out1 shr 32)
    val out3 = (readUnsignedIntLE(28, key) + (((k3 shr 18) or (((n4 and keepMask) or (g4 and takeMask)) shl 8)) and 0xffffffffL) + (out2 shr 32)) and 0xffffffffL
    // The 16-byte tag is those four words written little-endian.
    val tag = ByteArray(16)
    writeIntLE(tag, out0 and 0xffffffffL, 0)
    writeIntLE(tag, out1 and 0xffffffffL, 4)
    writeIntLE(tag, out2 and 0xffffffffL, 8)
    writeIntLE(tag, out3, 12)
    return tag
}

fun addFloatPairs(packed: Long, offset: Long): Long {
    // packed holds x and y as float bits in its high and low halves, while offset carries two Ints
    // in the same halves. For example, x=1.5f plus Int 2 gives 3.5f, and the result is repacked
    // like packed.
    val x = Float.fromBits((packed shr 32).toInt()) + (offset shr 32).toInt()
    val y = Float.fromBits((packed and 4294967295L).toInt()) + (offset and 4294967295L).toInt()
    return (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 4294967295L)
}

fun roundFloatPair(packed: Long): Long {
    // Rounds each half with Math.round and packs the results as Ints. y is masked to 32 bits so a
    // negative value cannot overwrite x: (1.6f, -2.4f) gives high 2 and low 0xFFFFFFFE.
    val x = Math.round(Float.fromBits((packed shr 32).toInt()))
    return (Math.round(Float.fromBits((packed and 4294967295L).toInt())).toLong() and 4294967295L) or (x.toLong() shl 32)
}

fun JsonObject.getLongList(key: String?): ArrayList<Long>? {
    // Null when the key has no array value. Elements for which AppHelpers.asLongOrNull gives null
    // are skipped instead of failing the list.
    val array = getJsonArrayOrNull(key)
    if (array == null) {
        return null
    }
    val list = ArrayList<Long>()
    for (element in array) {
        val value = AppHelpers.asLongOrNull(element)
        if (value != null) {
            list.add(value)
        }
    }
    return list
}

fun clampToInt(value: Long): Int {
    // Saturates instead of wrapping: 3000000000 becomes Int.MAX_VALUE, whereas toInt alone would
    // give a negative number.
    if (value > 2147483647L) {
        return Int.MAX_VALUE
    }
    if (value < -2147483648L) {
        return Int.MIN_VALUE
    }
    return value.toInt()
}

/**
 * Copies every entry unchanged, JsonNull values included, in the object's own order.
 */
fun JsonObject.getJsonElementMap(): LinkedHashMap<String, JsonElement> {
    val map = LinkedHashMap<String, JsonElement>()
    for (entry in entrySet()) {
        map[entry.key] = entry.value
    }
    return map
}

fun getNavigatorName(navigatorClass: Class<*>): String {
    // Names are cached per class, so each navigator class's annotation is read once. A missing or
    // empty name throws and is not cached.
    val cache = V2.C_2.b
    var name = cache[navigatorClass] as String?
    if (name == null) {
        val annotation = navigatorClass.getAnnotation(V2.A_2::class.java)
        name = annotation?.value
        if (name == null || name.length <= 0) {
            throw IllegalArgumentException("No @Navigator.Name annotation found for " + navigatorClass.simpleName)
        }
        cache[navigatorClass] = name
    }
    return name!!
}

fun JsonObject.getLongMap(): LinkedHashMap<String, Long> {
    val map = LinkedHashMap<String, Long>()
    for (entry in entrySet()) {
        MapUtils.putIfNotNull(map, entry.key, AppHelpers.asLongOrNull(entry.value))
    }
    return map
}

/**
 * Null when there is no array under key; otherwise SharedUtils.addAll copies the elements into a
 * fresh list.
 */
fun JsonObject.getList(key: String?): List<Any?>? {
    val array = getJsonArrayOrNull(key)
    if (array == null) {
        return null
    }
    val list = ArrayList<Any?>()
    SharedUtils.addAll(array, list)
    return list
}

fun JsonObject.getLongOrDefault(key: String?, defaultValue: Long): Long {
    return getLongOrNull(key) ?: defaultValue
}

/**
 * Keys are stringified, so a null key becomes "null". Values addToJson does not handle, including
 * null, are left out.
 */
fun Map<*, *>.toJsonObject(): JsonObject {
    val jsonObject = JsonObject()
    for (entry in entries) {
        jsonObject.addToJson(entry.key.toString(), entry.value)
    }
    return jsonObject
}

/**
 * Gson's get returns null only for an absent key. An explicit JSON null arrives as JsonNull and is
 * passed on to the converter.
 */
fun JsonObject.getJsonArrayOrNull(key: String?): JsonArray? {
    val element = get(key)
    if (element != null) {
        return AppHelpers.asJsonArrayOrNull(element)
    }
    return null
}

/**
 * Writes the whole object with Java serialization into the app's private file, replacing earlier
 * contents; loadPersistedEvents reads it back.
 */
fun persistEvents(sessionEvents: SessionEvents?) {
    val applicationContext = AppContext.get()
    try {
        ObjectOutputStream(
            BufferedOutputStream(applicationContext.openFileOutput("AppEventsLogger.persistedevents", 0))
        ).use { stream ->
            stream.writeObject(sessionEvents)
        }
    } catch (e: IOException) {
        // A failed write may leave a half-written file, so it is deleted to keep
        // loadPersistedEvents from reading a broken stream.
        Log.w("q4.g", "Got unexpected exception while persisting events: ", e)
        try {
            applicationContext.getFileStreamPath("AppEventsLogger.persistedevents").delete()
        } catch (ignored: Exception) {
            // a leftover file is harmless here
        }
    }
}

fun readIndexInfo(connection: r3.a_2, name: String, isUnique: Boolean): m3.s_2? {
    connection.g0("PRAGMA index_xinfo(`$name`)").use { statement ->
        val seqnoColumn = AppHelpers.getColumnIndex(statement, "seqno")
        val cidColumn = AppHelpers.getColumnIndex(statement, "cid")
        val nameColumn = AppHelpers.getColumnIndex(statement, "name")
        val descColumn = AppHelpers.getColumnIndex(statement, "desc")
        if (seqnoColumn == -1 || cidColumn == -1 || nameColumn == -1 || descColumn == -1) {
            return null
        }
        val columnsMap = LinkedHashMap<Int, String>()
        val ordersMap = LinkedHashMap<Int, String>()
        while (statement.c0()) {
            // Rows with a negative cid are skipped, so only entries tied to a table column are
            // kept.
            if (statement.getLong(cidColumn).toInt() < 0) {
                continue
            }
            val seqno = statement.getLong(seqnoColumn).toInt()
            val columnName = statement.Q(nameColumn)
            // A desc value above 0 marks a descending column. Both maps are keyed by seqno, which
            // keeps each column paired with its order.
            val order = if (statement.getLong(descColumn) > 0L) "DESC" else "ASC"
            columnsMap[seqno] = columnName
            ordersMap[seqno] = order
        }
        // The comparator orders entries by seqno ascending, so columns and orders follow index
        // position whatever order the rows arrived in.
        val columns = h9.m_2.H0(
            h9.m_2.B0(Comparator<Map.Entry<Int, String>> { first, second -> first.key.compareTo(second.key) }, columnsMap.entries)
                .map { it.value }
        )
        val orders = h9.m_2.H0(
            h9.m_2.B0(Comparator<Map.Entry<Int, String>> { first, second -> first.key.compareTo(second.key) }, ordersMap.entries)
                .map { it.value }
        )
        // Returning from inside use still closes the statement.
        return m3.s_2(name, isUnique, columns, orders)
    }
}

fun JsonObject.getObjectList(key: String?): ArrayList<JsonObject>? {
    // Elements that do not convert to JsonObject are dropped rather than failing the whole list.
    val array = getJsonArrayOrNull(key) ?: return null
    val list = ArrayList<JsonObject>()
    for (element in array) {
        val item = AppHelpers.asJsonObjectOrNull(element)
        if (item != null) {
            list.add(item)
        }
    }
    return list
}

fun JsonObject.getObjectListOrEmpty(key: String?): List<JsonObject> {
    return getObjectList(key) ?: emptyList()
}

/**
 * Checks run in a fixed order and the first match wins. Collection and Map values are converted
 * recursively, and any other type, null included, adds nothing.
 */
fun JsonObject.addToJson(key: String?, value: Any?) {
    if (value is Number) {
        addProperty(key, value)
        return
    }
    if (value is String) {
        addProperty(key, value)
        return
    }
    if (value is Boolean) {
        addProperty(key, value)
        return
    }
    if (value is Char) {
        addProperty(key, value)
        return
    }
    if (value is Collection<*>) {
        add(key, SharedUtils.toJsonArray(value))
        return
    }
    if (value is Map<*, *>) {
        add(key, value.toJsonObject())
        return
    }
    if (value is JsonElement) {
        add(key, value)
    }
}

/**
 * condition runs first, and value is added only when it returns true.
 */
fun addToJsonIf(jsonObject: JsonObject, key: String?, value: Any?, condition: () -> Boolean) {
    if (condition()) {
        jsonObject.addToJson(key, value)
    }
}

/**
 * Maps each frame of the throwable's stack trace to a feature by class-name prefix, marks every
 * matched feature in shared preferences, and may save one analysis report.
 */
fun recordFeatureUsage(error: Throwable) {
    if (!debugLogging) return
    val featureNames = HashSet<String>()
    for (element in error.stackTrace) {
        val className = element.className
        // The prefix registry is filled under FeatureRegistry.lock the first time it is found
        // empty, so concurrent callers cannot fill it twice; later calls reuse the filled map.
        val mapping = synchronized(FeatureRegistry.lock) {
            val registered = FeatureRegistry.map
            if (registered.isEmpty()) {
                registered[FeatureKey.AAM] = arrayOf("com.facebook.appevents.aam.")
                registered[FeatureKey.CodelessEvents] = arrayOf("com.facebook.appevents.codeless.")
                registered[FeatureKey.CloudBridge] = arrayOf("com.facebook.appevents.cloudbridge.")
                registered[FeatureKey.ErrorReport] = arrayOf(
                    "com.facebook.internal.instrument.errorreport."
                )
                registered[FeatureKey.AnrReport] = arrayOf(
                    "com.facebook.internal.instrument.anrreport."
                )
                registered[FeatureKey.PrivacyProtection] = arrayOf("com.facebook.appevents.ml.")
                registered[FeatureKey.SuggestedEvents] = arrayOf(
                    "com.facebook.appevents.suggestedevents."
                )
                registered[FeatureKey.RestrictiveDataFiltering] = arrayOf(
                    "com.facebook.appevents.restrictivedatafilter.RestrictiveDataManager"
                )
                registered[FeatureKey.IntelligentIntegrity] = arrayOf(
                    "com.facebook.appevents.integrity.IntegrityManager"
                )
                registered[FeatureKey.ProtectedMode] = arrayOf(
                    "com.facebook.appevents.integrity.ProtectedModeManager"
                )
                registered[FeatureKey.MACARuleMatching] = arrayOf(
                    "com.facebook.appevents.integrity.MACARuleMatchingManager"
                )
                registered[FeatureKey.BlocklistEvents] = arrayOf(
                    "com.facebook.appevents.integrity.BlocklistEventsManager"
                )
                registered[FeatureKey.FilterRedactedEvents] = arrayOf(
                    "com.facebook.appevents.integrity.RedactedEventsManager"
                )
                registered[FeatureKey.FilterSensitiveParams] = arrayOf(
                    "com.facebook.appevents.integrity.SensitiveParamsManager"
                )
                registered[FeatureKey.EventDeactivation] = arrayOf(
                    "com.facebook.appevents.eventdeactivation."
                )
                registered[FeatureKey.OnDeviceEventProcessing] = arrayOf(
                    "com.facebook.appevents.ondeviceprocessing."
                )
                registered[FeatureKey.IapLogging] = arrayOf("com.facebook.appevents.iap.")
                registered[FeatureKey.Monitoring] = arrayOf(
                    "com.facebook.internal.logging.monitor"
                )
                registered[FeatureKey.GPSARATriggers] = arrayOf(
                    "com.facebook.appevents.gps.ara.GpsARAManager"
                )
                registered[FeatureKey.GPSPACAProcessing] = arrayOf(
                    "com.facebook.appevents.gps.pa.PACustomAudienceClient"
                )
                registered[FeatureKey.GPSTopicsObservation] = arrayOf(
                    "com.facebook.appevents.gps.topics.GpsTopicsManager"
                )
            }
            registered
        }
        var feature = FeatureKey.Unknown
        // The first prefix the frame's class name starts with decides the feature. Frames matching
        // nothing stay Unknown and are ignored.
        search@ for (entry in mapping.entries) {
            for (prefix in entry.value) {
                if (className.startsWith(prefix)) {
                    feature = entry.key
                    break@search
                }
            }
        }
        if (feature != FeatureKey.Unknown) {
            // The preference write runs once per matching frame, so a feature hit by many frames
            // is written again with the same value.
            AppContext.get().getSharedPreferences("com.facebook.internal.FEATURE_MANAGER", 0).edit()
                .putString("FBSDKFeature" + feature, "18.2.3").apply()
            // featureNames is a set, so each feature appears once in the report however many
            // frames matched it.
            featureNames.add(feature.toString())
        }
    }
    // A report is saved only when SdkSettings.isEnabled() is true and at least one feature
    // matched.
    if (SdkSettings.isEnabled() && !featureNames.isEmpty()) {
        val names = JSONArray(featureNames)
        val report = ReportData()
        report.type = ReportType.Analysis
        // The timestamp is in whole seconds and also names the file, e.g. 1000 gives
        // analysis_log_1000.json.
        val timestamp = System.currentTimeMillis() / 1000
        report.timestamp = timestamp
        report.data = names
        report.fileName = "analysis_log_$timestamp.json"
        report.save()
    }
}

fun JsonObject.getIntOrDefault(key: String?, defaultValue: Int): Int {
    return getIntOrNull(key) ?: defaultValue
}

fun JsonObject.getIntOrNull(key: String?): Int? {
    val element = get(key)
    if (element != null) {
        return AppHelpers.asIntOrNull(element)
    }
    return null
}

fun JsonObject.getIntMap(): LinkedHashMap<String, Int> {
    val map = LinkedHashMap<String, Int>()
    for (entry in entrySet()) {
        MapUtils.putIfNotNull(map, entry.key, AppHelpers.asIntOrNull(entry.value))
    }
    return map
}

fun JsonObject.getBooleanOrDefault(key: String?, defaultValue: Boolean): Boolean {
    return getBooleanOrNull(key) ?: defaultValue
}

fun JsonObject.getBooleanOrNull(key: String?): Boolean? {
    val element = get(key)
    if (element != null) {
        val type = Boolean::class
        return try {
            // Gson parses a string primitive with Boolean.parseBoolean, so "yes" reads as false
            // rather than null. A JsonNull or object throws instead, which is logged and gives
            // null.
            element.asBoolean
        } catch (e: Exception) {
            AppLog.log("Expected [$type] value in $element.")
            null
        }
    }
    return null
}

fun JsonObject.getFloatOrNull(key: String?): Float? {
    val element = get(key)
    if (element != null) {
        val type = Float::class
        return try {
            // A non-numeric string throws NumberFormatException here and, like a JsonNull, ends in
            // a log line and null.
            element.asFloat
        } catch (e: Exception) {
            AppLog.log("Expected [$type] value in $element.")
            null
        }
    }
    return null
}

fun JsonObject.getStringOrNull(key: String?): String? {
    val element = get(key)
    if (element != null) {
        return AppHelpers.asStringOrNull(element)
    }
    return null
}

fun JsonObject.getStringOrDefault(key: String?, defaultValue: String): String {
    return getStringOrNull(key) ?: defaultValue
}

fun createTaskExecutor(context: Context): l1.e_2 {
    val loader = ExecutorHolder(24)
    context.applicationContext
    // The weight adjustment comes from the context only on API 31 and above; on older versions it
    // is 0.
    val weightAdjustment = if (Build.VERSION.SDK_INT >= 31) l1.l_2.a.a(context) else 0
    val interceptor = l1.a_2(weightAdjustment)
    return l1.e_2(loader, interceptor)
}

fun readForeignKeys(statement: r3.c_2): List<*> {
    val idColumn = AppHelpers.getColumnIndex(statement, "id")
    val seqColumn = AppHelpers.getColumnIndex(statement, "seq")
    val fromColumn = AppHelpers.getColumnIndex(statement, "from")
    val toColumn = AppHelpers.getColumnIndex(statement, "to")
    // Builds one entry per row, in the order the statement returns them, from the id, seq, from
    // and to columns found above.
    val foreignKeys = buildList {
        while (statement.c0()) {
            val id = statement.getLong(idColumn).toInt()
            val seq = statement.getLong(seqColumn).toInt()
            val from = statement.Q(fromColumn)
            val to = statement.Q(toColumn)
            add(m3.p_2(from, id, seq, to))
        }
    }
    return h9.m_2.A0(foreignKeys)
}

fun setLightStatusBar(window: Window, enabled: Boolean) {
    // Checks the newest API first. Levels 35+ and 30+ each delegate to their own helper, and only
    // older versions edit the decor view's systemUiVisibility bits directly.
    if (Build.VERSION.SDK_INT >= 35) {
        I1.d_2.i(window, enabled)
        return
    }
    if (Build.VERSION.SDK_INT >= 30) {
        I1.d_2.h(window, enabled)
        return
    }
    val decorView = window.decorView
    val systemUiVisibility = decorView.systemUiVisibility
    // Only the bits in the 1792 mask change; other visibility flags are kept.
    decorView.systemUiVisibility = if (enabled) systemUiVisibility and 1792.inv() else systemUiVisibility or 1792
}

fun setTooltipText(view: View, tooltipText: CharSequence?) {
    // From API 26 the call is handed to b1_2.a. Below that, the statics d1_2.x and d1_2.y are
    // first compared with this view by identity.
    if (Build.VERSION.SDK_INT >= 26) {
        b1_2.a(view, tooltipText)
        return
    }
    val pending = d1_2.x
    // d1_2.b(null) is called only when d1_2.x refers to this same view.
    if (pending != null && pending.a === view) {
        d1_2.b(null)
    }
    // Null or empty text calls a() on d1_2.y if it refers to this view. It then clears the
    // long-click and hover listeners, leaving the view not long-clickable.
    if (TextUtils.isEmpty(tooltipText)) {
        val active = d1_2.y
        if (active != null && active.a === view) {
            active.a()
        }
        view.setOnLongClickListener(null)
        view.isLongClickable = false
        view.setOnHoverListener(null)
        return
    }
    // Non-empty text constructs a new d1_2 for the view, and the instance is not kept here.
    d1_2(view, tooltipText)
}

fun parseSession(jsonObject: JsonObject): SessionInfo? {
    // Both session_key and services must be present, or the result is null.
    val sessionKey = jsonObject.getStringOrNull("session_key")
    val services = jsonObject.getStringOrNull("services")
    val serviceList: ArrayList<ServiceKind>?
    if (services != null) {
        serviceList = ArrayList()
        // services is split on commas, and any part that ServiceKind.parse returns null for is
        // skipped. An empty services string therefore still yields a session, possibly with an
        // empty list.
        for (serviceName in services.split(",")) {
            val service = ServiceKind.parse(serviceName)
            if (service != null) {
                serviceList.add(service)
            }
        }
    } else {
        serviceList = null
    }
    // The second SessionInfo argument is always 0 here.
    return if (sessionKey == null || serviceList == null) null else SessionInfo(sessionKey, 0, serviceList)
}

fun JsonObject.getJsonObjectOrDefault(key: String?, defaultValue: JsonObject?): JsonObject? {
    return getJsonObjectOrNull(key) ?: defaultValue
}

fun JsonObject.getLongOrNull(key: String?): Long? {
    val element = get(key)
    if (element != null) {
        return AppHelpers.asLongOrNull(element)
    }
    return null
}

@Synchronized
fun loadPersistedEvents(): SessionEvents {
    var sessionEvents: SessionEvents? = null
    val applicationContext = AppContext.get()
    try {
        // The file is deleted in finally whether reading succeeded, found no file or failed, so a
        // batch is not returned twice as long as the delete succeeds.
        EventsObjectInputStream(
            BufferedInputStream(applicationContext.openFileInput("AppEventsLogger.persistedevents"))
        ).use { stream ->
            sessionEvents = stream.readObject() as SessionEvents
        }
    } catch (e: FileNotFoundException) {
        // nothing has been persisted yet
    } catch (e2: IOException) {
        Log.w("q4.g", "Got unexpected exception while reading events: ", e2)
    } catch (e3: ClassNotFoundException) {
        Log.w("q4.g", "Got unexpected exception while reading events: ", e3)
    } finally {
        try {
            applicationContext.getFileStreamPath("AppEventsLogger.persistedevents").delete()
        } catch (e4: Exception) {
            Log.w("q4.g", "Got unexpected exception when removing events file: ", e4)
        }
    }
    // A missing or unreadable file gives a new empty SessionEvents instead of null.
    return sessionEvents ?: SessionEvents()
}

fun JsonObject.getStringMap(): LinkedHashMap<String, String> {
    val map = LinkedHashMap<String, String>()
    for (entry in entrySet()) {
        // Each value goes through AppHelpers.asStringOrNull and is handed with its key to
        // MapUtils.putIfNotNull, keeping the object's order.
        MapUtils.putIfNotNull(map, entry.key, AppHelpers.asStringOrNull(entry.value))
    }
    return map
}

fun executeSql(sql: String, connection: r3.a_2) {
    // Prepares sql, calls c0 once, and closes the statement through use even when c0 throws.
    connection.g0(sql).use { statement ->
        statement.c0()
    }
}

/**
 * Always throws. Code 5 with message busy gives SQLException("Error code: 5, message: busy"), and
 * a null message drops the second part.
 */
fun throwSqlError(code: Int, message: String?) {
    val builder = StringBuilder().append("Error code: ").append(code)
    if (message != null) {
        builder.append(", message: ").append(message)
    }
    throw SQLException(builder.toString())
}

fun JsonObject.getStringOrThrow(key: String?): String {
    // The message lambda runs only when the string is missing, so the object is printed only on
    // failure; ValueError gets 6 as its second argument.
    val message = { expectedValueError(this, "String", key) }
    return getStringOrNull(key) ?: throw ValueError(message(), 6)
}

/**
 * Lays out a full-width row holding a 4.dp-high rule, the title, then the same rule again. Each
 * rule is a grey 2.dp Spacer stacked over a white one.
 */
@Composable
fun SectionLabel(title: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = G.h_2.c,
        verticalAlignment = w0.b_2.w
    ) {
        Column(
            modifier = G.e_2.X(Modifier.height(4.dp).then(G.o0_2())),
            verticalArrangement = G.h_2.b,
            horizontalAlignment = w0.b_2.z
        ) {
            Spacer(Modifier.height(2.dp).background(Color(0xFFE5E5E5)).fillMaxWidth())
            Spacer(Modifier.height(2.dp).background(Color(0xFFFFFFFF)).fillMaxWidth())
        }
        Column(
            modifier = G.o0_2(),
            verticalArrangement = G.h_2.b,
            horizontalAlignment = w0.b_2.z
        ) {
            // Locale.ROOT makes the uppercasing independent of the device language.
            Text(
                text = title.uppercase(Locale.ROOT),
                modifier = Modifier.padding(start = 15.dp, end = 15.dp),
                color = D0.u_2.d,
                fontSize = 16.sp,
                fontWeight = l1.k.f
            )
        }
        Column(
            modifier = G.e_2.X(Modifier.height(4.dp).then(G.o0_2())),
            verticalArrangement = G.h_2.b,
            horizontalAlignment = w0.b_2.z
        ) {
            Spacer(Modifier.height(2.dp).background(Color(0xFFE5E5E5)).fillMaxWidth())
            Spacer(Modifier.height(2.dp).background(Color(0xFFFFFFFF)).fillMaxWidth())
        }
    }
}

@Composable
fun BrowserScreen(viewModel: BrowserViewModel) {
    // collectAsState recomposes the screen whenever the view model's current web view changes.
    val currentWebView = viewModel.currentWebView.collectAsState()
    val history = remember { mutableStateOf<List<Any>>(emptyList()) }
    // history starts empty and is filled once by LaunchedEffect(Unit), which does not rerun on
    // recomposition.
    LaunchedEffect(Unit) {
        history.value = viewModel.loadHistory()
    }
    // Remembered per viewModel, so a new BrowserNavAction is made only when the view model
    // changes.
    val navAction = remember(viewModel) { BrowserNavAction(viewModel, 0) }
    BrowserScaffold(navAction, ScreenCallback(3)) {
        BrowserScreenContent(viewModel, history, currentWebView)
    }
}

@Composable
fun GeneralActivityButton(content: @Composable () -> Unit) {
    val context = y2.g_2.b.current
    // Dark mode picks one of two drawable resource ids, and either one is wrapped the same way
    // with argument 2.
    val background = if (WidgetHelper.isDarkMode(context)) {
        y2.c_2(y2.a_2(2131231439), 2)
    } else {
        y2.c_2(y2.a_2(2131231440), 2)
    }
    // The same K2.b_2(57f) goes to both F2.t_2 and F2.n_2. The background and K2.b_2(15f) follow,
    // in chain order.
    val modifier = F2.t_2(K2.b_2(57f))
        .d(F2.n_2(K2.b_2(57f)))
        .d(A2.c_2.a)
        .d(background)
        .d(A2.C_2(K2.b_2(15f)))
    // The click action is built from a ComponentName aimed at GeneralActivity in this context's
    // package.
    val openAction = J3.K_2.d(ComponentName(context, GeneralActivity::class.java))
    SharedUtils.WidgetBox(modifier = modifier.d(z2.b_2(openAction))) {
        content()
    }
}

@Composable
fun ColumnWithAlignment(
    modifier: y2.m_2,
    verticalAlignment: Int = 0,
    horizontalAlignment: Int = 0,
    content: @Composable F2.s_2.() -> Unit
) {
    // Both alignments default to 0 and are set on the node through the F2.e_2 setters on each
    // update. content runs with F2.s_2.a as its receiver.
    ComposeNode<Any, y2.b_2>(
        factory = F2.q_2.a,
        update = {
            set(modifier, F2.e_2.t)
            set(F2.b_2(horizontalAlignment), F2.e_2.u)
            set(F2.a_2(verticalAlignment), F2.e_2.v)
        },
        content = {
            F2.s_2.a.content()
        }
    )
}

fun createHandler(looper: Looper): Handler {
    // API 28 and up go through I1.c_2.a. Older versions reach the hidden Handler(Looper, Callback,
    // boolean) constructor by reflection, with a null callback and async set to true.
    if (Build.VERSION.SDK_INT >= 28) {
        return I1.c_2.a(looper)
    }
    try {
        return Handler::class.java
            .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
            .newInstance(looper, null, true)
    } catch (e: IllegalAccessException) {
        // Reflection failures are logged and fall back to a plain Handler(looper).
        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
        return Handler(looper)
    } catch (e: InstantiationException) {
        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
        return Handler(looper)
    } catch (e: NoSuchMethodException) {
        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
        return Handler(looper)
    } catch (e2: InvocationTargetException) {
        // An exception thrown by the constructor itself is unwrapped: runtime exceptions and
        // errors are rethrown as they are, and checked ones are wrapped in RuntimeException.
        val cause = e2.cause
        if (cause is RuntimeException) {
            throw cause
        }
        if (cause is Error) {
            throw cause
        }
        throw RuntimeException(cause)
    }
}

fun JsonObject.getListOrEmpty(key: String?): List<Any?> {
    return getList(key) ?: emptyList()
}

fun clearThemedResourceCache(cache: Any?) {
    if (!classLookupDone) {
        try {
            themedResourceCacheClass = Class.forName("android.content.res.ThemedResourceCache")
        } catch (e: ClassNotFoundException) {
            Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e)
        }
        classLookupDone = true
    }
    val cacheClass = themedResourceCacheClass
    // Without the class there is nothing to clear, so the rest is skipped.
    if (cacheClass != null) {
        if (!fieldLookupDone) {
            try {
                val declaredField = cacheClass.getDeclaredField("mUnthemedEntries")
                unthemedEntriesField = declaredField
                // Setting isAccessible lets field.get read the field regardless of its declared
                // access.
                declaredField.isAccessible = true
            } catch (e: NoSuchFieldException) {
                Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e)
            }
            fieldLookupDone = true
        }
        val field = unthemedEntriesField
        if (field != null) {
            val entries: LongSparseArray<*>? = try {
                // Reads the field from cache. A null value or an access failure leaves nothing to
                // clear.
                field.get(cache) as LongSparseArray<*>?
            } catch (e: IllegalAccessException) {
                Log.e("ResourcesFlusher", "Could not retrieve value from ThemedResourceCache#mUnthemedEntries", e)
                null
            }
            if (entries != null) {
                entries.clear()
            }
        }
    }
}

fun JsonObject.getJsonObjectOrNull(key: String?): JsonObject? {
    val element = get(key)
    // Null for an absent key; any other value, JsonNull included, is handed to
    // AppHelpers.asJsonObjectOrNull.
    if (element != null) {
        return AppHelpers.asJsonObjectOrNull(element)
    }
    return null
}
