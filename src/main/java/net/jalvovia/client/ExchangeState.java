/*
 * State of an exchange attempt: response, retry, cancel and result access.
 */
package net.jalvovia.client;

public interface ExchangeState {
  Request getResponse();

  ExchangeState retry();

  void cancel();

  ExchangeResult getFirstResult();

  ExchangeResult getLastResult();

  boolean isCanceled();
}
