/*
 * Turns spoken or typed text into a channel choice from a lineup. pick first tries an exact
 * channel-number match for one to five digits, otherwise it scores channels with
 * SmartChannelSearch and accepts only scores of at least 500. It returns the single top scorer, or
 * up to six channels tied at the top score for the user to choose from. rank lists the best
 * matches from a score of 100 upward. Both rely on scored, which keeps one channel per identity
 * name and sorts by score, then by lineup order.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RemoteChannelPick {
    /**
     * Null text fields become empty strings, though id is kept as given; order is the lineup
     * position used to break score ties.
     */
    static final class Channel {
        final String id;
        final String name;
        final String number;
        final String original;
        final String metadata;
        final int order;
        Channel(String id, String name, String number, String original, String metadata, int order) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.number = number == null ? "" : number;
            this.original = original == null ? "" : original;
            this.metadata = metadata == null ? "" : metadata;
            this.order = order;
        }
    }

    /**
     * chosen is null when nothing matched or several channels tied; choices is filled only for a
     * tie.
     */
    static final class Result {
        final Channel chosen;
        final List<Channel> choices;
        Result(Channel chosen, List<Channel> choices) { this.chosen = chosen; this.choices = choices; }
    }

    // Minimum score for a spoken pick; ranking lists anything from WEAKEST up.
    private static final int PICK = 500;
    private static final int WEAKEST = 100;

    private static final class Scored {
        final Channel channel; final int score;
        Scored(Channel channel, int score) { this.channel = channel; this.score = score; }
    }

    static List<Channel> rank(String spoken, List<Channel> lineup, int limit) {
        ArrayList<Channel> out = new ArrayList<>();
        for (Scored s : scored(spoken, lineup, WEAKEST)) {
            out.add(s.channel);
            if (out.size() >= limit) break;
        }
        return out;
    }

    static Result pick(String spoken, List<Channel> lineup) {
        String value = spoken == null ? "" : spoken.trim();
        if (value.matches("\\d{1,5}")) {
            // Number matching is exact string equality, so "7" does not match "007", and the first
            // such channel in lineup order wins.
            for (Channel c : lineup) if (c.number.equals(value)) return new Result(c, Collections.emptyList());
        }
        List<Scored> hits = scored(spoken, lineup, PICK);
        if (hits.isEmpty()) return new Result(null, Collections.emptyList());
        // Hits are sorted by descending score, so the loop collects the leading run of equal
        // scores and stops at the first lower one.
        int top = hits.get(0).score;
        ArrayList<Channel> tied = new ArrayList<>();
        for (Scored hit : hits) {
            if (hit.score != top) break;
            tied.add(hit.channel);
        }
        if (tied.size() == 1) return new Result(tied.get(0), Collections.emptyList());
        // At most six tied channels are offered, in lineup order.
        return new Result(null, tied.subList(0, Math.min(6, tied.size())));
    }

    private static List<Scored> scored(String spoken, List<Channel> lineup, int minimum) {
        ArrayList<Scored> hits = new ArrayList<>();
        if (spoken == null || SmartChannelSearch.normal(spoken).isEmpty()) return hits;
        SmartChannelSearch.Query query = new SmartChannelSearch.Query(spoken);
        HashSet<String> seen = new HashSet<>();
        Set<String> noTags = Collections.emptySet();
        for (Channel c : lineup) {
            // Channels with the same identity name, or the same id when the name gives none, count
            // once; a key is marked seen only when its channel qualifies, so the first qualifying
            // one in lineup order is kept.
            String key = SmartChannelSearch.identityName(c.name);
            if (key.isEmpty()) key = c.id;
            if (seen.contains(key)) continue;
            int relevance = SmartChannelSearch.score(query,
                new SmartChannelSearch.Prepared(c.name, c.original, c.metadata, noTags));
            if (relevance >= minimum) {
                seen.add(key);
                hits.add(new Scored(c, relevance));
            }
        }
        // Higher score first, then lower lineup order.
        Collections.sort(hits, (left, right) ->
            left.score != right.score ? right.score - left.score : left.channel.order - right.channel.order);
        return hits;
    }
}
