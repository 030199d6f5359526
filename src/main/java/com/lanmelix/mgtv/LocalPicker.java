package com.lanmelix.mgtv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The offline place table behind a local area (local-area/us-places.tsv: city, state, latitude,
 * longitude; tab-separated, one place a line) and the time-zone test LocalArea puts a connection's
 * reported state to.
 */
final class LocalPicker {
    /** A local centre, its label ("City, ST") and where it came from. */
    static final class Area {
        final double lat;
        final double lon;
        final String label;
        final String source;
        Area(double lat, double lon, String label, String source) {
            this.lat = lat;
            this.lon = lon;
            this.label = label;
            this.source = source;
        }
    }

    /** The online FCC answer for one call sign. */
    static final class Fcc {
        final boolean found;
        final String city;
        final String state;
        final String virtual;
        final List<String> network;
        final boolean licensed;
        Fcc(boolean found, String city, String state, String virtual, List<String> network,
            boolean licensed) {
            this.found = found;
            this.city = city;
            this.state = state;
            this.virtual = virtual;
            this.network = network;
            this.licensed = licensed;
        }
    }

    /**
     * US states by the zone families they have ground in; a state split between zones is in
     * each of them.
     */
    private static final Map<String, String> FAMILIES = new HashMap<>();
    static {
        FAMILIES.put("eastern", "CT DC DE FL GA IN KY MA MD ME MI NC NH NJ NY OH PA RI SC TN VA VT WV");
        FAMILIES.put("central", "AL AR FL IA IL IN KS KY LA MI MN MO MS ND NE OK SD TN TX WI");
        FAMILIES.put("mountain", "AZ CO ID KS MT ND NE NM NV OR SD TX UT WY");
        FAMILIES.put("pacific", "CA ID NV OR WA");
        FAMILIES.put("alaska", "AK");
        // Hawaii-Aleutian time covers Hawaii and Alaska's western Aleutians.
        FAMILIES.put("hawaii", "AK HI");
        FAMILIES.put("atlantic", "PR VI");
    }

    /** "city,ST" (city as TitleMatch.normalize gives it) to {lat, lon}. */
    private final Map<String, double[]> places = new HashMap<>();

    /** Reads the whole table; any malformed line fails the load. The reader is not closed. */
    LocalPicker(Reader input) throws IOException {
        BufferedReader lines = new BufferedReader(input);
        for (String line; (line = lines.readLine()) != null; ) {
            if (line.isEmpty()) continue;
            String[] f = line.split("\t", -1);
            if (f.length != 4 || f[0].isEmpty() || f[1].isEmpty()) throw new IOException("Invalid place data");
            double lat, lon;
            try {
                lat = Double.parseDouble(f[2]);
                lon = Double.parseDouble(f[3]);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid place data");
            }
            // The negated test also refuses NaN.
            if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) throw new IOException("Invalid place data");
            places.put(key(f[0], f[1]), new double[] {lat, lon});
        }
    }

    private static String key(String city, String state) {
        return TitleMatch.normalize(city) + "," + state.trim().toUpperCase(Locale.US);
    }

    /** The table's centre of a city, labelled as given; null for a place it doesn't hold. */
    Area areaFor(String city, String state, String label) {
        if (city == null || state == null) return null;
        double[] at = places.get(key(city, state));
        return at == null ? null : new Area(at[0], at[1], label, "offline");
    }

    /**
     * The US zone family of a time zone ("eastern", "central", "mountain", "pacific", "alaska",
     * "hawaii", "atlantic" for Puerto Rico and the Virgin Islands) from its standard offset, or ""
     * for a zone outside the US or an unknown id; America/Bogota shares New York's offset but is
     * not eastern.
     */
    static String zoneFamily(String zoneId, int rawOffsetMinutes) {
        String region;
        try {
            region = android.icu.util.TimeZone.getRegion(zoneId);
        } catch (RuntimeException unknown) {
            return "";
        }
        if (!region.equals("US") && !region.equals("PR") && !region.equals("VI")) return "";
        switch (rawOffsetMinutes) {
            case -240: return "atlantic";
            case -300: return "eastern";
            case -360: return "central";
            case -420: return "mountain";
            case -480: return "pacific";
            case -540: return "alaska";
            case -600: return "hawaii";
            default: return "";
        }
    }

    /** Whether a state (two-letter code) has ground in a zone family; never for an unknown family. */
    static boolean zoneFits(String state, String family) {
        String states = family == null ? null : FAMILIES.get(family);
        if (states == null || state == null || state.trim().length() != 2) return false;
        return (" " + states + " ").contains(" " + state.trim().toUpperCase(Locale.US) + " ");
    }
}
