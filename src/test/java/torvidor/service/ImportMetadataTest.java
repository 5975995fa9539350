/*
 * Checks how song metadata is built from audio files and how the library importer adds them to the
 * store. Detection is expected to prefer MP3 tags, fall back to the file name and parent folder,
 * and leave already-set fields alone when merging. The importer test covers skipping non-audio
 * files, walking into subfolders, matching stored paths regardless of letter case or "..", and
 * placeholder values for missing fields.
 */
package torvidor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import torvidor.TestSupport;
import torvidor.model.Song;

public class ImportMetadataTest extends TestSupport {

    @Test
    public void fileNameAndFolderFillWhatTheFileLacks() throws Exception {
        // The name "03_The Band - Song_Name" is expected to lose its leading track number and
        // underscore, split at " - " into artist and title, and have its remaining underscore
        // turned into a space. The parent folder becomes the album.
        Song s = AudioMetadataReader.detect(wav("My Album/03_The Band - Song_Name.wav", 2));
        assertEquals("Song Name", s.getTitle());
        assertEquals("The Band", s.getArtist());
        assertEquals("My Album", s.getAlbum());
        assertEquals(2, s.getDurationSeconds());
        assertEquals(new File(tmp.getRoot(), "My Album/03_The Band - Song_Name.wav").getAbsolutePath(), s.getFilePath());

        // With nothing before the dash, the whole name stays the title and the artist is left
        // empty.
        Song plain = AudioMetadataReader.detect(wav("x/- Only Title.wav", 0.1));
        assertEquals("- Only Title", plain.getTitle());
        assertEquals("", plain.getArtist());
        // A file that does not exist still yields a song, only without a path.
        assertNull(AudioMetadataReader.detect(new File(tmp.getRoot(), "absent.wav")).getFilePath());
    }

    @Test
    public void mp3TagsComeFirst() {
        Song s = AudioMetadataReader.detect(mp3());
        assertEquals("Mp3 Title", s.getTitle());
        assertEquals("Mp3 Artist", s.getArtist());
        assertEquals("Mp3 Album", s.getAlbum());
        assertEquals(2004, s.getYear());
        assertEquals("Jazz", s.getGenre());
        assertEquals(2, s.getDurationSeconds());
    }

    @Test
    public void fillMissingKeepsWhatIsSet() {
        Song s = new Song();
        s.setTitle("Mine");
        s.setYear(1999);
        AudioMetadataReader.fillMissing(s, mp3());
        assertEquals("Mine", s.getTitle());
        assertEquals(1999, s.getYear());
        assertEquals("Mp3 Artist", s.getArtist());
        assertEquals(2, s.getDurationSeconds());
        assertEquals(mp3().getAbsolutePath(), s.getFilePath());
    }

    @Test
    public void importerSkipsKnownPathsAndOtherFilesAndFillsPlaceholders() throws Exception {
        File root = wav("lib/Known.wav", 0.1).getParentFile();
        wav("lib/deep/er/New One.WAV", 0.1);
        Files.write(new File(root, "cover.jpg").toPath(), new byte[] {1});
        // The known song is stored under a path written with ".." and upper case, yet
        // lib/Known.wav is still skipped below, so the importer must match it to the same file.
        addSong("Known", "Someone", "Pop", 1, new File(root.getPath() + "/../lib/KNOWN.WAV"));
        MusicLibraryImporter importer = new MusicLibraryImporter(service);
        // Passing a plain file instead of a directory imports nothing.
        assertEquals(0, importer.importDirectory(new File(root, "cover.jpg")));
        assertEquals(1, importer.importDirectory(root));
        List<Song> songs = reopenStore().getAllSongs();
        assertEquals(2, songs.size());
        // The new song's album comes from its nearest folder "er", and its missing artist and
        // genre get placeholder texts.
        assertEquals("New One", songs.get(1).getTitle());
        assertEquals("Artiste inconnu", songs.get(1).getArtist());
        assertEquals("Non classe", songs.get(1).getGenre());
        assertEquals("er", songs.get(1).getAlbum());
        // A second pass finds only stored paths, so the count is zero.
        assertEquals(0, importer.importDirectory(root));
    }
}
