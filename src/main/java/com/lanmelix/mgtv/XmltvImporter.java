/*
 * Parses an XMLTV document held in a string with a SAX handler, collecting stations keyed by
 * channel id in document order, and the programmes that are on now or start within 48 hours. The
 * handler counts nesting depth so that only second-level channel and programme elements open a
 * record. It buffers character text between tags, and on each closing tag copies that text into
 * the open station or programme. Oversized input, over-long text, too many stations or programmes,
 * and a document with no stations all end the import with an exception instead of cutting the data
 * short.
 */
package com.lanmelix.mgtv;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class XmltvImporter {
    /**
     * Limit on the input length in chars, checked before any parsing.
     */
    static final int MAX_CHARS = 32 * 1024 * 1024;

    static final class Station {
        String id;
        String icon = "";
        final List<String> names = new ArrayList<>();
    }

    static final class Programme {
        String channel;
        long start;
        long stop;
        String title = "";
        String description = "";
    }

    static final class Result {
        final Map<String, Station> stations = new LinkedHashMap<>();
        final List<Programme> programmes = new ArrayList<>();
    }

    static Result parse(String xml, long now) throws Exception {
        if (xml.length() > MAX_CHARS) throw new IOException("XMLTV exceeds the import limit.");
        // Any occurrence of these markers, even inside text and in any letter case, rejects the
        // whole document.
        if (xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")
                || xml.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
            throw new IOException("XMLTV DTDs and entities are not supported.");
        }
        Result result = new Result();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        DefaultHandler handler = new DefaultHandler() {
            Station station;
            Programme programme;
            StringBuilder text = new StringBuilder();
            boolean tv;
            int depth;

            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                throw new SAXException("External entities are disabled.");
            }

            @Override
            public void startElement(String uri, String local, String name, Attributes attrs)
                    throws SAXException {
                // With namespace awareness the local name is normally set; the qualified name is
                // used when it is empty.
                String element = local.isEmpty() ? name : local;
                depth++;
                if (depth == 1) {
                    if (!"tv".equals(element)) throw new SAXException("Expected XMLTV root.");
                    tv = true;
                }
                // The buffer is cleared at every start tag and end tag, so the value read at an
                // end tag holds only text since the last tag.
                text.setLength(0);
                if ("channel".equals(element) && depth == 2) {
                    station = new Station();
                    station.id = attrs.getValue("id");
                }
                // An icon met while a station is open sets its icon; a later icon overwrites an
                // earlier one.
                if ("icon".equals(element) && station != null) {
                    station.icon = attrs.getValue("src") == null ? "" : attrs.getValue("src");
                }
                if ("programme".equals(element) && depth == 2) {
                    programme = new Programme();
                    programme.channel = attrs.getValue("channel");
                    // A missing attribute reads as 0 through time.
                    programme.start = time(attrs.getValue("start"));
                    programme.stop = time(attrs.getValue("stop"));
                }
            }

            @Override
            public void characters(char[] chars, int start, int length) throws SAXException {
                // Caps the text gathered since the last tag at 256K chars, across all the chunks
                // SAX delivers.
                if (text.length() + length > 256 * 1024) {
                    throw new SAXException("XMLTV text field exceeds the limit.");
                }
                text.append(chars, start, length);
            }

            @Override
            public void endElement(String uri, String local, String name) throws SAXException {
                String element = local.isEmpty() ? name : local;
                String value = text.toString().trim();
                // Several display names are all kept in order, and empty ones are skipped.
                if (station != null && "display-name".equals(element) && !value.isEmpty()) {
                    station.names.add(value);
                }
                if (programme != null) {
                    // A later title or desc overwrites an earlier one, so with several language
                    // variants the last one wins.
                    if ("title".equals(element)) programme.title = value;
                    if ("desc".equals(element)) programme.description = value;
                }
                if ("channel".equals(element) && depth == 2 && station != null) {
                    // A channel without an id is dropped without error, while a repeated id fails
                    // the import.
                    if (station.id != null && !station.id.isEmpty()) {
                        if (result.stations.containsKey(station.id)) {
                            throw new SAXException("Duplicate XMLTV channel ID.");
                        }
                        if (result.stations.size() >= 20_000) {
                            throw new SAXException("Too many XMLTV stations.");
                        }
                        result.stations.put(station.id, station);
                    }
                    station = null;
                }
                if ("programme".equals(element) && depth == 2 && programme != null) {
                    keep(programme);
                    programme = null;
                }
                // Depth drops only after the checks, so depth 2 here matches the same element that
                // depth 2 matched in startElement.
                depth--;
                text.setLength(0);
            }

            /** Keeps a programme that is on now or starts within the next 48 hours. */
            void keep(Programme candidate) throws SAXException {
                // With now = 0, a programme from 47h to 49h is kept, one ending exactly at 0 is
                // not, and one starting at 48h is not.
                boolean current = candidate.channel != null && candidate.stop > candidate.start
                        && candidate.stop > now && candidate.start < now + 48L * 60 * 60 * 1000;
                if (current) {
                    if (result.programmes.size() >= 20_000) {
                        throw new SAXException("Too many current XMLTV programmes.");
                    }
                    result.programmes.add(candidate);
                }
            }
        };
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        if (result.stations.isEmpty()) throw new IOException("XMLTV contains no stations.");
        return result;
    }

    private static long time(String value) {
        if (value == null) return 0;
        String normalized = value.trim();
        // A 12-digit value with minutes but no seconds gets "00" inserted before any offset,
        // making 14 digits.
        if (normalized.matches("\\d{12}(?:\\s*[+-]\\d{4})?")) {
            normalized = normalized.substring(0, 12) + "00" + normalized.substring(12);
        }
        // A 14-digit time with no offset is taken as +0000.
        if (normalized.matches("\\d{14}")) normalized += " +0000";
        return EpgTime.parse(normalized, "UTC");
    }
}
