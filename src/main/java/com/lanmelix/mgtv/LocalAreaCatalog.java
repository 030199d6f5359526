/*
 * Holds offline lookup tables: postal rows and an optional county crosswalk, both kept as
 * validated newline-joined text keyed by a leading five-digit ZIP, plus a station directory and
 * optional historical callsign aliases. ZIP lookups scan that text for rows starting with the ZIP,
 * and the county rows also back up postal lookups. Station matching searches upper-cased display
 * and guide text for callsign stems and returns null on any ambiguity or conflict. Until crosswalk
 * and history are called, county and alias lookups find nothing.
 */
package com.lanmelix.mgtv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Offline reference data describing a content area: postal places, county overlaps and local stations. */
final class LocalAreaCatalog {
    private final String postalRows;
    /**
     * Stays empty until crosswalk succeeds, so counties and the county fallback in lookup return
     * nothing before then.
     */
    private String countyRows = "";
    /**
     * Lets suggestsAtlanta skip the county check when no crosswalk was loaded.
     */
    private boolean crosswalkLoaded;
    final List<Station> stations = new ArrayList<>();
    /**
     * Keys are historical callsigns in file order; a repeated alias keeps the last station
     * assigned.
     */
    private final Map<String, Station> historical = new LinkedHashMap<>();
    /**
     * Same keys as historical, compiled once so historicalCandidate does not recompile per call.
     */
    private final Map<String, Pattern> historyPatterns = new LinkedHashMap<>();

    LocalAreaCatalog(Reader postal, Reader directory) throws IOException {
        postalRows = readRows(postal, 5);
        try (BufferedReader r = new BufferedReader(directory)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so a row ending in a tab still has five
                // fields; any other count aborts the whole load.
                String[] f = line.split("\t", -1);
                if (f.length != 5) throw new IOException("Invalid station data");
                stations.add(new Station(f));
            }
        }
    }

    /** Historical callsigns, mapped to the current station with the same facility id.
     * A fixed list of aliases such as WETV is skipped. */
    void history(Reader input) throws IOException {
        try (BufferedReader r = new BufferedReader(input)) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isEmpty()) continue;
                String[] f = line.split("\t", -1);
                if (f.length != 3) throw new IOException("Invalid history data");
                if (Arrays.asList("WETV", "KIDS", "KPOP").contains(f[1])) continue;
                // A line whose facility id matches no current station adds nothing; several
                // stations sharing the id each overwrite the alias, leaving the last.
                for (Station station : stations) if (station.facilityId.equals(f[0])) {
                    historical.put(f[1], station);
                    historyPatterns.put(f[1], Pattern.compile(
                            "(?<![A-Z0-9])" + Pattern.quote(f[1]) + "(?![A-Z0-9])"));
                }
            }
        }
    }

    /** Station named only by a historical callsign; null when a current identity matches or anything conflicts. */
    Station historicalCandidate(String displayName, String guideId) {
        // A current callsign match takes precedence, so aliases are consulted only when identify
        // finds nothing.
        if (identify(displayName, guideId) != null) return null;
        String country = StationFeedIdentity.country(displayName);
        if (!country.isEmpty() && !country.equals("us")) return null;
        String text = ((displayName == null ? "" : displayName) + " " + (guideId != null ? guideId : ""))
                .toUpperCase(Locale.US);
        Station found = null;
        for (Map.Entry<String, Station> entry : historical.entrySet()) {
            if (historyPatterns.get(entry.getKey()).matcher(text).find()) {
                // Two aliases pointing at different facilities make the text ambiguous, so no
                // candidate is returned.
                if (found != null && !found.facilityId.equals(entry.getValue().facilityId)) return null;
                found = entry.getValue();
            }
        }
        // Current LPTV identity is explicit evidence and wins over a historical alias.
        if (found != null) for (Station station : stations) {
            // identify may have returned null even though a stem matched, so any other facility's
            // current stem in the text still rejects the alias.
            if (station.identity.matcher(text).find() && !station.facilityId.equals(found.facilityId)) return null;
        }
        return found;
    }

    /**
     * Each line needs exactly fields-1 tabs and five digits followed by a tab at the start; e.g.
     * "30303\tAtlanta\tGA\tFulton\tx" passes with fields=5. One bad line throws and nothing is
     * kept.
     */
    private static String readRows(Reader input, int fields) throws IOException {
        StringBuilder data = new StringBuilder();
        try (BufferedReader r = new BufferedReader(input)) {
            for (String line; (line = r.readLine()) != null; ) {
                int tabs = 0;
                for (int i = 0; i < line.length(); i++) if (line.charAt(i) == '\t') tabs++;
                if (tabs != fields - 1 || line.length() < 6 || line.charAt(5) != '\t' || !fiveDigits(line, 0, 5))
                    throw new IOException("Invalid local-area data");
                data.append(line).append('\n');
            }
        }
        return data.toString();
    }

    private static boolean fiveDigits(String value, int start, int end) {
        // The length checks run first, so an out-of-range span fails instead of throwing.
        if (end - start != 5 || start < 0 || end > value.length()) return false;
        for (int i = start; i < end; i++) if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
        return true;
    }

    private static List<String[]> matchingRows(String data, String zip) {
        List<String[]> rows = new ArrayList<>();
        if (zip == null || !zip.matches("[0-9]{5}")) return rows;
        String key = zip + "\t";
        // indexOf also finds the ZIP in later fields such as a five-digit county GEOID; only hits
        // at offset 0 or just after a newline are taken as row starts.
        for (int offset = 0; (offset = data.indexOf(key, offset)) >= 0; offset += key.length()) {
            int end = data.indexOf('\n', offset);
            if (offset == 0 || data.charAt(offset - 1) == '\n')
                rows.add(data.substring(offset, end < 0 ? data.length() : end).split("\t", -1));
        }
        return rows;
    }

    void crosswalk(Reader input) throws IOException {
        String data = readRows(input, 6);
        try (BufferedReader rows = new BufferedReader(new StringReader(data))) {
            for (String line; (line = rows.readLine()) != null; ) {
                // The GEOID starts at index 6, after the ZIP and its tab; with no following tab
                // countyEnd is -1 and the five-digit check fails.
                int countyEnd = line.indexOf('\t', 6);
                double share;
                try { share = Double.parseDouble(line.substring(line.lastIndexOf('\t') + 1)); }
                catch (Exception e) { throw new IOException("Invalid county share"); }
                // Every row is validated before countyRows is replaced, so a bad file leaves the
                // previous county data in place.
                if (!fiveDigits(line, 6, countyEnd) || Double.isNaN(share) || Double.isInfinite(share)
                        || share < 0 || share > 1) throw new IOException("Invalid county relationship");
            }
        }
        countyRows = data;
        crosswalkLoaded = true;
    }

    List<County> counties(String zip) {
        List<County> out = new ArrayList<>();
        for (String[] row : matchingRows(countyRows, zip)) out.add(new County(row));
        return out;
    }

    List<Place> lookup(String zip) {
        List<Place> out = new ArrayList<>();
        for (String[] row : matchingRows(postalRows, zip)) out.add(new Place(row));
        // Crosswalk rows are reordered to zip, city, state, county name, GEOID; Place reads only
        // the first four.
        if (out.isEmpty()) for (String[] row : matchingRows(countyRows, zip))
            out.add(new Place(new String[] { row[0], row[2], row[3], row[4], row[1] }));
        return out;
    }

    /** User-facing confirmation only. It never transmits or stores the entered value. */
    String location(String zip) {
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        for (Place p : lookup(zip)) labels.add(p.city + ", " + p.state);
        // LinkedHashSet drops duplicate city labels while keeping table order.
        String label = labels.isEmpty() ? "Location not found in the offline directory" : join(labels);
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (County c : counties(zip)) names.add(c.name);
        return label + "\n" + (names.isEmpty() ? "County overlap not verified for this ZIP"
                : "Counties: " + join(names)
                + (names.size() > 1 ? "\nThis ZIP spans multiple counties. Please confirm your local area." : ""));
    }

    private static String join(Collection<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) out.append(out.length() > 0 ? " / " : "").append(value);
        return out.toString();
    }

    /**
     * True only when every postal place is Atlanta, GA and, if a crosswalk is loaded, exactly one
     * county row exists for that ZIP, also with city Atlanta and state GA.
     */
    boolean suggestsAtlanta(String zip) {
        List<Place> places = lookup(zip);
        if (places.isEmpty()) return false;
        for (Place place : places) if (!place.state.equals("GA") || !place.city.equalsIgnoreCase("Atlanta"))
            return false;
        if (crosswalkLoaded) {
            List<County> counties = counties(zip);
            if (counties.size() != 1 || !counties.get(0).state.equals("GA")
                    || !counties.get(0).city.equalsIgnoreCase("Atlanta")) return false;
        }
        return true;
    }

    /** A contradiction fails closed; only one/one or shared-transmitter evidence grants. */
    Station identify(String displayName, String guideId) {
        String text = ((displayName == null ? "" : displayName) + " "
                + (guideId == null ? "" : guideId)).toUpperCase(Locale.US);
        Station found = null;
        // Rows with the same facility id may both match; the last one is kept, while two different
        // facilities return null.
        for (Station station : stations) if (station.identity.matcher(text).find()) {
            if (found != null && !found.facilityId.equals(station.facilityId)) return null;
            found = station;
        }
        if (found == null) return null;
        String country = StationFeedIdentity.country(displayName);
        if (!country.isEmpty() && !country.equals("us")) return null;
        // Any other W/K callsign-shaped token whose letters differ from the found stem rejects the
        // match; e.g. "WXIA WAGA" fails when WXIA was found.
        Matcher other = Pattern.compile("\\b([WK][A-Z]{2,3})(?:-(?:TV|DT|CD|LD))?\\b").matcher(text);
        while (other.find()) if (!other.group(1).equals(found.stem())) return null;
        // A conflict reported by StationFeedIdentity between the name and the station's own
        // callsign and market rejects the match.
        if (StationFeedIdentity.conflict(displayName != null ? displayName : "", found.call + " Atlanta Georgia"))
            return null;
        return found;
    }

    /** True when the guide id and names identify the same station. */
    boolean guideAgrees(Station station, String guideId, Collection<String> guideNames) {
        // The guide id and names are joined into one display text and passed with an empty guide
        // id; agreement means identify lands on the same facility.
        StringBuilder text = new StringBuilder(guideId == null ? "" : guideId);
        for (String name : guideNames) text.append(' ').append(name);
        Station candidate = identify(text.toString(), "");
        return candidate != null && candidate.facilityId.equals(station.facilityId);
    }

    static final class Station {
        final String facilityId, call, city, state, number; final Pattern identity;
        Station(String[] f) { facilityId = f[0]; call = f[1]; city = f[2]; state = f[3]; number = f[4];
            // The stem matches alone or with a -TV, -DT, -CD or -LD suffix, not inside a longer
            // token; e.g. stem "WXIA" matches "WXIA-DT" but not "WXIAX".
            identity = Pattern.compile("(?<![A-Z0-9])" + Pattern.quote(stem())
                    + "(?:-(?:TV|DT|CD|LD))?(?![A-Z0-9])"); }
        String stem() { return call.replaceFirst("-(TV|DT|CD|LD)$", ""); }
    }
    static final class County {
        final String geoid, city, state, name;
        final double residentialShare;
        County(String[] f) { geoid = f[1]; city = f[2]; state = f[3]; name = f[4];
            // The share was already checked to lie in 0..1 by crosswalk, so parsing here does not
            // fail for loaded rows.
            residentialShare = Double.parseDouble(f[5]); }
    }
    static final class Place {
        final String zip, city, state, county;
        Place(String[] f) { zip = f[0]; city = f[1]; state = f[2]; county = f[3]; }
        /**
         * The county part is omitted when the county field is empty.
         */
        String label() { return city + ", " + state + (county.isEmpty() ? "" : " \u00b7 " + county + " County"); }
    }
}
