/*
 * Keeps songs in songs.csv under the data directory, one line of eleven | separated fields per
 * song. Every finder reads and parses the whole file and filters in memory, while save and delete
 * change the full list and rewrite every row. New IDs come from a counter set one above the
 * highest stored ID when the object is built. Text fields go through escape and unescape so that
 * |, backslashes and newlines in titles or paths survive a save and reload.
 */
package torvidor.dao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import torvidor.model.Song;

/**
 * Data Access Object for Song persistence.
 * Strategy: flat CSV file in the data directory.
 * File format: id|title|artist|album|year|genre|duration|filePath|rating|favorite|playCount
 */
public class SongDAO {

    private final String filePath;
    /**
     * Next ID for a new song; only raised by save, so IDs of deleted songs are not reused while
     * this object lives.
     */
    private int nextId = 1;

    public SongDAO(String dataDir) {
        this.filePath = dataDir + File.separator + "songs.csv";
        // Creates the data folder if absent so writeAll can open the file; the result is not
        // checked.
        new File(dataDir).mkdirs();
        initNextId();
    }

    private void initNextId() {
        for (Song s : findAll()) {
            // E.g. stored IDs 5, 12 and 9 give nextId 13; an empty or missing file leaves 1.
            if (s.getId() >= nextId) nextId = s.getId() + 1;
        }
    }

    public List<Song> findAll() {
        List<Song> songs = new ArrayList<>();
        File f = new File(filePath);
        // A missing file means an empty catalog.
        if (!f.exists()) return songs;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines and # lines, including the header written by writeAll, are skipped.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                Song s = parseLine(line);
                if (s != null) songs.add(s);
            }
        } catch (IOException e) {
            // A read error only prints to stderr and returns the rows read before it.
            System.err.println("Error reading songs: " + e.getMessage());
        } finally {
            if (br != null) try { br.close(); } catch (IOException ignored) {}
        }
        return songs;
    }

    public Song findById(int id) {
        for (Song s : findAll()) {
            if (s.getId() == id) return s;
        }
        return null;
    }

    public List<Song> findByArtist(String artist) {
        List<Song> result = new ArrayList<>();
        for (Song s : findAll()) {
            // Compares the whole artist ignoring case, not a part of it.
            if (s.getArtist().equalsIgnoreCase(artist)) result.add(s);
        }
        return result;
    }

    public List<Song> findByGenre(String genre) {
        List<Song> result = new ArrayList<>();
        for (Song s : findAll()) {
            if (s.getGenre().equalsIgnoreCase(genre)) result.add(s);
        }
        return result;
    }

    public List<Song> search(String query) {
        List<Song> result = new ArrayList<>();
        // Case-insensitive substring match on title, artist, album or genre; e.g. rock matches the
        // genre Rock and the title Rocket. An empty query matches every song.
        String q = query.toLowerCase();
        for (Song s : findAll()) {
            if (s.getTitle().toLowerCase().contains(q)
                    || s.getArtist().toLowerCase().contains(q)
                    || s.getAlbum().toLowerCase().contains(q)
                    || s.getGenre().toLowerCase().contains(q)) {
                result.add(s);
            }
        }
        return result;
    }

    public Song save(Song song) {
        List<Song> songs = findAll();
        // ID 0 marks a new song, which gets the next ID and is appended; any other ID replaces the
        // first row with that ID, and with no match the rows are rewritten unchanged.
        if (song.getId() == 0) {
            song.setId(nextId++);
            songs.add(song);
        } else {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == song.getId()) {
                    songs.set(i, song);
                    break;
                }
            }
        }
        writeAll(songs);
        return song;
    }

    public boolean delete(int id) {
        List<Song> songs = findAll();
        boolean removed = false;
        for (int i = songs.size() - 1; i >= 0; i--) {
            if (songs.get(i).getId() == id) {
                songs.remove(i);
                removed = true;
                break;
            }
        }
        // The file is rewritten only when a row was removed, and the result tells the caller
        // whether the ID existed.
        if (removed) writeAll(songs);
        return removed;
    }

    private void writeAll(List<Song> songs) {
        PrintWriter pw = null;
        try {
            // Opening the stream empties the file first, and write errors only print to stderr, so
            // callers get no failure signal.
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8));
            pw.println("# id|title|artist|album|year|genre|duration|filePath|rating|favorite|playCount");
            for (Song s : songs) {
                // Year, duration, rating, favorite and play count are written as plain text
                // without escaping; the field order must match the indexes in parseLine.
                pw.println(
                    escape(s.getId()) + "|" + escape(s.getTitle()) + "|" + escape(s.getArtist()) + "|"
                    + escape(s.getAlbum()) + "|" + s.getYear() + "|" + escape(s.getGenre()) + "|"
                    + s.getDurationSeconds() + "|" + escape(s.getFilePath()) + "|"
                    + s.getRating() + "|" + s.isFavorite() + "|" + s.getPlayCount()
                );
            }
        } catch (IOException e) {
            System.err.println("Error writing songs: " + e.getMessage());
        } finally {
            if (pw != null) pw.close();
        }
    }

    private Song parseLine(String line) {
        try {
            // Split only on separators not escaped with a backslash
            String[] p = split(line);
            // All eleven fields are required. Only an unparsable ID drops the line; bad numbers in
            // other fields become 0 through parseInt.
            if (p.length < 11) return null;
            Song s = new Song();
            s.setId(Integer.parseInt(p[0].trim()));
            s.setTitle(unescape(p[1]));
            s.setArtist(unescape(p[2]));
            s.setAlbum(unescape(p[3]));
            s.setYear(parseInt(p[4], 0));
            s.setGenre(unescape(p[5]));
            s.setDurationSeconds(parseInt(p[6], 0));
            s.setFilePath(unescape(p[7]));
            s.setRating(parseInt(p[8], 0));
            // Any text other than true, in any case, reads as false.
            s.setFavorite(Boolean.parseBoolean(p[9].trim()));
            s.setPlayCount(parseInt(p[10], 0));
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    private String escape(Object o) {
        if (o == null) return "";
        // A backslash is written as \\, | as \| and a newline as the two characters \n. unescape
        // reverses all three.
        return o.toString().replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n");
    }

    private String unescape(String s) {
        if (s == null) return "";
        // One pass, so that an escaped backslash before an n stays a backslash and an n. A
        // backslash before any other character is kept as it is.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && "\\|n".indexOf(s.charAt(i + 1)) >= 0) {
                c = s.charAt(++i) == 'n' ? '\n' : s.charAt(i);
            }
            out.append(c);
        }
        // Trimming drops leading and trailing spaces from titles and paths on reload.
        return out.toString().trim();
    }

    /** The fields between the | separators; a backslash escapes the character after it. */
    private String[] split(String line) {
        List<String> fields = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            // Skipping the next character keeps an escaped | inside the field; a backslash at the
            // very end just ends the loop.
            if (line.charAt(i) == '\\') i++;
            else if (line.charAt(i) == '|') { fields.add(line.substring(start, i)); start = i + 1; }
        }
        fields.add(line.substring(start));
        return fields.toArray(new String[0]);
    }

    private int parseInt(String s, int def) {
        // Trims first, so " 2004 " parses as 2004; empty or non-numeric text gives def.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
}
