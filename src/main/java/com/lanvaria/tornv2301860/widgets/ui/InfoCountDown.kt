/*
 * Runs a 90-second countdown that passes the milliseconds remaining to the given function every
 * second; finishing does nothing. start returns the running timer, which the caller may cancel.
 */
package com.lanvaria.tornv2301860.widgets.ui

import android.os.CountDownTimer

class InfoCountDown {
  fun start(function: (Long) -> Unit): CountDownTimer {
    return object : CountDownTimer(
      90000L,
      1000L
    ) {
      override fun onTick(millisUntilFinished: Long) {
        // trigger tick update
        function(millisUntilFinished)
      }

      override fun onFinish() {}
    }.start()
  }
}
