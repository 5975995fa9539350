/*
 * Builds a Song from an audio file by reading the tag properties that the installed Java Sound
 * readers expose, then filling gaps from the file name and its parent folder. detect never throws.
 * A missing file yields a blank Song, and an unreadable format skips straight to the name-based
 * fallbacks. fillMissing runs detect and copies only what the caller's Song still lacks.
 */
package torvidor.service;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import torvidor.model.Song;

public final class AudioMetadataReader {

    private AudioMetadataReader() {}

    public static Song detect(File file) {
        Song song = new Song();
        if (file == null || !file.isFile()) {
            return song;
        }
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            Map<String, Object> p = format.properties();
            song.setTitle(text(p, "title", "mp3.id3tag.title"));
            song.setArtist(text(p, "author", "artist", "mp3.id3tag.artist"));
            song.setAlbum(text(p, "album", "mp3.id3tag.album"));
            song.setGenre(text(p, "genre", "mp3.id3tag.genre"));
            song.setYear(year(p));

            // The "duration" property is in microseconds and is truncated, so 245_900_000 gives
            // 245. Without it, the length is frames over frame rate, rounded, so 441000 frames at
            // 44100 per second give 10.
            Object microseconds = p.get("duration");
            if (microseconds instanceof Number) {
                song.setDurationSeconds((int) (((Number) microseconds).longValue() / 1_000_000L));
            } else if (format.getFrameLength() > 0 && format.getFormat().getFrameRate() > 0) {
                song.setDurationSeconds(Math.round(format.getFrameLength() / format.getFormat().getFrameRate()));
            }
        } catch (Exception ignored) {
            // Le traitement reste silencieux.
        }

        // Example: "03_Artist - Title.mp3" becomes "03 Artist - Title". Dropping the track number
        // and its separators gives "Artist - Title", and the split at " - " yields title "Title"
        // and artist "Artist". A prefix such as "1999" is kept, because at most three digits are
        // stripped.
        String stem = stripExtension(file.getName()).replace('_', ' ').trim();
        stem = stem.replaceFirst("^\\d{1,3}[ ._-]+", "").trim();
        int dash = stem.indexOf(" - ");
        if (isEmpty(song.getTitle())) {
            song.setTitle(dash > 0 ? stem.substring(dash + 3).trim() : stem);
        }
        if (isEmpty(song.getArtist()) && dash > 0) {
            song.setArtist(stem.substring(0, dash).trim());
        }
        // The folder name is used as album only when no tag supplied one.
        File parent = file.getParentFile();
        if (isEmpty(song.getAlbum()) && parent != null) {
            song.setAlbum(parent.getName());
        }
        song.setFilePath(file.getAbsolutePath());
        return song;
    }

    /**
     * Year and duration count as missing when zero or negative, and text fields when null or
     * blank.
     */
    public static void fillMissing(Song target, File file) {
        Song detected = detect(file);
        if (isEmpty(target.getTitle())) target.setTitle(detected.getTitle());
        if (isEmpty(target.getArtist())) target.setArtist(detected.getArtist());
        if (isEmpty(target.getAlbum())) target.setAlbum(detected.getAlbum());
        if (isEmpty(target.getGenre())) target.setGenre(detected.getGenre());
        if (target.getYear() <= 0) target.setYear(detected.getYear());
        if (target.getDurationSeconds() <= 0) target.setDurationSeconds(detected.getDurationSeconds());
        if (isEmpty(target.getFilePath())) target.setFilePath(detected.getFilePath());
    }

    private static String text(Map<String, Object> props, String... keys) {
        for (String key : keys) {
            Object value = props.get(key);
            if (value != null && !value.toString().trim().isEmpty()) return value.toString().trim();
        }
        return "";
    }

    /**
     * A Date is read with the default calendar. Any other value is searched for the first year
     * from 1900 to 2099, so "2003-05-01" gives 2003, and a value with no such year gives 0.
     */
    private static int year(Map<String, Object> props) {
        Object value = props.get("date");
        if (value == null) value = props.get("year");
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            return c.get(Calendar.YEAR);
        }
        if (value != null) {
            Matcher m = Pattern.compile("(19|20)\\d{2}").matcher(value.toString());
            if (m.find()) return Integer.parseInt(m.group());
        }
        return 0;
    }

    /**
     * Only the last dot counts, and a leading dot as in ".hidden" is not taken as an extension.
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
