/*
 * Checks NewestFirstQueue, a bounded queue that hands back the newest item first and passes the
 * oldest to an optional callback when full.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NewestFirstQueueTest {
    @Test public void newestFirstAndOldestDropped() throws Exception {
        List<Runnable> dropped = new ArrayList<>();
        NewestFirstQueue queue = new NewestFirstQueue(2, dropped::add);
        Runnable a = () -> { }, b = () -> { }, c = () -> { };
        queue.offer(a);
        queue.offer(b);
        // The third offer overflows capacity 2, so a, the oldest, goes to the callback.
        queue.offer(c);
        assertEquals(List.of(a), dropped);
        assertSame(c, queue.take());
        assertSame(b, queue.take());
        assertEquals(0, queue.size());

        // With a null callback the overflow is dropped silently, and poll returns the newest item,
        // b.
        NewestFirstQueue quiet = new NewestFirstQueue(1, null);
        quiet.offer(a);
        quiet.offer(b);
        assertSame(b, quiet.poll());
        assertEquals(0, quiet.size());
    }
}
