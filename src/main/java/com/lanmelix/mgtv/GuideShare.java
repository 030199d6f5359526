package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;

/**
 * Planning maths for letting overlapping guide items share one box. A title
 * must not be longer than its share, judged by the rendered width of the whole
 * title and, independently, by the widest single word.
 *
 * Callers measure with the font the cells use and pass the widths in.
 */
final class GuideShare {

    /**
     * One overlap item: the programme span, whether it is a real programme,
     * and its text measures.
     */
    static final class Item {
        final long from;
        final long to;
        final boolean programme;
        final float titleWidth;
        final float longestWord;

        Item(long from, long to, boolean programme, float titleWidth, float longestWord) {
            this.from = from;
            this.to = to;
            this.programme = programme;
            this.titleWidth = titleWidth;
            this.longestWord = longestWord;
        }
    }

    private GuideShare() {}

    /** A title must not be longer than the share it lands in, in width and wrap. */
    static boolean fits(float shareWidth, float horizontalPadding,
                        float titleWidth, float longestWord) {
        // Padding is taken off both sides. For example, a 200 px share with 10 px padding leaves
        // 180 px, so the longest word may be up to 180 and the whole title up to 324 (180 × 2 ×
        // 0.9).
        float available = shareWidth - horizontalPadding * 2f;
        return available > 0
                && longestWord <= available
                // crude wrap test: a two-line title is ~2x the live width
                && titleWidth <= available * 2f * 0.9f;
    }

    /**
     * Greedy plan over a pixels-per-millisecond scale: each fitting programme is
     * its own card; a run of overflowing programmes is chunked greedily, each
     * card adding items until every programme title fits its box. A last chunk
     * that still cannot hold its titles folds back into the previous card, and
     * any card left unable to hold its titles is merged into a neighbouring
     * programme card. Returns [from,to] index ranges, earliest first.
     */
    static List<int[]> plan(List<Item> items, float pxPerMs, float horizontalPadding) {
        // Parallel to greedy: greedy.get(c) always describes out.get(c), so every add or remove
        // touches both lists.
        List<int[]> out = new ArrayList<>();
        // true where a card's box cannot hold all of its titles
        List<Boolean> greedy = new ArrayList<>();
        int i = 0;
        while (i < items.size()) {
            Item first = items.get(i);
            // Non-programme items and programmes whose title fits their own span always become
            // single-item cards.
            if (!first.programme || fits(width(first, pxPerMs), horizontalPadding,
                    first.titleWidth, first.longestWord)) {
                out.add(new int[]{i, i});
                greedy.add(false);
                i++;
                continue;
            }
            // Extends j over the consecutive run of overflowing programmes, so the run is [i, j].
            // It stops at the first fitting or non-programme item.
            int j = i;
            while (j + 1 < items.size()) {
                Item next = items.get(j + 1);
                if (!next.programme || fits(width(next, pxPerMs), horizontalPadding,
                        next.titleWidth, next.longestWord)) break;
                j++;
            }
            // Greedy chunks: grow until everything in the card fits the box.
            int firstInRun = out.size();
            int[] card = {i, i};
            for (int k = i; k <= j; k++) {
                card[1] = k;
                // A card closes as soon as its titles fit, or at the end of the run even if they
                // still don't. Only a card closed that way is flagged in greedy.
                if (groupFits(items, card, pxPerMs, horizontalPadding) || k == j) {
                    out.add(card);
                    greedy.add(!groupFits(items, card, pxPerMs, horizontalPadding));
                    card = new int[]{k + 1, k + 1};
                }
            }
            // A tail chunk that cannot hold its titles folds back into the card before it.
            if (out.size() - firstInRun > 1 && greedy.get(greedy.size() - 1)) {
                int[] tail = out.remove(out.size() - 1);
                greedy.remove(greedy.size() - 1);
                out.get(out.size() - 1)[1] = tail[1];
                greedy.set(greedy.size() - 1,
                        !groupFits(items, out.get(out.size() - 1), pxPerMs, horizontalPadding));
            }
            i = j + 1;
        }
        // Second pass: each overflowing card merges backward into a fitting programme card if it
        // can, otherwise forward into a following programme card.
        for (int c = 0; c < out.size(); c++) {
            if (!greedy.get(c)) continue;
            int[] card = out.get(c);
            if (c > 0 && items.get(out.get(c - 1)[1]).programme && !greedy.get(c - 1)) {
                // an overflowing card folds back into the fitting programme card before it
                out.get(c - 1)[1] = card[1];
                out.remove(c);
                greedy.remove(c);
                // After the removal the next card has slid into slot c, and this keeps the loop
                // from skipping it.
                c--;
            } else if (c + 1 < out.size() && items.get(out.get(c + 1)[0]).programme) {
                card[1] = out.get(c + 1)[1];
                out.remove(c + 1);
                greedy.remove(c + 1);
                // The forward-merged card is rechecked, but c is not revisited, so a card that
                // still overflows stays as it is.
                greedy.set(c, !groupFits(items, card, pxPerMs, horizontalPadding));
            }
        }
        return out;
    }

    /** Does every programme title in [from,to] fit the card's shared box? */
    static boolean groupFits(List<Item> items, int[] card, float pxPerMs, float padding) {
        // The box runs from the first item's start to the last item's end, so gaps between items
        // widen it.
        float box = (items.get(card[1]).to - items.get(card[0]).from) * pxPerMs;
        for (int k = card[0]; k <= card[1]; k++) {
            Item it = items.get(k);
            if (it.programme && !fits(box, padding, it.titleWidth, it.longestWord)) return false;
        }
        return true;
    }

    /**
     * The item whose title stays on a card: the one airing at {@code now};
     * otherwise the longest, the earliest on a tie.
     */
    static int shown(List<Item> items, int[] card, long now) {
        int best = card[0];
        long longest = -1L;
        for (int k = card[0]; k <= card[1]; k++) {
            Item it = items.get(k);
            // The interval is half-open: an item ending exactly at now is not airing. The first
            // airing item wins at once.
            if (it.from <= now && now < it.to) return k;
            long span = it.to - it.from;
            // Strict > keeps the earliest item on a tie. Starting longest at -1 lets a zero-length
            // span still be chosen.
            if (span > longest) {
                longest = span;
                best = k;
            }
        }
        return best;
    }

    private static float width(Item it, float pxPerMs) {
        return (it.to - it.from) * pxPerMs;
    }
}
