/*
 * Device description serialized with Gson, whose defaults come from Build. For example, MODEL "M1"
 * and MANUFACTURER "Maker" give "M1-Maker", and SDK 34 gives "android-34".
 */
package app.session2

import android.os.Build
import com.google.gson.annotations.SerializedName

data class PushDeviceInfo (
    @SerializedName("manufacturer")
    val manufacturer: String = Build.MODEL + "-" + Build.MANUFACTURER,
    @SerializedName("osVersion")
    val osVersion: String = "android-" + Build.VERSION.SDK_INT
)
