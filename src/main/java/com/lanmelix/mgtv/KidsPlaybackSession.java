/*
 * Holds at most two Kids allocations for one viewer and boot, each with per-content approvals,
 * plus a queue of at most eight view finishes. accept adds or merges allocations and records an
 * approval. sample takes time metered by KidsPlaybackMeter and spends it on usable allocations,
 * earliest deadline first. finishSelectedView closes sessions and queues their finish until
 * finished removes it, and settled drops an allocation. Every state change increments revision, so
 * comparing revision values shows when snapshot() and pendingViews() have changed.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ledger of up to two Kids allocations, their content approvals and pending view finishes. */
final class KidsPlaybackSession {
    /**
     * approvals maps a content key to its session id. The id is "" when there is none and gets a
     * "closed:" prefix once the view is finished. groups maps a content key to the key under which
     * its finish is queued.
     */
    static final class Entry {
        KidsOfflineAllowance.Allocation allocation;
        final LinkedHashMap<String, String> approvals = new LinkedHashMap<>();
        final LinkedHashMap<String, String> groups = new LinkedHashMap<>();

        Entry(KidsOfflineAllowance.Allocation allocation) { this.allocation = allocation; }
        String groupFor(String contentKey) {
            String group = groups.get(contentKey); return group == null ? contentKey : group;
        }
        Entry copy() {
            // The maps are copied but the Allocation is shared; its fields are final.
            Entry entry = new Entry(allocation);
            entry.approvals.putAll(approvals); entry.groups.putAll(groups); return entry;
        }
    }

    final String household, profile, device, boot;
    private String content = "";
    private final ArrayList<Entry> entries = new ArrayList<>();
    private final LinkedHashMap<String, String> pendingViews = new LinkedHashMap<>();
    private final KidsPlaybackMeter meter = new KidsPlaybackMeter();
    private long revision;

    KidsPlaybackSession(String household, String profile, String device, String boot,
                        List<Entry> restored, Map<String, String> pending) {
        this.household = household; this.profile = profile; this.device = device; this.boot = boot;
        // These limits match the caps that accept and queueFinish enforce.
        if (restored.size() > 2 || pending.size() > 8) throw new IllegalArgumentException("Too many Kids allocations");
        for (Entry entry : restored) { identity(entry.allocation); entries.add(entry.copy()); }
        pendingViews.putAll(pending);
    }

    KidsPlaybackSession(String household, String profile, String device, String boot, List<Entry> restored) {
        this(household, profile, device, boot, restored, Collections.<String, String>emptyMap());
    }

    private void identity(KidsOfflineAllowance.Allocation allocation) {
        if (!household.equals(allocation.household) || !profile.equals(allocation.profile)
                || !device.equals(allocation.device)) throw new IllegalArgumentException("Kids allocation identity mismatch");
    }

    void select(String key) {
        // Switching content drops the meter baseline, so time from the previous title is never
        // counted toward the new one.
        if (!content.equals(key)) { content = key; meter.resetObservation(); }
    }

    String content() { return content; }

    void accept(KidsOfflineAllowance.Allocation incoming, String contentKey, String sessionId) {
        accept(incoming, contentKey, sessionId, contentKey);
    }

    void accept(KidsOfflineAllowance.Allocation incoming, String contentKey,
                String sessionId, String groupKey) {
        identity(incoming); Entry target = find(incoming.id);
        if (target == null) {
            // A third allocation is refused until settled removes one.
            if (entries.size() >= 2) throw new IllegalStateException("Settle the previous Kids allocation first");
            target = new Entry(incoming); entries.add(target);
        } else if (target.allocation.boot.equals(incoming.boot)) {
            KidsOfflineAllowance.Allocation old = target.allocation;
            if (incoming.grantedMs != old.grantedMs) throw new IllegalArgumentException("Changed Kids allocation size");
            target.allocation = new KidsOfflineAllowance.Allocation(old.id, old.household, old.profile, old.device,
                    old.boot, old.grantedMs, Math.max(old.usedMs, incoming.usedMs), old.receivedElapsedMs,
                    Math.min(old.deadlineElapsedMs, incoming.deadlineElapsedMs));
        } else target.allocation = incoming;
        // Re-approving a key already present does not count toward the cap of 32, and the put
        // overwrites any "closed:" marker with the new session.
        if (!target.approvals.containsKey(contentKey) && target.approvals.size() >= 32)
            throw new IllegalStateException("Too many content permissions in one allocation");
        target.approvals.put(contentKey, sessionId == null ? "" : sessionId);
        target.groups.put(contentKey, groupKey); revision++;
    }

    Entry find(String id) {
        for (Entry entry : entries) if (entry.allocation.id.equals(id)) return entry; return null;
    }

    Entry usable(long elapsed) { return usable(content, elapsed); }

    /**
     * Skips closed approvals and picks, among allocations that check allows, the one whose
     * deadline comes first, so time that will expire soonest is spent first.
     */
    private Entry usable(String contentKey, long elapsed) {
        Entry best = null;
        for (Entry entry : entries) {
            if (!entry.approvals.containsKey(contentKey)
                    || entry.approvals.get(contentKey).startsWith("closed:")) continue;
            KidsOfflineAllowance.Decision decision = KidsOfflineAllowance.check(entry.allocation,
                    true, household, profile, device, boot, elapsed);
            if (decision.allowed() && (best == null
                    || entry.allocation.deadlineElapsedMs < best.allocation.deadlineElapsedMs)) best = entry;
        }
        return best;
    }

    boolean finishSelectedView() {
        boolean changed = false;
        for (Entry entry : entries) {
            String session = entry.approvals.get(content);
            if (session == null || session.isEmpty()) continue;
            // A session that is already closed is queued again with the prefix stripped, so
            // repeated calls resend the finish under the group key.
            queueFinish(entry.groupFor(content),
                    session.startsWith("closed:") ? session.substring(7) : session);
            if (!session.startsWith("closed:")) entry.approvals.put(content, "closed:" + session);
            changed = true;
        }
        if (changed) revision++;
        return changed;
    }

    void queueFinish(String contentKey, String sessionId) {
        if (contentKey == null || sessionId == null || sessionId.isEmpty()) return;
        // Replacing an existing key is always allowed; only a ninth distinct key is refused.
        if (!pendingViews.containsKey(contentKey) && pendingViews.size() >= 8)
            throw new IllegalStateException("Finish previous Kids views before continuing");
        pendingViews.put(contentKey, sessionId.startsWith("closed:") ? sessionId.substring(7) : sessionId);
        revision++;
    }

    Map<String, String> pendingViews() { return new LinkedHashMap<>(pendingViews); }

    void finished(String contentKey, String sessionId) {
        // The entry is removed only if the session matches, so a late acknowledgement for an older
        // session leaves a newer queued one in place.
        if (sessionId.equals(pendingViews.get(contentKey))) { pendingViews.remove(contentKey); revision++; }
    }

    boolean pendingViewFinish() {
        if (!pendingViews.isEmpty()) return true;
        // Closed markers left in approvals also count as pending, until revoke, settled or a fresh
        // approval replaces them.
        for (Entry entry : entries)
            for (String session : entry.approvals.values()) if (session.startsWith("closed:")) return true;
        return false;
    }

    boolean allowed(long elapsed) { return usable(elapsed) != null; }
    boolean allowedFor(String contentKey, long elapsed) { return usable(contentKey, elapsed) != null; }
    Entry usableFor(String contentKey, long elapsed) { return usable(contentKey, elapsed); }

    void revoke(String contentKey) {
        for (Entry entry : entries) entry.approvals.remove(contentKey); revision++;
    }

    long sample(KidsPlaybackMeter.Sample sample) {
        long counted = meter.sample(sample), remaining = counted;
        // The cursor starts where the counted span began, so each slice is checked against the
        // window that held when it was watched. For example, 1000 ms counted at elapsed 10000
        // starts the cursor at 9000. If the first allocation has 400 ms unspent, it takes 400 and
        // the next allocation covers the remaining 600 from 9400. The method returns only the time
        // actually charged.
        long cursor = sample.elapsedMs - counted;
        while (remaining > 0) {
            Entry entry = usable(cursor); if (entry == null) break;
            KidsOfflineAllowance.Allocation a = entry.allocation;
            long delta = Math.min(remaining, Math.min(a.grantedMs - a.usedMs, a.deadlineElapsedMs - cursor));
            if (delta <= 0) break;
            entry.allocation = a.withUsage(a.usedMs + delta);
            remaining -= delta; cursor += delta; revision++;
        }
        return counted - remaining;
    }

    void settled(String allocationId) {
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            // Only the first entry with that id is removed.
            if (it.next().allocation.id.equals(allocationId)) { it.remove(); revision++; return; }
        }
    }

    List<Entry> snapshot() {
        ArrayList<Entry> copy = new ArrayList<>(); for (Entry e : entries) copy.add(e.copy()); return copy;
    }
    long revision() { return revision; }
    long unobservedMs() { return meter.unobservedMs(); }
}
