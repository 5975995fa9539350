/*
 * Tests the file store through the service. Each test writes with one service and reads back with
 * a fresh one from reopenStore, which stands for a restart. The tests cover text with separators
 * and line breaks, id numbering, damaged CSV lines, rating limits, the ranking of plays, and the
 * removal of the old sample data only on exact matches.
 */
package torvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import torvidor.model.Playlist;
import torvidor.model.Song;
import torvidor.service.CatalogService;

public class StoreTest extends TestSupport {

    @Test
    public void songsPlaylistsFavouritesRatingsAndPlaysSurviveRestart() {
        // The title holds the field separator and a newline, and the next song's path holds
        // backslashes, including a backslash followed by n. The store has to keep these apart from
        // real separators and line breaks.
        Song a = addSong("Pipe | and\nnewline", "Artist", "Rock", 200, new File("/music/a.mp3"));
        Song b = addSong("Back\\", "Other", "Jazz", 100, new File("C:\\Music\\new\\b.mp3"));
        service.toggleFavorite(a);
        service.setRating(a, 4);
        service.recordPlay(a);
        service.recordPlay(a);
        Playlist pl = service.savePlaylist(new Playlist(0, "Trip | 1", "Line one\nline two"));
        service.addSongToPlaylist(pl, b);
        service.addSongToPlaylist(pl, a);

        CatalogService after = reopenStore();
        Song a2 = after.getSongById(a.getId());
        assertEquals("Pipe | and\nnewline", a2.getTitle());
        // Compared through File.getPath, so the expected value uses the platform's separator.
        assertEquals(new File("/music/a.mp3").getPath(), a2.getFilePath());
        assertTrue(a2.isFavorite());
        assertEquals(4, a2.getRating());
        assertEquals(2, a2.getPlayCount());
        assertEquals(200, a2.getDurationSeconds());
        Song b2 = after.getSongById(b.getId());
        assertEquals("Back\\", b2.getTitle());
        assertEquals("Other", b2.getArtist());
        assertEquals("C:\\Music\\new\\b.mp3", b2.getFilePath());
        assertFalse(b2.isFavorite());
        Playlist pl2 = after.getAllPlaylists().get(0);
        assertEquals("Trip | 1", pl2.getName());
        assertEquals("Line one\nline two", pl2.getDescription());
        // The playlist keeps insertion order, b then a, not id order.
        assertEquals(Arrays.asList(b.getId(), a.getId()),
            Arrays.asList(pl2.getSongs().get(0).getId(), pl2.getSongs().get(1).getId()));
    }

    @Test
    public void idsContinueAfterRestartAndUnknownIdsChangeNothing() {
        addSong("One", "A", "G", 1, null);
        Song two = addSong("Two", "A", "G", 1, null);
        // Deletes the first song, id 1, so only Two, with id 2, is left.
        service.deleteSong(1);
        CatalogService after = reopenStore();
        // The new song gets 3, not the freed id 1.
        assertEquals(3, after.saveSong(new Song()).getId());
        Song ghost = new Song();
        ghost.setId(42);
        // Saving a song whose id is not stored adds nothing, as the count of two below shows.
        after.saveSong(ghost);
        assertFalse(after.deleteSong(42));
        assertNull(after.getSongById(42));
        assertEquals(2, after.getAllSongs().size());
        assertEquals(two.getId(), after.getAllSongs().get(0).getId());
    }

    @Test
    public void malformedLinesAreSkippedAndMissingSongsLeavePlaylists() throws Exception {
        // The lines are a header comment, a valid row with an unreadable year and TRUE as
        // favourite, a row that is too short, a row with a non-numeric id, a blank line, and a row
        // with an escaped separator, an empty path and "no" as favourite.
        Files.write(new File(dataDir, "songs.csv").toPath(), Arrays.asList(
            "# header",
            "1|Good|A|Al|year?|G|61|/x.wav|3|TRUE|2",
            "2|Short|A",
            "x|Bad id|A|Al|2000|G|1|/y.wav|0|false|0",
            "",
            "5|Escaped \\| bar|A|Al|1999|G|1||0|no|0"), StandardCharsets.UTF_8);
        Files.write(new File(dataDir, "playlists.csv").toPath(), Arrays.asList(
            "7|Mix|desc|5,9,abc,1", "broken"), StandardCharsets.UTF_8);
        CatalogService store = reopenStore();
        List<Song> songs = store.getAllSongs();
        assertEquals(2, songs.size());
        // The unreadable year falls back to 0 instead of dropping the line.
        assertEquals(0, songs.get(0).getYear());
        // TRUE is read as true regardless of case, and "no" is read as false.
        assertTrue(songs.get(0).isFavorite());
        assertEquals("Escaped | bar", songs.get(1).getTitle());
        assertFalse(songs.get(1).isFavorite());
        // The next id is 6, one past the highest loaded id, 5.
        assertEquals(6, store.saveSong(new Song()).getId());
        List<Playlist> playlists = store.getAllPlaylists();
        assertEquals(1, playlists.size());
        // Id 9 is skipped because no such song was loaded, and abc because it is not a number; the
        // remaining order, 5 then 1, is kept.
        assertEquals(Arrays.asList(5, 1), Arrays.asList(
            playlists.get(0).getSongs().get(0).getId(), playlists.get(0).getSongs().get(1).getId()));
        // The next playlist id, 8, follows the loaded id 7, and the line "broken" is dropped.
        assertEquals(8, store.savePlaylist(new Playlist(0, "New", "")).getId());
    }

    @Test
    public void ratingsClampAndMostPlayedRanksOnlyPlayedSongs() {
        Song s = addSong("S", "A", "Rock", 1, null);
        // 7 is stored as 5 and -1 as 0, and each is checked after a reopen.
        service.setRating(s, 7);
        assertEquals(5, reopenStore().getSongById(s.getId()).getRating());
        service.setRating(s, -1);
        assertEquals(0, reopenStore().getSongById(s.getId()).getRating());

        // Plays for T0 to T4. The ranking goes by count, highest first, and the tie at 2 between
        // T0 and T3 comes out with T0 first.
        int[] plays = {2, 0, 5, 2, 1};
        for (int i = 0; i < plays.length; i++) {
            Song t = addSong("T" + i, "A", "Rock", 1, null);
            for (int n = 0; n < plays[i]; n++) service.recordPlay(t);
        }
        List<Song> top = service.getMostPlayed(3);
        assertEquals(Arrays.asList("T2", "T0", "T3"),
            Arrays.asList(top.get(0).getTitle(), top.get(1).getTitle(), top.get(2).getTitle()));
        // Only the four songs that were played are ranked, even though ten were asked for; S and
        // T1 have no plays.
        assertEquals(4, service.getMostPlayed(10).size());
        // The returned count is 4, the number of songs that had plays.
        assertEquals(4, service.resetPlayStatistics());
        assertTrue(service.getMostPlayed(10).isEmpty());
    }

    @Test
    public void legacyDemoDataGoesOnlyWhenItMatchesExactly() {
        // Only the song that matches the old sample exactly, with no file, and the playlist with
        // the exact old description are removed. Near misses in artist, file, title or description
        // are kept.
        addSong("Imagine", "John Lennon", "Rock", 1, null);
        addSong("Imagine", "Cover", "Rock", 1, new File("/music/imagine.mp3"));
        addSong("Imagine (live)", "John Lennon", "Rock", 1, null);
        service.savePlaylist(new Playlist(0, "Classiques Rock", "Les meilleurs classiques du rock"));
        service.savePlaylist(new Playlist(0, "Classiques Rock", "Mes classiques"));
        service.removeLegacyDemoData();
        CatalogService after = reopenStore();
        // The remaining songs come back in id order: the cover, then the live title.
        assertEquals(Arrays.asList("Cover", "John Lennon"),
            Arrays.asList(after.getAllSongs().get(0).getArtist(), after.getAllSongs().get(1).getArtist()));
        assertEquals(1, after.getAllPlaylists().size());
        assertEquals("Mes classiques", after.getAllPlaylists().get(0).getDescription());
    }
}
