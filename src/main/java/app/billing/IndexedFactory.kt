/*
 * Returns a default value chosen by the integer kind fixed at construction, so one function class
 * can supply many different defaults. Some kinds build a fresh object on each call, such as the
 * states, the HTTP client and the descriptor built in kind 14. Others hand back an existing shared
 * object, such as the JSON descriptors, the scheduler and the widget defaults. Some kinds read a
 * local and then return a fixed value, and kind 10 always throws.
 */
package app.billing

import kotlinx.serialization.descriptors.SerialDescriptor

// Each kind selects one of the bundled default-value factories.
class IndexedFactory(val kind: Int) : () -> Any?
{
    constructor(owner: Any?, kind: Int) : this(kind)

    override fun invoke(): Any?
    {
        // Kinds 0 to 28 each have their own branch. Any other value, including a negative one,
        // falls through to the last branch and returns true.
        when (kind)
        {
            0 ->
            {
                val local = FoundationLocals.local
                return DefaultEffect.instance
            }
            1 -> return ElementState()
            2 -> return IndexedState(0)
            3 ->
            {
                val size = app.ui.Dimensions.size
                return true
            }
            4 -> return layout.IndexPair(0, 0)
            5 -> return state.StateHolder(0)
            6 -> return graphics.SolidFillStyle(graphics.Colors.fromInt(1308617531))
            7 ->
            {
                val local = material.MaterialLocals.local
                return null
            }
            // Kinds 8 and 9 build equal values, PackedLong(0L), but as separate objects.
            8 -> return units.PackedLong(0L)
            9 -> return units.PackedLong(0L)
            // Kotlin's error() throws an IllegalStateException with this message, so asking this
            // kind for a default always fails.
            10 -> error("CompositionLocal LocalLifecycleOwner not present")
            11 ->
            {
                val local = owners.OwnerLocals.local
                return null
            }
            12 ->
            {
                val local = app.ui.session.ThemeConstants.LIGHT_THEME_0
                return null
            }
            13 -> return client.HttpClient()
            14 ->
            {
                val name = "kotlin.Unit"
                // The name is a constant that is not blank, so this check passes. It stays in
                // place to guard the builder's rule that a name must not be blank.
                if (name.isBlank())
                {
                    throw IllegalArgumentException("Blank serial names are prohibited".toString())
                }
                // Fails only if the VARIANT_D_4 kind is the same as CLASS, since that kind must go
                // through a different builder.
                if (app.serial.kinds.QuadKind.VARIANT_D_4 == app.serial.kinds.QuadKind.CLASS)
                {
                    throw IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
                }
                // No elements are added to the builder, so the descriptor's element count is
                // builder.elements.size as read from an empty builder, and its type-parameter list
                // is empty.
                val builder = app.serial.kinds.DescriptorBuilder(name)
                return app.serial.kinds.BuiltDescriptor(
                    name, app.serial.kinds.QuadKind.VARIANT_D_4,
                    builder.elements.size, arrayOf<SerialDescriptor>().toList(), builder
                )
            }
            15 -> return app.json.JsonObjectShape.descriptor
            16 -> return app.json.JsonArrayShape.descriptor
            17 -> return app.json.JsonNullShape.instance
            18 -> return app.json.JsonPrimitiveShape.descriptor
            19 -> return app.json.JsonLiteralShape.descriptor
            20 ->
            {
                val dispatchers = dispatch.AppDispatchers.defaultDispatcher
                return scheduling.IoScheduler.INSTANCE
            }
            21 ->
            {
                val local = widgets.WidgetLocals.local
                return null
            }
            22 -> return widgets.WidgetDefaults.value
            23 -> return androidx.lifecycle.Z_2()
            24 ->
            {
                // Registers one initializer for the StateModel class and returns what build()
                // produces, which is a new object on each call.
                val builder = requests.PendingRequestMap(3)
                val initializer = app.json.JsonLambda(8)
                builder.add(models.StateModel::class, initializer)
                return builder.build()
            }
            // Builds a palette of twelve colours on each call, made from raw values and the shared
            // WHITE and BLACK.
            25 -> return theme.Palette(
                graphics.Colors.fromLong(4284612846), graphics.Colors.fromLong(4281794739),
                graphics.Colors.fromLong(4278442694), graphics.Colors.fromLong(4278290310),
                graphics.ColorValue.WHITE, graphics.ColorValue.WHITE, graphics.Colors.fromLong(4289724448), graphics.ColorValue.WHITE, graphics.ColorValue.BLACK, graphics.ColorValue.BLACK,
                graphics.ColorValue.BLACK, graphics.ColorValue.WHITE
            )
            26 ->
            {
                val local = theme.ThemeAlphaLocals.local
                // Reads the alpha local but always returns 1.0f.
                return 1.0f
            }
            27 ->
            {
                val local = theme.ThemeStyleLocals.local
                // Returns the shared default style, whatever the local holds.
                return theme.ThemeStyle.DEFAULT
            }
            // Returns a fresh PackedInt wrapping zero.
            28 -> return units.PackedInt(0)
            else ->
            {
                val local = theme.ThemeFlagLocals.local
                return true
            }
        }
    }
}
