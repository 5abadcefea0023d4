/*
 * Gathers helpers used across the app: saving cloud-bridge settings to shared preferences, URL
 * encoding, view-model lookup, Room transaction dispatch, Google ID and Graph request setup, and
 * packing floats into longs. LoginScreen, DonatorScreen and ShowDialogContent follow one composer
 * protocol: open a restart group, skip when the change bits show nothing changed, remember
 * callbacks keyed on their inputs, emit layout nodes, then close the group and register an update
 * scope for reruns. runInTransactionIfNeeded decides whether a block runs directly or through
 * performTransaction. cacheDensityValues keeps its last built entry in CacheEntry.shared.
 * Instances define an abstract byte codec with null-aware equality.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "UNUSED_VARIABLE")

package app.cloud

import app.main.GeneralCallbacks
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.EditText
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.b_2
import androidx.compose.ui.node.LayoutNode
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.room.H_2
import androidx.room.I_2
import androidx.room.J_2
import androidx.room.N_2
import androidx.room.RoomDatabase
import autofill.AutofillCallback
import autofill.AutofillCompat
import autofill.AutofillContentType
import autofill.ContentDataType
import autofill.ContentTypes
import autofill.FillableData
import autofillmanager.AutofillCallbackHolder
import billing.ProductItem
import app.browser.BrowserComposeLambda
import channels.ChannelHandle
import chat.ChatContext
import checks.Requirements
import collections.ArrayUtils
import collections.EmptyCollectionSet
import collections.EmptyList
import collections.ListUtils
import collections.Lists
import com.google.crypto.tink.shaded.protobuf.T_2
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.database.dao.LambdaDispatcher
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.DonatorModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.sendbird.android.message.UploadableFileInfo
import com.sendbird.android.internal.message.UploadableFileUrlInfo
import com.sendbird.android.params.FileMessageCreateParams
import app.channel.data.FileMessageParams
import composables.ComposableLambdas
import composeutil.ComposeUtils
import coroutinecontext.ContextInterceptor
import coroutinecontext.TaskContinuation
import coroutineintrinsics.CoroutineState
import coroutines.CoroutineLauncher
import coroutines.SuspendedContinuation
import credentials.CredentialOption
import credentials.PasswordOption
import app.browser2.ActivityAction
import dialogs.StateReader
import app.dialog.DialogContentView
import donations.ItemClickCallback
import files.DataStoreFiles
import focus.FocusHandler
import fonts.FontResolver
import fonts.FontWeightValue
import foundation.FoundationModifiers
import app.billing.PurchaseHandler
import functions.NoArgFunction
import functions.OneArgFunction
import geometry.CornerRadii
import graph.GraphOptions
import graph.LoggerHolder
import graphics.ColorValues
import graphics.ShapeDefaults
import inputs.InputFields
import layout.Arrangements
import layout.ColumnMeasureHolder
import layout.HorizontalAlignModifier
import layout.PaddingHelpers
import layout.RowMeasureHolder
import layout.WeightModifier
import logging.Logger
import login.AuthCallbacks
import login.AuthIcons
import login.AuthScreenUpdate
import login.LoginActions
import login.PasswordImeAction
import material.ButtonDefaults
import material.Buttons
import material.MaterialLocals
import material.TextViews
import material.ThemeColors
import material.ThemeLocals
import messages.FileMessageState
import navigation.NavController
import node.ComposeNode
import node.NodeSetters
import owners.LocalOwners
import platform.ContextLocals
import platform.PlatformLocals
import platform.RoleNames
import runtime.ComposeErrors
import runtime.ComposeHelpers
import runtime.ComposeScope
import runtime.Composer
import runtime.MutableState
import runtime.RememberSentinel
import scaling.ContentScales
import scatter.NodeStack
import screens.DonatorScreenUpdate
import sdk.ExecutorHolder
import sdk.GraphContext
import sdk.GraphRequest
import sdk.HttpMethod
import sdk.InvalidImageUriException
import sdk.LoggingBehavior
import sdk.ParcelFileAttachment
import semantics.RoleHolder
import semantics.SemanticsActions
import semantics.SemanticsKey
import semantics.SemanticsModifiers
import semantics.SemanticsProperties
import shapes.ShapeHelpers
import shared.AuthBottomBar
import shared.ContinuationUtils
import slots.ChildSourceId
import slots.ChildSourceInfo
import slots.SlotEditor
import slots.TabController
import state.ToggleState
import strings.StringIndent
import strings.StringUtils
import tasks.CoroutineController
import text.AnnotatedHolder
import text.DensityHelpers
import text.TextStyleSpec
import textcache.CacheEntry
import textfield.PasswordFilter
import textfield.TextOptions
import app.theme.TornColors
import transforms.PasswordTransform
import ui.Alignments
import ui.ComposedModifier
import ui.EmptyModifier
import units.DensitySource
import units.DensityValue
import units.DpValue
import units.LayoutDir
import units.TextBuilders
import units.TextUnitTypes
import widgets.AccessibilityHelpers
import widgets.SectionLabels
import java.io.File
import java.io.FileNotFoundException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.RejectedExecutionException
import kotlin.reflect.KClass

/**
 * Cloud bridge helpers, compose screens and text/autofill utilities.
 */
abstract class CommonHelpers() {

    /**
     * The Int is neither stored nor read, so this builds the same object as the no-arg
     * constructor.
     */
    constructor(i: Int) : this()

    companion object {
        @JvmStatic
        var enabled: Boolean = false

        /**
         * Saves the cloud bridge credentials from the given map into shared preferences.
         */
        @JvmStatic
        fun saveCloudBridgeCredentials(map: HashMap<Any?, Any?>) {
            // Mode 0 opens the preferences file privately; when no preferences object comes back,
            // the method does nothing.
            val settings: SharedPreferences? = ExecutorHolder.applicationContext()
                .getSharedPreferences("com.facebook.sdk.CloudBridgeSavedCredentials", 0)
            if (settings != null) {
                val datasetID = map["dataset_id"]
                val url = map["endpoint"]
                val accessKey = map["access_key"]
                // All three keys must be present. If any is missing, nothing is written, so a
                // partial map never overwrites values saved earlier.
                if (datasetID != null && url != null && accessKey != null) {
                    // Each value is stored in its toString() form. apply() queues the write
                    // asynchronously instead of blocking as commit() would.
                    settings.edit().apply {
                        putString("dataset_id", datasetID.toString())
                        putString("endpoint", url.toString())
                        putString("access_key", accessKey.toString())
                        apply()
                    }
                    val logger = LoggerHolder.logger
                    val tag = "s4.b".toString()
                    // The log line shows the dataset ID and endpoint but prints a fixed mask in
                    // place of the access key, so the key itself never reaches the log.
                    Logger.log(
                        LoggingBehavior.APP_EVENTS,
                        tag,
                        " \n\nSaving Cloudbridge settings from saved Prefs: \n================\n DATASETID: %s\n URL: %s \n ACCESSKEY: %s \n\n ",
                        datasetID,
                        url,
                        "***"
                    )
                }
            }
        }


        // Encodes value in application/x-www-form-urlencoded form with UTF-8, so "a b&c" becomes
        // "a+b%26c". A null input gives null, and an UnsupportedEncodingException also leaves the
        // result null.
        @JvmStatic
        fun urlEncode(value: String?): String? {
            if (value == null) {
                return null
            }
            var encoded: String? = null
            try {
                encoded = URLEncoder.encode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // ignore
            }
            return encoded
        }

        // Chooses the ViewModelProvider in three steps. An explicit factory wins; otherwise the
        // owner's default factory is used when the owner has one; otherwise
        // ProviderFactory.createDefault is used. get(modelClass) returns the instance already held
        // in the owner's store for that class, or creates one. Repeated calls across
        // recompositions therefore return the same object.
        @JvmStatic
        fun createViewModel(
            modelClass: KClass<out ViewModel>,
            owner: ViewModelStoreOwner,
            factory: ViewModelProvider.Factory?,
            extras: CreationExtras,
            composer: ComposeScope
        ): ViewModel {
            val vmp = if (factory != null) {
                val viewModelStore: ViewModelStore = owner.viewModelStore
                ViewModelProvider(viewModelStore, factory, extras)
            } else if (owner is HasDefaultViewModelProviderFactory) {
                val viewModelStore: ViewModelStore = owner.viewModelStore
                val defaultViewModelProviderFactory = owner.defaultViewModelProviderFactory
                ViewModelProvider(viewModelStore, defaultViewModelProviderFactory, extras)
            } else {
                ProviderFactory.createDefault(owner, null, 6)
            }
            return vmp.get(modelClass)
        }

        // Runs block inside a Room transaction coroutine. If the caller's context already carries
        // an N_2 element with a dispatcher, the block runs on that dispatcher, together with the
        // H_2 element, through runWithContext. Otherwise a cancellable continuation is handed to
        // the database's transaction executor inside a CoroutineController. The method returns
        // whatever getResult() yields for that continuation.
        @JvmStatic
        fun performTransaction(db: RoomDatabase, continuation: TaskContinuation, block: OneArgFunction): Any? {
            var transactionDispatcher: ContextInterceptor? = null
            val element = H_2(null, block)
            // Looks for an existing transaction element in the continuation's context. When it
            // holds a dispatcher, that dispatcher is reused instead of taking a new thread from
            // the transaction executor.
            val transactionElement = continuation.context.findElement(N_2.b) as N_2?
            if (transactionElement != null) {
                transactionDispatcher = transactionElement.a
            }
            if (transactionDispatcher != null) {
                return CoroutineLauncher.runWithContext(transactionDispatcher, element, continuation)
            }
            // The caller's continuation is intercepted so that resuming it after the executor
            // finishes goes back through its dispatcher. initCancellability is called before the
            // hand-off, so cancellation is set up before another thread can resume the
            // continuation.
            val cancellable = SuspendedContinuation(1, ContinuationUtils.intercepted(continuation))
            cancellable.initCancellability()
            try {
                db.transactionExecutor.execute(CoroutineController(cancellable, db, element, 8))
            } catch (ex: RejectedExecutionException) {
                cancellable.resumeWithError(
                    IllegalStateException(
                        "Unable to acquire a thread to perform the database transaction.",
                        ex
                    )
                )
            }
            val result = cancellable.getResult()
            val suspended = CoroutineState.COROUTINE_SUSPENDED
            return result
        }

        // Builds the option bundle for a Google ID credential request. It sets a fixed server
        // client ID and no nonce, linked service, token scopes or domain filter. All boolean
        // switches (authorized-accounts filter, verified phone number, auto-select) are off. A new
        // Bundle is returned on each call.
        @JvmStatic
        fun buildGoogleIdOptionsBundle(): Bundle {
            return Bundle().apply {
                putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID", "YOUR_SERVER_CLIENT_ID")
                putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_NONCE", null)
                putBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS", false)
                putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_LINKED_SERVICE_ID", null)
                putStringArrayList("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN_DEPOSITION_SCOPES", null)
                putBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_REQUEST_VERIFIED_PHONE_NUMBER", false)
                putBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_AUTO_SELECT_ENABLED", false)
                putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_HOSTED_DOMAIN_FILTER", null)
            }
        }

        // Composes the login form. A full-size column holds a padded inner column with a LOGIN
        // label, the email and password fields, a row with a text button and a register button, an
        // OR label and the shared bottom bar. Email and password come from the model's flows. The
        // two validity flags are remembered MutableStates that start as true and are handed to
        // AuthCallbacks together with the model.
        @JvmStatic
        fun LoginScreen(navController: NavController, model: AuthViewModel, composer: ComposeScope, i: Int) {
            val h = composer as Composer
            h.startRestartGroup(524604859)
            // Change bits: 32 means model is a different instance, 16 means it is the same. With i
            // = 0 and an unchanged model, changes is 16 and (16 and 0x11) == 16, so the body is
            // skipped if the composer allows skipping. Bit 0 of i set, or a new model (32), makes
            // the body run.
            val changes = i or (if (h.changedInstance(model)) 32 else 16)
            if ((changes and 0x11) == 16 && h.skipping()) {
                h.skipToGroupEnd()
            } else {
                // The defaults group is kept although the function has no default parameters. When
                // bit 0 of i is set and the defaults are still valid, the composer skips to the
                // end of that group.
                h.startDefaultsGroup()
                if ((i and 1) != 0 && !h.defaultsInvalid()) {
                    h.skipToGroupEnd()
                }
                h.endDefaults()
                val email = ComposeHelpers.collectAsState(model.email, h)
                val password = ComposeHelpers.collectAsState(model.password, h)
                // Each remember block reads the slot and stores a new MutableState(true) only
                // while the slot still holds the EMPTY sentinel. Later recompositions get the same
                // state object back, so validity survives recomposition.
                h.startReplaceableGroup(-837026254)
                var valueX = h.rememberedValue()
                val empty = RememberSentinel.EMPTY
                if (valueX === empty) {
                    valueX = ComposeHelpers.mutableStateOf(true)
                    h.updateRememberedValue(valueX)
                }
                val email_valid = valueX as MutableState
                h.end(false)
                h.startReplaceableGroup(-837024302)
                valueX = h.rememberedValue()
                if (valueX === empty) {
                    valueX = ComposeHelpers.mutableStateOf(true)
                    h.updateRememberedValue(valueX)
                }
                val password_valid = valueX as MutableState
                h.end(false)
                val focusHandler = h.consume(PlatformLocals.focusManager) as FocusHandler
                val context = h.consume(ContextLocals.localContext) as Context
                // Builds two bundles with empty allowed-user-ID lists for a single password
                // credential option. The option list must not be empty, which is checked right
                // below.
                val bundle = Bundle()
                val noIds = EmptyCollectionSet.INSTANCE
                bundle.putStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS", ArrayList<String>(noIds as Collection<String>))
                val bundle1 = Bundle()
                bundle1.putStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS", ArrayList<String>(noIds as Collection<String>))
                val options = Lists.of(
                    PasswordOption("android.credentials.TYPE_PASSWORD_CREDENTIAL", bundle, bundle1, false, noIds, 1000)
                ) as List<*>
                // The check passes with the one PasswordOption built above, and the size > 1
                // branch is not entered.
                if ((options as Collection<*>).isEmpty()) {
                    throw IllegalArgumentException("credentialOptions should not be empty")
                }
                if (options.size > 1) {
                    val iterable = options as Iterable<*>
                    if (iterable !is Collection<*> || !iterable.isEmpty()) {
                        for (option in iterable as Iterable<CredentialOption>) {
                        }
                    }
                    for (option in options as List<CredentialOption>) {
                    }
                }

                // Outer column node with top arrangement and start alignment, laid out with the
                // modifier taken from b_2.c.
                val fillMax: FillElement = b_2.c
                val topArrangement = Arrangements.top
                val start = Alignments.start
                val columnPolicy = ColumnMeasureHolder.columnMeasurePolicy(topArrangement, start, h, 0)
                val keyHash = h.compoundKeyHash
                // Folds the 64-bit compound key hash into 32 bits by xor-ing its high half into
                // its low half. For example, 0x0000000100000002 gives 3.
                val hash = (keyHash xor (keyHash ushr 32)).toInt()
                val locals = h.currentLocals()
                val materialized = ComposedModifier.materialize(h, fillMax)
                ComposeNode.companion.javaClass
                val factory = NodeSetters.constructorFn
                // startReusableNode is followed by createNode on first insertion, or by useNode
                // when the node already exists. The setters then apply the measure policy, locals,
                // key hash and modifier, in that order.
                h.startReusableNode()
                if (h.inserting) {
                    h.createNode(factory)
                } else {
                    h.useNode()
                }
                val setPolicy = NodeSetters.setMeasurePolicy
                ComposeHelpers.set(h, columnPolicy, setPolicy)
                val setLocals = NodeSetters.setCompositionLocals
                ComposeHelpers.set(h, locals, setLocals)
                val setHash = NodeSetters.setCompositeKeyHash
                ComposeHelpers.set(h, hash, setHash)
                val applyHash = NodeSetters.applyKeyHash
                ComposeHelpers.reconcile(h, applyHash)
                val setModifier = NodeSetters.setModifier
                ComposeHelpers.set(h, materialized, setModifier)

                val root = EmptyModifier.INSTANCE
                // The inner column's modifier starts from EmptyModifier with symmetric padding of
                // 20 and 0, then adds the b_2.b modifiers. Every later modifier in this function
                // is also built from this same root.
                val columnModifier = b_2.b(PaddingHelpers.paddingSymmetric(root, 20f, 0.0f, 2), 1.0f)
                    .then(b_2.b)
                val innerPolicy = ColumnMeasureHolder.columnMeasurePolicy(topArrangement, start, h, 0)
                val keyHash2 = h.compoundKeyHash
                val hash2 = (keyHash2 xor (keyHash2 ushr 32)).toInt()
                val locals2 = h.currentLocals()
                val materialized2 = ComposedModifier.materialize(h, columnModifier)
                h.startReusableNode()
                if (h.inserting) {
                    h.createNode(factory)
                } else {
                    h.useNode()
                }
                ComposeHelpers.set(h, innerPolicy, setPolicy)
                ComposeHelpers.set(h, locals2, setLocals)
                ComposeUtils.setKeyHash(hash2, h, setHash, h, applyHash)
                ComposeHelpers.set(h, materialized2, setModifier)
                // The label and spacer become children of the inner column because its node group
                // is still open.
                SectionLabels.SectionLabel("LOGIN", h, 6)
                PaddingHelpers.spacer(h, b_2.c(root, 5f))

                val emailValue = email.value as String
                h.startReplaceableGroup(-887078769)
                // The email change callback is rebuilt only when model is a different instance or
                // the slot is still empty. AuthCallbacks gets flag 0 here and flag 1 for the
                // password field, each with its own validity state.
                val emailChanged = h.changedInstance(model)
                var onEmail = h.rememberedValue()
                if (emailChanged || onEmail === empty) {
                    onEmail = AuthCallbacks(model, email_valid, 0)
                    h.updateRememberedValue(onEmail)
                }
                val onEmailChange = onEmail as OneArgFunction
                h.end(false)
                // Both field labels come from string resources read through I_2.G. The email field
                // passes "Please enter valid email" as its message and the email content type for
                // autofill.
                val emailLabel = I_2.G(h, 2131951803)
                val emailIsValid = email_valid.value as Boolean
                val emailOptions = TextOptions(6, 6, 115)
                AutofillContentType.companion.javaClass
                InputFields.UsernameField(
                    emailValue,
                    onEmailChange,
                    emailLabel,
                    emailIsValid,
                    emailOptions,
                    null,
                    null,
                    ContentTypes.emailAddress,
                    "Please enter valid email",
                    h,
                    100663296,
                    96
                )
                PaddingHelpers.spacer(h, b_2.c(root, 7f))

                val passwordValue = password.value as String
                val passwordLabel = I_2.G(h, 2131951808)
                val passwordIsValid = password_valid.value as Boolean
                val passwordOptions = TextOptions(7, 7, 115)
                h.startReplaceableGroup(-887040456)
                // The IME action callback depends on the focus manager rather than the model, so
                // it is keyed on focusHandler.
                val focusChanged = h.changedInstance(focusHandler)
                var onDone = h.rememberedValue()
                if (focusChanged || onDone === empty) {
                    onDone = PasswordImeAction(focusHandler, 0)
                    h.updateRememberedValue(onDone)
                }
                val onDoneAction = onDone as OneArgFunction
                h.end(false)
                // The password field differs from the email field in three inputs: keyboard
                // actions that wrap onDoneAction, a PasswordTransform, and the password content
                // type. It is still drawn by UsernameField.
                val keyboardActions = PasswordFilter(onDoneAction, 62)
                val passwordType = ContentTypes.password
                val transform = PasswordTransform()
                h.startReplaceableGroup(-887056616)
                val passwordChanged = h.changedInstance(model)
                var onPassword = h.rememberedValue()
                if (passwordChanged || onPassword === empty) {
                    onPassword = AuthCallbacks(model, password_valid, 1)
                    h.updateRememberedValue(onPassword)
                }
                val onPasswordChange = onPassword as OneArgFunction
                h.end(false)
                InputFields.UsernameField(
                    passwordValue,
                    onPasswordChange,
                    passwordLabel,
                    passwordIsValid,
                    passwordOptions,
                    keyboardActions,
                    transform,
                    passwordType,
                    "Please enter valid password",
                    h,
                    100663296,
                    0
                )

                // Action row: evenly spaced children, centred vertically, built from the same root
                // modifier.
                val spaceEvenly = Arrangements.spaceEvenly
                val centerVertically = Alignments.centerVertically
                val rowModifier = b_2.b(root, 1.0f)
                val rowPolicy = RowMeasureHolder.rowMeasurePolicy(spaceEvenly, centerVertically, h, 54)
                val keyHash3 = h.compoundKeyHash
                val hash3 = (keyHash3 xor (keyHash3 ushr 32)).toInt()
                val locals3 = h.currentLocals()
                val materialized3 = ComposedModifier.materialize(h, rowModifier)
                h.startReusableNode()
                if (h.inserting) {
                    h.createNode(factory)
                } else {
                    h.useNode()
                }
                ComposeHelpers.set(h, rowPolicy, setPolicy)
                ComposeHelpers.set(h, locals3, setLocals)
                ComposeUtils.setKeyHash(hash3, h, setHash, h, applyHash)
                ComposeHelpers.set(h, materialized3, setModifier)
                val verticalPadding = 15f
                val textButtonModifier = PaddingHelpers.paddingSymmetric(root, 0.0f, verticalPadding, 1)
                h.startReplaceableGroup(-1832574920)
                val loginChanged = h.changedInstance(model)
                var onLogin = h.rememberedValue()
                if (loginChanged || onLogin === empty) {
                    onLogin = LoginActions(model, 0)
                    h.updateRememberedValue(onLogin)
                }
                val onLoginClick = onLogin as NoArgFunction
                h.end(false)
                val loginIcon = AuthIcons.login
                // Text button with vertical padding of 15; clicking it runs the remembered
                // LoginActions with flag 0.
                Buttons.TextButton(onLoginClick, textButtonModifier, null, null, null, h, 805306800)
                if (!(1.0f > 0.0)) {
                    Requirements.fail("invalid weight; must be greater than zero")
                }
                // A weight-1 spacer sits between the two buttons and takes the row's free space.
                PaddingHelpers.spacer(h, b_2.k(WeightModifier(1.0f, true), 0))
                h.startReplaceableGroup(-1832557864)
                val registerChanged = h.changedInstance(model)
                var onRegister = h.rememberedValue()
                if (registerChanged || onRegister === empty) {
                    onRegister = LoginActions(model, 1)
                    h.updateRememberedValue(onRegister)
                }
                val onRegisterClick = onRegister as NoArgFunction
                h.end(false)
                // Register button: runs LoginActions with flag 1, has padding of 15, a shape of
                // rounded(15), and button colors overridden with the TornColors content, container
                // and background values.
                val buttonModifier = b_2.c(PaddingHelpers.paddingSymmetric(root, 0.0f, verticalPadding, 1), 47f)
                val shape = ShapeHelpers.rounded(15)
                val padding = ButtonDefaults.contentPadding
                val contentColor = ColorValues.buttonContent
                TornColors.Companion.javaClass
                val content = TornColors.content
                val container = TornColors.container
                val background = TornColors.background
                Buttons.Button(
                    onRegisterClick,
                    buttonModifier,
                    false,
                    shape,
                    ButtonDefaults.colorsFor(h.consume(ThemeLocals.colorScheme) as ThemeColors)
                        .withColors(background, contentColor, container, content),
                    null,
                    null,
                    null,
                    AuthIcons.register,
                    h,
                    805306416,
                    484
                )
                // Closes the action row. The two later end(true) calls close the inner and then
                // the outer column, so the OR label, spacer and bottom bar sit in the inner
                // column.
                h.end(true)
                SectionLabels.SectionLabel("OR", h, 6)
                PaddingHelpers.spacer(h, b_2.c(root, 10f))
                // The bottom bar receives the model's change bits. changes and 0x70 keeps bits 4
                // to 6, so an unchanged model passes 16 or 6 = 22 and a new model passes 32 or 6 =
                // 38.
                AuthBottomBar.render(model, null, null, 0L, 0L, 0L, h, changes and 0x70 or 6)
                h.end(true)
                h.end(true)
            }
            // When this group needs recomposition later, the runtime calls AuthScreenUpdate with
            // the same navController, model and i to rerun this function.
            val endRestartGroup = h.endRestartGroup()
            if (endRestartGroup != null) {
                endRestartGroup.updateScope = AuthScreenUpdate(navController, model, i, 0)
            }
        }

        // Composes the donator page in a scrollable column: a header image row, a divider, a
        // Subscriptions section, a centred row of content from BrowserComposeLambda, another
        // divider and a Donator packs list. The DonatorModel is kept per ViewModelStoreOwner,
        // built through a factory whose initializer is GeneralCallbacks(activity, 1), and its
        // three flows drive the page. Each list item gets an ItemClickCallback: flag 1 for
        // subscriptions, 0 for products.
        @JvmStatic
        fun DonatorScreen(activity: GeneralActivity, model: BrowserViewModel, composer: ComposeScope, i: Int) {
            val top = Alignments.top
            val start = Alignments.start
            val h = composer as Composer
            h.startRestartGroup(-1121521721)
            // Masking with 0x13 keeps the force bit and both argument bits. The result 18 means
            // activity is unchanged (2), model is unchanged (16) and no forced run is requested;
            // only then may the body be skipped.
            if (((i or (if (h.changedInstance(activity)) 4 else 2) or (if (h.changedInstance(model)) 32 else 16)) and 0x13) == 18 && h.skipping()) {
                h.skipToGroupEnd()
            } else {
                h.startReplaceableGroup(1170795172)
                val activityChanged = h.changedInstance(activity)
                var empty_instance = h.rememberedValue()
                val empty = RememberSentinel.EMPTY
                if (activityChanged || empty_instance === empty) {
                    empty_instance = GeneralCallbacks(activity, 1)
                    h.updateRememberedValue(empty_instance)
                }
                val initializer = empty_instance as OneArgFunction
                h.end(false)
                // Without a ViewModelStoreOwner in the composition there is nowhere to keep the
                // DonatorModel, so the call fails with IllegalStateException.
                val owner = LocalOwners.current(h)
                    ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val modelClass = DonatorModel::class
                // The factory knows only DonatorModel. Because the provider asks the store first,
                // the initializer runs only when the store holds no instance of that class yet.
                val initializers = ViewModelInitializers(3)
                initializers.addInitializer(DonatorModel::class, initializer)
                val empty_instance2 = createViewModel(
                    modelClass,
                    owner,
                    initializers.build(),
                    if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty,
                    h
                ) as DonatorModel
                // Each flow is collected into a State, so a new emission recomposes this function.
                val subscriptions = ComposeHelpers.collectAsState(empty_instance2.subscriptionsList, h)
                val products = ComposeHelpers.collectAsState(empty_instance2.productsList, h)
                val subtext = ComposeHelpers.collectAsState(empty_instance2.subText, h)
                val root = EmptyModifier.INSTANCE
                val sidePadding = 15f
                val bottomPadded = PaddingHelpers.paddingSides(root, 0.0f, 0.0f, 0.0f, sidePadding, 7)
                // LambdaDispatcher(18) has no inputs, so it is stored once and reused on every
                // recomposition.
                h.startReplaceableGroup(1170824889)
                empty_instance = h.rememberedValue()
                if (empty_instance === empty) {
                    empty_instance = LambdaDispatcher(18)
                    h.updateRememberedValue(empty_instance)
                }
                val screenSemantics = empty_instance as OneArgFunction
                h.end(false)
                val empty_instance3 = FoundationModifiers.scrollable(
                    SemanticsModifiers.semantics(bottomPadded, false, screenSemantics),
                    FoundationModifiers.rememberScroll(h)
                )
                val topArrangement = Arrangements.top
                val vf = ColumnMeasureHolder.columnMeasurePolicy(topArrangement, start, h, 0)
                val keyHash = h.compoundKeyHash
                // Same fold of the 64-bit compound key hash into an Int as in LoginScreen.
                val iden = (keyHash xor (keyHash ushr 32)).toInt()
                val personal = h.currentLocals()
                val layout = ComposedModifier.materialize(h, empty_instance3)
                ComposeNode.companion.javaClass
                val factory = NodeSetters.constructorFn
                h.startReusableNode()
                if (h.inserting) {
                    h.createNode(factory)
                } else {
                    h.useNode()
                }
                val setPolicy = NodeSetters.setMeasurePolicy
                ComposeHelpers.set(h, vf, setPolicy)
                val setLocals = NodeSetters.setCompositionLocals
                ComposeHelpers.set(h, personal, setLocals)
                val setHash = NodeSetters.setCompositeKeyHash
                ComposeHelpers.set(h, iden, setHash)
                val applyHash = NodeSetters.applyKeyHash
                ComposeHelpers.reconcile(h, applyHash)
                val setModifier = NodeSetters.setModifier
                ComposeHelpers.set(h, layout, setModifier)

                val smallPadding = 10f
                // Header row with padding of 15, 10, 15 and 0 and semantics from
                // LambdaDispatcher(19). It holds a single image read from a drawable resource and
                // scaled with ContentScales.standard.
                val headerPadded = PaddingHelpers.paddingSides(root, sidePadding, smallPadding, sidePadding, 0.0f, 8)
                h.startReplaceableGroup(-813165619)
                var invalid = h.rememberedValue()
                if (invalid === empty) {
                    invalid = LambdaDispatcher(19)
                    h.updateRememberedValue(invalid)
                }
                val headerSemantics = invalid as OneArgFunction
                h.end(false)
                val currentClickable = SemanticsModifiers.semantics(headerPadded, false, headerSemantics)
                val updater = RowMeasureHolder.rowMeasurePolicy(Arrangements.start, top, h, 0)
                val keyHash2 = h.compoundKeyHash
                val var2 = (keyHash2 xor (keyHash2 ushr 32)).toInt()
                val varPersistent = h.currentLocals()
                val currentLayoutModifier = ComposedModifier.materialize(h, currentClickable)
                h.startReusableNode()
                if (h.inserting) {
                    h.createNode(factory)
                } else {
                    h.useNode()
                }
                ComposeHelpers.set(h, updater, setPolicy)
                ComposeHelpers.set(h, varPersistent, setLocals)
                ComposeUtils.setKeyHash(var2, h, setHash, h, applyHash)
                ComposeHelpers.set(h, currentLayoutModifier, setModifier)
                FoundationModifiers.Image(
                    android.support.v4.media.session.a_2.w(2131231037, h, 6),
                    null,
                    b_2.b(root, 1.0f),
                    null,
                    ContentScales.standard,
                    0.0f,
                    null,
                    h,
                    25016,
                    104
                )
                h.end(true)
                val lineHeight = 1f
                // Divider built from b_2.c(root, 1f) with a primaryText rectangle background and
                // symmetric padding of 0 and 10.
                val divider = b_2.c(root, lineHeight)
                val textColor = ColorValues.primaryText
                val rectangle = ShapeDefaults.rectangle
                Buttons.Divider(
                    PaddingHelpers.paddingSymmetric(FoundationModifiers.background(divider, textColor, rectangle), 0.0f, smallPadding, 1),
                    0.0f,
                    0L,
                    h,
                    6
                )
                val tinyPadding = 5f
                val titleModifier = PaddingHelpers.paddingPair(root, sidePadding, tinyPadding)
                val titleWeight = FontWeightValue.semiBold
                // packInt(15) supplies the text size as a packed long. The section title is
                // semi-bold and uses primaryText.
                TextViews.Text(
                    "Subscriptions:", titleModifier, textColor, packInt(15), titleWeight, 0L, null, 0L, 0, false,
                    0, 0, null, h, 1597878, 0, 262056
                )
                // An empty subscription list shows one sentence built from subText; for example,
                // subText "Gold" gives "You already have Gold subscription". Otherwise each
                // subscription is listed. The two branches use different replaceable-group keys,
                // so switching between them replaces the group contents.
                if ((subscriptions.value as List<*>).isEmpty()) {
                    h.startReplaceableGroup(562459469)
                    val modifier = PaddingHelpers.paddingEach(b_2.b(root, 1.0f), 50f, 0f, sidePadding, tinyPadding)
                    h.startReplaceableGroup(-813133883)
                    // changed(subtext) compares the State object itself, so the StateReader
                    // semantics lambda is rebuilt only when a different State is passed, not on
                    // every new text value.
                    val subtextChanged = h.changed(subtext)
                    var rememberedValue = h.rememberedValue()
                    if (subtextChanged || rememberedValue === empty) {
                        rememberedValue = StateReader(subtext, 2)
                        h.updateRememberedValue(rememberedValue)
                    }
                    val textSemantics = rememberedValue as OneArgFunction
                    h.end(false)
                    val textModifier = SemanticsModifiers.semantics(modifier, false, textSemantics)
                    TextViews.Text(
                        ComposeUtils.concat("You already have ", subtext.value as String, " subscription"),
                        textModifier, textColor, packInt(14), null, 0L, null, 0L, 0, false, 0, 0, null,
                        h, 24960, 0, 262120
                    )
                    h.end(false)
                } else {
                    h.startReplaceableGroup(562892167)
                    val modifier2 = b_2.b(root, 1.0f)
                    val updater2 = ColumnMeasureHolder.columnMeasurePolicy(topArrangement, start, h, 0)
                    val keyHash3 = h.compoundKeyHash
                    val grammar = (keyHash3 xor (keyHash3 ushr 32)).toInt()
                    val styleHolder = h.currentLocals()
                    val composedModifier = ComposedModifier.materialize(h, modifier2)
                    h.startReusableNode()
                    if (h.inserting) {
                        h.createNode(factory)
                    } else {
                        h.useNode()
                    }
                    ComposeHelpers.set(h, updater2, setPolicy)
                    ComposeHelpers.set(h, styleHolder, setLocals)
                    ComposeUtils.setKeyHash(grammar, h, setHash, h, applyHash)
                    ComposeHelpers.set(h, composedModifier, setModifier)
                    h.startReplaceableGroup(-2003536635)
                    // Each item gets its own replaceable group with the same key, so items are
                    // matched by position in the list. The click callback is rebuilt when the
                    // DonatorModel, the item or model changes instance.
                    for (item in subscriptions.value as List<ProductItem>) {
                        h.startReplaceableGroup(1399009811)
                        val c2 = h.changedInstance(empty_instance2) or h.changedInstance(item) or h.changedInstance(model)
                        var rememberedValue = h.rememberedValue()
                        if (c2 || rememberedValue === empty) {
                            rememberedValue = ItemClickCallback(empty_instance2, item, model, 1)
                            h.updateRememberedValue(rememberedValue)
                        }
                        val onClick = rememberedValue as NoArgFunction
                        h.end(false)
                        AccessibilityHelpers.renderItem(item, onClick, h, 0)
                    }
                    h.end(false)
                    h.end(true)
                    h.end(false)
                }

                val modifierPadded = PaddingHelpers.paddingPair(root, sidePadding, tinyPadding)
                val centerHorizontally = Alignments.centerHorizontally
                // The row is centred horizontally inside the column. Its content runs with
                // MaterialLocals.minimumSize provided as a NaN DpValue.
                val foregroundModifier = modifierPadded.then(HorizontalAlignModifier(centerHorizontally))
                val positonAttribute = RowMeasureHolder.rowMeasurePolicy(Arrangements.start, top, h, 0)
                val keyHash4 = h.compoundKeyHash
                val flowData = (keyHash4 xor (keyHash4 ushr 32)).toInt()
                val pathArray = h.currentLocals()
                val modifierWithAttachWeight = ComposedModifier.materialize(h, foregroundModifier)
                ComposeNode.companion.javaClass
                val factory2 = NodeSetters.constructorFn
                h.startReusableNode()
                if (h.inserting) {
                    h.createNode(factory2)
                } else {
                    h.useNode()
                }
                val setPolicy2 = NodeSetters.setMeasurePolicy
                ComposeHelpers.set(h, positonAttribute, setPolicy2)
                val setLocals2 = NodeSetters.setCompositionLocals
                ComposeHelpers.set(h, pathArray, setLocals2)
                val setHash2 = NodeSetters.setCompositeKeyHash
                ComposeHelpers.set(h, flowData, setHash2)
                val applyHash2 = NodeSetters.applyKeyHash
                ComposeHelpers.reconcile(h, applyHash2)
                val setModifier2 = NodeSetters.setModifier
                ComposeHelpers.set(h, modifierWithAttachWeight, setModifier2)
                ComposeHelpers.provideLocals(
                    MaterialLocals.minimumSize.provides(DpValue(Float.NaN)),
                    ComposableLambdas.create(-781258792, BrowserComposeLambda(empty_instance2, 4), h),
                    h,
                    56
                )
                h.end(true)
                val divider2 = b_2.c(root, lineHeight)
                val dividerColor = ColorValues.primaryText
                Buttons.Divider(
                    PaddingHelpers.paddingSymmetric(FoundationModifiers.background(divider2, dividerColor, rectangle), 0.0f, smallPadding, 1),
                    0.0f,
                    0L,
                    h,
                    6
                )
                val packsModifier = PaddingHelpers.paddingPair(root, sidePadding, smallPadding)
                val packsWeight = FontWeightValue.semiBold
                TextViews.Text(
                    "Donator packs:", packsModifier, dividerColor, packInt(15), packsWeight, 0L, null, 0L, 0, false,
                    0, 0, null, h, 1597878, 0, 262056
                )
                val packsColumn = b_2.b(root, 1.0f)
                val packsPolicy = ColumnMeasureHolder.columnMeasurePolicy(Arrangements.top, start, h, 0)
                val keyHash5 = h.compoundKeyHash
                val packsHash = (keyHash5 xor (keyHash5 ushr 32)).toInt()
                val packsLocals = h.currentLocals()
                val packsMaterialized = ComposedModifier.materialize(h, packsColumn)
                h.startReusableNode()
                if (h.inserting) {
                    h.createNode(factory2)
                } else {
                    h.useNode()
                }
                ComposeHelpers.set(h, packsPolicy, setPolicy2)
                ComposeHelpers.set(h, packsLocals, setLocals2)
                ComposeUtils.setKeyHash(packsHash, h, setHash2, h, applyHash2)
                ComposeHelpers.set(h, packsMaterialized, setModifier2)
                h.startReplaceableGroup(-2003456783)
                for (item in products.value as List<ProductItem>) {
                    h.startReplaceableGroup(1399089543)
                    val c2 = h.changedInstance(empty_instance2) or h.changedInstance(item) or h.changedInstance(model)
                    var rememberedValue = h.rememberedValue()
                    if (c2 || rememberedValue === empty) {
                        rememberedValue = ItemClickCallback(empty_instance2, item, model, 0)
                        h.updateRememberedValue(rememberedValue)
                    }
                    val onClick = rememberedValue as NoArgFunction
                    h.end(false)
                    AccessibilityHelpers.renderItem(item, onClick, h, 0)
                }
                // Closes the per-item wrapper group. The next two calls close the packs column and
                // then the scrollable screen column.
                h.end(false)
                h.end(true)
                h.end(true)
            }
            val endRestartGroup = h.endRestartGroup()
            if (endRestartGroup != null) {
                // Registers DonatorScreenUpdate with the same activity, model and i so the runtime
                // can rerun this screen.
                endRestartGroup.updateScope = DonatorScreenUpdate(activity, model, i, 1)
            }
        }

        // Unpacks cornersRadius into its high and low 32-bit float halves and repacks them, which
        // gives back identical bits. All four per-corner radius slots of the result therefore hold
        // cornersRadius unchanged. The first four arguments are passed through in order.
        @JvmStatic
        fun createCornerRadii(topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float, cornersRadius: Long): CornerRadii {
            val x = Float.fromBits((cornersRadius shr 32).toInt())
            val y = Float.fromBits((cornersRadius and 0xffffffffL).toInt())
            val radius = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
            return CornerRadii(topLeft, topRight, bottomRight, bottomLeft, radius, radius, radius, radius)
        }

        // Shows dialogContent inside an AlertDialog whose dismiss request runs
        // ActivityAction(model, 6). The model's feedback and number flows are collected here and
        // passed, with dialogContent and model, into the DialogContentView lambda. dialogContent
        // is tracked by equality and model by identity. The body is skipped only when both are
        // unchanged and bit 0 of i is clear.
        @JvmStatic
        fun ShowDialogContent(dialogContent: DialogContent, model: AppViewModel, composer: ComposeScope, i: Int) {
            val h = composer as Composer
            h.startRestartGroup(-1076405376)
            val i2 = (if (h.changed(dialogContent)) 4 else 2) or i or (if (h.changedInstance(model)) 32 else 16)
            if ((i2 and 0x13) == 18 && h.skipping()) {
                h.skipToGroupEnd()
            } else {
                val fb = ComposeHelpers.collectAsState(model.tornDialogFeedback, h)
                val call = ComposeHelpers.collectAsState(model.tornDialogNumber, h)
                h.startReplaceableGroup(-809237764)
                val c = h.changedInstance(model)
                var valueX = h.rememberedValue()
                if (c || valueX === RememberSentinel.EMPTY) {
                    valueX = ActivityAction(model, 6)
                    h.updateRememberedValue(valueX)
                }
                val onDismissRequest = valueX as NoArgFunction
                h.end(false)
                val lambda = ComposableLambdas.create(698198999, DialogContentView(dialogContent, fb, model, call, 1), h)
                InputFields.AlertDialog(onDismissRequest, null, lambda, h, 384, 2)
            }
            val endRestartGroup = h.endRestartGroup()
            if (endRestartGroup != null) {
                endRestartGroup.updateScope = PurchaseHandler(dialogContent, model, i, 26)
            }
        }

        // Chooses one of three routes. In compatibility mode, with the database open and already
        // inside a transaction, block runs directly on the caller's continuation. It also runs
        // directly when the context has no J_2.a element. Otherwise performTransaction takes over
        // and may move the work to the transaction executor.
        @JvmStatic
        fun runInTransactionIfNeeded(db: RoomDatabase, continuation: TaskContinuation, block: OneArgFunction): Any? {
            if (db.inCompatibilityMode() && db.isOpenInternal && db.inTransaction()) {
                return block.invoke(continuation)
            }
            if (continuation.context.findElement(J_2.a) == null) {
                return block.invoke(continuation)
            }
            return performTransaction(db, continuation, block)
        }

        // Returns null when neither the uploaded file info nor fileParams has a file URL; the
        // uploaded URL wins when both have one. The result copies the message fields from
        // fileParams, takes request ID, timestamp and file name from the message state and the URL
        // from the channel. It wraps exactly one UploadableFileUrlInfo: the existing one, or a new
        // one built from fileUrl and the message's auth flag, name, type and size.
        @JvmStatic
        fun createFileMessage(params: ChatContext, fileParams: FileMessageCreateParams): FileMessageParams? {
            val fileInfo: UploadableFileInfo = params.fileInfo
            val uploadableFileUrlInfo = fileInfo.uploadableFileUrlInfo
            val fileUrl = uploadableFileUrlInfo?.fileUrl ?: fileParams.fileUrl
            if (fileUrl == null) {
                return null
            }
            // These casts expect the chat context to hold a ChannelHandle and a FileMessageState.
            // Any other type throws ClassCastException.
            val channel = params.channelRef as ChannelHandle
            val message = params.messageRef as FileMessageState
            val currentInfo = fileInfo.uploadableFileUrlInfo
            return FileMessageParams(
                message.requestId,
                message.timestamp(),
                channel.url(),
                fileParams.message,
                fileParams.data,
                fileParams.customType,
                fileParams.mentionType,
                fileParams.mentionedUserIds,
                fileParams.pushNotificationDeliveryOption,
                fileParams.metaArrays,
                fileParams.appleCriticalAlertOptions,
                fileParams.replyToChannel,
                fileParams.isPinnedMessage,
                message.fileName(),
                Lists.of(
                    currentInfo ?: UploadableFileUrlInfo(
                        fileUrl, null, message.requireAuth, message.fileName(), message.fileType(), message.fileSize()
                    )
                ),
                fileParams.pollId
            )
        }

        /** Checks whether [current] equals [s], directly or once its single enclosing parentheses are removed. */
        @JvmStatic
        fun matchesWrappedInParens(current: String, s: String?): Boolean {
            if (current == s) {
                return true
            }
            // An empty string that did not equal s never matches.
            if (current.length != 0) {
                var index = 0
                var depth = 0
                var position = 0
                while (index < current.length) {
                    val char = current[index]
                    val next = position + 1
                    // The first character must be an opening parenthesis, so inputs such as "a" or
                    // "a(b)" fail at once.
                    if (position == 0 && char != '(') {
                        return false
                    }
                    if (char != '(') {
                        if (char == ')') {
                            // A closing parenthesis that brings depth back to 0 before the last
                            // character means the outer pair closes early. For example, "(a)(b)"
                            // fails at index 2, so a single pair must wrap the whole string.
                            depth--
                            if (depth == 0 && position != current.length - 1) {
                                return false
                            }
                        }
                    } else {
                        depth++
                    }
                    index++
                    position = next
                }
                // A balanced, wrapped string has its first and last characters dropped and is then
                // trimmed. "( a )" gives "a" and matches s = "a", while an unbalanced "((a)" ends
                // at depth 1 and fails.
                if (depth == 0) {
                    val substring = current.substring(1, current.length - 1)
                    return StringUtils.trim(substring).toString() == s
                }
                return false
            }
            return false
        }

        // Formats items as lines of a brace-closed block. An empty collection gives " }".
        // Otherwise items are joined by ",\n" with a leading and a trailing newline, so [a, b]
        // gives "\na,\nb\n". That text goes through indentLines with four spaces, and "}," is
        // appended.
        @JvmStatic
        fun formatCollection(collection: Collection<*>): String {
            if (collection.isEmpty()) {
                return " }"
            }
            val joinToString = ListUtils.joinToString(collection as Iterable<*>, ",\n", "\n", "\n", null, 56)
            return StringIndent.indentLines(joinToString, "    ") + "},"
        }

        /** Returns a cache entry for the given inputs, reusing the given or the shared entry when they match. */
        @JvmStatic
        fun cacheDensityValues(
            cached: CacheEntry?,
            layoutDirection: LayoutDir,
            style: TextStyleSpec,
            densitySource: DensitySource,
            fontResolver: FontResolver
        ): CacheEntry {
            // A hit needs the same layoutDirection and fontResolver objects (by identity), an
            // equal resolved style and an equal density. The style is resolved again for each
            // comparison.
            if (cached != null && layoutDirection === cached.layoutDirection &&
                DensityHelpers.resolveDefaults(style, layoutDirection) == cached.style &&
                densitySource.density == cached.densityValue.density && fontResolver === cached.fontResolver
            ) {
                return cached
            }
            // The shared entry is a single slot holding the most recently built entry. It is
            // checked when the caller's own cached entry does not match.
            val shared = CacheEntry.shared
            if (shared != null && layoutDirection === shared.layoutDirection &&
                DensityHelpers.resolveDefaults(style, layoutDirection) == shared.style &&
                densitySource.density == shared.densityValue.density && fontResolver === shared.fontResolver
            ) {
                return shared
            }
            val resolved = DensityHelpers.resolveDefaults(style, layoutDirection)
            val density = densitySource.density
            val fontScale = densitySource.fontScale()
            val values = DensityValue(density, fontScale)
            val entry = CacheEntry(layoutDirection, resolved, values, fontResolver)
            // Every miss replaces the shared slot. Callers that alternate between two
            // configurations rebuild each time unless they keep their own cached entry.
            CacheEntry.shared = entry
            return entry
        }

        // Narrows d1 to Float and packs it the same way as packInt, so precision beyond Float is
        // lost; for example, 0.1 becomes the float nearest to 0.1.
        @JvmStatic
        fun packDouble(d1: Double): Long {
            return combineFloatBits(d1.toFloat(), 4294967296L)
        }

        // Packs i as a Float in the low 32 bits, with 1 in the high 32 bits. packInt(15) gives
        // 0x0000000141700000, since 15f has the raw bits 0x41700000. Ints above 2^24 may lose
        // precision in the conversion.
        @JvmStatic
        fun packInt(i: Int): Long {
            return combineFloatBits(i.toFloat(), 4294967296L)
        }

        // True when the EditText has any input type set; 0 is InputType.TYPE_NULL.
        @JvmStatic
        fun hasInputType(text: EditText): Boolean {
            return text.inputType != 0
        }

        // Corners count as uniform when the top-left value's two 32-bit halves are equal and the
        // other three corners hold exactly the same packed bits. The comparison is on raw bits, so
        // 0f and -0f count as different.
        @JvmStatic
        fun hasUniformCorners(radii: CornerRadii): Boolean {
            val e2 = radii.topLeftRadius
            return (e2 ushr 32) == (e2 and 0xffffffffL) && e2 == radii.topRightRadius &&
                e2 == radii.bottomRightRadius && e2 == radii.bottomLeftRadius
        }

        // Scales the alpha stored in the packed value l by f2 when f2 is below 1; for example,
        // alpha 0.8 with f2 = 0.5 becomes 0.4. An f2 of NaN or of 1 or more returns l unchanged.
        @JvmStatic
        fun scaleSize(f2: Float, l: Long): Long {
            if (!f2.isNaN() && !(f2 >= 1.0f)) {
                return ColorValues.copyWithAlpha(ColorValues.alphaOf(l) * f2, l)
            }
            return l
        }

        /** Moves the group at [startIndex] of [from], with its slots and anchors, into [to]. */
        @JvmStatic
        fun moveRange(
            from: SlotEditor,
            startIndex: Int,
            to: SlotEditor,
            updateFrom: Boolean,
            updateTo: Boolean,
            removeFrom: Boolean
        ): List<*> {
            // groupSize counts the group together with all its descendants, so [startIndex, max)
            // covers the whole subtree. Its slots run from dataIndex(startIndex) to
            // dataIndex(max), itemCount slots in total.
            val allits = from.groupSize(startIndex)
            val max = startIndex + allits
            val endPosition = from.dataIndex(startIndex)
            val startSlotAddress = from.dataIndex(max)
            val itemCount = startSlotAddress - endPosition
            // Each group takes five ints in groups, with its flags at offset +1. This records
            // whether the moved root has either bit of 0xc000000 set, so the destination parent
            // can be updated at the end.
            val startIsStartGroup = startIndex >= 0 &&
                (from.groups[from.groupAddress(startIndex) * 5 + 1] and 0xc000000) != 0

            // Space for the groups and slots is opened in to first, at its current group and slot
            // positions.
            to.insertGroups(allits)
            to.insertSlots(itemCount, to.currentGroup)

            // Moving the gaps of from past the range makes its groups and its slots contiguous, so
            // each can be copied with a single array copy.
            if (from.groupGapStart < max) {
                from.moveGroupGapTo(max)
            }

            if (from.slotsGapStart < startSlotAddress) {
                from.moveSlotsGapTo(startSlotAddress, max)
            }

            val toData = to.groups
            val moveGroupStart = to.currentGroup
            val fromData = from.groups
            val groupAddress = moveGroupStart * 5
            // Copies the five-int records of all moved groups into to, starting at its current
            // group.
            ArrayUtils.copyInto(groupAddress, startIndex * 5, max * 5, fromData, toData)

            val toSlots = to.slots
            val toStart = to.currentSlot
            System.arraycopy(from.slots, endPosition, toSlots, toStart, itemCount)

            val parentGroup = to.parent
            // The moved root's parent field (+2) is set to the destination's current parent.
            // Descendants shift their parent index by moveGroupDelta, so a root moved from 10 to 4
            // turns a child's parent 10 into 4.
            toData[groupAddress + 2] = parentGroup
            val moveGroupDelta = moveGroupStart - startIndex
            val moveDataEnd = moveGroupStart + allits
            // groupDelta is how far the first group's slots moved. Adding it to each group's old
            // data index gives that group's new slot index.
            val groupDelta = toStart - to.dataIndexOf(toData, moveGroupStart)

            var gapOwner = to.slotsGapOwner
            val groupSlotCount = to.slotsGapLen
            val capacity = toSlots.size

            // Rewrites every moved group's data anchor (+4) with SlotEditor.dataAnchor. The slot
            // gap start is passed only for groups at or before the gap owner, and 0 for later
            // ones. gapOwner steps forward while it equals the current group, and its final value
            // is stored back.
            for (current in moveGroupStart until moveDataEnd) {
                if (current != moveGroupStart) {
                    toData[current * 5 + 2] += moveGroupDelta
                }
                val slogOfIndex = to.dataIndexOf(toData, current) + groupDelta
                val oldParentIndex = if (gapOwner < current) 0 else to.slotsGapStart
                toData[current * 5 + 4] = SlotEditor.dataAnchor(slogOfIndex, oldParentIndex, groupSlotCount, capacity)
                if (current == gapOwner) {
                    gapOwner++
                }
            }
            to.slotsGapOwner = gapOwner

            // locate gives the positions in from.anchors bounding [startIndex, max). Those anchors
            // get their location shifted by moveGroupDelta, are inserted into to at its current
            // group, and are then cleared from from.
            val fromSourceInfoStart = TabController.locate(from.anchors, startIndex, from.size())
            val fromSourceInfoEnd = TabController.locate(from.anchors, max, from.size())
            val sourceInfoList: List<*>
            if (fromSourceInfoStart < fromSourceInfoEnd) {
                val range1FromList = from.anchors
                val movedAnchors = ArrayList<Any?>(fromSourceInfoEnd - fromSourceInfoStart)
                sourceInfoList = movedAnchors
                for (currentIndex in fromSourceInfoStart until fromSourceInfoEnd) {
                    val sourceId = range1FromList[currentIndex] as ChildSourceId
                    sourceId.location += moveGroupDelta
                    movedAnchors.add(sourceId)
                }
                val toSourceInfoIndex = TabController.locate(to.anchors, to.currentGroup, to.size())
                to.anchors.addAll(toSourceInfoIndex, movedAnchors)
                range1FromList.subList(fromSourceInfoStart, fromSourceInfoEnd).clear()
            } else {
                sourceInfoList = EmptyList.INSTANCE
            }

            // Source information follows its anchors. When both editors keep a source-information
            // map, each moved anchor's entry is removed from from's map and put into to's.
            if (!(sourceInfoList as Collection<*>).isEmpty()) {
                val sourceInformation = from.sourceInformation
                val sourceInformationMap = to.sourceInformation
                if (sourceInformation != null && sourceInformationMap != null) {
                    val sourceInfoListSize = sourceInfoList.size
                    for (sourceIndex in 0 until sourceInfoListSize) {
                        val sourceInfo = sourceInformation[sourceInfoList[sourceIndex] as ChildSourceId] as ChildSourceInfo?
                        if (sourceInfo != null) {
                            sourceInformation.remove(sourceInfoList[sourceIndex] as ChildSourceId)
                            sourceInformationMap[sourceInfoList[sourceIndex] as ChildSourceId] = sourceInfo
                        }
                    }
                }
            }

            val removeAnchorsFromGroup = to.parent
            // Sets to's parent back to the value read before the copy loop.
            to.restoreParent(parentGroup)
            val fromGrammarParent = from.parentOf(from.groups, startIndex)
            val removeNodeCountBeforeGroup: Boolean
            // There are three removal modes. With removeFrom false, the source keeps its copy.
            // With updateFrom, the editor enters the parent (two startGroup calls when a parent
            // exists), seeks the group, removes it and closes what it opened. Otherwise, groups
            // and slots are deleted directly by index.
            if (!removeFrom) {
                removeNodeCountBeforeGroup = false
            } else if (updateFrom) {
                val fromGrammarParentIsGeneric = fromGrammarParent >= 0
                if (fromGrammarParentIsGeneric) {
                    from.startGroup()
                    from.advanceBy(fromGrammarParent - from.currentGroup)
                    from.startGroup()
                }
                from.advanceBy(startIndex - from.currentGroup)
                removeNodeCountBeforeGroup = from.removeGroup()
                if (fromGrammarParentIsGeneric) {
                    from.skipToGroupEnd()
                    from.endGroup()
                    from.skipToGroupEnd()
                    from.endGroup()
                }
            } else {
                removeNodeCountBeforeGroup = from.removeGroups(startIndex, allits)
                from.removeSlots(endPosition, itemCount, startIndex - 1)
            }

            // A true result means the removal dropped anchors. The range's anchors were already
            // moved out above, so this case is reported through ComposeErrors.
            if (removeNodeCountBeforeGroup) {
                ComposeErrors.report("Unexpectedly removed anchors")
            }

            val nodeCount = to.nodeCount
            val flags = toData[groupAddress + 1]
            // Adds the moved subtree's nodes to to's count. A flags word with the 0x40000000 bit
            // set counts as one node; otherwise its low 26 bits are the count, so flags 3 adds 3.
            to.nodeCount = nodeCount + (if ((0x40000000 and flags) != 0) 1 else flags and 0x3ffffff)

            // With updateTo, the cursor of to moves past the inserted groups and slots, so the
            // next insert lands after them.
            if (updateTo) {
                to.currentGroup = moveDataEnd
                to.currentSlot = toStart + itemCount
            }

            // updateContainsMark runs on the destination parent only when the moved root had one
            // of the mark bits recorded at the start.
            if (startIsStartGroup) {
                to.updateContainsMark(parentGroup)
            }

            // Returns the moved anchors, or an empty list when none fell in the range.
            return sourceInfoList
        }

        // Builds a POST Graph request to me/staging_resources that carries the image under the key
        // "file". A file Uri with a path is opened through ParcelFileDescriptor, which throws
        // FileNotFoundException when the file cannot be opened. A content Uri is attached as the
        // Uri itself. Any other scheme, or a file Uri with no path, throws
        // InvalidImageUriException. Schemes are compared ignoring case.
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun createStagingResourceRequest(context: GraphContext, uri: Uri, options: GraphOptions): GraphRequest {
            val path = uri.path
            val isFile = "file".equals(uri.scheme, ignoreCase = true)
            val method = HttpMethod.POST
            if (isFile && path != null) {
                val descriptor = ParcelFileDescriptor.open(File(path), 268435456)
                val attachment = ParcelFileAttachment(descriptor)
                val bundle = Bundle(1)
                bundle.putParcelable("file", attachment)
                return GraphRequest(context, "me/staging_resources", bundle, method, options)
            }
            if (!"content".equals(uri.scheme, ignoreCase = true)) {
                throw InvalidImageUriException("The image Uri must be either a file:// or content:// Uri")
            }
            val attachment = ParcelFileAttachment(uri)
            val bundle = Bundle(1)
            bundle.putParcelable("file", attachment)
            return GraphRequest(context, "me/staging_resources", bundle, method, options)
        }

        // ORs the raw bits of f2 into the low 32 bits of l. The 0xffffffff mask stops a negative
        // float's sign from spreading into the high half, so -1f (0xBF800000) stays
        // 0x00000000BF800000 before the OR. The low 32 bits of l must be zero, or they mix with
        // the float bits.
        @JvmStatic
        fun combineFloatBits(f2: Float, l: Long): Long {
            val floatBits = java.lang.Float.floatToRawIntBits(f2)
            val compressedBits = floatBits.toLong() and 0xffffffffL
            val packed = l or compressedBits
            val unitTypes = TextUnitTypes.all
            return packed
        }

        /** Fills the autofill [structure] from the semantics of [node]. */
        @JvmStatic
        fun populateAutofillStructure(
            structure: ViewStructure,
            node: LayoutNode,
            id: AutofillId,
            s: String,
            c: AutofillCallbackHolder
        ) {
            val descriptionKey = SemanticsProperties.contentDescription
            val textLayoutAction = SemanticsActions.getTextLayoutResult
            // node.z() gives the node's semantics config. When the config or its property map is
            // absent, the first pass is skipped and only the defaults below apply.
            val config = node.z()
            var dataType: ContentDataType? = null
            var isEditable = false
            var toggleState: ToggleState? = null
            var editableText: AnnotatedHolder? = null
            var fillableData: FillableData? = null
            var contentType: AutofillContentType? = null
            var selected: Boolean? = null
            var role: RoleHolder? = null
            var isPassword = false
            // dataSensitive starts as true, so the structure is marked sensitive unless the node
            // explicitly sets this property to false.
            var dataSensitive = true
            var maxLength: Number? = null
            val properties = config?.properties
            if (config != null && properties != null) {
                val keys = properties.keys
                val values = properties.values
                val metadata = properties.metadata
                // The property map holds one metadata long per group of eight slots, one byte per
                // slot. The scan covers groups 0 through metadata.size - 2.
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var groupIndex = 0
                    while (true) {
                        var word = metadata[groupIndex]
                        // Skips a group when all eight of its bytes have the high bit set and the
                        // lowest bit clear. Inside a group, a slot counts as filled only when its
                        // byte is below 128; each slot is tested this way as the word shifts right
                        // by 8.
                        if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                            // Ordinary groups scan 8 slots. On the last group the expression gives
                            // 7: groupIndex = lastIndex yields (0.inv() ushr 31) = 1, and the loop
                            // then stops.
                            val slotsInGroup = 8 - ((groupIndex - lastIndex).inv() ushr 31)
                            for (slot in 0 until slotsInGroup) {
                                if ((word and 0xffL) < 128L) {
                                    // Slot index = group × 8 + slot; keys and values share this
                                    // index.
                                    val index = (groupIndex shl 3) + slot
                                    val key = keys[index] as SemanticsKey
                                    val value = values[index]
                                    if (key == SemanticsProperties.contentDataType) {
                                        dataType = value as ContentDataType
                                    } else if (key == SemanticsProperties.contentDescription) {
                                        // Only the first content description is used, and an empty
                                        // list sets none.
                                        val description = ListUtils.firstOrNull(value as List<*>) as String?
                                        if (description != null) {
                                            structure.setContentDescription(description)
                                        }
                                    } else if (key == SemanticsProperties.contentType) {
                                        contentType = value as AutofillContentType
                                    } else if (key == SemanticsProperties.fillableData) {
                                        fillableData = value as FillableData
                                    } else if (key == SemanticsProperties.editableText) {
                                        editableText = value as AnnotatedHolder
                                    } else if (key == SemanticsProperties.focused) {
                                        structure.setFocused(value as Boolean)
                                    } else if (key == SemanticsProperties.maxTextLength) {
                                        maxLength = value as Int
                                    } else if (key == SemanticsProperties.password) {
                                        // The password property's value is not read; its presence
                                        // alone marks the node as a password.
                                        isPassword = true
                                    } else if (key == SemanticsProperties.dataSensitive) {
                                        dataSensitive = value as Boolean
                                    } else if (key == SemanticsProperties.role) {
                                        role = value as RoleHolder
                                    } else if (key == SemanticsProperties.selected) {
                                        selected = value as Boolean
                                    } else if (key == SemanticsProperties.toggleableState) {
                                        toggleState = value as ToggleState
                                    } else if (key == SemanticsActions.onClick) {
                                        structure.setClickable(true)
                                    } else if (key == SemanticsActions.onLongClick) {
                                        structure.setLongClickable(true)
                                    } else if (key == SemanticsActions.requestFocus) {
                                        structure.setFocusable(true)
                                    } else if (key == SemanticsActions.setText) {
                                        isEditable = true
                                    }
                                }
                                word = word shr 8
                            }
                            if (slotsInGroup != 8) {
                                break
                            }
                        }
                        if (groupIndex == lastIndex) {
                            break
                        }
                        groupIndex++
                    }
                }
            }

            // Merge the semantics of descendants when this node merges them.
            var merged = node.z()
            // Merging works on a copy, so the node's own config stays intact, and children are
            // visited depth-first from a stack. A child that merges its own descendants is skipped
            // together with its subtree. A clearing child is merged, but its children are not
            // pushed.
            if (merged != null && merged.mergeDescendants && !merged.clearing) {
                merged = merged.copy()
                val deque = NodeStack(node.childrenInfo.size)
                deque.pushAll(node.childrenInfo)
                while (deque.isNotEmpty()) {
                    val next = deque.removeAt(deque.count - 1) as LayoutNode
                    val childConfig = next.z()
                    if (childConfig != null && !childConfig.mergeDescendants) {
                        merged.mergeChild(childConfig)
                        if (!childConfig.clearing) {
                            deque.pushAll(next.childrenInfo)
                        }
                    }
                }
            }

            var textList: List<*>? = null
            val mergedProperties = merged?.properties
            // The second pass reads the merged config, so disabled and text set on merged
            // descendants also count. Disabled turns the structure off, and the text list is kept
            // for later.
            if (merged != null && mergedProperties != null) {
                val keys = mergedProperties.keys
                val values = mergedProperties.values
                val metadata = mergedProperties.metadata
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var groupIndex = 0
                    while (true) {
                        var word = metadata[groupIndex]
                        if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                            val slotsInGroup = 8 - ((groupIndex - lastIndex).inv() ushr 31)
                            for (slot in 0 until slotsInGroup) {
                                if ((word and 0xffL) < 128L) {
                                    val index = (groupIndex shl 3) + slot
                                    val key = keys[index] as SemanticsKey
                                    val value = values[index]
                                    if (key == SemanticsProperties.disabled) {
                                        structure.setEnabled(false)
                                    } else if (key == SemanticsProperties.text) {
                                        textList = value as List<*>
                                    }
                                }
                                word = word shr 8
                            }
                            if (slotsInGroup != 8) {
                                break
                            }
                        }
                        if (groupIndex == lastIndex) {
                            break
                        }
                        groupIndex++
                    }
                }
            }

            // The id is node.b, replaced by -1 when node.x() is null. The same value goes to
            // setAutofillId and setId.
            var semanticsIdValue: Int? = node.b
            if (node.x() == null) {
                semanticsIdValue = null
            }
            val semanticsId = semanticsIdValue ?: -1

            structure.setAutofillId(id, semanticsId)
            structure.setId(semanticsId, s, null, null)

            // Autofill type precedence: an explicit data type wins. Otherwise an editable node
            // gives 1 (View.AUTOFILL_TYPE_TEXT) and a toggleable node gives 2
            // (View.AUTOFILL_TYPE_TOGGLE). With none of these, no type is set.
            val num: Number? = if (dataType != null) {
                dataType.type
            } else if (isEditable) {
                1
            } else if (toggleState != null) {
                2
            } else {
                null
            }
            if (num != null) {
                structure.setAutofillType(num.toInt())
            }

            if (editableText != null) {
                var str = editableText.text
                // Editable text is capped at 5000 chars. If chars 4999 and 5000 form a surrogate
                // pair, the cut moves to 4999 so the pair is not split; an emoji starting at index
                // 4999 is dropped whole.
                if (str.length >= 5000) {
                    str = if (Character.isHighSurrogate(str[4999]) && Character.isLowSurrogate(str[5000])) {
                        StringUtils.take(4999, str)
                    } else {
                        StringUtils.take(5000, str)
                    }
                }
                structure.setAutofillValue(AutofillValue.forText(str))
            }
            // Fillable data is applied after the editable text, so its value replaces the text
            // value when both are present.
            if (fillableData != null) {
                structure.setAutofillValue(fillableData.value)
            }
            if (contentType != null) {
                val hints = AccessibilityHelpers.contentHints(contentType)
                if (hints != null) {
                    structure.setAutofillHints(hints)
                }
            }
            // Registers an AutofillCallback wrapping this structure in the holder's callback map
            // under the key node.b.
            c.callbacks.put(node.b, AutofillCallback(structure))
            if (selected != null) {
                structure.setSelected(selected)
            }

            val hiddenVisibility = 4
            // A toggle state makes the node checkable, and checked only when the state is On.
            // Without a toggle state, a selected flag does the same unless the role's value is 4.
            if (toggleState != null) {
                structure.setCheckable(true)
                structure.setChecked(toggleState == ToggleState.On)
            } else if (selected != null && (role == null || role.value != 4)) {
                structure.setCheckable(true)
                structure.setChecked(selected)
            }

            AutofillContentType.companion.javaClass
            // A content type counts as a password when its hints include the first hint of
            // ContentTypes.password. That, or the password property, makes isSensitive true.
            val passwordHints = AccessibilityHelpers.contentHints(ContentTypes.password)
            val hint = passwordHints.first()
            val isPasswordType: Boolean
            if (contentType != null) {
                val typeHints = AccessibilityHelpers.contentHints(contentType)
                isPasswordType = typeHints != null && ArrayUtils.contains(typeHints, hint)
            } else {
                isPasswordType = false
            }
            val isSensitive = isPassword || isPasswordType

            // A plain text field with no sensitivity property stays sensitive because
            // dataSensitive defaults to true. Only dataSensitive = false, with no password signal,
            // yields false.
            structure.setDataIsSensitive(isSensitive || dataSensitive)
            // Visibility is 0 (View.VISIBLE) when outerCoordinator.Q0() is false and 4
            // (View.INVISIBLE) when it is true.
            structure.setVisibility(if (!node.outerCoordinator.Q0()) 0 else hiddenVisibility)

            // The merged text items are folded one by one into joined with a newline character
            // through T_2.o, and the node then reports itself as a TextView.
            if (textList != null) {
                val size = textList.size
                var joined = ""
                for (index in 0 until size) {
                    val item = textList[index] as AnnotatedHolder
                    joined = T_2.o(TextBuilders.builderOf(joined), item.text, '\n')
                }
                structure.setText(joined)
                structure.setClassName("android.widget.TextView")
            }
            // Class names are set in order, each overriding the one before: TextView for text,
            // then the role's class name for a leaf node with a role, then EditText for editable
            // nodes.
            if (node.childrenInfo.isEmpty() && role != null) {
                val roleInfo = RoleNames.className(role.value)
                if (roleInfo != null) {
                    structure.setClassName(roleInfo)
                }
            }
            if (isEditable) {
                structure.setClassName("android.widget.EditText")
                // setMaxTextLength is only called on API 28 and above, and only when a maximum
                // length was found.
                if (Build.VERSION.SDK_INT >= 28 && maxLength != null) {
                    structure.setMaxTextLength(maxLength.toInt())
                }
                if (isSensitive) {
                    // Sensitive editable fields also go through AutofillCompat.markSensitive, on
                    // top of setDataIsSensitive.
                    AutofillCompat.markSensitive(structure)
                }
            }
        }

        @JvmStatic
        fun preferencesDataStoreFile(context: Context, name: String): File {
            // Returns the DataStore file for name, with ".preferences_pb" combined into the file
            // name through m_2.n.
            return DataStoreFiles.dataStoreFile(context, kotlin.jvm.internal.m_2.n(".preferences_pb", name))
        }

    }

    /** Null-safe comparison: identical references are equal, otherwise both must be non-null. */
    open fun areEqual(o: Any?, o1: Any?): Boolean {
        if (o === o1) return true
        // Two nulls are identical and already returned true above. A single null returns false, so
        // equalsNonNull is never called with null.
        if (o != null && o1 != null) return equalsNonNull(o, o1)
        return false
    }

    /**
     * Delegates to checkBytes and treats only 0 as valid; any other status, positive or negative,
     * means invalid.
     */
    open fun isValidBytes(bytes: ByteArray, offset: Int, length: Int): Boolean {
        return checkBytes(bytes, offset, length) == 0
    }

    /** Decodes a region of the byte array to a string. */
    abstract fun decodeBytes(bytes: ByteArray, offset: Int, length: Int): String

    /** Compares two non-null values. */
    abstract fun equalsNonNull(a: Any, b: Any): Boolean

    /**
     * Hash counterpart of equalsNonNull. It receives the value as given, so implementations also
     * see null.
     */
    abstract fun hashOf(value: Any?): Int

    /** Writes the string into a region of the byte array. */
    abstract fun encodeString(s: String, bytes: ByteArray, offset: Int, length: Int): Int

    /** Checks a region of the byte array; zero means valid. */
    abstract fun checkBytes(bytes: ByteArray, offset: Int, length: Int): Int
}
