/*
 * Shows a centered welcome line whose text comes from the view model's globalUsersCount state,
 * with the first "TORN" in it drawn bold. On each recomposition the composable reads the current
 * value, wraps it in an annotated string, and passes it to a single Text inside a padded column.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.model.AuthViewModel

@Composable
fun WelcomeMessage(viewModel: AuthViewModel) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 25.dp, end = 25.dp, top = 20.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // collectAsState keeps this composable subscribed while it is in the composition and
            // recomposes it on every new value; .value is the text at this moment.
            val currentText = viewModel.globalUsersCount.collectAsState().value
            // indexOf gives the start of the first match only, so later occurrences keep normal
            // weight; for "Join 5 TORN users" it returns 7, and the bold span covers 7 up to 11
            // (end exclusive).
            val tornIndex = currentText.indexOf("TORN")

            // Bold the "TORN" part of the message
            val annotatedString = AnnotatedString(
                text = currentText,
                spanStyles = listOf(
                    AnnotatedString.Range(
                        SpanStyle(fontWeight = FontWeight.Bold),
                        tornIndex,
                        tornIndex + "TORN".length
                    )
                ),
            )
            // The Normal weight here is only the base; the Bold span overrides it inside its
            // range. Full width within the 25dp side padding makes the centering relative to that
            // inner area.
            Text(
                text = annotatedString,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                color = colorResource(id = R.color.grey_dark_2),
                fontSize = 16.sp,
                fontStyle = FontStyle.Normal,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}


@Preview
@Composable
fun WelcomeMessagePreview() {
}
