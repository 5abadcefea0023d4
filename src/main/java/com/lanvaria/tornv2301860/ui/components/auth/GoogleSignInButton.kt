/*
 * Draws a full-width, bordered sign-in button that starts Google sign-in through the given
 * AuthViewModel when tapped. While isLoading is true, it swaps the label for loadingText, shows a
 * small spinner and ignores taps. Before drawing, it hands the same view model to the hosting
 * activity, so the activity and the click handler work with one shared instance. The caller owns
 * isLoading, and the button never changes it itself.
 */
package com.lanvaria.tornv2301860.ui.components.auth

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity

/**
 * The default icon and colors are resolved during composition from the app's drawable resources
 * and the current MaterialTheme, so a caller only needs to pass text and viewModel.
 */
@Composable
fun GoogleSignInButton(
    text:String,
    viewModel: AuthViewModel,
    loadingText:String="Signing in...",
    icon: Painter= painterResource(R.drawable.ic_btn_google_light_normal),
    isLoading: Boolean=false,
    borderColor:Color=Color.LightGray,
    backgroundColor:Color=MaterialTheme.colors.surface,
    progressIndicatorColor:Color=MaterialTheme.colors.primary
) {

    // Precondition: the composition must be hosted by a GeneralActivity, because any other
    // context, such as a plain preview host, makes this cast throw.
    val activity = LocalContext.current as GeneralActivity
    // This call sits in the composable body, so it runs again on every recomposition, each time
    // with the viewModel currently passed in.
    activity.updateAuthViewModel(viewModel)

    Surface(
        modifier = Modifier
            .clickable(
                enabled = !isLoading
            ){
                Log.d("TAG", "makeGoogleRequest: btn click")
                // This is reached only when isLoading is false, because clickable is disabled
                // while loading. The activity passed here is the same one that received the view
                // model above.
                viewModel.signInWithGoogle(activity)
            }
            .fillMaxWidth()
            .shadow(
                elevation = 3.dp,
                shape = RoundedCornerShape(10.dp),
                clip = true
            ),
        shape= RoundedCornerShape(15),
        color = backgroundColor,
        border = BorderStroke(1.dp, borderColor),
        elevation = 0.dp
    ) {

        Row(
            modifier = Modifier
                .padding(vertical = 2.dp)
                .height(47.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Color.Unspecified stops the Icon from tinting the drawable with the content color,
            // so the logo keeps its own colors.
            Icon(
                painter = icon,
                contentDescription ="SignInButton",
                tint = Color.Unspecified
            )

            Spacer(Modifier.width(8.dp))

            Text(
                text = if (isLoading) loadingText else text,
                modifier = Modifier
                    .padding(end = 40.dp)
                    .weight(1f),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold
            )
            // The spinner and its spacer are composed only while loading, so the row's layout
            // changes when isLoading flips.
            if(isLoading){
                Spacer(Modifier.width(16.dp))
                CircularProgressIndicator(
                    modifier = Modifier
                        .height(16.dp)
                        .width(16.dp),
                    color = progressIndicatorColor,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

@Composable
@Preview
fun GoogleButtonPreview(){
}
