/*
 * Decides which station, if any, a guide channel maps to, and returns one verified answer rather
 * than a guess. An Index built from the stations files each one under its canonical IDs,
 * normalized name forms, meaningful tokens and call sign. match() tries the primary ID, then the
 * retained IDs, then a regional path for bare local network names in a known market, then exact
 * names (with sameNetworkChoice breaking ties among rows of one network), and finally the call
 * sign. Every step filters through compatibilityRejection, which rejects scope, metadata, network,
 * movie-family, call sign, subchannel and station-number conflicts. Catalog keeps one Index for
 * repeated matching, explanation and scored search, while the static identity cache is shared by
 * all callers and guarded by synchronizing on it.
 */
package com.lanmelix.mgtv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Matches guide channels to stations using IDs, network families and local broadcast call signs. */
public final class GuideMatcher {
    /**
     * These patterns are compiled once and shared by every thread. QUALITY_SUFFIX needs a
     * separator or string edge on both sides of the quality token, so a token glued inside a word
     * survives cleaning. CALLSIGN accepts W or K plus two or three letters, with an optional
     * broadcast suffix.
     */
    private static final Pattern MOVIE_NETWORK = Pattern.compile(".*\\b(lmn|llm)\\b.*"),
        CAMEL_CASE = Pattern.compile("([a-z])([A-Z])"),
        QUALITY_SUFFIX = Pattern.compile("(?i)(^|\\s|[|:/\\-])(UHD|FHD|HD|SD|4K|2160p|1080p|720p)(?=\\s|$|[|:/\\-])"),
        FEED_SUFFIX = Pattern.compile("(?i)(\\s*[|:/\\-]\\s*|\\s+)(East|West|Eastern|Western|Feed)\\s*$"),
        RATING_STARS = Pattern.compile("[★☆*◌○◦◯●]+\\s*$"),
        WHITESPACE = Pattern.compile("\\s+"), NAME_PUNCTUATION = Pattern.compile("[^\\p{L}\\p{M}\\p{N}+]+"),
        MOVIE_ALIASES = Pattern.compile("lmn|llm|lifetime movie network"),
        GOLF_ALIASES = Pattern.compile("nbc golf|nbc golf channel|golf nbc|golf channel nbc|golf channel|golfchannel"),
        NAT_GEO_ALIASES = Pattern.compile("nat geo|natgeo|"
            + "national geographic|national geographic channel"),
        NAT_GEO_WILD_ALIASES = Pattern.compile("nat geo wild|natgeowild|"
            + "national geographic wild"),
        DISCOVERY_ID_ALIASES = Pattern.compile("id|investigation discovery|discovery id"),
        GENERIC_NAME_WORDS = Pattern.compile("\\b(channel|tv|live)\\b"),
        CALLSIGN = Pattern.compile("\\b([WK][A-Z]{2,3})(?:-TV|-DT|-LD|-CD)?\\b", Pattern.CASE_INSENSITIVE),
        // Broadcast "major.minor" sub-channel pair (e.g. 30.2). The lookarounds reject digits that
        // are part of a longer alphanumeric token.
        SUBCHANNEL = Pattern.compile(
            "(?<![A-Za-z0-9])([1-9][0-9]?)[.-](0?[1-9]|[1-9][0-9])(?=$|[^A-Za-z0-9])"),
        UHD_TIER = Pattern.compile("(?i).*\\b(UHD|4K|2160p)\\b.*"),
        HD_TIER = Pattern.compile("(?i).*(\\b(FHD|HD|1080[pi]?|720p)\\b|[a-z]HD(\\.|\\b)).*");
    // Removes a quality token from an ID so quality variants of one station share a key.
    private static final Pattern ID_QUALITY = Pattern.compile(
        "(?i)[\\s._-]?(UHD|FHD|HD|SD|4K|2160p|1080p|720p)(?=$|[^a-z])");
    // Bounded LRU cache of identity() results; the same names and call signs repeat heavily
    // while indexing large catalogs.
    private static final Map<String, String> IDENTITIES =
        new LinkedHashMap<String, String>(4096, 0.75f, true) {
            @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, String> eldest) {
                // The map was created in access order (third constructor argument true), so once
                // an insertion pushes the size past 100,000 the least recently used entry is
                // removed.
                return size() > 100_000;
            }
        };
    /**
     * This array is parallel to ATLANTA_PATTERNS and to the arrays in numberForCallsign: index i
     * of each describes the same station, so all of them must be reordered together.
     */
    private static final String[] ATLANTA_CALLSIGNS = {
        "WSB", "WAGA", "WGTV", "WXIA", "WPXA", "WPCH", "WABE", "WUVG",
        "WATL", "WANF", "WKTB", "WUPA"
    };
    /**
     * Each entry accepts the call sign with an optional suffix or a spelled-out brand form with
     * its number and city. One entry may accept a second call sign, but the result is still the
     * call sign listed at its index.
     */
    private static final Pattern[] ATLANTA_PATTERNS = {
        Pattern.compile("(?i).*(\\bWSB(-TV|-DT)?\\b|\\bABC\\s*2\\s*ATLANTA\\b).*"),
        Pattern.compile("(?i).*(\\bWAGA(-TV|-DT)?\\b|\\bFOX\\s*5\\s*ATLANTA\\b).*"),
        Pattern.compile("(?i).*\\bWGTV(-TV|-DT)?\\b.*"),
        Pattern.compile("(?i).*(\\bWXIA(-TV|-DT)?\\b|\\b11\\s*ALIVE\\b|\\bNBC\\s*11\\s*ATLANTA\\b).*"),
        Pattern.compile("(?i).*(\\bWPXA(-TV|-DT)?\\b|\\bION\\s*14\\s*ATLANTA\\b).*"),
        Pattern.compile("(?i).*(\\bWPCH(-TV|-DT)?\\b|\\bPEACHTREE\\s*TV\\b|\\bCW\\s*17\\s*ATLANTA\\b).*"),
        Pattern.compile("(?i).*(\\b(WABE|WPBA)(-TV|-DT)?\\b|\\bPBS\\s*30\\s*ATLANTA\\b|\\bPBS\\s*ATL(?:ANTA)?\\s*\\(?PBA\\)?).*"),
        Pattern.compile("(?i).*(\\bWUVG(-TV|-DT)?\\b|\\bUNIVISION(\\s*34)?\\s*ATLANTA\\b).*"),
        Pattern.compile("(?i).*(\\bWATL(-TV|-DT)?\\b|\\bMYNETWORKTV\\s*36\\s*ATLANTA\\b).*"),
        Pattern.compile("(?i).*(\\bWANF(-TV|-DT)?\\b|\\bATLANTA\\s*NEWS\\s*FIRST\\b|\\bANF\\s*46\\b).*"),
        Pattern.compile("(?i).*(\\bWKTB(-CD|-DT)?\\b|\\bTELEMUNDO(\\s*47)?\\s*ATLANTA\\b).*"),
        Pattern.compile("(?i).*(\\bWUPA(-TV|-DT)?\\b|\\bCBS(\\s*NEWS)?(\\s*69)?\\s*ATLANTA\\b).*")
    };
    /**
     * These are find() variants of ATLANTA_PATTERNS without the whole-string wrapper; they are
     * filled once in the static block below.
     */
    private static final Pattern[] ATLANTA_FIND = new Pattern[ATLANTA_PATTERNS.length];
    static { for (int i = 0; i < ATLANTA_PATTERNS.length; ++i) {
        String p = ATLANTA_PATTERNS[i].pattern();
        // Cutting off the six-character prefix "(?i).*" and the two-character suffix ".*" leaves
        // the core, which is recompiled case-insensitively. Every ATLANTA_PATTERNS entry must keep
        // exactly that wrapper, or the substring cuts the wrong characters.
        ATLANTA_FIND[i] = Pattern.compile("(?i)" + p.substring("(?i).*".length(),
            p.length() - ".*".length()));
    } }
    /**
     * ID_SCHEME is only used on the non-ASCII path of canonicalId. ID_NOT_WORD strips everything
     * except letters, marks and digits.
     */
    private static final Pattern ID_SCHEME = Pattern.compile("^https?://"),
        ID_NOT_WORD = Pattern.compile("[^\\p{L}\\p{M}\\p{N}]");
    /**
     * All members are static, so no instances are created.
     */
    private GuideMatcher() {}

    /** The single explicit "major.minor" pair in the value, "" when none, or "!conflict" when pairs disagree. */
    private static String explicitSubchannel(String value) {
        // Scans every pair in the text, not just the first, so a second contradicting pair can be
        // detected.
        Matcher match = SUBCHANNEL.matcher(value);
        String result = "";
        while (match.find()) {
            int major = Integer.parseInt(match.group(1));
            // Over-the-air majors never exceed 69.
            if (major > 69) continue;
            // Parsing both parts drops leading zeros, so "30.02" and "30-2" both become "30.2" and
            // agree. A text holding both 5.1 and 5.2 returns "!conflict".
            String pair = major + "." + Integer.parseInt(match.group(2));
            if (!result.isEmpty() && !result.equals(pair)) return "!conflict";
            result = pair;
        }
        return result;
    }

    /**
     * Builds a fresh Index from the stations on every call. Keys that already have a mapping are
     * skipped before any matching work, and a null match leaves the key unmapped.
     */
    public static void mapUnmapped(Map<String, Channel> channels, Collection<? extends Station> stations,
                                   Map<String, String> mappings) {
        Index index = new Index(stations);
        for (Map.Entry<String, Channel> entry : channels.entrySet()) {
            if (mappings.containsKey(entry.getKey())) continue;
            String id = match(entry.getValue(), index);
            // Never overwrite an existing mapping; for a ConcurrentMap the first writer wins.
            if (id != null) {
                // The presence check is repeated after matching because another writer may have
                // added the key while match() ran.
                if (mappings instanceof ConcurrentMap)
                    ((ConcurrentMap<String, String>) mappings).putIfAbsent(entry.getKey(), id);
                else if (!mappings.containsKey(entry.getKey())) mappings.put(entry.getKey(), id);
            }
        }
    }
    /** One-off matching that builds a fresh Index; repeated matching should reuse a Catalog.
     * @return exactly one verified match, or null rather than a guessed alternative. */
    public static String match(Channel channel, Collection<? extends Station> stations) {
        return match(channel, new Index(stations));
    }

    /** Return null unless exactly one compatible station is present. */
    private static Station uniqueCompatible(Channel channel, Collection<Station> stations) {
        Station selected = null;
        // Iterating a LinkedHashSet removes duplicates, so a station listed twice in one bucket is
        // not mistaken for two compatible stations, while the first-seen order is kept.
        for (Station station : new LinkedHashSet<>(stations)) {
            if (!compatible(channel, station)) continue;
            // A second compatible station makes the answer ambiguous, so the method returns null
            // at once instead of choosing.
            if (selected != null) return null;
            selected = station;
        }
        return selected;
    }

    private static Set<Station> candidates(Channel channel, Index index) {
        // Index.add never stores an empty key, so a channel with no usable ID simply gets no ID
        // candidates here.
        Set<Station> result = new LinkedHashSet<>(index.get(index.ids, canonicalId(channel.primaryId)));
        for (String retainedId : channel.retainedIds)
            result.addAll(index.get(index.ids, canonicalId(retainedId)));
        String name = normalizeName(channel.name);
        result.addAll(index.get(index.names, name));
        // Preserve exact acronyms such as LMN and NFL alongside spaced names.
        result.addAll(index.get(index.names, name.replace(" ", "")));
        // identity() may give "" for a name with no call sign; that key is never indexed, so this
        // adds nothing.
        result.addAll(index.get(index.calls, identity(channel.name)));
        // Token buckets widen the pool with stations sharing only one word. match() then keeps
        // only exact name forms, while search() and decision() see the whole pool.
        for (String token : meaningfulTokens(name)) result.addAll(index.get(index.tokens, token));
        return result; // Fuzzy-only candidates are deliberately not matches.
    }

    /**
     * Each stage returns as soon as it yields a station, so later and weaker evidence is only
     * consulted when the stronger evidence finds no single compatible station.
     */
    private static String match(Channel channel, Index index) {
        // IDs are authoritative; display names are intentionally secondary.
        Station idMatch = uniqueCompatible(channel,
            index.get(index.ids, canonicalId(channel.primaryId)));
        if (idMatch != null) return idMatch.id;
        // Retained IDs must resolve to exactly one compatible station.
        Set<Station> retained = new LinkedHashSet<>();
        for (String retainedId : channel.retainedIds)
            retained.addAll(index.get(index.ids, canonicalId(retainedId)));
        Station retainedMatch = uniqueCompatible(channel, retained);
        // A retained ID bucket may hold several stations; two compatible ones make this stage
        // yield nothing, and matching moves on to names.
        if (retainedMatch != null) return retainedMatch.id;
        // A generic local network name in a known market resolves only through that market's stations.
        if (!channel.market.isEmpty() && !channel.market.equals("auto") && isGenericLocal(channel.name))
            return regionalMatch(channel, index);
        // Exact normalized names; several compatible rows fall back to one representative.
        Set<Station> nameMatches = new LinkedHashSet<>();
        // Only channels outside the regional path get here. A generic local name in a known market
        // returns regionalMatch's answer, null included, without trying names or call signs.
        String name = normalizeName(channel.name);
        for (Station station : candidates(channel, index)) {
            for (String form : forms(station)) {
                // Comparing with all spaces removed as well lets "sample news" match a form
                // "samplenews". The break stops once one form of a station has matched.
                if (form.equals(name) || form.replace(" ", "").equals(name.replace(" ", ""))) {
                    nameMatches.add(station);
                    break;
                }
            }
        }
        Station match = uniqueCompatible(channel, nameMatches);
        // When zero or several compatible stations matched by name, sameNetworkChoice may still
        // pick one representative, but only if every row shares a quality-free ID.
        if (match == null) match = sameNetworkChoice(channel, nameMatches);
        if (match != null) return match.id;
        // Call signs are used only when no ID or name evidence matched.
        Station call = uniqueCompatible(channel, index.get(index.calls, identity(channel.name)));
        // A call sign bucket holding two compatible stations still gives null.
        return call == null ? null : call.id;
    }

    // Quality tier of a name or station text: "uhd", "hd" or "".
    private static String qualityTier(String value) {
        if (value == null) return "";
        if (UHD_TIER.matcher(value).matches()) return "uhd";
        return HD_TIER.matcher(value).matches() ? "hd" : "";
    }

    private static String qualityFreeId(Station station) {
        // Removes a quality token and one optional separator before it, so "FooHD.us" and "Foo.us"
        // both reduce to "foous". Rows that differ only in quality then share one key.
        return canonicalId(ID_QUALITY.matcher(station.matchId()).replaceAll(""));
    }

    /** Station ID plus display names, used as feed and quality evidence. */
    private static String stationText(Station station) {
        // The ID is always included, even when the station has no names, so feed and quality tags
        // placed only in the ID still count.
        return station.matchId() + ' ' + joinedNames(station);
    }

    private static String stationFeed(Station station) {
        return StationFeedIdentity.feed(stationText(station));
    }

    /** Picks one representative among several compatible rows: the requested feed first (untagged rows
     * count as East when East is wanted), then all rows must share one quality-free ID, then the channel's
     * quality tier, the shortest raw ID and lexical order. */
    private static Station sameNetworkChoice(Channel channel, Collection<Station> candidates) {
        // Only compatible rows are considered, in first-seen order with duplicates removed.
        ArrayList<Station> verified = new ArrayList<>();
        for (Station station : new LinkedHashSet<>(candidates)) {
            if (compatible(channel, station)) verified.add(station);
        }
        // With fewer than two verified rows there is nothing to choose between. A single
        // compatible row is already handled by uniqueCompatible.
        if (verified.size() < 2) return null;
        // The channel's own feed is the target; otherwise its stored preferred feed.
        String desired = StationFeedIdentity.feed(channel.name + " " + channel.primaryId);
        // The stored preferred feed is used only when neither the channel's name nor its ID names
        // a feed.
        if (desired.isEmpty()) desired = channel.preferredFeed;
        if (!desired.isEmpty()) {
            ArrayList<Station> exactFeed = new ArrayList<>();
            // Rows without a feed tag count as East only while East is the target.
            ArrayList<Station> eastByDefault = new ArrayList<>();
            for (Station station : verified) {
                String feed = stationFeed(station);
                if (feed.equals(desired)) exactFeed.add(station);
                else if (feed.isEmpty() && desired.equals("east")) eastByDefault.add(station);
            }
            // The feed filter only narrows the rows when it keeps at least one. Otherwise all
            // verified rows stay, whatever their feeds.
            if (!exactFeed.isEmpty()) verified = exactFeed;
            else if (!eastByDefault.isEmpty()) verified = eastByDefault;
        }
        if (verified.size() == 1) return verified.get(0);
        String key = qualityFreeId(verified.get(0));
        for (Station station : verified) {
            // All remaining rows must reduce to the same quality-free ID. Two rows of different
            // stations that both passed the name test therefore make this return null.
            if (!qualityFreeId(station).equals(key)) return null; // distinct networks/stations
        }
        // When the channel name has no tier, the tier is "", and rows whose text has no tier
        // become the exact ones.
        String tier = qualityTier(channel.name);
        Station chosen = null;
        for (Station station : verified) {
            if (chosen == null) { chosen = station; continue; }
            boolean newExact = qualityTier(stationText(station)).equals(tier);
            boolean chosenExact = qualityTier(stationText(chosen)).equals(tier);
            // When only one of the two rows has the channel's tier, that row wins and the length
            // and name rules are skipped. For channel "Foo HD", row "FooHD.us" is tier-exact and
            // beats the shorter "Foo.us".
            if (newExact != chosenExact) { if (newExact) chosen = station; continue; }
            int byLength = Integer.compare(station.id.length(), chosen.id.length());
            // When both or neither match the tier, the shorter raw ID wins, and equal lengths fall
            // back to case-insensitive order. For example "Foo.us" (6 characters) beats "FooHD.us"
            // (8), so the result does not depend on input order.
            if (byLength < 0 || (byLength == 0 && station.id.compareToIgnoreCase(chosen.id) < 0))
                chosen = station;
        }
        return chosen;
    }

    // A bounded, side-effect-free rationale for diagnostics and automation. It deliberately shares the
    // same compatibility predicate as matching so explanations cannot drift from behavior.
    private static Decision decision(Channel channel, Index index) {
        // The answer comes from match() itself. The loop below only labels the other candidates
        // and never changes the result.
        String stationId = match(channel, index);
        Map<String, String> rejected = new LinkedHashMap<>();
        int compatibleVerifiedCandidates = 0;
        String normalized = normalizeName(channel.name);
        for (Station candidate : candidates(channel, index)) {
            String reason = compatibilityRejection(channel, candidate);
            if (reason == null) {
                // Candidate discovery may collect fuzzy evidence. Reporting every survivor as
                // "verified" would mislabel a two-way tie as unambiguous.
                boolean idProof = !canonicalId(channel.primaryId).isEmpty() &&
                    canonicalId(channel.primaryId).equals(canonicalId(candidate.matchId()));
                for (String retained : channel.retainedIds)
                    idProof |= !canonicalId(retained).isEmpty() && canonicalId(retained).equals(canonicalId(candidate.matchId()));
                for (String form : forms(candidate))
                    idProof |= form.equals(normalized) || form.replace(" ", "").equals(normalized.replace(" ", ""));
                String callsign = identity(channel.name);
                idProof |= !callsign.isEmpty() && callsign.equals(identity(candidate.matchId() + ' ' + joinedNames(candidate)));
                reason = idProof ? "ambiguous_verified_candidate" : "insufficient_identity";
                if (idProof) ++compatibleVerifiedCandidates;
            }
            // The chosen station is left out, and at most 64 entries are kept, so the explanation
            // stays bounded on large catalogs.
            if (rejected.size() < 64 && !candidate.id.equals(stationId)) rejected.put(candidate.id, reason);
        }
        // When match() returned null, every candidate is recorded until the cap, so an empty
        // rejected map means candidates() found nothing. More than one ID-proven survivor is
        // reported as an ambiguous identity rather than as a plain miss.
        return new Decision(stationId, stationId != null ? "verified_unambiguous" :
            compatibleVerifiedCandidates > 1 ? "ambiguous_verified_identity" :
            rejected.isEmpty() ? "no_candidates" : "no_verified_unambiguous_match", rejected);
    }

    /** Builds a one-off Catalog over the stations and searches it. */
    public static <T extends Station> List<T> search(Channel channel, Collection<T> stations, String query) {
        // Builds a full Index for one query. Callers searching repeatedly should keep a Catalog
        // instead.
        return new Catalog<>(stations).search(channel, query);
    }

    /**
     * Works the same way as the Collection overload, but reuses the catalog's prebuilt index
     * instead of indexing the stations again.
     */
    public static void mapUnmapped(Map<String, Channel> channels, Catalog<?> catalog, Map<String, String> mappings) {
        for (Map.Entry<String, Channel> entry : channels.entrySet()) {
            if (mappings.containsKey(entry.getKey())) continue;
            String id = match(entry.getValue(), catalog.index);
            if (id != null) {
                if (mappings instanceof ConcurrentMap)
                    ((ConcurrentMap<String, String>) mappings).putIfAbsent(entry.getKey(), id);
                else if (!mappings.containsKey(entry.getKey())) mappings.put(entry.getKey(), id);
            }
        }
    }

    private static boolean isGenericLocal(String name) {
        // Only an exact normalized name from this list counts as generic. Longer names that merely
        // contain one of these networks do not take the regional path.
        return Arrays.asList("pbs", "abc", "cbs", "nbc", "fox", "cw", "telemundo", "univision")
            .contains(normalizeName(name));
    }

    private static String regionalMatch(Channel channel, Index index) {
        String wantedNetwork = normalizeName(channel.name);
        Set<Station> candidates = new LinkedHashSet<>();
        // Scan every indexed station.
        for (List<Station> values : index.ids.values()) for (Station station : values) {
            String searchable = normalizeName(station.matchId() + ' ' + joinedNames(station));
            boolean localMarket = false;
            for (String alias : channel.marketAliases) {
                String marker = normalizeName(alias);
                // Padding both strings with spaces makes the alias match whole words only. For
                // alias "Atlanta", a station text normalized to "wsb atlanta" contains " atlanta
                // ", while "atlantan" would not.
                if (!marker.isEmpty() && (" " + searchable + " ").contains(" " + marker + " ")) localMarket = true;
            }
            String stationCallsign = knownAtlantaCallsign(station.matchId() + ' ' + joinedNames(station));
            // In this market a recognized local call sign marks the station as local even when no
            // alias appears in its text.
            if (channel.market.equals("atlanta-ga") && !stationCallsign.isEmpty()) localMarket = true;
            boolean sameNetwork = (" " + searchable + " ").contains(" " + wantedNetwork + " ");
            if (channel.market.equals("atlanta-ga")) {
                // This table lets a station named only by its call sign satisfy a bare network
                // name. Call signs missing from the table map to "" and can only match through
                // their own text.
                String network = stationCallsign.equals("WGTV") || stationCallsign.equals("WABE") ? "pbs" :
                    stationCallsign.equals("WXIA") ? "nbc" :
                    stationCallsign.equals("WUPA") || stationCallsign.equals("WANF") ? "cbs" :
                    stationCallsign.equals("WSB") ? "abc" : stationCallsign.equals("WAGA") ? "fox" :
                    stationCallsign.equals("WPCH") ? "cw" : stationCallsign.equals("WKTB") ? "telemundo" :
                    stationCallsign.equals("WUVG") ? "univision" : "";
                sameNetwork |= wantedNetwork.equals(network);
            }
            // Compatibility is already required here. The uniqueCompatible call below therefore
            // decides only whether exactly one local station of that network remains.
            if (localMarket && sameNetwork && compatible(channel, station)) candidates.add(station);
        }
        Station match = uniqueCompatible(channel, candidates);
        return match == null ? null : match.id;
    }

    public static boolean compatible(Channel channel, Station station) {
        // Shares its predicate with decision() and score(), so every path applies the same
        // conflict rules.
        return compatibilityRejection(channel, station) == null;
    }

    /** Null means compatible. Otherwise it is a stable type, never user or provider text. */
    public static String compatibilityRejection(Channel channel, Station station) {
        // Scopes must be exactly equal; two empty scopes are equal. A mismatch is checked first
        // and returned before any metadata is inspected.
        if (!channel.scope.equals(station.scope)) return "source_scope_conflict";
        // Station names count as identity evidence unless they are sibling names borrowed
        // through a shared ID; the station's own ID always counts.
        java.util.ArrayList<String> stationIdentityTexts = new java.util.ArrayList<>();
        // Names borrowed through a shared ID are left out of the evidence, so their feed, country
        // or language tags cannot reject the station. Its own match ID is still checked below.
        if (!borrowedSiblingNames(channel, station)) stationIdentityTexts.addAll(station.names);
        stationIdentityTexts.add(station.matchId());
        // Both the channel's name with its ID and its separate metadata string are checked against
        // each station text. The first pair that StationFeedIdentity reports as conflicting
        // decides the rejection type.
        for (String channelText : new String[]{channel.name + ' ' + channel.primaryId, channel.metadata})
            for (String stationText : stationIdentityTexts) {
                if (StationFeedIdentity.guideConflict(channelText, stationText))
                    return metadataRejection(channelText, stationText);
            }
        // For example, channel "NBC Sports" normalizes to a listed network; a station whose forms
        // include only bare "nbc" names a different network and is rejected. A station whose forms
        // name no listed network passes this check.
        String wantedNetwork = nationalNetwork(normalizeName(channel.name));
        // A known national network must agree with any national network the station's forms name.
        if (!wantedNetwork.isEmpty()) {
            Set<String> exactNetworks = new HashSet<>();
            for (String form : forms(station)) {
                String exact = nationalNetwork(form);
                if (!exact.isEmpty()) exactNetworks.add(exact);
            }
            if (!exactNetworks.isEmpty() && !exactNetworks.contains(wantedNetwork))
                return "network_conflict";
        }
        // Lifetime and its movie network (LMN/LLM) are distinct families.
        String wantedMovieNetwork = movieNetwork(channel.name);
        // The station side reads its ID and all its names together, so a family word in any of its
        // names decides its family.
        String stationMovieNetwork = movieNetwork(station.matchId() + ' ' + joinedNames(station));
        if (!wantedMovieNetwork.isEmpty() && !stationMovieNetwork.isEmpty()
                && !wantedMovieNetwork.equals(stationMovieNetwork)) return "network_family_conflict";
        // A station call sign is the strongest local-broadcast identity. One present on both
        // sides must agree; absence remains neutral for country/network rows with no local ID.
        String channelCallsign = identity(channel.name + ' ' + channel.primaryId);
        String stationCallsign = identity(station.matchId() + ' ' + joinedNames(station));
        if (!channelCallsign.isEmpty() && !stationCallsign.isEmpty()
                && !channelCallsign.equals(stationCallsign)) return "callsign_conflict";
        // When either side carries a call sign, the explicit "major.minor" pairs must be identical
        // (including both absent) and neither side may be contradictory.
        if (!channelCallsign.isEmpty() || !stationCallsign.isEmpty()) {
            String channelSub = explicitSubchannel(channel.name + ' ' + channel.primaryId);
            String stationSub = explicitSubchannel(station.matchId() + ' ' + joinedNames(station));
            if (channelSub.equals("!conflict") || stationSub.equals("!conflict") || !channelSub.equals(stationSub))
                return "subchannel_conflict";
        }
        // A known call sign fixes the channel number; a different leading number on the station conflicts.
        String wantedCallsignNumber = numberForCallsign(channelCallsign);
        if (!wantedCallsignNumber.isEmpty()) {
            ArrayList<String> numberTexts = new ArrayList<>(station.names);
            numberTexts.add(station.matchId());
            for (String row : numberTexts) {
                // Only the first standalone number in each row is compared, after leading zeros
                // are dropped. With a wanted number of "11", a row "11 Alive" passes, "05 News" is
                // rejected, and a row with no leading number passes.
                Matcher number = Pattern.compile(
                    "(?:^|\\s)(\\d{1,2})(?:[.-](?:0?[1-9]|\\d{2}))?(?=\\s|$)").matcher(row);
                if (number.find() && !wantedCallsignNumber.equals(String.valueOf(Integer.parseInt(
                        number.group(1))))) return "station_number_conflict";
            }
        }
        return null;
    }

    /** True when the station shares the channel's ID and every station name is a known sibling
        name of that ID. */
    static boolean borrowedSiblingNames(Channel channel, Station station) {
        // The function is false when the channel has no ID, the IDs differ, the station has no
        // names or the channel has no allowlist, so an empty allowlist always requires direct
        // identity.
        String channelId = canonicalId(channel.primaryId);
        if (channelId.isEmpty() || !channelId.equals(canonicalId(station.matchId())) ||
                station.names.isEmpty() || channel.idSiblingNames.isEmpty()) return false;
        for (String name : station.names)
            if (!channel.idSiblingNames.contains(siblingKey(name))) return false;
        return true;
    }

    /** Normalize one display-name member for the sibling-name allowlist. */
    static String siblingKey(String name) {
        // Lower-cases, trims and collapses whitespace runs, so " Foo   East " and "foo east" share
        // one key. Null becomes "".
        return name == null ? "" : WHITESPACE.matcher(name.trim().toLowerCase(Locale.US)).replaceAll(" ");
    }

    /** Stable, value-free metadata attribution for Guide decisions and rebuild diagnostics. */
    private static String metadataRejection(String a, String b) {
        // Country, feed and language are tried in that order, and the first attribute set on both
        // sides with different values names the reason. When none differs, the generic type is
        // returned.
        String aCountry = StationFeedIdentity.guideCountry(a), bCountry = StationFeedIdentity.guideCountry(b);
        if (!aCountry.isEmpty() && !bCountry.isEmpty() && !aCountry.equals(bCountry))
            return "country_conflict";
        String aFeed = StationFeedIdentity.feed(a), bFeed = StationFeedIdentity.feed(b);
        if (!aFeed.isEmpty() && !bFeed.isEmpty() && !aFeed.equals(bFeed))
            return "feed_conflict";
        String aLanguage = StationFeedIdentity.language(a), bLanguage = StationFeedIdentity.language(b);
        if (!aLanguage.isEmpty() && !bLanguage.isEmpty() && !aLanguage.equals(bLanguage))
            return "language_conflict";
        return "identity_metadata_conflict";
    }

    private static String movieNetwork(String name) {
        // The movie family is tested first because its text also contains the plainer family word,
        // which would otherwise classify it as the other family.
        String normalized = cleanName(name).toLowerCase(Locale.US);
        if (MOVIE_NETWORK.matcher(normalized).matches()
                || normalized.contains("lifetime movie") || normalized.contains("lifetimemovie")) return "movie-network";
        return normalized.contains("lifetime") ? "lifetime" : "";
    }

    public static double score(Channel channel, Station station) {
        // Scores run from 0 to 1: a primary ID or call sign agreement gives 1.0 and a retained ID
        // 0.995. An exact form gives 0.99 and a space-free match 0.985; otherwise the best of
        // token similarity and 0.94 times bigram similarity is used.
        if (!compatible(channel, station)) return 0.0; // conflicts never score
        String channelId = canonicalId(channel.primaryId), stationId = canonicalId(station.matchId());
        if (!channelId.isEmpty() && channelId.equals(stationId)) return 1.0;
        for (String retainedId : channel.retainedIds) {
            if (!canonicalId(retainedId).isEmpty() && canonicalId(retainedId).equals(stationId)) return 0.995;
        }
        // The channel's call sign here comes from its name alone, not from name plus ID as in the
        // compatibility check.
        String channelCall = identity(channel.name), stationCall = identity(station.matchId() + ' ' + joinedNames(station));
        if (!channelCall.isEmpty() && channelCall.equals(stationCall)) return 1.0;
        double best = 0.0; String c = normalizeName(channel.name);
        for (String f : forms(station)) {
            // Empty forms are skipped; they arise when normalization strips a name down to
            // nothing.
            if (c.isEmpty() || f.isEmpty()) continue;
            if (c.equals(f)) best = Math.max(best, 0.99);
            String compactChannel = c.replace(" ", ""), compactFallback = f.replace(" ", "");
            if (compactChannel.equals(compactFallback)) best = Math.max(best, 0.985);
            best = Math.max(best, tokenSimilarity(c, f));
            best = Math.max(best, bigramSimilarity(compactChannel, compactFallback) * 0.94);
        }
        return Math.min(1.0, best);
    }

    private static List<String> forms(Station station) {
        // The forms are the normalized match ID, the part before its first dot, that part split at
        // camel-case humps, and that part with a space before a trailing channel or network word,
        // followed by every station name. For an ID such as SampleNetwork.us the split forms
        // separate the two words. The list may contain duplicates and empty strings.
        List<String> forms = new ArrayList<>(); forms.add(normalizeName(station.matchId()));
        forms.add(normalizeName(station.matchId().split("\\.")[0]));
        String base = station.matchId().split("\\.")[0];
        forms.add(normalizeName(CAMEL_CASE.matcher(base).replaceAll("$1 $2")));
        forms.add(normalizeName(base.replaceAll("(?i)(channel|network)$", " $1")));
        for (String name : station.names) forms.add(normalizeName(name)); return forms;
    }

    private static String joinedNames(Station station) {
        StringBuilder names = new StringBuilder();
        // Each name is followed by a space, so the result ends with a trailing space when there
        // are names and is "" when there are none.
        for (String name : station.names) names.append(name).append(' ');
        return names.toString();
    }

    /**
     * Used by bigramSimilarity to read a bigram's remaining count, with 0 for an absent one.
     */
    private static int count(Map<String, Integer> values, String key) {
        Integer value = values.get(key);
        return value == null ? 0 : value;
    }

    /**
     * Null input bypasses the cache. Results, including "", are cached per exact input string. A
     * known local call sign takes precedence over the generic pattern, so a brand phrase with no
     * call sign still resolves.
     */
    static String identity(String value) {
        if (value == null) return callsign(value);
        synchronized (IDENTITIES) {
            String cached = IDENTITIES.get(value);
            if (cached != null) return cached;
        }
        // The lock is not held during resolution, so two threads may both compute one value; they
        // store the same result.
        String known = knownAtlantaCallsign(value);
        String resolved = known.isEmpty() ? callsign(value) : known;
        synchronized (IDENTITIES) { IDENTITIES.put(value, resolved); }
        return resolved;
    }

    /** Derive a channel number only for a verified native call sign. */
    public static String numberForName(String name) {
        // Only names recognized as one of the listed local stations yield a number, and any other
        // name gives "".
        return numberForCallsign(knownAtlantaCallsign(name));
    }

    private static String numberForCallsign(String callsign) {
        String callsigns[] = {"WSB", "WAGA", "WGTV", "WXIA", "WPXA", "WPCH", "WABE",
            "WUVG", "WATL", "WANF", "WKTB", "WUPA"};
        String numbers[] = {"2", "5", "8", "11", "14", "17", "30", "34", "36", "46", "47", "69"};
        // The two arrays are parallel, so the number at index i belongs to the call sign at index
        // i.
        for (int i = 0; i < callsigns.length; ++i) if (callsigns[i].equals(callsign)) return numbers[i];
        return "";
    }

    /** Call sign of a known Atlanta station named in the text, or "". */
    public static String knownAtlantaCallsign(String name) {
        // Patterns are tried in array order, and the first that accepts the text decides. Null and
        // empty text give "".
        if (name == null || name.isEmpty()) return "";
        // Without line terminators, find() on the unanchored core gives the same answer as matches()
        // on the full pattern; text with line terminators keeps the original matches() semantics.
        boolean singleLine = name.indexOf('\n') < 0 && name.indexOf('\r') < 0 && name.indexOf('\u0085') < 0 &&
            name.indexOf('\u2028') < 0 && name.indexOf('\u2029') < 0;
        for (int i = 0; i < ATLANTA_PATTERNS.length; ++i)
            if (singleLine ? ATLANTA_FIND[i].matcher(name).find() : ATLANTA_PATTERNS[i].matcher(name).matches()) return ATLANTA_CALLSIGNS[i];
        return "";
    }

    /**
     * The value first passes through NativeChannelNames. Rating stars are then removed, a quality
     * token and its leading separator become a space, and a trailing feed word is dropped. Stars
     * are removed again, because a feed suffix can hide them: "Movies ★★ East" only loses its
     * stars after " East" is gone. Whitespace is finally collapsed.
     */
    public static String cleanName(String value) { return value == null ? "" : WHITESPACE.matcher(RATING_STARS.matcher(FEED_SUFFIX.matcher(QUALITY_SUFFIX.matcher(RATING_STARS.matcher(
        NativeChannelNames.display(NativeChannelNames.stripCountryPrefix(value))).replaceAll("")).replaceAll(" "))
        .replaceAll("")).replaceAll("")).replaceAll(" ").trim(); }

    /** The name itself when it is one of the listed national networks, else "". */
    private static String nationalNetwork(String normalizedName) {
        // The name must already be normalized, so an alias such as "natgeo" only counts after
        // normalizeName has folded it.
        return Arrays.asList("national geographic", "national geographic wild", "investigation discovery",
            "discovery", "golf", "nbc", "nbc sports", "nbc sports network", "nbc sports gold", "golfpass")
            .contains(normalizedName) ? normalizedName : "";
    }

    public static String normalizeName(String value) {
        // NFKC folds compatibility characters before lower-casing. Every run of characters other
        // than letters, marks, digits and '+' becomes one space, so a '+' stays part of a name.
        String normalized = WHITESPACE.matcher(NAME_PUNCTUATION.matcher(Normalizer.normalize(cleanName(value), Normalizer.Form.NFKC)
            .toLowerCase(Locale.US)).replaceAll(" ")).replaceAll(" ").trim();
        // Fold known aliases to one canonical name per network. Bare NBC stays distinct from Golf.
        if (MOVIE_ALIASES.matcher(normalized).matches()) return "lifetime movie network";
        if (GOLF_ALIASES.matcher(normalized).matches()) return "golf";
        if (NAT_GEO_ALIASES.matcher(normalized).matches()) return "national geographic";
        if (NAT_GEO_WILD_ALIASES.matcher(normalized).matches()) return "national geographic wild";
        if (DISCOVERY_ID_ALIASES.matcher(normalized).matches()) return "investigation discovery";
        // The generic words channel, tv and live are removed only after alias folding, so alias
        // forms that contain "channel" still fold to their canonical name.
        return WHITESPACE.matcher(GENERIC_NAME_WORDS.matcher(normalized).replaceAll(" ")).replaceAll(" ").trim();
    }
    public static String canonicalId(String value) { if (value == null) return ""; String lower = value.trim();
        // The literal strings "null" and "undefined", in any case and with surrounding spaces,
        // mean no ID.
        if (lower.equalsIgnoreCase("null")||lower.equalsIgnoreCase("undefined")) return "";
        // ASCII fast path avoids normalization and regex work.
        boolean ascii = true;
        for (int i = 0; i < value.length(); ++i) if (value.charAt(i) >= 0x80) { ascii = false; break; }
        // On the non-ASCII path NFKC runs before lower-casing, one leading http or https scheme is
        // removed, and every character other than a letter, mark or digit is dropped.
        if (!ascii) return ID_NOT_WORD.matcher(ID_SCHEME.matcher(Normalizer.normalize(value, Normalizer.Form.NFKC)
            .toLowerCase(Locale.US).trim()).replaceFirst("")).replaceAll(""); // Unicode letters/marks/digits are identity
        lower = lower.toLowerCase(Locale.US);
        int prefix = lower.startsWith("http://") ? 7 : lower.startsWith("https://") ? 8 : 0;
        StringBuilder id = new StringBuilder(lower.length() - prefix);
        for (int i = prefix; i < lower.length(); ++i) { char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) id.append(c); }
        return id.toString();
    }
    private static ArrayList<String> meaningfulTokens(String value) {
        ArrayList<String> result = new ArrayList<>(); HashSet<String> stops = new HashSet<>(Arrays.asList(
            "the", "and", "network", "channel", "station", "television", "live", "local", "hd", "fhd", "uhd", "sd"));
        // The value is split on single spaces, so the input must be normalized first. Tokens
        // shorter than two characters and the listed stop words are dropped, so "hd" never becomes
        // an index key.
        for (String token : value.split(" ")) if (token.length() >= 2 && !stops.contains(token)) result.add(token);
        return result;
    }
    private static double tokenSimilarity(String left, String right) {
        HashSet<String> l = new HashSet<>(meaningfulTokens(left)), r = new HashSet<>(meaningfulTokens(right));
        // Tokens are compared as sets, so repeated words count once. An empty side scores 0.
        if (l.isEmpty() || r.isEmpty()) return 0; int shared = 0; for (String t : l) if (r.contains(t)) shared++;
        HashSet<String> union = new HashSet<>(l); union.addAll(r); double jaccard = shared / (double) union.size();
        // For "sample news" against "sample news extra", 2 tokens are shared out of a union of 3,
        // so 0.94 times Jaccard gives about 0.627. The smaller side is fully contained with two
        // tokens, so the result is 0.93.
        double containment = shared / (double) Math.min(l.size(), r.size());
        // Full containment of a smaller side with at least two tokens scores 0.93; any other
        // containment stays weak at 0.86 times its coverage.
        return Math.max(0.94 * jaccard, (containment >= 1.0 && Math.min(l.size(), r.size()) >= 2) ? 0.93 : 0.86 * containment);
    }
    private static double bigramSimilarity(String left, String right) {
        // Equal strings score 1, even when short. Otherwise any string shorter than three
        // characters scores 0.
        if (left.equals(right)) return 1; if (left.length() < 3 || right.length() < 3) return 0;
        // The right side's bigrams are counted as a multiset, and each match with the left side
        // uses one of them up, so a repeated bigram counts only as often as it occurs on both
        // sides.
        HashMap<String, Integer> counts = new HashMap<>(); for (int i = 0; i < right.length() - 1; ++i)
            counts.put(right.substring(i, i + 2), count(counts, right.substring(i, i + 2)) + 1);
        int common = 0; for (int i = 0; i < left.length() - 1; ++i) { String g = left.substring(i, i + 2);
            int current = count(counts, g); if (current > 0) { common++; counts.put(g, current - 1); } }
        // This is twice the shared bigrams over the total bigram count. For "abcd" against "abce",
        // the shared bigrams "ab" and "bc" give 4/6, about 0.667, which score() then scales by
        // 0.94.
        return (2.0 * common) / ((left.length() - 1) + (right.length() - 1));
    }
    public static String callsign(String value) {
        Matcher m = CALLSIGN.matcher(value == null ? "" : value);
        // Returns the first acceptable match, in upper case. "Movies West" skips WEST and gives
        // "", while "WEST-TV" is accepted through its suffix.
        while (m.find()) {
            String call = m.group(1).toUpperCase(Locale.US);
            // WEST, KIDS and WILD count as call signs only with an explicit broadcast suffix.
            boolean explicitTvSuffix = m.group().matches("(?i).+-(TV|DT|LD|CD)$");
            if (explicitTvSuffix || !Arrays.asList("WEST", "KIDS", "WILD").contains(call)) return call;
        }
        return "";
    }

    /**
     * A guide row to be matched. retainedIds, marketAliases and market are read without null
     * checks, so callers pass empty values rather than null.
     */
    public static final class Channel {
        public final String name, primaryId;
        public final List<String> retainedIds, marketAliases;
        public final String market, scope;
        /** siblingKey() forms of display names that a station sharing this channel's ID may carry.
         * Empty means require full direct identity. */
        public Set<String> idSiblingNames = Collections.emptySet();
        /** Feed to prefer when the channel's own name and ID name none. */
        public String preferredFeed = "";
        /**
         * Extra channel text checked for conflicts against each station identity text; null is
         * stored as "".
         */
        public final String metadata;

        public Channel(String name, String id, List<String> retained) { this(name, id, retained, "", Collections.emptyList()); }
        public Channel(String name, String id, List<String> retained, String market, List<String> marketAliases) {
            this(name, id, retained, market, marketAliases, ""); }
        public Channel(String name, String id, List<String> retained, String market, List<String> marketAliases, String scope) {
            this(name, id, retained, market, marketAliases, scope, ""); }
        public Channel(String name, String id, List<String> retained, String market, List<String> marketAliases, String scope, String metadata) {
            // A null ID becomes "", which canonicalId also maps to no ID.
            this.name = name; this.primaryId = id == null ? "" : id; this.retainedIds = retained;
            this.market = market; this.marketAliases = marketAliases; this.scope = scope;
            this.metadata = metadata == null ? "" : metadata;
        }
    }

    /** Immutable candidate dictionaries. A single Catalog reuses them across every search() call. */
    private static final class Index {
        /**
         * Each map goes from a key to a list of stations without duplicates. ids holds both the
         * station's own id and its match ID, so a channel can be found through either one.
         */
        final Map<String, List<Station>> ids = new HashMap<>(), names = new HashMap<>(),
            tokens = new HashMap<>(), calls = new HashMap<>();
        Index(Collection<? extends Station> stations) {
            for (Station station : stations) {
                // The thread's interrupt flag is checked before each station, so building a large
                // index can be cancelled. The CancellationException reaches the caller.
                if (Thread.currentThread().isInterrupted())
                    throw new CancellationException("Guide lookup cancelled");
                // Index both the station ID and its original provider ID.
                add(ids, canonicalId(station.id), station);
                add(ids, canonicalId(station.matchId()), station);
                for (String form : forms(station)) {
                    add(names, form, station);
                    add(names, form.replace(" ", ""), station);
                    for (String token : meaningfulTokens(form)) add(tokens, token, station);
                }
                // Each station has at most one call sign key, found in its match ID and names
                // together; a station with none gets no entry.
                add(calls, identity(station.matchId() + ' ' + joinedNames(station)), station);
            }
        }
        private static void add(Map<String, List<Station>> values, String key, Station station) {
            // Empty keys are never stored, so looking up "" always yields an empty list.
            if (key.isEmpty()) return;
            List<Station> bucket = values.get(key);
            if (bucket == null) { bucket = new ArrayList<>(); values.put(key, bucket); }
            if (!bucket.contains(station)) bucket.add(station);
        }
        List<Station> get(Map<String, List<Station>> values, String key) {
            // The stored bucket itself is returned, not a copy. The callers here only read it or
            // copy it into sets.
            List<Station> result = values.get(key); return result == null ? Collections.emptyList() : result;
        }
    }

    public static class Station {
        /**
         * id is what matching returns; originalId and scope may be set after construction.
         */
        public final String id; public String originalId = "", scope = "";
        public final ArrayList<String> names = new ArrayList<>();
        public Station(String id) { this.id = id; }
        /**
         * The provider's original ID, when set, is the one compared and indexed for matching.
         */
        String matchId() { return originalId.isEmpty() ? id : originalId; }
    }

    /** A bounded explanation of a match() result. */
    public static final class Decision {
        /**
         * stationId is null when no match was made; rejected maps candidate IDs to stable reason
         * types.
         */
        public final String stationId, reason; public final Map<String, String> rejected;
        private Decision(String stationId, String reason, Map<String, String> rejected) {
            this.stationId = stationId; this.reason = reason;
            // Callers get a read-only view of the map built in decision().
            this.rejected = Collections.unmodifiableMap(rejected);
        }
    }

    /** Stations with a prebuilt Index for repeated matching, explanation and search. */
    public static final class Catalog<T extends Station> {
        private final ArrayList<T> stations; private final Index index;
        public Catalog(Collection<T> stations) {
            // The stations are copied into a new list, so later changes to the caller's collection
            // do not change which stations search() returns.
            this.stations = new ArrayList<>(stations); index = new Index(this.stations);
        }
        public Decision explain(Channel channel) { return GuideMatcher.decision(channel, index); }
        /**
         * Reuses the prebuilt index, so repeated matching avoids rebuilding it for each channel.
         */
        public String match(Channel channel) { return GuideMatcher.match(channel, index); }

        public List<T> search(Channel channel, String query) {
            String normalizedQuery = normalizeName(query);
            // The typed query is treated as a channel name with no IDs, in the same market and
            // scope as the associated channel.
            Channel selected = new Channel(query, "", Collections.emptyList(), channel.market, channel.marketAliases, channel.scope);
            Set<Station> candidates = candidates(selected, index);
            // When the query normalizes to the channel's own name, the channel's ID and
            // retained-ID candidates are added as well.
            if (normalizedQuery.equals(normalizeName(channel.name))) candidates.addAll(candidates(channel, index));
            if (!normalizedQuery.isEmpty()) {
                String compactQuery = normalizedQuery.replace(" ", "");
                // Every indexed name key containing the query, spaced or compact, adds its
                // stations, so partial words find matches.
                for (Map.Entry<String, List<Station>> entry : index.names.entrySet())
                    if (entry.getKey().contains(normalizedQuery) || entry.getKey().contains(compactQuery))
                        candidates.addAll(entry.getValue());
            }
            ArrayList<T> matches = new ArrayList<>(); Map<T, Double> scores = new HashMap<>();
            for (T station : stations) {
                if (Thread.currentThread().isInterrupted()) throw new CancellationException("Guide search cancelled");
                if (!candidates.contains(station)) continue;
                double associated = score(channel, station), typed = score(selected, station);
                // Compatibility with the associated channel adds 2, so compatible stations always
                // sort above incompatible ones. The two scores add at most 2 more, giving a range
                // of 0 to 4.
                matches.add(station); scores.put(station, (compatible(channel, station) ? 2 : 0) + associated + typed);
            }
            // Sorting is by descending total, then case-insensitive ID, so equal scores keep a
            // stable order.
            Collections.sort(matches, (a, b) -> { int score = Double.compare(scores.get(b), scores.get(a));
                return score != 0 ? score : a.id.compareToIgnoreCase(b.id); });
            // With an empty query, the results are padded with unmatched stations in catalog order
            // until 100 are listed.
            if (normalizedQuery.isEmpty()) for (T station : stations)
                if (matches.size() >= 100) break; else if (!matches.contains(station)) matches.add(station);
            // At most 100 results are returned, and the first 100 are copied into a new list.
            return matches.size() > 100 ? new ArrayList<>(matches.subList(0, 100)) : matches;
        }
    }
}
