/*
 * Bundles a device identifier with the running build's OS release, manufacturer, brand, device and
 * model, plus fixed app version values.
 */
package com.lanvaria.tornv2301860.utils.timber

import android.os.Build
import com.lanvaria.tornv2301860.utils.Utils

data class DeviceDetails(
    val deviceId: String,
    val osVersion: String = Build.VERSION.RELEASE,
    val manufacturer: String = Build.MANUFACTURER,
    val brand: String = Build.BRAND,
    val device: String = Build.DEVICE,
    val model: String = Build.MODEL,
    val appVersionName: String = Utils.APP_VERSION,
    val appVersionCode: Int = 2254,
)
