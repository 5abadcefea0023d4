/*
 * Holds a SharedPreferences handle. The Int constructor ignores its argument and opens a fixed,
 * private preferences file through the application context that ExecutorHolder supplies.
 */
package auth

import android.content.Context
import android.content.SharedPreferences
import sdk.ExecutorHolder

class AccessTokenStore(val preferences: SharedPreferences)
{
    // Every variant opens the same preferences file.
    constructor(variant: Int) : this(ExecutorHolder.getApplicationContext().getSharedPreferences(
        "com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE))
}
