/*
 * Shows a full-screen message instead of the app when the age check fails. The
 * "age_verification_mode" extra picks the message, and a close button ends the screen.
 */
package com.lanvaria.tornv2301860.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.components.general.buttons.TornOutlinedButton
import com.lanvaria.tornv2301860.ui.theme.TornTheme

/**
 * Shown instead of the app when the age check says the user is not verified ("unverified") or may
 * not use it ("blocked"): a label for the mode and a button that closes the screen.
 */
class AgeVerificationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the exact string "blocked" selects the blocked text. Any other value, or a missing
        // extra, shows the unverified text.
        val blocked = intent.getStringExtra("age_verification_mode") == "blocked"
        setContent {
            TornTheme {
                Column(
                    modifier = Modifier.fillMaxSize().padding(30.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(if (blocked) R.string.age_verification_blocked else R.string.age_verification_unverified),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(30.dp))
                    // finish() closes only this screen and starts nothing else, so the user lands
                    // on whatever is under it in the task's back stack.
                    TornOutlinedButton(stringResource(R.string.close)) { finish() }
                }
            }
        }
    }
}
