/*
 * Holds unrelated top-level helpers used across the UI layer. Compose functions build the
 * character-creation form, a text field, a dialog host and a stacking layout. View helpers tint
 * and configure the end icon of a TextInputLayout. Auth helpers rebuild Google and Facebook
 * credentials from a Bundle or JSONObject and read or replace the current Facebook token. Small
 * pure functions pack floats into a Long, hex-encode bytes and map enums and ints to platform
 * types. The functions share no state, apart from the Facebook helpers, which all go through the
 * AccessTokenManager singleton.
 */
package app.ui2

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteDatabase
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.window.BackEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.provider.FontRequest
import androidx.core.util.Preconditions
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.navigation.NavController
import androidx.navigationevent.NavigationEvent
import androidx.room.PooledConnection
import app.billing.PushProvider
import app.cloud.CommonHelpers
import app.events.EventRecord
import app.model.GenderOption
import app.naming.TypeName
import app.tasks.PushType
import app.theme.TornColors
import app.theme.TornTheme
import app.ui.compose.ActionButton
import app.ui.compose.TooltipText
import app.util2.AppUtils
import channel.ChannelBase
import channel.ChannelType
import channel.FeedChannel
import channel.GroupChannel
import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.AccessTokenSource
import com.facebook.FacebookException
import com.facebook.internal.Utility
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import org.json.JSONObject
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Uses the runtime class, not the static type, so passing a subclass instance through an Any
 * parameter still yields the subclass's simple name.
 */
fun typeNameOf(obj: Any): TypeName = TypeName(obj::class.java.simpleName)

/**
 * Because the function is inline and block is not crossinline, a non-local return inside block
 * skips setTransactionSuccessful. The finally block then ends the transaction without marking it
 * successful, which rolls it back, just as a thrown exception does.
 */
inline fun <T> SQLiteDatabase.runInTransaction(block: () -> T): T {
    try {
        this.beginTransaction()
        val result = block()
        this.setTransactionSuccessful()
        return result
    } finally {
        this.endTransaction()
    }
}

/**
 * Must be hosted in a GeneralActivity, because the local context is cast to it. Field values come
 * from view model flows, and every user edit goes back through view model callbacks, so the screen
 * itself holds no state.
 */
@Composable
fun CreateCharacterScreen(
    navController: NavController,
    viewModel: AuthViewModel
) {
    val usernameInput by viewModel.username.collectAsState()
    // The initial values only cover the first frame, before the flows emit.
    val genderSelected by viewModel.selectedGender.collectAsState(initial = GenderOption.MALE)
    val genderList = GenderOption.values().toList()
    val policyChecked = viewModel.checkedPolicy.collectAsState()
    val usernameValid by viewModel.isUsernameValid.collectAsState(initial = true)
    val tooltipColor by viewModel.tooltipColor.collectAsState(initial = TornColors.tooltipDefault)
    val tooltipMessage by viewModel.tooltipMessage.collectAsState()
    val focusManager = LocalFocusManager.current
    val activity = LocalContext.current as GeneralActivity
    // Runs on every recomposition and keeps the activity pointing at the view model this screen
    // uses, which createCharacter later receives together with the activity.
    activity.authViewModel = viewModel
    val innerPadding = 20
    Column(
        modifier = Modifier
            .padding(start = innerPadding.dp, end = innerPadding.dp)
            .fillMaxWidth()
    ) {
        AppUtils.ShowLabel(text = "create new character")
        Spacer(Modifier.height(5.dp))
        TooltipText(tooltipMessage, tooltipColor)
        UsernameField(
            value = usernameInput,
            onValueChange = viewModel::onUsernameChange,
            label = "Choose a name",
            isValid = usernameValid,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            contentType = ContentType.Username,
            errorMessage = "Please enter valid username"
        )
        Spacer(Modifier.height(15.dp))
        Row(
            modifier = Modifier.selectableGroup().fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // Each option takes an equal share of the row's width. The whole column is the
            // selectable target, so tapping the label selects the option too.
            genderList.forEach { option ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .selectable(
                            selected = option == genderSelected,
                            role = Role.RadioButton,
                            onClick = { viewModel.selectGender(option) }
                        )
                ) {
                    Row(modifier = Modifier.align(Alignment.Start)) {
                        RadioButton(
                            selected = option == genderSelected,
                            onClick = null,
                            modifier = Modifier.padding(end = 5.dp),
                            colors = RadioButtonDefaults.colors(
                                selectedColor = TornColors.radioSelected,
                                unselectedColor = TornColors.radioUnselected
                            )
                        )
                        // Turns an enum name into title case, for example MALE becomes "male" and
                        // then "Male".
                        val label = option.toString().lowercase(Locale.ROOT)
                            .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                        Text(
                            text = label,
                            color = Color.Black,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(innerPadding.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Drops the minimum touch target so the checkbox sits tight in the row
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                Checkbox(
                    checked = policyChecked.value,
                    onCheckedChange = { viewModel.onPolicyCheckedChange(it) }
                )
            }
        }
        ActionButton(
            text = "Create new character",
            onClick = {
                viewModel.createCharacter(activity)
            }
        )
    }
}

/**
 * Thin pass-through to Dialog, so callers can supply DialogProperties or take the defaults.
 */
@Composable
fun ComposeHost(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties,
        content = content
    )
}

/**
 * Copies a platform back gesture into a NavigationEvent. frameTimeMillis exists only on API 36 and
 * later, so older devices report 0.
 */
fun BackEvent.toBackEventCompat(): NavigationEvent {
    val touchX = touchX
    val touchY = touchY
    val progress = progress
    val swipeEdge = swipeEdge
    val timeMs =
        if (Build.VERSION.SDK_INT >= 36) {
            frameTimeMillis
        } else {
            0L
        }
    return NavigationEvent(
        touchX = touchX,
        touchY = touchY,
        progress = progress,
        swipeEdge = swipeEdge,
        frameTimeMillis = timeMs
    )
}

@Composable
fun UsernameField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isValid: Boolean,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions = KeyboardActions(onDone = {}),
    visualTransformation: VisualTransformation = VisualTransformation.None,
    contentType: ContentType?,
    errorMessage: String?
) {
    val fm = Modifier.fillMaxWidth()
    // The autofill content type is attached through semantics only when one is given. Otherwise
    // the plain fill-width modifier is used unchanged.
    val cd = if (contentType != null) {
        fm.semantics { this.contentType = contentType }
    } else {
        fm
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = cd,
        textStyle = TextStyle(color = Color.Black, fontSize = 16.sp),
        label = { Text(label) },
        supportingText = { if (!isValid && errorMessage != null) Text(errorMessage) },
        isError = !isValid,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(7),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Color.Black,
            errorCursorColor = Color.Black,
            focusedBorderColor = TornTheme.colors.primary,
            unfocusedBorderColor = Color.Gray,
            errorBorderColor = TornColors.error,
            errorLabelColor = TornColors.error
        )
    )
}

@Suppress("NOTHING_TO_INLINE")
inline fun packFloatPair(f1: Float, f2: Float): Long {
    val l = f1.toRawBits().toLong() shl 32
    // The mask is needed because a negative Int is sign-extended by toLong. For example, -1f has
    // raw bits 0xBF800000, and without the mask the upper 32 bits would become all ones and
    // overwrite f1.
    val r = f2.toRawBits().toLong() and 0xffffffffL
    return l or r
}

/**
 * Produces one Bundle per record, in list order, holding only the type and timestamp. An empty
 * list gives an empty result.
 */
fun ArrayList<EventRecord>.toEventBundles(): ArrayList<Bundle> {
    val bundles = arrayListOf<Bundle>()
    for (record in this) {
        val b = Bundle()
        b.putInt("event_type", record.eventType)
        b.putLong("event_timestamp", record.timestamp)
        bundles.add(b)
    }
    return bundles
}

@Composable
fun ContentBox(modifier: Modifier, content: @Composable () -> Unit) {
    // Stacks all children at the top-left corner, sized to the largest child
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
        layout(width, height) {
            // placeRelative mirrors the x position in right-to-left layouts, so children sit at
            // the top-start corner.
            placeables.forEach { it.placeRelative(0, 0) }
        }
    }
}

/**
 * Applies the tint list and mode to the end icon's drawable. A stateful tint list is resolved
 * against the combined drawable state of the text layout and the icon.
 */
fun tintEndIcon(
    textInputLayout: TextInputLayout,
    endIconView: CheckableImageButton,
    endIconTintList: ColorStateList?,
    endIconTintMode: PorterDuff.Mode?
) {
    // mutate gives the icon its own drawable state, so tinting it does not recolor other drawables
    // loaded from the same resource. If there is no drawable, nothing is tinted.
    val icon = endIconView.drawable?.mutate()
    icon?.let {
        if (endIconTintList != null && endIconTintList.isStateful) {
            val fromTextField = textInputLayout.drawableState
            val fromIcon = endIconView.drawableState
            // The layout's states come first and the icon's states are appended after them. This
            // lets, for example, the text field's focus and the icon's checked state both select
            // the color.
            val mergedState = Arrays.copyOf(fromTextField, fromTextField.size + fromIcon.size)

            System.arraycopy(
                fromIcon,
                0,
                mergedState,
                fromTextField.size,
                fromIcon.size
            )

            // The stateful list is collapsed into a single color for the current state. The icon
            // will not follow later state changes until this function runs again.
            icon.setTintList(
                ColorStateList.valueOf(
                    endIconTintList.getColorForState(mergedState, endIconTintList.defaultColor)
                )
            )
        } else {
            icon.setTintList(endIconTintList)
        }

        if (endIconTintMode != null) {
            icon.setTintMode(endIconTintMode)
        }
    }

    // mutate can return a new instance, so the view is updated only when it no longer holds the
    // mutated drawable.
    if (endIconView.drawable !== icon) {
        endIconView.setImageDrawable(icon)
    }
}

/**
 * Throws IllegalArgumentException when the character at index is not a hyphen, and the string
 * indexing throws when index is out of range.
 */
fun checkHyphenAt(index: Int, value: String) {
    require(value[index] == '-') {
        "Expected '-' (hyphen) at index ${index}, but was '${value[index]}'"
    }
}

/**
 * Values 4 and any value not listed fall through to CENTER.
 */
internal fun Int.toScaleType(): ImageView.ScaleType = when (this) {
    0 -> ImageView.ScaleType.FIT_XY
    0x1 -> ImageView.ScaleType.FIT_START
    0x2 -> ImageView.ScaleType.FIT_CENTER
    0x3 -> ImageView.ScaleType.FIT_END
    0x5 -> ImageView.ScaleType.CENTER_CROP
    0x6 -> ImageView.ScaleType.CENTER_INSIDE
    else -> ImageView.ScaleType.CENTER
}

internal fun createEmojiFontConfig(context: Context): FontRequestEmojiCompatConfig? {
    // The API 28 helper variant is chosen on Android P and later to read the provider's signing
    // signatures.
    val emojiImpl = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28()
    } else {
        DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper()
    }

    val packageManager = context.packageManager
    // Throws if the context has no package manager, before any query runs.
    Preconditions.checkNotNull(
        packageManager,
        "Package manager required to locate emoji font provider"
    )

    val emojiFontQueryIntent =
        Intent("androidx.content.action.LOAD_EMOJI_FONT")
    // Only a system-installed provider is trusted to serve the emoji font
    val theApp =
        packageManager
            .queryIntentContentProviders(
                emojiFontQueryIntent,
                0
            )
            .map(ResolveInfo::providerInfo)
            .firstOrNull {
                // Picks the first matching provider whose application carries the system flag. Any
                // other matching providers are ignored.
                it?.applicationInfo != null &&
                    (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
            }

    // The FontRequest takes the provider's authority, its package and a certificate set made of
    // one list holding every signature's bytes.
    val newInternalProviderRequest =
        theApp?.let {
            val equivQuery = it.authority
            val pname = it.packageName
            try {
                val signatures = emojiImpl.getSigningSignatures(packageManager, pname)
                val certs = ArrayList<ByteArray>()
                for (signature in signatures) {
                    certs.add(signature.toByteArray())
                }
                FontRequest(
                    equivQuery, pname,
                    "emojicompat-emoji-font",
                    Collections.singletonList(certs)
                )
            } catch (e: PackageManager.NameNotFoundException) {
                // A missing package logs a failure and produces no request.
                Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                null
            }
        }

    // Returns null when no system provider was found or its signatures could not be read.
    return newInternalProviderRequest?.let {
        FontRequestEmojiCompatConfig(context, it)
    }
}

/**
 * Every failure, including a missing ID or token, surfaces as GoogleIdTokenParsingException
 * wrapping the cause.
 */
@Throws(GoogleIdTokenParsingException::class)
internal fun parseGoogleIdCredential(data: Bundle): GoogleIdTokenCredential {
    try {
        val id =
            data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")
        val rawI =
            data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
        val rawDn =
            data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME")
        val rawFn =
            data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME")
        val rawGn =
            data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME")
        // The typed getParcelable overload exists only on API 33 and later. Older versions use the
        // untyped call.
        val rawPpu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data.getParcelable(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI",
                Uri::class.java
            )
        } else {
            data.getParcelable<Uri?>(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI"
            )
        }
        val rawPn =
            data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER")
        return GoogleIdTokenCredential(
            id = id!!,
            idToken = rawI!!,
            displayName = rawDn,
            familyName = rawFn,
            givenName = rawGn,
            profilePictureUri = rawPpu,
            phoneNumber = rawPn
        )
    } catch (e: Exception) {
        throw GoogleIdTokenParsingException(e)
    }
}

/**
 * Rebuilds an AccessToken from its JSON form. Missing required fields make the get calls throw
 * JSONException, and an unknown source name makes valueOf throw IllegalArgumentException.
 */
internal fun JSONObject.parseAccessToken(): AccessToken {
    val version = this.getInt("version")
    // Format versions up to 1 are accepted. Anything newer is rejected before any field is read.
    if (version > 1) {
        throw FacebookException("Unknown AccessToken serialization format.")
    }

    val token = this.getString("token")
    val expiresAt = Date(this.getLong("expires_at"))
    val permissions = this.getJSONArray("permissions")
    val declinedPermissions =
        this.getJSONArray("declined_permissions")
    // expired_permissions is optional and becomes an empty list when absent.
    val expiredPermissions = this.optJSONArray("expired_permissions")

    val lastRefresh = Date(this.getLong("last_refresh"))
    val source =
        AccessTokenSource.valueOf(this.getString("source"))
    val applicationId = this.getString("application_id")
    val userId = this.getString("user_id")
    // A missing data access expiration defaults to 0, which is the epoch date. A missing graph
    // domain stays null.
    val dataAccessExpirationTime = Date(this.optLong("data_access_expiration_time", 0))
    val graphDomain = this.optString("graph_domain", null)
    return AccessToken(
        token,
        applicationId,
        userId,
        /* permissions = */ Utility.jsonArrayToStringList(permissions),
        /* declinedPermissions = */ Utility.jsonArrayToStringList(declinedPermissions),
        /* expiredPermissions = */ expiredPermissions?.let { Utility.jsonArrayToStringList(it) } ?: arrayListOf(),
        source,
        expiresAt,
        lastRefresh,
        dataAccessExpirationTime,
        graphDomain
    )
}

/**
 * A feed channel is unwrapped to its inner group channel, so block only ever sees a GroupChannel.
 * Any other type returns null without calling block.
 */
fun <T> ChannelBase.dispatchByType(block: (GroupChannel) -> T): T? {
    return when (getType()) {
        ChannelType.GROUP -> block(this as GroupChannel)
        ChannelType.FEED -> block((this as FeedChannel).groupChannel)
        else -> null
    }
}

/**
 * Prepares the statement and steps it once, discarding any row it yields, so it fits statements
 * that produce no result to read.
 */
suspend fun PooledConnection.executeSuspend(sql: String) {
    usePrepared(sql) { it.step() }
}

// Writes each selected byte of the long as two hex digit bytes, most significant first
@Suppress("NOTHING_TO_INLINE")
inline fun Long.encodeChunk(dst: ByteArray, dstIndex: Int, lo: Int, hi: Int) {
    var index = dstIndex
    // lo and hi select bytes counted from the most significant end, with hi exclusive. For
    // example, lo = 2 and hi = 4 make i run from 5 down to 4, which encodes the third and fourth
    // bytes from the top and writes four output bytes.
    for (i in (7 - lo) downTo (8 - hi)) {
        val b = (this shr (i shl 3)) and 0xFFL
        // Each table entry packs two output bytes: the upper 8 bits go first and the lower 8 bits
        // second.
        val c = CommonHelpers.table[b.toInt()]
        dst[index++] = (c shr 8).toByte()
        dst[index++] = c.toByte()
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun halveFloatPair(l: Long): Long {
    val src1 = Float.fromBits((l shr 32).toInt()) / 2f
    val src2 = Float.fromBits((l and 0xffffffffL).toInt()) / 2f
    return packFloatPair(src1, src2)
}

fun getCurrentAccessToken(): AccessToken? {
    return AccessTokenManager.getInstance().currentAccessToken
}

/**
 * Uses the network-synchronized clock on API 33 and later. That clock throws when no network time
 * is available yet, in which case the wall clock is used, as it also is on older versions.
 */
fun getCurrentNetworkTime(): Long =
    if (Build.VERSION.SDK_INT >= 33) {
        try {
            SystemClock.currentNetworkTimeClock().millis()
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
    } else {
        System.currentTimeMillis()
    }

internal fun AnnotatedString.containsLink(): Boolean {
    // Checks the whole text, from 0 to its length, for link annotations.
    return hasLinkAnnotations(0, this.text.length)
}

/**
 * A token counts as valid up to and including its expiry instant, because Date.after is strict. A
 * missing token is never valid.
 */
fun isAccessTokenValid(): Boolean {
    val accessTokenManager = AccessTokenManager.getInstance()
    val accessToken = accessTokenManager.currentAccessToken
    return (accessToken != null) && !Date().after(accessToken.expires)
}

/**
 * Unlike tintEndIcon, this does nothing unless there is a drawable and a stateful tint list, and
 * it never applies a tint mode.
 */
fun tintIconStateful(
    textInputLayout: TextInputLayout,
    endIconView: CheckableImageButton,
    endIconTintList: ColorStateList?
) {
    val icon = endIconView.drawable
    if (endIconView.drawable != null && endIconTintList != null && endIconTintList.isStateful) {
        val fromTextField = textInputLayout.drawableState
        val fromIcon = endIconView.drawableState
        val mergedState = Arrays.copyOf(fromTextField, fromTextField.size + fromIcon.size)
        System.arraycopy(
            fromIcon,
            0,
            mergedState,
            fromTextField.size,
            fromIcon.size
        )

        val color = endIconTintList.getColorForState(mergedState, endIconTintList.defaultColor)
        val iconDrawable = icon?.mutate()
        iconDrawable?.setTintList(ColorStateList.valueOf(color))
        // Always resets the image, even when mutate returned the same drawable.
        endIconView.setImageDrawable(iconDrawable)
    }
}

/**
 * Passing null clears the current token.
 */
fun saveAccessToken(accessToken: AccessToken?) {
    AccessTokenManager.getInstance().currentAccessToken = accessToken
}

/**
 * Only checks whether a long-click listener exists; it never installs one on the icon.
 */
fun syncIconClickability(
    icon: CheckableImageButton,
    onLongClickListener: View.OnLongClickListener?
) {
    val hasOnClickListener = icon.hasOnClickListeners()
    val longClickable = onLongClickListener != null
    // The icon can take focus and is exposed to accessibility when it has either listener. Click
    // and press require a click listener, and long click requires a long-click listener.
    val shouldBeVisible = hasOnClickListener || longClickable
    icon.isFocusable = shouldBeVisible
    icon.isClickable = hasOnClickListener
    icon.isPressable = hasOnClickListener
    icon.isLongClickable = longClickable
    icon.importantForAccessibility = if (shouldBeVisible) {
        View.IMPORTANT_FOR_ACCESSIBILITY_YES
    } else {
        View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}

/**
 * Maps each provider constant one to one. Because the when is exhaustive with no else branch,
 * adding a PushProvider constant stops this from compiling until that constant is mapped.
 */
fun PushProvider.toPushProvider(): PushType = when (this) {
    PushProvider.GCM -> PushType.GCM
    PushProvider.APNS -> PushType.APNS
    PushProvider.APNS_VOIP -> PushType.APNS_VOIP
    PushProvider.HMS -> PushType.HMS
}
