/*
 * Draws the cooldown image at a fixed 21 dp, with the drawable chosen by WidgetHelper from the
 * cooldown type and the remaining seconds; the row scope and the other two arguments are not used.
 */
package app.cooldown

import android.content.Context
import app.common.CollectionUtils
import app.dimension.DpDimension
import app.flow.FlowCallback
import app.image.ImageRes
import app.layout.RowScope
import app.layout.TypeMatchMarker
import app.layout.ValueMatchMarker
import app.model.CooldownType
import app.result.UnitResult
import app.widget3.WidgetHelper

/**
 * Row content showing the cooldown icon.
 */
class CooldownIconContent(
    private val context: Context,
    private val iconState: CooldownType,
    private val cooldownSeconds: Int
) : FlowCallback<RowScope, Any, Any, UnitResult> {

    override fun invoke(p1: RowScope, p2: Any, p3: Any): UnitResult {
        // Get the drawable resource ID
        val iconRes = WidgetHelper.getCooldownDrawable(context, iconState, cooldownSeconds)

        val painter = ImageRes(resId = iconRes)

        CollectionUtils.showImage(
            painter = painter,
            contentDescription = "Cooldown Icon",
            modifier = ValueMatchMarker(DpDimension(21f)).then(TypeMatchMarker(DpDimension(21f))),
            alignment = 0,
        )

        return UnitResult
    }

}
