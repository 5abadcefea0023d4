package com.lanvaria.tornv2301860.ui.components.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteEntity
import com.lanvaria.tornv2301860.ui.components.autocomplete.ValueAutoCompleteItem
import com.lanvaria.tornv2301860.ui.theme.TornColors

// Shared composable lambdas used by the browser URL manager.
internal object BrowserUrlManagerContents {
    // Renders a single URL suggestion in the autocomplete list.
    internal val suggestionItemContent: @Composable (ValueAutoCompleteEntity<String>) -> Unit = { item ->
        ValueAutoCompleteItem(item.value)
    }

    // Content of the "GO" button.
    internal val goButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "GO",
            modifier = Modifier.padding(horizontal = 5.dp),
            color = TornColors.grey_ultra_light,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
