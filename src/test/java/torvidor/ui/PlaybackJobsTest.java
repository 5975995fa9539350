/*
 * Plays real audio files through the main window and checks the player shared by all panels. A
 * double click starts a song and makes the shown list its queue, and the player bar buttons and
 * sliders drive play and pause, skipping, shuffle, repeat, volume and seeking. The favourites
 * panel plays from its own list. Playback state, play counts and labels change after the
 * triggering click returns, so those checks wait with await instead of asserting at once.
 */
package torvidor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTable;

import org.junit.Test;

import torvidor.TestSupport;
import torvidor.audio.AudioPlayer;
import torvidor.audio.AudioPlayer.RepeatMode;
import torvidor.audio.AudioPlayer.State;
import torvidor.model.Song;
import torvidor.ui.panels.CatalogPanel;
import torvidor.ui.panels.FavoritesPanel;
import torvidor.ui.panels.PlayerBarPanel;
import torvidor.ui.panels.SidebarPanel;

public class PlaybackJobsTest extends TestSupport {

    /**
     * This is true only while the player state is PLAYING and the current song has exactly this
     * title.
     */
    private boolean playing(String title) {
        Song s = player.getCurrentSong();
        return player.getState() == State.PLAYING && s != null && title.equals(s.getTitle());
    }

    @Test
    public void doubleClickPlaysWavAndMp3QueuesShownListAndCountsPlays() throws Exception {
        addSong("Sine", "Lab", "Test", 3, wav("sine.wav", 3));
        addSong("Mp3 Title", "Mp3 Artist", "Jazz", 2, mp3());
        // Its path points at a file that is never created, so playing it must fail.
        addSong("Lost", "Nobody", "Test", 3, new File(tmp.getRoot(), "missing.wav"));
        openWindow();
        JTable table = find(find(window, CatalogPanel.class), JTable.class);

        clickCell(table, 2, 2, 2);
        String message = answer("Erreur audio", null, JOptionPane.OK_OPTION);
        // A double click on the missing file's row shows an audio error that starts with the "not
        // found" prefix.
        assertTrue(message, message.startsWith("Fichier introuvable : "));

        clickCell(table, 0, 2, 2);
        await("wav playing", () -> playing("Sine"));
        // Each successful start raises the stored play count by one.
        await("wav play counted", () -> edt(() -> reopenStore().getSongById(1).getPlayCount()) == 1);

        clickCell(table, 1, 2, 2);
        await("mp3 playing", () -> playing("Mp3 Title"));
        // The queue holds the whole shown table, three songs including the missing one, and the
        // index points at the clicked row 1.
        assertEquals(3, player.getQueue().size());
        assertEquals(1, player.getQueueIndex());
        await("mp3 play counted", () -> edt(() -> reopenStore().getSongById(2).getPlayCount()) == 1);
    }

    private static JButton control(PlayerBarPanel bar, String tooltip) {
        return find(bar, JButton.class, b -> tooltip.equals(b.getToolTipText()));
    }

    @Test
    public void playerBarControlsThePlayer() throws Exception {
        addSong("First", "Band One", "Test", 8, wav("first.wav", 8));
        addSong("Second", "Band Two", "Test", 8, wav("second.wav", 8));
        openWindow();
        PlayerBarPanel bar = find(window, PlayerBarPanel.class);
        JTable table = find(find(window, CatalogPanel.class), JTable.class);
        clickCell(table, 0, 2, 2);
        await("first playing", () -> playing("First"));
        await("title shown", () -> edt(() -> all(bar, JLabel.class).stream().anyMatch(l -> "First".equals(l.getText()))));
        // The second label joins artist and album with an em dash, and "0:08" is the total length
        // of the eight-second song.
        assertTrue(all(bar, JLabel.class).stream().anyMatch(l -> "Band One — Band One album".equals(l.getText())));
        assertTrue(all(bar, JLabel.class).stream().anyMatch(l -> "0:08".equals(l.getText())));

        press(control(bar, "Lecture / pause"));
        assertEquals(State.PAUSED, player.getState());
        press(control(bar, "Lecture / pause"));
        assertEquals(State.PLAYING, player.getState());
        press(control(bar, "Titre suivant"));
        await("second playing", () -> playing("Second"));
        press(control(bar, "Titre precedent"));
        await("first again", () -> playing("First"));

        press(control(bar, "Lecture aleatoire"));
        assertTrue(player.isShuffle());
        // Turning shuffle on keeps the song that is playing, First, at the head of the queue.
        assertEquals("First", player.getQueue().get(0).getTitle());
        // Repeat cycles NONE, ALL, ONE, then back to NONE, and in ONE mode the button shows a
        // circled one.
        press(control(bar, "Mode repetition"));
        assertEquals(RepeatMode.ALL, player.getRepeatMode());
        press(control(bar, "Mode repetition"));
        assertEquals(RepeatMode.ONE, player.getRepeatMode());
        assertEquals("①", control(bar, "Mode repetition").getText());
        press(control(bar, "Mode repetition"));
        assertEquals(RepeatMode.NONE, player.getRepeatMode());

        JSlider progress = all(bar, JSlider.class).get(0);
        JSlider volume = all(bar, JSlider.class).get(1);
        // Volume 0 on the slider gives a player volume of exactly 0 and shows the "Mut" label.
        edt(() -> volume.setValue(0));
        assertEquals(0f, player.getVolume(), 0f);
        assertTrue(all(bar, JLabel.class).stream().anyMatch(l -> "Mut".equals(l.getText())));

        // Slot 0 holds the last reported position and slot 1 the last reported length, both
        // written by the listener below.
        AtomicLongArray last = new AtomicLongArray(2);
        player.addListener(new AudioPlayer.PlayerListener() {
            public void onStateChanged(State s) { }
            public void onSongChanged(Song s) { }
            public void onProgress(long pos, long len) { last.set(0, pos); last.set(1, len); }
            public void onPlaybackFinished() { }
            public void onError(String m) { }
        });
        await("length known", () -> last.get(1) > 0);
        edt(() -> {
            // The seek is applied on the mouse release. 750 is expected to land at about three
            // quarters of the song, checked with a 0.7 margin.
            progress.setValue(750);
            progress.dispatchEvent(new MouseEvent(progress, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        });
        await("seeked to three quarters", () -> last.get(0) >= last.get(1) * 0.7);
        // Three quarters of 8 s is 6 s, shown as "0:06".
        await("elapsed time shown", () -> edt(() -> all(bar, JLabel.class).stream().anyMatch(l -> "0:06".equals(l.getText()))));
    }

    @Test
    public void favouritesPanelListsFavouritesAndPlaysThem() throws Exception {
        Song liked = addSong("Liked", "Fan", "Test", 4, wav("liked.wav", 4));
        Song other = addSong("Other", "Fan", "Test", 1, wav("other.wav", 1));
        service.toggleFavorite(liked);
        service.toggleFavorite(other);
        openWindow();
        press(find(window, SidebarPanel.class), "Favoris");
        JTable favs = find(find(window, FavoritesPanel.class), JTable.class);
        assertEquals(2, edt(() -> favs.getRowCount()).intValue());

        // The panel is left and shown again so that it reloads and drops Other, leaving one row to
        // play.
        service.toggleFavorite(other);
        press(find(window, SidebarPanel.class), "Catalogue");
        press(find(window, SidebarPanel.class), "Favoris");
        assertEquals(1, edt(() -> favs.getRowCount()).intValue());
        clickCell(favs, 0, 2, 2);
        await("favourite playing", () -> playing("Liked"));
    }
}
