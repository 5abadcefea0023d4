/*
 * Background task that fetches an exchange's first result and passes it on through the throttler's
 * result queue. An error thrown while fetching becomes a failed result. Results of exchanges that
 * are no longer listed as active are dropped.
 */
package net.jalvovia.client;

import app.task.Throttler;

import tasks.NamedRunnable;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Takes the first result of an exchange and queues it while the exchange is still tracked.
 */
public final class ResultTask extends NamedRunnable {
  public final ExchangeState exchange;
  public final Throttler queue;

  public ResultTask(String name, ExchangeState exchange,
      Throttler queue) {
    super(name, true);
    this.exchange = exchange;
    this.queue = queue;
  }

  @Override public final long execute() {
    try {
      ExchangeState actualExchange = exchange;
      ExchangeResult result;
      try {
        result = actualExchange.getFirstResult();
      } catch (Throwable thrown) {
        result = new ExchangeResult(actualExchange, null, thrown, 2);
      }

      // The put waits for space if the deque has a capacity limit, so this task can block here.
      if (((CopyOnWriteArrayList) queue.activeExchanges).contains(actualExchange)) {
        ((LinkedBlockingDeque) queue.results).put(result);
      }

      return -1L;
    } catch (Throwable thrown) {
      // Errors from the put, such as an interrupt, leave this method without being declared.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type parameter lets the compiler accept throwing any throwable. The return
    // type only lets callers write throw in front of the call.
    throw (T) thrown;
  }
}
