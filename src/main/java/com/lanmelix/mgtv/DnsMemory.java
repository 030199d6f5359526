/*
 * Caches address lookups per lowercased host name. A cached answer is served for up to ten
 * minutes, and one up to six hours old is served when a new lookup throws. The caller passes the
 * current time and the lookup on each call. The map is the only shared state and is guarded by the
 * instance lock.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DnsMemory<A> {
    interface Lookup<A> {
        List<A> resolve(String host) throws Exception;
    }
    private static final class Entry<A> {
        final List<A> addresses;
        final long at;
        Entry(List<A> addresses, long at) {
            this.addresses = addresses;
            this.at = at;
        }
    }

    static final long FRESH_MS = 10 * 60 * 1000L;
    static final long STALE_MS = 6 * 60 * 60 * 1000L;
    static final int MAX_HOSTS = 32;

    private final Map<String, Entry<A>> known = new HashMap<>();

    synchronized void clear() { known.clear(); }

    List<A> resolve(String host, long now, Lookup<A> lookup) throws Exception {
        String key = host == null ? "" : host.toLowerCase(Locale.US);
        Entry<A> cached;
        synchronized (this) { cached = known.get(key); }
        if (cached != null && now - cached.at < FRESH_MS) return cached.addresses;
        try {
            // The lookup runs outside the lock, so two callers can look up the same host at once;
            // the later put wins. A null or empty result is returned but not stored.
            List<A> fresh = lookup.resolve(host);
            if (fresh != null && !fresh.isEmpty()) {
                synchronized (this) {
                    // A new host arriving when 32 hosts are already stored empties the whole map
                    // rather than evicting one entry; refreshing a host that is already stored
                    // never clears it.
                    if (known.size() >= MAX_HOSTS && !known.containsKey(key)) known.clear();
                    known.put(key, new Entry<>(Collections.unmodifiableList(new ArrayList<>(fresh)), now));
                }
            }
            return fresh;
        } catch (Exception failed) {
            // If the lookup fails, an answer younger than STALE_MS still counts. For example, one
            // stored 2 hours ago is returned, while one stored 7 hours ago lets the exception
            // through.
            if (cached != null && now - cached.at < STALE_MS) return cached.addresses;
            throw failed;
        }
    }
}
