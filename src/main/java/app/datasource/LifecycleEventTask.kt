/*
 * Runnable that either sets a subscriber's flag on a host's subscriptions (mode 0) or forwards a
 * lifecycle event to a LifecycleRegistry (mode 1).
 */
package app.datasource

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry

class LifecycleEventTask private constructor(
    private val mode: Int,
    private val source: Any,
    private val target: Any,
    private var dispatched: Boolean,
) : Runnable {

    /**
     * The arguments are swapped here, so source holds the Subscriber and target holds the
     * SubscriptionHost.
     */
    constructor(source: SubscriptionHost, target: Subscriber, value: Boolean) : this(0, target, source, value)
    constructor(source: LifecycleRegistry, target: Lifecycle.Event) : this(1, source, target, false)

    override fun run() {
        if (mode == 0) {
            (target as SubscriptionHost).subscriptions.setSubscribed(source as Subscriber, dispatched)
        } else if (!dispatched) {
            (source as LifecycleRegistry).handleLifecycleEvent(target as Lifecycle.Event)
            // The flag makes a mode-1 task deliver its event at most once, however often it runs.
            dispatched = true
        }
    }
}
