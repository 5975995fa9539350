/*
 * Drives a real AudioPlayer on generated WAV files and records what its listener reports: the
 * titles of songs started, error messages and state changes. These go into synchronized lists
 * because the player reports from its own threads. The tests check queue order to the end, next
 * and previous under each repeat mode, pausing, shuffle leaving the caller's list alone, and the
 * messages for songs that cannot be played. They rely on timing: the files last several seconds,
 * so a song is still playing when the next call runs.
 */
package torvidor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import torvidor.TestSupport;
import torvidor.audio.AudioPlayer.RepeatMode;
import torvidor.audio.AudioPlayer.State;
import torvidor.model.Song;

public class AudioPlayerTest extends TestSupport {

    private final List<String> changes = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    private final List<State> states = Collections.synchronizedList(new ArrayList<State>());

    @Before
    public void listen() {
        // Assigned to the inherited field so closeWindows stops it after each test.
        player = new AudioPlayer();
        player.addListener(new AudioPlayer.PlayerListener() {
            public void onStateChanged(State s) { states.add(s); }
            public void onSongChanged(Song s) { changes.add(s.getTitle()); }
            public void onProgress(long pos, long len) { }
            public void onPlaybackFinished() { }
            public void onError(String m) { errors.add(m); }
        });
    }

    /** At the end of the queue the line's event thread reports STOPPED, then stops the player again. */
    private void awaitQueueEnd() {
        await("end of queue", () -> {
            // Copies the list first, so the check looks at a fixed snapshot while the player's
            // thread may still be adding.
            List<State> seen = new ArrayList<>(states);
            // The end is reached when the index has moved one past the last song and the last two
            // states recorded are both STOPPED.
            return player.getQueueIndex() == player.getQueue().size() && seen.size() >= 2
                && seen.subList(seen.size() - 2, seen.size()).equals(Arrays.asList(State.STOPPED, State.STOPPED));
        });
    }

    private Song song(String title, File file) {
        Song s = new Song();
        s.setTitle(title);
        s.setFilePath(file == null ? "" : file.getPath());
        return s;
    }

    /** Whether this process holds the file open (Linux: /proc/self/fd). */
    private static boolean isOpen(File f) throws IOException {
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                // Compares each open descriptor's target with the file; a descriptor that closes
                // between listing and reading is ignored.
                try { if (Files.readSymbolicLink(fd).equals(f.toPath())) return true; } catch (IOException closed) { }
            }
        }
        return false;
    }

    @Test
    public void queuePlaysEachSongInTurnThenStopsAtItsEnd() throws Exception {
        File a = wav("a.wav", 3);
        // setQueue starts playing at the given index right away, so the state is PLAYING when it
        // returns.
        player.setQueue(Arrays.asList(song("a", a), song("b", wav("b.wav", 3))), 0);
        assertEquals(State.PLAYING, player.getState());
        // Playing must not keep a.wav open in this process.
        assertFalse("a.wav still open while it plays", isOpen(a));
        awaitQueueEnd();
        assertEquals(Arrays.asList("a", "b"), changes);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() throws Exception {
        File f = wav("long.wav", 5);
        // Three five-second songs on one file, so each next or previous takes effect long before
        // any song ends.
        player.setQueue(Arrays.asList(song("a", f), song("b", f), song("c", f)), 0);
        // At index 0, previous restarts the first song instead of wrapping, which adds a second
        // "a".
        player.previous();
        assertEquals(0, player.getQueueIndex());
        player.setRepeatMode(RepeatMode.ONE);
        // Under ONE, next replays the same song: the index stays 0 and a third "a" is reported.
        player.next();
        assertEquals(0, player.getQueueIndex());
        player.setRepeatMode(RepeatMode.ALL);
        player.next();
        player.next();
        // Under ALL, the third next wraps from c back to index 0.
        player.next();
        assertEquals(0, player.getQueueIndex());
        // Even under ALL, previous at index 0 restarts a instead of going to c.
        player.previous();
        player.setRepeatMode(RepeatMode.NONE);
        player.next();
        player.next();
        // Under NONE, the next after the last song stops the player without reporting a song
        // change.
        player.next();
        assertEquals(State.STOPPED, player.getState());
        player.next();
        // Once stopped at the end, next adds nothing and previous goes back to c, the last entry.
        player.previous();
        assertEquals(Arrays.asList("a", "a", "a", "b", "c", "a", "a", "b", "c", "c"), changes);
    }

    @Test
    public void pauseHoldsTheSongAndResumeFinishesIt() throws Exception {
        player.setQueue(Collections.singletonList(song("a", wav("a.wav", 3))), 0);
        // Paused right after setQueue, while the three-second song has barely begun.
        player.pause();
        assertEquals(State.PAUSED, player.getState());
        // Sleeps longer than the song lasts, to show that a paused song does not run out.
        Thread.sleep(4000);
        assertEquals(State.PAUSED, player.getState());
        player.resume();
        assertEquals(State.PLAYING, player.getState());
        awaitQueueEnd();
    }

    @Test
    public void shuffleKeepsTheCurrentSongFirstAndLeavesTheCallersList() throws Exception {
        File f = wav("s.wav", 5);
        List<Song> songs = new ArrayList<>();
        for (String t : new String[] {"a", "b", "c", "d", "e", "f"}) songs.add(song(t, f));
        // Starts at d, index 3.
        player.setQueue(songs, 3);
        player.toggleShuffle();
        // Shuffling moves the current song to the front, so the index becomes 0.
        assertEquals(0, player.getQueueIndex());
        assertEquals("d", player.getQueue().get(0).getTitle());
        assertEquals(6, player.getQueue().size());
        // The same six songs are queued, and the caller's list still has d at index 3, so the
        // player shuffles its own list.
        assertTrue(player.getQueue().containsAll(songs));
        assertEquals("d", songs.get(3).getTitle());
    }

    @Test
    public void unplayableSongsReportWhy() throws Exception {
        // Eight bytes that form no audio file, under an audio extension.
        File junk = tmp.newFile("noise.ogg");
        Files.write(junk.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Three failures in a row: no path, a path to a missing file, and a file that cannot be
        // read as audio. Each one is reported through onError and none starts playback.
        player.play(song("none", null));
        player.play(song("gone", new File(tmp.getRoot(), "gone.wav")));
        player.play(song("junk", junk));
        // The messages are checked word for word: the full path for the missing file, only the
        // file name for the unreadable one.
        assertEquals(Arrays.asList(
            "Aucun fichier audio associe a cette chanson.",
            "Fichier introuvable : " + new File(tmp.getRoot(), "gone.wav").getPath(),
            "Format non decode par les bibliotheques Java installees : noise.ogg"), errors);
        assertEquals(State.STOPPED, player.getState());
    }
}
