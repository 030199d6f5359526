package com.lanmelix.mgtv;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Work queue for executors that hands out the newest task first. It never refuses a task: over
 * capacity it drops the oldest waiting one and passes it to onDropped (when given), so what the
 * user asked for last runs first and stale asks fall away.
 */
final class NewestFirstQueue extends LinkedBlockingDeque<Runnable> {
    private final int capacity;
    private final Consumer<Runnable> onDropped;
    private final Object lock = new Object();

    NewestFirstQueue(int capacity, Consumer<Runnable> onDropped) {
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
        this.onDropped = onDropped;
    }

    /** The executor's way in. Always true. */
    @Override public boolean offer(Runnable task) {
        Runnable dropped = null;
        synchronized (lock) {
            offerFirst(task);
            if (size() > capacity) dropped = pollLast();
        }
        // Called outside the lock, so the callback may post or queue work of its own.
        if (dropped != null && onDropped != null) onDropped.accept(dropped);
        return true;
    }

    @Override public boolean add(Runnable task) {
        return offer(task);
    }

    @Override public void put(Runnable task) {
        offer(task);
    }

    @Override public boolean offer(Runnable task, long timeout, TimeUnit unit) {
        return offer(task);
    }
}
