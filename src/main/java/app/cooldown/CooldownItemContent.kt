/*
 * Lays out one cooldown entry as two ColumnWithAlignment blocks: the first holds
 * CooldownIconContent and the second holds CooldownLabelContent. The constructor values are only
 * passed through to those two contents. invoke ignores its arguments and delegates to
 * scopeCooldownItem.
 */
package app.cooldown

import android.content.Context
import app.dimension.RowWidthDimension
import app.flow.FlowCallback
import app.holder.ModifierHolder
import app.layout.ColumnScope
import app.layout.ValueMatchMarker
import app.model.CooldownType
import app.modifier.ModifierUtils
import app.result.UnitResult
import app.util2.ColumnWithAlignment
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat

/**
 * Compose implementation of a cooldown item with icon and label.
 */
class CooldownItemContent(
    private val context: Context,
    private val iconState: CooldownType,
    private val cooldownSeconds: Int,
    private val format: CooldownFormat,
    private val highlighted: Boolean,
    private val modifier: ModifierHolder
) : FlowCallback<ColumnScope, Any, Any, UnitResult> {

    override fun invoke(p1: ColumnScope, p2: Any, p3: Any): UnitResult {
        scopeCooldownItem()
        return UnitResult
    }

    /**
     * The icon block is emitted before the label block, so it is placed first. It gets 11 start
     * padding against 4 for the label, and only the label block also sets horizontalAlignment.
     */
    private fun scopeCooldownItem() {

        // Cooldown icon row
        ColumnWithAlignment(
            modifier = ModifierUtils.padding(
                ValueMatchMarker(RowWidthDimension),
                start = 11f
            ),
            verticalArrangement = 1,
            content = CooldownIconContent(context, iconState, cooldownSeconds)
        )

        // Cooldown label row
        ColumnWithAlignment(
            modifier = ModifierUtils.padding(
                ValueMatchMarker(RowWidthDimension),
                start = 4f
            ),
            verticalArrangement = 1,
            horizontalAlignment = 1,
            content = CooldownLabelContent(cooldownSeconds, format, highlighted, modifier)
        )
    }

}
