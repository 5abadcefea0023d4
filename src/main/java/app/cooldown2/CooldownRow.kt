/*
 * Shows the drug, booster and medical cooldowns in one Glance row, with each value in its own
 * centered column and a separator between neighbours. All three items get the same format.
 */
package app.cooldown2

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat

/**
 * Displays the drug, booster and medical cooldowns side by side, separated by panels.
 */
@Composable
fun CooldownRow(drug: Int, booster: Int, medical: Int, format: CooldownFormat) {
    Row {
        // defaultWeight gives each of the three columns an equal share of the width left over
        // after the separators.
        Column(modifier = GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            CooldownItem(CooldownType.DRUG, drug, format)
        }
        // Separators go only between columns, so three items get two separators.
        CooldownSeparator()
        Column(modifier = GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            CooldownItem(CooldownType.BOOSTER, booster, format)
        }
        CooldownSeparator()
        Column(modifier = GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            CooldownItem(CooldownType.MEDICAL, medical, format)
        }
    }
}
