/*
 * Walks a folder tree and adds to the catalog every file with a known audio extension whose path
 * is not already stored. importDirectory gathers the normalized paths of all catalog songs. scan
 * then recurses and shares that set, adding each saved path so that a file reached twice in one
 * run is saved once. Metadata comes from AudioMetadataReader, with default artist and genre when
 * none is found.
 */
package torvidor.service;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import torvidor.model.Song;

public class MusicLibraryImporter {

    private static final String[] EXTENSIONS = {".mp3", ".wav", ".wave", ".aac", ".flac",
            ".ogg", ".oga", ".m4a", ".alac", ".wma", ".aiff", ".aif", ".au"};

    private final CatalogService service;

    public MusicLibraryImporter(CatalogService service) { this.service = service; }

    /**
     * Returns how many songs were saved, or 0 when root is null or not a directory.
     */
    public int importDirectory(File root) {
        if (root == null || !root.isDirectory()) return 0;
        Set<String> known = new HashSet<String>();
        for (Song song : service.getAllSongs()) {
            known.add(normalize(song.getFilePath() == null ? null : new File(song.getFilePath())));
        }
        return scan(root, known);
    }

    /**
     * listFiles returns null when a folder cannot be read, which counts as 0 instead of stopping
     * the import.
     */
    private int scan(File file, Set<String> known) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) return 0;
            int count = 0;
            for (File child : children) count += scan(child, known);
            return count;
        }
        if (!isAudio(file)) return 0;
        String path = normalize(file);
        if (known.contains(path)) return 0;
        Song song = AudioMetadataReader.detect(file);
        // Defaults are needed because detect leaves the artist blank when there is no tag and no "
        // - " in the name, and it never takes a genre from the name.
        if (song.getArtist() == null || song.getArtist().trim().isEmpty()) {
            song.setArtist("Artiste inconnu");
        }
        if (song.getGenre() == null || song.getGenre().trim().isEmpty()) {
            song.setGenre("Non classe");
        }
        service.saveSong(song);
        known.add(path);
        return 1;
    }

    private int readDuration(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            Object microseconds = format.properties().get("duration");
            if (microseconds instanceof Long) return (int) ((Long) microseconds / 1_000_000L);
            if (format.getFrameLength() > 0 && format.getFormat().getFrameRate() > 0) {
                return Math.round(format.getFrameLength() / format.getFormat().getFrameRate());
            }
        } catch (Exception ignored) { }
        return 0;
    }

    private boolean isAudio(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        // Names are lowercased first, so ".MP3" matches ".mp3".
        for (String extension : EXTENSIONS) if (name.endsWith(extension)) return true;
        return false;
    }

    /**
     * Canonical, lowercased paths make "Music/../Music/A.MP3" and "music/a.mp3" compare equal.
     * Songs without a path map to "", which no real file produces.
     */
    private String normalize(File file) {
        if (file == null || file.getPath().trim().isEmpty()) return "";
        try { return file.getCanonicalPath().toLowerCase(Locale.ROOT); }
        catch (IOException e) { return file.getAbsolutePath().toLowerCase(Locale.ROOT); }
    }

    private String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
