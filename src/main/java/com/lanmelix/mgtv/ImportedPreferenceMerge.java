/*
 * Splits each collection by the import: prefix. Non-imported ids come only from managed and
 * imported ids only from current, for sets, ordered lists and maps.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Merges preference updates while keeping the current entries for imported ids. */
final class ImportedPreferenceMerge {
    static boolean imported(String mediaId) {
        return mediaId != null && mediaId.startsWith("import:");
    }

    static boolean hasImported(Collection<String> mediaIds) {
        for (String id : mediaIds) if (imported(id)) return true;
        return false;
    }

    static Set<String> set(Set<String> managed, Set<String> current) {
        Set<String> merged = new HashSet<>();
        for (String id : managed) if (!imported(id)) merged.add(id);
        for (String id : current) if (imported(id)) merged.add(id);
        return merged;
    }

    /**
     * Each imported id is inserted at its index in current, capped at the list end, so it stays
     * near its old position. For example, managed [a, b] with current [import:x, a, import:y]
     * gives [import:x, a, import:y, b].
     */
    static List<String> order(List<String> managed, List<String> current) {
        List<String> merged = new ArrayList<>();
        for (String id : managed) if (!imported(id)) merged.add(id);
        for (int i = 0; i < current.size(); i++) {
            String id = current.get(i);
            if (imported(id) && !merged.contains(id))
                merged.add(Math.min(i, merged.size()), id);
        }
        return merged;
    }

    /**
     * Managed entries come first in their iteration order, and imported ones follow in current's
     * order.
     */
    static <T> Map<String, T> map(Map<String, T> managed, Map<String, T> current) {
        Map<String, T> merged = new LinkedHashMap<>();
        for (Map.Entry<String, T> item : managed.entrySet())
            if (!imported(item.getKey())) merged.put(item.getKey(), item.getValue());
        for (Map.Entry<String, T> item : current.entrySet())
            if (imported(item.getKey())) merged.put(item.getKey(), item.getValue());
        return merged;
    }
}
