/*
 * Wraps a list of autofill types in a data class that delegates every List operation to it.
 */
package com.lanvaria.tornv2301860.utils

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.autofill.AutofillType

@OptIn(ExperimentalComposeUiApi::class)
data class AutoFillTypes(val types: List<AutofillType>) : List<AutofillType> by types
