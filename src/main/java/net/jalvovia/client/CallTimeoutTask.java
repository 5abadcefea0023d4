package net.jalvovia.client;

import timeout.AsyncTimeout;

/**
 * Cancels the call when the timeout fires.
 */
public final class CallTimeoutTask extends AsyncTimeout {
  public final RealCall call;
  public CallTimeoutTask(RealCall call) {
    this.call = call;
  }

  /**
   * A timeout only cancels the call. No failure is reported from here.
   */
  @Override public final void timedOut() {
    this.call.cancel();
  }
}
