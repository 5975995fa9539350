/*
 * Keeps playlists in playlists.csv under the data directory, one line per playlist with |
 * separated fields and song IDs joined by commas. Every read parses the whole file, and save and
 * delete read all rows, change the list in memory and rewrite the file. Song IDs are turned into
 * Song objects through the given SongDAO while parsing, so a loaded playlist holds only songs that
 * still exist there. New IDs come from a counter set one above the highest ID in the file at
 * construction.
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

import torvidor.model.Playlist;
import torvidor.model.Song;

/**
 * Data Access Object for Playlist persistence.
 * Stores playlists as CSV with song IDs (comma-separated).
 * File format: id|name|description|songIds
 */
public class PlaylistDAO {

    private final String filePath;
    private final SongDAO songDAO;
    /**
     * Next ID for a new playlist; set by initNextId and only raised by save, so IDs of deleted
     * playlists are not reused while this object lives.
     */
    private int nextId = 1;

    public PlaylistDAO(String dataDir, SongDAO songDAO) {
        this.filePath = dataDir + File.separator + "playlists.csv";
        this.songDAO = songDAO;
        // Creates the data folder if absent so writeAll can open the file; the result is not
        // checked.
        new File(dataDir).mkdirs();
        initNextId();
    }

    private void initNextId() {
        for (Playlist p : findAll()) {
            // E.g. stored IDs 2, 7 and 4 give nextId 8; an empty or missing file leaves 1.
            if (p.getId() >= nextId) nextId = p.getId() + 1;
        }
    }

    public List<Playlist> findAll() {
        List<Playlist> playlists = new ArrayList<>();
        File f = new File(filePath);
        // A missing file means no playlists yet and yields an empty list.
        if (!f.exists()) return playlists;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines and lines starting with # are skipped, which covers the header that
                // writeAll puts first.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                Playlist pl = parseLine(line);
                if (pl != null) playlists.add(pl);
            }
        } catch (IOException e) {
            // A read error only prints to stderr and returns the rows read before it.
            System.err.println("Error reading playlists: " + e.getMessage());
        } finally {
            if (br != null) try { br.close(); } catch (IOException ignored) {}
        }
        return playlists;
    }

    public Playlist findById(int id) {
        for (Playlist p : findAll()) {
            if (p.getId() == id) return p;
        }
        return null;
    }

    public Playlist save(Playlist playlist) {
        List<Playlist> playlists = findAll();
        // ID 0 marks a new playlist, which gets the next ID and is appended. Any other ID replaces
        // the first row with that ID; if none matches, the rows are rewritten unchanged.
        if (playlist.getId() == 0) {
            playlist.setId(nextId++);
            playlists.add(playlist);
        } else {
            for (int i = 0; i < playlists.size(); i++) {
                if (playlists.get(i).getId() == playlist.getId()) {
                    playlists.set(i, playlist);
                    break;
                }
            }
        }
        writeAll(playlists);
        return playlist;
    }

    public boolean delete(int id) {
        List<Playlist> playlists = findAll();
        boolean removed = false;
        // Removes at most one row with this ID and rewrites the file only when one was found; the
        // return value reports which.
        for (int i = playlists.size() - 1; i >= 0; i--) {
            if (playlists.get(i).getId() == id) {
                playlists.remove(i);
                removed = true;
                break;
            }
        }
        if (removed) writeAll(playlists);
        return removed;
    }

    private void writeAll(List<Playlist> playlists) {
        PrintWriter pw = null;
        try {
            // Opening the stream empties the file before writing, and write errors only print to
            // stderr, so callers get no failure signal.
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8));
            pw.println("# id|name|description|songIds(comma-separated)");
            for (Playlist pl : playlists) {
                StringBuilder ids = new StringBuilder();
                for (Song s : pl.getSongs()) {
                    // E.g. songs with IDs 3, 5 and 9 give 3,5,9; an empty playlist leaves the last
                    // field empty.
                    if (ids.length() > 0) ids.append(",");
                    ids.append(s.getId());
                }
                pw.println(pl.getId() + "|" + escape(pl.getName()) + "|" +
                           escape(pl.getDescription()) + "|" + ids.toString());
            }
        } catch (IOException e) {
            System.err.println("Error writing playlists: " + e.getMessage());
        } finally {
            if (pw != null) pw.close();
        }
    }

    private Playlist parseLine(String line) {
        try {
            // Split only on separators not escaped with a backslash
            String[] p = split(line);
            // Fewer than three fields skips the line, and the song ID field is optional; a
            // non-numeric playlist ID throws and also ends as null.
            if (p.length < 3) return null;
            Playlist pl = new Playlist();
            pl.setId(Integer.parseInt(p[0].trim()));
            pl.setName(unescape(p[1]));
            pl.setDescription(unescape(p[2]));
            if (p.length > 3 && !p[3].trim().isEmpty()) {
                // Each ID costs a full read of the song file in findById. IDs that fail to parse
                // or match no song are skipped, so the next save drops them.
                for (String idStr : p[3].trim().split(",")) {
                    try {
                        int songId = Integer.parseInt(idStr.trim());
                        Song s = songDAO.findById(songId);
                        if (s != null) pl.addSong(s);
                    } catch (Exception ignored) {}
                }
            }
            return pl;
        } catch (Exception e) {
            return null;
        }
    }

    private String escape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the ones added before | and n are not doubled again;
        // e.g. a|b becomes a\|b. A null value is stored as empty.
        return s.replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n");
    }

    private String unescape(String s) {
        if (s == null) return "";
        // Trimming means leading or trailing spaces in names and descriptions do not survive a
        // save and reload.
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
        return out.toString().trim();
    }

    /** The fields between the | separators; a backslash escapes the character after it. */
    private String[] split(String line) {
        List<String> fields = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            // The backslash and the character after it stay in the field for unescape; only an
            // unescaped | ends a field. E.g. 3|Road\|Trip|x|1 splits into 3, Road\|Trip, x and 1.
            if (line.charAt(i) == '\\') i++;
            else if (line.charAt(i) == '|') { fields.add(line.substring(start, i)); start = i + 1; }
        }
        // The text after the last separator is always added, so a line ending in | gives a last
        // empty field.
        fields.add(line.substring(start));
        return fields.toArray(new String[0]);
    }
}
