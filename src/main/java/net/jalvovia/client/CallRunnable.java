/*
 * Runnable that executes one asynchronous call on a worker thread and hands the outcome to a
 * callback. It renames the thread after the redacted request URL and runs the interceptor chain
 * under the call's timeout. It always reports completion to the dispatcher.
 */
package net.jalvovia.client;

import dispatch.CallDispatcher;

import http.HttpCallback;
import http.HttpResponse;
import http.HttpUrl;

import platform.ConnectionLogger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class CallRunnable implements Runnable {
  public final HttpCallback responseCallback;
  public final RealCall client;
  public volatile AtomicInteger callsPerHost;

  public CallRunnable(RealCall request, HttpCallback context) {
    this.client = request;
    this.responseCallback = context;
    this.callsPerHost = new AtomicInteger(0);
  }

  @Override public void run() {
    String name = "OkHttp " + ((HttpUrl) client.originalRequest.url).redact();
    String oldName = Thread.currentThread().getName();
    Thread.currentThread().setName(name);

    try {
      client.timeout.enter();
      // The flag tells errors apart. Once a response exists, an exception comes from the callback
      // and is only logged. Before that point, the callback gets onFailure.
      boolean success = false;
      try {
        HttpResponse response = client.getResponseWithInterceptorChain();
        success = true;
        responseCallback.onResponse(client, response);
      } catch (IOException exception) {
        if (success) {
          ConnectionLogger.INSTANCE.log(4, "Callback failure for " + RealCall.toLoggableString(client), exception);
        } else {
          this.responseCallback.onFailure(client, exception);
        }
      } catch (Throwable t) {
        // Unexpected errors cancel the call. The callback hears of the error only if no response
        // was delivered, and then as an IOException with the original cause.
        client.cancel();
        if (!success) {
          IOException canceledException = new IOException("canceled due to " + t);
          canceledException.initCause(t);
          this.responseCallback.onFailure(client, canceledException);
        }
        if (!(t instanceof InterruptedException)) {
          throw t;
        }
        // An interrupt is not rethrown; the thread's interrupt flag is restored instead.
        Thread.currentThread().interrupt();
      } finally {
        // Runs on every path so the dispatcher can release this call.
        CallDispatcher.finished$default(client.client.dispatcher, null, null, this, 3);
      }
    } finally {
      // The old thread name is restored even if the dispatcher step throws.
      Thread.currentThread().setName(oldName);
    }
  }
}
