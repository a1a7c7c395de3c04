package com.privetro.lag.profiler;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.plugin.RegisteredListener;

/**
 * Stands in for one registered listener while a profile runs, timing each call it passes on.
 *
 * <p>It is registered under the delegate's listener, priority, plugin and ignoreCancelled, so the
 * handler order stays and {@code HandlerList.unregisterAll(listener)} still removes it.
 */
final class ProfiledListener extends RegisteredListener {

    private final RegisteredListener delegate;
    private final EventProfiler profiler;

    ProfiledListener(RegisteredListener delegate, EventProfiler profiler) {
        super(delegate.getListener(), null, delegate.getPriority(), delegate.getPlugin(),
                delegate.isIgnoringCancelled());
        this.delegate = delegate;
        this.profiler = profiler;
    }

    RegisteredListener delegate() {
        return delegate;
    }

    @Override
    public void callEvent(Event event) throws EventException {
        long start = System.nanoTime();
        try {
            delegate.callEvent(event);
        } finally {
            profiler.record(delegate.getPlugin().getName(), event.getEventName(), System.nanoTime() - start);
        }
    }
}
