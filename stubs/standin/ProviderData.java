// A stand-in for an IPTV provider, for running and testing the app here; not part of the app.
// The provider's catalog, read from the data folder (stubs/provider-data): the account, channels,
// guide programmes, movies and series.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ProviderData {
    static final class Category {
        final String id, name;
        Category(String[] row) { id = row[0]; name = row[1]; }
    }

    static final class Channel {
        final String id, num, name, epg, category;
        final int archiveDays, failStatus;
        Channel(String[] row) {
            id = row[0]; num = row[1]; name = row[2]; epg = row[3]; category = row[4];
            archiveDays = Integer.parseInt(row[5]); failStatus = Integer.parseInt(row[6]);
        }
    }

    /** One programme of a channel's repeating cycle. */
    static final class Show {
        final String epg, title, description;
        final long minutes;
        Show(String[] row) { epg = row[0]; minutes = Long.parseLong(row[1]); title = row[2]; description = row[3]; }
    }

    /** A programme laid out in time (epoch ms). */
    static final class Programme {
        final Show show;
        final long start, stop;
        Programme(Show show, long start) { this.show = show; this.start = start; stop = start + show.minutes * 60_000; }
    }

    static final class Movie {
        final String id, name, category, year, rating, genre, director, cast, seconds, ext, plot;
        Movie(String[] row) {
            id = row[0]; name = row[1]; category = row[2]; year = row[3]; rating = row[4]; genre = row[5];
            director = row[6]; cast = row[7]; seconds = row[8]; ext = row[9]; plot = row[10];
        }
    }

    static final class Series {
        final String id, name, category, year, rating, genre, director, cast, plot;
        Series(String[] row) {
            id = row[0]; name = row[1]; category = row[2]; year = row[3]; rating = row[4]; genre = row[5];
            director = row[6]; cast = row[7]; plot = row[8];
        }
    }

    static final class Episode {
        final String id, series, season, number, title, seconds, ext, plot;
        Episode(String[] row) {
            id = row[0]; series = row[1]; season = row[2]; number = row[3]; title = row[4];
            seconds = row[5]; ext = row[6]; plot = row[7];
        }
    }

    final Properties account = new Properties();
    final List<Category> liveCategories = new ArrayList<>(), vodCategories = new ArrayList<>(),
            seriesCategories = new ArrayList<>();
    final List<Channel> channels = new ArrayList<>();
    final List<Show> shows = new ArrayList<>();
    final List<Movie> movies = new ArrayList<>();
    final List<Series> series = new ArrayList<>();
    final List<Episode> episodes = new ArrayList<>();

    ProviderData(Path folder) throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream(folder.resolve("account.properties").toFile()), StandardCharsets.UTF_8)) {
            account.load(in);
        }
        for (String[] row : rows(folder, "live-categories.tsv")) liveCategories.add(new Category(row));
        for (String[] row : rows(folder, "vod-categories.tsv")) vodCategories.add(new Category(row));
        for (String[] row : rows(folder, "series-categories.tsv")) seriesCategories.add(new Category(row));
        for (String[] row : rows(folder, "channels.tsv")) channels.add(new Channel(row));
        for (String[] row : rows(folder, "programmes.tsv")) shows.add(new Show(row));
        for (String[] row : rows(folder, "movies.tsv")) movies.add(new Movie(row));
        for (String[] row : rows(folder, "series.tsv")) series.add(new Series(row));
        for (String[] row : rows(folder, "episodes.tsv")) episodes.add(new Episode(row));
    }

    /** Tab-separated rows; blank lines and lines starting with # are skipped. */
    private static List<String[]> rows(Path folder, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(folder.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    Channel channel(String id) {
        for (Channel c : channels) if (c.id.equals(id)) return c;
        return null;
    }

    Movie movie(String id) {
        for (Movie m : movies) if (m.id.equals(id)) return m;
        return null;
    }

    Series series(String id) {
        for (Series s : series) if (s.id.equals(id)) return s;
        return null;
    }

    Episode episode(String id) {
        for (Episode e : episodes) if (e.id.equals(id)) return e;
        return null;
    }

    String categoryName(List<Category> categories, String id) {
        for (Category c : categories) if (c.id.equals(id)) return c.name;
        return "";
    }

    /**
     * The channel's programmes that overlap [from, to). Its shows repeat back to back from the
     * epoch, so the same programme is always at the same time.
     */
    List<Programme> programmes(String epg, long from, long to) {
        List<Show> cycle = new ArrayList<>();
        long length = 0;
        for (Show s : shows) {
            if (s.epg.equals(epg)) {
                cycle.add(s);
                length += s.minutes * 60_000;
            }
        }
        List<Programme> out = new ArrayList<>();
        if (length == 0) return out;
        long start = Math.floorDiv(from, length) * length;
        for (int i = 0; start < to; i = (i + 1) % cycle.size()) {
            Programme p = new Programme(cycle.get(i), start);
            if (p.stop > from) out.add(p);
            start = p.stop;
        }
        return out;
    }
}
