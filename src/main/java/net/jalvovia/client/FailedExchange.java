/*
 * Exchange state for an attempt that has already failed. It holds a single result built from the
 * failure, and that result is both its first and its last result. It never reports cancelled, and
 * calls for the response, a retry or a cancel throw IllegalStateException.
 */
package net.jalvovia.client;

public final class FailedExchange implements ExchangeState {
  public final ExchangeResult failedResult;

  public FailedExchange(Throwable failure) {
    this.failedResult = new ExchangeResult(this, null, failure, 2);
  }

  @Override public Request getResponse() {
    throw new IllegalStateException("unexpected call");
  }

  @Override public ExchangeState retry() {
    throw new IllegalStateException("unexpected retry");
  }

  @Override public void cancel() {
    throw new IllegalStateException("unexpected cancel");
  }

  @Override public ExchangeResult getFirstResult() {
    return failedResult;
  }

  @Override public ExchangeResult getLastResult() {
    return failedResult;
  }

  @Override public boolean isCanceled() {
    return false;
  }
}
