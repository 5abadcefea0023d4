/*
 * Weak reference to a call that also keeps a stack-trace object. The trace stays reachable through
 * this reference after the call itself is collected.
 */
package net.jalvovia.client;

import java.lang.ref.WeakReference;

public final class CallReference extends WeakReference<RealCall> {

  public final Object callStackTrace;

  public CallReference(RealCall referent, Object callStackTrace) {
    super(referent);
    this.callStackTrace = callStackTrace;
  }

}
