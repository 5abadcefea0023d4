/*
 * Wraps the donatorBottomSheetFragment property of one AppActivity as a bound mutable property
 * reference. Reads and assignments go through get and set on that activity, and set casts the
 * incoming value to DonatorBottomSheetFragment.
 */
package com.lanvaria.tornv2301860.ui

import com.lanvaria.tornv2301860.fragments.DonatorBottomSheetFragment
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DonatorBottomSheetFragmentProperty (activity: AppActivity):
    MutablePropertyReference0Impl(
    activity,
    AppActivity::class.java,
    "donatorBottomSheetFragment",
    "getDonatorBottomSheetFragment()Lcom/lanvaria/tornv2301860/fragments/DonatorBottomSheetFragment;",
    0) {
    override fun get(): Any? {
        return (this.receiver as AppActivity).donatorBottomSheetFragment
    }

    override fun set(value: Any?) {
        (this.receiver as AppActivity).donatorBottomSheetFragment = value as DonatorBottomSheetFragment
    }
}
