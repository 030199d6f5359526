package com.lanmelix.mgtv;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Which concurrent edit to a synced flag survives. Decisions are per id by
 * wall-clock stamp: the newest mark per key wins.
 */
final class SyncMerge {

  /** Absent locally → incoming wins, however stale the stamp; otherwise only a newer stamp wins. */
  static boolean incomingWins(long incoming, Long local) {
    // Ties keep the local value.
    return local == null || incoming > local;
  }

  /** Last observed membership of one synced id: when and whether present. */
  static final class Mark {
    final long time;
    final boolean present;

    Mark(long time, boolean present) {
      this.time = time;
      this.present = present;
    }

    @Override public boolean equals(Object o) {
      return o instanceof Mark
          && ((Mark) o).time == time
          && ((Mark) o).present == present;
    }

    @Override public int hashCode() {
      return (int) (time ^ (time >>> 32)) * 31 + (present ? 1 : 0);
    }

    @Override public String toString() {
      return time + (present ? "+" : "-");
    }
  }

  /** Timestamp sentinel older than any real change time. */
  static final long FRESH = 0L;

  private SyncMerge() {}

  static final long ESTABLISHED = 1L;

  /**
   * Reconciles an observed membership with the known marks, stamping
   * edges: newly present → [nowMillis]; newly absent → [nowMillis];
   * unchanged ids keep their mark. The FIRST observation (no known marks)
   * stamps everything present with [baselineMillis] instead.
   */
  static Map<String, Mark> observe(
      Map<String, Mark> known,
      Set<String> current,
      long nowMillis,
      long baselineMillis) {
    // Starting from known keeps ids missing from both sides, including absent marks, unchanged.
    LinkedHashMap<String, Mark> out = new LinkedHashMap<>(known);
    for (String id : current) {
      Mark prior = out.get(id);
      out.put(
          id,
          prior == null
              ? new Mark(known.isEmpty() ? baselineMillis : nowMillis, true)
              : (prior.present ? prior : new Mark(nowMillis, true)));
    }
    for (Map.Entry<String, Mark> entry : known.entrySet()) {
      // Only present-to-absent transitions are stamped; ids already absent keep their earlier
      // time.
      if (entry.getValue().present && !current.contains(entry.getKey())) {
        out.put(entry.getKey(), new Mark(nowMillis, false));
      }
    }
    return out;
  }

  /** Newest mark per id wins; ties keep [local]. */
  static Map<String, Mark> merge(
      Map<String, Mark> local, Map<String, Mark> incoming) {
    LinkedHashMap<String, Mark> out = new LinkedHashMap<>(local);
    for (Map.Entry<String, Mark> entry : incoming.entrySet()) {
      Mark mine = out.get(entry.getKey());
      // Strictly newer only: local {5, present} against incoming {5, absent} keeps local.
      if (mine == null || entry.getValue().time > mine.time) {
        out.put(entry.getKey(), entry.getValue());
      }
    }
    return out;
  }

  /** The ids whose mark is present, sorted. */
  static Set<String> present(Map<String, Mark> marks) {
    TreeSet<String> out = new TreeSet<>();
    for (Map.Entry<String, Mark> entry : marks.entrySet()) {
      if (entry.getValue().present) out.add(entry.getKey());
    }
    return out;
  }

  /**
   * Carries marks across the id remap ([oldToNew]). Unmapped "tuner:" ids
   * keep their own id; other unmapped ids are dropped. When several ids map
   * to one, the newest mark wins.
   */
  static Map<String, Mark> mapIds(
      Map<String, Mark> marks, Map<String, String> oldToNew) {
    HashMap<String, Mark> out = new HashMap<>();
    for (Map.Entry<String, Mark> entry : marks.entrySet()) {
      // Uses containsKey, so an id mapped explicitly to null is dropped, not treated as unmapped.
      String mapped = oldToNew.containsKey(entry.getKey())
          ? oldToNew.get(entry.getKey())
          : (entry.getKey().startsWith("tuner:") ? entry.getKey() : null);
      if (mapped == null) {
        continue;
      }
      Mark prior = out.get(mapped);
      // With equal times, the first mark iterated for that target is kept.
      if (prior == null || entry.getValue().time > prior.time) {
        out.put(mapped, entry.getValue());
      }
    }
    return out;
  }
}
